/*
 * Builds the parameters for the town-center placement plugin and runs it. getParamsInClass reuses
 * the BuildSuggestionCall converters for terrain, terrain types and units. Its unit-type list
 * holds each type that is a TC, a spawn point, or an occupying walker of race 0. The last params
 * built are kept in a static field.
 */
package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;

import java.util.ArrayList;

public class CallTcPlace {

    public static PluginTcPlacer.ParamsInClass DEBUG_TCPlacerLastParams;

    public static PluginTcPlacer.TCLocations callIt(Game game, WorldMap.EMapTCs townAmountConfig) {
        PluginTcPlacer.ParamsInClass paramsInClass = getParamsInClass(game, townAmountConfig);
        PluginTcPlacer.TCLocations tcLocations =
                PluginTcPlacer.run(paramsInClass);
        return tcLocations;
    }

    public static PluginTcPlacer.ParamsInClass getParamsInClass(Game game, WorldMap.EMapTCs townAmountConfig) {
        PluginTcPlacer.ParamsInClass paramsInClass = new PluginTcPlacer.ParamsInClass();
        paramsInClass.playerCount = game.players.length - 1;
        paramsInClass.terrain = BuildSuggestionCall.getParamTerrain(game);
        paramsInClass.terrainTypes = BuildSuggestionCall.getParamTerrainTypes();
        paramsInClass.units = BuildSuggestionCall.getParamUnits(game, null);

        // Walker types come only from race id 0, whatever races the players use.
        paramsInClass.unitTypesWalker = AiProduction.getProducableUnitTypesUnfiltered(0, "TASK_TC_OCCUPY_ENEMY");
        // The conversion goes by constant name, so both enums need the same names; otherwise
        // valueOf throws IllegalArgumentException.
        paramsInClass.townAmountConfig = API.EMapTCs.valueOf(townAmountConfig.name());

        ArrayList<API.UnitData> unitDatas = new ArrayList<>();

        // collect town centers, spawn points and walker unit types
        for (int unitType : Unit.getAllUnitTypes()) {
            if (Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.IS_TC) || Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER) ||
                    Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER) || Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER) || paramsInClass.unitTypesWalker.contains(unitType)) {
                unitDatas.add(BuildSuggestionCall.makeUnitDataFromSample(UnitSamples.getSample(unitType), null));
            }
        }
        paramsInClass.unitTypes = unitDatas;
        // Overwritten on every call, unlike BuildSuggestionCall's debug field, which keeps the
        // first value.
        DEBUG_TCPlacerLastParams = paramsInClass;
        return paramsInClass;
    }
}
