/*
 * Shows a non-cancelable dialog for editing a map's scenario settings, and on launch writes those
 * settings back into a MapIdent and its live Game. onCreateView takes the map and game from two
 * static fields, fills the toggles, star-turn fields and intro preview from the map, and builds
 * one row of player widgets per player through genPlayers. The Launch button runs
 * updateMapIdentAndGame, which reads every row and passes the result to checksOK. Only when those
 * checks pass does it change the map and game; after that the statics are cleared and the dialog
 * is dismissed. Cancel clears the statics and dismisses without changing anything.
 */
package com.tellevan.strategylibrary;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSMultiToggleButton.StateItem;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines.EColors;
import com.tellevan.strategylibrary.Defines.EController;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;

public class MapEditMapSetupFragment extends DialogFragment {
	/** Static functions/members to call for launching fragment **/
	public static Game initialGame;
	public static MapIdent initialMapIdent;
	/** END of Static functions/members section **/

	class PlayerRow {
		View rowView;
		EditText edPlayerName;
		ZTSMultiToggleButton btColor;
		ZTSMultiToggleButton btRace;
		ZTSMultiToggleButton btTeam;
		ZTSMultiToggleButton btPlayerType;
	}

	ZTSMultiToggleButton btRevealed;
	ZTSMultiToggleButton btUnits;
	ZTSMultiToggleButton btPlayerCnt;
	ZTSMultiToggleButton btTechs;
	ZTSMultiToggleButton btUpgrades;
	ZTSMultiToggleButton btTowns;
	
	/**
	 * Two-star and three-star turn limits. checksOK requires both to parse as integers, with the
	 * two-star value at least the three-star value.
	 */
	EditText edTurns2Star;
	EditText edTurns3Star;
	
	CheckBox cbBet;
	CheckBox cbPassw;
	EditText edBet;
	EditText edPassword;
	TextView txBet;
	ImageView imgBet;

	/**
	 * Rebuilt from scratch by each genPlayers call, in the same order as the rows added to
	 * llPlayers.
	 */
	ArrayList<PlayerRow> playerList;
	LinearLayout llPlayers;
	EditText edGameName;
	WebView webView;
	ProgressBar progressBar;
	/**
	 * Intro HTML previewed with the intro Save button. It is copied into the map only on a
	 * successful launch, and it stays null when nothing was previewed, so the map's existing intro
	 * is kept.
	 */
	String introToSave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back and outside touches cannot close the dialog, so only the two buttons dismiss it,
		// and they are where the statics get cleared.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View localView = inflater.inflate(R.layout.map_edit_map_setup, container);
		
		// Both statics are read here and cleared only when a button closes the dialog, so the
		// launcher must set them again before every show, and a stale map can never reach a later dialog.
		final MapIdent mapIdent = initialMapIdent;
		final Game game = initialGame;
		
		edTurns2Star = (EditText) localView.findViewById(R.id.edTurns2Star);
		edTurns3Star = (EditText) localView.findViewById(R.id.edTurns3Star);
		
		((ImageView) localView.findViewById(R.id.gem11)).setVisibility(View.GONE);
		((ImageView) localView.findViewById(R.id.gem21)).setVisibility(View.GONE);
		((ImageView) localView.findViewById(R.id.gem22)).setVisibility(View.GONE);
		((ImageView) localView.findViewById(R.id.gem31)).setVisibility(View.GONE);
		((ImageView) localView.findViewById(R.id.gem32)).setVisibility(View.GONE);
		((ImageView) localView.findViewById(R.id.gem33)).setVisibility(View.GONE);
		((ImageView) localView.findViewById(R.id.gem34)).setVisibility(View.GONE);
		((TextView) localView.findViewById(R.id.txtReward)).setVisibility(View.GONE);
		localView.findViewById(R.id.llTowns).setVisibility(View.GONE);
		localView.findViewById(R.id.llUnits).setVisibility(View.GONE);

		
		webView = (WebView) localView.findViewById(R.id.webViewDescription);
	    // Color 0 is fully transparent, so the dialog's dimmed background shows behind the intro
	    // HTML.
	    webView.setBackgroundColor(0);
	    progressBar = (ProgressBar) localView.findViewById(R.id.progressBar);
	    
		// With no intro, both the preview and its spinner are hidden. loadWebView makes them
		// visible again once an intro is previewed.
		if (mapIdent.hasIntroText()) {
			loadWebView(mapIdent.getIntroText(getActivity()));
		} else {
			webView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}

		{
			TextView txMap1 = (TextView) localView.findViewById(R.id.txtMap1);
			TextView txMap2 = (TextView) localView.findViewById(R.id.txtMap2);
			txMap1.setText("");
			// Only the map size is shown, as rows by columns, for example "20x30".
			txMap2.setText(mapIdent.sizeRows + "x" + mapIdent.sizeColumns);
		}
		
		final EditText edIntro = (EditText) localView.findViewById(R.id.edIntro);
		Button btSave = (Button) localView.findViewById(R.id.btIntro);
		btSave.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// An empty editor is ignored, so pressing Save on blank text never replaces an
				// earlier preview.
				if (!ZTSPacket.isStrEmpty(edIntro.getText().toString())) {
					introToSave = edIntro.getText().toString();
					loadWebView(introToSave);
				}
			}
		});
		Button btLoad = (Button) localView.findViewById(R.id.btIntroLoad);
		btLoad.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mapIdent.hasIntroText()) {
					// Copies the map's stored intro into the editor for changes. It does not touch
					// introToSave until Save is pressed.
					edIntro.setText(mapIdent.getIntroText(getActivity()));
				}
			}
		});		
		
		{
			StateItem items[] = new ZTSMultiToggleButton.StateItem[]{ 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_fog), null, WorldMap.EMapVisibility.FOG.name()), 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_reveal), null, WorldMap.EMapVisibility.REVEALED.name()),
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_terrain), null, WorldMap.EMapVisibility.TERRAIN.name())
			};
			btRevealed = (ZTSMultiToggleButton) localView.findViewById(R.id.btRevealed);
			// Starts at 1 (REVEALED) so that a visibility outside the three cases still selects a
			// valid item.
			int curIdx = 1;
			switch(mapIdent.mapVisiblity) {
			case FOG: curIdx = 0; break;
			case REVEALED: curIdx = 1; break;
			case TERRAIN: curIdx = 2; break;
			}
			btRevealed.initButton(items, curIdx);
		}
		((ZTSMultiToggleButton) localView.findViewById(R.id.btUnits)).setVisibility(View.GONE);
		llPlayers = (LinearLayout) localView.findViewById(R.id.llPlayers);
		{
			StateItem items[] = new ZTSMultiToggleButton.StateItem[Defines.MAX_PLAYERS];
			for(int i = 0; i < Defines.MAX_PLAYERS; i++) {
				// Labels and keys run from "1" to MAX_PLAYERS, so the key equals the player count
				// and the index is count minus one.
				items[i] = new ZTSMultiToggleButton.StateItem(String.valueOf(i+1), null, String.valueOf(i+1));
			}
			btPlayerCnt = (ZTSMultiToggleButton) localView.findViewById(R.id.btPlayerCnt);
			// For example, a map with 3 starter players selects index 2, whose key is "3".
			btPlayerCnt.initButton(items, mapIdent.starterPlayer.length-1);
			btPlayerCnt.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// Every change of the count rebuilds all rows from the map's stored players,
					// so edits made in the rows since the dialog opened are discarded.
					genPlayers(mapIdent);
				}
			});
		}

		{
			StateItem items[] = new ZTSMultiToggleButton.StateItem[]{ 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_no), null, WorldMap.EMapUpgrades.NO.name()), 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_only_units), null, WorldMap.EMapUpgrades.ONLY_UNITS.name()), 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_few), null, WorldMap.EMapUpgrades.FEW.name()), 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_many), null, WorldMap.EMapUpgrades.MANY.name())
			};
			btUpgrades = (ZTSMultiToggleButton) localView.findViewById(R.id.btUpgrades);
			// Upgrades and techs are selected by key, the enum constant's name, and not by index.
			btUpgrades.initButton(items, mapIdent.mapUpgrades.name());
		}

		((ZTSMultiToggleButton) localView.findViewById(R.id.btTowns)).setVisibility(View.GONE);

		{
			StateItem items[] = new ZTSMultiToggleButton.StateItem[]{ 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_techs_all), null, WorldMap.EMapTechs.ALL.name()), 
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_techs_no), null, WorldMap.EMapTechs.NO.name())
			};
			btTechs = (ZTSMultiToggleButton) localView.findViewById(R.id.btTechs);
			btTechs.initButton(items, mapIdent.mapTechs.name());
		}

		edTurns2Star.setText(String.valueOf(mapIdent.maxTurnsFor2Star));
		edTurns3Star.setText(String.valueOf(mapIdent.maxTurnsFor3Star));
		
		// Must run after btPlayerCnt is initialised, because genPlayers reads the selected count
		// from it.
		genPlayers(mapIdent);

			Button btLaunch = (Button) localView.findViewById(R.id.btLaunch);
			btLaunch.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// When the checks fail, a warning is shown and the dialog stays open with the
					// statics still set, so the user can fix the input and try again.
					if (updateMapIdentAndGame(mapIdent, game)) {
						initialMapIdent = null;
						initialGame = null;
						MapEditMapSetupFragment.this.dismiss();						
					}
				}
			});
			Button btClose = (Button) localView.findViewById(R.id.btCancel);
			btClose.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					initialMapIdent = null;
					initialGame = null;
					MapEditMapSetupFragment.this.dismiss();
				}
			});
		return localView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds a translucent dialog window that is centered and sized to its content.
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.map_edit_map_setup, null);
		ColorDrawable cd = new ColorDrawable(Color.BLACK);
		// An alpha of 130 out of 255 gives a black backdrop at about half opacity.
		cd.setAlpha(130);
		dialog.getWindow().setBackgroundDrawable(cd);
		dialog.getWindow().setContentView(view);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * Builds one row per selected player. Rows with a stored starter player copy that player's
	 * team, controller, race, color and name. Rows past the stored players get defaults: no team,
	 * AI hard (human for row 0), race select, the color at the row's own index, and a numbered
	 * default name.
	 */
	public void genPlayers(MapIdent mapIdent) {
		int playerCnt = Integer.valueOf(btPlayerCnt.getCurrentStateKey());
		llPlayers.removeAllViews();
		playerList = new ArrayList<PlayerRow>();

		AssetManager assets = getActivity().getAssets();
		for(int i = 0; i < playerCnt; i++) {
			// Row 0 is the only row whose default controller is human. Stored players override
			// this.
			boolean cantChange = (i == 0);

			PlayerRow p = new PlayerRow();
			p.rowView = getActivity().getLayoutInflater().inflate(R.layout.fragment_game_setup_player, llPlayers, false);
			p.edPlayerName = (EditText) p.rowView.findViewById(R.id.edPlayerName);
			p.btColor = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btColor);

			p.btTeam = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btTeam);
			// Item t has key t, so the stored team number can be used directly as the index. Team
			// 0 is labelled "-" for no team.
			StateItem items[] = new ZTSMultiToggleButton.StateItem[Defines.MAX_TEAMS+1];
			for(int t = 0; t < Defines.MAX_TEAMS+1; t++) {
				String key = String.valueOf(t);
				if (t==0) key = "-";
				StateItem item = new ZTSMultiToggleButton.StateItem(key, null, String.valueOf(t));
				items[t] = item;
			}
			int team = 0;
			if (mapIdent.starterPlayer.length > i) {
				team = mapIdent.starterPlayer[i].team;
			}
			p.btTeam.setEnabled(true);
			p.btTeam.initButton(items, team);

			p.btPlayerType = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btPlayerType);
			{
				StateItem items3[] = null;
				if (AccountFragment.isUserMultiScenarioMaker(ZTSApplication.getContext())) { 
					items3 = new ZTSMultiToggleButton.StateItem[]{ 
							new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_human), null, Defines.EController.HUMAN.name()), 
							new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_hard), null, Defines.EController.AI1.name()),
							new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_easy), null, Defines.EController.AI2.name()),
							new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_multiplayer), null, Defines.EController.MULTIPLAYER.name())
					};
				} else {
					items3 = new ZTSMultiToggleButton.StateItem[]{ 
							new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_human), null, Defines.EController.HUMAN.name()), 
							new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_hard), null, Defines.EController.AI1.name()),
							new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_easy), null, Defines.EController.AI2.name())
					};					
				}
				// This is an index into items3. Index 3 exists only in the four-item list, which
				// is why it is used only for multi-scenario makers. AI2 opens at index 2, and any
				// other stored controller opens at index 1.
				int controllerTypeNr = cantChange?0:1;
				if (mapIdent.starterPlayer.length > i) {
					if (mapIdent.starterPlayer[i].controllerType == Defines.EController.HUMAN)
						controllerTypeNr = 0;
					else if (AccountFragment.isUserMultiScenarioMaker(ZTSApplication.getContext()) && mapIdent.starterPlayer[i].controllerType == Defines.EController.MULTIPLAYER) {
						controllerTypeNr = 3;
					} else if (mapIdent.starterPlayer[i].controllerType == Defines.EController.AI2) {
						controllerTypeNr = 2;
					} else {
						controllerTypeNr = 1;
					}
				} 
				p.btPlayerType.setEnabled(true);
				p.btPlayerType.initButton(items3, controllerTypeNr);
			}

			p.btRace = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btRace);
			if (Races.isMultiRaceGame()) {
				ArrayList<StateItem> items2 = new ArrayList<ZTSMultiToggleButton.StateItem>();
				GameSetupFragment.makeRaceStatesList(assets, items2, true);
				p.btRace.setShowToastOnClick(true);
				
				StateItem[] tmpArray = new StateItem[items2.size()];
				items2.toArray(tmpArray);
				// RACE_SELECT is the default for rows beyond the stored players. The race toggle
				// is selected by key, so the race number must match a key made by
				// makeRaceStatesList.
				int race = Races.RACE_SELECT;
				if (mapIdent.starterPlayer.length > i) {
					race = mapIdent.starterPlayer[i].race;
				}
				p.btRace.setEnabled(true);
				p.btRace.initButton(tmpArray, String.valueOf(race));
			} else {
				p.btRace.setVisibility(View.GONE);				
			}

			Defines.EColors allColors[] = Defines.getPlayerColors(false);
			{
				StateItem items2[] = new ZTSMultiToggleButton.StateItem[allColors.length];
				for(int k = 0; k < items2.length; k++) {
					Drawable d = BitmapHandler.getPlayerColorChooserDrawable(allColors[k]);
					StateItem item = new ZTSMultiToggleButton.StateItem("", d, allColors[k].name());
					items2[k] = item;
				}
				// Defaults to the row's index in the color list. A stored color that is missing
				// from the list also leaves this default in place.
				int idx = i;
				if (mapIdent.starterPlayer.length > i) {
					Defines.EColors colorInNextMap = mapIdent.starterPlayer[i].color;
					if (colorInNextMap != null) {
						for(int j = 0; j < allColors.length; j++) {
							if (colorInNextMap == allColors[j]) {
								idx = j;
							}
						}
					}
				}
				p.btColor.setEnabled(true);
				p.btColor.initButton(items2, idx);
			}

			String name = null;
			if (mapIdent.starterPlayer.length > i) {
				 name = mapIdent.starterPlayer[i].name;
			} else {
				name = Lang.getString(R.string.dialog_game_setup_playername_default) + String.valueOf(i+1);
			}
			p.edPlayerName.setText(name);

			llPlayers.addView(p.rowView);
			playerList.add(p);
		}
	}
	
	/**
	 * Shows a warning dialog for the first failing rule and returns false. The rules are checked
	 * in this order: more than one human in an online game, a single player, all players on one
	 * team, then bad turn limits. Returns true when every rule passes.
	 */
	private boolean checksOK(boolean stupidTeaming, int humanPlayers, boolean onlineGame, MapIdent mapIdent) {
		boolean numericTurns2IsBiggerThan3 = false;
		
		try {
			// The check passes when the two-star limit is at least the three-star limit. For
			// example, 20 and 15 pass, 15 and 15 pass, and 15 and 20 fail.
			if (Integer.valueOf(edTurns2Star.getText().toString()) >= Integer.valueOf(edTurns3Star.getText().toString()))
				numericTurns2IsBiggerThan3 = true;
			
		} catch(Exception e) {
			// unparsable turn numbers count as invalid
		}
		
		Integer dialogErrorMsg = null;
		if (onlineGame && humanPlayers > 1) {
			dialogErrorMsg = R.string.dialog_game_setup_launch_one_human_while_multi;
		} else if (playerList.size() == 1) {
			dialogErrorMsg = R.string.dialog_game_setup_launch_stupid_playernumber;
		} else if (stupidTeaming) {
			dialogErrorMsg = R.string.dialog_game_setup_launch_stupid_teaming;
		} else if (!numericTurns2IsBiggerThan3) {
			dialogErrorMsg = R.string.dialog_map_setup_check_bad_turnnumbers;
		}
		
		if (dialogErrorMsg != null) {
			final ArtDialog dialog = ArtDialog.makeArtDialog(getActivity());
			dialog.txtTitle.setText(R.string.ZTS_Warning);
			dialog.txtMsg.setText(dialogErrorMsg.intValue());
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btOK.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) { dialog.cancel(); }
			});
			dialog.show();
			// Returning false here leaves the map and game unchanged, since updateMapIdentAndGame
			// only writes after a true result.
			return false;
		}
		return true;
	}

	public void switchMode() {
	}

	/**
	 * Reads every row into creation parameters and validates them with checksOK. When they pass,
	 * it applies the dialog's settings to mapIdent, resizes and updates game.players, and derives
	 * starterPlayer from the resulting game.
	 */
	public boolean updateMapIdentAndGame(MapIdent mapIdent, Game game) {
		GameForm.MapCreateParam newParam = new GameForm.MapCreateParam();
		newParam.players = new GameForm.MapCreateParamPlayer[playerList.size()];

		int firstTeam = Integer.valueOf(playerList.get(0).btTeam.getCurrentStateKey());
		int humanCnt = 0;
		boolean onlineGame = false;
		// Stays true only if every row has the same nonzero team. For example, teams 1,1,1 keep it
		// true and are rejected, while 1,2,1 and 0,0,0 clear it.
		boolean stupidTeaming = true;
		for(int i = 0; i < playerList.size(); i++) {
			PlayerRow p = playerList.get(i);
			EController type = EController.valueOf(p.btPlayerType.getCurrentStateKey());
			String googleAccId = null;
			String name = p.edPlayerName.getText().toString();
			if (type == EController.HUMAN) {
				humanCnt++;
				// Human rows get a placeholder account id built from their row index, for example
				// "RNDPLAYER0".
				googleAccId = "RNDPLAYER" + String.valueOf(i);
			} else if (type == Defines.EController.MULTIPLAYER) {
				onlineGame = true;
			}
			int race = 0;
			if (Races.isMultiRaceGame()) {
				race = Integer.valueOf(p.btRace.getCurrentStateKey());
			}
			int teamNr = Integer.valueOf(p.btTeam.getCurrentStateKey());
			if (teamNr != firstTeam || teamNr == 0) {
				stupidTeaming = false;
			}
			// The last argument is passed as an empty string, which becomes the player's
			// playerGcmRegID when a new Player is created below.
			newParam.players[i] = new GameForm.MapCreateParamPlayer(name, race, teamNr, type, EColors.valueOf(p.btColor.getCurrentStateKey()), googleAccId, "");
		}

		if (checksOK(stupidTeaming, humanCnt, onlineGame, mapIdent)) {
			{
				mapIdent.mapVisiblity = WorldMap.EMapVisibility.valueOf(btRevealed.getCurrentStateKey());
				mapIdent.mapTechs = WorldMap.EMapTechs.valueOf(btTechs.getCurrentStateKey());
				mapIdent.mapUpgrades = WorldMap.EMapUpgrades.valueOf(btUpgrades.getCurrentStateKey());
				if (introToSave != null) {
					mapIdent.flavourHtmlText = introToSave;
				}
				// These parses cannot fail here, because checksOK only returns true after it has
				// parsed both fields successfully.
				mapIdent.maxTurnsFor2Star = Integer.valueOf(edTurns2Star.getText().toString());
				mapIdent.maxTurnsFor3Star = Integer.valueOf(edTurns3Star.getText().toString());

				{
					if (mapIdent.starterPlayer.length > newParam.players.length) {
						// destroy units of the players being removed
						for(int i = newParam.players.length; i < mapIdent.starterPlayer.length; i++) {
							// Removed players are looked up by their stored playerNr, not by their
							// position in the row list.
							Player deletePlayer = game.getPlayerByPlayerIndex(mapIdent.starterPlayer[i].playerNr);
							game.mWorldMap.deleteAllPlayerUnits(deletePlayer);
						}
					}
					// recreate with new params, the last slot is the neutral player
					Player  p2[] = new Player[newParam.players.length+1];
					for(int i = 0; i < newParam.players.length; i++) {
						String googleAccId = null;
						// game.players ends with the neutral player, so only its first length-1
						// entries are real players. Those are reused, and only extra slots get a
						// new Player. For example, with 2 players plus neutral and 4 rows, indexes
						// 0 and 1 are reused, 2 and 3 are created, and index 4 takes the neutral
						// player.
						if (i < game.players.length-1) {
							p2[i] = game.players[i];
						} else {
							{
								googleAccId = newParam.players[i].playerGlobalID;
								// Only human rows bring an id from the parameters. Multiplayer and
								// AI rows get "MULTI_" or "AI_" plus the index, for example
								// "AI_3".
								if (googleAccId == null) {
									if (newParam.players[i].controllerType == Defines.EController.MULTIPLAYER) {
										googleAccId = "MULTI_" + i;
									} else if (newParam.players[i].isAiPlayer()) {
										googleAccId = "AI_" + i;									
									}
								}
							}
							p2[i] = new Player(googleAccId, game.mWorldMap, 
									newParam.players[i].name, 
									newParam.players[i].color, 
									newParam.players[i].controllerType,
									newParam.players[i].race,
									newParam.players[i].team,
									newParam.players[i].playerGcmRegID,
									i);
						}

						// Applied to reused and new players alike, so reused entries take the
						// values edited in the dialog.
						p2[i].name = newParam.players[i].name;
						p2[i].raceOfPlayer = newParam.players[i].race;
						p2[i].controller = newParam.players[i].controllerType;
						p2[i].setColor(newParam.players[i].color);
						p2[i].setTeamNumber(newParam.players[i].team);
					}

					p2[p2.length-1] = game.playerNeutral;
					game.players = p2;
					
					// Alliances are recalculated from the new team numbers. starterPlayer is then
					// rebuilt from the game, so the map matches the resized player list.
					game.setPlayerAllyRelationsBasedOnTeamNr();
					mapIdent.starterPlayer = GameSetupFragment.convertGamePlayersToStarterPlayers(game);
				}
			}

			if (onlineGame) {
				// Any multiplayer row makes the map a multiplayer scenario. Otherwise it is stored
				// as a tutorial map.
				mapIdent.mapType = Maps.EMapTypes.MP_SCENARIO;
			} else {
				mapIdent.mapType = Maps.EMapTypes.TUTO;
			}

			return true;
		}
		return false;
	}

	/**
	 * Shows the preview and its spinner, then renders the given string as UTF-8 HTML. The spinner
	 * is hidden again when the page finishes loading.
	 */
	public void loadWebView(String text) {
		webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		webView.loadData(text, "text/html; charset=utf-8", "utf-8");
		webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
