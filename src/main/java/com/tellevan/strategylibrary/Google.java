/*
 * Connects the game to Google Cloud Messaging so players learn when it is their turn.
 * registerInBackground gets a registration id from Play Services and stores it in preferences
 * under PROPERTY_REG_ID, where getRegistrationId reads it back. Outgoing turn signals do not go to
 * GCM directly: callGCMSendMessage sends an HTTP GET to a server URL carrying the target
 * registration id, message type, game id and data. Incoming broadcasts reach GoogleGCMReceiver,
 * which hands them to handleMessage. For a "your turn" message, handleMessage either starts a
 * background game refresh or posts a notification. remindOtherPlayer uses the sending path for the
 * player whose turn it is and shows the user a dialog with the outcome.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.library.zts.Prefs;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.messaging.notif.NotificationManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class Google{

	/**
	 * Preference key shared by registerInBackground, which writes the id, and getRegistrationId,
	 * which reads it.
	 */
	public static final String PROPERTY_REG_ID = "gcm_reg_id";
	/**
	 * Keys read from the extras bundle of an incoming GCM message.
	 */
	private static final String EXTRA_GAME_ID    = "g";
	private static final String EXTRA_MSG_TYPE   = "t";
	private static final String EXTRA_MSG_DATA   = "d";
	private static final String EXTRA_TARGET_REG_ID = "r";
	/**
	 * Type value for a turn signal; callGCMSendMessageYourTurn sends it as the msg parameter, and
	 * handleMessage matches it under the "t" key.
	 */
	private static final String EXTRA_MSG_TYPE_VALUE_YOUR_TURN = "y";
	/**
	 * Request code given to the Play Services error dialog; the hosting activity receives the
	 * dialog's result under this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static AtomicInteger msgId = new AtomicInteger();
	
	/**
	 * Handles an incoming GCM message.
	 */
	public static int handleMessage(Intent iIntent, Context context, GoogleCloudMessaging gcm)
	{
		Bundle extras = iIntent.getExtras();
		// GoogleGCMReceiver passes null, so the instance is fetched here from the context.
		if (gcm==null)
		{
			gcm = GoogleCloudMessaging.getInstance(context);	
		}
		
		// GCM classifies the intent as a send error, a deleted-messages notice or a normal
		// message; any other type falls through every branch below and is ignored.
		String messageType = gcm.getMessageType(iIntent);
		
		Log.i(Defines.APP_PREFIX,"GCM:Received message!");
		// An intent with no extras is only logged as received, and the method still returns 1.
		if (!extras.isEmpty()) 
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
			{
				Log.i(Defines.APP_PREFIX,"GCM:Received: MESSAGE_TYPE_SEND_ERROR: " + extras.toString());
			} else 
			if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Log.i(Defines.APP_PREFIX, "GCM:Received: MESSAGE_TYPE_DELETED:" + extras.toString());
			} else 
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				// Only the "y" type is acted on; any other value of "t", including a missing one,
				// is logged as undefined.
				if (ZTSPacket.cmpString(extras.getString(EXTRA_MSG_TYPE),EXTRA_MSG_TYPE_VALUE_YOUR_TURN))
				{
					// your turn message received
					String gameId = extras.getString(EXTRA_GAME_ID);
					
					Log.i(Defines.APP_PREFIX, "GCM: your turn signal, gameID:"+gameId);
					
					// Once GameForm has finished loading its resources, the running games are
					// refreshed immediately; before that point, only a notification is raised.
					if (GameForm.isResourcesLoadSequenceFinished)
					{
						RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
					}
					else{
						NotificationManager.notifyIfYourTurn();
					}
				}else
				{
					Log.i(Defines.APP_PREFIX, "GCM: UNDEFINED MESSAGE TYPE");
				}
				
				Log.i(Defines.APP_PREFIX,"GCM:Received: MESSAGE_TYPE_MESSAGE:" + extras.toString());
			}
		}
		// The result is always 1, and the receiver does not read it.
		return 1;
	}

    public static void callGCMSendMessage(Context context, String to, String gid, String msgType, String msg)
	{
    	// parameters check
    	if (ZTSPacket.isStrEmpty(to)||ZTSPacket.isStrEmpty(msgType)==true)
    	{
    		Log.i(Defines.APP_PREFIX,"callGCMSendMessage - invalid paramters, regid:"+to+" msg:"+msgType);
    		return;
    	}
    	
    	// With no connection the message is dropped, not queued for a later send.
    	if (ZTSPacket.isInternetConnected(context,false)==false)
    	{
    		Log.i(Defines.APP_PREFIX,"callGCMSendMessage - no internet");
    		return;
    	}
    	
    	// Values are joined into the query string as they are; for example to "abc", gid "17",
    	// msgType "y" and msg "x" yield "...?app=<APP_PREFIX>&id=abc&msg=y&gid=17&msgd=x".
    	String sLink = Defines.URL_GCM_SEND_MESSAGE  +  "?app=" + Defines.APP_PREFIX +
    			       "&id=" + to + "&msg="  + msgType + "&gid=" + gid + "&msgd=" + msg;
    	
        // The request runs asynchronously and its listener only logs, so callers return before the
        // send finishes and never learn whether it succeeded.
        new ZTSHttp.httpGet(sLink,  new ZTSHttp.OnHttpFinishedListener()
			{
				@Override
				public void OnHttpFinished(ZTSHttp.ResponsePack httpResp)
				{
					// Transport failures are logged with the internal result and data; otherwise
					// only the server's result field is logged.
					if (httpResp.hasTechnicalError())
					{
						Log.i(Defines.APP_PREFIX,"GCMSendMessage tech ERROR: "+ httpResp.resultInternal+" data:"+httpResp.resultData);						
					}else
					{
						Log.i(Defines.APP_PREFIX,"GCMSendMessage technically OK: "+ httpResp.result);			
					}
				}
			}).execute("");
    }

    /**
     *
     * @param context
     * @param regid
     * @param gid
     */
    public static void callGCMSendMessageYourTurn(Context context, String regid, String gid)
	{
		Log.i(Defines.APP_PREFIX,"callGCMSendMessageYourTurn - paramters, game:"+gid+" reg:"+regid);
    	// The data part is always the fixed string "x".
    	callGCMSendMessage(context,regid, gid,EXTRA_MSG_TYPE_VALUE_YOUR_TURN, "x");
	}
	
	// get the registration id from shared preferences
	public static String getRegistrationId(Context context)
	{
		// The default "" means "never registered", which is also the value returned, so callers
		// check for an empty string.
		String registrationId = Prefs.getString(context, PROPERTY_REG_ID, "");
		if (registrationId.isEmpty())
		{
			Log.i(Defines.APP_PREFIX,"Registration not found.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Check the device if it has compatible PlayServices.APK.
	 * If Play service is not supported, you cannot do GCM.
	 */
	public static boolean checkPlayServices(Activity activityContext)
	{
	    // Returns true only on SUCCESS; on a recoverable error, the platform's resolution dialog
	    // is shown before false is returned.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activityContext);
	    if (resultCode != ConnectionResult.SUCCESS)
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	        {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, activityContext,PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else
	        {
	            Log.i(Defines.APP_PREFIX,"This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID in the application's preferences.
	 */    	
    public static void registerInBackground(final Context context) {
        // gcm.register is a blocking network call, so it runs in doInBackground, off the main
        // thread.
        new AsyncTask<Void, String, String>() 
        {
            @Override
            protected String doInBackground(Void... params) 
            {
                String msg = "";
                try
                {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid ="";

                    // register the device and obtain the registration ID from GCM/GoogleServices
                    try
					{
                    	// On IllegalArgumentException regid stays "" and that empty value is not
                    	// saved, so any previously stored id is kept.
                    	regid = gcm.register(Defines.APP_GOOGLE_PLAY_PROJECT_NUMBER);
                    	msg = "Device registered, registration ID=" + regid;                    	
					}catch (IllegalArgumentException e)
					{
						Log.e("GCM register","AOS core(dde code 15737): Illegal argument MUTABLE/IMMUTABLE?:"+e.getMessage());
						msg="Device NOT registered, illegal argument MUTABLE/IMMUTABLE problem?";
					}

                    // save it for later use
                    if (!regid.isEmpty())
                    {
                        // Overwrites any earlier id, so the stored id is always the one from the
                        // latest successful registration.
                        Prefs.setString(context, Google.PROPERTY_REG_ID, regid);
                    }

                } catch (IOException ex)
                {
                    // A network or service failure leaves the stored id unchanged, and nothing
                    // retries the registration.
                    msg = "Error :" + ex.getMessage();
                    Log.e("gcm.register", "eception: "+msg);
                }
                // The status text goes to onPostExecute, which is empty, so it only shows up in
                // the logs above.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {

            }
        }.execute(null, null, null);
    } 
    /**
     * Receiver for incoming GCM messages; passes them to handleMessage.
     */

    public static class GoogleGCMReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
           Log.e(Defines.APP_PREFIX,"ONRECEIVE Received message!");            
           // Passing null makes handleMessage fetch the GCM instance from the context.
           Google.handleMessage(intent,context,null);
               // Marks the ordered broadcast as handled successfully, whatever handleMessage did.
               setResultCode(Activity.RESULT_OK);
        }
    }
    
	/**
	 * Remind the other player it is his turn, and show an information dialog.
	 */
    public static void remindOtherPlayer(final Activity context,final String gid)
	{
		// get GCM reg id, assuming it is, that we play here
		Game game = LocalSaveManager.getLs(context).loadGameFromPhone(gid, null);
		// The registration id comes from the player whose turn it currently is in the copy of the
		// game saved on the phone.
		String gcmRegid = game.turnHandler.getCurrentPlayer().gcmRegID;
		
		// Without a registration id nothing is sent, and the user sees the "no registration id"
		// text instead.
		if (ZTSPacket.isStrEmpty(gcmRegid))
		{
	        // error text GCM regid of the other player is not valid
		    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(context);		
		    artDialog.txtTitle.setText(R.string.ZTS_Information);		
		    artDialog.txtMsg.setText(R.string.running_games_menu_remind_player_norefid);
		    artDialog.btCancel.setVisibility(View.GONE);
		    
		    // btnOK close the dialog and return back
		    artDialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							artDialog.cancel();
						}
					});

		    artDialog.show();
		}else
		{
			// call the GCM message send API, and show info message
			callGCMSendMessageYourTurn(context, gcmRegid, gid);
		    
		    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(context);		
		    artDialog.txtTitle.setText(R.string.ZTS_Information);		
		    artDialog.txtMsg.setText(R.string.running_games_menu_remind_player_notified);
		    artDialog.btCancel.setVisibility(View.GONE);
		    
			// btnOK close the dialog and return back
		    artDialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							artDialog.cancel();
						}
					});

		    artDialog.show();
		}	
		
	}

}
