/*
 * Reads the build-list JSON asset with Gson and turns its unit, race and terrain names into
 * numeric ids, which it publishes through static fields of Unit. loadBuildList drives the
 * sequence. It clears the shared throwLoadBuildListException collector, parses the text, then runs
 * loadAllBuildLists, loadTechLines, loadOtherSettings and loadBuildTargets in that order. A lookup
 * failure does not stop loading; it is appended to the collector as text for callers to inspect
 * afterwards. loadTechLines also writes upgrade and requirement links straight into the
 * UnitSamples unit objects.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

public class LoadBuildables {

    /**
     * One JSON tech line, read by loadTechLines as a start unit followed by tech/unit pairs and
     * emptied while it is read.
     */
    public static class TechLine {
        /**
         *
         * <p/>
         * "techLines": [], : creates dependancies in the unit samples
         */

        ArrayList<String> line;

    }

    /**
     * Szövegből unit id-vá fordító
     */

    private static int getSafeUnit(String xx) {
        // Returns Unit.translateUnit's result unchanged, -1 included, and only adds a message on
        // -1, so callers must still check the result and stop themselves.
        int s = Unit.translateUnit(xx);
        if (s == -1)
            throwLoadBuildListException.append("loadBuildList load: TechLine name string not found: " + xx + "\n");

        return s;
    }

    /**
     * A szöveges hivatkozásokat id-vá fordítja
     */

    public static BuildLists loadAllBuildLists(BuildLists lrt) {

        // Normalizálás

        // BuildList
        int row = 0;
        // All three name arrays must be non-null, because their lengths size the results. A name
        // that does not translate leaves its slot at the int default 0 and still advances row, so
        // positions keep lining up with the JSON: ["A","x","B"] with x unknown gives [idA, 0,
        // idB].
        int[] loadedBuildOrders = new int[lrt.listBuild.length];
        for (String s : lrt.listBuild) {
            int k = Unit.translateUnit(s);
            if (k > -1)
                loadedBuildOrders[row] = k;
            else
                throwLoadBuildListException.append("loadBuildList load: BUILD requires name string not found: " + s + " row:" + row + "\n");
            row++;
        }


        //TechList
        row = 0;
        int[] loadedTechOrders2 = new int[lrt.listTech.length];
        for (String s2 : lrt.listTech) {
            int k2 = Unit.translateUnit(s2);
            if (k2 > -1)
                loadedTechOrders2[row] = k2;
            else
                throwLoadBuildListException.append("loadBuildList load: TECH requires name string not found: " + s2 + " row:" + row + "\n");
            row++;
        }


        // NOT BuildList
        row = 0;
        int[] loadedNotOrders3 = new int[lrt.listNotBuild.length];
        for (String s3 : lrt.listNotBuild) {
            int k3 = Unit.translateUnit(s3);
            if (k3 > -1)
                loadedNotOrders3[row] = k3;
            else
                throwLoadBuildListException.append("loadBuildList load: NOT BUILD requires: unit type not found: " + s3 + " row:" + row + "\n");
            row++;
        }

        // ÁTMENET : (mert a unit most hivatkozza)
        Unit.buildOrderUnitsLoaded = loadedBuildOrders;
        Unit.buildOrderTechsLoaded = loadedTechOrders2;
        Unit.buildNotOrderUnitsLoaded = loadedNotOrders3;

        return lrt;
    }

    /**
     * Shared message collector for every step in this class; loadBuildList clears it at the start
     * of each run, so it holds only that run's problems.
     */
    public static ThrowedExceptions throwLoadBuildListException = new ThrowedExceptions();

    /**
     * Építési listák, json-ból betöltve
     */

    public class BuildLists {
        /**
         * Raw names from JSON, which loadAllBuildLists maps to the matching Unit fields.
         */
        String listBuild[];
        String listTech[];
        String listNotBuild[];

        /**
         * Each TechLine here is consumed by loadTechLines.
         */
        ArrayList<TechLine> techLines;
        /**
         * Completed in place by loadBuildTargets and then handed to Unit.buildTargets.
         */
        BuildTarget buildTargets[];

        OtherSettings otherSettings;


    }

    public class BuildTarget {
        /**
         * The trn strings come from JSON; loadBuildTargets translates trnRace and trnTerrain into
         * race and terrain, which stay null when the string is absent.
         */
        String trnRace;
        String productionRole;
        String trnTerrain;

        // normalizalt
        private BuildPrior buildPriors[];
        private Integer race;
        private Integer terrain;

        public BuildPrior[] getBuildPriors() {
            return buildPriors;
        }

        public Integer getRace() {
            return race;
        }

        public Integer getTerrain() {
            return terrain;
        }

        public boolean isProductionRole(String csek) {
            return ZTSPacket.cmpString(productionRole, csek);

        }

        public boolean isRaceFit(int raceID) {
            // A null race means the target fits any race. A race name that failed to translate is
            // stored as -1, so such a target matches only raceID -1. The Integer is unboxed here,
            // so the values are compared numerically.
            if (getRace() == null || getRace() == raceID) {
                return true;
            }

            return false;
        }

        public void setBuildPriors(BuildPrior[] buildPriors) {
            this.buildPriors = buildPriors;
        }

        public void setRace(Integer race) {
            this.race = race;
        }

        public void setTerrain(Integer terrain) {
            this.terrain = terrain;
        }

    }

    public static class OtherSettings {
        /**
         * These values are used for any field the JSON omits, because Gson builds this static
         * class through its no-argument constructor.
         */
        public int enemyDistanceCalculationFewTurnsFar = 3;
        public int maxExplorers = 4;

    }

    public static class BuildPrior {
        Unit.UnitList unitList;
        /**
         * unitList is the JSON form; loadBuildTargets translates it into units, which is what
         * getUnits returns.
         */
        private int[] units; // to runtime unitid list
        private float weight;

        public int[] getUnits() {
            return units;
        }

        public float getWeight() {
            return weight;
        }

        public void setUnits(int[] units) {
            this.units = units;
        }

        public void setUnits(ArrayList<Integer> arr) {
            // Unboxes each element into a new array of the same size, so later changes to arr do
            // not reach units.
            units = new int[arr.size()];
            for (int i = 0; i < arr.size(); i++)
                units[i] = arr.get(i);
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }
    }

    /**
     * A json teletöltése és feltöltése
     * Létezik?
     * json hibás?
     *
     * A json-ban szereplő unitok id-ra fordítódnak
     */

    public static void loadBuildList() {
        // Clearing first keeps messages from earlier runs out of this run's report.
        throwLoadBuildListException.clear();

        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();

        String jso = FileManager.readAssetTextFile(assetManager, Defines.fileBuildLists);
        BuildLists lrt;
        // When the asset text is null, nothing is loaded and no message is recorded, and the Unit
        // fields stay as they were.
        if (jso != null) {

            try {
                lrt = gson.fromJson(jso, BuildLists.class);
            } catch (Exception x) {
                throwLoadBuildListException.append("fileBuildLists Json ERROR:" + Defines.fileBuildLists + " x:" + Log.getStackTraceString(x) + ":" + jso);
                // A parse failure records the stack trace with the raw text and returns before any
                // Unit field is touched.
                return;
            }

            // Each of the four steps reports its own failures, and none of them prevents the steps
            // after it from running.
            loadAllBuildLists(lrt);

            loadTechLines(lrt);

            loadOtherSettings(lrt);

            loadBuildTargets(lrt);

        }


    }

    public static void loadBuildTargets(BuildLists lists) {

        // játék-objektumként feltöltés
        if (lists.buildTargets != null) {

            // Failures for each target are reported with its productionRole so the message points
            // at the JSON entry; the target is kept even when one of its names fails.
            for (BuildTarget bt : lists.buildTargets) {

                // Race fordítás ha race-re vonatkozik ; ha nem akkor nem kerül beállításra, ezzel azt jelöli, hogy bármilyen race esetén használható ez a build order

                if (bt.trnRace != null) {

                    // An unknown race comes back as -1 and is stored, not left null, so that
                    // target stops being usable for any race.
                    bt.setRace(Races.translateRaceIDString(bt.trnRace));

                    if (bt.getRace() == -1)
                        throwLoadBuildListException.append("loadBuildList load:" + bt.productionRole + " buildtarget: race notfound: " + bt.trnRace + "\n");

                }

                // Terrain fordítás
                if (bt.trnTerrain != null) {

                    bt.setTerrain(Const.translateTerrainTypeIDString(bt.trnTerrain));

                    if (bt.getTerrain() == -1)
                        throwLoadBuildListException.append("loadBuildList load:" + bt.productionRole + " buildtarget: terrain notfound: " + bt.trnTerrain + "\n");


                }

                if (bt.getBuildPriors() != null) {

                    // Építési prioritások beállítása - Unit id-k átfordítása
                    for (BuildPrior bp : bt.getBuildPriors()) {

                        // A prior without unitList is reported and keeps units null.
                        if (bp.unitList != null) {

                            // a neveket id-vá fordítja, a plusz flageknek megfelelően hozzáadja a több unittípusokat
                            bp.setUnits(LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(bp.unitList, "loadBuildList load:" + bt.productionRole, "unitlist"));


                        } else
                            throwLoadBuildListException.append("loadBuildList load:" + bt.productionRole + " NO UNIT list? \n");


                    }

                } else
                    throwLoadBuildListException.append("loadBuildList load:" + bt.productionRole + " NO BUILDPRIOR list? \n");

            }

        }

        // Assigned even when buildTargets is null, so a missing section clears any earlier
        // targets.
        Unit.buildTargets = lists.buildTargets;

    }

    public static void loadOtherSettings(BuildLists lrt) {

        // When the section is missing, Unit.otherSettings is left as it was.
        if (lrt.otherSettings == null) {
            throwLoadBuildListException.append("fileBuildLists Json ERROR: there is no otherSettings set");

        } else
            Unit.otherSettings = lrt.otherSettings;
    }

    /**
     * A TechLine-okból beállítja a unitok upgrade és requirement kapcsolatait
     */

    private static void loadTechLines(BuildLists lrt) {
        // Each line must hold 1 + 2n names: a start unit, then tech/unit pairs. Items are removed
        // from the front as they are read, so the parsed list is empty afterwards.
        if (lrt.techLines != null && lrt.techLines.size() > 0) {

            for (TechLine t : lrt.techLines) {

                if (t == null) continue;
                ArrayList<String> line = t.line;
                // Fewer than three items cannot hold even one tech/unit pair, so the line is
                // reported and skipped while later lines still load.
                if (line == null || line.size() <= 2) {
                    throwLoadBuildListException.append("fileBuildLists Json ERROR: TechLine is minimum 3 items long");
                } else {

                    // -1 marks that no tech has been read yet. Only that first pass also reads the
                    // starting unit.
                    int prevTechType = -1; // első unitTypeId azelőtt nem volt
                    int prevUnitType = 0;

                    // Trace for [A, T1, B, T2, C]. Pass one reads A, T1 and B: T1 revokes A, B's
                    // ancestor is A, and B requires T1. Pass two reads T2 and C: T2 revokes B, C's
                    // ancestor is B, C requires T2, and T2 requires T1.
                    while (line.size() > 0) {
                        // 0 -> |1 -> 10 -> 2 -> 20 -> 3

                        try {

                            if (prevTechType == -1) {
                                String startUnitName = line.remove(0);
                                prevUnitType = getSafeUnit(startUnitName);
                                if (prevUnitType == -1) {
                                    throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + startUnitName + " is not an existing unitTypeId");
                                    // getSafeUnit has already logged this name, so an unknown name
                                    // yields two messages; the return abandons this line and every
                                    // later line.
                                    return;
                                }
                            }

                            String techName = line.remove(0);
                            int techType = getSafeUnit(techName);
                            if (techType == -1) {
                                throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + techName + " is not an existing unitTypeId");
                                return;
                            } else {

                                String unitName = line.remove(0);
                                int unitType = getSafeUnit(unitName);
                                if (unitType == -1) {
                                    throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + unitName + " is not an existing unitTypeId");
                                    return;
                                }

                                // upgrade meghatározása

                                Unit prevUnit = UnitSamples.getSample(prevUnitType);
                                Unit upgradedUnit = UnitSamples.getSample(unitType);

                                // a korábbi unitot a tech visszavonja
                                int[] rv = new int[1];
                                rv[0] = techType;
                                // revokerTechs is replaced, not extended, so a unit that appears
                                // in several lines keeps only the tech from the last one
                                // processed.
                                prevUnit.revokerTechs = rv;


                                upgradedUnit.upgradeAncestor = prevUnitType;

                                // Öröklési lánc -
                                loadTechLinesSafeAddRequirement(upgradedUnit, techType);

                                // upgrade novekedes

                                if (prevTechType > -1) {
                                    // Chains the techs, so each later tech in a line requires the
                                    // one before it.
                                    loadTechLinesSafeAddRequirement(UnitSamples.getSample(techType), prevTechType);
                                }

                                prevTechType = techType;

                                prevUnitType = unitType;
                            }
                        } catch (IndexOutOfBoundsException x) {
                            // An even-length line such as [A, T1, B, T2] fails at the missing unit
                            // after T2. The links already written for A and B remain, and no
                            // further lines are processed.
                            throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine invalid number of items 1 + n * 2 items needed");
                            return;
                        }
                    }
                }
            }

        }
    }

    private static void loadTechLinesSafeAddRequirement(Unit r, int tek) {
        // An empty list is replaced by a new one, just as a null is; the contains check keeps
        // duplicates out when several lines name the same requirement.
        if (r.requires == null || r.requires.size() == 0)
            r.requires = new ArrayList<Integer>();
        if (!r.requires.contains(tek))
            r.requires.add(tek);
    }

}
