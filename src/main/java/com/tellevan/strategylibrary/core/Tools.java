package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.files.FileManager;

import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/**
 * Small helpers of the library: texts, locale, random numbers, formatting and logging, activity
 * and app life (finish, kill, restart), network error handling and button fonts.
 */
public class Tools {
	private static long lastCallMs;

	// ---------------- texts ----------------
	public static String getTextFromStringID(String id, String backup) { return Lang.getString(id, backup); }

	public static String getTextFromStringID(String id) { return Lang.getString(id); }

	public static String tx(String id) { return Lang.getString(id); }

	/** The resource id of a string name; 0 when there is no such string. */
	public static int getTextID(String name) {
		Context c = ZTSApplication.getContext();
		return c.getResources().getIdentifier(name, "string", c.getPackageName());
	}

	public static String stringFormat(String pattern, Object... args) {
		try {
			return String.format(pattern, args);
		} catch (Exception e) {
			return pattern;
		}
	}

	public static String capitalize(String s) {
		return ZTSPacket.isStrEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
	}

	public static boolean cmpString(String a, String b) { return ZTSPacket.cmpString(a, b); }

	public static boolean isStrEmpty(String s) { return ZTSPacket.isStrEmpty(s); }

	public static boolean isNumeric(String s) {
		if (ZTSPacket.isStrEmpty(s)) return false;
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static int stringToInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float round(float v, int decimals) {
		float p = (float) Math.pow(10, decimals);
		return Math.round(v * p) / p;
	}

	public static String getURLEncodedString(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The names of an enum's constants. */
	public static String[] getEnumNames(Class<? extends Enum<?>> e) {
		Enum<?>[] c = e.getEnumConstants();
		String[] names = new String[c.length];
		for (int i = 0; i < c.length; i++) names[i] = c[i].name();
		return names;
	}

	/** The fields of type and its superclasses, added to fields (a new list when null). */
	public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
		if (fields == null) fields = new ArrayList<>();
		fields.addAll(Arrays.asList(type.getDeclaredFields()));
		if (type.getSuperclass() != null) getAllFields(fields, type.getSuperclass());
		return fields;
	}

	public static ArrayList<Integer> arrayToArrayList(int[] a) {
		ArrayList<Integer> l = new ArrayList<>();
		if (a != null) for (int i : a) l.add(i);
		return l;
	}

	/** A random index 0..size-1 (0 for an empty size). */
	public static int getRandomItemOfSize0Based(int size) { return ZTSRandomize.getRandomItemOfSize0Based(size); }

	// ---------------- logging ----------------
	public static String logArray(List<?> l) { return l == null ? "null" : l.toString(); }

	public static String logIntArray(Integer[] a) { return a == null ? "null" : Arrays.toString(a); }

	public static void logElapsedTimeSinceLastCall(String msg) {
		long now = SystemClock.elapsedRealtime();
		if (Defines.isL()) Log.v("elapsed", (now - lastCallMs) + " ms " + msg);
		lastCallMs = now;
	}

	/** Reports a caught exception (crash report when set up) and goes on. */
	public static void runtimeCrashHandler(GameForm mf, Activity activity, String where, Exception e) {
		Log.e("runtimeCrashHandler", where + ": " + Log.getStackTraceString(e));
		if (ZTSPacket.errorReporter != null) ZTSPacket.errorReporter.uncaughtExceptionCreateText(e, where);
	}

	/** Reads an XML file of the assets (or of the mod directory, FileManager) with the SAX handler (nothing when it is missing). */
	public static void xmlReadFromFile(String assetPath, Context context, DefaultHandler handler) {
		Context c = context != null ? context : ZTSApplication.getContext();
		try (InputStream is = FileManager.open(c.getAssets(), assetPath)) {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.newSAXParser().parse(is, handler);
		} catch (Exception e) {
			Log.e("xmlReadFromFile", assetPath + ": " + e);
		}
	}

	// ---------------- locale ----------------
	private static Locale chosenLocale() {
		String l = Defines.getLocaleToUse();
		return ZTSPacket.isStrEmpty(l) ? Locale.ENGLISH : new Locale(l);
	}

	/** The context with the language chosen in the settings. */
	public static Context constrainConfigurationLocale(Context base) {
		Configuration c = new Configuration(base.getResources().getConfiguration());
		c.setLocale(chosenLocale());
		return base.createConfigurationContext(c);
	}

	public static Configuration constrainConfigurationLocale(Configuration config) {
		Configuration c = new Configuration(config);
		c.setLocale(chosenLocale());
		return c;
	}

	// ---------------- activities and the app ----------------
	public static boolean isActivityAlive(Activity a) { return a != null && !a.isFinishing() && !a.isDestroyed(); }

	public static void finishActivity(Activity a) {
		if (isActivityAlive(a)) a.finish();
	}

	/** Full screen, navigation bar hidden, unless the user keeps it (settings). */
	public static void hideSystemUI(Activity a) {
		if (a == null || a.getWindow() == null || com.library.zts.Prefs.getBool(a, com.tellevan.strategylibrary.SettingsFragment.PREF_KEY_NO_HIDE_NAVIGATION_BAR, false)) return;
		a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	public static void killApplication() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Starts the launcher in a new task and ends this process. */
	public static void killApplicationAndRestart() {
		Context c = ZTSApplication.getContext();
		if (c != null && Defines.splashScreenClass != null) {
			Intent i = new Intent(c, Defines.splashScreenClass);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			c.startActivity(i);
		}
		killApplication();
	}

	/**
	 * True when the call failed technically (no reply, no internet, IO or JSON error); the user is
	 * told when the activity is alive.
	 */
	public static boolean handleNetTechnicalError(Activity activity, ZTSHttp.ResponsePack pack) {
		if (pack != null && !pack.hasTechnicalError()) return false;
		if (isActivityAlive(activity)) {
			String msg = pack != null && pack.hasInternetConnectionError() ? activity.getString(R.string.warning_no_internet)
					: "Server error: " + (pack == null ? "no reply" : pack.resultInternal);
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}
		return true;
	}

	// ---------------- looks ----------------
	public static Drawable convertToGrayscale(Drawable d) {
		if (d == null) return null;
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(0);
		Drawable g = d.mutate();
		g.setColorFilter(new ColorMatrixColorFilter(m));
		return g;
	}

	public static void setButtonOrTextFontAndColor(TextView v) {
		if (v != null) v.setTypeface(FileManager.typefaceCreate(v.getContext().getAssets(), Defines.FONT_MENU));
	}

	public static void setButtonFontAndColor(Button b) { setButtonOrTextFontAndColor(b); }

	public static void setButtonFontsAndColor(List<? extends TextView> views) {
		if (views != null) for (TextView v : views) setButtonOrTextFontAndColor(v);
	}
}
