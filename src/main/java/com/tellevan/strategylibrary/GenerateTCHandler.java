/*
 * Sets up the TC layout of a new map. Each non-neutral player gets a TC: an existing one, one put
 * on a spawn point, or one at a random tile of a free territory. The player also gets starting
 * units and a share of neutral TCs nearby, and the remaining neutral TCs are then spread over the
 * map. generateTCs drives the flow: it derives the counts from the map area, calls
 * addPlayerTCAutomaticallySorted and then, only when the map had no neutral TC,
 * generateTCNeutrals. Territories are triangles in the corners and, above four players, at the top
 * and bottom middle; the shared occupiedTerritory list keeps players and fake TCs from sharing
 * one. shadowPlayerTCs collects every real and fake TC, and map-related errors come back as
 * ERRCODE strings, while unsupported generation modes throw.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.CallTcPlace;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

public class GenerateTCHandler {
	/**
	 * Several public methods take their own Game parameter, which shadows this field inside them;
	 * the map scans in findNeutralTC, findSpawner and findSpawnersOfTypes always use this field.
	 */
	Game game;
	Ui ui;
    /**
     * Number of random picks per neutral TC in addNeutralTCsAroundPlayer that must lie within
     * C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC of the player TC; from the 501st pick on, any remaining
     * tile is accepted.
     */
    final int C_SMART_TC_MAX_TRIALS = 500;
    /**
     * Largest WorldMap.getTileDistance from the player's TC that a neutral TC placed around that
     * player may have while trials remain.
     */
    final int C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC = 4;

    /**
     * The map is divided into territories: the four corners, plus two middle
     * territories (top and bottom) which are used for more than 4 players.
     */
    public static final int TERRITORY_TOP_LEFT 		= 0;
    public static final int TERRITORY_BOTTOM_RIGHT 	= 1;
    public static final int TERRITORY_TOP_RIGHT 	= 2;
    public static final int TERRITORY_BOTTOM_LEFT 	= 3;
    // The optional territories in case of more players than 4
    public static final int TERRITORY_MIDDLE_TOP 	= 4;
    public static final int TERRITORY_MIDDLE_BOTTOM = 5;
    /** The highest territory index used for up to 4 players */
    public static final int TERRITORY_UP_TO_4_PLAYERS 		= 3;
    /**
     * Highest territory index offered by getPossibleTerritories when there are more than four
     * non-neutral players, so the middle territories become available.
     */
    public static final int TERRITORY_UP_TO_MAX_PLAYERS 	= Defines.MAX_PLAYERS - 1;

    /**
     * generateTCNeutrals throws for OLD_RANDOM and PLAYER_SURROUNDING, so only CORNER_SURROUNDING
     * completes, and only that mode makes addFakeTCs pad the holders to four.
     */
    enum ETCGenMode {
        OLD_RANDOM, PLAYER_SURROUNDING, CORNER_SURROUNDING
    }

    public GenerateTCHandler(Game game, Ui ui) {
        this.game 	= game;
        this.ui 	= ui;
    }

    /**
     * countNeutralTCs is the total neutral TC budget of the map; countNeutralTCByEachPlayer is the
     * share placed around each player's TC, which generateTCs subtracts from the total.
     */
    static class TcAmounts {
        int countNeutralTCByEachPlayer;
        int countNeutralTCs;
    }


    /**
     * Uses a sample unit of unitType to decide whether that type may stand on the given tile;
     * starting units that fail are skipped.
     */
    private static boolean checkTerrainUnitFitting(WorldMap.Tile terrain, int unitType) {
        Unit u = UnitSamples.getSample(unitType);

        return u.canStepTileSafe(terrain);
    }

    /**
     * Prefers 2-player spawn points, then 4-player, then 6-player; each step is a full row-major
     * scan, and null means the map has no spawner left.
     */
    private Unit findAnySpawner() {
        Unit unit = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER);

        if (unit == null)
            unit = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER);
        if (unit == null)
            unit = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER);

        return unit;
    }

    /**
     * Returns the first neutral-owned unit whose isTC() is true, scanning row by row,
     * or null if there is none.
     */
    private Unit findNeutralTC() {
        Unit unit;

        // Both loops are bounded by the terrain array and read the unit array with the same
        // indices, so the two arrays must have the same shape.
        for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
            for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
                unit = game.mWorldMap.getTileUnits()[i][j];
                if (unit != null && unit.isTC() && unit.getPlayer().isNeutral()) {
                    return unit;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first unit in row-major order having the given special action, or null.
     */
    private Unit findSpawner(Unit.ESpecUnitAction spawnType) {
        Unit unit;

        for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
            for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
                unit = game.mWorldMap.getTileUnits()[i][j];
                if (unit != null) {
                    if (unit.hasSpecUnitAction(spawnType))
                        return unit;
                }
            }
        }

        return null;
    }

    /**
     * 2-player points are always taken, 4-player points only above two players, 6-player points
     * only above four; for 3 players, the 2- and 4-player points are returned. The else-if chain
     * adds a unit once even if it has several spawn actions.
     */
    private ArrayList<Unit> findSpawnersOfTypes(int antPlayers) {
        ArrayList<Unit> foundSpawnPoints = new ArrayList<>();

        boolean use4Players = false;
        boolean use6Players = false;

        if(antPlayers > 2)
            use4Players = true;

        if(antPlayers > 4)
            use6Players = true;

        for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
            for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
                Unit unit = game.mWorldMap.getTileUnits()[i][j];
                if (unit != null) {
                    if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER)) {
                        foundSpawnPoints.add(unit);
                    } else if (use4Players && unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER)) {
                        foundSpawnPoints.add(unit);
                    } else if (use6Players && unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER)) {
                        foundSpawnPoints.add(unit);
                    }
                }
            }
        }

        return foundSpawnPoints;
    }

    /**
     * Generates the initial units next to commandCenter.
     */
    public static void generateInitialUnits(Ui ui, WorldMap.EMapStartingUnits startingUnits, Unit commandCenter) {
        Player p = commandCenter.getPlayer();

        // Random or select races get no starting units here.
        if (!Races.isRaceRandomOrSelect(p.raceOfPlayer)) {
            // The setup is looked up by the starting-units enum name together with the player's
            // race.
            Defines.InitialUnitSetup setup = Defines.getInitialUnitSetupByKey(startingUnits.name(), p.raceOfPlayer);

            // Only a BUILTIN_CATEGORY_UNITS setup lists unit types; a null setup or any other type
            // falls back to a single builder.
            if (setup != null && setup.type == Defines.EInitialUnitSetupType.BUILTIN_CATEGORY_UNITS) {
                for (int unitType : setup.unitTypesToPlace) {
                    // Each listed type is tested against the terrain of the command center's own
                    // tile and silently skipped when it cannot step there.
                    if (checkTerrainUnitFitting(commandCenter.map.getTileTerrain()[commandCenter.getSafeRow()][commandCenter.getSafeCol()], unitType))
                        ui.addUnit(unitType, p, -1, -1, -1, null, commandCenter, false, false);
                }
            } else {
                // no setup: only a builder unit is placed
                int buildableUnitType = AiProduction.getBuilder(p);
                ui.addUnit(buildableUnitType, p, -1, -1, -1, null, commandCenter, false, false);
            }
        }
    }


    /**
     * Places neutral TCs around each (real or fake) player TC, trying the distances of the range in random order.
     * Returns the number of placed TCs.
     */
    private int generateTCLoopUseShadowPlayers(ArrayList<WorldMap.TileLocation> availableTiles, int closestDistanceAzRange,
                                               int distanceBetweenCommandCenters, ArrayList<TCGenTcHolder> shadowPlayerTCs, int needGenerate, boolean furtherInAzRange) {
        // Kept so the return value is the number placed: the starting quota minus what is still
        // needed.
        int antNeutralTCsTotal = needGenerate;
        boolean nextTry = true;

        // A new pass runs only if some full round succeeded in the last pass, so the loop ends
        // once no distance yields a tile for every holder, or when the quota is met.
        while (nextTry && needGenerate > 0) {
            if (Defines.isL())
                Log.v("generateTCs", "DistanceRun:" + closestDistanceAzRange + " to:" + distanceBetweenCommandCenters);

            nextTry = false;
            // Each pass tries every distance from closestDistanceAzRange to
            // distanceBetweenCommandCenters once, in random order, by drawing and removing from
            // this list; for 4..30 that is 27 tries.
            ArrayList<Integer> iterationsNumbers = new ArrayList<Integer>();

            for (int i = closestDistanceAzRange; i <= distanceBetweenCommandCenters; i++)
                iterationsNumbers.add(i);

            for (int i = closestDistanceAzRange; i <= distanceBetweenCommandCenters; i++) {
                int index = ZTSRandomize.getRandomItemOfSize0Based(iterationsNumbers.size());
                int distance = iterationsNumbers.remove(index);

                boolean wasAlreadyNotFound = false;
                for (TCGenTcHolder commandCenter : shadowPlayerTCs) {
                    ArrayList<WorldMap.TileLocation> positions;

                    // First run (false) accepts only tiles at exactly this distance from the
                    // holder; the second run (true) accepts any tile from closestDistanceAzRange
                    // up to this distance.
                    if (!furtherInAzRange) {
                        if (Defines.isL())
                            Log.v("generateTCs", "getTCPlacesWithinRange az distance:" + distance);

                        positions = getTCPlacesWithinRange(availableTiles, distance, commandCenter.getLocation(), null);
                    } else {
                        if (Defines.isL())
                            Log.v("generateTCs", "getTCPlacesWithinRange az distance:" + distance + " from:" + closestDistanceAzRange);
                        positions = getTCPlacesWithinRange(availableTiles, distance, commandCenter.getLocation(), closestDistanceAzRange);
                    }

                    if (positions.size() > 0) {
                        // Removing the chosen tile at once keeps later holders in the same round
                        // from choosing it too.
                        commandCenter.tlNextTcPlace = positions.get((int) Math.round(Math.random() * (positions.size() - 1)));
                        availableTiles.remove(commandCenter.tlNextTcPlace);
                    } else {
                        if (Defines.isL())
                            Defines.logv("generateTCs", "wasNotfound at distance:" + distance);
                        // One holder without a tile voids the whole round, so every holder gains
                        // neutral TCs in equal numbers.
                        wasAlreadyNotFound = true;
                    }
                }

                // Applies the round: either places a neutral TC at every holder's chosen tile, or
                // returns all tentatively taken tiles to availableTiles.
                for (TCGenTcHolder co : shadowPlayerTCs) {
                    if (!wasAlreadyNotFound) {
                        // Cannot be null here, since no holder failed and so each got a tile in
                        // the loop above.
                        if (co.tlNextTcPlace == null)
                            throw new RuntimeException("Check3: The impossible 1");

                        int row = co.tlNextTcPlace.row;
                        int col = co.tlNextTcPlace.column;
                        ui.addUnit(AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[row][col]),
                                game.playerNeutral, row, col);
                        // needGenerate drops once per holder and is tested only after a whole
                        // round; generateTCNeutrals rounds the quota to a multiple of the holder
                        // count so it reaches exactly zero.
                        needGenerate--;

                        nextTry = true;
                    } else {
                        if (co.tlNextTcPlace != null)
                            availableTiles.add(co.tlNextTcPlace);
                    }

                    // Cleared so the next distance's null check only sees that round's choice.
                    co.tlNextTcPlace = null;
                }

                if (needGenerate <= 0) {
                    break;
                }
            }
        }

        return antNeutralTCsTotal - needGenerate;
    }

    public static TcAmounts generateTCsGetTCAmounts(WorldMap.EMapTCs tcType, int mapSizeX, int mapSizeY) {
        TcAmounts amounts = new TcAmounts();

        int totalArea = mapSizeX * mapSizeY;
        // One neutral TC per ratio tiles, and the integer division truncates before the float
        // conversion. A 60x60 map gives 3600 tiles: NORMAL yields 3600/60 = 60 TCs, MANY 3600/40 =
        // 90, and any other value 3600/80 = 45.
        int ratio = (tcType == WorldMap.EMapTCs.NORMAL ? 60 :
                (tcType == WorldMap.EMapTCs.MANY ? 40 :
                        80));
        float totalNeutralTCs = totalArea / ratio;

        amounts.countNeutralTCs = Math.round(totalNeutralTCs);
        // Per-player share is half the square root of the total, rounded; for 60 that is
        // round(7.75 / 2) = round(3.87) = 4.
        amounts.countNeutralTCByEachPlayer = (int) (Math.round(Math.sqrt(totalNeutralTCs) / 2));

        return amounts;
    }

    /**
     * Returns all tiles of the given territory: a corner triangle for the corner territories,
     * or a triangle in the top or bottom middle for the middle territories.
     */
    public static ArrayList<WorldMap.TileLocation> getAllTilesOfTerritory(Game game, int territory) {
        ArrayList<WorldMap.TileLocation> positions = new ArrayList<>();

        // Indices above 3 are the middle territories: triangles whose base spans the middle third
        // of the columns and which narrow by one column on each side per row.
        if (territory > TERRITORY_UP_TO_4_PLAYERS) {

            // Example, 60x60: columns 20..39, up to 20 rows, the bottom triangle starts at row
            // 60*7/12 = 35 and the top one at row 25; Math.round here receives already truncated
            // integer results.
            int antColumnsStart = Math.round(game.mWorldMap.mapSizeColumns / 3);
            int antColumnsEnd = game.mWorldMap.mapSizeColumns - antColumnsStart;

            int antRows = Math.round(game.mWorldMap.mapSizeRows / 3);
            // first row of the bottom middle territory
            int orientation = Math.round(game.mWorldMap.mapSizeRows * 7 / 12);
            // first row of the top middle territory, going upwards
            int inverseOritentaion = Math.round(game.mWorldMap.mapSizeRows * 5 / 12);

            for (int i = 0; i < antRows; i++) {
                for (int col = antColumnsStart; col < antColumnsEnd; col++) {
                    int row = i;

                    if (territory == TERRITORY_MIDDLE_BOTTOM) {
                        row = row + orientation;
                    }

                    if (territory == TERRITORY_MIDDLE_TOP) {
                        // The top triangle grows upwards, row i becoming 25 - i in the 60-row
                        // example, so both middle triangles have their wide base toward the map
                        // centre.
                        row = row * (-1) + inverseOritentaion;
                    }

                    positions.add(game.mWorldMap.getTileLocation(row, col));
                }

                antColumnsStart++;
                antColumnsEnd--;

                // Stops once the span closes; on 60 columns the span 20..39 shrinks to 30..30
                // after ten rows, so only 10 of the 20 rows are used.
                if(antColumnsStart == antColumnsEnd)
                    break;
            }
        } else {
            // Corner triangle in local coordinates: rows/3 rows, the first one columns/3 wide and
            // each next one a column shorter (20+19+...+1 = 210 tiles on 60x60), mirrored into its
            // corner by getRotatedTileLocation.
            int antRows = Math.round(game.mWorldMap.mapSizeRows / 3);
            int antColumns = Math.round(game.mWorldMap.mapSizeColumns / 3);

            for (int i = 0; i < antRows; i++) {
                // The antColumns gets smaller by each iteration.
                for (int j = 0; j < antColumns; j++) {
                    positions.add(getRotatedTileLocation(game, territory, i, j));
                }

                antColumns--;
            }
        }

        return positions;
    }

    private Unit getAlreadyPlacedPlayerTC(Player player) {
        Unit comCenter;
        ArrayList<Unit> comCenters;

        // The first unit returned by getAllPlayerUnits with argument 2 is taken as the player's
        // TC, null when the list is empty.
        comCenters = ui.getGame().mWorldMap.getAllPlayerUnits(player, 2);
        if (comCenters.size() > 0)
            comCenter = comCenters.get(0);
        else
            comCenter = null;

        return comCenter;
    }

    private Integer getPlayerTerritoryIfExists(ArrayList<Integer> occupiedTerritory, Unit comCenter, int antPlayers) {
        // Returns the first free territory whose tiles include the TC's tile; occupied territories
        // are not searched, and a TC outside every free triangle yields null, so the caller picks
        // a random territory.
        if (comCenter != null) {
            ArrayList<Integer> possibleTerritory = getPossibleTerritories(occupiedTerritory, antPlayers);

            for (Integer territory : possibleTerritory) {

                ArrayList<WorldMap.TileLocation> tiles = getAllTilesOfTerritory(game, territory);

                for (WorldMap.TileLocation tile : tiles) {
                    if (tile.column == comCenter.getSafeCol() && tile.row == comCenter.getSafeRow())
                        return territory;
                }
            }
        }

        return null;
    }

    private ArrayList<Integer> getPossibleTerritories(ArrayList<Integer> occupiedTerritory, int antPlayers) {
        int territoryRange;
        ArrayList<Integer> possibleTerritory = new ArrayList<Integer>();

        // More than four players also opens the middle territories; the result lists the free
        // indices in ascending order.
        if (antPlayers > 4)
            territoryRange = TERRITORY_UP_TO_MAX_PLAYERS;
        else
            territoryRange = TERRITORY_UP_TO_4_PLAYERS;

        for (int i = 0; i <= territoryRange; i++) {
            if (!occupiedTerritory.contains(i))
                possibleTerritory.add(i);
        }

        return possibleTerritory;
    }

    private int getRandomTerritory(ArrayList<Integer> occupiedTerritory, int antPlayers) {
        ArrayList<Integer> possibleTerritory = getPossibleTerritories(occupiedTerritory, antPlayers);

        // Precondition: at least one territory is still free; the random pick is recorded in the
        // caller's occupiedTerritory list.
        int index = (int) Math.round(Math.random() * (possibleTerritory.size() - 1));
        int territory = possibleTerritory.get(index);

        occupiedTerritory.add(territory);

        return territory;
    }

    /**
     * Maps a row and column counted from the corner of the given corner territory to the concrete tile location.
     */
    public static WorldMap.TileLocation getRotatedTileLocation(Game game, int territory, int row, int col) {
        // These signs flip rows for the bottom corners and columns for the right corners; TOP_LEFT
        // keeps both axes.
        int orienteLeft_rows = 1;
        int orienteDown_colums = 1;

        switch (territory) {
            case TERRITORY_BOTTOM_LEFT:
                orienteLeft_rows = -1;
                break;
            case TERRITORY_BOTTOM_RIGHT:
                orienteDown_colums = -1;
                orienteLeft_rows = -1;
                break;
            case TERRITORY_TOP_RIGHT:
                orienteDown_colums = -1;
                break;
        }

        // A flipped index r becomes size - 1 - r, an unflipped one stays r; e.g. row 0 in
        // TERRITORY_BOTTOM_LEFT with 60 rows gives -(0+1), then 60 - 1 = 59.
        int correctedRow = (row + 1) * orienteLeft_rows;
        int calculated_rows;

        if (correctedRow < 0)
            calculated_rows = game.mWorldMap.mapSizeRows + correctedRow;
        else
            calculated_rows = correctedRow - 1;

        int correctedCol = (col + 1) * orienteDown_colums;
        int calculated_columns;

        if (correctedCol < 0)
            calculated_columns = game.mWorldMap.mapSizeColumns + correctedCol;
        else
            calculated_columns = correctedCol - 1;

        WorldMap.TileLocation newLoc = new WorldMap.TileLocation(calculated_rows, calculated_columns);

        return newLoc;
    }

    /**
     * With addTile true, it appends each territory tile that has a neutral TC type able to stand
     * there and no unit, and, when checkForGround is set, a tileLands value below zero. With
     * addTile false, it removes the territory's tiles from positions instead; either way it
     * returns the same list it was given.
     */
    public static ArrayList<WorldMap.TileLocation> getTCPlacesByGivenTerritory(Game game, int territory, ArrayList<WorldMap.TileLocation> positions, boolean checkForGround, boolean addTile) {
        ArrayList<WorldMap.TileLocation> TCsTestForPositions = getAllTilesOfTerritory(game, territory);

        for (WorldMap.TileLocation tile : TCsTestForPositions) {
            if (addTile) {
                boolean isPlacable = isTCPlacable(game, tile);
                boolean isOnGround = true;
                // tileLands is filled by generateTileLands, which generateTCs calls before any
                // territory filtering.
                if (game.mWorldMap.tileLands[tile.row][tile.column] >= 0 && checkForGround)
                    isOnGround = false;

                boolean isOnCorrectPlace = true;
                if (game.mWorldMap.getTileUnits()[tile.row][tile.column] != null)
                    isOnCorrectPlace = false;

                if (isPlacable && isOnGround && isOnCorrectPlace) {
                    positions.add(tile);
                }
            } else {
                // Removal matches by row and column, not by object identity.
                tCPlacesArrayRemoveTile(positions, tile);
            }
        }

        return positions;
    }

    /**
     * Returns the positions at exactly the given distance from commandCenter, or, if distanceSubtractFrom
     * is not null, the positions between distanceSubtractFrom and the given distance.
     */
    private ArrayList<WorldMap.TileLocation> getTCPlacesWithinRange(ArrayList<WorldMap.TileLocation> positions, int distance, WorldMap.TileLocation commandCenter, Integer distanceSubtractFrom) {
        ArrayList<WorldMap.TileLocation> responseArray = new ArrayList<>();

        for (WorldMap.TileLocation tile : positions) {
            if (distanceSubtractFrom == null) {
                if (WorldMap.getTileDistance(commandCenter.row, commandCenter.column, tile.row, tile.column) == distance)
                    responseArray.add(tile);
            } else {
                // Range mode is inclusive at both ends: with 4 and 7, tiles at distance 4, 5, 6 or
                // 7 qualify.
                if (WorldMap.getTileDistance(commandCenter.row, commandCenter.column, tile.row, tile.column) <= distance
                        && WorldMap.getTileDistance(commandCenter.row, commandCenter.column, tile.row, tile.column) >= distanceSubtractFrom) {
                    responseArray.add(tile);
                }
            }
        }

        return responseArray;
    }

    /**
     * Gives the territory names used in error and log messages; any other index gives UNKNOWN.
     */
    public static String getTerritoryName(int territory) {
        switch (territory) {
            case TERRITORY_BOTTOM_LEFT:
                return "TERRITORY_BOTTOM_LEFT";
            case TERRITORY_BOTTOM_RIGHT:
                return "TERRITORY_BOTTOM_RIGHT";
            case TERRITORY_TOP_LEFT:
                return "TERRITORY_TOP_LEFT";
            case TERRITORY_TOP_RIGHT:
                return "TERRITORY_TOP_RIGHT";
            case TERRITORY_MIDDLE_TOP:
                return "TERRITORY_MIDDLE_TOP";
            case TERRITORY_MIDDLE_BOTTOM:
                return "TERRITORY_MIDDLE_BOTTOM";
        }

        return "UNKNOWN";
    }

    public static boolean isTCPlacable(Game game, WorldMap.TileLocation tile) {
        boolean isTCPlacable;

        // A tile qualifies only when the neutral player has a TC type for its terrain (-1 means
        // none) and that type may stand there.
        int buildableUnitType = AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[tile.row][tile.column]);
        if (buildableUnitType != -1)
            isTCPlacable = game.mWorldMap.isTileSteppableByBuildable(tile.row, tile.column, buildableUnitType);
        else
            isTCPlacable = false;

        return isTCPlacable;
    }

    private Unit playerTCSpawnOnSpawnPoint(Player player, ArrayList<Unit> spawnPoints) {
        Unit newUnit = null;
        Unit spawnPoint = null;

        // Each drawn spawn point is removed from the shared list, so two players never get the
        // same one.
        if (spawnPoints.size() > 0) {
            int index = Tools.getRandomItemOfSize0Based(spawnPoints.size());
            spawnPoint = spawnPoints.get(index);
            spawnPoints.remove(index);
        }

        // With the list used up, any remaining spawner is taken, even one of a type not selected
        // for this player count.
        if (spawnPoint == null)
            spawnPoint = findAnySpawner();

        if (spawnPoint != null) {
            WorldMap.TileLocation loc = spawnPoint.getSafeLocation();
            // The spawner unit is deleted before the TC is added on its tile.
            ui.getGame().mWorldMap.deleteUnitInternalSub(spawnPoint, spawnPoint.getPlayer());

            // if the terrain has no TC type, fall back to the default one
            int buildableUnitType = AiProduction.getTCType(player, game.mWorldMap.getTileTerrain()[loc.row][loc.column]);
            if(buildableUnitType == -1)
                buildableUnitType = AiProduction.getTCType(player, null);

            newUnit = ui.addUnit(buildableUnitType, player, loc.row, loc.column).unit;
        }

        // Null when the map has no spawner at all; the caller then places a TC on a random tile of
        // the player's territory.
        return newUnit;
    }


    public static void tCPlacesArrayRemoveTile(ArrayList<WorldMap.TileLocation> positions, WorldMap.TileLocation tile) {
        int br = 0;
        // Breaks right after removing, because the for-each iterator would throw
        // ConcurrentModificationException on its next step; only the first match is removed.
        for (WorldMap.TileLocation t : positions) {
            if (t.row == tile.row && t.column == tile.column) {
                positions.remove(br);
                break;
            }

            br++;
        }
    }

    /**
     * For CORNER_SURROUNDING, pads shadowPlayerTCs with fake TC locations, each in a random free
     * territory, until there are four holders. The neutral rounds thus treat a 2-player map like a
     * 4-player one; an ERRCODE string is returned when a chosen territory has no usable tile.
     */
    public String addFakeTCs(Game game, ETCGenMode tcGenMode, boolean needTCByTheShore, ArrayList<Integer> occupiedTerritory, ArrayList<TCGenTcHolder> shadowPlayerTCs) {
        if (tcGenMode == ETCGenMode.CORNER_SURROUNDING) {
            if (shadowPlayerTCs.size() < 4) {
                //add
                if (Defines.isL())
                    Defines.logv("generateTCs", "adding fake TCz cnt:" + shadowPlayerTCs.size());

                // Runs 4 - size times: with two real TCs, i takes 3 and 4, adding two fake
                // holders.
                for (int i = shadowPlayerTCs.size() + 1; i <= 4; i++) {
                    ArrayList<WorldMap.TileLocation> positions = new ArrayList<>();

                    // getRandomTerritory marks the territory occupied, so generateTCNeutrals later
                    // excludes its tiles from the general neutral places.
                    int territory = getRandomTerritory(occupiedTerritory, game.getNonNeutralPlayerCount());

                    positions = getTCPlacesByGivenTerritory(game, territory, positions, needTCByTheShore, true);

                    if (positions.size() == 0) {
                        return "ERRCODE:03: This map is not ok, there is no any grounds to place any TCs -> territory: " + getTerritoryName(territory);
                    }

                    int index = (int) Math.round(Math.random() * (positions.size() - 1));
                    WorldMap.TileLocation tcLocation = positions.get(index);

                    if (Defines.isL())
                        Log.v("generateTCs", "adding to territory:" + getTerritoryName(territory) + " pos:" + tcLocation);

                    positions.remove(index);
                    // A fake holder places no unit; only its location serves as a centre for the
                    // neutral rounds.
                    shadowPlayerTCs.add(new TCGenTcHolder(tcLocation));
                }
            }
        }

        return null;
    }

    /**
     * Places antNeutralTCByEachPlayer neutral TCs at random tiles of positions, preferring tiles
     * near comCenter; the caller checks that positions holds at least that many tiles.
     */
    public void addNeutralTCsAroundPlayer(Game game, int MAX_TRIALS, int NUM_PLACE_SMART_DISTANCE_TO_PLAYER_TC, ArrayList<WorldMap.TileLocation> positions, int antNeutralTCByEachPlayer, Unit comCenter) {
        for (int count = 0; count < antNeutralTCByEachPlayer; count++) {
            int row, col;
            boolean ok = false;
            // trials is reset for each TC, so each TC gets MAX_TRIALS picks under the distance
            // rule.
            int trials = 0;

            while (!ok) {
                int index = (int) Math.round(Math.random() * (positions.size() - 1));
                row = positions.get(index).row;
                col = positions.get(index).column;
                ok = true;

                // A rejected tile stays in the list and may be drawn again; once trials reaches
                // MAX_TRIALS the distance test is skipped and the next pick is accepted.
                if (trials < MAX_TRIALS && WorldMap.getTileDistance(comCenter, row, col) > NUM_PLACE_SMART_DISTANCE_TO_PLAYER_TC)
                    ok = false;
                else {
                    if (Defines.isL())
                        Log.v("generateTCs", "place smart:" + (trials < MAX_TRIALS));
                }

                trials++;

                if(ok)	{
                    ui.addUnit(AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[row][col]), game.playerNeutral, row, col);
                    // Removing the used tile keeps it from being picked for the next TC.
                    positions.remove(index);
                }
            }
        }
    }

    public Unit addPlayerTCAutomatically( ArrayList<WorldMap.TileLocation> positions, Player player) {

        // Precondition: positions is non-empty; the chosen tile is removed, so the player's
        // neutral TCs cannot be placed on it.
        int index = (int) Math.round(Math.random() * (positions.size() - 1));
        WorldMap.TileLocation tcLocation = positions.get(index);

        Ui.UiUnit comCenter = ui.addUnit(AiProduction.getTCType(player, game.mWorldMap.getTileTerrain()[tcLocation.row][tcLocation.column]),
                player, tcLocation.row, tcLocation.column);

        positions.remove(index);

        return comCenter.unit;
    }

    /**
     * For each non-neutral player, reuses an existing TC or one put on a spawn point, else places
     * one at a random tile of its territory. It also occupies a territory, adds a holder and
     * starting units, and optionally places that player's neutral share; the first ERRCODE string
     * ends the loop with earlier players already set up.
     */
    public String addPlayerTCAutomaticallySorted(Game game, WorldMap.EMapStartingUnits startingUnitsCode, int antNeutralTCByEachPlayer, boolean needTCByTheShore, ArrayList<Integer> occupiedTerritory, ArrayList<TCGenTcHolder> shadowPlayerTCs, boolean addNeutralTCs) {
        // Gathered once for the whole player loop, so each spawn point serves one player at most.
        ArrayList<Unit> spawnPointsForPlayer = findSpawnersOfTypes(game.getNonNeutralPlayerCount());
        Unit comCenter;

        for (Player player : game.players) {
            if (player.isNeutral())
                continue;

            ArrayList<WorldMap.TileLocation> positions = new ArrayList<>();

            // An existing TC takes precedence over any spawn point.
            comCenter = getAlreadyPlacedPlayerTC(player);

            if(comCenter == null)
                comCenter = playerTCSpawnOnSpawnPoint(player, spawnPointsForPlayer);

            // The territory is looked up only among free ones. As with getRandomTerritory, the
            // found one is added to occupiedTerritory.
            Integer territory = getPlayerTerritoryIfExists(occupiedTerritory, comCenter, game.getNonNeutralPlayerCount());
            if (territory == null)
                territory = getRandomTerritory(occupiedTerritory, game.getNonNeutralPlayerCount());
            else
                occupiedTerritory.add(territory);

            // get all viable tiles for placing
            positions = getTCPlacesByGivenTerritory(game, territory, positions, needTCByTheShore, true);

            // An empty territory fails even when the player already has a TC.
            if (positions.size() == 0) {
                return "ERRCODE:01: This map is not ok, there is no any grounds to place any TCs -> territory: " + getTerritoryName(territory);
            }

            //if the headquarter spawnPoint is missing, we just add it automatically
            if (comCenter == null) {
                comCenter = addPlayerTCAutomatically(positions, player);
            }

            // Real holders are added in player order; addFakeTCs appends the fake ones after them.
            shadowPlayerTCs.add(new TCGenTcHolder(comCenter));
            generateInitialUnits(ui, startingUnitsCode, comCenter);

            //add the neutral headquarters
            if (addNeutralTCs) {
                // On shore maps the tile list above was limited by the tileLands test; for the
                // neutral TCs it is rebuilt without that test, so any free placable tile of the
                // territory counts.
                if (needTCByTheShore) {
                    ArrayList<WorldMap.TileLocation> positionsSolveableForAll = new ArrayList<>();
                    positions = getTCPlacesByGivenTerritory(game, territory, positionsSolveableForAll, false, true);
                }

                // One free tile is needed per neutral TC; a share of 4 with only 3 tiles ends
                // setup with ERRCODE:02.
                if (positions.size() < antNeutralTCByEachPlayer) {
                    return "ERRCODE:02: This map is not ok, there is not enough ground around the player for the neutral TC-s:" +
                            antNeutralTCByEachPlayer + " have:" + positions.size() + " territory: " + getTerritoryName(territory);
                }

                addNeutralTCsAroundPlayer(game, C_SMART_TC_MAX_TRIALS, C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC, positions, antNeutralTCByEachPlayer, comCenter);
            }
        }

        // Leftover spawners, including those of unselected player counts, are removed so none
        // remain on the finished map.
        clearSpawnPoints();

        return null;
    }

    /**
     * Rescans the whole map after each deletion until findAnySpawner returns null, costing one
     * full scan per spawner.
     */
    public void clearSpawnPoints() {
        Unit spawnPoint = findAnySpawner();
        while (spawnPoint != null) {
            if (spawnPoint != null) {
                ui.getGame().mWorldMap.deleteUnitInternalSub(spawnPoint, spawnPoint.getPlayer());
            }

            spawnPoint = findAnySpawner();
        }
    }


    /**
     * Pads the holders with fake TCs and drops all occupied territories from the free placable
     * tiles. It then places needGenerate neutral TCs, rounded up to a multiple of the holder
     * count: first in fair rounds around the holders, then any rest at random.
     */
    public String generateTCNeutrals(Game game, ETCGenMode tcGenMode, int needGenerate,
                                     boolean needTCByTheShore, ArrayList<Integer> occupiedTerritory, ArrayList<TCGenTcHolder> shadowPlayerTCs) {

        // Must run before the territory filter below, because it adds the fake TCs' territories to
        // occupiedTerritory.
        String err = addFakeTCs(game, tcGenMode, needTCByTheShore, occupiedTerritory, shadowPlayerTCs);
        if (err != null) {
            return err;
        }

        ArrayList<WorldMap.TileLocation> positions = getAllNeutralTCPlaces(game);
        // Player and fake territories are removed so these TCs land outside them; the players' own
        // neutral shares were placed inside earlier.
        for (Integer territory : occupiedTerritory) {
            positions = getTCPlacesByGivenTerritory(game, territory, positions, false, false);
        }

        if (positions.size() < needGenerate) {
            return "ERRCODE:04: This map is not ok: there is not enough ground for the neutral TC-s (far from player): " + needGenerate + " but array:" + positions.size();
        }
        int needGenerateRounded;
        if (tcGenMode == ETCGenMode.OLD_RANDOM) {
            throw new RuntimeException("ERRCODE:0X1: OLD_RANDOM mode not supported");
        } else if (tcGenMode == ETCGenMode.PLAYER_SURROUNDING) {
            throw new RuntimeException("ERRCODE:0X1: PLAYER_SURROUNDING mode not supported");
        } else {
            //CORNER_SURROUNDING
            int antNeutralTCsDistributedFairlyPerPlayer = shadowPlayerTCs.size();
            // rounded up to a multiple of the (real and fake) player TCs
            needGenerateRounded = (int) Math.round(Math.ceil((float) needGenerate / (float) antNeutralTCsDistributedFairlyPerPlayer)) * antNeutralTCsDistributedFairlyPerPlayer;
            // The rounded quota is, for needGenerate 10 and 4 holders, ceil(2.5) = 3 per holder,
            // 12 in total. Rounds then use distances from 4 up to (columns + rows) / 4, which is
            // 30 on a 60x60 map.
            int closestDistanceAzRange = 4;
            int distanceBetweenCommandCenters = Math.round((game.mWorldMap.mapSizeColumns + game.mWorldMap.mapSizeRows) / 4);

            // When the upper bound is 4 or less the range would hold at most one distance, so it
            // starts at 1 instead; an 8x8 map gives 16/4 = 4 and the range 1..4.
            if (closestDistanceAzRange >= distanceBetweenCommandCenters)
                closestDistanceAzRange = 1;


            // Checked again with the rounded quota, which can exceed needGenerate by up to the
            // holder count minus one.
            if (positions.size() < needGenerateRounded){
                return "ERRCODE:05: This map is not ok: there is not enough ground for the neutral TC-s (far from player):" + needGenerateRounded + " but array:" + positions.size();
            }

            // Returns how much of the rounded quota the fair rounds could not place.
            int notGenerated = placeNerutralTCsRandomly(positions, needGenerateRounded, shadowPlayerTCs,
                    antNeutralTCsDistributedFairlyPerPlayer, closestDistanceAzRange, distanceBetweenCommandCenters);

            // Enough tiles remain, since every placement removed one tile and the size check above
            // covered the whole rounded quota.
            placeNeutralTCsRandomly(game, positions, notGenerated);
        }

        return null;
    }

    /**
     * Waters and lands are built first because the shore test in territory filtering reads
     * tileLands.
     */
    public String generateTCs(Game game, WorldMap.EMapTCs tcType, WorldMap.EMapStartingUnits startingUnits, ETCGenMode tcGenMode) {
        game.mWorldMap.generateTileWaters();
        game.mWorldMap.generateTileLands();

        ArrayList<WorldMap.TileLocation> tilesToPlaceTC = new ArrayList<>();

        TcAmounts amounts = generateTCsGetTCAmounts(tcType, game.mWorldMap.mapSizeColumns, game.mWorldMap.mapSizeRows);

        int maxTCamount = amounts.countNeutralTCs;
        int antNeutralTCByEachPlayer = amounts.countNeutralTCByEachPlayer;

        // Subtracts one per-player share for each of players.length - 1 entries; a total of 60, a
        // share of 4 and three entries give 60 - 2*4 = 52.
        int antNeutralTCs = maxTCamount - ((game.players.length - 1) * antNeutralTCByEachPlayer);


        boolean needTCByTheShore = getNeedTCByTheShore(game);

        ArrayList<Integer> occupiedTerritory = new ArrayList<Integer>();
        ArrayList<TCGenTcHolder> shadowPlayerTCs = new ArrayList<TCGenTcHolder>();

        // neutral TCs are only generated if the map has none yet
        boolean addNeutralTCs = findNeutralTC() == null;

        CallTcPlace.getParamsInClass(game, tcType);

        // addNeutralTCs was fixed before this call, because the per-player neutral TCs it places
        // would otherwise make findNeutralTC succeed.
        String err = addPlayerTCAutomaticallySorted(game, startingUnits, antNeutralTCByEachPlayer, needTCByTheShore,
                occupiedTerritory, shadowPlayerTCs, addNeutralTCs);
        if (err != null)
            return err;

        if (addNeutralTCs) {
            err = generateTCNeutrals(game, tcGenMode, antNeutralTCs, needTCByTheShore, occupiedTerritory, shadowPlayerTCs);

            if (err != null) return err;
        }

        return null;
    }

    /**
     * Every tile, in row-major order, that can host a neutral TC type and has no unit yet.
     */
    public ArrayList<WorldMap.TileLocation> getAllNeutralTCPlaces(Game game) {
        ArrayList<WorldMap.TileLocation> allNeutralTCPlaces = new ArrayList<>();

        for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
            for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
                if (isTCPlacable(game, game.mWorldMap.getTileLocation(i, j))) {
                    if (game.mWorldMap.getTileUnits()[i][j] == null) {
                        allNeutralTCPlaces.add(game.mWorldMap.getTileLocation(i, j));
                    }
                }
            }
        }

        return allNeutralTCPlaces;
    }

    /**
     * True when the map name contains ocean or rocky (case-sensitive, whole-string regex), false
     * for a null name; it makes player and fake TC tiles require a tileLands value below zero.
     */
    public boolean getNeedTCByTheShore(Game game) {
        boolean needTCByTheShore;

        if (game.mWorldMap.mapName != null && (game.mWorldMap.mapName.matches(".*ocean.*") || game.mWorldMap.mapName.matches(".*rocky.*")))
            needTCByTheShore = true;
        else
            needTCByTheShore = false;

        return needTCByTheShore;
    }

    /**
     * Runs the fair rounds twice on the same shrinking tile list: first with exact distances from
     * each holder, then, for whatever is still missing, with inclusive ranges from
     * closestDistanceAzRange, which reaches tiles the exact run could not use. Returns the count
     * still unplaced.
     */
    public int placeNerutralTCsRandomly(ArrayList<WorldMap.TileLocation> remainingPlaces,
                                        int needGenerateAndAdd,
                                        ArrayList<TCGenTcHolder> shadowPlayerTCs,
                                        int antNeutralTCsDistributedFairlyPerPlayer,
                                        int closestDistanceAzRange,
                                        int distanceBetweenCommandCenters) {
        if (Defines.isL())
            Log.v("generateTCs", "needgenerate:" + needGenerateAndAdd + " players:" + antNeutralTCsDistributedFairlyPerPlayer);

        int addedByVirtualComandCenterWay =
                generateTCLoopUseShadowPlayers(remainingPlaces, closestDistanceAzRange, distanceBetweenCommandCenters, shadowPlayerTCs, needGenerateAndAdd, false);

        if (Defines.isL())
            Defines.logv("generateTCs", "firstRun:" + addedByVirtualComandCenterWay);

        needGenerateAndAdd -= addedByVirtualComandCenterWay;
        if (needGenerateAndAdd > 0) {
            int addednew = generateTCLoopUseShadowPlayers(remainingPlaces, closestDistanceAzRange, distanceBetweenCommandCenters, shadowPlayerTCs, needGenerateAndAdd, true);
            needGenerateAndAdd -= addednew;

            if (Defines.isL())
                Defines.logv("generateTCs", "secondRun:" + addednew);
        }
        return needGenerateAndAdd;
    }

    /**
     * Precondition: remainingPlaces holds at least needGenerateAndAdd tiles; each placement
     * removes its tile.
     */
    public void placeNeutralTCsRandomly(Game game, ArrayList<WorldMap.TileLocation> remainingPlaces, int needGenerateAndAdd) {
        // last chance: place the rest randomly
        if (needGenerateAndAdd > 0) {
            if (Defines.isL())
                Log.v("generateTCs", "last chance: old way:" + needGenerateAndAdd);

            for (int count = 0; count < needGenerateAndAdd; count++) {
                int row, col;

                int index = (int) Math.round(Math.random() * (remainingPlaces.size() - 1));
                row = remainingPlaces.get(index).row;
                col = remainingPlaces.get(index).column;


                ui.addUnit(AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[row][col]), game.playerNeutral, row, col);
                remainingPlaces.remove(index);
            }
        }
    }

    /**
     * Holds either a player's TC or a fake TC location, and the next chosen neutral TC place near it.
     */
    class TCGenTcHolder {
        /**
         * Tile chosen for this holder in the current round of generateTCLoopUseShadowPlayers; null
         * between rounds.
         */
        WorldMap.TileLocation tlNextTcPlace;
        /**
         * Set only by the fake-TC constructor; a non-null value makes isFaceTC true and
         * getLocation return it.
         */
        WorldMap.TileLocation fakeTcPlace = null;
        Unit comCenter;

        public TCGenTcHolder(Unit comCenter) {
            this.comCenter = comCenter;
        }

        public TCGenTcHolder(WorldMap.TileLocation comCenter) {
            this.fakeTcPlace = comCenter;
        }

        /**
         * A real holder's location is read from its unit on every call through getSafeLocation.
         */
        public WorldMap.TileLocation getLocation() {
            if (isFaceTC())
                return fakeTcPlace;
            else
                return comCenter.getSafeLocation();
        }

        public boolean isFaceTC() {
            return fakeTcPlace != null;
        }
    }


    // Here starts the debug stuff

    public void DEBUG_showGeneratedTerritories(int shadowPlayerAnt, ArrayList<WorldMap.TileLocation> shadowPlayerTCs) {
    }

}
