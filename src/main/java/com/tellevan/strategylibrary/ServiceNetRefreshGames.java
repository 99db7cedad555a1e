/*
 * Background service that refreshes networked games one at a time. onStartCommand pushes the
 * filtered game IDs onto the static refreshStack, and launchNextIfAny pops one ID and passes it to
 * refreshNetworkGame. refreshNetworkGame either sends local changes to the server or downloads the
 * game through downloadOneGame, and their callbacks call launchNextIfAny again, so the chain runs
 * until the stack is empty and the service stops itself. finalizeDownload posts a "your turn"
 * notification when the logged player has the turn. GameForm.preventServiceRun is checked between
 * steps and stops the service when set, and timingService starts the service at once and schedules
 * repeats through AlarmManager.
 */
package com.tellevan.strategylibrary;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSSyncStack;
import com.tellevan.strategylibrary.background.RefreshGames;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.List;

public class ServiceNetRefreshGames extends Service {

	/**
	 * Shared across service instances and static callers; onStartCommand adds IDs with
	 * pushIfNotThere, so a game already queued is not queued twice.
	 */
	public static ZTSSyncStack<String> refreshStack = new ZTSSyncStack<String>();
	
	/**
	 * Builds an explicit intent with the package and the GAME_REFRESH_ACTION action, matching the
	 * alarm intent in timingService; on a modded install nothing starts.
	 */
	public static void StartService(Context ac) {
		if (FileManager.isModded())
			return;

		// starting immediately

		Log.v( "ServiceNetRefreshGames", "starter");

		Intent t = new Intent(ac, ServiceNetRefreshGames.class);
		t.setPackage(ac.getPackageName());
		t.setAction(ac.getPackageName() + ".GAME_REFRESH_ACTION");
		try {
			ac.startService(t);
		} catch (IllegalStateException e) {
			// the system may refuse to start the service; ignore
		}

	}

	
    /**
     * Uses the service as context when one is given, otherwise the application context. The stored
     * uploadVersion is passed last, and of the two listeners only the finished one continues the
     * service's queue, and only when a service was given.
     */
    public static void downloadOneGame(final String globalID, final ServiceNetRefreshGames serviceIfCalledFromThere) {
        Context loc;
        if (serviceIfCalledFromThere == null)
            loc = ZTSApplication.getContext();
        else
            loc = serviceIfCalledFromThere;
        final Context context = loc;
        LocalSaveManager.GameListData gldIn = LocalSaveManager.getLs(context).getGameListData(globalID);
        String gameForServerID = null;
        try {
            gameForServerID = URLEncoder.encode(globalID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.v( "ServiceNetRefreshGamesO", "game to refresh:" + globalID);

        String urlString = Defines.URL_GET_NETWORK_GAME + "?project=" + Defines.APP_PREFIX +
        "&id=" + gameForServerID;

        // The second URL is the first with "&spc=STATUS" appended.
        LocalSaveManager.getLs(context).startNetDownloadGame(context, globalID, urlString, urlString + "&spc=STATUS", new LocalSaveManager.OnNetDownloadGameAsyncTaskLastStepListener () {
            @Override
            public boolean OnNetDownloadGameAsyncTaskLastStep(LocalSaveManager.NetGameResult ngr) {
                Log.v( "ServiceNetRefreshGamesO", "game refresh:" + globalID);
                // With a full game, it is saved locally; without one, only a notification may be
                // shown, and only when the player holding the turn equals the logged player.
                if (ngr.game != null) {
                    Log.v( "ServiceNetRefreshGamesO", "game refresh (have game):" + globalID);
                    // use the paid bet if there is one
                    AccountDataHandler adh = new AccountDataHandler(context);
                    int money = adh.getAccountData().readPaidBet(ngr.game.globalGameID);
                    // A paid bet replaces the game's bet only when positive; 0 or less keeps the
                    // downloaded value.
                    if (money > 0)
                        ngr.game.bet = money;
                    // The version is stored before saving so the saved list data carries it; when
                    // the service is being prevented, the check also stops it and the download is
                    // not saved.
                    if (serviceIfCalledFromThere == null || !serviceIfCalledFromThere.preventServiceRunWithStopIfSo()) {
                        LocalSaveManager.getLs(context).getGameListData(globalID).uploadVersion = ngr.newVersion;
                        LocalSaveManager.saveGameSyncedWithOptions(context,
                            LocalSaveManager.ESaveGameOptions.SAVE, null, ngr.game, null, false, 0);
                        Log.v( "ServiceNetRefreshGamesO", "game refresh (saved):" + globalID);

                    }
                    Log.v( "ServiceNetRefreshGamesO", "game refreshed:" + globalID);
                } else {
                    String logged = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
                    Log.e( "ServiceNetRefreshGamesO", "game refresh (bef yourturning): logged:" + logged + " currpl:"
                        + ngr.currentPlayerHavingTheTurn);
                    if (ZTSPacket.cmpString(ngr.currentPlayerHavingTheTurn, logged)) {
                        ServiceNetRefreshGames.showNotification(context, null);
                    }

                }

                // Runs on both branches, so the turn check uses whatever list data is stored at
                // that point.
                ServiceNetRefreshGames.finalizeDownload(globalID);
                Log.v( "ServiceNetRefreshGamesO", "game refresh (finalized):" + globalID);

                return false;
            }
        }, new LocalSaveManager.OnNetDownloadGameAsyncTaskFinishedListener() {
            @Override
            public void OnNetDownloadGameAsyncTaskFinished(LocalSaveManager.NetGameResult ngr) {
                // Drops the game and image references once the download ends.
                ngr.game = null;
                ngr.drawableIntroImage = null;

                if (serviceIfCalledFromThere != null) {
                    serviceIfCalledFromThere.launchNextIfAny();
                }
            }
        }, gldIn.uploadVersion);
    }

	private static String getChannelID() {
		return Defines.APP_PREFIX + "yourturnID";
	}
	
	/**
	 * Returns the GameForm flag and stops the service when it is set, so callers only need to
	 * return on true.
	 */
	private boolean preventServiceRunWithStopIfSo() {
		boolean prevent = GameForm.preventServiceRun;
		if (prevent) {
			stopSelf();
		}
		return prevent;
	}
	
	/**
	 * Cancels the notification posted under Defines.NOTIF_ID.
	 */
	public static void removeNotification(Context c) {

     NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	 
     notificationManager.cancel(Defines.NOTIF_ID);
	}
	
	private static void setChannel(NotificationManager notificationManager) {

        String id = getChannelID();
        CharSequence name = Defines.APP_PREFIX + " Your Turn";
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel(id) == null) {
	            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
	            notificationManager.createNotificationChannel(notificationChannel);

			}
		}

     
	}
	

    public static void showNotification(final Context c, Integer gameEntryIndexToShowLast) {

		RefreshGames.showNotification(c, gameEntryIndexToShowLast);
	}
	   
	/**
	 * Starts the service once with a bare explicit intent, then arms a repeating alarm with the
	 * action intent.
	 */
	public static void timingService(Context c) {
		if (FileManager.isModded())
			return;

		Calendar calendar = Calendar.getInstance();
               
		Intent i = new Intent(c, ServiceNetRefreshGames.class);

		// starting immediately

		try {
			c.startService(i);
		} catch (IllegalStateException e) {
			// the system may refuse to start the service; ignore
		}

		// starting delayed

		i = new Intent(c, ServiceNetRefreshGames.class);
		i.setPackage(c.getPackageName());
		String actionname = c.getPackageName() + ".GAME_REFRESH_ACTION";
		i.setAction(actionname);
		Log.e("AOSactionname", actionname);

		// Request code 0 with the same intent each call, so a later call yields a matching
		// PendingIntent and the new alarm replaces the old one.
		PendingIntent pintent = PendingIntent.getService(c, 0, i, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
               
		// RTC does not wake the device; the first run is 300000 ms (5*60*1000) after now and
		// repeats every 900000 ms (15 minutes).
		alarm.setRepeating(AlarmManager.RTC,
			calendar.getTimeInMillis() + 5*60*1000,
			15*60*1000,
			pintent);
	}
	
	/**
	 * Before taking the next game, account data marked dirty is pushed to the server, but only
	 * while a player is logged in.
	 */
	public void launchNextIfAny() {
		if (preventServiceRunWithStopIfSo())
			return;

		if (AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) != null)
		{
			if (AccountDataHandler.isDirty()) {
				AccountDataHandler.netSaveAccountToServer(null, null);
			}
		}
		
		try {
			// An empty stack throws EmptyStackException, which ends the chain by stopping the
			// service.
			String nextID = refreshStack.pop();
			
			refreshNetworkGame(nextID, false);
			
	 	} catch (EmptyStackException ex) {
		    stopSelf();
			return;
	 	}	
	}
	
	    /**
	     * Started service only; binding is not supported.
	     */
	    @Override
	    public IBinder onBind(Intent arg0) {
	       return null;
	    }

    @Override
    public void onCreate() {
    	Log.v( "ServiceNetRefreshGamesO", "created");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	Log.v( "ServiceNetRefreshGamesO", "onstart");

    }

    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.v( "ServiceNetRefreshGamesO", "onstart command");

		// START_NOT_STICKY means the system does not recreate the service after a kill; the
		// repeating alarm starts it again.
		if (preventServiceRunWithStopIfSo())
			return START_NOT_STICKY;

		// Defines and the logged user are set up first, since the game list, account checks and
		// turn checks below read them.
		Game.callReinitializer(this, Game.EReinitializeType.DEFINES);
		Game.cacheLoggedUser(this);

		List<String> gameIDsToRefresh = 

		LocalSaveManager.getLs(this).getFileteredGameList(true, null, false);   

		for (String globalID : gameIDsToRefresh) {
			// Stops queueing early when prevention is set; launchNextIfAny checks again and
			// returns.
			if (preventServiceRunWithStopIfSo()) {
				break;
			}
			refreshStack.pushIfNotThere(globalID);
		}

		launchNextIfAny();

		return Service.START_NOT_STICKY;
    }

   

    public void refreshNetworkGame(final String globalID, boolean incompleteRefresh) {
    	Log.v( "ServiceNetRefreshGamesO", "game:" + globalID);

    	// When the send call returns false, the game is downloaded instead; otherwise the send
    	// listener finalizes and moves to the next game.
    	if (!LocalSaveManager.getLs(this).netSendGameToServerIfNeeded(this, globalID, new LocalSaveManager.OnNetSendGameToServerAttemptListener() {

			@Override
			public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt eres) {
		    	finalizeDownload(globalID);
		    	launchNextIfAny();
				
			}
    		
    	}, true, false))
    			ServiceNetRefreshGames.downloadOneGame(globalID, this);

    }
    
    /**
     * Reads stored list data through the application context and notifies only on the logged
     * player's turn. With the flood preference on (default true) every refresh notifies; with it
     * off, a notification needs a new version, e.g. lastNewTurnVersionAlreadyNotified 6 against
     * uploadVersion 7, after which the game is saved with the LASTNEWTURN option.
     */
    public static void finalizeDownload(final String globalID) {
        	Log.v( "ServiceNetRefreshGamesO", "finalizeDownload start:" + globalID);

    		final Context context = ZTSApplication.getContext();
    		LocalSaveManager.GameListData gld = LocalSaveManager.getLs(context).getGameListData(globalID);
    		
    		if (Game.isLoggedPlayerTurn(gld.currentPlayerGlobalID, gld.gameStatus, gld.currentPlayerController)) {
    	    	Log.v( "ServiceNetRefreshGamesO", "finalizeDownload:" + globalID);
    		
    			boolean forceNotification = Prefs.getBool(context, SettingsFragment.PREF_KEY_NOTIF_FLOOD, true);
    	    	Log.v( "ServiceNetRefreshGamesO", "finalizeDownload:" + globalID + " force?:" + forceNotification);

    			if (forceNotification || (gld.lastNewTurnVersionAlreadyNotified != gld.uploadVersion)) {
	    			
	    	    	ServiceNetRefreshGames.showNotification(context, null);
	    	    	LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(), LocalSaveManager.ESaveGameOptions.LASTNEWTURN, null, null, globalID, false, 0);
	    		}
    	   	}
    }

}
