/*
 * Shows the daily gift dialog, fills its day boxes from a server response and lets the player
 * claim today's gift. showDailyDialogCaller checks login and app version, then calls
 * showDailyDialog, which inflates the layout, wires the close buttons and starts
 * netFillFromServer. The fetch answers through a listener. On a usable response, redrawBoxes
 * paints every pack and initCollectButtonAndText either offers the collect button or shows why it
 * can't be used. Collecting calls netSetCollectedToday, grants the gift locally, notifies the
 * caller's refresh listener and fetches the packs again so the boxes show the new state.
 */
package com.tellevan.strategylibrary.gems.daily;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Application;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.MainMenuFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.server.GameUploadManager;

public class DailyGiftManager {
	/**
	 * The dialog is shown right away with the bare layout. The boxes and the collect button are
	 * filled in only when the server answer reaches the listener, and nothing fills them if the
	 * request ends with a technical error.
	 */
	public static void showDailyDialog(final Activity activity, final OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener)  {
		final Dialog dialog = new Dialog(activity, R.style.Theme_App_NoNav);
		
		LayoutInflater mInflater = activity.getLayoutInflater();
		// Inflated with no parent because the Dialog becomes its container through setContentView
		// below.
		View view = mInflater.inflate(R.layout.daily_gift, null);
		
		initCloseButtons(dialog, view);
		netFillFromServer(view, activity, onRefreshGiftButtonNeedListener);
	
		dialog.setContentView(view);
		
		dialog.setTitle(R.string.dialogtc_title);
		dialog.show();
	}
	public static void initCloseButtons(final Dialog dialog, View view) {
		View button1 = view.findViewById(R.id.btClose);
		Button button2 = (Button) view.findViewById(R.id.btClose2);
		// Both close buttons share this one listener, which cancels the dialog.
		View.OnClickListener closeListener = new View.OnClickListener() {public void onClick(View v) {dialog.cancel();}};

		button1.setOnClickListener(closeListener);
		button2.setOnClickListener(closeListener);
		Tools.setButtonFontAndColor(button2);
	}
	/**
	 * Runs both when the dialog opens and again after a successful collect, so it redraws every
	 * box from the fresh response rather than relying on earlier state. A null response (the body
	 * could not be unzipped or parsed) is ignored, leaving the dialog as it was. When isH is
	 * false, only the error message appears and the boxes stay unfilled.
	 */
	public static void netFillFromServer(final View view, final Activity activity, final OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener) {
		netLoadDailyPacksFromServer(new DailyGiftManager.OnLoadDailyPacksFromServerFinishedListener() {
			@Override
			public void onLoadDailyPacksFromServerFinished(ResponseDailyPacks responseDailyPacks) {
				if (responseDailyPacks != null) {
					if (!responseDailyPacks.isH)
						showHshMessage(activity);
					else {
						redrawBoxes(responseDailyPacks, view, activity);						
						initCollectButtonAndText(responseDailyPacks, view, activity, onRefreshGiftButtonNeedListener);
					}
				}
				
			}
		});
	}
	/**
	 * The button is shown only when getNonCollectableMessage returns null. Otherwise that method's
	 * string resource id is shown in txtRequirement, so exactly one of the two views is visible.
	 */
	public static void initCollectButtonAndText(final ResponseDailyPacks responseDailyPacks, 
			final View view, final Activity activity, final OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener) {
		final Button btCollect = (Button) view.findViewById(R.id.btCollect);
		final TextView txtRequirement = (TextView) view.findViewById(R.id.txtRequirement);
		
		if (responseDailyPacks.isTodayPackCollectable()) {
			btCollect.setVisibility(View.VISIBLE);
			txtRequirement.setVisibility(View.GONE);
			btCollect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Hidden before the request goes out so a second tap cannot send a second
					// collect. If the server answers ALREADY or the request fails, the button
					// stays hidden until the next refill.
					btCollect.setVisibility(View.GONE);
					final DailyPack dailyPack = responseDailyPacks.getTodayPack();
					// Today's dayPosition, not its day number, is what the server is told was
					// collected.
					netSetCollectedToday(activity, dailyPack.dayPosition, new DailyGiftManager.OnNetSetCollectedTodayFinishedListener() {						
						@Override
						public void OnNetSetCollectedTodayFinished() {
							// Only the first item of a pack is granted, just as only the first is
							// drawn, so a pack must hold at least one item.
							DailyItem dailyItem = dailyPack.items.get(0);
							String message = Gifts.collectAndReturnMsg(null, dailyItem.giftType, dailyItem.amount, GemIncome.EGemSources.DAILY, true);
							showMessageReceived(activity, message);	
							onRefreshGiftButtonNeedListener.onRefreshGiftButtonNeed();
							// Refetching gives today's box its received look and re-evaluates the
							// button, which is then hidden with the already-collected text.
							netFillFromServer(view, activity, onRefreshGiftButtonNeedListener);
						}
					});
				}
			});
			Tools.setButtonFontAndColor(btCollect);
		} else {
			btCollect.setVisibility(View.GONE);
			txtRequirement.setText(responseDailyPacks.getNonCollectableMessage().intValue());
			txtRequirement.setVisibility(View.VISIBLE);
		}
	}
	public static void redrawBoxes(final ResponseDailyPacks responseDailyPacks, final View view, final Activity activity) {
		// Must run before the loop: it may swap the dayPosition of the two special packs, and
		// dayPosition decides which box each pack is drawn into.
		responseDailyPacks.reOrderFutureItems();
		
		for (DailyPack pack : responseDailyPacks.packs) {
			DailyItem dailyItem = pack.items.get(0);
			int drawable = Gifts.getProperDrawable(dailyItem.giftType, dailyItem.amount);
			// An amount of 3 shows as "x3"; an amount of 1 or less shows nothing over the picture.
			String amount = dailyItem.amount > 1 ? "x"+dailyItem.amount : "";
			String header = "Day " + pack.day;
			
			String txtHover = getBoxHoverText(dailyItem);
			
			setPack(activity, view, pack.dayPosition, pack.state, header, drawable, amount, txtHover);
		}
		
	}
	/**
	 * Builds the popup text as the prefix, then for cosmetics the capitalized rarity name and a
	 * space, then the capitalized prize name, then a rarity description. LEGENDARY gets its own
	 * text, COMMON gets none, and any other rarity gets the generic description filled with its
	 * capitalized name.
	 */
	public static String getBoxHoverText(DailyItem dailyItem) {
		String name = Gifts.getPrizeNiceName(dailyItem.giftType);
		
		CosmCommon.ECosmeticRarity rarity = Gifts.getCosmeticItemRarity(dailyItem.giftType);
		
		String typeStr = "";
		String legendaryTransl = "";
		// non-cosmetic gifts have no rarity: no rarity prefix and no description
		if (rarity != null) {
			typeStr += Tools.capitalize(rarity.name().toLowerCase()) + " ";
			if (rarity == CosmCommon.ECosmeticRarity.LEGENDARY) {
				legendaryTransl = Lang.getString(R.string.gift_rarity_description_legendary);            
			} else if (rarity == CosmCommon.ECosmeticRarity.COMMON) {
				legendaryTransl = "";
			} else {
				String capital_rarity = Tools.capitalize(rarity.name().toLowerCase());
				legendaryTransl = Lang.getString(R.string.gift_rarity_description, capital_rarity);
			}
		}
		
		return Lang.getString(R.string.gift_name_prefix) + " " + typeStr + Tools.capitalize(name) + legendaryTransl;
	}
	/**
	 * Paints one box. The state picks the border, whether the picture is grayed, whether the check
	 * mark shows and whether the texts are enabled. FUTURE and TODAY differ only in border.
	 * TODAY_RECEIVED keeps today's border but grays the picture and shows the check mark, as
	 * RECEIVED does.
	 */
	public static void setPack(final Activity activity, final View view, int dayPosition, DailyPack.EPackState state, String txtBottom, int imgDrawable, String txtMiddle, final String txtHover) {
		Context context = ZTSApplication.getContext();
		int boxDrawable = R.drawable.daily_gift_boder;
			
		// Default for a state the switch does not list; every listed case reassigns it.
		Drawable img = context.getResources().getDrawable(imgDrawable);
		int imgCheckMark = 0;
		boolean enabled = true;
		switch (state) {
		case FUTURE: {
			boxDrawable = R.drawable.daily_gift_boder;
			img = context.getResources().getDrawable(imgDrawable);
			imgCheckMark = 0;
			break;
		}
		case TODAY: {
			boxDrawable = R.drawable.daily_gift_boder_today;
			img = context.getResources().getDrawable(imgDrawable);
			imgCheckMark = 0;
			break;
		}
		case TODAY_RECEIVED:
			boxDrawable = R.drawable.daily_gift_boder_today;
			img = Tools.convertToGrayscale(context.getResources().getDrawable(imgDrawable));
			imgCheckMark = 1;
			enabled = false;
			break;
		case RECEIVED: {
			boxDrawable = R.drawable.daily_gift_boder_received;
			img = Tools.convertToGrayscale(context.getResources().getDrawable(imgDrawable));
			imgCheckMark = 1;
			enabled = false;
			break;
		}
		}
		// pack boxes are laid out as item<dayPosition> views
		String itemName = "item"+dayPosition;
		// The layout needs a view with id item<dayPosition> for every position the server sends.
		// getIdentifier returns 0 for a missing name, findViewById then finds nothing, and the
		// calls below fail on it.
		int itemId = context.getResources().getIdentifier(itemName, "id", context.getPackageName()); 
		View packView = view.findViewById(itemId);
		// Elevation exists only from API 21 and the ambient shadow color only from API 28, so
		// older devices skip them.
		if (Build.VERSION.SDK_INT >= 21)
			packView.setElevation(4);
		if (Build.VERSION.SDK_INT >= 28) {
			packView.setOutlineAmbientShadowColor(0xffdec000);
		}
		packView.setBackgroundResource(boxDrawable);
		TextView txtView1 = (TextView) packView.findViewById(R.id.dayTxt);
		txtView1.setText(txtBottom);
		txtView1.setEnabled(enabled);
		txtView1.setVisibility(View.VISIBLE);
		
		TextView txtImage = (TextView) packView.findViewById(R.id.dayImg);
		txtImage.setBackground(img);
		txtImage.setText(txtMiddle);
		txtImage.setVisibility(View.VISIBLE);
		// Boxes disabled here (TODAY_RECEIVED, RECEIVED) do not open the info popup below, because
		// Android does not perform clicks on disabled views.
		txtImage.setEnabled(enabled);
    	txtImage.setOnClickListener( new View.OnClickListener() {
    	  public void onClick( View v ) {
    		final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
        	
            artDialog.txtTitle.setText(R.string.ZTS_Information);            
          	artDialog.txtMsg.setText(txtHover);
           	
           	artDialog.btCancel.setVisibility(View.GONE);
           	artDialog.btOK.setOnClickListener(new View.OnClickListener() {
           		public void onClick(View v) {
           			artDialog.cancel();
                }
           	});
        	artDialog.show();
    	  }
    	} );
    	final ImageView imgCheckMarkView = (ImageView) packView.findViewById(R.id.imgCheckMark);
    	imgCheckMarkView.setVisibility(imgCheckMark == 0 ? View.GONE : View.VISIBLE);
	}
	
	public static void showMessageReceived(Activity activity, String message) {
		final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
    	
        artDialog.txtTitle.setText(R.string.ZTS_Information);            
      	artDialog.txtMsg.setText(message);
       	
       	artDialog.btCancel.setVisibility(View.GONE);
       	// Not cancelable, so the player must press OK to dismiss the received-gift message.
       	artDialog.setCancelable(false);
       	artDialog.btOK.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			artDialog.cancel();
            }
       	});
    	artDialog.show();		
	}
	public static void showHshMessage(Activity activity) {
		final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
    	
        artDialog.txtTitle.setText(R.string.ZTS_Information);            
      	artDialog.txtMsg.setText("HSH problem on retrieving collectibles");
       	
       	artDialog.btCancel.setVisibility(View.GONE);
       	artDialog.setCancelable(false);
       	artDialog.btOK.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			artDialog.cancel();
            }
       	});
    	artDialog.show();
		
	}

	public interface OnLoadDailyPacksFromServerFinishedListener {
		void onLoadDailyPacksFromServerFinished(ResponseDailyPacks responseDailyPacks);
	}
	/**
	 * Sends the logged player's global id and GameUploadManager.getH() as query parameters. A null
	 * listener throws before any request is made. On a technical error the listener is never
	 * called. On OK, the unzipped body is parsed with Gson and passed on, or null is passed if
	 * that throws. Any other result throws from inside the callback.
	 */
	public static void netLoadDailyPacksFromServer(final OnLoadDailyPacksFromServerFinishedListener onLoadDailyPacksFromServerFinishedListener) {
		String loginName = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
		
		String url = Defines.URL_DAILY_LOAD_PACKS + "?project="+Defines.APP_PREFIX+"&user=" + loginName;		
		url += "&h=" + GameUploadManager.getH();
		
		if (onLoadDailyPacksFromServerFinishedListener == null)
			throw new RuntimeException("Wrong call to netLoadDailyPacksFromServer, no listener set");
		
		ZTSHttp.httpGet hg = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {
			
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack resultData) {
				if (resultData.hasTechnicalError()) {
					return;
				}
					 
				if (ZTSPacket.cmpString(resultData.result, "OK")) {
					ResponseDailyPacks pack;
					try {
						Gson gson = new Gson();
						// The body arrives compressed, so it is unzipped into a JSON string before
						// Gson maps it onto ResponseDailyPacks' fields.
						String resultStr = ZTSPacket.Serializing.getStringUnzipped(resultData.resultData);
						pack = gson.fromJson(resultStr, ResponseDailyPacks.class);
					} catch (Exception e) {
						if (onLoadDailyPacksFromServerFinishedListener != null)
							onLoadDailyPacksFromServerFinishedListener.onLoadDailyPacksFromServerFinished(null);
						return;
					}
					if (onLoadDailyPacksFromServerFinishedListener != null)
						onLoadDailyPacksFromServerFinishedListener.onLoadDailyPacksFromServerFinished(pack);
				} else {
					throw new RuntimeException("netLoadDailyPacksFromServer unknown response:" + resultData.result);	
				}
			}
		});		
		String empty = "";
		hg.execute(empty);
	}
	
	public interface OnNetSetCollectedTodayFinishedListener {
		void OnNetSetCollectedTodayFinished();
	}
	/**
	 * day is the pack's dayPosition, sent as the day parameter. OK calls the listener. ALREADY
	 * shows a warning without calling it, so nothing is granted locally. A technical error does
	 * nothing, and any other result throws.
	 */
	public static void netSetCollectedToday(final Activity activity, int day, final OnNetSetCollectedTodayFinishedListener onNetSetCollectedTodayFinishedListener) {
		String loginName = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
		
		String url = Defines.URL_DAILY_COLLECT + "?project="+Defines.APP_PREFIX+"&user=" + loginName;
		url += "&day=" + day;
		url += "&h=" + GameUploadManager.getH();
		
		if (onNetSetCollectedTodayFinishedListener == null)
			throw new RuntimeException("Wrong call to netSetCollectedToday, no listener set");
		
		ZTSHttp.httpGet hg = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {
			
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack resultData) {
				if (resultData.hasTechnicalError()) {
					return;
				}
					 
				if (ZTSPacket.cmpString(resultData.result, "OK")) {
					onNetSetCollectedTodayFinishedListener.OnNetSetCollectedTodayFinished();
				} else if (ZTSPacket.cmpString(resultData.result, "ALREADY")) {
					final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
		        	
		            artDialog.txtTitle.setText(R.string.ZTS_Warning);            
		          	artDialog.txtMsg.setText(R.string.daily_already_collected);
		           	
		           	artDialog.btCancel.setVisibility(View.GONE);
		           	artDialog.btOK.setOnClickListener(new View.OnClickListener() {
		           		public void onClick(View v) {
		           			artDialog.cancel();
		                }
		           	});
		           	artDialog.show();
				} else {
					throw new RuntimeException("netSetCollectedToday unknown response:" + resultData.result);	
				}
			}
		});		
		String empty = "";
		hg.execute(empty);
	}
	public interface OnNetNotYetCollectedTodayFinishedListener {
		void OnNetNotYetCollectedTodayFinished(boolean isNotYetCollectedToday);
	}
	public static void netNotYetCollectedToday(final OnNetNotYetCollectedTodayFinishedListener onNetNotYetCollectedTodayFinishedListener) {
		String loginName = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
		
		String url = Defines.URL_DAILY_WAS_NOT_COLLECT_TODAY + "?project="+Defines.APP_PREFIX+"&user=" + loginName;
		url += "&h=" + GameUploadManager.getH();
		
		if (onNetNotYetCollectedTodayFinishedListener == null)
			throw new RuntimeException("Wrong call to netSetCollectedToday, no listener set");
		
		ZTSHttp.httpGet hg = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {
			
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack resultData) {
				if (resultData.hasTechnicalError()) {
					return;
				}
				
				// Unlike the other two requests, this one checks the data rather than the result
				// field, comparing it with "Y" through ZTSPacket.cmpString; a technical error
				// leaves the listener uncalled.
				boolean isNotYetCollectedToday = ZTSPacket.cmpString(resultData.resultData, "Y");	
				onNetNotYetCollectedTodayFinishedListener.OnNetNotYetCollectedTodayFinished(isNotYetCollectedToday);	
			}
		});		
		String empty = "";
		hg.execute(empty);
	}
	
	 public interface OnRefreshGiftButtonNeedListener { 
		 void onRefreshGiftButtonNeed(); 
	 }
	 /**
	  * Opens the daily dialog only for a logged-in player on a current app version. Otherwise it
	  * shows a warning: not being logged in takes priority over an old version, and only the
	  * old-version message adds the market link button.
	  */
	 public static void showDailyDialogCaller(final Activity activity, final OnRefreshGiftButtonNeedListener onRefreshGiftButtonNeedListener) {
			boolean isLoggedIn = AccountDataHandler.hasAccount();
			
			final Application.VersionInfo vInfo = Application.hasOldAppVersion();
			
			if (isLoggedIn && !vInfo.hasOldAppVersion()) {
				showDailyDialog(activity, onRefreshGiftButtonNeedListener);
				return;
			}
			
			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
	    	
	        artDialog.txtTitle.setText(R.string.ZTS_Warning);            
	        boolean showStore = false;
	        if (!isLoggedIn)
	        	artDialog.txtMsg.setText(R.string.daily_not_logged_in);
	        else if (vInfo.hasOldAppVersion()) {
	        	artDialog.txtMsg.setText(R.string.daily_wrong_version);
	        	showStore = true;
	        } else {
	        	String msg = "You can not access DailyGift for reason: 15";
	        	artDialog.txtMsg.setText(msg);
	        }
	       	
	       	artDialog.btCancel.setVisibility(View.GONE);
	       	if (showStore) {
				MainMenuFragment.addDialogMarketLinkButton(activity, artDialog);
	       	}
	       	artDialog.btOK.setOnClickListener(new View.OnClickListener() {
	       		public void onClick(View v) {
	       			artDialog.cancel();
	            }
	       	});
	    	artDialog.show();
		}
}
