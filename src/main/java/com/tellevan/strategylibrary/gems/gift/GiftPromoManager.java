/*
 * Redeems a promo code typed by the player. promoClicking checks that an account is logged in and
 * asks for the code in a dialog. checkAndHandlePromo sends the code through netCollectPromo and
 * turns the reply into collected gifts or a localized error dialog. netCollectPromo sends a GET
 * request carrying the project prefix, the player's global ID, the encoded code and the
 * GameUploadManager.getH() value. It answers through OnNetCollectPromoFinishedListener with two
 * status strings and the decoded GiftPack: the first string carries transport problems and the
 * second the server's verdict on the code.
 */
package com.tellevan.strategylibrary.gems.gift;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gems.daily.DailyGiftManager;
import com.tellevan.strategylibrary.gems.daily.DailyItem;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GiftPromoManager {
	/**
	 * A resultInternal other than OK is a transport error and is shown as it is. With OK, the
	 * server result picks a localized text, and unknown codes are shown raw. An empty message
	 * means success. For example, OK with CODE_EXPIRED shows the expired-code text below the
	 * generic promo error line.
	 */
	public static void checkAndHandlePromo(final Activity activity, String code) {
		netCollectPromo(code, new OnNetCollectPromoFinishedListener() {			
			@Override
			public void OnNetCollectPromoFinished(String resultInternal, String result, GiftPack pack) {
				if (ZTSPacket.cmpString(resultInternal, "OK")) {
					if (!ZTSPacket.cmpString(result, "OK")) {
						if (ZTSPacket.cmpString(result, "USER_NOT_ACTIVE")) {
							resultInternal = Lang.getString(R.string.gemsources_entrance_promo_err_banned);
						} else if (ZTSPacket.cmpString(result, "CODE_ALREADY_USED")) {
							resultInternal = Lang.getString(R.string.gemsources_entrance_promo_err_already_used_code);
						} else if (ZTSPacket.cmpString(result, "CODE_EXPIRED")) {
							resultInternal = Lang.getString(R.string.gemsources_entrance_promo_err_code_expired);
						} else if (ZTSPacket.cmpString(result, "NOT_EXISTING_CODE")) {
							resultInternal = Lang.getString(R.string.gemsources_entrance_promo_err_invalid_code);
						} else if (ZTSPacket.cmpString(result, "TOO_MANY_TRIES")) {
							resultInternal = Lang.getString(R.string.gemsources_entrance_promo_err_too_many_tried);
						} else if (ZTSPacket.cmpString(result, "STARTER_PACK_ALREADY_USED")) {
							resultInternal = Lang.getString(R.string.gemsources_entrance_promo_err_second_starter_pack);
						} else {
							resultInternal = result;
						}
					} else {
						if (pack == null) {
							resultInternal = "No pack found";
						} else {
							resultInternal = "";
						}
					}
				}
				// On success, each item's gift type and amount are passed with the PROMO source,
				// and each returned text is appended to the collected header.
				if (ZTSPacket.isStrEmpty(resultInternal)) {
					String txtCollect = Lang.getString(R.string.invite_collected);
					for (DailyItem dailyItem : pack.items) {
						txtCollect = txtCollect +
								Gifts.collectAndReturnMsg(null, dailyItem.giftType, dailyItem.amount, GemIncome.EGemSources.PROMO, false);
					}
					DailyGiftManager.showMessageReceived(activity, txtCollect);
				} else {
					final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
					artDialog.txtTitle.setText(R.string.ZTS_Warning);
					artDialog.txtMsg.setText(Lang.getString(R.string.gemsources_entrance_promo_err) + "\n" + resultInternal);
					artDialog.btCancel.setVisibility(View.GONE);
					artDialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							artDialog.cancel();
						}
					});
					artDialog.show();			
				}
			}
		});
	}
	
	/**
	 * Without an account the player only sees a warning. Otherwise a text field is injected into
	 * the dialog, and OK hands its text to checkAndHandlePromo before closing the dialog.
	 */
	public static void promoClicking(final Activity activity) {
		if (!AccountDataHandler.hasAccount()) {
			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
			artDialog.txtTitle.setText(R.string.ZTS_Warning);
			artDialog.txtMsg.setText(R.string.gemsources_entrance_promo_err_not_logged_in);
			artDialog.btCancel.setVisibility(View.GONE);
			artDialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					artDialog.cancel();
				}
			});
			artDialog.show();
		} else {			
			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
			artDialog.txtTitle.setText(R.string.ZTS_Information);
			artDialog.txtMsg.setText(R.string.gemsources_entrance_promo_enter_code);
			final EditText ed = new EditText(activity);
			artDialog.llInject.addView(ed);
			artDialog.llInject.setVisibility(View.VISIBLE);
			artDialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkAndHandlePromo(activity, ed.getText().toString());
					artDialog.cancel();
				}
			});
			artDialog.show();
		}		
	}
	
	/**
	 * The listener must be non-null; this is checked after the URL is built and before any request
	 * starts. A null code skips encoding, and string concatenation writes it into the c parameter
	 * as the text null.
	 */
	public static void netCollectPromo(String code, final OnNetCollectPromoFinishedListener listener) {
		String encodedCode = code;
		if (code != null) {
			try {
				// Encoding keeps characters such as & from breaking the query, and a space in a
				// code is sent as +.
				encodedCode = URLEncoder.encode(code, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available; the raw code is kept otherwise
			}
		}
		String URL = Defines.URL_PROMOTION_COLLECT + 
				"?project=" + Defines.APP_PREFIX + 
				"&user=" + AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) + 
				"&c=" + encodedCode + 
				"&h=" + GameUploadManager.getH();
		if (listener == null) {
			throw new RuntimeException("Wrong call to netCollectPromo, no listener set");
		}
		ZTSHttp.httpGet httpGet = new ZTSHttp.httpGet(URL, new ZTSHttp.OnHttpFinishedListener() {			
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack ret) {
				// On a technical error the listener gets an error text, so the user sees the error
				// dialog.
				if (ret.hasTechnicalError()) {
					// An empty or OK resultInternal is replaced because checkAndHandlePromo reads
					// OK as a completed request and empty as success, either of which would skip
					// the error dialog.
					String err = ret.resultInternal;
					if (ZTSPacket.isStrEmpty(err) || ZTSPacket.cmpString(err, "OK")) {
						err = "Network error";
					}
					listener.OnNetCollectPromoFinished(err, ret.result, null);
					return;
				}
				if (!ret.hasTechnicalError()) {
					if (ZTSPacket.cmpString(ret.result, "OK")) {
						String unzipped = "";
						try {
							// The listener call sits inside the same try, so an exception thrown
							// while handling the result is also rethrown, with the unzipped and
							// zipped texts attached.
							unzipped = ZTSPacket.Serializing.getStringUnzipped(ret.resultData);
							Gson gson = new Gson();
							GiftPack outPack = gson.fromJson(unzipped, GiftPack.class);													
							if (listener != null)
								listener.OnNetCollectPromoFinished(ret.resultInternal, ret.result, outPack);																
						} catch (Exception e) {
							throw new RuntimeException("Error on promo collect json deencode:" + e.getMessage() + 
									"unzipped:" + unzipped + "zipped:" + ret.resultData);
						}
					} else {
						if (listener != null)
							listener.OnNetCollectPromoFinished(ret.resultInternal, ret.result, null);
					}
					
				}
			}
		});
		httpGet.execute("");		
	}
	
	/**
	 * outPack comes from the parsed payload on the OK path; every error path passes null.
	 */
	public interface OnNetCollectPromoFinishedListener {
		void OnNetCollectPromoFinished(String resultInternal, String result, GiftPack outPack);
	}
}
