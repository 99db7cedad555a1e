/*
 * Static helpers that open the friends list and send friend or ban changes about another player to
 * the server. askAction shows a dialog with an editable name and three buttons, each mapped to one
 * pair of flags for netFriendIDU. netFriendIDU sends an HTTP GET and reports the result in a
 * dialog. On success it broadcasts a refresh so any open FriendsListFragment reloads.
 */
package com.tellevan.strategylibrary.account.friends;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FriendsManager {

	/** Makes the button open the friends list. */
	public static void setupFriendsButton(final Activity act, View bt) {
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the shared mode so the list always opens on friends.
				FriendsListFragment.listType = FriendsListFragment.EListType.FRIEND;
				act.startActivity(new android.content.Intent(act, FriendsListActivity.class));
			}
		});
	}
	
	public static void askAction(final Activity act,String uid,final boolean needconfirmMsg)
	{
		// replace removes every "(AI)" marker, for example "(AI)Bob" becomes "Bob".
		if (uid.startsWith("(AI)")) 
		{
			uid = uid.replace("(AI)", "");
		}
		
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(act);
		dialog.txtTitle.setText(R.string.ZTS_Confirmation);
		dialog.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.friends_ask_action),uid));
		
		final EditText ed = new EditText(act);
		dialog.llInject.addView(ed);
		ed.setText(uid);
		
		// Cancel adds a friend (FRIEND, I), OK removes one (FRIEND, D) and Neutral adds a ban
		// (BAN, I).
		dialog.btCancel.setText(Lang.getString(R.string.friends_friend));
		dialog.btCancel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v)
    		{
    			// Reads the edit field at click time, so a name changed by the user is the one
    			// sent.
    			netFriendIDU(act,ed.getText().toString(),true,true,needconfirmMsg);
    			dialog.cancel();
    		}
    	});	
		
		dialog.btOK.setText(Lang.getString(R.string.friends_unlisted));
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v)
    		{
    			netFriendIDU(act,ed.getText().toString(),true,false,needconfirmMsg);
    			dialog.cancel();
    		}
    	});
		
		dialog.btNeutral.setVisibility(View.VISIBLE);
		dialog.btNeutral.setText(Lang.getString(R.string.friends_ban));
		dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v)
    		{
    			netFriendIDU(act,ed.getText().toString(),false,true,needconfirmMsg);
    			dialog.cancel();
    		}
    	});
    	
		dialog.show();
	}
	
	
    //add remove ban
	public static void netFriendIDU(final Activity activity,String uid,final boolean isFriend,final boolean isAdd,final boolean needconfirmMsg)
	{
		// An empty name sends no request and shows nothing.
		if (ZTSPacket.isStrEmpty(uid)) return;
		
		String acID = AccountDataHandler.getLoggedPlayerGlobalID();
				
		ZTSHttp.httpGet rq = new ZTSHttp.httpGet(Defines.URL_USER_FRIEND_IDU+"?project="+Defines.APP_PREFIX +"&us="+acID+
				"&ftype="+(isFriend?"FRIEND":"BAN")+"&op="+(isAdd?"I":"D")+"&rel_user_name="+encodeParam(uid)+"&rel_us="
				,
					new ZTSHttp.OnHttpFinishedListener() {
				public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
						
					if (Tools.handleNetTechnicalError(activity,pack))
					{
						return;
					}
					
					// Default text for result codes that neither branch below recognises.
					String result = "Friend handling : unknown error code:"+pack.result;
					
					boolean isOK = ZTSPacket.cmpString(pack.result, "OK");

					if (isOK)
					{
						result = Lang.getString(R.string.friends_friend_updated);
					}
					else if ( ZTSPacket.cmpString(pack.result, "INVALID_PARAM"))
					{
						// For INVALID_PARAM, the server's own text is shown.
						result = pack.resultData;
					}

					// Failures are always shown; success is shown only when a confirmation was
					// requested.
					if (needconfirmMsg || !isOK)
					{
						final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
						dialog.txtTitle.setText(R.string.ZTS_Information);
						dialog.txtMsg.setText(result);
				    	dialog.btCancel.setVisibility(View.GONE);
						dialog.setCancelable(false);
				    	dialog.btOK.setOnClickListener(new View.OnClickListener() {
				    		public void onClick(View v)
				    		{
				    			dialog.cancel();
				    		}
				    	});	
				    	dialog.show();
					}

					if (isOK)
					{
						// Only a successful change triggers the list refresh broadcast.
						FriendsListFragment.refreshListsWithBroadcast(activity,"");	
					}
				}
			});    
		rq.execute("");
	}
	
	/**
	 * Every Java platform must support UTF-8, so the checked exception is rethrown as an unchecked
	 * one.
	 */
	private static String encodeParam(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	

	
}
