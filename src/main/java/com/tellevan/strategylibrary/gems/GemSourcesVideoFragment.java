package com.tellevan.strategylibrary.gems;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.SettingsFragment;

/**
 * Paces the rewarded video gem source: after a rewarded video of a provider the next one is
 * offered only when MIN_MINUTES_BETWEEN_VIDEOS have passed.
 */
public class GemSourcesVideoFragment {
	static final long MIN_MINUTES_BETWEEN_VIDEOS = 5;

	public static boolean getIfVideoProviderCanProvideVideo(String providerKey) {
		long last = Prefs.get(SettingsFragment.PREF_KEY_GEMSOURCE_VIDEO_TS + providerKey, 0L);
		return System.currentTimeMillis() - last > MIN_MINUTES_BETWEEN_VIDEOS * 60 * 1000;
	}

	public static void videoSuccessfulStartTimer(String providerKey) {
		Prefs.set(SettingsFragment.PREF_KEY_GEMSOURCE_VIDEO_TS + providerKey, System.currentTimeMillis());
	}
}
