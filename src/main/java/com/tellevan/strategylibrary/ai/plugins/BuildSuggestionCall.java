/*
 * Gathers the game state into parameters for the bridge-placement plugin and runs it to get build
 * suggestions. callIt picks an occupying unit type and fills a new ParamsInClass with per-call
 * data: spare factory slots, the player id, every unit and the terrain grid. It fills
 * PluginBridgePlacer.persistStorage with player types, start terrains and terrain types only while
 * those are still null, so they keep the values from the first call. The list of bridge-building
 * and factory unit types is rebuilt on every call. Units are converted by makeUnitData, which sets
 * location and owner, and then makeUnitDataFromSample, which copies data about the type.
 */
package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.TerrainAffinity;

import java.util.ArrayList;
import java.util.HashSet;

public class BuildSuggestionCall {

    /**
     * Keeps the params of the first callIt run that reached the plugin; it is set once and never
     * replaced.
     */
    public static PluginBridgePlacer.ParamsInClass DEBUGPluginBridgePlacerParams;

    /**
     * The ally and enemy labels are computed against the playerAI of the first call only, so later
     * calls for another AI reuse that first view.
     */
    public static void addParamPlayerData(Game game, Player playerAI, PluginBridgePlacer.ParamsInClass paramsInClass) {

        paramsInClass.forPlayerID = playerAI.playerIndex;

        // the player list is built only once and then kept in the persistent storage
        if (PluginBridgePlacer.persistStorage.players == null) {
            PluginBridgePlacer.persistStorage.players = new ArrayList<>();
            for (Player pl : game.players) {
                // Neutral is tested before ally, and any player that is neither is marked ENEMY.
                API.PPlayer.EPlayerType type =
                        pl.isNeutral() ? API.PPlayer.EPlayerType.NEUTRAL
                                : pl.isAlly(playerAI) ? API.PPlayer.EPlayerType.ALLY : API.PPlayer.EPlayerType.ENEMY;
                API.PPlayer player = new API.PPlayer(pl.playerIndex, type);
                PluginBridgePlacer.persistStorage.players.add(player);
            }
        }
    }

    public static void addParamTerrainTypes() {
        if (PluginBridgePlacer.persistStorage.terrainTypes == null) {
            PluginBridgePlacer.persistStorage.terrainTypes = getParamTerrainTypes();
        }
    }

    /**
     * Copies the occupying unit's terrain affinities on the first call only. A unit with no
     * affinities leaves an empty but non-null list, which is then never refilled.
     */
    public static void addParamTerrainsToStartFrom(Unit unit) {
        if (PluginBridgePlacer.persistStorage.terrainsToStartBridgeFrom == null) {
            PluginBridgePlacer.persistStorage.terrainsToStartBridgeFrom = new ArrayList<>();
            if (unit.terrainAffGet() != null) {
                for (TerrainAffinity terrainAffinity : unit.terrainAffGet()) {
                    PluginBridgePlacer.persistStorage.terrainsToStartBridgeFrom.add(new API.PTerrainAffinity(terrainAffinity.terrainTypeID,
                            terrainAffinity.movementModifier));
                }
            }
        }
    }

    /**
     * Returns null when no occupying unit type is found, whether the lookup gives null or an empty
     * list.
     */
    public static PluginBridgePlacer.BuildSuggestions callIt(Game game, Player playerAI) {
        ArrayList<Integer> unitTypes = getAnOccupyingUnit(playerAI);
        if (unitTypes != null) {
            if (unitTypes.size() == 0) {
                return null;
            }
            // Only the first occupying type is used as the sample for start terrains.
            Unit sampleUnitToBeOccupying = UnitSamples.getSample(unitTypes.get(0));

            PluginBridgePlacer.ParamsInClass paramsInClass = new PluginBridgePlacer.ParamsInClass();
            Player.BuildingsStats bs= playerAI.countBuildings(0);
            // Spare factory slots, for example 5 buildable and 3 built gives 2.
            paramsInClass.moreFactoriesCanBeBuilt = bs.totalBuildableFactories - bs.factories;

            addParamPlayerData(game, playerAI, paramsInClass);

            // One unit list is fetched and reused both for the unit params and for the factory
            // scan below.
            ArrayList<Unit> allPlayerUnits = game.mWorldMap.getAllPlayerUnits(null, 0);
            paramsInClass.units = getParamUnits(game, allPlayerUnits);
            paramsInClass.terrain = getParamTerrain(game);

            addParamTerrainsToStartFrom(sampleUnitToBeOccupying);
            addParamTerrainTypes();

            // Unlike the other persistStorage fields this is reset on every call, so it reflects
            // the current producible types and the factories on the map; alreadyAvailable removes
            // duplicates across both loops.
            PluginBridgePlacer.persistStorage.unitTypes = new ArrayList<>();
            HashSet<Integer> alreadyAvailable = new HashSet<>();
            unitTypes = AiProduction.getProducableUnitTypesUnfiltered(playerAI.raceOfPlayer, "BASIC_TASK_BUILD_BRIDGE");
            for (Integer ut : unitTypes) {
                if (!alreadyAvailable.contains(ut)) {
                    Unit unitSample = UnitSamples.getSample(ut);
                    PluginBridgePlacer.persistStorage.unitTypes.add(makeUnitDataFromSample(unitSample, null));
                    alreadyAvailable.add(ut);
                }
            }
            // Any unit in the list whose type is a factory adds that type, whoever owns it, even
            // if this race cannot produce it.
            for (Unit u : allPlayerUnits) {
                if (FileHandling.isFactory(u.type)) {
                    if (!alreadyAvailable.contains(u.type)) {
                        Unit unitSample = UnitSamples.getSample(u.type);
                        PluginBridgePlacer.persistStorage.unitTypes.add(makeUnitDataFromSample(unitSample, null));
                        alreadyAvailable.add(u.type);
                    }
                }
            }
            if (BuildSuggestionCall.DEBUGPluginBridgePlacerParams == null) {
                BuildSuggestionCall.DEBUGPluginBridgePlacerParams = paramsInClass;
            }
            PluginBridgePlacer.BuildSuggestions buildSuggestions = PluginBridgePlacer.run(paramsInClass);
            return buildSuggestions;
        } else {
            return null;
        }
    }

    /**
     * A non-null list for the player's own race is returned as is, even when empty; only null
     * triggers the fallback. If no active race has a non-empty list, the last race's result is
     * returned, or null when there are no active races.
     */
    public static ArrayList<Integer> getAnOccupyingUnit(Player playerAI) {
        ArrayList<Integer> unitTypes = AiProduction.getProducableUnitTypesUnfiltered(playerAI.raceOfPlayer, "TASK_TC_OCCUPY_ENEMY");
        if (unitTypes == null) {
            // fall back to the first active race that has an occupying unit
            ArrayList<Races.RaceHolder> activeRaces = Races.getActiveRaces();
            for (int i = 0; i < activeRaces.size(); ++i) {
                unitTypes = AiProduction.getProducableUnitTypesUnfiltered(activeRaces.get(i).raceID, "TASK_TC_OCCUPY_ENEMY");
                if(unitTypes!=null&&unitTypes.size()> 0) {
                    return unitTypes;
                }
            }
        } else {
            return unitTypes;
        }
        return unitTypes;
    }

    public static API.TerrainTile[][] getParamTerrain(Game game) {

        // The array is sized from mapSizeRows and mapSizeColumns, but the loops follow
        // getTileTerrain's dimensions, so both must match.
        API.TerrainTile[][] terrainTiles = new API.TerrainTile[game.mWorldMap.mapSizeRows][game.mWorldMap.mapSizeColumns];

        for (int row = 0; row < game.mWorldMap.getTileTerrain().length; row++) {
            for (int col = 0; col < game.mWorldMap.getTileTerrain()[row].length; col++) {
                WorldMap.Tile terrainTile = game.mWorldMap.getTileTerrain()[row][col];
                terrainTiles[row][col] = new API.TerrainTile(terrainTile.terrainTypeID);
            }
        }
        return terrainTiles;
    }

    /**
     * Converts every entry of Const.terrainTypes in index order, using keyAt to look each one up.
     */
    public static ArrayList<API.TerrainType> getParamTerrainTypes() {
        ArrayList<API.TerrainType> terrainTypes = new ArrayList<>();

        for (int i = 0; i < Const.terrainTypes.size(); ++i) {
            int key = Const.terrainTypes.keyAt(i);
            Const.TerrainType terrainType = Const.terrainTypes.get(key);
            API.TerrainType pTerrainType = new API.TerrainType(terrainType.isWater, terrainType.id,
                    terrainType.idString, terrainType.groupedTerrainTypes);
            terrainTypes.add(pTerrainType);
        }

        return terrainTypes;
    }

    /**
     * A null unit list means every unit on the map is fetched here.
     */
    public static ArrayList<API.UnitData> getParamUnits(Game game, ArrayList<Unit> units) {
        ArrayList<API.UnitData> unitsData = new ArrayList<>();
        if (units == null) {
            units = game.mWorldMap.getAllPlayerUnits(null, 0);
        }
        for (Unit u : units) {
            API.UnitData ud = makeUnitData(u);
            unitsData.add(ud);
        }
        return unitsData;
    }

    /**
     * Only location and owner come from the actual unit; every other field comes from the sample
     * of its type, so per-instance state is not carried over.
     */
    public static API.UnitData makeUnitData(Unit u1) {
        Unit uc = UnitSamples.getSample(u1.type);
        API.UnitData ud = new API.UnitData();
        ud.loc = new API.PTileLocation(u1.getSafeLocation().row, u1.getSafeLocation().column);
        ud.playerID = u1.playerIndex;
        ud = makeUnitDataFromSample(uc, ud);
        return ud;
    }

    /**
     * Fills the given object, or a new one when it is null. Specs are added through addSpec, and
     * terrainAff is replaced on every call.
     */
    public static API.UnitData makeUnitDataFromSample(Unit unit, API.UnitData unitData) {

        if (unitData == null) {
            unitData = new API.UnitData();
        }
        unitData.unitType = unit.type;
        unitData.unitName = unit.name();
        unitData.rangeWalk = unit.rangeWalk;
        unitData.isTC = unit.isTC();

        if (unit.canCarriedUnitsMendFromMe()) {
            unitData.addSpec(API.ESpecs.CARRIED_UNIT_CAN_BUILD);
        }

        if (unit.isFactory()) {
            unitData.addSpec(API.ESpecs.IS_FACTORY);
        }

        if (unit.isTC()) {
            unitData.addSpec(API.ESpecs.IS_TC);
        }

        if (unit.isBridgeLike()) {
            unitData.addSpec(API.ESpecs.IS_BRIDGE);
        }

        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE))
            unitData.addSpec(API.ESpecs.IS_INATTACKABLE);
        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER))
            unitData.addSpec(API.ESpecs.IS_SPAWNER2);
        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER))
            unitData.addSpec(API.ESpecs.IS_SPAWNER4);
        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER))
            unitData.addSpec(API.ESpecs.IS_SPAWNER6);

        unitData.terrainAff = new ArrayList<>();
        if (unit.terrainAffGet() != null) {
            for (TerrainAffinity terrainAffinity : unit.terrainAffGet()) {
                unitData.terrainAff.add(new API.PTerrainAffinity(terrainAffinity.terrainTypeID, terrainAffinity.movementModifier));
            }
        }
        return unitData;
    }
}
