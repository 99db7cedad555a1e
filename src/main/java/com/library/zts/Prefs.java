package com.library.zts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shortcuts to the default SharedPreferences, the file the settings screen writes, so settings
 * and the app's own values are read and written under the same keys.
 */
public class Prefs {

	private static SharedPreferences sp(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static boolean getBool(Context c, String key, boolean def) {
		return sp(c).getBoolean(key, def);
	}

	public static void setBool(Context c, String key, boolean v) {
		sp(c).edit().putBoolean(key, v).apply();
	}

	public static String getString(Context c, String key, String def) {
		return sp(c).getString(key, def);
	}

	public static void setString(Context c, String key, String v) {
		sp(c).edit().putString(key, v).apply();
	}

	public static int getInt(Context c, String key, int def) {
		return sp(c).getInt(key, def);
	}

	public static void setInt(Context c, String key, int v) {
		sp(c).edit().putInt(key, v).apply();
	}

	public static void remove(Context c, String key) {
		sp(c).edit().remove(key).apply();
	}

	/**
	 * The stored value as it was stored (Long, Boolean, String, ...), or def when the key is
	 * absent. Uses the application context.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(String key, T def) {
		Object v = sp(ZTSApplication.getContext()).getAll().get(key);
		return v == null ? def : (T) v;
	}

	/**
	 * Stores v with its own type, so an Integer is read back by getInt and a Long by get(key, 0L).
	 * A null value removes the key.
	 */
	public static void set(String key, Object v) {
		SharedPreferences.Editor e = sp(ZTSApplication.getContext()).edit();
		if (v == null) e.remove(key);
		else if (v instanceof Integer) e.putInt(key, (Integer) v);
		else if (v instanceof Long) e.putLong(key, (Long) v);
		else if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
		else if (v instanceof Float) e.putFloat(key, (Float) v);
		else if (v instanceof String) e.putString(key, (String) v);
		else throw new IllegalArgumentException("Prefs.set: unsupported type " + v.getClass());
		e.apply();
	}
}
