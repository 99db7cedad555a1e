/*
 * Fetches and shows the logged player's multiplayer badge. getBadgeInfoInBackground checks that a
 * player is logged, then serves the last stats from three static cache fields when they belong to
 * the same player and are recent. Otherwise it sends an HTTP GET, unzips the result data and
 * parses it as JSON into ResponsePackPlayerStats, and caches it only on success.
 * showBadgeInfoDialog does not use those fetched stats: it reads the current badge number from the
 * preference SettingsFragment.PREF_KEY_BADGE.
 */
package com.tellevan.strategylibrary.account;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * The multiplayer activity badge of the logged player, as the server rates it
 * (AccountDataHandler.URL_PLAYER_BADGE); the badge number indexes Defines.playerFilterTypes.
 */
public class BadgeHandler {
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	static final long CACHE_MS = 10 * 60 * 1000;
	/**
	 * The cached stats, their timestamp and the player they belong to are set together, so all
	 * three always describe the same answer.
	 */
	static ResponsePackPlayerStats lastStats;
	static long lastStatsTs;
	static String lastStatsUser;

	public static class ResponsePackPlayerStats {
		public String analyzedValue;
	}

	public interface OnBadgeInfoArrivedListener {
		void onBadgeInfoArrived(ResponsePackPlayerStats r);

		void onBadgeInfoFail(ZTSHttp.ResponsePack r);
	}

	/** Asks the server; an answer younger than ten minutes is reused unless forceQuery. */
	public static void getBadgeInfoInBackground(final OnBadgeInfoArrivedListener l, boolean forceQuery) {
		final String user = AccountDataHandler.getLoggedPlayerGlobalID();
		if (user == null) {
			// The listener gets a null pack here, so onBadgeInfoFail must accept null.
			l.onBadgeInfoFail(null);
			return;
		}
		// A cached answer is delivered synchronously, before this method returns. Example: stats
		// cached at 1000000 ms are reused at 1500000 (difference 500000 < 600000) but refetched at
		// 1700000.
		if (!forceQuery && lastStats != null && user.equals(lastStatsUser) && System.currentTimeMillis() - lastStatsTs < CACHE_MS) {
			l.onBadgeInfoArrived(lastStats);
			return;
		}
		new ZTSHttp.httpGet(AccountDataHandler.URL_PLAYER_BADGE + "?project=" + Defines.APP_PREFIX + "&user=" + user, new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack p) {
				ResponsePackPlayerStats r = null;
				// Parsing is tried only when there is no technical error and the result text is
				// "OK".
				if (p != null && !p.hasTechnicalError() && ZTSPacket.cmpString(p.result, "OK")) {
					try {
						// A parse exception leaves r null, which is then reported as a failure
						// with the original pack.
						r = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(p.resultData), ResponsePackPlayerStats.class);
					} catch (Exception ignored) {
					}
				}
				if (r == null) {
					l.onBadgeInfoFail(p);
					return;
				}
				// A failure leaves the previous cache untouched, so a later call can still reuse
				// older stats.
				lastStats = r;
				lastStatsTs = System.currentTimeMillis();
				// The player ID captured before the request tags the cache, even if the login
				// changed while the request ran.
				lastStatsUser = user;
				l.onBadgeInfoArrived(r);
			}
		}).execute("");
	}

	/** Shows every badge, from the lowest to the highest, with the player's current one named. */
	public static void showBadgeInfoDialog(Activity activity) {
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
		dialog.txtTitle.setText(R.string.ZTS_Information);
		// Falls back to badge 0 when the preference was never stored.
		int current = Prefs.getInt(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_BADGE, 0);
		dialog.txtMsg.setText("Badges rate how actively you play multiplayer games: taking your turns in time raises it. Your badge: " + current);
		LinearLayout row = new LinearLayout(activity);
		// Copying into a TreeMap sorts the entries by key, which gives the lowest-to-highest order
		// whatever order the source map keeps.
		for (Map.Entry<Integer, Defines.PlayerFilterType> e : new TreeMap<>(Defines.playerFilterTypes).entrySet()) {
			Defines.PlayerFilterType t = e.getValue();
			int i = e.getKey();
			// Entries without an image are skipped, so some badge numbers may not appear in the
			// row.
			if (t == null || t.assetImageName == null) continue;
			ImageView img = new ImageView(activity);
			img.setImageDrawable(FileManager.getDrawable(activity.getAssets(), Defines.basePath + t.assetImageName));
			// The current badge is fully opaque and every other badge is drawn at 0.4 alpha.
			img.setAlpha(i == current ? 1f : 0.4f);
			row.addView(img);
		}
		dialog.llInject.addView(row);
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
}
