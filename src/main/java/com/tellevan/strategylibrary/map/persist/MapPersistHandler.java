/*
 * Stores map identifiers as compressed strings in preferences, one entry per map, under a key made
 * from a type prefix and the map name. saveMapIdent compresses a MapIdent with Gson, writes it and
 * also registers it in the in-memory Maps.maps table. loadMapIdent and listMapIdents read entries
 * back into MapIdentHolder objects, and deleteMapIdent removes one. Every key is built through
 * getPrefsPrefix, so listing by prefix and toMapKey match what saving wrote.
 */
package com.tellevan.strategylibrary.map.persist;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentHolderList;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;

import java.util.Map;

public class MapPersistHandler {

	public static enum EMapidentType {MARKET, USER}

	public static void deleteMapIdent(EMapidentType identType, String mapName) {
		String prefKey = getMapIdentPrefsKey(identType, mapName);
		Prefs.remove(ZTSApplication.getContext(), prefKey);
		Log.e("MAP_PERSIST", "deleteMapIdent:" + mapName);
	}

	/**
	 * For type USER and map name forest the key is S_USER:forest.
	 */
	public static String getMapIdentPrefsKey(EMapidentType identType, String mapName) {
		return getPrefsPrefix(identType) + mapName;
	}

	public static String getPrefsPrefix(EMapidentType identType) {
		// The prefix is built from the enum constant's name, so MARKET gives S_MARKET: and
		// renaming a constant leaves entries saved under the old name out of any listing.
		return "S_" + identType + ":";
	}

	public static MapIdentHolderList listMapIdents(EMapidentType identType) {
		MapIdentHolderList strList = new MapIdentHolderList();
		Map<String, ?> data = PreferenceManager.getDefaultSharedPreferences(ZTSApplication.getContext()).getAll();
		for (Map.Entry<String, ?> o : data.entrySet()) {
			String o_str = o.getKey();
			// Keys are matched by prefix, so entries of the other type are skipped; the returned
			// list is keyed by the full preference key, prefix included, which toMapKey can strip.
			if (o_str.startsWith(getPrefsPrefix(identType))) {
				// Entries whose value reads back as null are left out of the list.
				String compressedIdentZip = Prefs.get(o_str, null);
				if (compressedIdentZip != null) {
					strList.put(o_str, new MapIdentHolder(compressedIdentZip));
				}
				Log.e("MAP_PERSIST", "listMapIdents prefkey:" + o_str);
			}
		}
		return strList;
	}

	public static MapIdentHolder loadMapIdent(EMapidentType identType, String mapName) {
		String prefKey = getMapIdentPrefsKey(identType, mapName);
		String compressedIdentZip = Prefs.get(prefKey, null);
		// Stays null when nothing is stored under the key, and that null is returned.
		MapIdentHolder holder = null;
		if (compressedIdentZip != null) {
			holder = new MapIdentHolder(compressedIdentZip);
		}
		Log.e("MAP_PERSIST", "loadMapIdent:" + mapName);
		return holder;
	}

	public static void saveMapIdent(EMapidentType identType, String mapName, MapIdent mapIdent) {
		MapIdentHolder mapIdentHolder = new MapIdentHolder(mapIdent);
		Gson gson = new Gson();
		mapIdentHolder.compressYourself(gson);
		String prefKey = getMapIdentPrefsKey(identType, mapName);
		Prefs.set(prefKey, mapIdentHolder.getCompressedMapIdent());
		// Keeps the in-memory map table in step with what was just written; the flag passed is
		// true only for maps of type FIX.
		Maps.maps.put(mapName, new MapIdentLazy(mapIdent, mapIdent.mapType == Maps.EMapTypes.FIX));
		Log.e("MAP_PERSIST", "saveMapIdent:" + mapName);
	}

	public static String toMapKey(final String compressedData) {
		String marketPrefix = getPrefsPrefix(EMapidentType.MARKET);
		String userPrefix = getPrefsPrefix(EMapidentType.USER);
		// Both prefixes are removed wherever they occur in the string, so S_MARKET:alps becomes
		// alps.
		String mName = compressedData.replace(marketPrefix, "").replace(userPrefix, "");
		return mName;
	}
}
