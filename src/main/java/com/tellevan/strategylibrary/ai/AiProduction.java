package com.tellevan.strategylibrary.ai;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;

/**
 * This class specifies what units to produce, to be able to fulfill certain tasks you have during the game.
 * The preferred data is read from buildlist.json.
 */
public class AiProduction {


    public static int getBridge(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "BASIC_TASK_BUILD_BRIDGE", givenUnit);
    }


    /**
     * Gets a builder type for the race of the given player.
     * If this player owns upgrades of that builder, the type of the highest level upgrade is taken.
     *
     * @param p the player to find a builder of
     * @return the type of the builder for that player, or -1 if none found
     */
    public static int getBuilder(Player p) {
        int iRet = getProducableUnitType(p.raceOfPlayer, false, "GET_BUILDER", null);
        if (iRet != -1) {
            // -1 is kept as is; any other type is swapped for the player's top owned upgrade.
            iRet = p.getTopLevelOwnedUpgradeOfUnit(iRet);
        }
        return iRet;
    }

    public static int getBuilder(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "GET_BUILDER", givenUnit);
    }

    public static int getConverter(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT", givenUnit);
    }

    public static int getDefaultProduction(Unit givenUnit) {
        int iRet;
        int race = givenUnit.getRace();
        iRet = getProducableUnitType(race, false, "DEFAULT_PRODUCTION", givenUnit);
        // Only if no land unit is found, a water unit is taken instead.
        if (iRet == -1) {
            //then we try to get even a water unit for the factory
            iRet = getProducableUnitType(race, true, "DEFAULT_PRODUCTION", givenUnit);
        }
        return iRet;
    }

    public static int getExplorer(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "TASK_EXPLORING", givenUnit);
    }

    public static int getFastTCOccupier(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "TASK_TC_OCCUPY_ENEMY", givenUnit);
    }

    public static int getFastestUnitRangeThatCanOccupy(Unit givenUnit, Unit occupyUnit) {
        int iRet = getProducableUnitType(occupyUnit.getRace(), false, "FASTEST_UNIT_THAT_CAN_OCCUPY", null);
        Log.e("PRODUNITS", "getFastestUnitRangeThatCanOccupy: " + iRet + "");
        // When no occupier type is found, a range of 5 is returned. The producing unit is not
        // used, so no producer filtering applies.
        if (iRet != -1) {
            iRet = UnitSamples.getSample(iRet).getMovementRange();
        } else {
            iRet = 5;
        }
        return iRet;
    }

    /**
     * get the most cheap offence unit you can produce
     *
     * @return type of unit
     */
    public static int getFieldAttackerCheap(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "FIELD_ATTACKER_CHEAP", givenUnit);
    }

    /**
     * get a healer you can produce
     *
     * @return type of unit
     */
    public static int getHealer(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "TASK_HEAL_UNIT", givenUnit);
    }

    public static int getMender(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "TASK_MEND_UNIT", givenUnit);
    }


    /**
     * here the building strategy is applied.
     * first get all producable units and remove those handled elsewhere (upgrades, tojas).
     * Then based on the situation filter them out and finally get a random from those most fit...
     *
     * @param race        the race to produce for
     * @param water       whether the build target's terrain must be water
     * @param tile        the tile the unit must be able to step on, or null
     * @param whatToBuild what are we looking for
     * @param givenUnit   the producing unit, or null
     * @return the unit type, or -1 if none found
     */
    private static int getProducableUnitType(int race, boolean water, WorldMap.Tile tile, String whatToBuild, Unit givenUnit) {

        ArrayList<LoadBuildables.BuildPrior> alAllowedPriors = new ArrayList<>();

        float totalWeight = 0;

        if (Unit.buildTargets == null) {
            //the file is not even read
            return -1;
        }

        ArrayList<Integer> alPossibleUnits = null;
        if (givenUnit != null) {
            if (givenUnit.isFactory || givenUnit.canBuild()) {
                alPossibleUnits = givenUnit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
                alPossibleUnits = getProducableUnitTypesFilteredBySingleFactoryRestriction(givenUnit, alPossibleUnits);
            }
        }

        boolean filterForUpgradeUnits = false;
        // Map restrictions and the upgrade-unit filter apply only to computer players; human
        // players keep their full list.
        if (givenUnit != null && givenUnit.getPlayer().isAiControlled()) {
            //next filter, based on map setting. we only validate for computer players.
            removeMapRestrictedUnits(alPossibleUnits, givenUnit);
            // True when the difficulty lacks USE_UPGRADE_UNITS, so units that need a shop item to
            // build are removed below.
            filterForUpgradeUnits = !AiDifficultyManager.hasAbility(givenUnit.getPlayer().controller, AiDifficulty.EAblility.USE_UPGRADE_UNITS);
        }

        removeTojasAndUpgradeUnits(alPossibleUnits, filterForUpgradeUnits);

        for (LoadBuildables.BuildTarget bt : Unit.buildTargets) {
            if (bt.isRaceFit(race) && bt.isProductionRole(whatToBuild)) {
                // A target without terrain fits both land and water. Otherwise the water flag of
                // its terrain must equal the requested one.
                if (bt.getTerrain() == null || Const.terrainTypes.get(bt.getTerrain()).isWater == water) {
                    //we found a buildlist. so far so good. but are there fit units?
                    for (LoadBuildables.BuildPrior bp : bt.getBuildPriors()) {
                        ArrayList<Integer> alBuildables = new ArrayList<>();
                        boolean fitInCandidates = true;
                        // A prior without units stops the whole selection with an exception
                        // instead of being skipped.
                        if (bp.getUnits() == null) {
                            //json is broken, throw
                            throw new RuntimeException("BuildPrior setting missing from buildlist.json: raceID:" + race + " isWater:" + water + " target: " + whatToBuild);
                        }
                        // With no producing unit, or one that is neither a factory nor able to
                        // build, alPossibleUnits stays null. Then every prior counts as fitting,
                        // alBuildables stays empty and the prior keeps its full unit list.
                        if (alPossibleUnits != null) {
                            fitInCandidates = false;
                            for (int i = 0; i < bp.getUnits().length; i++) {
                                int iUnitCand = bp.getUnits()[i];
                                if (alPossibleUnits.contains(iUnitCand)) {
                                    alBuildables.add(iUnitCand);
                                    fitInCandidates = true;
                                }
                            }
                            // No listed unit is buildable, so the player's top owned upgrade of
                            // each listed unit is tried instead. Only an upgrade that differs from
                            // the listed unit and is buildable is added.
                            if (!fitInCandidates) {
                                //no units fit, we should check upgrade
                                for (int i = 0; i < bp.getUnits().length; i++) {
                                    int iUnitCand = bp.getUnits()[i];
                                    // givenUnit is not null here, since alPossibleUnits is only
                                    // set when a producing unit was given.
                                    int iUnitCandUpgrade = givenUnit.getPlayer().getTopLevelOwnedUpgradeOfUnit(iUnitCand);
                                    if (iUnitCand != iUnitCandUpgrade) {
                                        //this upgrade is different to what we have
                                        if (alPossibleUnits.contains(iUnitCandUpgrade)) {
                                            //and it's buildable
                                            alBuildables.add(iUnitCandUpgrade);
                                        }
                                    }
                                }
                                if (alBuildables.size() > 0) {
                                    //upgrades of the listed units are buildable
                                    fitInCandidates = true;
                                }
                            }
                        }
                        if (fitInCandidates) {
                            if (tile != null) {
                                // Without producer filtering alBuildables is empty, so the step
                                // check starts from all units of the prior.
                                if (alBuildables.size() == 0) {
                                    for (int i : bp.getUnits()) {
                                        alBuildables.add(i);
                                    }
                                }
                                ArrayList<Integer> alThisLocationBuildables = new ArrayList<>();
                                for (int iUnitCand : alBuildables) {
                                    Unit uCand = UnitSamples.getSample(iUnitCand);
                                    if (uCand.canStepTileSafe(tile)) {
                                        alThisLocationBuildables.add(iUnitCand);
                                    }
                                }
                                // If no candidate can safely step on the tile, the whole prior is
                                // dropped.
                                if (alThisLocationBuildables.size() > 0) {
                                    fitInCandidates = true;
                                    alBuildables = alThisLocationBuildables;
                                } else {
                                    fitInCandidates = false;
                                }
                            }

                        }
                        if (fitInCandidates) {
                            // Only fitting priors add weight, so totalWeight always equals the sum
                            // over alAllowedPriors.
                            totalWeight += bp.getWeight();
                            if (alBuildables.size() > 0) {
                                //we filtered out our available units. we build a temporary filtered list now.
                                LoadBuildables.BuildPrior bpNew = new LoadBuildables.BuildPrior();
                                bpNew.setWeight(bp.getWeight());
                                bpNew.setUnits(alBuildables);
                                bp = bpNew;
                            }
                            alAllowedPriors.add(bp);
                        }
                    }
                }
            }
        }

        // Example: allowed weights 1 and 3 give totalWeight 4 and a threshold in [0, 4). A
        // threshold up to 1 picks group 0 (a 1 in 4 chance), anything above picks group 1. With no
        // allowed priors this gives -1.
        int iGroup = getWightedRandomGroupIndex(alAllowedPriors, totalWeight);
        return getRandomFromGroupList(givenUnit, alAllowedPriors, iGroup);
    }

    private static int getProducableUnitType(int race, boolean water, String whatToBuild, Unit givenUnit) {
        // Without a tile no step check is made.
        return getProducableUnitType(race, water, null, whatToBuild, givenUnit);
    }

    /**
     * remove the units marked as single AI factories that the player already has.
     *
     * @param givenUnit       the producing unit
     * @param alPossibleUnits the candidate unit types
     * @return a filtered copy, or the given list if nothing needed filtering
     */
    private static ArrayList<Integer> getProducableUnitTypesFilteredBySingleFactoryRestriction(Unit givenUnit, ArrayList<Integer> alPossibleUnits) {
        ArrayList<Integer> alPossibleUnitsAiFiltered = null;
        for (Integer iCand : alPossibleUnits) {
            Unit candSample = UnitSamples.getSample(iCand);
            if (candSample.hasSpecUnitAction(Unit.ESpecUnitAction.AI_FACTORY_SINGLE)) {
                //this thing here is a factory, that should only be built once
                //first we make a shallow copy -- if we need this at all
                boolean hasFactory = false;
                if (alPossibleUnitsAiFiltered == null) {
                    // The copy is made at most once, and only when a single-factory candidate
                    // turns up; the list passed in is never changed.
                    alPossibleUnitsAiFiltered = new ArrayList<Integer>(alPossibleUnits);
                }
                for (Unit uFac : givenUnit.map.getAllPlayerUnits(givenUnit.getPlayer(), 3)) {
                    if (uFac.type == iCand) {
                        hasFactory = true;
                        break;
                    }

                }
                if (hasFactory == true) {
                    int iInd = alPossibleUnitsAiFiltered.indexOf(iCand);
                    if (iInd < 0) {
                        throw new RuntimeException("Wrong removing from array, notforund 2");
                    }
                    // iInd is an int, so this removes by position. The copy starts with every
                    // entry of the original and each visit removes one entry, so a type listed
                    // twice is still found on its second visit.
                    alPossibleUnitsAiFiltered.remove(iInd);
                }
            }
        }
        // When no single-factory candidate was seen, the list passed in is returned itself.
        if (alPossibleUnitsAiFiltered != null) {
            alPossibleUnits = alPossibleUnitsAiFiltered;
        }
        return alPossibleUnits;
    }

    /**
     * get the buildlist of an goal/target, unfiltered. meaning no exclusion, no upgrade-only building...
     * see json for details
     *
     * @param race        the race to look for
     * @param whatToBuild the production role
     * @return all unit types listed for that race and role
     */
    public static ArrayList<Integer> getProducableUnitTypesUnfiltered(int race, String whatToBuild) {
        ArrayList<Integer> alUnfilteredUnits = new ArrayList<>();
        for (LoadBuildables.BuildTarget bt : Unit.buildTargets) {
            if (bt.isRaceFit(race) && bt.isProductionRole(whatToBuild)) {
                for (LoadBuildables.BuildPrior bp : bt.getBuildPriors()) {
                    // Units from all priors are added in order, and duplicates are kept.
                    alUnfilteredUnits.addAll(Tools.arrayToArrayList(bp.getUnits()));
                }
            }
        }
        return alUnfilteredUnits;
    }

    public static int getProductionBestForArmy(Unit givenUnit) {

        //count the army units per type
        SparseIntArrayToGson sparseIntArrayToGson = new SparseIntArrayToGson();
        for (Unit u : givenUnit.map.getAllPlayerUnits(givenUnit.getPlayer(), 1)) {
            // Types not yet counted start at 0.
            int iCount = sparseIntArrayToGson.get(u.type, 0) + 1;
            sparseIntArrayToGson.put(u.type, iCount);
        }

        return getTechsAndTheirRequestCountMax(givenUnit, sparseIntArrayToGson);

    }


    public static int getProductionFirstPossible(Unit givenUnit, int iFallBack) {
        int iRet = iFallBack;
        //non-tech units are always allowed, techs only if they are upgrade or prop changing techs the AI may use
        boolean upgAllowedForAi = AiDifficultyManager.hasAbility(givenUnit.getPlayer().controller, AiDifficulty.EAblility.UPGRADE_TECHS);
        boolean prodChgdAllowedForAi = AiDifficultyManager.hasAbility(givenUnit.getPlayer().controller, AiDifficulty.EAblility.PROP_CHG_TECHS);

        ArrayList<Integer> alPossGiler = givenUnit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
        for (Integer iCand : alPossGiler) {
            // Non-tech units are always allowed. A tech is allowed if it is a prop changer and the
            // difficulty has PROP_CHG_TECHS, or if it is an upgrade tech and the difficulty has
            // UPGRADE_TECHS.
            boolean bIsAllowedCand = true; //for non-techs
            if (FileHandling.isTechnology(iCand)) {
                bIsAllowedCand = false;
                Unit uCandidate = UnitSamples.getSample(iCand);
                if (uCandidate.isPropChanger() && prodChgdAllowedForAi == true) {
                    bIsAllowedCand = true;
                }
                if (uCandidate.isTechUnitUpgradeTech() && upgAllowedForAi == true) {
                    bIsAllowedCand = true;
                }
            }
            if (bIsAllowedCand == true) {
                iRet = iCand;
                break;
            }
        }
        // iFallBack comes back when no candidate is allowed.
        return iRet;
    }

    public static int getProductionPossibleRandom(Unit givenUnit, int iFallBack, boolean getFirst) {
        int iRet = iFallBack;
        //non-tech units are always allowed, techs only if they are upgrade or prop changing techs the AI may use
        boolean upgAllowedForAi = AiDifficultyManager.hasAbility(givenUnit.getPlayer().controller, AiDifficulty.EAblility.UPGRADE_TECHS);
        boolean prodChgdAllowedForAi = AiDifficultyManager.hasAbility(givenUnit.getPlayer().controller, AiDifficulty.EAblility.PROP_CHG_TECHS);

        ArrayList<Integer> alPossGiler = givenUnit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
        ArrayList<Integer> alExtractedConditions = new ArrayList<>();
        int iDiceRoll = 0;
        for (Integer iCand : alPossGiler) {
            boolean bIsAllowedCand = true; //for non-techs
            if (FileHandling.isTechnology(iCand)) {
                bIsAllowedCand = false;
                Unit uCandidate = UnitSamples.getSample(iCand);
                if (uCandidate.isPropChanger() && prodChgdAllowedForAi == true) {
                    bIsAllowedCand = true;
                }
                if (uCandidate.isTechUnitUpgradeTech() && upgAllowedForAi == true) {
                    bIsAllowedCand = true;
                }
            }
            if (bIsAllowedCand == true) {
                iRet = iCand;
                // With getFirst set this returns the same result as getProductionFirstPossible.
                if (getFirst == true) {
                    break;
                } else {
                    alExtractedConditions.add(iCand);
                }
            }
        }
        if (getFirst == false) {
            iDiceRoll = Tools.getRandomItemOfSize0Based(alExtractedConditions.size());
            // An index outside the list, as with an empty list, leaves iRet at the last allowed
            // candidate or at the fallback.
            if (iDiceRoll >= alExtractedConditions.size()) {
                iDiceRoll = 0;
            } else {
                iRet = alExtractedConditions.get(iDiceRoll);
            }
        }
        return iRet;
    }

    private static int getRandomFromGroupList(Unit givenUnit, ArrayList<LoadBuildables.BuildPrior> alPriors, int iPriorGroup) {
        int iRet = -1;
        if (iPriorGroup > -1) {
            LoadBuildables.BuildPrior bp = alPriors.get(iPriorGroup);
            iRet = Unit.getRandomFromList(bp.getUnits());
        }
        //now we check upgrades
        if (givenUnit != null && iRet > 0) {
            iRet = givenUnit.getPlayer().getTopLevelOwnedUpgradeOfUnit(iRet);
        }

        return iRet;
    }

    public static int getSiegeRangeAttacker(Unit givenUnit, boolean noWaterSpace) {

        // noWaterSpace is passed on as the water requirement.
        return AiProduction.getProducableUnitType(givenUnit.getRace(), noWaterSpace, "FIELD_ATTACKER_CHEAP", givenUnit);
    }

    /**
     * get an appropriate TC-building type
     */
    public static int getTCType(Player p, WorldMap.Tile tile) {
        // The tile makes only units that can safely step on it count. With no producing unit there
        // is no producer filtering and no upgrade swap.
        return AiProduction.getProducableUnitType(p.raceOfPlayer, false, tile, "GET_TC", null);
    }

    /**
     * picks the upgrade or prop changing tech that applies to the most of the counted units.
     *
     * @param givenUnit          the producing unit
     * @param alProduceableTechs unit type counts of the army
     * @return the tech type, or -1 if none found
     */
    private static int getTechsAndTheirRequestCountMax(Unit givenUnit, SparseIntArrayToGson alProduceableTechs) {
        int iRet = -1;
        int iHighscore = 0;
        boolean upgAllowedForAi = AiDifficultyManager.hasAbility(givenUnit.getPlayer().controller, AiDifficulty.EAblility.UPGRADE_TECHS);
        boolean prodChgdAllowedForAi = AiDifficultyManager.hasAbility(givenUnit.getPlayer().controller, AiDifficulty.EAblility.PROP_CHG_TECHS);


        SparseIntArrayToGson sparseIntArrayToGson = new SparseIntArrayToGson();
        ArrayList<Integer> alPossGiler = givenUnit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
        for (Integer iCand : alPossGiler) {
            if (FileHandling.isTechnology(iCand)) {
                Unit uCandidate = UnitSamples.getSample(iCand);
                boolean isUpgrade = uCandidate.isTechUnitUpgradeTech();
                boolean isPropChanger = uCandidate.isPropChanger();
                if (isUpgrade || isPropChanger) {
                    // Each tech scores the summed counts of the army types it applies to. Example:
                    // 3 units of type A and 2 of type B, and the tech is required by the
                    // successors of both, gives 5.
                    for (int i = 0; i < alProduceableTechs.size(); i++) {
                        //check all counted unit types
                        int iUnitCandidate = alProduceableTechs.keyAt(i);
                        Integer iCountCandidate = alProduceableTechs.get(iUnitCandidate);
                        if (isUpgrade && upgAllowedForAi == true) {
                            //is this tech required for the successor of that unit?
                            int iSuc = UnitRelations.getSuccessorForUnitType(iUnitCandidate);
                            // Only unit types that have a successor can make an upgrade tech
                            // score.
                            if (iSuc > 0) {
                                ArrayList<Integer> alReq = UnitRelations.getRequiresForUnitType(iSuc);
                                if (alReq.contains(iCand)) {
                                    int iCurTest = sparseIntArrayToGson.get(iCand, 0) + iCountCandidate;
                                    sparseIntArrayToGson.put(iCand, iCurTest);
                                    // Strict greater-than keeps the first tech that reached the
                                    // top score on a tie. Counts are at least 1, so any match
                                    // beats the starting score of 0.
                                    if (iCurTest > iHighscore) {
                                        iHighscore = iCurTest;
                                        iRet = iCand;
                                    }
                                }
                            }
                        }
                        // A tech that is both an upgrade and a prop changer can add the same unit
                        // count twice, once in each branch.
                        if (isPropChanger && prodChgdAllowedForAi == true) {
                            Log.e("AI_Prod", "selecting best prod for army: tech" + Unit.logMeSafe(iCand) + " targets" + uCandidate.validTargets);
                            if (uCandidate.validTargets != null && uCandidate.validTargets.length > 0) {
                                for (int iValidTarget : uCandidate.validTargets) {
                                    Log.e("AI_Prod", "selecting best prod for army: valid target?" + Unit.logMeSafe(iValidTarget));
                                    if (iUnitCandidate == iValidTarget) {
                                        int iCurTest = sparseIntArrayToGson.get(iCand, 0) + iCountCandidate;
                                        sparseIntArrayToGson.put(iCand, iCurTest);
                                        if (iCurTest > iHighscore) {
                                            iHighscore = iCurTest;
                                            iRet = iCand;
                                        }
                                        // Leaving here counts a unit type only once, even if it is
                                        // listed more than once in validTargets.
                                        break;//we counted. we can leave
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return iRet;
    }

    public static int getTowerType(Player p, WorldMap.Tile tile, Unit givenUnit) {
        int iCount = AiProduction.getProducableUnitType(p.raceOfPlayer, false, tile, "TASK_TC_BUILD_DEFENSE", givenUnit);
        //now we check upgrades
        if (iCount != -1) {
            // Passing givenUnit already applies the upgrade swap inside the selection; this
            // repeats it on the result.
            iCount = p.getTopLevelOwnedUpgradeOfUnit(iCount);
        }
        return iCount;
    }

    /**
     * @param unit      the source unit
     * @param basicTask the BasicUnitTask to get a buildable ID to
     * @return the building type, or -1 if not found
     */
    public static int getUnitTypeForBasicTask(Unit unit, int basicTask, WorldMap.Tile tile) {
        int iUnitType = -1;
        if (Unit.buildTargets != null) {
            String what;
            switch (basicTask) {
                // Tasks not listed here pass an empty role name.
                case 7:
                case 8:
                case 10:
                case 11:
                    what = "BASIC_TASK_BUILD_FACTORY";
                    break;
                case 9:
                    what = "BASIC_TASK_BUILD_BRIDGE";
                    break;
                default:
                    what = "";
                    break;
            }
            // The tile is used only for its water flag, not for a step check, and must not be null
            // once the build targets are loaded.
            iUnitType = AiProduction.getProducableUnitType(unit.getRace(), !tile.isLand(), what, unit);
        }
        return iUnitType;
    }


    public static int getWaterCarrier(Unit givenUnit) {
        return getProducableUnitType(givenUnit.getRace(), false, "TASK_DO_WATER_CARRY", givenUnit);
    }


    /**
     * Get a weighted random index for the group selection
     *
     * @param alAllowedPriors the fitting build priors
     * @param totalWeight     the sum of their weights
     * @return group index to pick an units randomly from, or -1
     */
    private static int getWightedRandomGroupIndex(ArrayList<LoadBuildables.BuildPrior> alAllowedPriors, float totalWeight) {
        //now we determine the group we want to produce
        double dThreshold = Math.random() * totalWeight;
        int iGroup = -1;//we return -1 for nothing found
        for (int i = 0; i < alAllowedPriors.size(); i++) {
            LoadBuildables.BuildPrior bp = alAllowedPriors.get(i);
            dThreshold -= bp.getWeight();
            // A prior of weight 0 can still be picked here when the threshold is exactly 0.
            if (dThreshold <= 0) {
                iGroup = i;
                break;
            }
        }
        return iGroup;
    }


    /**
     * remove all units that this player cannot construct, because of the map.
     *
     * @param alPossibleUnits the candidate unit types, may be null
     * @param givenUnit       the producing unit
     */
    public static void removeMapRestrictedUnits(ArrayList<Integer> alPossibleUnits, Unit givenUnit) {
        //maps may allow only certain buildable units
        MapIdent mId = givenUnit.map.game.getMapIdent();
        // Without a map ident nothing is restricted.
        if (mId == null) return;
        if (alPossibleUnits == null) {
            return;
        }
        ArrayList<Integer> alRemove = new ArrayList<>();
        for (Integer iCand : alPossibleUnits) {
            if (mId.hasGrantToBuildable(iCand) != true) {
                alRemove.add(iCand);
            }
        }
        for (Integer iCand : alRemove) {
            // Same pattern as above: removal by value after the scan, so the loop over
            // alPossibleUnits is never changed while it runs.
            alPossibleUnits.remove(iCand);
        }

    }

    /**
     * remove the tojas units, and optionally the units that need a shop item to build.
     *
     * @param alPossGiler      the candidate unit types, may be null
     * @param useUpgradesForAi whether units that need a shop item to build are removed too
     */
    public static void removeTojasAndUpgradeUnits(ArrayList<Integer> alPossGiler, boolean useUpgradesForAi) {
        if (alPossGiler == null) {
            return;
        }
        ArrayList<Integer> alTojasCandy = new ArrayList<>();
        for (Integer i : alPossGiler) {
            Unit uTojasCand = UnitSamples.getSample(i);
            if (uTojasCand.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS) || (useUpgradesForAi == true && Unit.needShopItemToBuild(i))) {
                alTojasCandy.add(i);
            }
        }
        for (Integer i : alTojasCandy) {
            // i is an Integer, so this is remove(Object): it drops the first entry equal to that
            // unit type, not the entry at that index. Removal runs after the scan because changing
            // the list inside the for-each would throw ConcurrentModificationException. A type
            // listed twice is collected twice and so removed twice.
            alPossGiler.remove(i);
        }
    }

}
