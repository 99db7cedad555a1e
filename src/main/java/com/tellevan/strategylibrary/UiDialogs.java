/*
 * Builds the game's Android dialogs and wires their buttons to game state: the in-game menu, the
 * carrier dialog for units that hold other units and may run a factory, and the shared buildable
 * list used for building, map editing and unit help. Each public show method either inflates a
 * layout and attaches listeners, or fills BuildableListFragment's static fields and click listener
 * before showing a new fragment, so the most recent call decides what a list click does. The
 * listeners change units, production queues, waypoints and player status, then redraw the affected
 * views. State shared across calls includes the static last production choice, the currently shown
 * carrier dialog and the outer-carrier image used when handling drops. Placing a structure goes
 * through the factory, unique/legendary and free-space checks, in that order, before construction
 * starts.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.achievements.AchievementsActivity;
import com.tellevan.strategylibrary.achievements.AchievementsFragment;
import com.tellevan.strategylibrary.ai.plugins.BuildSuggestionCall;
import com.tellevan.strategylibrary.ai.plugins.CallTcPlace;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class UiDialogs {

	/**
	 * Last non-technology type picked for factory production, written by changeProductionInFactory
	 * and read by the long press on the production image to repeat that choice without opening the
	 * list. It is null until the first pick, and because it is static it is shared by every
	 * carrier dialog and instance.
	 */
	public static Integer lastSelectedUnitTypeForProduction;

	/**
	 * Hosting form. Listeners reach the game, the handler, the assets and the fragment manager
	 * through it.
	 */
	GameForm mf;
	/**
	 * Copied from the form in the constructor and left null when no form is given, so any method
	 * that touches ui needs a non-null form.
	 */
	Ui ui;

	/**
	 * The carrier dialog created most recently by showDialogCarrier. Each call replaces it, and
	 * listeners inside that dialog dismiss it through this field.
	 */
	Dialog carrierDialog;
	/**
	 * Image of the carrier that holds the unit shown in the carrier dialog, assigned in
	 * initDlgCarrierHeader. The drop handler compares the drop target against it to tell a drop
	 * onto the outer carrier from a drop onto a carried slot.
	 */
	ImageView iUp;


	/**
	 * NORMAL wires every control. READONLY hides speedup and skips the production, waypoint,
	 * speedup and drag wiring. READONLY_ASSASSIN does the same and also adds the sabotage and
	 * steal actions and a cancel mark over the production image.
	 */
	public enum ECarrierModes {
		NORMAL, READONLY, READONLY_ASSASSIN
	}

	/**
	 * A null form is allowed here but leaves ui unset, and most methods below then fail when they
	 * dereference mf or ui.
	 */
	public UiDialogs(GameForm mf) {
		this.mf=mf;
		if (mf != null) {
			this.ui = mf.ui;
		}
	}
	
	/**
	 * The close button is optional in a layout and is only wired when present, unlike the OK
	 * button below, which is used without a null check.
	 */
	private void addCloseButton(final View v, final Dialog d) {
		final View btClose=v.findViewById(R.id.btClose);
		if (btClose!=null) {
			btClose.setOnClickListener(new View.OnClickListener() {
	  			public void onClick(View arg0) {
	  				d.dismiss();
	  			}
			});
		}
	}
	
	/**
	 * The layout must contain btOk, because the findViewById result is used directly.
	 */
	private void addMenuButtonOk(final View v, final Dialog d) {
		Button b=(Button) v.findViewById(R.id.btOk);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				d.dismiss();
  			}
		});
	}	
	
	/**
	 * The achievements screen is configured through static fields, not through intent extras, so
	 * both assignments must happen before startActivity. The player is the current turn player at
	 * click time, not when the menu was built.
	 */
	private void addMenuButtonAchievements(final GameForm mf, final Game game, final View v) {
		Button b=(Button) v.findViewById(R.id.btAchievements);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				Intent intent = new Intent(mf,AchievementsActivity.class);
  				// Marks the achievements screen as opened from inside a game.
  				AchievementsFragment.mode = AchievementsFragment.EMode.IN_GAME;
  				AchievementsFragment.playerOfThisGame=game.turnHandler.currentPlayer;
  				// CLEAR_TOP brings back an achievements activity already in the task, closing
  				// anything above it, instead of stacking a second one.
  				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  				mf.startActivity(intent);
  			}
		});
	}

	/**
	 * Opens the help documents over the game form.
	 */
	private void addMenuButtonHelp(final GameForm mf, final View v) {
		Button b=(Button) v.findViewById(R.id.btHelp);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				DocHandler.showHelp(mf);
  			}
		});
	}

	/**
	 * Delegates to the form, which asks its own questions before leaving.
	 */
	private void addMenuButtonQuit(final GameForm mf, final View v) {
		Button b=(Button) v.findViewById(R.id.btQuit);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				mf.quitWithQuestions();
  			}
		});
	}
	
	/**
	 * Reveals the map for whoever is the current turn player at the moment of the click.
	 */
	private void addMenuButtonRevealAll(final GameForm mf, final View v) {
		Button b=(Button) v.findViewById(R.id.btRevealAll);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				mf.revealAllForPlayer(mf.game.turnHandler.getCurrentPlayer());
  			}
		});
		// Hidden by default in the layout and made visible only here, and showDialogInGameMenu
		// calls this only for admin or AI debugger accounts.
		b.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The map name is read once and captured by all four report buttons, so every report names the
	 * map that was loaded when the menu opened.
	 */
	private void addMenuButtonReviseButtons(final GameForm form, final View v,final Game game) {
		final String mapName=ui.getGame().mWorldMap.mapName;
		addMenuButtonReviseCool(form,v,mapName);
		addMenuButtonReviseShit(form,v,mapName);
		addMenuButtonReviseCrash(form,v,mapName);
		addMenuButtonReviseCoolEmail(form,v,mapName,game);

	}
	
	
	/**
	 * On click, builds a text that lists the unit type names of all buildable, non-buildable and
	 * technology classes, then opens an email to the address in Defines.EMAIL_ZTS. The subject and
	 * body carry the map name.
	 */
	private void addMenuButtonReviseCool(final GameForm mf, final View v,final String mapName) {
		final Button b=(Button) v.findViewById(R.id.btSendInfoCool);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				
  				String retVal="";
  				Class<?>[] listC;
  				

  				//BUILDABLES
  				listC = Game.uiUnits.getBuildableUnits();
  				// Section labels are appended directly after the previous comma, giving for
  				// example "Buildable:A,B,NonBuildable:C,Techs:D,".
  				retVal+="Buildable:";
  				for (Class<?> c : listC)
  				{
  					try
  					{
  						// Reflection needs an accessible no-argument constructor. A class that
  						// fails is logged and left out of the list, and the loop continues.
  						final Ui.UiUnit uiUnit = (Ui.UiUnit)c.newInstance();
  						// A sample unit is created with a null argument only to read its
  						// unitTypeName.
  						uiUnit.unit=uiUnit.getNewUnitInstance(null);		
  						retVal+=uiUnit.unit.unitTypeName+",";
  					}
  					catch (InstantiationException e) 
  					{
  						Log.e("initSampleBuildables", "failed on unit:" + c.getName()+" err:"+Log.getStackTraceString(e));
  					}
  					catch (IllegalAccessException e)
  					{
  						Log.e("initSampleBuildables", "failed on unit:" + c.getName()+" err:"+Log.getStackTraceString(e));
  					}  					
  					
  				}
  				
  				//NON-BUILDABLES
  				listC = Game.uiUnits.getNonBuildableUnits();
  				retVal+="NonBuildable:";
  				for (Class<?> c : listC)
  				{
  					try
  					{
  						final Ui.UiUnit uiUnit = (Ui.UiUnit)c.newInstance();
  						uiUnit.unit=uiUnit.getNewUnitInstance(null);		
  						retVal+=uiUnit.unit.unitTypeName+",";
  					}
  					catch (InstantiationException e) 
  					{
  						Log.e("initSampleBuildables", "failed on unit:" + c.getName()+" err:"+Log.getStackTraceString(e));
  					}
  					catch (IllegalAccessException e)
  					{
  						Log.e("initSampleBuildables", "failed on unit:" + c.getName()+" err:"+Log.getStackTraceString(e));
  					}  					
  					
  				}

  				//TECHNOLOGIES
  				listC = Game.uiUnits.getBuildableTechnologies();
  				retVal+="Techs:";
  				for (Class<?> c : listC)
  				{
  					try
  					{
  						final Ui.UiUnit uiUnit = (Ui.UiUnit)c.newInstance();
  						uiUnit.unit=uiUnit.getNewUnitInstance(null);		
  						retVal+=uiUnit.unit.unitTypeName+",";
  					}
  					catch (InstantiationException e) 
  					{
  						Log.e("initSampleBuildables", "failed on unit:" + c.getName()+" err:"+Log.getStackTraceString(e));
  					}
  					catch (IllegalAccessException e)
  					{
  						Log.e("initSampleBuildables", "failed on unit:" + c.getName()+" err:"+Log.getStackTraceString(e));
  					}  					
  					
  				}

  				// The text is gathered at click time, so it reflects the unit registries as they
  				// are when the button is pressed.
  				String addInfo = retVal;
				ZTSPacket.sendAnyEmail(mf, new String[] {Defines.EMAIL_ZTS}, "COOL!: "+Defines.APP_PREFIX+"-Dev mapname info:"+mapName, "The "+mapName+" map is:  data:"+addInfo, null, ZTSPacket.ESendAnyEmailTypes.Message);
  			}
		});
		b.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Sends the bridge placer debug parameters and its persistent storage as JSON to the
	 * Defines.EMAIL_ZTS address.
	 */
	private void addMenuButtonReviseCoolEmail(final GameForm mf, final View v,final String mapName,final Game game) {
		final Button b=(Button) v.findViewById(R.id.btSendInfoCoolEmail);
		// The JSON is serialised when the menu is built, not when the button is clicked, so the
		// email carries the values as they were when the dialog opened.
		String addInfo = new Gson().toJson(BuildSuggestionCall.DEBUGPluginBridgePlacerParams);
		addInfo+="\n PERSIST:\n"+new Gson().toJson(PluginBridgePlacer.persistStorage);
		// When no bridge placer parameters were recorded, the body carries no extra data, even
		// though the persistent storage was already serialised.
		final String extraFinal = (BuildSuggestionCall.DEBUGPluginBridgePlacerParams!=null) ? addInfo : "";
		
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				
  				ZTSPacket.sendAnyEmail(mf, new String[] {Defines.EMAIL_ZTS}, "COOL EMAIL TO DESIGNER!: "+Defines.APP_PREFIX+"-Dev mapname info:"+mapName, "The "+mapName+" map is: "+extraFinal, null, ZTSPacket.ESendAnyEmailTypes.Message);
  			}
		});
		b.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Reports the last recorded town-center placer parameters as JSON to the Defines.EMAIL_ZTS
	 * address.
	 */
	private void addMenuButtonReviseCrash(final GameForm mf, final View v,final String mapName) {
		final Button b=(Button) v.findViewById(R.id.btSendInfoCrash);
		// Serialised once when the menu is built. Gson writes a null reference as the text "null",
		// so the email still goes out when nothing was recorded.
		String addInfo = new Gson().toJson(CallTcPlace.DEBUG_TCPlacerLastParams);
		
		final String extraFinal = addInfo;
		
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				ZTSPacket.sendAnyEmail(mf, new String[] {Defines.EMAIL_ZTS}, "CRASH!: "+Defines.APP_PREFIX+"-Dev mapname info:"+mapName, "The "+mapName+" extradata: "+extraFinal, null, ZTSPacket.ESendAnyEmailTypes.Message);
  			}
		});
		b.setVisibility(View.VISIBLE);
	}		
	
	/**
	 * Sends only the map name, with no extra data, to the Defines.EMAIL_ZTS address.
	 */
	private void addMenuButtonReviseShit(final GameForm mf, final View v,final String mapName) {
		final Button b=(Button) v.findViewById(R.id.btSendInfoShit);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				ZTSPacket.sendAnyEmail(mf, new String[] {Defines.EMAIL_ZTS}, "SHIT!: "+Defines.APP_PREFIX+"-Dev mapname info:"+mapName, "The "+mapName+" map is: " , null, ZTSPacket.ESendAnyEmailTypes.Message);
  			}
		});
		b.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Takes a screenshot and offers it as an email attachment with no preset recipient, so the
	 * user picks the address in the mail app.
	 */
	private void addMenuButtonScreenshot(final GameForm mf,final Game game,final View v) {
		Button b=(Button) v.findViewById(R.id.btScreenshot);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				// The screenshot is made asynchronously, and the email starts only from the
  				// finished callback.
  				mf.gameUtils.makeScreenshot(true,new GameUtils.IScreenShotFinishedListener() {
  					
  					@Override
					public void screenShotFinished(Bitmap bitmap, Uri uriOfFile, String errorResIdIfAny) {
						// A null file URI means the capture failed. No email is started and the
						// error argument is not shown.
						if (uriOfFile!=null) {
							String gameName;
							gameName = game.gameName;
							// Games without a name fall back to the map name for the subject.
							if (ZTSPacket.isStrEmpty(gameName)) {
								gameName=game.mWorldMap.mapName;
							}
  							// The URI of the saved screenshot file is attached.
  							ZTSPacket.sendAnyEmail(mf, new String[] {},Defines.APP_PREFIX+": Screenshot on "+gameName, "Screenshot attached", new ZTSPacket.EmailAttachments(uriOfFile), ZTSPacket.ESendAnyEmailTypes.Message);
						}
					}
  				});			
  			}
		});
	}
	
	/**
	 * Opens the shop over the game, reusing an existing shop activity through CLEAR_TOP.
	 */
	private void addMenuButtonUpgrades(final GameForm mf,final View v) {
		Button b=(Button) v.findViewById(R.id.btUpgrades);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				Intent intent = new Intent(mf,ShopActivity.class);
  				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  				mf.startActivity(intent);
  			}
		});
	}
	
	/**
	 * The menu dialog is passed on so the withdraw flow can close it after a confirmed
	 * resignation.
	 */
	private void addMenuButtonWithdraw(final Game game,final View v,final Dialog dialog) {
		Button b=(Button) v.findViewById(R.id.btWithdraw);
		b.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				withdrawOnClickListenerLogic(game,dialog);
  			}
		});
	}
	
	/**
	 * Lets the current turn player resign, or, in the kick mode, removes another player who has
	 * skipped turns. It shows a warning when neither is allowed and a confirmation otherwise.
	 * withdrawDialog may be null when there is no surrounding dialog to close.
	 */
	public void withdrawOnClickListenerLogic(final Game game,final Dialog withdrawDialog) {
		Log.e("WITHDRAW", "now...");
		// Captured once, so the confirmation acts on the player who was current when the dialog
		// opened, even if the turn changes while it is shown.
		final Player withdrawPlayer=mf.game.turnHandler.currentPlayer;
		// Withdrawing is blocked while the game area is loading. It is also blocked in read-only
		// mode, except in the kick mode when that player has skipped at least one turn. Example:
		// in the kick mode with cntNextTurnSkipped 0, the warning shows; with 2, the kick
		// confirmation shows.
		if (mf.isLoadingGameArea|| (mf.isReadonlyMode() && ! ((mf.readonlyMode==GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK) && withdrawPlayer.cntNextTurnSkipped>0  ) ) )  {
			//not your turn
			final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(mf);
			dlg.txtTitle.setText(R.string.ZTS_Warning);
			dlg.txtMsg.setText(R.string.dialog_withdraw_not_your_turn);
			// A warning with a single OK button, which only closes it.
			dlg.btCancel.setVisibility(View.GONE);
			
			Button btOK=dlg.btOK;
  			btOK.setOnClickListener(new View.OnClickListener() {
  	  			public void onClick(View arg0) {
  	  				dlg.cancel();
  	  			}
  			});			
			dlg.show();		
		} else {
			final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(mf);
			dlg.txtTitle.setText(R.string.ZTS_Confirmation);
			// In the kick mode the question names the player being removed. Otherwise the user is
			// asked about their own resignation.
			if (mf.readonlyMode==GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK) {
				dlg.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.game_menu_dialog_ask_resign_kick),withdrawPlayer.name));
			} else {
				dlg.txtMsg.setText(R.string.game_menu_dialog_ask_resign);
			}
			
			Button btOK=dlg.btOK;
  			btOK.setOnClickListener(new View.OnClickListener() {
  	  			public void onClick(View arg0) {

  	  				// Read before the status changes below, so the comparison with the withdrawing
  	  				// player uses the observer from before the resignation.
  	  				final Player currentObservingPlayer = mf.game.turnHandler.currentObservingPlayer;
  				    
  				    // Possessions move to an ally first, while the player is still active. Only
  				    // then is the player marked lost, and gameOverStatusFix recomputes the overall
  				    // game status from the result.
  				    withdrawPlayer.migratePlayerPosessionsToAnAlly();
  				    // Marks the withdrawing player as lost in the game.
  				    game.setPlayerStatusLost(withdrawPlayer);
  				    // Recomputes the overall game status, which can become GAME_OVER here.
  				    mf.game.gameOverStatusFix();
  				    
  				    // Posts message -103 with the player's name to all players through the game
  				    // message log.
  				    game.getGameMessages().new MessageLogItem(game, GameMessages.EMessageTargetType.ALL_PLAYERS, null, null, -103, withdrawPlayer.name);
  				    // Only the observer who is withdrawing gets the game-over evaluation, fed with
  				    // their own score.
  				    if (withdrawPlayer==currentObservingPlayer) {
  				    	//if I'm losing, I get final evaluation GameOver window
  				    	game.gameOverCall(true, withdrawPlayer.getScore(), null);
  				    }
  				    
					// Local games need no transmission. In network games the outcome is either
					// passed on as a turn end or sent as a finished game, depending on the status
					// that gameOverStatusFix left.
					if (mf.game.isNetworkGame) {
						//SEND!
						if (mf.game.status!=Game.EGameStatus.GAME_OVER) {
							//game not over: pass the turn on instead of sending a finished game
							mf.game.turnHandler.playerSaidNextTurn(mf, true, true);
						} else {
							mf.game.saveAndSendGame(false);
						}
					}
  	  				
  	  				dlg.cancel();
  	  				// Both the confirmation and, when given, the surrounding menu close after a
  	  				// resignation.
  	  				if (withdrawDialog!=null) {
  	  					withdrawDialog.cancel();
  	  				}   	  				
  	  			}
  			});			
			dlg.show();			
			
		}
	}	

	
	/**
	 * Fills the score, population and end-game lines of the menu for the logged-in player, falling
	 * back to the observing player.
	 */
	private void addMenuTexts(final GameForm form,final Game game,final View v) {
		Player loggedPlayer = game.getLoggedPlayer(form);
		// The fallback needs a turn handler. Without one, loggedPlayer stays null.
		if (loggedPlayer==null && form.game.turnHandler!=null) {
			loggedPlayer = form.game.turnHandler.currentObservingPlayer;
		}
		
		// With no player to show, the score line carries an explanation and the other lines keep
		// their layout text.
		if (loggedPlayer==null) {
			((TextView)v.findViewById(R.id.txtScore)).setText(R.string.game_menu_label_is_no_turnhandler);
			return;
		}

		
		TextView t;
		t=(TextView)v.findViewById(R.id.txtScore);
    // Any exception while gathering statistics replaces the score line with a fixed error text,
    // and any lines not yet filled keep their layout text.
    try {
      // "%,d" inserts grouping separators, so 12345 becomes "12,345" in locales that use commas,
      // before it replaces the placeholder in the localised score string.
      String txtScoreStr =  ZTSPacket.repStr(Lang.getString(R.string.game_menu_t_score),ZTSPacket.strFormat("%,d", loggedPlayer.getScore()));
      t.setText(txtScoreStr);
      t=(TextView)v.findViewById(R.id.txtBuildings);
      t.setVisibility(View.GONE);

      t=(TextView)v.findViewById(R.id.txtPop);
      int tmpPopCount = loggedPlayer.getUnitCountForPopLimit(game.mWorldMap); 
      // The population line fills three placeholders in order: units counted toward the limit, the
      // game's maxPop, and the number of next-turn presses.
      String txtPopFormatResult = ZTSPacket.repStr(Lang.getString(R.string.game_menu_t_pop),ZTSPacket.strFormat("%,d", tmpPopCount) ,ZTSPacket.strFormat("%,d", game.maxPop) ,ZTSPacket.strFormat("%,d", loggedPlayer.cntNextTurnPresses));
      t.setText(txtPopFormatResult);
      
	      t = (TextView) v.findViewById(R.id.txtScoreEndGame);
	      // The end-game line compares the turns used (next-turn presses) against the map's
	      // maxTurnsFor3Star, looked up by the player's map name.
	      txtScoreStr =  ZTSPacket.repStr(Lang.getString(R.string.game_menu_t_score_end_game),ZTSPacket.strFormat("%,d", loggedPlayer.getScoreEndGame()), String.valueOf(loggedPlayer.cntNextTurnPresses), String.valueOf(Maps.getMap(loggedPlayer.map.mapName).maxTurnsFor3Star) );
	      t.setText(txtScoreStr);  
    } catch (Exception e) {
      ((TextView)v.findViewById(R.id.txtScore)).setText("Ingame statistics Error");
    }
	}	

	/**
	 * Shows the reveal upgrade row only when the account owns the reveal shop item and the game
	 * allows fun upgrades. Otherwise the whole row is hidden and no listener is attached.
	 */
	private void addMenuShopItemObjects(final GameForm mf,final AccountDataHandler accountDataHandler,final Game game,final View v,final Dialog dialog) {
		// Both conditions must hold. Failing either one hides the row.
		if (!accountDataHandler.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_REVEAL))
        || !game.canUseFunUpgrades()) {
			((LinearLayout)v.findViewById(R.id.llUpgrade)).setVisibility(View.GONE);
			return;
		}

		final AssetManager assetManager = mf.getAssets();
		
		// The reveal icon is loaded from assets in the red colour variant and set as the button
		// background.
		Bitmap bmRevealsbmp = BitmapHandler.getUiUnitBitmapInternal(Defines.IMG_HUD_SHOP_REVEAL,Defines.EColors.RED, assetManager, false, null);
		BitmapDrawable bmRevealsD= new BitmapDrawable(mf.getResources(), bmRevealsbmp);
		ImageButton btnReveal = (ImageButton)v.findViewById(R.id.btReveal);
		btnReveal.setBackgroundDrawable(bmRevealsD);
		btnReveal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The button toggles: it enters REVEALER waypoint mode when no waypoint mode is
				// active, otherwise it switches back to NONE. The menu closes either way so the
				// map can be tapped.
				if (!mf.waypointModeHandler.isWayPointMode()) {
					mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.REVEALER, null);
				} else {
					mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
				}
				dialog.dismiss();
			}
		});				
	}	
	
  /**
   * Puts a picked unit or technology into a factory's current or next production slot, depending
   * on u.clickediProd. When idle, the pick becomes the current product, and tapping the second
   * image also queues it as next, so both slots hold the same object. When busy, the first image
   * replaces the current product and clears next, and the second image only sets next.
   */
  public void changeProductionInFactory(final Unit carrierUnit,final UpdateProductionIndicator u,final Integer pickedUnitOrTech) {
    final Unit.ParamToBuildClassInfoGrabber uiToBuildUnit = ui.getUiUnitAndUnitInfo(pickedUnitOrTech);
    // Decided before any change: true when the factory was already producing something.
    final boolean stopPrevious = (carrierUnit.currentlyBuilding!=null);
    final Unit.ParamToBuild ctb = new Unit.ParamToBuild(0, 0, carrierUnit, null, pickedUnitOrTech, false, uiToBuildUnit);
    // Example: an idle factory (stopPrevious false) always takes the pick as current and fires the
    // production-changed event. A busy factory does so only when the first image was tapped.
    if ((!stopPrevious) || (u.clickediProd)) {
      carrierUnit.currentlyBuilding = ctb;
      carrierUnit.currentlyBuildingNextProduct = null;
      EventHandler.eventPlayerProductionChanged(carrierUnit.getGame(), carrierUnit.getPlayer(), pickedUnitOrTech);
    }
    // Tapping the second image also stores the pick as the queued next product, including in the
    // idle case above.
    if (!u.clickediProd) {
      carrierUnit.currentlyBuildingNextProduct = ctb;
    }
    
    // Redraws both production images and the turns text in the carrier dialog from the updated
    // slots.
    u.update();
    
    // Map status indicators are refreshed when production started from idle, or whenever the ui
    // reports that production indicators are needed.
    if ((!stopPrevious) || (ui.isNeedProductionIndicator())) {
      carrierUnit.map.mapUiConnector.updateUiUnitStatusIndicators(carrierUnit,null, false);
    }
    
    // Technologies are not remembered, so a long press only repeats unit choices.
    if (!UnitSamples.getSample(pickedUnitOrTech).isTechnology)
      UiDialogs.lastSelectedUnitTypeForProduction = pickedUnitOrTech;
  }
  
  /**
   * Holds the views of one carrier dialog's production area and redraws them from the carrier's
   * production slots. Created once per dialog and shared by the production click handlers.
   */
  public class UpdateProductionIndicator {
    ImageView iProd, iProd2;
    TextView txtProd; 
    Unit unitCarrier;
    /**
     * Which image was tapped last: true for the current product, false for the queued next one.
     * changeProductionInFactory reads it to choose the slot.
     */
    public boolean clickediProd;
    ECarrierModes dialogCarrierMode;
    
    /**
     * clickediProd starts true, so an early pick through another path replaces the current
     * product.
     */
    public UpdateProductionIndicator(final ImageView iProd,final ImageView iProd2,final TextView txtProd,final Unit unitCarrier,final ECarrierModes dialogCarrierMode) {
      clickediProd=true;
      this.iProd=iProd;
      this.iProd2=iProd2;
      this.txtProd=txtProd;
      this.unitCarrier=unitCarrier;
      this.dialogCarrierMode = dialogCarrierMode;
    }
    
    /**
     * When the carrier is producing, shows the current and next product images and a status text.
     * Otherwise it clears both images and shows the no-production text.
     */
    public void update() {
      if (unitCarrier.isProducingCurrently()) {
        final AssetManager assetManager = mf.getAssets();
        Bitmap bmProd = null; 
        Bitmap bmProdNext=null; 
        final int unitBuildingType1 = unitCarrier.currentlyBuilding.getCreateUnitType();
        // Product bitmaps are loaded in the owner's colour and shrunk to the dialog's image size.
        bmProd = BitmapHandler.getUiUnitBitmapShrink(unitBuildingType1, BitmapHandler.getUiUnitBitmap(unitBuildingType1, unitCarrier.getPlayer().getColor(), assetManager, true));
        if (unitCarrier.currentlyBuildingNextProduct!=null) {
          int unitBuildingType2 = unitCarrier.currentlyBuildingNextProduct.getCreateUnitType();
          bmProdNext = BitmapHandler.getUiUnitBitmapShrink(unitBuildingType2, BitmapHandler.getUiUnitBitmap(unitBuildingType2, unitCarrier.getPlayer().getColor(), assetManager, true));
        }
        
           // With no queued product and a unit (not a technology) in progress, the second image
           // repeats the current one. Technologies leave it empty.
           if (bmProdNext==null && !UnitSamples.getSample(unitBuildingType1).isTechnology) {
             bmProdNext=bmProd;
           }
            
            // In the assassin view a cancel mark is drawn into the top-right corner of the current
            // product image, one pixel past the right edge alignment.
            if (dialogCarrierMode==ECarrierModes.READONLY_ASSASSIN) {
	            final Bitmap bmKill = BitmapHandler.getUiUnitBitmapInternal(Defines.IMG_DIALOG_CARRIER_CANCEL,null, assetManager, false, null);
	          Canvas can = new Canvas(bmProd);
	          can.drawBitmap(bmKill, bmProd.getWidth()-bmKill.getWidth()+1, 0, null);
            }
          iProd.setImageBitmap(bmProd);
          iProd2.setImageBitmap(bmProdNext);
          
          // Priority order: under construction first, then remaining turns while not on hold (for
          // example "3" followed by the localised turns-left text), then on hold.
          if (unitCarrier.isUnderConstruction) {
            txtProd.setText(R.string.dialogtc_under_constr);
          }  else if (!unitCarrier.currentlyBuilding.isOnHold()) {
            txtProd.setText(""+unitCarrier.currentlyBuilding.getTurnsLeftRounded()+Lang.getString(R.string.dialogtc_turnsleft));
          } else {
            txtProd.setText(R.string.dialogtc_on_hold);
          }
      } else {
        // No production: both images are cleared and the no-production text is shown.
        iProd.setImageBitmap(null);
        iProd2.setImageBitmap(null);
        txtProd.setText(R.string.dialogtc_no_prod);
      }      
      
    }
  }
	

	//DIALOGS BUILD 1
	public void showDialogBuild(final Unit unitCurrentBuilder,final boolean isntantUnitProductionSet,final int row,final int column,final UpdateProductionIndicator prodIndicators) {
		// Opens the buildable list for a unit. When isntantUnitProductionSet is true, a pick
		// changes that factory's production. Otherwise the pick is a structure the builder places
		// near row and column, after the three build checks. Highlights are hidden first so they
		// do not show over the list.
		ui.highLight.hideHighlight();
		ui.highLightPath.hidePath();
    BuildableListFragment.staticMf = mf;
    // The fragment reads its form and parameters from static fields, so they must be set before
    // show(). A later call overwrites them for any list still open.
    BuildableListFragment.staticB = new BuildableListFragment.BuildParams(unitCurrentBuilder.getPlayer(),ui.getGame().isNetworkGame,ui.getGame().canUseUpgrades(),ui.getGame().canUseFunUpgradeUnits(),unitCurrentBuilder, row, column, Maps.getMap(ui.getGame().mWorldMap.mapName), BuildableListFragment.EListModes.IN_GAME, null);

    // The cancel-production entry is only offered when the list sets factory production.
    if (isntantUnitProductionSet) BuildableListFragment.staticB.showCancelProduction=true;
    
    //MANUAL BUILDING ONLY             
    BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
      @Override
      public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer container, boolean isLocked, boolean isCancelProduction) {
        if (Defines.isL())
          Defines.logv("setOnBuildableClick", "1");
        // Cancelling clears the builder's production and redraws the indicator. The pick itself is
        // ignored.
        if (isCancelProduction) {
          unitCurrentBuilder.currentlyBuildingCancel(false);
          prodIndicators.update();
        } else {
          if (!isLocked) {
                // Locked entries fall through and do nothing, yet the listener still returns true.
                final Integer enumGotIn = container.clazz;
                
                //isntantUnitProductionSet: the pick goes into the builder's production
                if (!isntantUnitProductionSet) {
                  // A sample instance of the picked type is used for the checks, not a unit on the
                  // map.
                  Unit carrierUnit = UnitSamples.getSample(enumGotIn);
                  boolean proceedok;
                  
                  //CHECK 1: can the player build this factory
                  proceedok = showDialogbuildFactoryCheck(true,carrierUnit,unitCurrentBuilder);
                  
                  //CHECK 2: unique or legendary unit already on the map
                  if (Defines.isL())
                    Defines.logv("setOnBuildableClick", "2");
                  // Each check receives the previous result and, once it is false, skips its own
                  // test. At most one warning dialog appears, even though the factory check always
                  // runs its own test.
                  proceedok = showDialogbuildLegendaryCheck(proceedok,carrierUnit,unitCurrentBuilder);
                  
                  //CHECK 3: can we build here
                  
                  ArrayList<WorldMap.TileLocation> buildBasepoints = mf.game.mWorldMap.getBuildBasepoints(carrierUnit.type, ui.getGame().mWorldMap.getTileLocation(row, column), true);
                  // Build basepoints are computed for the picked type around the tapped tile
                  // before this check, so they are calculated even when an earlier check already
                  // failed.
                  proceedok = showDialogbuildFreeSpaceCheck(proceedok,buildBasepoints);
                  if (Defines.isL())
                    Defines.logv("setOnBuildableClick", "3");
                  // The builder's ui unit is used for the build sound and the highlight after
                  // placing.
                  final Ui.UiUnit uiUnit = (Ui.UiUnit) unitCurrentBuilder.uiReference;
                  // Building starts only after all three checks pass, and the free-space check
                  // guarantees at least one basepoint.
                  if (proceedok) {
                    showDialogbuildStartBuilding(enumGotIn,buildBasepoints,uiUnit,unitCurrentBuilder);
                  }
                } else {
                  // Factory mode: the pick goes into the current or next slot according to
                  // prodIndicators.clickediProd.
                  changeProductionInFactory(unitCurrentBuilder, prodIndicators, enumGotIn);
                }

            }           
          }

       // Every branch reports the click as handled.
       return true;
      }
  });

    // A new fragment is created on each call. setRetainInstance keeps it across configuration
    // changes, and it is always shown under the same tag.
    BuildableListFragment pdl = new BuildableListFragment();
    pdl.setRetainInstance(true);  
    pdl.show(mf.getFragmentManager(), "tag");

	}
  
	/**
	 * Opens the full unit list for the map editor. A pick becomes the unit type to place and
	 * switches the map editor into unit-placing mode.
	 */
	public void showDialogBuildForMapEditing(final Unit unitCurrentBuilder,final boolean isntantUnitProductionSet,final int row,final int column) {
    final Ui ui = mf.ui;
    ui.highLight.hideHighlight();
    ui.highLightPath.hidePath();

    // Maps are reinitialised first so modifiedMapIdent reflects the current map set.
    Game.callReinitializer(mf, Game.EReinitializeType.MAPS);
    MapIdent mi = ui.getGame().modifiedMapIdent;
    // A missing map ident is only logged, when logging is on, and the list is still opened with a
    // null ident.
    if (mi==null) {
      if (Defines.isL())Log.e("showDlgBuildMapEditing", "Mapident is null! map:"+ui.getGame().mWorldMap.mapName);
    }
    BuildableListFragment.staticMf = mf;
    // There is no builder and no target tile, so the builder is null and row and column are -1.
    // The player comes from the editor's selected player.
    BuildableListFragment.staticB = new BuildableListFragment.BuildParams(GameForm.modifyUnitsModeSelectedPlayer,ui.getGame().isNetworkGame,ui.getGame().canUseUpgrades(),ui.getGame().canUseFunUpgrades(),null, -1, -1, mi, BuildableListFragment.EListModes.MAPEDIT_UNITS, null);

    //MANUAL BUILDING ONLY             
    BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
        @Override
        public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer container,boolean isLocked, boolean isCancelProduction) {
          if (!isLocked) {
            // The pick is stored in GameForm's static editor state, which the map editor waypoint
            // mode reads when the user taps the map.
            GameForm.modifyUnitsModeSelectedUnitType = container.clazz;
            mf.gameFormHud.setHudButtonMapEditUnit();
            // Clearing modifyTerrainMode makes the shared MAP_EDITOR_UNIT_PUT mode place units,
            // not terrain.
            GameForm.modifyTerrainMode=false;
            mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
          }           
          return true;
        }
    });      

    BuildableListFragment pdl = new BuildableListFragment();
    pdl.setRetainInstance(true);  
    pdl.show(mf.getFragmentManager(), "tag");
      
  }
	
  /**
   * Terrain variant of the editor list, restricted to the given target layers. It uses the same
   * waypoint mode as unit placing, but with modifyTerrainMode set, so taps paint terrain.
   */
  public void showDialogBuildForMapEditingTerrain(final PreparedSprites.ETargetedLayers targetedLayers) {
    ui.highLight.hideHighlight();
    ui.highLightPath.hidePath();
    BuildableListFragment.staticMf = mf;
    BuildableListFragment.staticB = new BuildableListFragment.BuildParams(GameForm.modifyUnitsModeSelectedPlayer,ui.getGame().isNetworkGame,ui.getGame().canUseUpgrades(),ui.getGame().canUseFunUpgrades(),null, -1, -1, ui.getGame().modifiedMapIdent, BuildableListFragment.EListModes.MAPEDIT_TERRAIN, targetedLayers);
    // The form's current autotiling setting is passed on so the list shows tiles for that mode.
    BuildableListFragment.staticB.terrainModeAutotileMode = mf.modifyMapAutotileing;
    

    //MANUAL BUILDING ONLY             
    BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
        @Override
        public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer container,boolean isLocked, boolean isCancelProduction) {
          if (!isLocked) {
            // The picked entry carries a terrain tile id, which is resolved to its definition in
            // Maps.terrainTileDefinitions.
            GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get(container.terrainTileID.intValue());
            mf.gameFormHud.setHudButtonMapEditTerrain();
            // Must be true so MAP_EDITOR_UNIT_PUT paints the selected terrain and not a unit.
            GameForm.modifyTerrainMode=true;
            mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
          }           
          return true;
        }
    });      

    BuildableListFragment pdl = new BuildableListFragment();
    pdl.setRetainInstance(true);  
    pdl.show(mf.getFragmentManager(), "tag");
      
  }
  
  /**
   * Shows every unit and technology with upgrade and fun-upgrade flags on, and hands clicks to the
   * caller's listener. The fragment is shown on the given activity, not on the game form.
   */
  public void showDialogBuildForMapEditorUnitTypeSelect(final Activity activity,BuildableListFragment.OnBuildableClickListener buildableClickListener) {
    BuildableListFragment.staticMf = mf;
    BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null,false,true,true, null, -1, -1,null,BuildableListFragment.EListModes.ALL_UNITS_N_TECHS,null);

    //MANUAL BUILDING ONLY             
    BuildableListFragment.setOnBuildableClickListener(buildableClickListener);

    BuildableListFragment pdl = new BuildableListFragment();
    pdl.setRetainInstance(true);  
    pdl.show(activity.getFragmentManager(), "tag");
  }
	
  /** This is either a Unit or a technology or other building */
  public void showDialogBuildForUnitHelp(final Activity activity) {
    // Same list as the map editor selection, but a click opens the HTML stats page of the picked
    // entry.
    BuildableListFragment.staticMf = mf;
    BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null,false,true,true, null, -1, -1,null,BuildableListFragment.EListModes.ALL_UNITS_N_TECHS,null);

    //MANUAL BUILDING ONLY             
    BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
        @Override
        public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer container,boolean isLocked, boolean isCancelProduction) {
          if (!isLocked) DocHandler.showUnitStatsHTML(activity,container.clazz,null);
          // Returns false here, unlike the other list listeners, which return true.
          return false;
        }
    });      

    BuildableListFragment pdl = new BuildableListFragment();
    pdl.setRetainInstance(true);  
    pdl.show(activity.getFragmentManager(), "tag");
      
  }

  /**
   * The dialog is looked up through the tag of the carrier image at click time, because that tag
   * is only set after all listeners are attached in showDialogCarrier.
   */
  public void initDlgCarrierCloseButton(View v,final ImageView iTc) {
    Button btOk=(Button) v.findViewById(R.id.btOk);
    
    btOk.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        // Null until showDialogCarrier has created the dialog and tagged the image.
        Dialog carrierDialog = (Dialog)iTc.getTag();
        if (carrierDialog!=null) {
          carrierDialog.dismiss();
        }
      }
    });   
  }



	/**
	 * Tapping the current product image replaces the current production and tapping the second
	 * image queues the next product; both open the buildable list in factory mode. A long press on
	 * the current image repeats the last remembered unit type when it fits this factory.
	 */
	public void initDlgCarrierProdClicks(ImageView iProd2,final ImageView iProd,final UpdateProductionIndicator u,final Unit unitCarrier) {
	  iProd.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        u.clickediProd=true;
        showDialogBuild(unitCarrier,true,0,0,u);
      }
    });
    iProd.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        u.clickediProd=true;
        // Repeating needs a remembered type that this factory can build and that the surrounding
        // terrain allows. Otherwise a failure toast shows and the normal list opens.
        if ( (lastSelectedUnitTypeForProduction!=null) && (unitCarrier.isUnitTypeBuildableInThisFactory(lastSelectedUnitTypeForProduction)) && (unitCarrier.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(lastSelectedUnitTypeForProduction, null)) ) {
          changeProductionInFactory(unitCarrier, u, lastSelectedUnitTypeForProduction);
          Toast.makeText(ZTSApplication.getContext(), R.string.dialogbuilding_prod_longclick_ok, Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(ZTSApplication.getContext(), R.string.dialogbuilding_prod_longclick_fail, Toast.LENGTH_SHORT).show();
          showDialogBuild(unitCarrier,true,0,0,u);
        }
        return true;
      }
    });
    // Picks made from the second image go into the queued next slot.
    iProd2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        u.clickediProd=false;
        showDialogBuild(unitCarrier,true,0,0,u);
      }
    });	 
	}
	
  
	

	/**
	 * Sets up the production speedup button, backed by the SHOP_PROD_TRN shop item. It is hidden
	 * unless the account owns the item and the carrier's player may use upgrade consumables.
	 */
	public void initDlgCarrierSpeedupButton(AssetManager assetManager, ImageView iTc,final ImageButton speedupButton,final AccountDataHandler adh,final Unit unitCarrier) {
		int shopItemId = ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_PROD_TRN).id;
		ShopItems.ShopItem shopItem = ShopItems.getShopItem(shopItemId);
		// The icon is set whenever the item definition exists, even if the button is hidden below.
		if (shopItem!=null) {
	      Bitmap bmDrawableRepair = BitmapHandler.getUiUnitBitmapInternal(shopItem.drawableAsset,Defines.EColors.RED, assetManager, false, null);
	      speedupButton.setImageBitmap(bmDrawableRepair);
		}

     	// Checked when the dialog opens, to decide whether to wire the button or hide it.
     	if (adh.hasShopItem(shopItemId) && unitCarrier.getPlayer().canUseUpgradeConsumable()) {
     			final int finalShopItemId = shopItemId;
     			final ImageView finalITc = iTc;
        speedupButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View arg0) {
        		// Checked again at click time because the item may have been used up while the
        		// dialog was open.
        		if (adh.hasShopItem(finalShopItemId) && unitCarrier.getPlayer().canUseUpgradeConsumable()) {
              // The item is consumed only when the build actually had turns to cut. Otherwise a
              // not-used toast shows and the item stays.
              if (unitCarrier.decreaseTurnsLeftOnBuild()) {
                mf.consumeShopItemInGame(finalShopItemId,unitCarrier.getPlayer());
                Toast.makeText(mf, R.string.game_button_item_used, Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(mf, R.string.game_button_item_not_used, Toast.LENGTH_SHORT).show();
              }
            }
            // The dialog closes after every click, whether or not the item was used.
            Dialog carrierDialog = (Dialog)finalITc.getTag();
            if (carrierDialog!=null) {
              carrierDialog.dismiss();
            }
          }
        });
     	} else {
     		speedupButton.setVisibility(View.GONE);
     	}
	}
	
	/**
	 * A tap highlights the carrier and enters single-unit waypoint mode for it, closing the dialog
	 * so the map can be tapped. A long press reuses the last waypoint location chosen anywhere in
	 * the ui.
	 */
	public void initDlgCarrierWaypointClicks(final ImageView iTc,ImageButton wayButton,final Unit unitCarrier) {
	  wayButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {        
        Ui.UiUnit uiReference = (Ui.UiUnit)unitCarrier.uiReference;
        if (uiReference!=null) mf.ui.highLight.showHighlightForUnit(uiReference,true, 0);
        // SINGLE mode sets the waypoint for this carrier only.
        mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.SINGLE, unitCarrier);
        Dialog carrierDialog = (Dialog)iTc.getTag();
        if (carrierDialog!=null) {
          carrierDialog.dismiss();
        }
      }
    });
	  
	  wayButton.setOnLongClickListener(new View.OnLongClickListener() {
      
      @Override
      public boolean onLongClick(View v) {
        // Ui.lastSelectedWaypointLocation is static, so a location chosen for another factory is
        // reused here.
        if (Ui.lastSelectedWaypointLocation!=null) {
          ui.waypointManager.setWaypoint(unitCarrier,null, Ui.lastSelectedWaypointLocation);
          Toast.makeText(ZTSApplication.getContext(), R.string.dialogbuilding_waypoint_longclick_ok, Toast.LENGTH_SHORT).show();
          return true;
        } else {
          Toast.makeText(ZTSApplication.getContext(), R.string.dialogbuilding_waypoint_longclick_fail, Toast.LENGTH_SHORT).show();
          // Returns false when no location is remembered, so the long press is not reported as
          // handled.
          return false;
        }
      }
    });
	  
	  
	}	

	/**
	 * Units with nothing left to do are darkened. Otherwise the same bitmap comes back unchanged.
	 */
	private Bitmap displayUnitRemainingToDo(final Unit unit,final Bitmap bmActual) {
		return !unit.hasRemainingToDo() ? ZTSPacket.imgHandle.darkenBitMap(bmActual) : bmActual;
	}

	/**
	 * Draws the health bar at y=2 when the indicator size is above zero: a light grey bar half the
	 * bitmap width, then the coloured bar getSize() pixels long on top. It returns the canvas, or
	 * null when nothing was drawn, so later indicator steps can reuse it.
	 */
	private Canvas displayUnitHp(final Bitmap bmActual,final Ui.HpPercentIndicatorColoringAndSize hpPercentIndicatorColorAndSize) {
		Canvas canvas = null;
		if (hpPercentIndicatorColorAndSize.getSize()>0) {
			canvas = new Canvas(bmActual);
			Paint paint = new Paint();
			paint.setStrokeWidth(Defines.INDICATOR_HEIGHT);
			//background bar, then the hp bar on top
			paint.setColor(Color.LTGRAY);
			// Example: a 48-pixel-wide bitmap gets a grey background line from x=0 to x=24.
			canvas.drawLine(0, 2, bmActual.getWidth()/2, 2, paint);
			paint.setColor(hpPercentIndicatorColorAndSize.getColor().getARGBPackedInt());
			canvas.drawLine(0, 2, hpPercentIndicatorColorAndSize.getSize(), 2, paint);
		}
		return canvas;
	}

	/**
	 * Draws one effect indicator at (0,2). Units with several indicated effects use effect
	 * definition 0. Otherwise the single indicated effect's definition is used, and units without
	 * either get nothing. The canvas is created only if needed and returned for the next step.
	 */
	private Canvas displayUnitEffects(final Unit unit,final Bitmap bmActual,Canvas canvas) {
		Integer effectDefId;
		if (EffectManager.hasMultiEffectThatHasIndicator(unit, false)) {
			// Effect definition 0 is the shared indicator for units with several effects.
			effectDefId = 0;
		} else {
			Unit.EffectAffect effectAffect = EffectManager.hasEffectThatHasIndicator(unit, false);
			if (effectAffect!=null) {
				effectDefId = effectAffect.getEffectDefID();
				int turnsLeft = effectAffect.turnsLeft;
			} else {
				effectDefId = null;
			}
		}
		if (effectDefId!=null) {
			PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(Const.effectDefs.get(effectDefId.intValue()).getIndicatorTextureID());
			try {
				// Any failure while loading or drawing the indicator is swallowed, leaving the
				// unit image without it.
				Bitmap bmIndicator = BitmapHandler.getUiUnitBitmapInternal(holder.imgName, null, ZTSApplication.getContext().getAssets(), true, holder);
				if (canvas==null) {
					canvas = new Canvas(bmActual);
				}
				canvas.drawBitmap(bmIndicator, 0, 2, null);
			} catch (Exception e) {
				//the indicator is only decoration, skip it on failure
			}
		}
		return canvas;
	}

	/**
	 * Marks pending work in the bottom-right corner: a grey dot when movement remains, and a red
	 * dot when an action remains. Example on a 48x48 bitmap: the grey dot is centred at (46,46),
	 * and the red dot moves to (46,42) when the grey one is present, otherwise it sits at (46,46).
	 */
	private void displayUnitRemainingAction(final Unit unit,final Bitmap bmActual,Canvas canvas) {
		//grey dot: movement left, red dot above it: action left
		int offset = 0;
		if (unit.getRemainingMovement()>0) {
			if (canvas==null) {
				canvas = new Canvas(bmActual);
			}
			Paint paint = new Paint();
			paint.setStrokeWidth(2);
			paint.setColor(Color.GRAY);
			canvas.drawCircle(bmActual.getWidth()-2, bmActual.getHeight()-2, 2, paint);
			// Moves the red dot 4 pixels up so it sits above the grey one instead of covering it.
			offset = 4;
		}
		if (unit.hasRemainingAction()) {
			if (canvas==null) {
				canvas = new Canvas(bmActual);
			}
			Paint paint = new Paint();
			paint.setStrokeWidth(2);
			paint.setColor(Color.RED);
			canvas.drawCircle(bmActual.getWidth()-2, bmActual.getHeight()-2-offset, 2, paint);
		}
	}
	
	/**
	 * Fills the six carried-unit slots of the carrier dialog with decorated images, attaches the
	 * given listeners and tags each slot with its unit. Null listeners give a read-only display.
	 * Units beyond the sixth are still rendered but have no slot to appear in.
	 */
	private void initCarriedUnitDisplay(View v,final Unit unit,final AssetManager assetManager,final View.OnClickListener ocl,final View.OnTouchListener otl,final View.OnDragListener odl) {
		// The layout provides exactly six slots, i1 to i6.
		final ImageView arrTc[] = new ImageView[6];
		
		arrTc[0]=(ImageView)v.findViewById(R.id.i1);
		arrTc[1]=(ImageView)v.findViewById(R.id.i2);
		arrTc[2]=(ImageView)v.findViewById(R.id.i3);
		arrTc[3]=(ImageView)v.findViewById(R.id.i4);
		arrTc[4]=(ImageView)v.findViewById(R.id.i5);
		arrTc[5]=(ImageView)v.findViewById(R.id.i6);        
		
		int cntCarried=0;

		for ( Unit carried : unit.getCarriedUnitsForReading() ) {
      // Each image is drawn in the carried unit's own player colour, which may differ from the
      // carrier's owner.
      Bitmap bmActual = BitmapHandler.getUiUnitBitmapShrink(carried.type,BitmapHandler.getUiUnitBitmap(carried, carried.getPlayer().getColor(), assetManager, true));
      Ui.HpPercentIndicatorColoringAndSize hpPercentIndicatorColorAndSize = Ui.getHpPercentIndicatorColoringAndSize(carried,-1);
      Bitmap bmRemToDo = displayUnitRemainingToDo(carried, bmActual);
	    Canvas canvasIndicators = displayUnitHp(bmRemToDo,hpPercentIndicatorColorAndSize);	        
	    canvasIndicators = displayUnitEffects(carried,bmRemToDo,canvasIndicators);  
	    displayUnitRemainingAction(carried,bmRemToDo,canvasIndicators);
	          			
			// Only the first six units get a slot, but cntCarried keeps counting past that.
			if (cntCarried<arrTc.length)  {
				arrTc[cntCarried].setImageBitmap(bmRemToDo);
				arrTc[cntCarried].setOnClickListener(ocl);
				arrTc[cntCarried].setOnTouchListener(otl);
				// Drag listeners need API level 11, so older devices get click and touch handling
				// only.
				if (Build.VERSION.SDK_INT>=11) arrTc[cntCarried].setOnDragListener(odl);
				arrTc[cntCarried].setTag(carried);
			}
			// After the loop, cntCarried equals the number of carried units, and that count is
			// where clearing of unused slots starts.
			cntCarried++;
		}
		
		//hide unused tcs
		initCarriedUnitDisplayHideUnused(unit, arrTc, cntCarried);
	}

	/**
	 * Clears images, listeners and tags from slot cntCarried onward, so a redraw after a drag
	 * leaves no stale unit behind. Slots past carryCapacity become invisible, while empty slots
	 * within capacity stay visible as free places. Example: capacity 4 with 2 carried leaves slots
	 * 2 and 3 empty but shown, and slots 4 and 5 hidden.
	 */
	private int initCarriedUnitDisplayHideUnused(final Unit unit,final ImageView[] arrTc,int cntCarried) {
		int i=cntCarried;
		for (;i<arrTc.length;i++) {
			arrTc[i].setImageBitmap(null);
			arrTc[i].setOnClickListener(null);
			arrTc[i].setOnTouchListener(null);
		    if (Build.VERSION.SDK_INT>=11) arrTc[i].setOnDragListener(null);
			arrTc[i].setTag(null);
			// INVISIBLE still keeps the slot's space in the layout.
			if (i>=unit.carryCapacity) {
				arrTc[i].setVisibility(View.INVISIBLE);
			}
		}
		// The loop always ends at arrTc.length, which is the returned value.
		return i;
	}
	
	/**
	 * Shows the production debug button only for users who asked for AI debug level 3, and only if
	 * the layout has it. The button shows the factory's debug production text, with STOP to cancel
	 * production and Send to email it.
	 */
	private void initDlgDebugButton(View v,final Unit carrierUnit) {
	  if (! AccountFragment.isUserAskedAiDebugLv3())
	    return;
	  Button btDebugProd=(Button) v.findViewById(R.id.btDebugProd);
    if (btDebugProd!=null) {
      btDebugProd.setVisibility(View.VISIBLE);
      btDebugProd.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {
          
          final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(mf);
          artDialog.txtTitle.setText("Debug production");
          // debugProduction is read when the button is pressed, not when the dialog opens.
          artDialog.txtMsg.setText("Production:\n"+carrierUnit.debugProduction);
          artDialog.btCancel.setVisibility(View.VISIBLE);
          Button btNeutral=artDialog.btNeutral;
          btNeutral.setText("STOP");
          btNeutral.setVisibility(View.VISIBLE); 
          btNeutral.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
              // STOP cancels the current production directly, without refreshing the production
              // indicator.
              carrierUnit.currentlyBuildingCancel(false);              
              artDialog.cancel();
            }
          });             
          
          Button btOk=artDialog.btOK;
          btOk.setText("Send");
          btOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
              ZTSPacket.sendAnyEmail(mf, new String[] {Defines.EMAIL_ZTS}, "Debug production email!: "+Defines.APP_PREFIX+"-Dev mapname info:", "Factory:"+Unit.logMeSafe(carrierUnit)+"<br>Prod info: "+carrierUnit.debugProduction, null, ZTSPacket.ESendAnyEmailTypes.Message);
              artDialog.cancel();
            }
          });          
          artDialog.show();
        }
      });
    }	  
	}
	
  /**
   * Sets up the assassin view of an enemy factory. Tapping the production image offers to sabotage
   * it with a nearby spy. The waypoint button, re-iconed, offers to steal one of the owner's
   * technologies.
   */
  public void initAssassinButtons(View v,final Unit unitCarrier,final UpdateProductionIndicator u) {
    final ImageView iProd=(ImageView) v.findViewById(R.id.iProd);
    final TextView txtProd = (TextView) v.findViewById(R.id.txtProd);
    final ImageButton bWayPoint = (ImageButton) v.findViewById(R.id.bWayPoint);
    
    AssetManager assetManager = mf.getAssets();
    // The waypoint button is reused as the steal button, so its icon is replaced.
    Bitmap bmDrawableKill = BitmapHandler.getUiUnitBitmapInternal("aos_steal.png",Defines.EColors.RED, assetManager, false, null);
    bWayPoint.setImageBitmap(bmDrawableKill);
    

    // The acting player is the current turn player, while unitCarrier.getPlayer() is the victim.
    final Player player = mf.game.turnHandler.getCurrentPlayer();
    
    boolean canSteal=false;
    
    // Whether a tech-stealing spy is nearby is read once, when the dialog opens.
    if (unitCarrier.hasSpyTechStealerNearby(player)!=null) {
      canSteal=true;
    }


    // Does nothing unless the factory is producing. The spy is looked up again on confirmation,
    // since it may have moved or died in the meantime.
    iProd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (unitCarrier.isProducingCurrently()) {
          final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(mf);
          artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
          artDialog.txtMsg.setText(R.string.game_menu_dialog_ask_spy_sabotage_production);
          
          Button btOk=artDialog.btOK;
          
          btOk.setOnClickListener(new View.OnClickListener() {
              public void onClick(View arg0) {
                final Player player = mf.game.turnHandler.getCurrentPlayer();
                // On success, production is cancelled, the spy is removed from the map and the
                // indicator redraws. Without a spy, the confirmation just closes.
                Unit spySaboteur = unitCarrier.hasSpyNearby(player);
                if (spySaboteur!=null) {
                  unitCarrier.currentlyBuildingCancel(false);
                  mf.game.mWorldMap.deleteUnit(spySaboteur,null);
                  u.update();
                }
                artDialog.cancel();
              }
          });     
          artDialog.show();
        }
      }
      
    });
    // Technologies the victim has that the acting player could take.
    final ArrayList<Integer> techsThatPlayerCanStealFromYou = unitCarrier.getPlayer().techsThatPlayerCanStealFromYou(player,null);
    // The steal button is hidden when there is nothing to steal or no stealing spy is nearby.
    if (techsThatPlayerCanStealFromYou.isEmpty() || (!canSteal)) {
      bWayPoint.setVisibility(View.GONE);      
    } else {
    bWayPoint.setOnClickListener(new View.OnClickListener() {
    	
    	// Appends the names of the stealable technologies, separated by commas, directly after the
    	// message. Example: "Steal?" with techs A and B becomes "Steal?A,B". An empty list leaves
    	// the message unchanged.
    	private String addStealablesToMsg(ArrayList<Integer> techsThatPlayerCanStealFromYou,String msg) {
        //add possible techs
        int i=0;
        for (Integer techId : techsThatPlayerCanStealFromYou) {
          Unit tech = UnitSamples.getSample(techId);
          if (i>0) {
            msg+=","+tech.name();
          } else {
            msg+=tech.name();
          }
          i++;
        }
        return msg;
    	}
        	
      public void onClick(View arg0) {
        // The list of stealable techs was fixed when the dialog opened, and it is not recomputed
        // here.
        String msg = Lang.getString(R.string.game_menu_dialog_ask_spy_steal_tech_try);
        msg = addStealablesToMsg(techsThatPlayerCanStealFromYou, msg);
        
        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(mf);
        artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
        artDialog.txtMsg.setText(msg);
        
        Button btOk=artDialog.btOK;
        
        btOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
              // The spy is looked up again at confirmation. If none is left, the dialog just
              // closes.
              Unit spySaboteur = unitCarrier.hasSpyTechStealerNearby(player);
              if (spySaboteur!=null) {
                // The boolean result tells whether the steal attempt succeeded, and it is used
                // only to show the failure dialog below.
                boolean isSuccess = unitCarrier.applySteal(spySaboteur, false,null);
                // The spy spends its action whether or not the steal succeeded.
                spySaboteur.remainingActionConsume(false);
                // If no stealing spy remains after this attempt, the steal button is hidden so it
                // cannot be pressed again.
                Unit spyTechStealerOpt = unitCarrier.hasSpyTechStealerNearby(player);
                if (spyTechStealerOpt==null) {
                  bWayPoint.setVisibility(View.GONE);
                }
                // Success gives no extra message, while failure shows an info dialog with a single
                // OK button.
                if (!isSuccess) {
                  //info dialog
                  final VisualPack.ArtDialog artdialog2 = VisualPack.ArtDialog.makeArtDialog(mf);
                  artdialog2.txtTitle.setText(R.string.ZTS_Confirmation);
                  artdialog2.txtMsg.setText(R.string.game_menu_dialog_ask_spy_steal_tech_no_success);
                  artdialog2.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                      artdialog2.cancel();
                    }
                  });
                  artdialog2.show();
                }
              }
              artDialog.cancel();
            }
        });     
        artDialog.show();
      }
    });
    }
  }	
	
	
	
	//DIALOG CARRIER:
	public void showDialogCarrier(final Unit unitCarrier,final AccountDataHandler adh, final ECarrierModes mode) {
	  // Both read-only modes suppress editing controls in the dialog.
	  final boolean isReadonlyMode = (mode==ECarrierModes.READONLY || mode==ECarrierModes.READONLY_ASSASSIN); 
		ui.highLight.hideHighlight();
	    ui.highLightPath.hidePath();
	  
		// The dialog is built in a runnable posted to the form's handler, so views and listeners
		// exist only after that runnable runs, not when this method returns.
		mf.handler.post(new Runnable() {

      // Builds the outer-carrier image: a new transparent bitmap of the same size, with the arrow
      // asset scaled to match and drawn at the bottom-right, and the carrier image shrunk to 70%
      // and drawn at the top-left on top of it.
      private Bitmap addAncCarrierArrow(Bitmap bmActual) {
		AssetManager assetManager = ZTSApplication.getContext().getAssets();
		// 70% of each side, rounded. Example: 48x48 becomes 34x34, since 48 times 0.7 is 33.6.
		Bitmap bmActualNew = Bitmap.createScaledBitmap(bmActual, Math.round(bmActual.getWidth()*0.7f), Math.round(bmActual.getHeight()*0.7f),false);
		Bitmap bmAncArrow = getAncCarrierArrow(assetManager);
		Bitmap bmTemp = Bitmap.createBitmap(bmActual.getWidth(), bmActual.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmTemp);
		
		// The arrow scales with the bitmap's height relative to one map tile. Example: a bitmap
		// twice as tall as Defines.MAP_TILE_PIXELS doubles the arrow.
		float heightRatio = Float.valueOf(bmActual.getHeight())/Float.valueOf(Defines.MAP_TILE_PIXELS);
		
		Bitmap bmAncArrowNew = Bitmap.createScaledBitmap(bmAncArrow, Math.round(bmAncArrow.getWidth()*heightRatio), Math.round(bmAncArrow.getHeight()*heightRatio),false);
		
		// Bottom-right placement, one pixel past the right edge alignment. Drawing the arrow
		// before the carrier makes the carrier image overlap it.
		canvas.drawBitmap(bmAncArrowNew, bmActual.getWidth()-bmAncArrowNew.getWidth()+1, bmActual.getHeight()-bmAncArrowNew.getHeight(), null);
		// Drawn after the arrow, so the carrier appears above the arrow where they overlap.
		canvas.drawBitmap(bmActualNew, 0, 0, null);
		return bmTemp;	  
      }			
      
      // Decodes the arrow asset. The stream is closed in finally even when decoding throws, and a
      // failing close is only logged.
      private Bitmap getAncCarrierArrow(AssetManager assetManager) {
		InputStream is = FileManager.getFileGfxInputStream(Defines.IMG_DIALOG_CARRIER_ANC_CARRIER_ARROW, assetManager);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			// The stream may be null, and then there is nothing to close.
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("getAncCarrierArrow", "close failed: "+e);
				}
			}
		}
      }       

      // A tap on a carried-unit slot selects that unit: its selection sound plays, it is
      // highlighted on the map, and the carrier dialog closes. Slots without a unit tag do
      // nothing.
      private View.OnClickListener getOcl(final Unit unitCarrier,final ImageView iTc) {        
        return new View.OnClickListener() {
          public void onClick(View v) {
            Unit unit = (Unit)v.getTag();
            if (unit!=null) {
              Ui.UiUnit uiReference = (Ui.UiUnit)unit.uiReference;
              Sounds.playSoundFor(mf, uiReference, Ui.UiUnit.ESoundEvents.UNIT_SELECTED);
              //reselect
              ui.highLight.showHighlightForUnitCarrierSafe(uiReference,false, 0);  
              // Uses the field, which at tap time holds the dialog built by the latest
              // showDialogCarrier.
              if (carrierDialog!=null) {
                carrierDialog.dismiss();
              }      
            }      
          }
        };
      }      
      
      private void setAncCarrierVisibility(boolean stateDragged) {
      }
      
      // Handles drops on carried-unit slots and on the outer-carrier image. Depending on the case,
      // it moves the dragged unit into another carrier or swaps two units' order, then redraws the
      // slots with the same listeners.
      private View.OnDragListener getOdl(final Unit unitCarrier,final AssetManager assetManager,final View layout,final ImageView iUp,final View.OnClickListener ocl,final View.OnTouchListener otl) {
        return new View.OnDragListener() {

          // Unloads the unit from its current carrier before loading it into the new one, then
          // resets its stance. The dragged unit must currently be carried.
          private void unitDragIntoCarrier(Unit carriedByUnit,Unit unitBeingDropped) {
            // The dragged unit must be carried at this point, because carriedBy is dereferenced
            // without a check.
            unitBeingDropped.carriedBy.carryMeNoMore(unitBeingDropped,false);
            carriedByUnit.carryMe(unitBeingDropped,false);
            unitBeingDropped.stanceToNormal();
          }

          // Swaps the positions of two units in the carrier's list, which is the order the slots
          // show them in, and resets both stances.
          private void unitDragSwap(Unit unitUp,Unit unitDown,Unit draggedIntoUnit) {
            ArrayList<Unit> carriedUnits = draggedIntoUnit.getCarriedUnits();
            int index1 = carriedUnits.indexOf(unitDown);
            int index2 = carriedUnits.indexOf(unitUp);
            // Both units are expected in this carrier's list.
            Collections.swap(carriedUnits, index1, index2);
            unitDown.stanceToNormal();
            unitUp.stanceToNormal();
          }

          @Override
          public boolean onDrag(View v, DragEvent e) {
            // Every drag event is logged with its action code.
            final int action = e.getAction();
            View grabbedView = (View)e.getLocalState();
            Log.e("Drag","action:"+action);
            switch(action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    setAncCarrierVisibility(true);
                    break;
                case DragEvent.ACTION_DROP:
                    // On SDK level 28 the drop may arrive without local state. The dragged view is
                    // then recovered from the layout tag that the touch listener set when the drag
                    // started.
                    if ((grabbedView==null) && (Build.VERSION.SDK_INT==28)) {
                      Log.e("Drag","android 9 bugfix: viewTarget:"+v+" viewGrabbed:"+grabbedView);
                      grabbedView = (View) layout.getTag();
                    }
                    // A drop onto a unit slot with no dragged view at all is rejected, and a toast
                    // explains it on the UI thread.
                    if ((v.getTag()!=null) && (v.getTag() instanceof Unit) && (grabbedView==null)) {
                      Log.e("Drag","drop: game_menu_dialog_carrier_reorder_bug:"+v+" viewGrabbed:"+grabbedView);
                      mf.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                          Toast.makeText(mf, R.string.game_menu_dialog_carrier_reorder_bug,Toast.LENGTH_LONG).show();                          
                        }
                      });             
                      return false;
                    }
                    // Only unit-to-unit drops are handled, and both views must be tagged with
                    // units. Dropping a unit onto itself changes nothing.
                    if ((v.getTag()!=null) && (v.getTag() instanceof Unit) && (grabbedView.getTag()!=null) && (grabbedView.getTag() instanceof Unit) ) {
                        Unit unitTarget = (Unit)v.getTag();
                        Unit unitDragged = (Unit)grabbedView.getTag();
                        if (unitTarget!=unitDragged) {
                          // A drop onto the outer-carrier image means moving the unit out into
                          // that carrier, and any other target is a carried slot.
                          boolean isUpCarrier = (v==iUp);
                          
                          // canCarryMe returns the carrier that can take the dragged unit, or null
                          // when none can. The flag passed depends on whether the target is the
                          // outer carrier.
                          Unit carrierCanBePutInto = unitTarget.canCarryMe(unitDragged,!isUpCarrier, true);
                          boolean allowedInto = true;
                          if (carrierCanBePutInto!=null) {
                            // check: if this carrier is a move penalty-ed carrier, allow only if the unit can afford it!!
                            // the same goes for the carrier the unit is leaving
                            
                            if (carrierCanBePutInto.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) {
                              // A carrier whose load or unload costs movement accepts the unit
                              // only if it has movement left. Example: a unit with 0 movement
                              // cannot enter such a carrier.
                              if (unitDragged.getRemainingMovement(false)<=0) {
                                allowedInto=false;
                              }
                            }
                            
                            // The same rule applies to the carrier being left. A unit with 0
                            // movement cannot leave a carrier that charges for unloading.
                            if (allowedInto) {
                              // The carrier the unit is leaving.
                              Unit movePointSpendingTc = unitDragged.carriedBy;
                              if (movePointSpendingTc.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) {
                                if (unitDragged.getRemainingMovement(false)<=0) {
                                  allowedInto=false;
                                }
                              }
                            }
                          }
                          
                          // Moving in wins when allowed. When it is refused, or no carrier fits, a
                          // drop between two carried slots reorders them instead.
                          if ((carrierCanBePutInto != null) && (allowedInto)) {
                            unitDragIntoCarrier(carrierCanBePutInto,unitDragged);
                          } else { 
                            // A refused drop onto the outer carrier does nothing.
                            if (!isUpCarrier) {
                              unitDragSwap(unitTarget,unitDragged,unitCarrier);
                            }
                          }                              
                          
                          // All slots are redrawn with the same listeners, including this one, so
                          // moved or reordered units show at once.
                          initCarriedUnitDisplay(layout,unitCarrier,assetManager,ocl,otl,this);
                        }

                    }
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    setAncCarrierVisibility(false);
                    break;
              default:
                    break;
            }

            // Every drag event reports true, except the rejected drop above.
            return true;
          }
        };
      }
      
      // Starts a drag when a finger moves more than 15 pixels on either axis from where it went
      // down. It returns false otherwise, so taps still reach the click listener.
      private View.OnTouchListener getOtl(final View layout) {
        return new View.OnTouchListener() {

          // Start position of the current touch. Null when no press is being tracked, and then no
          // drag can start.
          Integer downX,downY;

          public boolean onTouch(View v,MotionEvent e) {
            // Records where the finger went down and leaves the event to other listeners.
            if (e.getAction()==MotionEvent.ACTION_DOWN) {
                downX = (int)e.getX();
                downY = (int)e.getY();
                // Returning false keeps normal click handling working.
                return false;
            } else if(e.getAction()==MotionEvent.ACTION_UP) {
                downX=null;
                downY=null;
                return false;
            } else if((e.getAction()==MotionEvent.ACTION_MOVE)) {
                // Example: down at x=10 and a move to x=30 is 20 pixels, more than 15, so the drag
                // starts. A move to x=20 is only 10 pixels and does not.
                int newX = (int)e.getX();
                int newY = (int)e.getY();
                if (Build.VERSION.SDK_INT>=11) {
                  //start the drag only after moving more than 15 pixels on either axis
                  if (((downX!=null) && (Math.abs(downX-newX)>15)) || ((downY!=null) && (Math.abs(downY-newY)>15))) {
                    // The clip data is empty, since the dragged view itself travels as the local
                    // state.
                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                    // The layout tag keeps the dragged view for the SDK 28 recovery in the drop
                    // handler.
                    layout.setTag(v);
                    
                    // API level 24 and later use startDragAndDrop, and older levels use the
                    // deprecated startDrag with the same arguments.
                    if (Build.VERSION.SDK_INT>=24) {
                      v.startDragAndDrop(data, shadowBuilder, v, 0);
                    } else {
                      v.startDrag(data, shadowBuilder, v, 0);
                    }
                    return true;
                  }
                }
            }
            // Other actions, or moves of 15 pixels or less, are not consumed.
            return false;
          }
        };
      }
      
      // Builds the carrier dialog on the handler's thread. It fills the header, then the carried
      // slots, then the factory controls, wires close and creates the dialog.
      public void run() {
              final AssetManager assetManager = mf.getAssets();
              final View v = mf.getLayoutInflater().inflate(R.layout.dialog_tc,null);

              // Must run before initDlgCarrierCarriedUnits, because the header assigns iUp, which
              // the carried-unit wiring attaches listeners to.
              final ImageView iTc = initDlgCarrierHeader(assetManager,v);
              
              // Fills the carried-unit slots and, unless read-only, attaches the drag and touch
              // handling.
              initDlgCarrierCarriedUnits(assetManager,v, iTc);
              
              View rlFactory=v.findViewById(R.id.rlFactory);
              ImageButton bWayPoint=(ImageButton) v.findViewById(R.id.bWayPoint);
              ImageButton bSpeedup=(ImageButton) v.findViewById(R.id.bSpeedup);
              
              // Only factories show the production area, waypoint and speedup controls. For other
              // carriers all three are hidden.
              if (unitCarrier.isFactory()) {
                final ImageView iProd2=(ImageView) v.findViewById(R.id.iProd2);
                final ImageView iProd=(ImageView) v.findViewById(R.id.iProd);
                final TextView txtProd = (TextView) v.findViewById(R.id.txtProd);              
                // One indicator is shared by every production listener of this dialog, and it is
                // drawn once right away.
                final UpdateProductionIndicator u = new UpdateProductionIndicator(iProd,iProd2,txtProd,unitCarrier,mode);
                u.update();
                
                // Read-only views never show speedup, even for factories.
                if (isReadonlyMode) {
                  bSpeedup.setVisibility(View.GONE);
                }
                
                if (mode==ECarrierModes.READONLY_ASSASSIN)
                  initAssassinButtons(v, unitCarrier,u);
                
                // Production, waypoint and speedup actions are wired only when the dialog may
                // edit.
                if (!isReadonlyMode) {
                  initDlgCarrierProdClicks(iProd2, iProd, u, unitCarrier);
                  initDlgCarrierWaypointClicks(iTc, bWayPoint, unitCarrier);         
                  initDlgCarrierSpeedupButton(assetManager,iTc,bSpeedup,adh,unitCarrier);
                }
                
                // Runs in every mode, but the debug button itself appears only for level 3 AI
                // debug users.
                initDlgDebugButton(v,unitCarrier); 
              } else {
                rlFactory.setVisibility(View.GONE);     	
                bWayPoint.setVisibility(View.GONE);
                bSpeedup.setVisibility(View.GONE);
              }
              
              
              // Wired before the dialog exists. It finds the dialog through the image tag at click
              // time.
              initDlgCarrierCloseButton(v, iTc);


              // Replaces the field, so later dismiss calls from listeners close this dialog.
              carrierDialog = new Dialog(mf, R.style.Theme_Transparent_Light);
              
              carrierDialog.setContentView(v); 
              carrierDialog.setTitle(R.string.dialogtc_title);
              // Tagging the carrier image makes the dialog reachable for close, speedup and
              // waypoint buttons created earlier.
              iTc.setTag(carrierDialog);
              // Restores immersive mode when the dialog closes.
              carrierDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  Tools.hideSystemUI(mf);
                }
              });
              carrierDialog.show();
      }

      // Read-only mode fills the slots without listeners. Otherwise touch and drag handling are
      // built once and shared by the slots and the outer-carrier image.
      public void initDlgCarrierCarriedUnits(AssetManager assetManager,final View v,final ImageView iTc) {
              final View.OnClickListener ocl = getOcl(unitCarrier,iTc);
              // Drag handling exists only when the dialog may edit.
              if (!isReadonlyMode) {
                final View.OnTouchListener otl = getOtl(v);
                final View.OnDragListener odl = getOdl(unitCarrier,assetManager,v,iUp,ocl,otl); 
                iUp.setOnTouchListener(otl);
                if (Build.VERSION.SDK_INT>=11) iUp.setOnDragListener(odl);
                initCarriedUnitDisplay(v,unitCarrier,assetManager,ocl,otl,odl);            
              } else {
                // Null listeners: the slots show units but cannot be tapped or dragged.
                initCarriedUnitDisplay(v,unitCarrier,assetManager,null,null,null);
              }
              setAncCarrierVisibility(false);
      }
      
      // Shows the carrier's image and name. When the carrier is itself carried, it also shows the
      // outer carrier with an arrow, which in editable modes opens that carrier's dialog. Returns
      // the carrier image, which later holds the dialog in its tag.
      public ImageView initDlgCarrierHeader(AssetManager assetManager,View v) {
              //TC:
              final ImageView iTc=(ImageView) v.findViewById(R.id.imgTc);
              Bitmap bmActual = BitmapHandler.getUiUnitBitmap(unitCarrier, unitCarrier.getPlayer().getColor(), assetManager, true);      	  
              iTc.setImageBitmap(bmActual);

              // Assigns the shared field here, so it must happen before the drag listeners compare
              // drop targets against it.
              iUp=(ImageView) v.findViewById(R.id.imgUp);

              //ANC CARRIER Button
              if (unitCarrier.carriedBy!=null) {
            	  // The outer carrier is drawn in its own owner's colour.
            	  bmActual = BitmapHandler.getUiUnitBitmap(unitCarrier.carriedBy, unitCarrier.carriedBy.getPlayer().getColor(), assetManager, true);
            	  iUp.setTag(unitCarrier.carriedBy);
            	  // The arrow marks the image as a link to the outer carrier.
            	  bmActual = addAncCarrierArrow(bmActual);
            	  iUp.setImageBitmap(bmActual);
            	  // In read-only modes the outer carrier is shown but not clickable.
            	  if (!isReadonlyMode) {
            	    iUp.setOnClickListener(new View.OnClickListener() {
    	  	  			public void onClick(View arg0) {
    	  	  			  showDialogCarrier(unitCarrier.carriedBy, adh,mode);
    	  	  				if (carrierDialog!=null) {
    	  	  					carrierDialog.dismiss();
    	  	  				}  	  					
    	  	  			}
    	  			  });	
            	  }
              } else {
            	  // Uncarried units have no outer carrier, so the image is removed from the
            	  // layout.
            	  iUp.setVisibility(View.GONE);
              }
              
              final TextView lbTcName = (TextView) v.findViewById(R.id.lbTcName);
              lbTcName.setText(unitCarrier.name());
              return iTc;
      }
        
  });
		
	}	
		
	/**
	 * Builds the in-game menu. Each button helper wires one control of the inflated layout, report
	 * and reveal buttons are added only for admins and AI debuggers, and the statistics text is
	 * filled last.
	 */
	public void showDialogInGameMenu(final GameForm mf,final AccountDataHandler accountDataHandler,final Game game) {		
		final View v = mf.getLayoutInflater().inflate(R.layout.dialog_in_game_menu,null);
		
		final Dialog dialog = new Dialog(mf, R.style.Theme_Transparent_Light);		

		
		// Buttons are wired in layout order, and each expects its view id in dialog_in_game_menu.
		addCloseButton(v,dialog);
		addMenuShopItemObjects(mf,accountDataHandler,game, v,dialog);
		addMenuButtonWithdraw(game,v,dialog);
		addMenuButtonUpgrades(mf, v);
		addMenuButtonAchievements(mf,game, v);
		addMenuButtonScreenshot(mf, game, v);
		addMenuButtonHelp(mf, v);
		addMenuButtonQuit(mf, v);

		// Admins and AI debuggers get the reveal and report buttons made visible and wired.
		if (AccountFragment.isUserAdmin(mf) || AccountFragment.isUserAiDebugger()) {
			//debug only
			addMenuButtonRevealAll(mf, v);
			addMenuButtonReviseButtons(mf,v,game);
		}
		
		MainMenuFragment.initButtonMusic(mf,v);
		addMenuButtonOk(v,dialog);
		// Fills the score, population and end-game lines.
		addMenuTexts(mf,game,v);
		
		dialog.setContentView(v);
    // Restores immersive mode when the menu closes.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      
      @Override
      public void onDismiss(DialogInterface dialog) {
        Tools.hideSystemUI(mf);
      }
    });

		dialog.show();		
	}

	/**
	 * Clears the flag and shows a warning on the UI thread when the builder's player cannot build
	 * this factory type. Otherwise the flag is returned unchanged, so a false input stays false.
	 */
	public boolean showDialogbuildFactoryCheck(boolean proceedok,final Unit uiToBuildUnit,final Unit carrierUnit) {
		if (!carrierUnit.getPlayer().canBuildThisFactory(uiToBuildUnit.type)) {
			proceedok=false;
			// Posted to the UI thread so the warning can be shown from the list's callback.
			mf.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(mf);
					artDialog.txtTitle.setText(R.string.ZTS_Warning);
					artDialog.txtMsg.setText(R.string.dialog_buildables_warn_cannot_build_factory);
					artDialog.btCancel.setVisibility(View.GONE);
					artDialog.btOK.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							artDialog.cancel();
						}
					});				
					artDialog.show();				
				}
			});		
		}
		
		// The warning is shown asynchronously. The caller gets false immediately.
		return proceedok;
	}

	/**
	 * Fails and warns when there are no build basepoints, but only when still proceeding, so an
	 * earlier failure does not add a second warning.
	 */
	public boolean showDialogbuildFreeSpaceCheck(boolean proceedok,final ArrayList<WorldMap.TileLocation> buildBasepoints) {
		// An empty basepoint list means no tile near the target can take the structure.
		if ((proceedok) && (buildBasepoints.size()==0)) {
			proceedok=false;
			mf.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(mf);
					artDialog.txtTitle.setText(R.string.ZTS_Warning);
					artDialog.txtMsg.setText(R.string.dialog_buildables_warn_no_space_for_building);
					artDialog.btCancel.setVisibility(View.GONE);
					artDialog.btOK.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							artDialog.cancel();
						}
					});				
					artDialog.show();				
				}
			});		
		}
		return proceedok;
	}
	

	/**
	 * Unique and legendary types may exist only once per player on the map. When one already
	 * exists, the flag is cleared and a warning shows. The check is skipped when the flag is
	 * already false.
	 */
	public boolean showDialogbuildLegendaryCheck(boolean proceedok,final Unit uiToBuildUnit,final Unit carrierUnit) {
		if (proceedok) {
			if (uiToBuildUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_UNIQUE, Unit.ESpecUnitAction.IS_LEGENDARY) ) {

				// Looks for an existing unit of this type owned by the builder's player.
				Unit alreadyCreated = mf.game.mWorldMap.getUniqueOrLegendaryUnitOnMap(uiToBuildUnit.type, carrierUnit.getPlayer());
				if (alreadyCreated!=null) {
					proceedok=false;
					mf.runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							int errStrRes = R.string.dialog_buildables_warn_cannot_build_legendary;
							// The unique text takes priority when a type carries both flags.
							if (uiToBuildUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_UNIQUE) ) {
								errStrRes = R.string.dialog_buildables_warn_cannot_build_unique;
							}
							final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(mf);
							artDialog.txtTitle.setText(R.string.ZTS_Warning);
							artDialog.txtMsg.setText(errStrRes);
							artDialog.btCancel.setVisibility(View.GONE);
							artDialog.btOK.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									artDialog.cancel();
								}
							});				
							artDialog.show();				
						}
					});						
				}
			}
		}
		return proceedok;
	}
	
	/**
	 * Places a structure at the first basepoint. With the auto-put setting on (off by default), it
	 * builds there at once. Otherwise it starts floating confirmation at that basepoint and builds
	 * wherever the user confirms. buildBasepoints must not be empty.
	 */
	public void showDialogbuildStartBuilding(final Integer unitEnum,final ArrayList<WorldMap.TileLocation> buildBasepoints,final Ui.UiUnit uiUnit,final Unit unitCarrier) {
		if (Defines.isL())
		  Defines.logv("setOnBuildableClick", "4");
		// The first basepoint is the default spot. showDialogbuildFreeSpaceCheck has already
		// ensured it exists.
		final WorldMap.TileLocation bp = buildBasepoints.get(0);
		// The setting defaults to false, so confirmation is the normal path.
		if (Prefs.getBool(mf, SettingsFragment.PREF_KEY_BUILDING_AUTO_PUT, false)) {
			Sounds.playSoundFor(mf, uiUnit, Ui.UiUnit.ESoundEvents.UNIT_MEND_BUILD);
			ui.buildStructure(unitEnum,unitCarrier,bp.row,bp.column);
			// Records the build in the action list for the game, after the structure is created
			// locally.
			ActionListManager.addActionBuildStructureOrSummon(unitEnum, bp, unitCarrier, ui.getGame());
			ui.highLight.showHighlightForUnit(uiUnit,false,0);
			if (Defines.isL())
			  Defines.logv("setOnBuildableClick", "5");
		} else {
			// The user can move the floating structure. onBuild receives the finally chosen tile,
			// and building, logging and highlighting all use that tile.
			mf.buildConfirmationHandler.startFloating(unitEnum,null,unitCarrier,bp,unitCarrier.getSafeLocation(),1,new GameForm.OnBuildListener() {							
						@Override
						public void onBuild(WorldMap.TileLocation tileLocationInputParamToPutToAndActualSelected) {
							Sounds.playSoundFor(mf, uiUnit, Ui.UiUnit.ESoundEvents.UNIT_MEND_BUILD);
							ui.buildStructure(unitEnum,unitCarrier, tileLocationInputParamToPutToAndActualSelected.row, tileLocationInputParamToPutToAndActualSelected.column);
							ActionListManager.addActionBuildStructureOrSummon(unitEnum, tileLocationInputParamToPutToAndActualSelected, unitCarrier, ui.getGame());							
							ui.highLight.showHighlightForUnit(uiUnit,false,0);
						}
			},false);
		  if (Defines.isL())
			Defines.logv("setOnBuildableClick", "6");
		}		
	}	

}
