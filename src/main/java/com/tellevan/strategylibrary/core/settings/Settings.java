package com.tellevan.strategylibrary.core.settings;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.SettingsFragment;

/**
 * Game-screen reads of the user's settings (stored by SettingsFragment's preferences).
 */
public class Settings {
	/** A tapped path tile moves the unit at once instead of waiting for a tap on the end marker. */
	public static boolean isAutoConfirmMovement() {
		return Prefs.get(SettingsFragment.PREF_KEY_MOVEMENT_AUTO_CONFIRM, false);
	}

	public static boolean isUnitVoices() {
		return Prefs.get(SettingsFragment.PREF_KEY_UNIT_VOICES, true);
	}

	/** Off until switched on (preferences.xml's default): then other players' units speak too. */
	public static boolean isAllVoices() {
		return Prefs.get(SettingsFragment.PREF_KEY_ALL_VOICES, false);
	}
}
