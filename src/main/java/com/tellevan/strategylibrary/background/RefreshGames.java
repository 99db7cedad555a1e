/*
 * Refreshes the player's network games one at a time and posts turn notifications.
 * startLoadingGames fills the shared static refreshStack with game file names, then
 * launchNextIfAny pops one name and hands it to refreshNetworkGame. That method either sends a
 * pending local game or downloads the server copy, and each completion callback calls
 * launchNextIfAny again. The chain goes on until the stack is empty or RefreshGamesManager reports
 * the run must stop. finalizeDownload and the download callback decide whether to call
 * showNotification, and the instance's isSilenced flag suppresses those calls.
 */
package com.tellevan.strategylibrary.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSSyncStack;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EmptyStackException;

public class RefreshGames {

	/**
	 * When true, this instance still refreshes and saves games but posts no turn notifications
	 * from finalizeDownload or the download callback; showNotification itself is static and
	 * ignores it.
	 */
	private boolean isSilenced = false;

	/**
	 * Set by createNotificationChannel on Android O and later; on older versions it stays null and
	 * no channel is used.
	 */
	public static String CHANNEL_ID;
	/**
	 * Shared by every instance, so names queued by one run can be popped by another;
	 * pushIfNotThere in startLoadingGames keeps a file name from being queued twice.
	 */
	public static ZTSSyncStack<String> refreshStack = new ZTSSyncStack<>();


	public RefreshGames(boolean isSilenced) {
		this.isSilenced = isSilenced;
	}

	private static void createNotificationChannel() {
		final Context context = ZTSApplication.getContext();
		// The null check limits channel creation to once per process; from Android O on,
		// notifications must name a registered channel.
		if (CHANNEL_ID == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_NAME = Lang.getString(R.string.notif_channel_name);
			String CHANNEL_DESCRIPTION = Lang.getString(R.string.notif_channel_description);
			// Create the NotificationChannel
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			CHANNEL_ID = context.getPackageName() + "_NOTIF";
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
			mChannel.setDescription(CHANNEL_DESCRIPTION);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	public static void showNotification(Context context, Integer intBetValue) {
		String sTitle = Lang.getString(R.string.network_notif_your_turn);
		String sMessage = Lang.getString(R.string.network_notif_your_turn2);
		// A non-null bet value switches both texts to the bet strings with the number appended,
		// e.g. 50 gives the bet title followed by "50".
		if (intBetValue != null) {
			sTitle = Lang.getString(R.string.network_notif_bet_received) + intBetValue;
			sMessage = Lang.getString(R.string.network_notif_bet_received2) + intBetValue;
		}

		Intent myIntent = new Intent(context, Defines.splashScreenClass);
		myIntent.putExtra("isnetworkmode", true);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one pending intent and
		// refresh its extras.
		PendingIntent notificationIntent = PendingIntent.getActivity(context, 0,
				myIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// Must run before the builder so CHANNEL_ID is already set on Android O and later.
		createNotificationChannel();

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, CHANNEL_ID)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(sTitle)
						.setContentText(sMessage)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT)
						.setContentIntent(notificationIntent)
						.setAutoCancel(true)
						.setOnlyAlertOnce(true);

		// The sound preference defaults to true; when it is off, no custom sound is set on the
		// builder.
		if (Prefs.getBool(context, SettingsFragment.PREF_KEY_NOTIF_SOUND, true)) {
			mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notif_sound));
		}

		Notification n = mBuilder.build();

		// Use the NotificationManager to display the notification
		android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Separate IDs keep a bet notification from replacing a your-turn one, while a new
		// notification of the same kind replaces the old; setOnlyAlertOnce keeps that replacement
		// from alerting again.
		if (intBetValue != null) {
			notificationManager.notify(Defines.NOTIF_BET_ID, n);
		} else {
			notificationManager.notify(Defines.NOTIF_ID, n);
		}
	}

	/**
	 * Reads the saved list entry rather than the downloaded game. When it is the logged player's
	 * turn, it notifies unless silenced. With the flood preference on (its default), every refresh
	 * of such a game notifies; with it off, lastNewTurnVersionAlreadyNotified must differ from
	 * uploadVersion, so 7 notified and 7 uploaded gives nothing. The LASTNEWTURN save runs even
	 * when silenced.
	 */
	public void finalizeDownload(String fileName) {
		Log.v("ServiceNetRefreshGames", "finalizeDownload start:" + fileName);
		LocalSaveManager.GameListData gameitem = LocalSaveManager.getLs(ZTSApplication.getContext()).getGameListData(fileName);
		if (Game.isLoggedPlayerTurn(gameitem.currentPlayerGlobalID, gameitem.gameStatus, gameitem.currentPlayerController)) {
			Log.v("ServiceNetRefreshGames", "finalizeDownload:" + fileName);
			boolean forceNotify = Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_NOTIF_FLOOD, true);
			Log.v("ServiceNetRefreshGames", "finalizeDownload:" + fileName + " force?:" + forceNotify);
			if (forceNotify || gameitem.lastNewTurnVersionAlreadyNotified != gameitem.uploadVersion) {
				if (!isSilenced)
					showNotification(ZTSApplication.getContext(), null);
				LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(),
						LocalSaveManager.ESaveGameOptions.LASTNEWTURN, null, null, fileName, false, 0);
			}
		}
	}

	//todo2 logged player log to be in sync
	public void  launchNextIfAny() {
		// Checked before each pop, so a stop request ends the chain between games.
		if (RefreshGamesManager.preventServiceRunWithStopIfSo())
			return;
		if (AccountDataHandler.getLoggedPlayerGlobalID() != null) {
			// Pending account changes are pushed to the server before the next game is handled,
			// but only while a player is logged in.
			if (AccountDataHandler.isDirty()) {
				AccountDataHandler.netSaveAccountToServer(null,null);
			}
		}
		try {
			// Popping an empty stack throws EmptyStackException, which is the normal end of a run.
			refreshNetworkGame(refreshStack.pop(), false);
		}
		catch(EmptyStackException e) {
			Log.e("RefreshGamesBg", "stack is empty, finishing current run");
		}
	}

	/**
	 * showUI is not read here. If netSendGameToServerIfNeeded returns true, a send is under way
	 * and its callback finalizes and continues the chain with no download; false falls through to
	 * the download.
	 */
	public void refreshNetworkGame(final String fileName, boolean showUI) {
		Log.v("ServiceNetRefreshGames", "game:" + fileName);
		if (LocalSaveManager.getLs().netSendGameToServerIfNeeded(ZTSApplication.getContext(), fileName,
				new LocalSaveManager.OnNetSendGameToServerAttemptListener() {
					@Override
					public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt sendAttempt) {
						finalizeDownload(fileName);
						launchNextIfAny();
					}
				}, true, false) == false) {


			String gURL;
			LocalSaveManager.GameListData gameitem = LocalSaveManager.getLs(ZTSApplication.getContext()).getGameListData(fileName);
			String fileenc = null;
			try {
				// Encodes the name for the query string, e.g. "my game" becomes "my+game".
				fileenc = URLEncoder.encode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.v("ServiceNetRefreshGames", "game to refresh:" + fileName);
			gURL = Defines.URL_GET_NETWORK_GAME + "?project=" + Defines.APP_PREFIX + "&id=" + fileenc;
			// The status URL is the same request with "&spc=STATUS" appended. The last-step
			// listener handles the result; the finished listener then drops the game and image
			// references and moves to the next name.
			LocalSaveManager.getLs(ZTSApplication.getContext()).startNetDownloadGame(ZTSApplication.getContext(), fileName, gURL, gURL + "&spc=STATUS", new LocalSaveManager.OnNetDownloadGameAsyncTaskLastStepListener() {
				@Override
				public boolean OnNetDownloadGameAsyncTaskLastStep(LocalSaveManager.NetGameResult gameresult) {
					Log.v("ServiceNetRefreshGames", "game refresh:" + fileName);
					if (gameresult.game != null) {
						Log.v("ServiceNetRefreshGames", "game refresh (have game):" + fileName);
						AccountDataHandler account = new AccountDataHandler(ZTSApplication.getContext());

						// Re-checked after the network wait, because a stop may have been
						// requested meanwhile; when stopped, nothing is saved but finalizeDownload
						// still runs.
						if (!RefreshGamesManager.preventServiceRunWithStopIfSo()) {
							// Reads the list entry again rather than reusing the one captured
							// before the download.
							LocalSaveManager.GameListData gameitem = LocalSaveManager.getLs(ZTSApplication.getContext()).getGameListData(fileName);
							LocalSaveManager ls = LocalSaveManager.getLs(ZTSApplication.getContext());
							boolean isLoggedPlayerTurn = gameresult.game.isLoggedPlayerTurn();
							boolean isAlreadyRunningMyOwnTurn = gameitem.gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN;
							boolean isAvailableLoggedGame = ls.isInGameList(fileName);
							boolean isReturningFromSpectator = gameresult.game.isLatestTurnWasLogged();
							String suffix = "true";
							Log.e("ServiceNetRefreshGames", "service:" + suffix  + " logged:" + isLoggedPlayerTurn + " ingamelist:" + isAvailableLoggedGame + " alreadyrunning:" + isAlreadyRunningMyOwnTurn);
							// Keeps the local game and only flags the list entry to show as the
							// player's turn when both flags are on, the server says it is the
							// logged player's turn, the local copy is still waiting on that
							// player, and the latest turn was the player's. Otherwise the
							// downloaded game and its new version replace the local copy.
							if (ActionListManager.IS_ACTION_SAVE_ON_AND_HACK_GAME_DL && Defines.IS_ACTION_SAVE_ON && isLoggedPlayerTurn && isAvailableLoggedGame && isAlreadyRunningMyOwnTurn && isReturningFromSpectator) {
								gameitem.showAsItWereCurrentPlayerTurn = true;
								ls.saveGameList();
								Log.e("ServiceNetRefreshGames", "saved as show me as player turn");
							} else {
								gameitem.uploadVersion = gameresult.newVersion;
								LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(), LocalSaveManager.ESaveGameOptions.SAVE, null, gameresult.game, null, false, 0);
							}
							Log.v("ServiceNetRefreshGames", "game refresh (saved):" + fileName);
						}
						Log.v("ServiceNetRefreshGames", "game refreshed:" + fileName);
					} else {
						// With no game in the result, the server's current player is compared with
						// the cached logged ID, and a match notifies unless silenced.
						String lastCachedLogged = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
						Log.e("ServiceNetRefreshGames", "game refresh (bef yourturning):" + " logged:" + lastCachedLogged + " currpl:" + gameresult.currentPlayerHavingTheTurn);
						if (!isSilenced)
						if (ZTSPacket.cmpString(gameresult.currentPlayerHavingTheTurn, lastCachedLogged)) {
							RefreshGames.showNotification(ZTSApplication.getContext(), null);
						}
					}
					finalizeDownload(fileName);
					Log.v("ServiceNetRefreshGames", "game refresh (finalized):" + fileName);
					return false;
				}
			}, new LocalSaveManager.OnNetDownloadGameAsyncTaskFinishedListener() {
				@Override
				public void OnNetDownloadGameAsyncTaskFinished(LocalSaveManager.NetGameResult gameresult) {
					gameresult.game = null;
					gameresult.drawableIntroImage = null;
					launchNextIfAny();
				}

			}, gameitem.uploadVersion);
		}
	}

    /**
     * Caches the logged user, queues each name from the filtered game list until a stop is
     * requested, then starts the chain.
     */
    public void startLoadingGames() {
    	Log.e("RefreshGamesBg", "startLoadingGames started");
	    Game.cacheLoggedUser(ZTSApplication.getContext());
		for (String item : LocalSaveManager.getLs().getFileteredGameList(true, null, false)) {
			if (RefreshGamesManager.preventServiceRunWithStopIfSo())
				break;
			refreshStack.pushIfNotThere(item);
		}
		launchNextIfAny();
	    Log.e("RefreshGamesBg", "startLoadingGames ended");
    }

}
