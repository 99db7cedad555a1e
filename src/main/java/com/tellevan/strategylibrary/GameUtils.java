/*
 * Packages a player-edited map for submission by email and provides camera helpers for the game
 * view. Static helpers validate the edited map, derive an attachment filename and a readable
 * summary, and serialize the map to JSON with mega units collapsed to singular form for the
 * duration. There are two delivery paths. One attaches the JSON and an optional screenshot Uri to
 * a locally launched email. The other uploads the JSON, then the screenshot, to a server and,
 * after both succeed, emails the returned references. Instance methods use the shared GameForm to
 * center the camera and to take the screenshot that starts either path.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.util.ScreenCapture;

public class GameUtils {

	/**
	 * Owning form; instance methods read its game, scene, camera and HUD through it. It is set
	 * once by the constructor.
	 */
	GameForm gameForm;
	public GameUtils(GameForm gameForm) {
		super();
		this.gameForm = gameForm;
	}
	
	/**
	 * Returns an empty string when nothing is wrong, otherwise localized messages each ending in a
	 * newline. A map of type FIX skips every check and always yields an empty string.
	 */
	public static String getMapSendEmailErrors(Game game) {
		String checkErrors = "";
		
		if (game.modifiedMapIdent.mapType != Maps.EMapTypes.FIX) {
			boolean isStartingPlayerExists = false;
			boolean isStartingPlayerWithoutRace =false;
			boolean isHumanWithoutRace = false;
			boolean isMulti 				= false;
			String startingPlayersAllString = "";
			if (game.modifiedMapIdent.starterPlayer != null) {
				for (Maps.StarterPlayer pl : game.modifiedMapIdent.starterPlayer) {
					isStartingPlayerExists = true;
					startingPlayersAllString += "\n" + pl.name + " controller:" + pl.controllerType.toString() + " team:" + pl.team + " color:" + pl.color.toString() + " race:" + pl.race + " nr:" + pl.playerNr;
					// Race flags are only raised in a multi-race game, so single-race maps never
					// report race problems.
					if (Races.isMultiRaceGame() ) {
						if (pl.race == Races.RACE_NO_RACE) {
							isStartingPlayerWithoutRace = true;
						}
						// An AI player left at RACE_SELECT counts as lacking a race outright,
						// while a human at RACE_SELECT is only reported when no player is
						// MULTIPLAYER (checked further down).
						if (pl.race == Races.RACE_SELECT && pl.isAiPlayer()) {
							isStartingPlayerWithoutRace = true;
						}
						if (pl.race == Races.RACE_SELECT && pl.controllerType == Defines.EController.HUMAN ) {
							isHumanWithoutRace = true;
						}
						if (pl.controllerType == Defines.EController.MULTIPLAYER) {
							isMulti = true;
						}
					}
				}
			}
			// A null or empty starter list assigns rather than appends, so this message always
			// comes first when present.
			if (!isStartingPlayerExists && game.modifiedMapIdent.mapType != Maps.EMapTypes.FIX) {
				checkErrors = Lang.getString(R.string.mapedit_send_dev_err_mapoptions)+"\n";
			}
			if (isStartingPlayerWithoutRace) 
				checkErrors += Lang.getString(R.string.mapedit_send_dev_err_races)+"\n";
			if (!isMulti && isHumanWithoutRace) 
				checkErrors += Lang.getString(R.string.mapedit_send_dev_err_races)+"\n";
			if (ZTSPacket.isStrEmpty(game.modifiedMapIdent.flavourHtmlText)) 
				checkErrors += Lang.getString(R.string.mapedit_send_dev_err_intro)+"\n";
			
			// Both star limits must be set and the 2-star limit must be strictly larger. For
			// example, 20 and 15 pass, while 15 and 15 or 0 and 15 add the stars message.
			if (game.modifiedMapIdent.maxTurnsFor2Star == 0 || game.modifiedMapIdent.maxTurnsFor3Star == 0 || game.modifiedMapIdent.maxTurnsFor2Star <= game.modifiedMapIdent.maxTurnsFor3Star) {
				checkErrors += Lang.getString(R.string.mapedit_send_dev_err_stars)+"\n";
			}
			
		}
		
		return checkErrors;
	}
	
		
	public static String getMapSendEmailFilename(Game game) {
		// Slug from the display name. "My Map 2!" becomes "My_Map_2!", then \W+ drops the "!"
		// (underscore counts as a word character), giving "my_map_2".
		String tmxFriendlyFileName = game.modifiedMapIdent.niceName.replace(" ","_").replace("\n","").replaceAll("\\s+","").replaceAll("\\W+","").toLowerCase();
		
		// A FIX map with 20 rows and 30 columns named "My Map 2!" gives "rnd_my_map_2_20_30.map".
		// Any other type gives "camp_user_my_map_2_20_30.map".
		String filename = (game.modifiedMapIdent.mapType == Maps.EMapTypes.FIX)? "rnd_" + tmxFriendlyFileName + "_"+game.modifiedMapIdent.sizeRows+"_"+game.modifiedMapIdent.sizeColumns + ".map" :
									"camp_user_" + tmxFriendlyFileName + "_"+game.modifiedMapIdent.sizeRows+"_"+game.modifiedMapIdent.sizeColumns + ".map";
		return	filename;
	}
	/**
	 * Composes the plain-text email body. It holds the given error text, then the name, a
	 * catalogue line, star limits, visibility, techs, upgrades, players and triggers, and finally
	 * the intro HTML or a notice that it is missing.
	 */
	public static String getMapSendEmailMessage(Game game, String checkErrors) {
			
		String startingPlayersString = "";
		if (game.modifiedMapIdent.starterPlayer != null) {
			for (Maps.StarterPlayer pl : game.modifiedMapIdent.starterPlayer) {
				startingPlayersString += "\n" + pl.name + " controller:" + pl.controllerType.toString() + " team:" + pl.team + " color:" + pl.color.toString() + " race:" + pl.race + " nr:" + pl.playerNr;
			}
		}
				
		String triggersString = "";
		if (game.getTriggers() != null && game.getTriggers().length > 0) {
			int triggerIndex = 0;
			triggersString+= "\n-----------------------------------------\n";
			for (TriggerManager.Trigger trigger :game.getTriggers()) {
				// Null trigger slots still advance the index, so printed numbers match array
				// positions.
				if (trigger == null) { triggerIndex++; continue; }
				triggersString+= "TRIGGER "+triggerIndex+":"+trigger.name + ": when:";
				if (trigger.getConditionsOrEffects() != null) {
					// Two passes over the same list: the first prints only condition type names,
					// the second prints effects with their messages.
					for (TriggerManager.ConditionOrEffect op : trigger.getConditionsOrEffects()) {
						if (op.getIsCondition()) triggersString+= TriggerManager.C_CONDITION_OR_EFFECT_TYPES.get(op.getTypeID()) +",";
					}
					triggersString+= "\ndoes:";
					for (TriggerManager.ConditionOrEffect op : trigger.getConditionsOrEffects()) {
						if (op.getIsCondition()) continue;
						triggersString+= TriggerManager.C_CONDITION_OR_EFFECT_TYPES.get(op.getTypeID()) + " " + op.getMessage()+",";
					}
					triggersString+= "\n";
				}
				triggerIndex++;
			}
			triggersString+= "-----------------------------------------\n";
		}  else triggersString = "(no triggers)";
		
		// Non-FIX maps get a catalogue line with locktype LOCK_PAY, while FIX maps get one with
		// only the file name. Both end in a comma so they can be pasted into a list.
		String lineNoPack 				= "{"+ "\"mapFileName\": \""+getMapSendEmailFilename(game)+"\", \"locktype\": \"LOCK_PAY\"},";
		String lineNoPackRandomMap 		= "{"+ "\"mapFileName\": \""+getMapSendEmailFilename(game)+"\"},";
		String lineNoPackF	 = (game.modifiedMapIdent.mapType == Maps.EMapTypes.FIX )?  lineNoPackRandomMap : lineNoPack;
		
		checkErrors = "Attached, data:\n" +
				checkErrors +
				"\n Name:"+ game.modifiedMapIdent.niceName + 
				"\n\n line: "+ lineNoPackF + "\n\n" +
				" for2star:" 	+ game.modifiedMapIdent.maxTurnsFor2Star +
				"\n for3star:" 	+ game.modifiedMapIdent.maxTurnsFor3Star +
				"\n reveal:" 	+ game.modifiedMapIdent.mapVisiblity.toString() +
				"\n techs:" 	+ game.modifiedMapIdent.mapTechs.toString() +
				"\n upgrades:" 	+ game.modifiedMapIdent.mapUpgrades.toString() +
				"\n players:" 	+ startingPlayersString +
				"\n trigger:" 	+ triggersString+
				"\n\n"+ ((game.modifiedMapIdent.flavourHtmlText == null) ? "No INTRO text!" : game.modifiedMapIdent.flavourHtmlText);
		
		return checkErrors;
	}
	
	
	/**
	 * Serializes modifiedMapIdent with a Gson from the library factory, built from these field
	 * names and the Unit and Buildable classes.
	 */
	public static String sendEditDraftGenerateJson(Game game) {
		List<String> excList = new ArrayList<String>();
		excList.add("type"); 
		excList.add("playerIndex");
		excList.add("row");
		excList.add("column");
		
		List<Class<?>> classList = new ArrayList<Class<?>>();
		classList.add(Unit.class);
		classList.add(Buildable.class);
		
		Gson gsonl = ZTSPacket.Serializing.GsonFactory.buildOnlyInclusion(excList, classList);

		// Mega units are collapsed before serializing and expanded again right after, so the JSON
		// stores them in singular form and the live map is left expanded on return.
		game.mWorldMap.generateMegaUnitsToSingular();

		String modif = gsonl.toJson(game.modifiedMapIdent);
		game.mWorldMap.generateMegaUnitsToExpanded();
		return modif;
	}
	
	/**
	 * Result of makeScreenshot. On success the bitmap is set and the Uri is set only when a file
	 * was requested. On failure the bitmap and Uri are null and error holds the text.
	 */
	public interface IScreenShotFinishedListener {
		void screenShotFinished(Bitmap bitmap, Uri uri, String error);
	}
	
	/**
	 * Attaches the JSON and an optional image, then opens an email. By default the attachment is
	 * named mapKey plus ".map" with body "Attached". For a TMX free map ID, the derived filename
	 * and the full summary, including checkErrors, are used instead.
	 */
	public static void sendGameEmailMapEditDraft(Context context , Game game, Uri screenShotUri, String checkErrors) {
		String modif = sendEditDraftGenerateJson(game);

		String filename = game.modifiedMapIdent.mapKey+".map";
		String tmxscmessage = "Attached";
		if (Maps.isTMXFreeMapID(game.modifiedMapIdent.mapKey)) {
			filename = getMapSendEmailFilename(game); 
			if (Maps.isTMXFreeMapID(game.modifiedMapIdent.mapKey)) 
				tmxscmessage = getMapSendEmailMessage(game, checkErrors); 
		}
		
		// The JSON string is the primary attachment; the screenshot Uri is added only when one
		// exists.
		ZTSPacket.EmailAttachments emailAttachments = new ZTSPacket.EmailAttachments(filename, modif);
		if (screenShotUri != null) {
			emailAttachments.addUri(screenShotUri);
		}
		ZTSPacket.sendAnyEmail(
				context,
				new String[] {Defines.EMAIL_ZTS}, 
				Defines.APP_PREFIX + ":MAP_SND:"+filename+":"+game.modifiedMapIdent.mapKey, 
				tmxscmessage, 
				emailAttachments, 
				ZTSPacket.ESendAnyEmailTypes.Message);
	}

	/**
	 * Second upload step. It posts the bitmap bytes as fname plus ".jpg". On success it sends an
	 * email whose body appends links built from this upload's resultData and the earlier JSON
	 * result. Failures are only logged, and no email is sent.
	 */
	public static void sendImage(final String jsonFileurl, final Bitmap sbitm, final String fname, final String gameIDToSend, final String userId, final Activity activity, final Game game, final String extraAddedErrors) {
		String apiEndPoint = Defines.URL_SEND_FOR_EMAIL_ATTACHMENT +"?project="+Defines.APP_PREFIX+"&gameid="+ gameIDToSend +"&us="+userId;
		ZTSHttp.httpPostFileAttachment serverPost = new ZTSHttp.httpPostFileAttachment(ZTSPacket.imgHandle.convertToByteArray(sbitm), fname + ".jpg", apiEndPoint , new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result) {
				if (result == null) {
					Log.e("serverPostAsEmailAtt","URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error: result is null");
				} else {
					if (result.hasTechnicalError()) {
						Log.e("serverPostAsEmailAtt","URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error" +result.resultInternal +" extra:"+result.resultData);
					} else {
						Log.e("serverPostAsEmailAtt","URL_SEND_FOR_EMAIL_ATTACHMENT http finish ok");
						
						String message = "\n https://files.example/aos/"+result.resultData+"\n  https://files.example/aos/"+jsonFileurl;
						ZTSPacket.sendAnyEmail(activity, new String[] {Defines.EMAIL_ZTS}, Defines.APP_PREFIX + ":MAP_SND:"+fname+":"+game.modifiedMapIdent.mapKey, extraAddedErrors+message, null, ZTSPacket.ESendAnyEmailTypes.Message);
					}
				}
			}
		});
		try {
    		// From API 11 the task goes to the shared thread pool, so it does not queue behind
    		// other AsyncTasks on the default serial executor; older versions use plain execute.
    		if (Build.VERSION.SDK_INT >= 11)
                serverPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
            else serverPost.execute("");
		} catch (Exception e) {
			Log.e("serverPostAsEmailAtt", "Postpending failed:" + Log.getStackTraceString(e));
		}		
	
	}
	
	/**
	 * First upload step. It posts the JSON bytes under fname, and on success hands the server's
	 * resultData to sendImage as the JSON reference. Returns true once the task starts, not when
	 * the upload succeeds; it returns false only if starting throws.
	 */
	public static boolean sendJsonAndImage(final Activity activity,final Game game,final Bitmap sbitm,String modif, final String extraAddedErrors, final String fname, final String userId, final String gameIDToSend) {
        String apiEndPoint = Defines.URL_SEND_FOR_EMAIL_ATTACHMENT +"?project="+Defines.APP_PREFIX+"&gameid="+ gameIDToSend +"&us="+userId;
		ZTSHttp.httpPostFileAttachment serverPost = new ZTSHttp.httpPostFileAttachment(modif.getBytes(), fname, apiEndPoint , new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack result) {
				if (result == null) {
					Log.e("serverPostAsEmailAtt","URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error: result is null");
				} else {
					if (result.hasTechnicalError()) {
						Log.e("serverPostAsEmailAtt","URL_SEND_FOR_EMAIL_ATTACHMENT http finish technical error" +result.resultInternal +" extra:"+result.resultData);
					} else {
						Log.e("serverPostAsEmailAtt","URL_SEND_FOR_EMAIL_ATTACHMENT http finish ok");
					
						sendImage(result.resultData, sbitm, fname, gameIDToSend, userId, activity, game, extraAddedErrors);
					}
				}
			}
		});
		try {
    		if (Build.VERSION.SDK_INT >= 11)
                serverPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
            else serverPost.execute("");
		} catch (Exception e) {
			Log.e("serverPostAsEmailAtt", "Postpending failed:" + Log.getStackTraceString(e));
			return false;
		}		
		return true;
	}
	
	/**
	 * posts in two steps 1st sends JSON as attachment, 2nd image attachment
	 * @param activity
	 * @param game
	 * @param sbitm
	 * @param extraAddedErrors
	 * @return
	 */
	public static boolean serverPostAsEmailAttachment(final Activity activity,final Game game,final Bitmap sbitm, final String extraAddedErrors) {
	    // Generating the JSON first collapses and then re-expands mega units, so the map is back
	    // in expanded form before the summary is built.
	    final String modif = sendEditDraftGenerateJson(game);
	    final String extraAddedMessage = getMapSendEmailMessage(game, extraAddedErrors);
	    final String fname =getMapSendEmailFilename(game);
	    String gameIDToSend = game.globalGameID;
	    String loggedPlayerGlobalID = AccountDataHandler.getLoggedPlayerGlobalID();
	    try {
			// The game ID goes into a query string, so it is URL-encoded. If the encoding is
			// unsupported, the raw ID is kept.
			gameIDToSend = URLEncoder.encode(gameIDToSend, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sendJsonAndImage(activity, game, sbitm, modif, extraAddedMessage, fname, loggedPlayerGlobalID, gameIDToSend);
	}
	
	/**
	 * Chooses whom to center on in order: the given player, the logged player, then the current
	 * turn player. It prefers the first unit from getAllPlayerUnits with argument 2, then with
	 * argument 1, and otherwise centers on the point CAMERA_WIDTH, CAMERA_HEIGHT.
	 */
	public void centerOnPlayerSomething(Player playerToCenterOn) {
		if (playerToCenterOn == null) {
			playerToCenterOn = gameForm.game.getLoggedPlayer(gameForm);
			if (playerToCenterOn == null) {
				playerToCenterOn = gameForm.game.turnHandler.getCurrentPlayer();
			}
		}
	
		Unit itu = null;
		ArrayList<Unit> possibleUnits = gameForm.game.mWorldMap.getAllPlayerUnits(playerToCenterOn, 2); 
		if (possibleUnits.size() > 0)
		itu = possibleUnits.get(0);
		if (itu == null) {
			possibleUnits = gameForm.game.mWorldMap.getAllPlayerUnits(playerToCenterOn, 1);
			if (possibleUnits.size() > 0)
				itu = possibleUnits.get(0);
		}
		if (itu!=null)
			gameForm.gameFormHud.cameraCenterOnUnit(itu);
		else gameForm.gameFormHud.cameraSetCenterSafe(GameForm.CAMERA_WIDTH,GameForm.CAMERA_HEIGHT);
	}
	
	/**
	 * Attaches a ScreenCapture entity, zooms out fully and centers on the middle tile. It then
	 * blocks the calling thread for two seconds so the view can settle, and captures at camera
	 * surface size. With savefile, the image targets tmp/screensh.png on external storage and the
	 * caller gets a FileProvider Uri with authority packageName plus ".provider".
	 */
	public void makeScreenshot(final boolean savefile, final IScreenShotFinishedListener screenShotFinishedListener) {
		final ScreenCapture screenCapture = new ScreenCapture();

		gameForm.scene.attachChild(screenCapture);
		Uri mapUri = null;
		String sname =null;
		if (savefile) {
			
			File rootdir = Environment.getExternalStorageDirectory();
			File myDir = new File(rootdir.getAbsolutePath() + "/" + "tmp" + "/");
			// The mkdir result is ignored; an existing directory is fine.
			myDir.mkdir();

			sname = Environment.getExternalStorageDirectory() + "/tmp/" + "screensh" +".png";
			final File file = new File(sname);
			mapUri =   FileProvider.getUriForFile(ZTSApplication.getContext(), ZTSApplication.getContext().getPackageName() + ".provider", file);
		}
		// maxout map to screenshot, centered
		gameForm.gameFormHud.zoomOut(true,true);
		gameForm.gameFormHud.cameraCenterOnTile(Math.round(gameForm.game.mWorldMap.mapSizeRows/2),Math.round(gameForm.game.mWorldMap.mapSizeColumns/2));
		
		// small wait
		SystemClock.sleep(2000);
		
		Log.d("Screen", "size: " +gameForm.mCamera.getSurfaceWidth() +" "+gameForm.mCamera.getSurfaceHeight());
		// A final copy is needed so the anonymous callback can capture the possibly null Uri.
		final Uri uriScreenCapture = mapUri;
		screenCapture.capture(Math.round(gameForm.mCamera.getSurfaceWidth()), Math.round(gameForm.mCamera.getSurfaceHeight()), sname, new ScreenCapture.IScreenCaptureCallback() {
			@Override
			public void onScreenCaptured(final String pFilePath, final Bitmap sbitm) {
				gameForm.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("Screen", "Yes " + pFilePath);
						// The capture entity is detached before notifying, on the UI thread, so it
						// never stays in the scene after either outcome.
						gameForm.detachAnything(screenCapture);
						screenShotFinishedListener.screenShotFinished(sbitm, uriScreenCapture, null);
					}
				});
			}

			@Override
			public void onScreenCaptureFailed(final String pFilePath, final Exception pException) {
				gameForm.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("Screen", "NO "+ pFilePath + "    " +pException);
						gameForm.detachAnything(screenCapture);
						screenShotFinishedListener.screenShotFinished(null, null , "Map image error: "+pFilePath + "    " +Log.getStackTraceString(pException)  );
					}
				});
			}
		});
	}

	/**
	 * Local email path with a saved screenshot. If capture fails, the email is still sent without
	 * an image, and the error text is passed as checkErrors.
	 */
	public void sendGameEmailMapEditDraftWithFiles() {
		makeScreenshot(true, new IScreenShotFinishedListener() {

			@Override
			public void screenShotFinished(Bitmap sbitm, Uri uri, String error) {
				if (uri != null)
					sendGameEmailMapEditDraft(gameForm, gameForm.game, uri, "Map image attached");
				else {
					sendGameEmailMapEditDraft(gameForm, gameForm.game, null, error);
				}
			}
		});
		
	}

	/**
	 * Server upload path without a saved file. Only the bitmap is used, which is null when capture
	 * failed, and the error text is appended to the extra note.
	 */
	public void sendGameEmailMapEditDraftWithoutFiles() {
		makeScreenshot(false, new IScreenShotFinishedListener() {
			@Override
			public void screenShotFinished(Bitmap sbitm, Uri uri, String error) {
				String extra = "No extra, or:"+error;
				serverPostAsEmailAttachment( gameForm, gameForm.game, sbitm, extra );
			}
		});
	}
	
}
