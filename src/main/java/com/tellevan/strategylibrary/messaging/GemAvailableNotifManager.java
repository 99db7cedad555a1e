/*
 * Decides whether to show one dialog pointing the player to a gem source. The checks run in a
 * fixed order: my apps, first market review, later market review, then invite. The first that
 * passes sets the dialog's text and button action. Each check needs more than 5 days since the
 * time stored under its own preference key, and the chosen branch stores the current time there.
 * Any exception is caught and recorded in throwGemAvailManagerException instead of reaching the
 * caller.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.gems.GemSourcesMyApps;
import com.tellevan.strategylibrary.gems.GemsourceCallManager;

public class GemAvailableNotifManager {

	public final static String C_PREF_TS_APP = "TS_APP";
	public final static String C_PREF_TS_GP = "TS_GP";
	public final static String C_PREF_TS_GP0 = "TS_GP0";
	public final static String C_PREF_TS_INVITE = "TS_INVITE";
	public final static String C_PREF_TS_INVITE_SENT = "TS_INVITE_SENT";

	/**
	 * Resets only the apps and later market prompt times, so those two can show again at once; the
	 * first market and invite times stay as they are.
	 */
	public static void clearReminderTs() {
		Prefs.remove(ZTSApplication.getContext(), "TS_APP");
		Prefs.remove(ZTSApplication.getContext(), "TS_GP");
	}

	/**
	 * Returns days since a millisecond timestamp, e.g. one 172,800,000 ms old gives
	 * 172800000/1000/60/60/24 = 2.0.
	 */
	public static float getTsElapsedDays(final Long ts) {
		// 1000 is the result for a null or 0 timestamp, i.e. a key never set, which always passes
		// the callers' more-than-5-days check.
		float diff = 1000;
		if (ts != null && ts != 0) {
			final long currentTs = System.currentTimeMillis();
			//timestamps are in milliseconds
			diff = currentTs - ts;

			diff = diff / 1000; 		//seconds
			diff = diff / 60; 			//minutes
			diff = diff / 60;			//hours
			diff = diff / 24;			//days
		}
		return diff;
	}

	private static boolean isNeedAppWarn(final AccountDataHandler accDataHndl) {
		boolean needWarn = false;
		final AccountDataHandler.AccountData accountData = accDataHndl.getAccountData();
		final Long ts0Warn = Prefs.get(C_PREF_TS_APP, 0L);
		if (getTsElapsedDays(ts0Warn) > 5) {
			if (!GemSourcesMyApps.isAllOfMyAppRewarded(accDataHndl)) {
				if (accountData.hasCompletedMapCount(6)) {
					needWarn = true;
				}
			}
		}
		return needWarn;
	}

	private static boolean isNeedInviteWarn(final AccountDataHandler accDataHndl) {
		boolean needWarn = false;
		final AccountDataHandler.AccountData accountData = accDataHndl.getAccountData();
		final Long tsInvitationSent = Prefs.get(C_PREF_TS_INVITE_SENT, 0L);
		final Long ts0Warn = Prefs.get(C_PREF_TS_INVITE, 0L);
		if (getTsElapsedDays(ts0Warn) > 5) {
			// Any stored sent time other than 0 blocks the invite prompt, whatever the prompt time
			// says.
			if (tsInvitationSent == 0) {
				if (accountData.hasCompletedMapCount(5)) {
					needWarn = true;
				}
			}
		}
		return needWarn;
	}

	/**
	 * Covers only the span where hasCompletedMapCount(4) holds but hasCompletedMapCount(8) does
	 * not; from 8 on, isNeedMarketWarn takes over with its own TS_GP time, so both market checks
	 * cannot pass for the same account data.
	 */
	private static boolean isNeedMarketFirstWarn(final AccountDataHandler accDataHndl) {
		boolean needWarn = false;
		final Long ts0Warn = Prefs.get(C_PREF_TS_GP0, 0L);
		if (getTsElapsedDays(ts0Warn) > 5) {
			if (!GemsourceCallManager.isMarketReviewRewarded(accDataHndl)) {
				if (accDataHndl.getAccountData().hasCompletedMapCount(4)) {
					if (!accDataHndl.getAccountData().hasCompletedMapCount(8)) {
						needWarn = true;
					}
				}
			}
		}
		return needWarn;
	}

	private static boolean isNeedMarketWarn(final AccountDataHandler accDataHndl) {
		boolean needWarn = false;
		final Long ts0Warn = Prefs.get(C_PREF_TS_GP, 0L);
		if (getTsElapsedDays(ts0Warn) > 5) {
			if (!GemsourceCallManager.isMarketReviewRewarded(accDataHndl)) {
				if (accDataHndl.getAccountData().hasCompletedMapCount(8)) {
					needWarn = true;
				}
			}
		}
		return needWarn;
	}

	//Saves the TS when the dialog is showed
	//priority is: apps, market, invite
	public static void showGemAvailableNotifs(final Activity activity, AccountDataHandler accDataHndl) {
		// Cleared on entry, so the static record holds only errors from this call.
		throwGemAvailManagerException.clear();
		try {
			if (accDataHndl == null) {
				accDataHndl = new AccountDataHandler();
			}
			int titleID = R.string.dialog_gemsource_available_title;
			final View.OnClickListener btnNeutralOnClick;
			// Built before the branches so each button listener can dismiss it; it is shown only
			// if a branch set bodyText.
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
			String bodyText = null;
			String btnNeutralText = null; 
			if (isNeedAppWarn(accDataHndl)) {
				btnNeutralText = Lang.getString(R.string.gemsources_entrance_bt_my_apps);
				bodyText = Tools.stringFormat(Lang.getString(R.string.dialog_gemsource_available),btnNeutralText);
				btnNeutralOnClick = new View.OnClickListener() {
					@Override public void onClick(View v) {
						GemSourcesMyApps.callMyAppsDialog(activity);
						dialog.dismiss();
					}
				};
				// The time is stored when the prompt is picked, not when the player taps, so
				// choosing "not now" also starts the 5-day pause.
				Prefs.set(C_PREF_TS_APP, System.currentTimeMillis());
			} else if (isNeedMarketFirstWarn(accDataHndl)) {
				btnNeutralText = Lang.getString(R.string.gemsources_entrance_bt_promote_gp);
				bodyText = Lang.getString(R.string.dialog_gemsource_gp_review);
				btnNeutralOnClick = new View.OnClickListener() {
					@Override public void onClick(View v) {
						GemsourceCallManager.callMarketReview(activity, null);
						dialog.dismiss();
					}
				};
				// Only this branch swaps the title and uses a body text that is not formatted with
				// the button label.
				titleID = R.string.ZTS_Information;
				Prefs.set(C_PREF_TS_GP0, System.currentTimeMillis());
			} else if (isNeedMarketWarn(accDataHndl)) {
				btnNeutralText = Lang.getString(R.string.gemsources_entrance_bt_promote_gp);
				bodyText = Tools.stringFormat(Lang.getString(R.string.dialog_gemsource_available),btnNeutralText);
				btnNeutralOnClick = new View.OnClickListener() {
					@Override public void onClick(View v) {
						GemsourceCallManager.callMarketReview(activity, null);
						dialog.dismiss();
					}
				};
				Prefs.set(C_PREF_TS_GP, System.currentTimeMillis());
			} else if (isNeedInviteWarn(accDataHndl)) {
				btnNeutralText = Lang.getString(R.string.gemsources_entrance_bt_invite);
				bodyText = Tools.stringFormat(Lang.getString(R.string.dialog_gemsource_available),btnNeutralText);
				btnNeutralOnClick = new View.OnClickListener() {
					@Override public void onClick(View v) {
						InviteListActivity.startInviteListActivity(activity);
						dialog.dismiss();
					}
				};
				Prefs.set(C_PREF_TS_INVITE, System.currentTimeMillis());
			} else {
				btnNeutralOnClick = null;
			}
			// bodyText stays null only in the else branch, when no check passed, and then nothing
			// is shown.
			if (bodyText != null ) {
				final ImageView imgMessage = new ImageView(activity);
				dialog.llInject.addView(imgMessage);
				imgMessage.setImageResource(R.drawable.gem_big);
				imgMessage.setMinimumHeight(200);
				dialog.txtTitle.setText(titleID);
				dialog.txtMsg.setText(bodyText);

				dialog.btNeutral.setVisibility(View.VISIBLE);
				dialog.btNeutral.setText(btnNeutralText);
				dialog.btNeutral.setOnClickListener(btnNeutralOnClick);

				// Cancel is hidden; OK is relabelled as the "not now" choice and just cancels the
				// dialog.
				dialog.btCancel.setVisibility(View.GONE);
				dialog.btOK.setText(R.string.dalog_button_not_now);
				dialog.btOK.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		} catch (Exception e) {
			// The stack trace is kept as text and not rethrown; callers learn of a failure only by
			// reading throwGemAvailManagerException.
			throwGemAvailManagerException.append("throwGemAvailManager json Error: " + Log.getStackTraceString(e));
		}
	}

	public static ThrowedExceptions throwGemAvailManagerException = new ThrowedExceptions();

}
