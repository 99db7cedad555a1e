/*
 * Opens the store page for a review. On the first call for an account it adds
 * GEM_REWARD_GOOGLE_PLAY and stores the time in rateTime; later calls show the fail text instead.
 * The result dialog has only OK, and the listener runs right after the dialog is shown.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.view.View;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;

/**
 * The store review gem source: opens the game's store page and grants GEM_REWARD_GOOGLE_PLAY once
 * per account (AccountData.rateTime marks it).
 */
public class GemsourceCallManager {

	public interface OnMarketReviewFinishedListener {
		void onMarketReviewFinished();
	}

	public static boolean isMarketReviewRewarded(AccountDataHandler adh) {
		Long t = adh.getAccountData().rateTime;
		// Null and 0 both count as not yet rewarded.
		return t != null && t != 0;
	}

	/** Lets the review reward be earned again (developer maintenance). */
	public static void setMarketReviewUnRewarded() {
		AccountDataHandler adh = new AccountDataHandler();
		// With rateTime null, isMarketReviewRewarded returns false again.
		adh.getAccountData().rateTime = null;
		adh.saveAccountData();
	}

	public static void callMarketReview(final Activity activity, final OnMarketReviewFinishedListener l) {
		// The store page opens on every call, whether or not the reward is paid.
		ZTSPacket.showWebUrl(activity, Defines.URL_MARKET_LINK);
		AccountDataHandler adh = new AccountDataHandler(activity);
		// The fail text stays unless the reward is paid below.
		int info = R.string.promote_market_stage3_fail;
		if (!isMarketReviewRewarded(adh)) {
			// The mark and the gems are written in the same save.
			adh.getAccountData().rateTime = System.currentTimeMillis();
			adh.getAccountData().gemAdd(Defines.GEM_REWARD_GOOGLE_PLAY, GemIncome.EGemSources.RATE);
			adh.saveAccountData();
			info = R.string.promote_market_stage3;
		}
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
		dialog.txtTitle.setText(R.string.ZTS_Information);
		dialog.txtMsg.setText(info);
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
		// Runs as soon as the dialog is shown, not when it is closed.
		if (l != null) l.onMarketReviewFinished();
	}
}
