/*
 * Prepares town-centre placement for a map. It wraps the raw terrain, unit types and units in
 * lookup adapters, assigns each spawner site that fits the player count to a randomly chosen
 * player, and records TCs already on the map. It then derives town counts from the map area and
 * marks tiles whose terrain some TC type accepts and that no unit covers. Finally it scores every
 * tile from the nearby-reference, TC and walker affinities of the tile and its eight neighbours.
 * The returned TCLocations holds the player-to-spawner assignment and the existing TC sites.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.EMapTCs;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.ESpecs;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTerrainAffinity;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.TerrainTile;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.TerrainType;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.PTerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.TerrainTypeMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.UnitList;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters.UnitMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public class PluginTcPlacer
{
    /**
     * Result of run: startingTCs maps a player index to that player's spawner tile, and otherTCs
     * lists tiles where TC units already stand.
     */
    public static class TCLocations
    {
        public HashMap<Integer, PTileLocation> startingTCs;
        public ArrayList<PTileLocation> otherTCs;
        public TCLocations()
        {
            startingTCs = new HashMap<>();
            otherTCs = new ArrayList<>();
        }
    }

    /**
     * Inputs to run; each ID in unitTypesWalker must appear among unitTypes, because run looks it
     * up and reads its terrain affinities.
     */
    public static class ParamsInClass
    {
        public ArrayList<PTerrainAffinity> nearbyReferenceMovement;
        public float neutralTerritorialTcCountRatio;
        public float territorySizeMultiplier;
        public EMapTCs townAmountConfig;
        public ArrayList<TerrainType> terrainTypes;
        public ArrayList<UnitData> unitTypes;
        public ArrayList<Integer> unitTypesWalker;
        public TerrainTile[][] terrain;
        public ArrayList<UnitData> units;
        public int playerCount;
    }

    //weight of the summed affinity of the surrounding tiles
    public static final float PRELIMINARY_SCORE_WEIGHT = 1;

    //weight of the best TC terrain affinity
    public static final float TC_AFF_SCORE_WEIGHT = 10;

    //weight of the tile's own nearby-reference affinity
    public static final float NEARBY_AFF_SCORE_WEIGHT = 8;

    //walker aff scores
    public static final float WALKER_AFF_SCORE_WEIGHT = 2;

    //surrounding totals below this mark a poor site
    public static final float BAD_SCORE_THRESHOLD = 4;


    /**
     * Random is unseeded, so the same input can yield a different player-to-spawner assignment on
     * each call.
     */
    public static TCLocations run(ParamsInClass params)
    {
        TCLocations result = new TCLocations();

        TerrainTypeMap terrainTypes = new TerrainTypeMap(params.terrainTypes);
        TerrainGrid map = new TerrainGrid(params.terrain, terrainTypes);
        UnitMap unitTypes = new UnitMap(params.unitTypes);
        UnitList units = new UnitList();
        units.insertAllSorted(params.units);

        PTerrainAffinityMap nearbyAff = new PTerrainAffinityMap(params.nearbyReferenceMovement, terrainTypes);
        // Holds one affinity map per unit type that carries IS_TC, keyed by unit type; a tile can
        // host a TC if any of these maps lists its terrain.
        HashMap<Integer, PTerrainAffinityMap> TCAffinities = new HashMap<>();
        for (UnitData loop : params.unitTypes)
        {
            if (loop.hashHasSpec(ESpecs.IS_TC))
            {
                TCAffinities.put(loop.unitType, new PTerrainAffinityMap(loop.terrainAff, terrainTypes));
            }
        }
        HashMap<Integer, PTerrainAffinityMap> walkerAffinities = new HashMap<>();
        for (Integer loop : params.unitTypesWalker)
        {
            walkerAffinities.put(loop, new PTerrainAffinityMap(unitTypes.unitDataMap.get(loop).terrainAff, terrainTypes));
        }

        //collect the spawners fitting the player count and the TCs already on the map
        ArrayList<PTileLocation> spawners = new ArrayList<>();
        // A unit adds its location once for each applicable spawner spec it carries. With
        // playerCount 4, IS_SPAWNER2 and IS_SPAWNER4 sites are taken, and with playerCount 6,
        // IS_SPAWNER6 sites are taken as well.
        for (UnitData loop : params.units)
        {
            if (loop.hashHasSpec(ESpecs.IS_SPAWNER2))
            {
                spawners.add(loop.loc);
            }
            if (params.playerCount > 3 && loop.hashHasSpec(ESpecs.IS_SPAWNER4))
            {
                spawners.add(loop.loc);
            }
            if (params.playerCount > 5 && loop.hashHasSpec(ESpecs.IS_SPAWNER6))
            {
                spawners.add(loop.loc);
            }
            if (loop.hashHasSpec(ESpecs.IS_TC))
            {
                result.otherTCs.add(loop.loc);
            }
        }

        //hand the spawner sites out to randomly chosen players
        Random random = new Random();
        ArrayList<Integer> freePlayers = new ArrayList<>();
        // Indices 0 to playerCount - 1, so playerCount 4 gives players 0, 1, 2 and 3.
        for (int i = 0; i < params.playerCount; i++)
        {
            freePlayers.add(i);
        }
        // Walks spawners from the end, gives each one to a random player not yet assigned, and
        // removes both, so spawners ends up empty. There must be no more spawner sites than
        // players, because nextInt(0) throws IllegalArgumentException once freePlayers is empty.
        // Players left over get no entry in startingTCs.
        for (int i = spawners.size() - 1; i >= 0; i--)
        {
            int pick = random.nextInt(freePlayers.size());
            result.startingTCs.put(freePlayers.get(pick), spawners.get(i));
            freePlayers.remove(pick);
            spawners.remove(i);
        }

        //map area per town, depending on the requested town amount
        int tilesPerTown = params.townAmountConfig == EMapTCs.MANY ? 40 : params.townAmountConfig == EMapTCs.NORMAL ? 60 : 80;
        // The 1.0f keeps the division in float. Example: a 20 by 30 grid with NORMAL gives 600 /
        // 60 = 10, so townCount is 10 and townSpacing is round(sqrt 10) = 3; with a ratio of 1,
        // neutralTownCount is floor(10 / 2) = 5.
        float townCapacity = map.rowCount * 1.0f * map.colCount / tilesPerTown;
        int townCount = Math.round(townCapacity);
        long townSpacing = Math.round(Math.sqrt(townCapacity));
        double neutralTownCount = Math.floor(townCapacity / (params.neutralTerritorialTcCountRatio + 1));

        //mark the tiles on which some TC can be placed
        boolean[][] okPlaces = new boolean[map.rowCount][map.colCount];
        // Each tile starts false and becomes true as soon as one TC affinity map lists its terrain
        // type.
        for (int row=0; row<okPlaces.length; row++)
        {
            for (int column=0; column<okPlaces[row].length; column++)
            {
                okPlaces[row][column] = false;

                for (Integer loop : TCAffinities.keySet())
                {
                    if (TCAffinities.get(loop).containsID(map.terrainTiles[row][column].terrainTypeID))
                    {
                        okPlaces[row][column] = true;
                        break;
                    }
                }
            }
        }

        //remove tiles covered by units from list of possible sites
        for (UnitData loop : units)
        {
            // A footprint runs upward from the unit's location by unitSizeRow rows and rightward
            // by unitSizeCol columns. A unit at (5,2) sized 2 by 3 clears rows 5 and 4 in columns
            // 2 to 4. A footprint reaching outside the grid throws ArrayIndexOutOfBoundsException.
            for (int row=loop.loc.row; row>loop.loc.row-loop.unitSizeRow; row--)
            {
                for (int column=loop.loc.column; column<loop.loc.column+loop.unitSizeCol; column++)
                {
                    okPlaces[row][column] = false;
                }
            }
        }

        //find sites to consider
        float[][] threatMap = new float[map.rowCount][map.colCount];
        // Collects tiles whose neighbour total falls below BAD_SCORE_THRESHOLD.
        HashSet<PTileLocation> threatPreliminary = new HashSet<>();
        PTileLocation tempLoc;
        // Each tile's nearby-reference modifier is looked up once and reused whenever the tile
        // appears as a neighbour of another tile.
        HashMap<PTileLocation, Float> nearbyAffCache = new HashMap<>();
        ArrayList<PTileLocation> nearbyAffList = new ArrayList<>(8);
        float total, highestTc, highestWalker, temp, temp2;

        for (int tileRow=0; tileRow<threatMap.length; tileRow++)
        {
            for (int tileColumn=0; tileColumn<threatMap[tileRow].length; tileColumn++)
            {
                // The neighbour list is shared across tiles, so it is cleared first; the tile's
                // own modifier is cached here but not added to its total.
                nearbyAffList.clear();
                tempLoc = new PTileLocation(tileRow, tileColumn);
                if (!nearbyAffCache.containsKey(tempLoc))
                {
                    temp = nearbyAff.getMovementModifier(map.terrainTiles[tempLoc.row][tempLoc.column].terrainTypeID);
                    nearbyAffCache.put(tempLoc, temp);
                }
                // Collects up to eight neighbours. Edge tiles get five and corners three, so they
                // tend to total less.
                if (tileRow > 0)    //up
                {
                    tempLoc = new PTileLocation(tileRow-1, tileColumn);
                    nearbyAffList.add(tempLoc);
                    if (tileColumn > 0)     //up-left
                    {
                        tempLoc = new PTileLocation(tileRow-1, tileColumn-1);
                        nearbyAffList.add(tempLoc);
                    }
                    if (tileColumn < threatMap[tileRow].length-1)   //up-right
                    {
                        tempLoc = new PTileLocation(tileRow-1, tileColumn+1);
                        nearbyAffList.add(tempLoc);
                    }
                }

                if (tileColumn > 0)     //left
                {
                    tempLoc = new PTileLocation(tileRow, tileColumn-1);
                    nearbyAffList.add(tempLoc);
                }
                if (tileColumn < threatMap[tileRow].length-1)       //right
                {
                    tempLoc = new PTileLocation(tileRow, tileColumn+1);
                    nearbyAffList.add(tempLoc);
                }

                if (tileRow < threatMap.length-1)   //down
                {
                    tempLoc = new PTileLocation(tileRow+1, tileColumn);
                    nearbyAffList.add(tempLoc);
                    if (tileColumn > 0)     //down-left
                    {
                        tempLoc = new PTileLocation(tileRow+1, tileColumn-1);
                        nearbyAffList.add(tempLoc);
                    }
                    if (tileColumn < threatMap[tileRow].length-1)     //down-right
                    {
                        tempLoc = new PTileLocation(tileRow+1, tileColumn+1);
                        nearbyAffList.add(tempLoc);
                    }
                }

                //tally nearby affs
                total = 0;
                for (PTileLocation loop : nearbyAffList)
                {
                    if (!nearbyAffCache.containsKey(loop))
                    {
                        temp = nearbyAff.getMovementModifier(map.terrainTiles[loop.row][loop.column].terrainTypeID);
                        nearbyAffCache.put(loop, temp);
                    }
                    // Negative modifiers such as -1 count as 0.
                    total += Math.max(nearbyAffCache.get(loop), 0);
                }
                // Eight neighbours with modifier 1 total 8 and pass, while a corner with three
                // such neighbours totals 3 and is flagged.
                if (total < BAD_SCORE_THRESHOLD)
                {
                    threatPreliminary.add(new PTileLocation(tileRow, tileColumn));
                }
                // Holds the raw neighbour total until the second pass folds it into the weighted
                // score.
                threatMap[tileRow][tileColumn] = total;
            }
        }

        //combine the weighted affinity scores of every tile
        for (int tileRow=0; tileRow<threatMap.length; tileRow++)
        {
            for (int tileColumn=0; tileColumn<threatMap[tileRow].length; tileColumn++)
            {
                //get highest TC value
                int terrainAff = map.terrainTiles[tileRow][tileColumn].terrainTypeID;
                // Starts at 0, so when there are no TC types or only negative modifiers the TC
                // term adds nothing.
                highestTc = 0;
                for (Integer loop : TCAffinities.keySet())
                {
                    temp = Math.max(TCAffinities.get(loop).getMovementModifier(terrainAff), 0);
                    if (temp > highestTc)
                    {
                        highestTc = temp;
                    }
                }

                //get nearby aff
                temp2 = Math.max(nearbyAff.getMovementModifier(terrainAff), 0);

                //get highest walker aff
                highestWalker = 0;
                for (Integer loop : walkerAffinities.keySet())
                {
                    temp = Math.max(walkerAffinities.get(loop).getMovementModifier(terrainAff), 0);
                    if (temp > highestWalker)
                    {
                        highestWalker = temp;
                    }
                }

                // Weighted sum scaled by 100 over the weight total of 21. A neighbour total of 8,
                // best TC 1, own nearby 1 and best walker 1 give (8 + 10 + 8 + 2) * 100 / 21,
                // about 133.3. Because the neighbour total can reach 8 per unit of modifier,
                // scores can exceed 100.
                threatMap[tileRow][tileColumn] = ((threatMap[tileRow][tileColumn] * PRELIMINARY_SCORE_WEIGHT)
                        + (highestTc * TC_AFF_SCORE_WEIGHT)
                        + (temp2 * NEARBY_AFF_SCORE_WEIGHT)
                        + (highestWalker * WALKER_AFF_SCORE_WEIGHT)) * 100 / (TC_AFF_SCORE_WEIGHT + NEARBY_AFF_SCORE_WEIGHT + PRELIMINARY_SCORE_WEIGHT + WALKER_AFF_SCORE_WEIGHT);
            }
        }

        return result;
    }
}
