/*
 * Opens an art dialog for the "my apps" gem source. OK opens the store link and pays
 * GEM_REWARD_PROMORE_ON_WEB only while the preference flag is unset. The flag is a device
 * preference, not account data. The instance is returned, so the caller can set gemSourcesFragment
 * after the dialog is shown. The click handler reads it only when pressed.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.view.View;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;

/**
 * The "my apps" gem source (shown when Defines.hasGemSourceMyApps()): a look at the developer's
 * other apps in the store, rewarded once with GEM_REWARD_PROMORE_ON_WEB gems.
 */
public class GemSourcesMyApps {
	/**
	 * Once true, further OK presses only open the link; setUnRewarded clears it so the reward can
	 * be paid again.
	 */
	static final String PREF_REWARDED = "GEMSOURCE_MYAPPS_REWARDED";
	/** Told to refresh its check box after the reward. */
	public GemSourcesFragment gemSourcesFragment;

	public static boolean isAllOfMyAppRewarded(AccountDataHandler adh) {
		return Prefs.getBool(ZTSApplication.getContext(), PREF_REWARDED, false);
	}

	public static void setUnRewarded() {
		Prefs.setBool(ZTSApplication.getContext(), PREF_REWARDED, false);
	}

	/**
	 * Returns right after show, before any click.
	 */
	public static GemSourcesMyApps callMyAppsDialog(final Activity activity) {
		final GemSourcesMyApps me = new GemSourcesMyApps();
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
		dialog.txtTitle.setText(Lang.getString(R.string.gemsources_entrance_bt_my_apps));
		dialog.txtMsg.setText(ZTSPacket.repStr(activity, R.string.dialog_gemsource_available, Lang.getString(R.string.gemsources_entrance_bt_my_apps)));
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(activity, Defines.URL_MARKET_LINK);
				// The gems are added and saved before the flag is set.
				if (!isAllOfMyAppRewarded(null)) {
					AccountDataHandler adh = new AccountDataHandler(activity);
					adh.getAccountData().gemAdd(Defines.GEM_REWARD_PROMORE_ON_WEB, GemIncome.EGemSources.MYAPPS);
					adh.saveAccountData();
					Prefs.setBool(ZTSApplication.getContext(), PREF_REWARDED, true);
				}
				// Refreshed on every OK, rewarded or not.
				if (me.gemSourcesFragment != null) me.gemSourcesFragment.updateCheckBoxApps();
				dialog.cancel();
			}
		});
		dialog.show();
		return me;
	}
}
