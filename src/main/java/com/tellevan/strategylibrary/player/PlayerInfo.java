/*
 * Fetches a player's profile from the game server and hands it to a caller's listener.
 * getPlayerInfoPack sends a GET request with the logged-in player's global ID and the URL-encoded
 * queried name. An "OK" reply is unzipped and parsed by Gson into a PlayerInfoPack, which is
 * passed on with found set to true; any other result gives null and false. Parse failures and
 * unknown players also bring up a one-button information dialog.
 */
package com.tellevan.strategylibrary.player;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.account.friends.FriendsListFragment;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends request to the game server for getting details about a player
 */
public class PlayerInfo {
	

	/**
	 * Called with the parsed pack and true when the server answers OK, or with null and false for
	 * any other result. It is not called when the network check reports an error or the reply
	 * cannot be parsed.
	 */
	public static interface OnPlayerInfoQueryListener {
		public void onPlayerInfoQuery(PlayerInfoPack pack, boolean found);
	};
	
	/**
	 * Player data from server 
	 */
	public class PlayerInfoPack {
	
		/**
		 * Gson fills these fields by matching JSON keys to field names, so renaming a field breaks
		 * its mapping to the server reply.
		 */
		public int playerGlobalID;
		public String playerNamesEarlier;
		public String playerStatus; 
		/** statistics */
		public int eloRating;
		public int statMultiplayerWins;
		public int statMultiplayerLoses;
		public int statOrderOnMultiplayerWins;
		public int nrOfFriends;
		/** xp and levels */
		public int xpLevel;
		public int xpLevelXp;
		public int xpTotalXp;
		public String playerName;
		public String tsAccountCreated;
		public String tsLastOnline;
		public String playerSelfNote;
		/** badge of last activity */
		public String activityBadge;
		public String avatar;
		/** is asking player friend or not to requested player, etc. See {@link FriendsListFragment.EListType}*/
		public FriendsListFragment.EListType friendlyToAsker;
		
		/** seconds elapsed since last online datetime, 1000 if it can't be parsed */
		public long getTsLastOnlineElapsedSeconds() {
			// Expects tsLastOnline as yyyy-MM-dd HH:mm:ss in the default time zone. The
			// millisecond difference is truncated to whole seconds, so 90500 ms gives 90.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
		    Date date;
			try {
				date = sdf.parse(tsLastOnline);
				long diff = System.currentTimeMillis() - date.getTime();
			    long seconds=diff/1000;
			    return  seconds;
			} catch (ParseException e) {
				return 1000;
			}
		    

		    
		}   
		
		public String getTsDate(String datetime) {
			// Keeps the text before the first space, which is the date part of a yyyy-MM-dd
			// HH:mm:ss value.
			return datetime.split(" ")[0];
		}
		
		public String getLevelXpPerTotalXP() {
			// Gives e.g. "40/100" when xpLevelXp is 40 and Xp reports 100 for the current level.
			int totalXP=Xp.getXPNeedForNextLevel(xpLevel);
			return xpLevelXp+"/"+totalXP;
		}
		
		public String getLevelAndLevelXpPerTotalXP() {
			return "Lv "+xpLevel+" ("+
		    		getLevelXpPerTotalXP()+
		    		")";
		}
	}
	
	static public void getPlayerInfoPack(Activity activity, String username, final OnPlayerInfoQueryListener onPlayerInfoQueryListener) {

		String urlEncodedInputUsername=Tools.getURLEncodedString(username);
		
		String myUN=AccountDataHandler.getLoggedPlayerGlobalID();
		// An empty ID keeps the query parameter present but blank, instead of the text "null".
		if (myUN==null) myUN="";

    	new ZTSHttp.httpGet(	Defines.URL_GET_PLAYER_INFO_PACK+"?project="+Defines.APP_PREFIX
    			+"&us="+myUN+"&queryus="+urlEncodedInputUsername, new ZTSHttp.OnHttpFinishedListener() {
    		
    		@Override
    		public void OnHttpFinished(ZTSHttp.ResponsePack rpRegister) {
    			
    			if (Tools.handleNetTechnicalError(activity, rpRegister)) return; // if there was an error, return.


    			String errMsg=null;
				final VisualPack.ArtDialog dialog;

				
				if (Tools.cmpString(rpRegister.result, "OK")) {					
					try {
	        			Gson gson=new Gson();
	        			String packetData=ZTSPacket.Serializing.getStringUnzipped(rpRegister.resultData);
						PlayerInfoPack data = gson.fromJson(packetData,PlayerInfoPack.class);
						
						// Because the listener runs inside the try, an exception thrown from it is
						// also reported as a parsing error.
						if (onPlayerInfoQueryListener!=null) 
							onPlayerInfoQueryListener.onPlayerInfoQuery(data, true);

					} catch (Exception e) {
						errMsg="Error parsing player info pack";
					}
				
				} else {
					if (onPlayerInfoQueryListener!=null) onPlayerInfoQueryListener.onPlayerInfoQuery(null, false);												

					errMsg=Lang.getString(R.string.friends_friend_error_no_such_player);
					
				}
				if (errMsg!=null) {
					dialog = VisualPack.ArtDialog.makeArtDialog(activity);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(errMsg);
					// Only OK stays visible, and the dialog cannot be dismissed with back or an
					// outside touch, so the user must press OK to close it.
					dialog.btCancel.setVisibility(View.GONE);						
					dialog.setCancelable(false);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {					
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();	
				}
			}
		}).execute("");           				
		
	}

}
