/*
 * Asks the save-game server whether the logged player may join, create or take a turn in a game.
 * netGameUploadPrecheck builds a GET URL from the player's global ID, the operation, version,
 * friend flag, encoded game ID and the getH value, and sends it with ZTSHttp. It then maps the
 * reply text to an EResult and passes it to the listener. With bTotalCheck set, any result other
 * than OK is also explained in a dialog. getDeviceID supplies the Android ID, or a fallback built
 * from build properties.
 */
package com.tellevan.strategylibrary.server;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GameUploadManager {
	public interface OnPrecheckArrivedListener {
		 void onPrecheckArrived(EResult res);
	}
	
	
	public enum EMode {
		JOIN,
		CREATE,
		TAKETURN
	}
	
	
	public enum EResult {
		CHECK_INTERRUPTED,
		INVALID_RETURN,
		OK, 
		INVALID_PARAM,
		JOIN_FAIL_NO_FRIEND,
		JOIN_FAIL_CREATOR_BANNED_YOU,
		CREATE_FAIL_YOU_HAVE_NO_FRIENDS,
		VERSION_DIFF,
		USER_BANNED,
		HCHECK_ERROR
	}	
	
	
	public static String getDeviceID(){				
		String dev_id = Settings.Secure.getString(ZTSApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	    // A null ID or "0" triggers the fallback: "35", then the last digit of each of thirteen
	    // Build field lengths, then "x"; for example, a BOARD of length 12 contributes the digit
	    // 2.
	    if (dev_id == null || "0".equals(dev_id))
	    	// fallback id built from the lengths of the build properties
	    	dev_id =  "35" + (Build.BOARD.length() % 10)+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) +
	    	 	      (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
	    	 	      (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10) + "x";
	    
		return dev_id;
	}
	
	
	static class ResultHolder {
		EResult result;
		
		public ResultHolder(EResult result){
			this.result = result;
		}
	}	
	
	
	public static String getH() {
		Context context = ZTSApplication.getContext();
		final PackageManager pm = context.getPackageManager();
		// Takes the first signing certificate in character form, URL-encodes it and returns its
		// String.hashCode as decimal text, which may be negative. Either checked exception becomes
		// a RuntimeException, so callers never get a fallback value.
		try {
			String ss = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
			String enc_char = URLEncoder.encode(ss, "UTF-8");
			return String.valueOf(enc_char.hashCode());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AOS TERMINATE", "hashget NameNotFoundException");
			throw new RuntimeException("AOS TERMINATE - hashget NameNotFoundException");
		} catch (UnsupportedEncodingException e) {
			Log.e("AOS TERMINATE", "hashget UnsupportedEncodingException");
			throw new RuntimeException("AOS TERMINATE - hashget UnsupportedEncodingException");
		}
	}
	

	public static void netGameUploadPrecheck(final Activity activity, String gameid, final EMode op, int ver, final boolean friend, final boolean bTotalCheck, final OnPrecheckArrivedListener listener) {
		String gameid_enc_char = "";
		
		// If encoding fails, the method returns before sending any request, so the listener is
		// never called; a null gameid sends an empty gameid parameter.
		try {
			if (gameid != null)
				gameid_enc_char = URLEncoder.encode(gameid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		
		String us = AccountDataHandler.getLoggedPlayerGlobalID();
		// op is sent as its enum name, for example TAKETURN, and the friend flag as Y or N.
		String url = Defines.URL_SAVE_GAME_PRECHECK +  "?project=" + Defines.APP_PREFIX +  
				     "&us=" + us +
					 "&op=" + op.toString() +
					 "&ver=" + ver +
					 "&friend=" + (friend ? 'Y' : 'N') +
					 "&gameid=" + gameid_enc_char +
					 "&h="    + getH();

		
		ZTSHttp.httpGet req = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {

			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
				// When handleNetTechnicalError returns true, the callback ends there and the
				// listener receives nothing.
				if (Tools.handleNetTechnicalError(activity, pack))
					return;
				
				EResult result = EResult.INVALID_RETURN;
				// valueOf needs the exact constant name: a reply of "OK" gives OK, while "ok", an
				// unknown word or a null result leaves INVALID_RETURN.
				try {
					result = EResult.valueOf(pack.result);					
				}
				catch(Exception e)
				{
					// unknown answer stays INVALID_RETURN
				}
				
				// Only with bTotalCheck are failures explained to the user; either way the
				// listener below gets the same result.
				if (bTotalCheck) {
					boolean ok = result ==  EResult.OK;
					String msg = "";
					switch(result)
					{
						case CHECK_INTERRUPTED:
							msg = Lang.getString(R.string.game_save_check_VERSION_DIFF);
							break;
						case CREATE_FAIL_YOU_HAVE_NO_FRIENDS:
							msg = Lang.getString(R.string.game_save_check_CREATE_FAIL_YOU_HAVE_NO_FRIENDS);
							break;
						case HCHECK_ERROR:
							msg = Lang.getString(R.string.game_save_check_HCHECK_ERROR);
							break;
						case INVALID_PARAM:
							msg= Lang.getString(R.string.game_save_check_INVALID_PARAM);
							break;
						// Appends the raw server reply after a colon, so the user sees the text
						// that could not be mapped.
						case INVALID_RETURN:
							msg= Lang.getString(R.string.game_save_check_INVALID_RETURN) + ":" + pack.result;
							break;
						case JOIN_FAIL_CREATOR_BANNED_YOU:
							msg= Lang.getString(R.string.game_save_check_JOIN_FAIL_CREATOR_BANNED_YOU);
							break;
						case JOIN_FAIL_NO_FRIEND:
							msg= Lang.getString(R.string.game_save_check_JOIN_FAIL_NO_FRIEND);
							break;
						case USER_BANNED:
							msg= Lang.getString(R.string.game_save_check_USER_BANNED);
							break;
						case VERSION_DIFF:
							msg= Lang.getString(R.string.game_save_check_VERSION_DIFF);
							break;
						default:
							msg = "";
							break;
						
					}
					
					// A non-OK result opens an information dialog that cannot be cancelled by
					// back, and its OK button only closes it; show does not block, so the listener
					// runs right after.
					if (!ok)
					{
						final VisualPack.ArtDialog m = VisualPack.ArtDialog.makeArtDialog(activity);					
						m.txtTitle.setText(R.string.ZTS_Information);
						m.txtMsg.setText(msg);
						m.btCancel.setVisibility(View.GONE);
						m.setCancelable(false);
						m.btOK.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								m.cancel();
							}
						});
						m.show();
					}
				}
				
				listener.onPrecheckArrived(result);
			}
		});
		req.execute("");
		
	}
 
}
