package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.core.Lang;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Opens the game's data files. A file is taken from the mod directory when modding is on and the
 * file exists there (a mod overrides single files), else from the APK assets. Graphics live under
 * Defines.basePath.
 */
public class FileManager {
	static final String PREF_MOD_DIR = "PREF_MOD_DIR";

	public static String getModDir() {
		return Prefs.get(PREF_MOD_DIR, (String) null);
	}

	public static void setModDir(String dir) {
		Prefs.set(PREF_MOD_DIR, dir);
	}

	public static void clearModDir() {
		if (getModDir() != null) setModDir(null);
	}

	public static boolean isModded() {
		String dir = getModDir();
		return dir != null && new File(dir).isDirectory();
	}

	/** Modded data is written by hand, so its load errors are worth the longer report. */
	public static boolean isNeedExtendedErrorsEgModded() {
		return isModded() || Defines.DEV_DEBUG;
	}

	/** The file of the mod directory that overrides the asset path, or null. */
	static File getModFile(String path) {
		if (!isModded()) return null;
		File f = new File(getModDir(), path);
		return f.isFile() ? f : null;
	}

	/** Opens the file from the mod directory or the assets; null when it is in neither. */
	public static InputStream open(AssetManager am, String path) {
		try {
			File f = getModFile(path);
			return f != null ? new FileInputStream(f) : am.open(path);
		} catch (IOException e) {
			return null;
		}
	}

	public static String readAssetTextFile(Context context, String path) {
		return readAssetTextFile(context.getAssets(), path);
	}

	public static String readAssetTextFile(AssetManager am, String path) {
		return readAssetTextFile(am, path, false);
	}

	/** Returns the text of the file, or null when it is missing (logged unless quiet). */
	public static String readAssetTextFile(AssetManager am, String path, boolean quiet) {
		InputStream is = open(am, path);
		if (is == null) {
			if (!quiet) Log.w("FileManager", "file not found: " + path);
			return null;
		}
		try (Scanner s = new Scanner(is, "UTF-8")) {
			s.useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}
	}

	/** The image below Defines.basePath; a missing one throws (FileNotFoundException as the cause). */
	public static BufferedInputStream getFileGfxInputStream(String imgName, AssetManager am) {
		InputStream is = open(am, Defines.basePath + imgName);
		if (is == null) throw new RuntimeException(new FileNotFoundException(Defines.basePath + imgName));
		return new BufferedInputStream(is);
	}

	public static Drawable getDrawable(AssetManager am, String path) {
		InputStream is = open(am, path);
		if (is == null) return null;
		try {
			return Drawable.createFromStream(is, path);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.w("FileManager", "cannot close " + path);
			}
		}
	}

	/**
	 * The names in an asset directory, merged with those of the same mod directory. A host that
	 * lists nested files as paths (Robolectric) gives their first directory, as Android lists it.
	 */
	public static String[] listAssetFileNames(AssetManager am, String dir) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			for (String n : am.list(dir)) if (!names.contains(n.split("/")[0])) names.add(n.split("/")[0]);
		} catch (IOException e) {
			Log.w("FileManager", "cannot list " + dir);
		}
		if (isModded()) {
			String[] mod = new File(getModDir(), dir).list();
			if (mod != null) for (String n : mod) if (!names.contains(n)) names.add(n);
		}
		return names.toArray(new String[0]);
	}

	/** The font file from the mod dir or assets; the default typeface when it cannot be read. */
	public static Typeface typefaceCreate(AssetManager am, String path) {
		try {
			File f = getModFile(path);
			return f != null ? Typeface.createFromFile(f) : Typeface.createFromAsset(am, path);
		} catch (Exception e) {
			return Typeface.DEFAULT;
		}
	}

	/**
	 * Loads the texts (Lang reads its text files on first use) before the modded load sequence
	 * shows its first progress text.
	 */
	public static void loadManualStringsFile() {
		Log.v("FileManager", "mod texts: " + Lang.getString("app_name"));
	}
}
