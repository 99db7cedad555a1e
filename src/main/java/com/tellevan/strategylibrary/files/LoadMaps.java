/*
 * Builds the game's map lists in two stages. loadMapsFromJson reads the maps asset into
 * MapsListLoad and merges groups that continue another group. It then creates a MapList in
 * Maps.mapLists for each remaining group, fills it through loadToMaplist, resolves
 * requiredListName links in loadMapUpdateIDs and hands gameTemplates to TemplatesManager.
 * loadMapsUserCreated resets the custom and market lists, and loadMapsUserInner places one map
 * from a holder into the fix or custom list through addToMapList. addToMapList keeps a list's name
 * array and the global Maps.maps registry in step. The json and user loaders collect problems in
 * the two static ThrowedExceptions, while loadMapsUserInner throws instead.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.map.GameTemplates;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.MapList;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.TemplatesManager;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

/**	Loads the map lists from the json asset and the user created map lists, and adds maps to map lists
 * */
public class LoadMaps {
	
	/** Exception messages accumulate here */
    public static ThrowedExceptions throwLoadMapsException = new ThrowedExceptions();
    /** Exception messages accumulate here */
    public static ThrowedExceptions throwLoadUserMaps = new ThrowedExceptions();

    /**
     * Registers a map in two places: the list's mapNamesArr, only when Maps.isMapInList reports it
     * absent, and the global Maps.maps keyed by mapKey. Each place gets its own MapIdentLazy
     * wrapper. With overWriteIfExists false an existing global entry is kept, and with true it is
     * replaced by the new one.
     */
    static void addToMapList(Context context, MapIdent mapident, MapList maplist, boolean overWriteIfExists, boolean isFix) {
    	if (Defines.isL()) Log.v("addToMapList", "is map there?:" + mapident.mapKey + " ismapinlist:"+Maps.isMapInList(context, mapident.mapKey, maplist.mapListID) + " mapsget is null?:"+ (Maps.maps.get(mapident.mapKey)==null));
        if (!Maps.isMapInList(context, mapident.mapKey, maplist.mapListID)) {
            if (Defines.isL()) Defines.logv("addToMapList", "adding to names:" + mapident.mapKey);
            maplist.mapNamesArr.add(new MapIdentLazy(mapident, isFix));
        }
        // Removing first lets the following null check cover both the new-key case and the
        // overwrite case with a single put.
        if (Maps.maps.get(mapident.mapKey) != null) {
           	if (overWriteIfExists) Maps.maps.remove(mapident.mapKey);
        }
        if (Maps.maps.get(mapident.mapKey) == null) {
            if (Defines.isL()) Defines.logv("addToMapList", "adding to maps:" + mapident.mapKey);
            
            Maps.maps.put(mapident.mapKey, new MapIdentLazy(mapident, isFix));
        }
    }
    
    /**
     * Resolves requiredListName to a list ID, so it needs every group's groupID to be set already.
     * The first group whose listName matches wins, and its ID is stored on the requiring group's
     * MapList. Nothing happens when no group matches, when either ID is null, or when the
     * requiring list was never created, for example because its button was missing. Groups that
     * were merged away are null and so can be neither requirer nor target.
     */
    static void loadMapUpdateIDs(MapsListLoad mapsListLoad) {
    	for (MapsListLoadGroup mg : mapsListLoad.groups) {
    		if (mg == null) continue;
	    	if (mg.requiredListName != null) { //mg this requires the presence of another maplist
	    		Integer reqID = null;
	    		for (MapsListLoadGroup mg2 : mapsListLoad.groups) {
	    			if (mg2 == null) continue;
	    			if (ZTSPacket.cmpString(mg2.listName, mg.requiredListName)) {
	    				reqID = mg2.groupID;
	    				break;
	    			}
	    		}
	    		if (reqID != null && mg.groupID != null) {
	    			MapList reqList = Maps.mapLists.get(mg.groupID);
	    			if (reqList != null) reqList.mapListIDRequired = reqID;
	    		}
	    	}
    	}
    }
    
    public static void loadMapsFromJson() {
        // Clearing first means the collected messages describe only this run.
        throwLoadMapsException.clear();
        // An existing collection is kept, so lists put there before this call remain alongside the
        // new ones.
        if (Maps.mapLists == null) Maps.mapLists = new SparseArrayToGson<MapList>();
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
        MapsListLoad mapsListLoad = null;
        
        String json = FileManager.readAssetTextFile(assetManager, Defines.fileMaps);
        // A null result from readAssetTextFile ends loading without recording any message.
        if (json == null) return;
        try {
        mapsListLoad = gson.fromJson(json, MapsListLoad.class);
        } catch(Exception x) {throwLoadMapsException.append("loadMapsFromJson json Error: "+Log.getStackTraceString(x)+":"+json);return;}
        		if (mapsListLoad == null) {throwLoadMapsException.append("loadMapsFromJson there is no mapsListLoad defined:"+FileManager.getModDir()+"/"+Defines.fileMaps+"X");return;}
        			if (mapsListLoad.groups == null) {throwLoadMapsException.append("loadMapsFromJson there is no mapsListLoad.groups defined: "+json);return;}
        		
        // groups continuing another list are merged into it and removed
        int mlnr = 0;
        // Merging runs before any MapList is created, so a list receives the items of every group
        // that continues it. Example: group B with continuesThisListName "A" makes A's items
        // become A's followed by B's, and B's slot in groups is set to null so the later loops
        // skip it.
        for (MapsListLoadGroup mlg1 : mapsListLoad.groups) {
        	if (mlg1 != null && !ZTSPacket.isStrEmpty(mlg1.continuesThisListName)) {
	        	MapsListLoadGroup mlg2 = null;
	        	for (MapsListLoadGroup comppareTomlg : mapsListLoad.groups) {
	        		if (comppareTomlg == null) continue;
	        		// There is no break, so when several groups share the listName the last one in
	        		// the array receives the items.
	        		if (ZTSPacket.cmpString(comppareTomlg.listName, mlg1.continuesThisListName)) {
	        			mlg2 = comppareTomlg;
	        		}
	        	}
	        	if (mlg2 != null) {
	        		ArrayList<MapsListLoadItem> arr = new ArrayList<MapsListLoadItem>();
	        		for (MapsListLoadItem mli : mlg2.items) arr.add(mli);
	        		for (MapsListLoadItem mli : mlg1.items) arr.add(mli);
	        		// toArray reuses mlg2.items only when it is long enough; otherwise it returns
	        		// a new array of the merged length, which is stored.
	        		mlg2.items = arr.toArray(mlg2.items);
	        	} else {
	        		throwLoadMapsException.append("loadMapsFromJson continuesThisListName notfound: "+mlg1.continuesThisListName+" in "+mlg1.buttonName);
	        	}
	        	// The continuing group is dropped even when its target was not found, so its items
	        	// are then not loaded at all.
	        	mapsListLoad.groups[mlnr] = null;
        	}
        	// mlnr follows the index of mlg1 so that the right slot can be nulled.
        	mlnr++;
        }
        // Automatic list IDs start at 10000. The counter only advances after loadToMaplist returns
        // normally, so groups without a groupID get 10000, 10001 and so on in order of successful
        // loads. Groups with an explicit groupID do not consume a value.
        int counter = 10000;
        for (MapsListLoadGroup mlg : mapsListLoad.groups) {
        	if (mlg == null) continue;
            // getIdentifier returns 0 when no id resource has that name.
            int id = ZTSApplication.getContext().getResources().getIdentifier(mlg.buttonName, "id", ZTSApplication.getContext().getPackageName());
            int listID;
            // Only FIX groups may lack a button; any other type without one is reported and
            // skipped, and no list is created for it.
            if (id == 0 && mlg.type != Maps.EMapTypes.FIX) {
            	throwLoadMapsException.append("loadMapsFromJson button ID notfound: "+mlg.buttonName);
            	continue;
            }
            
            if (mlg.groupID != null) listID = mlg.groupID;
            else {
            	listID = counter;
            	// Writing the chosen ID back lets loadMapUpdateIDs find lists that were numbered
            	// automatically.
            	mlg.groupID = listID;
            }
            
            MapList map = new MapList(listID, id, mlg.type);
            map.listNameTxtID = mlg.listNameTxtID;
            map.isLoadedFromJson = true;
            Maps.mapLists.append(listID, map);
            Log.e("MAPlist added", "List:"+listID+" type:"+mlg.type+" butt:"+mlg.buttonName);
            MapList maplist = Maps.mapLists.get(listID);
            if (maplist == null) {throwLoadMapsException.append("loadMapsFromJson maplist not found: "+listID);continue;}
            try {
            // An exception from one group is recorded and the loop moves on, so the other lists
            // still load; the list already added to Maps.mapLists stays, possibly partly filled.
            loadToMaplist(assetManager, mlg, maplist);
            counter++;
            } catch(Exception x) {throwLoadMapsException.append("loadMapsFromJson load to list: "+Log.getStackTraceString(x));continue;}
        }
        // Must run after the loop, once every created group has its final groupID.
        loadMapUpdateIDs(mapsListLoad);
        // The templates are replaced even with null when the json has no gameTemplates.
        TemplatesManager.gameTemplates = mapsListLoad.gameTemplates;
    }
    
    /**
     * Shape of the maps json as read by Gson: the groups array drives loading and gameTemplates is
     * passed on to TemplatesManager, while holderCategories is not read in this class.
     */
    public static class MapsListLoad {
        MapsListLoadGroup[] groups;
        MapListHolderCategory[] holderCategories;
        GameTemplates gameTemplates;
		public MapsListLoad(MapsListLoadGroup[] groups) {super();this.groups = groups;}
    }
    
    public class MapListHolderCategory {
    	public String ancHolderCategoryID;
    	public String holderCategoryID;
    	public String holderCategoryTxtID;
    }
    
    public static class MapsListLoadGroup {
    	/**
    	 * groupID is optional and is filled with an automatic ID during loading; listName is the
    	 * name that requiredListName and continuesThisListName of other groups refer to.
    	 */
    	String buttonName; String listNameTxtID; Maps.EMapTypes type; Integer groupID; MapsListLoadItem[]items; String requiredListName; String listName;
    	
    	String continuesThisListName;
    	
    	String holderCategoryID;
    	
    	String c;
    	
		public MapsListLoadGroup(String buttonName, Maps.EMapTypes eMapTypes, MapsListLoadItem[] items) {super();this.buttonName = buttonName;this.type = eMapTypes; this.items = items;}
    }
    public static class MapsListLoadItem {
    	String mapFileName; String mapKey; EPublishStatus publishStatus; ELockType locktype;
		public MapsListLoadItem(String file, ELockType lockType, EPublishStatus publishStatus) {super();this.mapFileName = file; this.mapKey = mapKey; this.locktype = lockType; this.publishStatus = publishStatus;}
    }
    /**
     * Adds every non-null item of the group to the list. FIX groups go through
     * MapIdent.addMapRandom with a hidden flag and ignore locktype. Other groups go through
     * MapIdent.addMapCampaign, whose two boolean arguments are false/false for NONE, false/true
     * for PAY and true/true for LOCK_PAY. An item with a null locktype in a non-FIX group adds
     * nothing.
     */
    static void loadToMaplist(AssetManager assetManager, MapsListLoadGroup group, MapList mapList) {
        for (MapsListLoadItem item : group.items) {
        	if (item == null) continue;
            if (group.type == Maps.EMapTypes.FIX) {
            	// A missing publishStatus counts as not hidden.
            	boolean isHidden = (item.publishStatus != null && item.publishStatus == EPublishStatus.HIDDEN);
            	MapIdent.addMapRandom(assetManager, mapList, item.mapFileName, isHidden);
            } else if (item.locktype == ELockType.NONE) {MapIdent.addMapCampaign(assetManager, mapList, item.mapFileName, item.mapKey, false, false);
            } else if (item.locktype == ELockType.PAY) {MapIdent.addMapCampaign(assetManager, mapList, item.mapFileName, item.mapKey, false, true);
            } else if (item.locktype == ELockType.LOCK_PAY) {MapIdent.addMapCampaign(assetManager, mapList, item.mapFileName, item.mapKey, true, true);
            }
        }
    }
    public enum ELockType {NONE, LOCK_PAY, PAY}
    public enum EPublishStatus {FULL,HIDDEN}
           
    
    /**	recreates the user created and market map lists */
    public synchronized static void loadMapsUserCreated(Context context, AccountDataHandler accDat) {
        Log.e("Load Time", "loadMapsUserCreated-start");
        throwLoadUserMaps.clear();
        try {
            // Both lists are deleted and recreated empty, so each call starts them from scratch.
            // Maps.mapLists must already exist, and any exception here, including one from a null
            // collection, ends up in throwLoadUserMaps instead of propagating.
            Maps.mapLists.delete(Maps.MAP_LIST_CUSTOM);
            Maps.mapLists.delete(Maps.MAP_LIST_MARKET_SKIRMISH);
            Maps.mapLists.put(Maps.MAP_LIST_CUSTOM, new MapList(Maps.MAP_LIST_CUSTOM, R.id.btCampaignCustom, Maps.EMapTypes.TUTO));
            // Only the market list gets Defines.IS_MARKET_ENABLED as an extra constructor
            // argument.
            Maps.mapLists.put(Maps.MAP_LIST_MARKET_SKIRMISH, new MapList(Maps.MAP_LIST_MARKET_SKIRMISH, R.id.btCampaignMarket, Maps.EMapTypes.TUTO, Defines.IS_MARKET_ENABLED));

            if (AccountFragment.getLoggedPlayerGlobalID(context) != null) {
                new Gson();
            }
        } catch(Exception x) {throwLoadUserMaps.append("Error loading user created maps:"+Log.getStackTraceString(x));}
        Log.e("Load Time", "loadMapsUserCreated-end");
    }

    /**	@param mapKey only used in log and error messages
     * adds the map of the holder to the fix (-100) or the user created (-101) map list*/
    public static void loadMapsUserInner(Context context, Gson gson, Object mapKey, MapIdentHolder mapIdentHolder, boolean isComm) {
        // Unlike the json loaders, this method throws on missing data and leaves reporting to the
        // caller.
        if (mapIdentHolder == null) throw new RuntimeException("No mapidentholder found, mapkey:"+mapKey);
        MapIdent mapIdent = mapIdentHolder.getMapIdent(gson, false);

        if (mapIdent == null) throw new RuntimeException("No mapident found, mapkey:" + mapKey);
        Log.e("MAPLOAD", "loadMapsUserInner: mapkey:" + mapKey);
        // Only FIX maps go to MAP_LIST_FIX; every other type goes to MAP_LIST_CUSTOM.
        boolean isFix = mapIdent.mapType == Maps.EMapTypes.FIX;
        MapList maplist = null;
        if (isFix) maplist = Maps.mapLists.get(Maps.MAP_LIST_FIX);
        else maplist = Maps.mapLists.get(Maps.MAP_LIST_CUSTOM);
        if (maplist == null) throw new RuntimeException("No maplist found" + mapIdent.mapType.toString());
        // Overwrite is always true here, so a reloaded user map replaces the entry with the same
        // key in Maps.maps.
        addToMapList(context, mapIdent, maplist, true,isFix);
    }
}
