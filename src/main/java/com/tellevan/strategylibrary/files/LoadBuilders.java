/*
 * Loads the builders JSON, in which each entry names a unit type and the unit types it can build,
 * and answers the reverse question of which unit types can build a given type.
 * loadBuildersFromJson must run before getBuildablesThisUnitTypeCanBuild, which reads
 * loadedBuilders and caches each answer in unitsCanBuildThese.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadBuilders {

    public class BuildersContainer {
        public ArrayList<BuilderDef> list;
    }

    public class BuilderDef {
        public String unitIdString;

        int unitID = 0;

        public int getUnitTypeID() {
            // 0 doubles as the not-yet-translated mark, so the lookup happens on the first call; a
            // result of -1 is kept and returned from then on.
            if (unitID == 0)
                unitID = Unit.translateUnit(unitIdString);
            return unitID;
        }

        public Unit.UnitList trnBuilders; // json

        /**
         * transient keeps Gson from reading this field; loadBuildersFromJson fills it from
         * trnBuilders.
         */
        public transient int builders[]; // runtime

    }

    public static BuildersContainer loadedBuilders;

    public static void loadBuildersFromJson() {
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();

        String jsonAsText = FileManager.readAssetTextFile(assetManager, Defines.fileBuilders);
        if (jsonAsText != null) {
            loadedBuilders = null;
            try {
                loadedBuilders = gson.fromJson(jsonAsText, BuildersContainer.class);
            } catch (Exception x) {
                // Unlike the other loaders, a parse failure here throws instead of recording a
                // message.
                throw new RuntimeException("BuildersContainer Json ERROR:" + Defines.fileBuilders + " x:" + Log.getStackTraceString(x) + ":" + jsonAsText);
            }

            if (loadedBuilders != null && loadedBuilders.list != null) {
                for (BuilderDef bd : loadedBuilders.list) {
                    if (bd != null) {
                        bd.builders = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(bd.trnBuilders, "trnBuilders", bd.unitIdString);
                    }
                }

            }


        }
    }

    public static HashMap<Integer, ArrayList<Integer>> unitsCanBuildThese = new HashMap<Integer, ArrayList<Integer>>();

    public static ArrayList<Integer> getBuildablesThisUnitTypeCanBuild(int unitTypeID) {

        // Example: if the entries for unit types 5 and 9 both list 3 among their builders, the
        // call for 3 returns [5, 9] and stores it, and later calls return that same list object.
        if (unitsCanBuildThese.containsKey(unitTypeID) == false) {
            // miután ez CACHE lesz feltöltve, bárki tud belenyúlni így a kiolvasás nem a legjobb

            ArrayList<Integer> builders = new ArrayList<Integer>();
            for (BuilderDef bd : loadedBuilders.list) {
                if (bd == null || bd.builders == null) continue;
                if (ZTSPacket.arrayFind(bd.builders, unitTypeID) > -1) {
                    builders.add(bd.getUnitTypeID());
                }
            }

            unitsCanBuildThese.put(unitTypeID, builders);


        }

        return unitsCanBuildThese.get(unitTypeID);

    }

}
