/*
 * MapIdent describes one playable map: its name, file, grid size, star turn limits, starting
 * players, lock and payment flags, rule settings and per-map unit grants, plus the triggers, units
 * and terrain that are loaded later. Each constructor stores its arguments, builds an empty
 * Terrain of the given size and, as its last step, registers itself in the shared Maps.maps
 * registry under mapKey, wrapped in a MapIdentLazy. The static helpers instead take already cached
 * MapIdentLazy entries from Maps, stamp them with a display name and flags, register them under
 * that name and append them to a MapList. loadTriggersAndUnitsFromMapFile fills triggers,
 * tileUnits and terrain from a JSON asset, after which initTriggerObjectives can switch the
 * triggers on.
 */
package com.tellevan.strategylibrary.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;

public class MapIdent implements Serializable {
	private static final long serialVersionUID = -5330275905167270423L;

	/**
	 * DEFAULTS grants every unit whose sample does not need a map grant; with NONE,
	 * hasGrantToBuildable grants a unit only through groupsToGrant.
	 */
	public enum EUnitGrants {DEFAULTS, NONE }

	public String niceName;
	public String fileName;
	public int sizeRows;
	public int sizeColumns;

	public int maxTurnsFor2Star;
	public int maxTurnsFor3Star;
	public Maps.EMapTypes mapType;
	public String mapKey;
	public TriggerManager.Trigger[] triggers;
	public Unit[][] tileUnits;
	public Terrain terrain;
	public WorldMap.Tile[][] tileTerrain;
	public Maps.StarterPlayer[] starterPlayer;
	public int maxPop;

	/**
	 * Read by isLockable and isPayable; constructors without an isLockableMap argument set it to
	 * true again explicitly.
	 */
	boolean isLockableMap = true;
	boolean isNonLockableButGemPayingMap = false;
	/**
	 * Only consulted by canBeMultiplayerMapIfCustomMap, where it lets a TMX-free map count as a
	 * multiplayer candidate.
	 */
	public boolean isPublishedOnDeviceDesignedMap = false;

	public MapIdent(String mapKey, Maps.EMapTypes mapType, String nameID, String niceName, int sizeRows, int sizeColumns, Maps.StarterPlayer[] starterPlayer) {
		this.fileName = nameID;
		this.niceName = niceName;
		this.sizeRows = sizeRows;
		this.sizeColumns = sizeColumns;
		this.starterPlayer = starterPlayer;
		this.mapType = mapType;
		this.flavourHtml = null;
		this.mapKey = mapKey;
		isLockableMap = true;
		terrain = new Terrain(sizeRows, sizeColumns);
		// A later MapIdent with the same mapKey replaces this entry. The flag is true only for FIX
		// maps, the same test isRandomMap uses, and every field is already set when the object is
		// published here.
		Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
	}

	public MapIdent(String mapKey, Maps.EMapTypes mapType, String nameID, String niceName, int sizeRows, int sizeColumns, Maps.StarterPlayer[] starterPlayer, EUnitGrants unitGrants, int[] groupsToGrant, int[] groupsToRevoke) {
		this.fileName = nameID;
		this.niceName = niceName;
		this.sizeRows = sizeRows;
		this.sizeColumns = sizeColumns;
		this.starterPlayer = starterPlayer;
		this.mapType = mapType;
		this.flavourHtml = null;
		this.mapKey = mapKey;
		isLockableMap = true;
		// A null unitGrants is not equal to DEFAULTS, so hasGrantToBuildable then grants units
		// only through groupsToGrant.
		this.unitGrants = unitGrants;
		this.groupsToGrant = groupsToGrant;
		this.groupsToRevoke = groupsToRevoke;
		terrain = new Terrain(sizeRows, sizeColumns);
		Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
	}

	public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String nameID, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, Maps.StarterPlayer[] starterPlayer) {
		this.fileName = nameID;
		this.niceName = niceName;
		this.sizeRows = sizeRows;
		this.sizeColumns = sizeColumns;
		this.starterPlayer = starterPlayer;
		this.flavourHtml = flavourHtml;
		this.mapType = mapType;
		this.mapKey = mapKey;
		this.maxTurnsFor2Star = maxTurnsFor2Star;
		this.maxTurnsFor3Star = maxTurnsFor3Star;
		isLockableMap = true;
		terrain = new Terrain(sizeRows, sizeColumns);
		Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
	}

	public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String nameID, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, Maps.StarterPlayer[] starterPlayer, boolean isLockableMap) {
		this.fileName = nameID;
		this.niceName = niceName;
		this.sizeRows = sizeRows;
		this.sizeColumns = sizeColumns;
		this.starterPlayer = starterPlayer;
		this.flavourHtml = flavourHtml;
		this.mapType = mapType;
		this.mapKey = mapKey;
		this.maxTurnsFor2Star = maxTurnsFor2Star;
		this.maxTurnsFor3Star = maxTurnsFor3Star;
		this.isLockableMap = isLockableMap;
		terrain = new Terrain(sizeRows, sizeColumns);
		Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
	}

	public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String nameID, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, Maps.StarterPlayer[] starterPlayer, boolean isLockableMap, boolean isNonLockableButGemPayingMap) {
		this.fileName = nameID;
		this.niceName = niceName;
		this.sizeRows = sizeRows;
		this.sizeColumns = sizeColumns;
		this.starterPlayer = starterPlayer;
		this.flavourHtml = flavourHtml;
		this.mapType = mapType;
		this.mapKey = mapKey;
		this.maxTurnsFor2Star = maxTurnsFor2Star;
		this.maxTurnsFor3Star = maxTurnsFor3Star;
		this.isLockableMap = isLockableMap;
		this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
		terrain = new Terrain(sizeRows, sizeColumns);
		Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
	}

	public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String nameID, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, Maps.StarterPlayer[] starterPlayer, boolean isLockableMap, boolean isNonLockableButGemPayingMap, WorldMap.EMapVisibility mapVisiblity, WorldMap.EMapUpgrades mapUpgrades, WorldMap.EMapTechs mapTechs) {
		this.fileName = nameID;
		this.niceName = niceName;
		this.sizeRows = sizeRows;
		this.sizeColumns = sizeColumns;
		this.starterPlayer = starterPlayer;
		this.flavourHtml = flavourHtml;
		this.mapType = mapType;
		this.mapKey = mapKey;
		this.maxTurnsFor2Star = maxTurnsFor2Star;
		this.maxTurnsFor3Star = maxTurnsFor3Star;
		this.isLockableMap = isLockableMap;
		this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
		// Null arguments keep the field defaults REVEALED, MANY and NO, because field initializers
		// run before this body.
		if(mapVisiblity != null) this.mapVisiblity = mapVisiblity;
		if(mapUpgrades != null) this.mapUpgrades = mapUpgrades;
		if(mapTechs != null) this.mapTechs = mapTechs;
		terrain = new Terrain(sizeRows, sizeColumns);
		Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
	}

	public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String nameID, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, Maps.StarterPlayer[] starterPlayer, boolean isLockableMap, boolean isNonLockableButGemPayingMap, WorldMap.EMapVisibility mapVisiblity, WorldMap.EMapUpgrades mapUpgrades, WorldMap.EMapTechs mapTechs, EUnitGrants unitGrants, int[] groupsToGrant, int[] groupsToRevoke) {
		this.fileName = nameID;
		this.niceName = niceName;
		this.sizeRows = sizeRows;
		this.sizeColumns = sizeColumns;
		this.starterPlayer = starterPlayer;
		this.flavourHtml = flavourHtml;
		this.mapType = mapType;
		this.mapKey = mapKey;
		this.maxTurnsFor2Star = maxTurnsFor2Star;
		this.maxTurnsFor3Star = maxTurnsFor3Star;
		this.isLockableMap = isLockableMap;
		this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
		if(mapVisiblity != null) this.mapVisiblity = mapVisiblity;
		if(mapUpgrades != null) this.mapUpgrades = mapUpgrades;
		if(mapTechs != null) this.mapTechs = mapTechs;
		this.unitGrants = unitGrants;
		this.groupsToGrant = groupsToGrant;
		this.groupsToRevoke = groupsToRevoke;
		terrain = new Terrain(sizeRows, sizeColumns);
		Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
	}
	
	public static void addDirectoryMapsToList(MapList mapList, String dir){
		// If dir has no cached entry, temp is null and the loop throws NullPointerException.
		// Entries are appended in HashMap iteration order, which is not fixed.
		HashMap<String, MapIdentLazy> temp = Maps.cachedDirectories.get(dir);
		MapIdentLazy mi;
		for(String key: temp.keySet()){
			mi = temp.get(key);
			mapList.mapNamesArr.add(mi);
		}
	}
	
	public static void addMapCampaign(final AssetManager assetManager, MapList l, String internalMapID, boolean isLockedMap, boolean isNonLockableButGemPayingMap){
		MapIdentLazy mi = getMapIdentFromFileForCampaignMap(assetManager, internalMapID, isLockedMap, isNonLockableButGemPayingMap);
		l.mapNamesArr.add(mi);
	}

	public static void addMapCampaign(final AssetManager assetManager, MapList l, String internalMapID, String niceName, boolean isLockedMap, boolean isNonLockableButGemPayingMap){
		// An empty niceName falls back to C_CUSTOM_MAP_PREFIX followed by internalMapID, the same
		// default the shorter overload uses.
		MapIdentLazy mi = getMapIdentFromFileForCampaignMap(assetManager, internalMapID, ZTSPacket.isStrEmpty(niceName) ? Maps.C_CUSTOM_MAP_PREFIX + internalMapID : niceName, isLockedMap, isNonLockableButGemPayingMap);
		l.mapNamesArr.add(mi);
	}
	
	public static void addMapRandom(final AssetManager assetManager, MapList l, String internalMapID){
		addMapRandom(assetManager, l, internalMapID, false);
	}
	
	/**
	 * With b true the entry is still looked up, stamped and registered in Maps.maps, but it is not
	 * added to the list.
	 */
	public static void addMapRandom(final AssetManager assetManager, MapList l, String internalMapID, boolean b){
		MapIdentLazy mi = getMapIdentFromFileForRandomMap(assetManager, internalMapID);		
		if(b == false) l.mapNamesArr.add(mi);
	}
	
	public static void loadMapIdentFromDirectory(final AssetManager assetManager, String dir, boolean isAdd) {
	}

	/**
	 * The entry comes from the Maps cache and is modified in place, so every holder of that
	 * MapIdentLazy sees the new name, flags and CAMPAIGN type. niceName also becomes the registry
	 * key, so two maps given the same display name overwrite each other in Maps.maps.
	 */
	public static MapIdentLazy getMapIdentFromFileForCampaignMap(final AssetManager assetManager, String internalMapID, String niceName, String dir, boolean isLockedMap, boolean isNonLockableButGemPayingMap){
		//from cache-------------------------
		MapIdentLazy mi = Maps.getCachedFileMapIdent(internalMapID, dir);

		//mapKey---------------
		mi.addUpdateAttributes(new MapIdentLazy.UpdateAttributes(niceName, niceName, true, isLockedMap, isNonLockableButGemPayingMap, Maps.EMapTypes.CAMPAIGN));
		Maps.maps.put(niceName, mi);
		return mi;
	}
	
	public static MapIdentLazy getMapIdentFromFileForCampaignMap(final AssetManager assetManager, String internalMapID, String niceName, boolean isLockedMap, boolean isNonLockableButGemPayingMap){
		return getMapIdentFromFileForCampaignMap(assetManager, internalMapID, niceName, "tmx_free_campaign_maps/", isLockedMap, isNonLockableButGemPayingMap);
	}
	
	/**
	 * For example, internalMapID "a1" gets the name and registry key C_CUSTOM_MAP_PREFIX + "a1"
	 * and is looked up in the free campaign directory.
	 */
	public static MapIdentLazy getMapIdentFromFileForCampaignMap(final AssetManager assetManager, String internalMapID, boolean isLockedMap, boolean isNonLockableButGemPayingMap){
		return getMapIdentFromFileForCampaignMap(assetManager, internalMapID, Maps.C_CUSTOM_MAP_PREFIX+internalMapID, "tmx_free_campaign_maps/", isLockedMap, isNonLockableButGemPayingMap);
	}

	public static MapIdentLazy getMapIdentFromFileForRandomMap(final AssetManager assetManager, String internalMapID){
		return getMapIdentFromFileForRandomMap(assetManager, internalMapID, Maps.C_CUSTOM_MAP_PREFIX+internalMapID, "tmx_free_random_maps/");
	}

	public static MapIdentLazy getMapIdentFromFileForRandomMap(final AssetManager assetManager, String internalMapID, String niceName){
		return getMapIdentFromFileForRandomMap(assetManager, internalMapID, niceName, "tmx_free_random_maps/");
	}
	
	/**
	 * Works like the campaign version, but no lock or payment flags and no map type are passed to
	 * UpdateAttributes.
	 */
	public static MapIdentLazy getMapIdentFromFileForRandomMap(final AssetManager assetManager, String internalMapID, String niceName, String dir){
		//from cache-------------------------
		MapIdentLazy mi = Maps.getCachedFileMapIdent(internalMapID, dir);

		//mapKey---------------
		mi.addUpdateAttributes(new MapIdentLazy.UpdateAttributes(niceName, niceName, true));
		Maps.maps.put(niceName, mi);
		return mi;
	}

	public boolean canBeMultiplayerMapIfCustomMap(){
		// This is false only for a TMX-free map that is not a published on-device design; any
		// other key gives true.
		return (Maps.isTMXFreeMapID(mapKey) && isPublishedOnDeviceDesignedMap) || !Maps.isTMXFreeMapID(mapKey);
	}
	
	public MapIdent cloneMe(){
		Gson gson1 = new Gson();
		// Deep copy through a JSON round trip, so nested arrays and objects are new instances.
		// Gson does not run the constructors, so the copy is not registered in Maps.maps.
		return gson1.fromJson(gson1.toJson(this), MapIdent.class);
	}

	public String flavourHtmlText;
	public String getIntroText(Context context){
		// Text already set in flavourHtmlText wins. Otherwise the raw resource is read again on
		// every call, because the result is not stored.
		if(!ZTSPacket.isStrEmpty(flavourHtmlText)) return flavourHtmlText;
		if(flavourHtml != null) return ZTSPacket.Files.readRawTextFile(context, flavourHtml);
		return null;
	}

	EUnitGrants unitGrants = EUnitGrants.DEFAULTS;
	int[] groupsToGrant = null, groupsToRevoke = null;
	public Integer flavourHtml = null;
	public WorldMap.EMapVisibility mapVisiblity = WorldMap.EMapVisibility.REVEALED;
	public WorldMap.EMapUpgrades mapUpgrades = WorldMap.EMapUpgrades.MANY;
	public WorldMap.EMapTechs mapTechs = WorldMap.EMapTechs.NO;
	public boolean hasGrantToBuildable(int buildable){
		// granted by default unless the unit needs an explicit map grant
		boolean isDefaultAndNeedMapGrant = unitGrants == EUnitGrants.DEFAULTS && UnitSamples.getSample(buildable).isNeedMapGrant == false ? true : false,
				hasGrant = isDefaultAndNeedMapGrant;

		// Groups are checked only when the default grant did not apply; the first group that
		// contains the buildable grants it.
		if(isDefaultAndNeedMapGrant == false && groupsToGrant != null) for(int i: groupsToGrant) if(Const.isBuildableInGroup(buildable, i)) {hasGrant = true; break;}
		// Revocation overrides any grant, including the default one. For example, a unit that
		// needs no map grant under DEFAULTS but sits in a group listed in groupsToRevoke ends up
		// false.
		if(hasGrant == true && groupsToRevoke != null) for(int i: groupsToRevoke) if(Const.isBuildableInGroup(buildable, i)) {hasGrant = false; break;}
		return hasGrant;
	}

	public boolean hasIntroText() {return flavourHtml != null || !ZTSPacket.isStrEmpty(flavourHtmlText);}
	public void initTriggerObjectives() {
		if(triggers != null) for(TriggerManager.Trigger t: triggers) t.setOn(true);
	}

	public boolean isGameDeletableByUser(){
		return mapType != Maps.EMapTypes.CAMPAIGN && mapType != Maps.EMapTypes.TUTO;
	}
	
	public boolean isLockable(){
		// With Defines.DEV_DEBUG set, no map is lockable, whatever its flag.
		return isLockableMap && !Defines.DEV_DEBUG ;
	}

	public boolean isPayable(){
		// Only CAMPAIGN maps can be payable, and they must be lockable or marked gem-paying. The
		// DEV_DEBUG check in isLockable does not apply here.
		return (isLockableMap || isNonLockableButGemPayingMap) && mapType == Maps.EMapTypes.CAMPAIGN;
	}

	public boolean isRandomMap() {
		// FIX is the type treated as random, matching the flag the constructors pass to
		// MapIdentLazy.
		return mapType == Maps.EMapTypes.FIX;
	}
	
	public boolean isRandomMapBasedOnPlayers() {
		// True when no starter players were supplied, for example through the helpers that build
		// entries from cached files.
		return starterPlayer == null;
	}

	public void loadTriggersAndUnitsFromMapFile(Context context, String nameIDForMapFile) {
		// A null name falls back to mapKey. TMX-free IDs return at once and leave triggers,
		// tileUnits and terrain unchanged.
		nameIDForMapFile = nameIDForMapFile == null ? mapKey : nameIDForMapFile;
		if(Maps.isTMXFreeMapID(nameIDForMapFile)) return ;
		String mapFilePath = nameIDForMapFile + ".map";
		String zipFilePath = nameIDForMapFile + ".zip";
		final AssetManager assetManager = context.getAssets();
		if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "start");
		try {
			InputStream is = null;
			boolean isZipped = false;
			try{
				is = assetManager.open(Defines.pathTmx + zipFilePath);
				isZipped = true;
				if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "zipped version");
			}catch(final Exception e){
				// no zipped version, fall back to the plain map file
				if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "err:" + Log.getStackTraceString(e));
				is = assetManager.open(Defines.pathTmx + mapFilePath);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int c;
			try {
				while ((c = is.read()) != -1) bos.write(c);
				is.close();
			} catch (IOException e) {e.printStackTrace();}

			String mapJson = null;
			if(isZipped){
				if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "unzipping");
				mapJson = ZTSPacket.Zip.readZipStream(ZTSPacket.Zip.getZipInputStream(bos.toByteArray()));
				if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "unzipped isnull?:" + (mapJson == null));
			}else{
				if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "loding");
				// Decodes the bytes with the platform default charset.
				mapJson = bos.toString();
				if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "loaded - no zip");
			}

			Gson gson = new Gson();
			// If mapJson is null, Gson returns null and the next line throws. The outer catch then
			// absorbs it, so the fields stay as they were.
			MapIdent mi = gson.fromJson(mapJson, MapIdent.class);
			// Only triggers, units and terrain are taken from the file. Its name, size, flags and
			// grants are ignored, so the values set by the constructor stay.
			this.triggers = mi.triggers;
			this.tileUnits = mi.tileUnits;
			this.terrain = mi.terrain;
			if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "ready");
		}catch(final Exception e){
			if(Defines.isL()) Defines.logv("loadTriggersFromMapFile", "There is no mapfile here r:" + mapFilePath + " err:" + Log.getStackTraceString(e));
		}
	}

	public void setToNonLockNonGemPayingMap() {
		// Afterwards isLockable and isPayable both return false for this map.
		isLockableMap = false;
		isNonLockableButGemPayingMap = false;
	}
}
