/*
 * Shows one of three setup modes, chosen once in onCreateView: continuing a locally saved game,
 * showing a downloaded network game to join or open, or configuring a new game on a map. Its input
 * comes from static fields that other screens write before the fragment is created, read together
 * with the arguments. For a new game, initNewGame builds the option buttons and genPlayers builds
 * one row per seat in playerList. launchNewGame then has readParams turn those rows into a
 * MapCreateParam, buys the map first if it is a market map, and runs the server precheck for
 * network games. startGameForm hands the result to GameForm through GameForm's static fields.
 * Joining a network game runs a server check, after which takeSeat rewrites the free seat, stores
 * and uploads the game, and opens the running games list.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.library.zts.Prefs;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSMultiToggleButton.StateItem;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.shop.GemSpend;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.messaging.Chat;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The game setup screen: for a map, the players (human, AI, network seat), teams, colours, races
 * and the game options, then starts GameForm; for a saved game, continues it; for a downloaded
 * network game, shows it and joins or opens it. Its input comes through the static fields below
 * (set by the list screens) and the arguments "map_name"/"map_s_row"/"map_s_col" or "ld_game",
 * with "list_type".
 */
public class GameSetupFragment extends Fragment {
	/** Static functions/members to call for launching fragment **/
	public static ParamPass paramPass;
	/**
	 * When set, it wins over the "map_name" argument and also keeps the screen out of network game
	 * mode.
	 */
	public static MapIdent parameterPassMapIdent;
	/**
	 * Copied unchanged into the creation parameters by readParams.
	 */
	public static WorldMap.Tile[][] tileTerrain;
	/**
	 * Shown as a network game only when no MapIdent was passed and the list type is neither MAPS
	 * nor CAMPAIGN.
	 */
	public static Game gameToShow;
	/**
	 * Stored as the local upload version of the opened or joined game, and sent with the join
	 * precheck.
	 */
	public static int gameToShowVersion;
	/**
	 * Passed to GameListData.isOpened; when that returns false for a private game being joined, a
	 * password is asked for.
	 */
	public static int gameToShowWaitMinutesInfo;

	/** What the list screen adds to a map choice: market map data, or a game template. */
	public static class ParamPass {
		/**
		 * isMarketMap turns on the comments view and the buy-and-download step before launch;
		 * isRevise skips the payment.
		 */
		public boolean isMarketMap, isMarketMapListing, isRevise;
		/**
		 * May be null; the market download gets 0 in that case.
		 */
		public Integer mupID;
		/**
		 * Price in gems; 0 or less means the map is downloaded without payment.
		 */
		public int cost;
		/**
		 * When true and a map is registered under the same key, that registered MapIdent replaces
		 * the one that was passed.
		 */
		public boolean forceMapidentReset;
		/**
		 * When set, the options and seats are filled from it and most option buttons are locked.
		 */
		public GameForm.MapCreateParam fromTemplate;

		/**
		 * A null cost becomes 0; onCreateView's fallback, new ParamPass(false, false, null, 0),
		 * describes a plain map with nothing to pay.
		 */
		public ParamPass(boolean isMarketMap, boolean isMarketMapListing, Integer mupID, Integer cost) {
			this.isMarketMap = isMarketMap;
			this.isMarketMapListing = isMarketMapListing;
			this.mupID = mupID;
			this.cost = cost == null ? 0 : cost;
		}

		/**
		 * Delegates to the boxed constructor, so the price rule above also applies here.
		 */
		public ParamPass(boolean isMarketMap, boolean isMarketMapListing, int mupID, int cost, boolean isRevise) {
			this(isMarketMap, isMarketMapListing, Integer.valueOf(mupID), Integer.valueOf(cost));
			this.isRevise = isRevise;
		}
	}

	/** A player as the chat shows it. */
	public static class PlayerData {
		public String globalID, name;
		public int team;
		public Defines.EColors color;

		public PlayerData(String globalID, String name, int team, Defines.EColors color) {
			this.globalID = globalID;
			this.name = name;
			this.team = team;
			this.color = color;
		}
	}

	/**
	 * Player data keyed by global ID; the network game view builds it for the chat.
	 */
	public static class PlayersData {
		public HashMap<String, PlayerData> playerDataMap = new HashMap<String, PlayerData>();

		public PlayersData() {
		}

		/**
		 * Neutral seats and seats without a global ID are skipped; a repeated ID keeps the last
		 * seat that has it.
		 */
		public PlayersData(Game g) {
			for (Player p : g.players)
				if (!p.isNeutral() && p.globalID != null) playerDataMap.put(p.globalID, new PlayerData(p.globalID, p.name, p.getTeamNumber(), p.getColor()));
		}

		/** Same seat, or both in the same (non-zero) team. */
		public boolean isPlayerInTeamWithPlayer(String id1, String id2) {
			PlayerData a = playerDataMap.get(id1), b = playerDataMap.get(id2);
			if (a == null || b == null) return false;
			// Team 0 means no team: seats with teams 2 and 2 are together, while two different
			// seats with team 0 are not.
			return a == b || (a.team != 0 && a.team == b.team);
		}
	}

	/**
	 * The views of one seat row; genPlayers creates them and readParams reads their current state
	 * keys.
	 */
	class PlayerRow {
		View rowView;
		EditText edPlayerName;
		ZTSMultiToggleButton btColor, btRace, btTeam, btPlayerType;
	}

	/**
	 * The option and player-row fields below are only assigned by initNewGame (edPassword also by
	 * initNetworkGame), so genPlayers and readParams run only on the new game path.
	 */
	private View root;
	private MapIdent mapIdent;
	private PredefMapsFragment.EListType listType;
	private ParamPass pass;
	private final ArrayList<PlayerRow> playerList = new ArrayList<PlayerRow>();
	private LinearLayout llPlayers;
	private ZTSMultiToggleButton btPlayerCnt, btRevealed, btUnits, btTowns, btTechs, btUpgrades, btDifficulty;
	private EditText edGameName, edPassword, edBet;
	private CheckBox cbPassw, cbBet, cbFriends;

	// ---- static helpers used by other screens

	/** Before GameForm starts: the menu music stops and the logged account is cached for the game. */
	public static void befLaunch(Activity activity) {
		// Called right before startActivity on each path that opens GameForm.
		MusicManager.pause();
		Game.cacheLoggedUser(activity);
	}

	/** Opens a locally saved game in GameForm (a map design draft in the map editor). */
	public static boolean launchLocalSavedGame(Activity activity, String globalGameID, boolean isMapEdit) {
		// Starts nothing and returns false when the ID is null or not in the local game list;
		// callers finish their activity only on true.
		if (globalGameID == null || !LocalSaveManager.getLs(activity).isInGameList(globalGameID)) return false;
		// The static create request is cleared, so the extra below is the only game handed to
		// GameForm.
		GameForm.createThisGame = null;
		GameForm.createThisGameModifyMapIdent = null;
		GameForm.isModifyMode = isMapEdit;
		GameForm.isModifyUnitsMode = isMapEdit;
		Intent i = new Intent(activity, GameForm.class);
		i.putExtra(GameForm.EXTRA_LOAD_THIS_GAME, globalGameID);
		// If GameForm is already in the task, the activities above it are closed and that instance
		// receives the intent.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		befLaunch(activity);
		activity.startActivity(i);
		return true;
	}

	/** The game's seats (neutral left out) in the map's starter player form. */
	public static Maps.StarterPlayer[] convertGamePlayersToStarterPlayers(Game game) {
		// Keeps the order of game.players; the array holds one entry per non-neutral seat.
		ArrayList<Maps.StarterPlayer> r = new ArrayList<Maps.StarterPlayer>();
		for (Player p : game.players)
			if (!p.isNeutral()) r.add(new Maps.StarterPlayer(p.playerIndex, p.name, p.controller, p.getTeamNumber(), p.raceOfPlayer, p.getColor()));
		return r.toArray(new Maps.StarterPlayer[0]);
	}

	/** The race choices (key = race id) with their icons; withSelectAndRandom adds "select" and "random". */
	public static void makeRaceStatesList(AssetManager assets, ArrayList<StateItem> items, boolean withSelectAndRandom) {
		// State keys are race IDs as strings; "?" (select) and "*" (random) come first, followed
		// by the active races.
		if (withSelectAndRandom) {
			items.add(new StateItem("?", assetDrawable(assets, Defines.IMG_RACE_SELECT), String.valueOf(Races.RACE_SELECT)));
			items.add(new StateItem("*", assetDrawable(assets, Defines.IMG_RACE_RANDOM), String.valueOf(Races.RACE_RANDOM)));
		}
		for (Races.RaceHolder r : Races.getActiveRaces())
			items.add(new StateItem(r.name, assetDrawable(assets, r.assetIconName), String.valueOf(r.raceID)));
	}

	/**
	 * A null name or any read failure gives null, so the button shows no icon instead of failing.
	 */
	private static Drawable assetDrawable(AssetManager assets, String name) {
		if (name == null) return null;
		try {
			InputStream is = assets.open(name);
			Drawable d = Drawable.createFromStream(is, name);
			is.close();
			return d;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- screen

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_game_setup, container, false);
		// An empty bundle stands in for missing arguments, so the getters below return null
		// instead of throwing.
		Bundle a = getArguments() != null ? getArguments() : new Bundle();
		listType = (PredefMapsFragment.EListType) a.getSerializable("list_type");
		// Without a passed ParamPass, the screen treats the map as a plain, free map.
		pass = paramPass != null ? paramPass : new ParamPass(false, false, null, 0);
		root.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { closeScreen(); }
		});
		// Mode order: a saved game ID in the arguments wins, then a network game to show, and
		// otherwise a map.
		if (a.containsKey(GameForm.EXTRA_LOAD_THIS_GAME)) initSavedGame(a.getString(GameForm.EXTRA_LOAD_THIS_GAME));
		else if (gameToShow != null && parameterPassMapIdent == null && listType != PredefMapsFragment.EListType.MAPS && listType != PredefMapsFragment.EListType.CAMPAIGN) initNetworkGame(gameToShow);
		else {
			// The statically passed MapIdent takes precedence over the map named in the arguments.
			mapIdent = parameterPassMapIdent != null ? parameterPassMapIdent : Maps.getMap(a.getString("map_name"));
			if (mapIdent != null && pass.forceMapidentReset && Maps.getMap(mapIdent.mapKey) != null) mapIdent = Maps.getMap(mapIdent.mapKey);
			// With no map, only the warning appears; the header and options stay unset and no
			// launch handler is set.
			if (mapIdent == null) {
				showMessage(R.string.ZTS_Warning, "Map not found: " + a.getString("map_name"));
				return root;
			}
			// a campaign or tutorial map that is "Currently running" (its list row) continues its saved game
			String running = mapIdent.isGameDeletableByUser() ? null : LocalSaveManager.getLs(getActivity()).getGlobalIDForMapName(mapIdent.mapKey, false);
			if (running != null) initSavedGame(running);
			else initNewGame();
		}
		return root;
	}

	/**
	 * In its own activity the whole activity is finished; inside another host only this fragment
	 * is removed.
	 */
	private void closeScreen() {
		if (getActivity() instanceof GameSetupActivity) getActivity().finish();
		else if (getActivity() != null) getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}

	/**
	 * A message dialog with only the OK button, which closes it.
	 */
	private void showMessage(int title, String msg) {
		final VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(getActivity());
		d.txtTitle.setText(title);
		d.txtMsg.setText(msg);
		d.btCancel.setVisibility(View.GONE);
		d.btOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { d.cancel(); }
		});
		d.show();
	}

	/**
	 * Null texts become empty strings; without an image the image view is hidden.
	 */
	private void setHeader(String title, String sub, Drawable image) {
		((TextView) root.findViewById(R.id.txtMap1)).setText(title == null ? "" : title);
		((TextView) root.findViewById(R.id.txtMap2)).setText(sub == null ? "" : sub);
		ImageView img = (ImageView) root.findViewById(R.id.imgMap);
		if (image != null) img.setImageDrawable(image);
		else img.setVisibility(View.GONE);
	}

	private void showOptions(boolean show) {
		root.findViewById(R.id.llOptions).setVisibility(show ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.llNetwork).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * A constant named ABC_DEF is shown as "Abc def".
	 */
	private static String enumText(Enum<?> e) {
		return e.name().charAt(0) + e.name().substring(1).toLowerCase().replace('_', ' ');
	}

	/**
	 * State keys are the enum names, so readParams can convert them back with valueOf; a null
	 * current value selects the first constant.
	 */
	private static <E extends Enum<E>> void initEnumButton(ZTSMultiToggleButton b, E[] values, E current, boolean enabled) {
		StateItem[] items = new StateItem[values.length];
		for (int i = 0; i < values.length; i++) items[i] = new StateItem(enumText(values[i]), null, values[i].name());
		b.initButton(items, (current == null ? values[0] : current).name());
		b.setEnabled(enabled);
	}

	// ---- a new game on a map

	private void initNewGame() {
		// If loading the intro image fails, the header simply has no image.
		Drawable intro = null;
		try {
			intro = Maps.getMapIntroImage(getActivity(), mapIdent);
		} catch (Exception e) {
			intro = null;
		}
		// The subtitle is "rows x columns", followed by the gem price for a paid market map.
		String sub = mapIdent.sizeRows + "x" + mapIdent.sizeColumns;
		if (pass.isMarketMap && pass.cost > 0) sub += "   " + Lang.getString(R.string.dialog_cosmetics_gems) + ": " + pass.cost;
		setHeader(mapIdent.niceName, sub, intro);
		WebView web = (WebView) root.findViewById(R.id.webViewDescription);
		root.findViewById(R.id.progressBar).setVisibility(View.GONE);
		if (mapIdent.hasIntroText()) {
			web.setBackgroundColor(0);
			web.loadData(mapIdent.getIntroText(getActivity()), "text/html; charset=utf-8", "utf-8");
		} else web.setVisibility(View.GONE);
		root.findViewById(R.id.txtInfo).setVisibility(View.GONE);
		if (pass.isMarketMap) {
			// a market map's comments; a tap on them rates and comments the map
			final TextView txChat = (TextView) root.findViewById(R.id.txChat);
			txChat.setText(R.string.dialog_market_comment_title);
			Marketplace.loadCommentsToTextView(getActivity(), mapIdent.mapKey, txChat, null);
			txChat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { Marketplace.marketChatClick(getActivity(), pass.mupID, mapIdent.mapKey, txChat); }
			});
		}

		GameForm.MapCreateParam t = pass.fromTemplate;
		// A random map, or a map without starter players, lets the player choose the options and
		// the seat count.
		boolean randomMap = mapIdent.isRandomMap() || mapIdent.starterPlayer == null || mapIdent.starterPlayer.length == 0;
		btRevealed = (ZTSMultiToggleButton) root.findViewById(R.id.btRevealed);
		btUnits = (ZTSMultiToggleButton) root.findViewById(R.id.btUnits);
		btTowns = (ZTSMultiToggleButton) root.findViewById(R.id.btTowns);
		btTechs = (ZTSMultiToggleButton) root.findViewById(R.id.btTechs);
		btUpgrades = (ZTSMultiToggleButton) root.findViewById(R.id.btUpgrades);
		btDifficulty = (ZTSMultiToggleButton) root.findViewById(R.id.btDifficulty);
		// Visibility comes from the template; otherwise FOG for random maps or the map's own
		// setting. It can be changed only on a random map without a template.
		initEnumButton(btRevealed, WorldMap.EMapVisibility.values(), t != null ? t.mapVisibility : randomMap ? WorldMap.EMapVisibility.FOG : mapIdent.mapVisiblity, randomMap && t == null);
		// Units and town counts can be changed whenever there is no template, but their rows are
		// hidden below on maps that are not random.
		initEnumButton(btUnits, WorldMap.EMapStartingUnits.values(), t != null ? t.mapStartingUnits : WorldMap.EMapStartingUnits.FEW, t == null);
		initEnumButton(btTowns, WorldMap.EMapTCs.values(), t != null ? t.numberOfTCs : WorldMap.EMapTCs.NORMAL, t == null);
		initEnumButton(btTechs, WorldMap.EMapTechs.values(), t != null ? t.mapTechs : mapIdent.mapTechs, randomMap && t == null);
		initEnumButton(btUpgrades, WorldMap.EMapUpgrades.values(), t != null ? t.mapUpgrades : mapIdent.mapUpgrades, randomMap && t == null);
		// "-": each AI seat keeps its own level; a chosen level is the game difficulty (GameManager applies it to the AI seats)
		btDifficulty.initButton(new StateItem[]{new StateItem("-", null, "-"),
				new StateItem(Lang.getString(R.string.player_type_ai_easy), null, Defines.EController.AI2.name()),
				new StateItem(Lang.getString(R.string.player_type_ai_hard), null, Defines.EController.AI1.name())}, t != null && t.difficulty != null ? t.difficulty.name() : "-");
		// Fixed maps bring their own units and towns, so these two choices are not shown.
		if (!randomMap) {
			root.findViewById(R.id.llUnits).setVisibility(View.GONE);
			root.findViewById(R.id.llTowns).setVisibility(View.GONE);
		}

		edGameName = (EditText) root.findViewById(R.id.edGameName);
		edPassword = (EditText) root.findViewById(R.id.edPassword);
		edBet = (EditText) root.findViewById(R.id.edBet);
		cbPassw = (CheckBox) root.findViewById(R.id.cbPassw);
		cbBet = (CheckBox) root.findViewById(R.id.cbBet);
		cbFriends = (CheckBox) root.findViewById(R.id.cbFriends);
		// A template fills in the network fields; without one, a logged player gets the default
		// game name "player: map".
		if (t != null) {
			if (t.gameName != null) edGameName.setText(t.gameName);
			if (t.isBetGame()) { cbBet.setChecked(true); edBet.setText(String.valueOf(t.bet)); }
			cbFriends.setChecked(t.hasSpecOption(Game.EGameSpecOption.FRIENDS_ONLY));
		} else if (AccountDataHandler.getLoggedPlayerName() != null) edGameName.setText(AccountDataHandler.getLoggedPlayerName() + ": " + mapIdent.niceName);

		llPlayers = (LinearLayout) root.findViewById(R.id.llPlayers);
		btPlayerCnt = (ZTSMultiToggleButton) root.findViewById(R.id.btPlayerCnt);
		// The choices are 2 to MAX_PLAYERS: index i has the key i + 2, so if MAX_PLAYERS were 8
		// the keys would run from 2 to 8.
		StateItem[] cnt = new StateItem[Defines.MAX_PLAYERS - 1];
		for (int i = 0; i < cnt.length; i++) cnt[i] = new StateItem(String.valueOf(i + 2), null, String.valueOf(i + 2));
		// The start count comes from the template, else 2 for random maps, else the map's starter
		// seats. It is clamped into the valid range, so a template with 1 player starts at 2.
		int count = t != null && t.players != null ? t.players.length : randomMap ? 2 : mapIdent.starterPlayer.length;
		btPlayerCnt.initButton(cnt, String.valueOf(Math.max(2, Math.min(Defines.MAX_PLAYERS, count))));
		// The count is fixed for maps with starter seats and for templates.
		btPlayerCnt.setEnabled(randomMap && t == null);
		// Each change rebuilds all rows, so names and choices already entered are lost.
		btPlayerCnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { genPlayers(); }
		});
		genPlayers();

		Button launch = (Button) root.findViewById(R.id.btLaunch);
		launch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { launchNewGame(); }
		});
	}

	private boolean isNetworkSetup() {
		for (PlayerRow p : playerList)
			if (Defines.EController.valueOf(p.btPlayerType.getCurrentStateKey()) == Defines.EController.MULTIPLAYER) return true;
		return false;
	}

	private void refreshNetworkOptions() {
		root.findViewById(R.id.llNetwork).setVisibility(isNetworkSetup() ? View.VISIBLE : View.GONE);
	}

	/** Builds one row per seat: from the template, else from the map's starter players, else defaults. */
	private void genPlayers() {
		// Both the views and playerList are cleared and then rebuilt together, so row i of the
		// layout always matches playerList[i].
		int count = Integer.valueOf(btPlayerCnt.getCurrentStateKey());
		llPlayers.removeAllViews();
		playerList.clear();
		AssetManager assets = getActivity().getAssets();
		GameForm.MapCreateParamPlayer[] tp = pass.fromTemplate != null ? pass.fromTemplate.players : null;
		Maps.StarterPlayer[] sp = mapIdent.starterPlayer;
		Defines.EColors[] colors = Defines.getPlayerColors(false);
		for (int i = 0; i < count; i++) {
			PlayerRow p = new PlayerRow();
			p.rowView = getActivity().getLayoutInflater().inflate(R.layout.fragment_game_setup_player, llPlayers, false);
			p.edPlayerName = (EditText) p.rowView.findViewById(R.id.edPlayerName);
			p.btColor = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btColor);
			p.btTeam = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btTeam);
			p.btPlayerType = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btPlayerType);
			p.btRace = (ZTSMultiToggleButton) p.rowView.findViewById(R.id.btRace);

			// Defaults: name plus seat number, no team, race "select", colours cycling through the
			// palette, the first seat human and the others hard AI.
			String name = Lang.getString(R.string.dialog_game_setup_playername_default) + (i + 1);
			int team = 0, race = Races.RACE_SELECT;
			// The modulo wraps the palette, so with 6 colours seat 7 gets the first colour again.
			Defines.EColors color = colors[i % colors.length];
			Defines.EController type = i == 0 ? Defines.EController.HUMAN : Defines.EController.AI1;
			// A template seat overwrites every field; a starter seat overrides only its non-null
			// name, colour and controller, while its team and race are always taken.
			if (tp != null && i < tp.length) {
				name = tp[i].name; team = tp[i].team; race = tp[i].race; color = tp[i].color; type = tp[i].controllerType;
			} else if (sp != null && i < sp.length) {
				if (sp[i].name != null) name = sp[i].name;
				team = sp[i].team; race = sp[i].race;
				if (sp[i].color != null) color = sp[i].color;
				if (sp[i].controllerType != null) type = sp[i].controllerType;
			}
			// The first seat, when human, gets the logged account's name even over a template or
			// starter name.
			if (i == 0 && type == Defines.EController.HUMAN && AccountDataHandler.getLoggedPlayerName() != null) name = AccountDataHandler.getLoggedPlayerName();
			p.edPlayerName.setText(name);

			// Teams 0 to MAX_TEAMS, where 0 is shown as "-" (no team). The value is clamped, so an
			// out-of-range team still selects a valid entry.
			StateItem[] teams = new StateItem[Defines.MAX_TEAMS + 1];
			for (int k = 0; k <= Defines.MAX_TEAMS; k++) teams[k] = new StateItem(k == 0 ? "-" : String.valueOf(k), null, String.valueOf(k));
			p.btTeam.initButton(teams, Math.max(0, Math.min(Defines.MAX_TEAMS, team)));

			p.btPlayerType.initButton(new StateItem[]{
					new StateItem(Lang.getString(R.string.player_type_human), null, Defines.EController.HUMAN.name()),
					new StateItem(Lang.getString(R.string.player_type_ai_hard), null, Defines.EController.AI1.name()),
					new StateItem(Lang.getString(R.string.player_type_ai_easy), null, Defines.EController.AI2.name()),
					new StateItem(Lang.getString(R.string.player_type_multiplayer), null, Defines.EController.MULTIPLAYER.name())}, type.name());
			// Changing a seat's type shows or hides the network section, since any multiplayer
			// seat makes the game a network game.
			p.btPlayerType.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { refreshNetworkOptions(); }
			});

			if (Races.isMultiRaceGame()) {
				ArrayList<StateItem> items = new ArrayList<StateItem>();
				makeRaceStatesList(assets, items, true);
				p.btRace.setShowToastOnClick(true);
				p.btRace.initButton(items.toArray(new StateItem[0]), String.valueOf(race));
			} else p.btRace.setVisibility(View.GONE);

			// Colour choices have no label, only the colour's swatch drawable, and are keyed by
			// the colour name.
			StateItem[] colorItems = new StateItem[colors.length];
			for (int k = 0; k < colors.length; k++)
				colorItems[k] = new StateItem("", com.tellevan.strategylibrary.ui.BitmapHandler.getPlayerColorChooserDrawable(colors[k]), colors[k].name());
			p.btColor.initButton(colorItems, color.name());

			llPlayers.addView(p.rowView);
			playerList.add(p);
		}
		// Runs after the rows exist, because isNetworkSetup reads them.
		refreshNetworkOptions();
	}

	/**
	 * Trims, then parses; any failure returns def, so "12 " gives 12 and "abc" gives def.
	 */
	private static int parseInt(String s, int def) {
		try {
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Reads the screen into the game creation parameters; null (with a message shown) when something is wrong. */
	private GameForm.MapCreateParam readParams() {
		// Fills the seats first, then checks them. Each check shows its own warning and returns
		// null, so the caller just stops.
		GameForm.MapCreateParam param = new GameForm.MapCreateParam();
		boolean network = isNetworkSetup();
		String logged = AccountDataHandler.getLoggedPlayerGlobalID();
		param.players = new GameForm.MapCreateParamPlayer[playerList.size()];
		int humans = 0, firstTeam = -1;
		boolean allOneTeam = true;
		for (int i = 0; i < playerList.size(); i++) {
			PlayerRow p = playerList.get(i);
			Defines.EController type = Defines.EController.valueOf(p.btPlayerType.getCurrentStateKey());
			int team = Integer.valueOf(p.btTeam.getCurrentStateKey());
			int race = Races.isMultiRaceGame() ? Integer.valueOf(p.btRace.getCurrentStateKey()) : Races.RACE_NO_RACE;
			String id = null, gcm = null;
			if (type == Defines.EController.HUMAN) {
				// The first human seat gets the logged account's ID when there is one; any other
				// human seat gets "HUMAN_" plus its index, e.g. "HUMAN_2".
				id = humans == 0 && logged != null ? logged : "HUMAN_" + i;
				// Only the first human seat carries the stored "gcm_reg_id" preference.
				if (humans == 0) gcm = Prefs.getString(getActivity(), "gcm_reg_id", "");
				humans++;
			}
			if (firstTeam == -1) firstTeam = team;
			// allOneTeam stays true only if every seat has the same non-zero team: teams 1,1,1 are
			// rejected, while 1,1,0 or all 0 are allowed.
			if (team == 0 || team != firstTeam) allOneTeam = false;
			String name = p.edPlayerName.getText().toString().trim();
			if (name.length() == 0) name = Lang.getString(R.string.dialog_game_setup_playername_default) + (i + 1);
			param.players[i] = new GameForm.MapCreateParamPlayer(name, race, team, type, Defines.EColors.valueOf(p.btColor.getCurrentStateKey()), id, gcm);
		}
		// A network game needs exactly one human, the local account; for example, two human seats
		// plus one multiplayer seat are rejected.
		if (network && humans != 1) { showMessage(R.string.ZTS_Warning, Lang.getString(R.string.dialog_game_setup_launch_one_human_while_multi)); return null; }
		if (playerList.size() < 2) { showMessage(R.string.ZTS_Warning, Lang.getString(R.string.dialog_game_setup_launch_stupid_playernumber)); return null; }
		if (allOneTeam) { showMessage(R.string.ZTS_Warning, Lang.getString(R.string.dialog_game_setup_launch_stupid_teaming)); return null; }
		if (network && logged == null) { showMessage(R.string.ZTS_Warning, AccountDataHandler.getAccountProblemMsg()); return null; }

		param.mapName = mapIdent.mapKey;
		param.mapSizeRow = mapIdent.sizeRows;
		param.mapSizeColumn = mapIdent.sizeColumns;
		param.tileTerrain = tileTerrain;
		param.mapVisibility = WorldMap.EMapVisibility.valueOf(btRevealed.getCurrentStateKey());
		param.mapStartingUnits = WorldMap.EMapStartingUnits.valueOf(btUnits.getCurrentStateKey());
		param.numberOfTCs = WorldMap.EMapTCs.valueOf(btTowns.getCurrentStateKey());
		param.mapTechs = WorldMap.EMapTechs.valueOf(btTechs.getCurrentStateKey());
		param.mapUpgrades = WorldMap.EMapUpgrades.valueOf(btUpgrades.getCurrentStateKey());
		// "-" leaves difficulty unset, so each AI seat keeps its own level.
		if (!"-".equals(btDifficulty.getCurrentStateKey())) param.difficulty = Defines.EController.valueOf(btDifficulty.getCurrentStateKey());
		// A map limit is used only when it is positive; a template below replaces it with its own
		// value, whatever that is.
		if (mapIdent.maxPop > 0) param.maxPop = mapIdent.maxPop;
		if (pass.fromTemplate != null) {
			param.maxPop = pass.fromTemplate.maxPop;
			param.maxTurnLimit = pass.fromTemplate.maxTurnLimit;
			param.maxWaitMinutesToTakeTurn = pass.fromTemplate.maxWaitMinutesToTakeTurn;
			param.reliabilityFilter = pass.fromTemplate.reliabilityFilter;
			if (pass.fromTemplate.gameSpecOptions != null) for (Game.EGameSpecOption o : pass.fromTemplate.gameSpecOptions) param.addSpecOption(o);
		}
		param.isMuliplayerGame = network;
		// Game name, password, friends-only and bet apply only to network games; for a local game
		// these fields are ignored.
		if (network) {
			param.gameName = edGameName.getText().toString().trim();
			if (Defines.isProfaneTextAndWarn(getActivity(), param.gameName)) return null;
			// A password is set only when its box is checked and the text is not empty.
			if (cbPassw.isChecked() && edPassword.getText().length() > 0) param.password = edPassword.getText().toString();
			if (cbFriends.isChecked()) param.addSpecOption(Game.EGameSpecOption.FRIENDS_ONLY);
			if (cbBet.isChecked()) {
				// Unparsable text gives 0, which means no bet; a bet above the account's gem count
				// is rejected.
				int bet = parseInt(edBet.getText().toString(), 0);
				if (bet > new AccountDataHandler().getAccountData().gemCount) { showMessage(R.string.ZTS_Warning, Lang.getString(R.string.dialog_cosmetics_gems) + ": " + bet); return null; }
				if (bet > 0) param.bet = bet;
			}
		}
		return param;
	}

	private void launchNewGame() {
		// null means a warning was already shown.
		final GameForm.MapCreateParam param = readParams();
		if (param == null) return;
		// A network game first asks the server's upload precheck and starts only on OK; any other
		// result does nothing here.
		final Runnable start = new Runnable() {
			public void run() {
				if (param.isMuliplayerGame)
					GameUploadManager.netGameUploadPrecheck(getActivity(), null, GameUploadManager.EMode.CREATE, 0, param.hasSpecOption(Game.EGameSpecOption.FRIENDS_ONLY), true,
							new GameUploadManager.OnPrecheckArrivedListener() {
								public void onPrecheckArrived(GameUploadManager.EResult res) {
									if (res == GameUploadManager.EResult.OK) startGameForm(param);
								}
							});
				else startGameForm(param);
			}
		};
		if (!pass.isMarketMap) {
			start.run();
			return;
		}
		// a market map: pay its price once, keep it among the account's market maps, then play
		final AccountDataHandler adh = new AccountDataHandler();
		// Payment is due only for a positive price, outside revise mode, when the account does not
		// own the map yet; an owned map is still downloaded, for 0 gems.
		final boolean pay = pass.cost > 0 && !pass.isRevise && !adh.getAccountData().isMarketMapOwned(mapIdent.mapKey);
		if (pay && adh.getAccountData().gemCount < pass.cost) {
			showMessage(R.string.ZTS_Warning, Lang.getString(R.string.dialog_cosmetics_gems) + ": " + pass.cost);
			return;
		}
		// The gem count is checked before the download, and the gems are spent only after it
		// finishes.
		Marketplace.marketMapDownload(getActivity(), mapIdent.mapKey, pass.mupID == null ? 0 : pass.mupID, AccountDataHandler.getLoggedPlayerGlobalID(), pay ? pass.cost : 0,
				new Marketplace.OnMarketMapDownloadFinishedListener() {
					public void onMarketMapDownloadFinished() {
						AccountDataHandler.AccountData d = adh.getAccountData();
						// If spending fails, the map is not recorded as owned and the game is not
						// started.
						if (pay && !d.gemSpend(pass.cost, GemSpend.EGemSpendTargets.MARKETMAP)) return;
						if (d.ownedMarketMaps == null) d.ownedMarketMaps = new java.util.HashSet<String>();
						d.ownedMarketMaps.add(mapIdent.mapKey);
						// Ownership is saved before the map is registered, so a later launch takes
						// the no-payment path.
						adh.saveAccountData();
						MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.MARKET, mapIdent.mapKey, mapIdent);
						// Registers the downloaded map in memory if it is missing, so Maps.getMap
						// finds it by key afterwards.
						if (Maps.getMap(mapIdent.mapKey) == null) Maps.maps.put(mapIdent.mapKey, new MapIdentLazy(mapIdent, mapIdent.isRandomMap()));
						// on the device's market map list: the revise list's "Downloaded" filter and the rows' mark find it there
						if (!Maps.isMapInList(getActivity(), mapIdent.mapKey, Maps.MAP_LIST_MARKET_SKIRMISH)) Maps.mapLists.get(Maps.MAP_LIST_MARKET_SKIRMISH).mapNamesArr.add(new MapIdentLazy(mapIdent, mapIdent.isRandomMap()));
						start.run();
					}
				});
	}

	private void startGameForm(GameForm.MapCreateParam param) {
		Activity act = getActivity();
		// The fragment may already be detached when an asynchronous callback arrives; nothing is
		// started then.
		if (act == null) return;
		// Hands the new game to GameForm through its static fields and clears any load or edit
		// request left from before.
		GameForm.createThisGame = param;
		GameForm.createThisGameModifyMapIdent = null;
		GameForm.createThisGameKeepThisGameID = null;
		GameForm.isModifyMode = false;
		GameForm.isModifyUnitsMode = false;
		Intent i = new Intent(act, GameForm.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		befLaunch(act);
		act.startActivity(i);
		// Only its own activity is finished; a host showing this fragment beside a list stays
		// open.
		if (act instanceof GameSetupActivity) act.finish();
	}

	// ---- a saved local game

	private void initSavedGame(final String globalGameID) {
		// A saved game has fixed options, so the options and network sections are hidden.
		showOptions(false);
		root.findViewById(R.id.webViewDescription).setVisibility(View.GONE);
		root.findViewById(R.id.progressBar).setVisibility(View.GONE);
		final LocalSaveManager.GameListData gld = LocalSaveManager.getLs(getActivity()).getGameListData(globalGameID);
		// An unknown ID shows only the ID as the title, and no launch handler is set.
		if (gld == null) {
			setHeader(globalGameID, null, null);
			return;
		}
		Drawable img = null;
		try {
			img = gld.getIntroImageDrawable();
		} catch (Exception e) {
			img = null;
		}
		MapIdent mi = Maps.getMap(gld.mapName);
		// Title order: the draft's name for a map design draft, then the game name, then the map's
		// nice name, then the raw map key.
		String title = gld.isMapDesignDraft && gld.mapDesignDraftNiceName != null ? gld.mapDesignDraftNiceName : gld.gameName != null ? gld.gameName : mi != null ? mi.niceName : gld.mapName;
		setHeader(title, gld.mapSizeRows + "x" + gld.mapSizeColumns + "   " + gld.turnCount, img);
		StringBuilder info = new StringBuilder();
		// One line per seat at creation: "name (controller, team)", where the team appears only
		// when above 0.
		if (gld.onCreatePlayers != null)
			for (GameForm.MapCreateParamPlayer p : gld.onCreatePlayers)
				info.append(p.name).append(" (").append(p.controllerType).append(p.team > 0 ? ", " + p.team : "").append(")\n");
		((TextView) root.findViewById(R.id.txtInfo)).setText(info.toString());
		root.findViewById(R.id.btLaunch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (launchLocalSavedGame(getActivity(), globalGameID, gld.isMapDesignDraft) && getActivity() instanceof GameSetupActivity) getActivity().finish();
			}
		});
	}

	// ---- a downloaded network game

	private Player findFreeSeat(Game g) {
		// Returns the first non-neutral multiplayer seat, in player order, that still waits for a
		// joiner; null when every such seat is taken.
		for (Player p : g.players)
			if (!p.isNeutral() && p.controller == Defines.EController.MULTIPLAYER && p.getStatus() == Player.STATUS_WAITING_JOIN) return p;
		return null;
	}

	private void initNetworkGame(final Game g) {
		showOptions(false);
		root.findViewById(R.id.webViewDescription).setVisibility(View.GONE);
		root.findViewById(R.id.progressBar).setVisibility(View.GONE);
		Drawable img = null;
		try {
			// An image failure leaves the header without an image.
			img = g.mWorldMap.generateIntroImage(g);
		} catch (Exception e) {
			img = null;
		}
		MapIdent mi = Maps.getMap(g.mWorldMap.mapName);
		// The subtitle shows size, the joinable seat count, and the bet for bet games.
		setHeader(g.gameName != null ? g.gameName : mi != null ? mi.niceName : g.mWorldMap.mapName,
				g.mWorldMap.mapSizeRows + "x" + g.mWorldMap.mapSizeColumns + "   " + g.getPlayerMultiplayerCountJoinables() + (g.isBetGame() ? "   bet: " + g.bet : ""), img);
		StringBuilder info = new StringBuilder();
		for (Player p : g.players)
			if (!p.isNeutral()) info.append(p.name).append(" (").append(p.controller).append(", ").append(p.getStatusText()).append(p.getTeamNumber() > 0 ? ", " + p.getTeamNumber() : "").append(")\n");
		((TextView) root.findViewById(R.id.txtInfo)).setText(info.toString());
		TextView txChat = (TextView) root.findViewById(R.id.txChat);
		// PlayersData lets the chat view tell who is in the same team.
		if (txChat != null) Chat.loadChatToTextView(getActivity(), g.globalGameID, txChat, new PlayersData(g), false, false);

		// Only the join list joins; any other list type opens the game as one's own.
		final boolean join = listType == PredefMapsFragment.EListType.NETWORK_JOIN;
		final boolean needPassword = join && g.isPrivateGame() && !LocalSaveManager.GameListData.isOpened(gameToShowWaitMinutesInfo);
		if (needPassword) {
			root.findViewById(R.id.llNetwork).setVisibility(View.VISIBLE);
			edPassword = (EditText) root.findViewById(R.id.edPassword);
			// Only the password field of the network section stays visible.
			for (int id : new int[]{R.id.edGameName, R.id.cbBet, R.id.edBet, R.id.cbFriends, R.id.cbPassw}) root.findViewById(id).setVisibility(View.GONE);
		}
		root.findViewById(R.id.btLaunch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (join) joinNetworkGame(g, needPassword ? edPassword.getText().toString() : null);
				else openNetworkGame(g);
			}
		});
	}

	/** Own network game: keep the downloaded state locally and open it. */
	private void openNetworkGame(Game g) {
		// Saves the downloaded game, records the version it came from in the game list, and writes
		// the list before launching it.
		LocalSaveManager.saveGameSyncedWithOptions(getActivity(), LocalSaveManager.ESaveGameOptions.SAVE, null, g, null, false, 0);
		LocalSaveManager.GameListData gld = LocalSaveManager.getLs(getActivity()).getGameListData(g.globalGameID);
		if (gld != null) gld.uploadVersion = gameToShowVersion;
		LocalSaveManager.getLs(getActivity()).saveGameList();
		if (launchLocalSavedGame(getActivity(), g.globalGameID, false) && getActivity() instanceof GameSetupActivity) getActivity().finish();
	}

	/**
	 * Takes the first free network seat for the logged account (after the server's join check,
	 * the password and the bet), then stores and uploads the game and shows the running games.
	 */
	private void joinNetworkGame(final Game g, String password) {
		// Checks run from cheapest to costliest: logged account, already seated, free seat and
		// status, password, gems, and only then the server check.
		final String logged = AccountDataHandler.getLoggedPlayerGlobalID();
		if (logged == null) { showMessage(R.string.ZTS_Warning, AccountDataHandler.getAccountProblemMsg()); return; }
		// An account that already has a seat simply opens the game.
		if (g.getPlayerByID(logged) != null) { openNetworkGame(g); return; }
		if (findFreeSeat(g) == null || g.status != Game.EGameStatus.WAIT_JOINER) { showMessage(R.string.ZTS_Warning, Lang.getString(R.string.network_list_gameover)); return; }
		if (password != null && !ZTSPacket.cmpString(password, g.password)) { showMessage(R.string.ZTS_Warning, Lang.getString(R.string.network_list_private)); return; }
		final AccountDataHandler adh = new AccountDataHandler();
		if (g.isBetGame() && adh.getAccountData().gemCount < g.bet) { showMessage(R.string.ZTS_Warning, Lang.getString(R.string.dialog_cosmetics_gems) + ": " + g.bet); return; }
		GameUploadManager.netGameUploadPrecheck(getActivity(), g.globalGameID, GameUploadManager.EMode.JOIN, gameToShowVersion, g.isFriendsOnlyGame(), true,
				new GameUploadManager.OnPrecheckArrivedListener() {
					public void onPrecheckArrived(GameUploadManager.EResult res) {
						// The seat is taken only on OK and while the fragment is still attached.
						if (res == GameUploadManager.EResult.OK && getActivity() != null) takeSeat(g, logged, adh);
					}
				});
	}

	/** The join once the server's check said OK: the seat becomes the logged account's, the game is stored and uploaded. */
	void takeSeat(Game g, String logged, AccountDataHandler adh) {
		// Looked up again because the seat may have changed since the check started; no free seat
		// means nothing happens.
		Player seat = findFreeSeat(g);
		if (seat == null) return;
		// Alliances that named the seat's placeholder ID now name the joining account instead.
		for (Player o : g.players)
			if (o.allyGlobalIDs != null && o.allyGlobalIDs.remove(seat.globalID)) o.allyGlobalIDs.add(logged);
		seat.globalID = logged;
		String name = AccountDataHandler.getLoggedPlayerName();
		if (name != null) seat.name = name;
		seat.gcmRegID = Prefs.getString(getActivity(), "gcm_reg_id", "");
		seat.setStatus(Player.STATUS_PLAYING);
		// Filling the last free seat moves the game from waiting for joiners to waiting for a
		// player's turn.
		if (findFreeSeat(g) == null) g.status = Game.EGameStatus.WAIT_PLAYER_TURN;
		if (g.isBetGame()) {
			// The bet is paid and saved only once the seat is actually taken.
			adh.getAccountData().payBet(g.globalGameID, g.bet);
			adh.saveAccountData();
		}
		// Order matters: the game is saved first so its list entry exists, then the upload version
		// is set, the status is synced, and the game is sent to the server.
		LocalSaveManager.saveGameSyncedWithOptions(getActivity(), LocalSaveManager.ESaveGameOptions.SAVE, null, g, null, false, 0);
		LocalSaveManager.getLs(getActivity()).getGameListData(g.globalGameID).uploadVersion = gameToShowVersion;
		LocalSaveManager.saveGameSyncedWithOptions(getActivity(), LocalSaveManager.ESaveGameOptions.SYNC_STATUS, null, null, g.globalGameID, true, 0);
		LocalSaveManager.getLs(getActivity()).netSendGameToServerIfNeeded(getActivity(), g.globalGameID, false);
		// The running games screen opens in network mode, showing games rather than drafts.
		RunningGamesFragment.isNetworkMode = true;
		RunningGamesFragment.isDraftGameList = false;
		Intent i = new Intent(getActivity(), RunningGamesActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("isnetworkmode", true);
		startActivity(i);
		// Closes this screen, whether it is a separate activity or an embedded fragment.
		closeScreen();
	}
}
