/*
 * Reads the constants JSON with Gson and registers categories, category relations, terrain types
 * and terrain-pair types through CategoryHandler and Const. It then hands the terrain-effect
 * section to Const.terrainAffects. loadConstsFromJson processes the sections in a fixed order:
 * categories first, then the two relation sections, which look category names up through
 * CategoryHandler.getCat, then tile types and tile pairs. Failed name lookups are appended to the
 * shared throwLoadConstException collector, and loading continues. TerrainAffect.fillReferences
 * turns an effect entry's names into runtime id arrays.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

public class LoadConsts {

    public static class ConstsLoad {

        /**
         * Both relation lists map one category name to several target names; catModifierRels
         * becomes unit modifier relations and catAss becomes category assignments.
         */
        CategoryPairLoad[] catModifierRels;
        CategoryPairLoad[] catAss;

        CategoryLoad[] categories;

        TerrainTypeLoad[] tileTypes;
        TilePairLoad[] tilePairs;

        TerrainAffects terrainAffects;


    }

    public static class CategoryLoad {
        Integer id;
        String idString;
        ECategorySpecs specs[];
        Integer isDocAndOrder;

        public CategoryLoad(Integer id, String idString, Integer isDocAndOrder) {
            this.id = id;
            this.idString = idString;
            this.isDocAndOrder = isDocAndOrder;
        }

        public enum ECategorySpecs {
            SHOW_AS_FILTER,
            SHOW_AS_FILTER_N_OTHERS

        }

        String textureID;

        /**
         * Returns true when any stored spec equals any argument; a null specs array or an empty
         * argument list gives false.
         */
        public boolean hasSpec(ECategorySpecs... k) {
            if (specs == null) return false;
            for (ECategorySpecs ee : specs) {
                if (k != null && k.length > 0) {
                    for (ECategorySpecs f : k) {
                        if (ee == f) return true;

                    }
                }
            }
            return false;
        }


    }

    ;

    /**
     * Class Mutációs szabály
     */

    public static class CategoryPairLoad {
        String catIdString;
        String[] toCatIdStrings;

        public CategoryPairLoad(String catIdString, String[] toCatIdStrings) {
            this.catIdString = catIdString;
            this.toCatIdStrings = toCatIdStrings;
        }
    }

    public static class TerrainTypeLoad {
        Integer id;
        String idString;
        String jsonNaming;
        String rgb;
        WorldMap.ETileType tileType;
        Boolean isWater;

        public TerrainTypeLoad(Integer id, String idString, String jsonNaming, String rgb, WorldMap.ETileType tt, Boolean isWater) {
            this.id = id;
            this.idString = idString;
            this.jsonNaming = jsonNaming;
            this.rgb = rgb;
            tileType = tt;
            this.isWater = isWater;
        }


    }

    ;

    public static class TilePairLoad {

        Integer id;
        String idString;
        /**
         * The constructor does not set isWater; only JSON supplies it.
         */
        Boolean isWater;

        public TilePairLoad(Integer id, String idString, String[] toTileIdStrings) {
            this.id = id;
            this.idString = idString;
            this.toTileIdStrings = toTileIdStrings;
        }

        String[] toTileIdStrings;
    }

    public static class TerrainAffects {
        public ArrayList<TerrainAffect> affectList;

        public boolean hasTerrainAffects() {
            return affectList != null && affectList.size() > 0;
        }

        /**
         * Null entries are skipped, and each other entry translates its own names.
         */
        public void fillReferences() {

            if (affectList != null && affectList.size() > 0) {
                for (TerrainAffect ta : affectList) {
                    if (ta != null) {
                        ta.fillReferences();
                    }
                }
            }
        }

    }

    public static class TerrainAffect {
        public Unit.UnitList trnAffectedUnits;
        String terrainTypeIdStrings[];
        public String trnEffects[];
        public Unit.UnitList trnRequires;

        /**
         * Gson ignores these transient fields; only fillReferences fills them, from the JSON
         * fields above.
         */
        public transient int[] terrainTypeIds; // to runtime list
        public transient int affectedUnits[]; // to runtime array
        public transient int effects[]; // to runtime array
        public transient ArrayList<Integer> requires; // to runtime array

        public boolean hasAffectedUnitType(int e) {
            if (affectedUnits == null) return false;
            boolean gotIt = false;
            for (int f : affectedUnits) {
                if (f == e) gotIt = true;
            }
            return gotIt;
        }

        public boolean hasTerrainTypeID(int t) {
            if (terrainTypeIds == null) return false;
            boolean gotIt = false;
            for (int f : terrainTypeIds) {
                if (f == t) gotIt = true;
            }
            return gotIt;
        }

        public void fillReferences() {
            // Normalizálás

            // terrain types
            if (terrainTypeIdStrings != null) {
                // An unknown terrain name is stored as -1, and a null entry leaves the rest of the
                // array at 0, as getTerrainTypeIDsFromStrings does.
                terrainTypeIds = getTerrainTypeIDsFromStrings("TerrainAffect fillReferences", terrainTypeIdStrings);
            }

            if (terrainTypeIds == null || terrainTypeIds.length == 0) {
                throwLoadConstException.append("TerrainAffect definition does not contain terrainTypeIdStrings");

            } else {

                // The first terrain name only labels the messages below.
                String firstTerrainType = terrainTypeIdStrings[0];

                // trnEffects

                if (trnEffects != null) {
                    effects = LoadEffectDefs.translateTrnEffectsToArray(trnEffects, "TerrainAffects:trnEffects");
                }
                // Because the JSON field is cleared after translation, a second fillReferences
                // call keeps the existing effects instead of translating again. trnAffectedUnits
                // is cleared the same way below, but trnRequires is not.
                trnEffects = null;
                if (effects == null || effects.length == 0)
                    throwLoadConstException.append("TerrainAffect definition does not contain trnEffects :" + firstTerrainType);


                // affected units

                if (trnAffectedUnits != null) {
                    affectedUnits = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(trnAffectedUnits, "TerrainAffects:trnAffectedUnits", firstTerrainType);
                }

                // requires

                if (trnRequires != null) {
                    requires = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlistToArrayListNG(trnRequires, "TerrainAffects:trnRequires", firstTerrainType);
                }

                trnAffectedUnits = null;
                if (affectedUnits == null || affectedUnits.length == 0)
                    throwLoadConstException.append("TerrainAffect definition does not contain affectedUnits :" + firstTerrainType);


            }

        }

    }

    /**
     * Shared collector for every step in this file; loadConstsFromJson clears it, and
     * fillReferences also appends to it.
     */
    public static ThrowedExceptions throwLoadConstException = new ThrowedExceptions();

    /**
     * Enumeration idString korlátozásai miatt optionális a más id rendelés
     * Ha null, a konstants file sorrendjét veszi
     */

    public static void loadConstsFromJson() {

        // Clearing first keeps messages from earlier runs out of this run's report.
        throwLoadConstException.clear();

        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();

        // JSON betöltés

        String jsonText = FileManager.readAssetTextFile(assetManager, Defines.fileConstsDef);
        if (jsonText != null) {

            ConstsLoad lrt = null;
            try {
                lrt = gson.fromJson(jsonText, ConstsLoad.class);
            } catch (Exception x) {
                throwLoadConstException.append("Consts Json ERROR:" + Defines.fileConstsDef + " x:" + Log.getStackTraceString(x) + ":" + jsonText);
                // A parse failure records the trace with the raw text and returns before anything
                // is registered.
                return;
            }

            // ---------------- Categories --------------


            Log.e("filtercat", "cat start");


            if (lrt.categories != null) {
                // Categories without an explicit id are numbered from 100000 upward in file order,
                // so ids null, 5, null become 100000, 5, 100001. An entry skipped for containing
                // // uses up no number.
                int runningCatCount = 100000;
                for (CategoryLoad ul : lrt.categories) {
                    if (ul == null) continue;

                    // a kategóriákat ki lehet kommentelni
                    if (ul.idString.contains("//")) {
                        continue;
                    }

                    Integer catID = ul.id;
                    if (catID == null) {
                        catID = runningCatCount++;
                    }

                    // ADD CATEGORY
                    new CategoryHandler.Category(catID, ul.idString, 0, ul.specs, ul.textureID);

                }


            }

            if (lrt.catModifierRels != null) {
                // - Unit mutáció
                for (CategoryPairLoad ul : lrt.catModifierRels) {

                    // An unknown source name skips the whole entry; unknown target names are
                    // reported one by one, and only the found ones become relations.
                    int fromCat = CategoryHandler.getCat(ul.catIdString);
                    if (fromCat == -1) {
                        throwLoadConstException.append("Unitmodifier Category name not found: " + ul.catIdString);
                        continue;
                    }
                    for (String s : ul.toCatIdStrings) {
                        if (s == null) {
                            throwLoadConstException.append("Unitmodifier (to) Empty row - CHECK COMMAS!: ");
                            // A null target, which the message puts down to stray commas, stops
                            // the remaining targets of this entry.
                            break;
                        }
                        int tto = CategoryHandler.getCat(s);
                        if (tto == -1) {
                            throwLoadConstException.append("Unitmodifier Category (to) name not found: " + s);

                        } else {

                            Const.addUnitModifierRel(fromCat, tto);

                        }
                    }

                }
            }

            if (lrt.catAss != null) {

                for (CategoryPairLoad ul : lrt.catAss) {

                    int fromCat = CategoryHandler.getCat(ul.catIdString);
                    if (fromCat == -1) {
                        throwLoadConstException.append("CatAssignemnt Category name not found: " + ul.catIdString);
                        continue;
                    }
                    // The array is sized from all targets. After a break on a null target the
                    // remaining slots stay 0, and unknown names are stored as -1: ["a", null, "b"]
                    // gives [id of a, 0, 0].
                    int[] catIDS = new int[ul.toCatIdStrings.length];
                    int ij = 0;
                    for (String s : ul.toCatIdStrings) {

                        if (s == null) {
                            throwLoadConstException.append("CatAssignemnt (to) Empty row - CHECK COMMAS!: ");
                            break;
                        }
                        catIDS[ij] = CategoryHandler.getCat(s);
                        if (catIDS[ij] == -1) {
                            throwLoadConstException.append("CatAssignemnt (to) Category name not found: " + s);

                        }

                        ij++;

                    }
                    // The assignment is created even when some targets failed.
                    new CategoryHandler.CategoryAss(fromCat, null, catIDS);


                }

            }

            // ---------------- Geography terrain types --------------

            if (lrt.tileTypes != null) {
                for (TerrainTypeLoad ul : lrt.tileTypes) {

                    if (ul == null) continue;

                    // id must be present because it is unboxed with intValue, and rgb must be a
                    // color string that Color.parseColor accepts, since it throws
                    // IllegalArgumentException otherwise.
                    Const.TerrainType tt = Game.consts.new TerrainType(ul.id.intValue(), ul.idString, ul.jsonNaming, Color.parseColor(ul.rgb), ul.tileType);

                    // Only a true isWater is applied; false or absent leaves the TerrainType's own
                    // value.
                    if (ul.isWater != null && ul.isWater)
                        tt.isWater = true;


                }


            }


            if (lrt.tilePairs != null) {
                for (TilePairLoad ul : lrt.tilePairs) {

                    if (ul == null) continue;

                    // Unknown target names become -1 in tts and are reported.
                    int[] tts = getTerrainTypeIDsFromStrings("consts.tilePairs.toTileIdStrings", ul.toTileIdStrings);

                    Const.TerrainType tt = Game.consts.new TerrainType(ul.id.intValue(), ul.idString, tts);
                    // Unlike in tileTypes, a present isWater is copied whether it is true or
                    // false.
                    if (ul.isWater != null)
                        tt.isWater = ul.isWater;


                }
            }


            if (lrt.terrainAffects == null) {
                // An empty container keeps Const.terrainAffects non-null after a successful parse,
                // and hasTerrainAffects then returns false.
                lrt.terrainAffects = new TerrainAffects();
            }


            Const.terrainAffects = lrt.terrainAffects;

        }


    }


    public static int[] getTerrainTypeIDsFromStrings(String errType, String[] ss) {
        // TERRAIN TYPE
        int[] rez = new int[ss.length];
        // ss must be non-null. Unknown names give -1, and a null entry is reported and stops the
        // loop, leaving later slots at 0: ["a", null, "b"] gives [id of a, 0, 0].
        int q = 0;
        for (String s : ss) {
            if (s == null) {

                throwLoadConstException.append(errType + " Empty row - CHECK COMMAS!: ");

                break;
            } else {
                rez[q] = Const.translateTerrainTypeIDString(s);
                if (rez[q] == -1) {
                    throwLoadConstException.append(errType + " TileType name not found: " + s);

                }
            }
            q++;
        }

        return rez;

    }

}
