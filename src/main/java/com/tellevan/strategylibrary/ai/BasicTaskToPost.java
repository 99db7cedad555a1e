/*
 * Holds one concrete unit order, identified by a BASIC_TASK constant, with a target row and column
 * and an optional highlighted path. The executor is kept both as a transient reference and as an
 * ID, so when serialization drops the reference reassignUnitExecutorByID can restore it from the
 * map. The path-taking constructor shortens the path in two passes: pathChopTillBlockingUnits
 * walks forward and stops at blocking or stealth units, then pathTrimNonSteppableTiles drops
 * trailing tiles the unit cannot stand on. Both passes move row and column to the last kept tile.
 */
package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;

import java.util.ArrayList;

public class BasicTaskToPost {
    public static final int BASIC_TASK_MOVE = 1;
    public static final int BASIC_TASK_ATTACK = 2;
    public static final int BASIC_TASK_HEAL = 3;
    public static final int BASIC_TASK_MEND = 4;
    public static final int BASIC_TASK_BUILD_TOWER = 5;
    public static final int BASIC_TASK_SPELLCAST = 6;
    public static final int BASIC_TASK_BUILD_FACTORY = 7;
    public static final int BASIC_TASK_BUILD_WALL = 8;
    public static final int BASIC_TASK_BUILD_BRIDGE = 9;
    public static final int BASIC_TASK_BUILD_CASTLE = 10;
    public static final int BASIC_TASK_BUILD_TECH_CENTER = 11;

    /**
     * Movement handed back when the path was shortened; set only by the path-trimming constructor.
     */
    public transient int movementToGiveBack;
    public Boolean wasActionSuccessful;
    int taskType;
    int row;
    int column;
    boolean isManualAction=false;
    WorldMap.TileLocation[] hLightPath;

    transient Unit unitExecutor;
    public int unitExecutorID;
    public Integer unitToBuild;
    public Integer effectDefID;

    /**
     * Takes only the executor ID, leaving unitExecutor null until reassignUnitExecutorByID runs;
     * the path is stored untrimmed.
     */
    public BasicTaskToPost(int taskType, int unitExecutorID, int row, int column, WorldMap.TileLocation[] hLightPath, boolean isManualAction){
        this.taskType = taskType;
        this.row = row;
        this.column = column;
        this.unitExecutorID = unitExecutorID;
        this.isManualAction = isManualAction;
        this.hLightPath = hLightPath;
    }

    public BasicTaskToPost(int taskType, Unit unitExecutor, int row, int column){
        this.taskType = taskType;
        this.unitExecutor = unitExecutor;
        this.row = row;
        this.column = column;
        // With a null unit the ID stays 0.
        if (unitExecutor!=null) unitExecutorID = unitExecutor.getId();
    }

    public BasicTaskToPost(int taskType, Unit unitExecutor, int row, int column, boolean isManualAction){
        this(taskType, unitExecutor, row, column);
        this.isManualAction = isManualAction;
    }

    /**Cuts the given path to the tiles the unit can really reach and sets row/column to the last of them.*/
    public BasicTaskToPost(int taskType, Unit unitExecutor, int row, int column, WorldMap.TileLocation[] hLightPath, boolean isManualAction){
        this(taskType, unitExecutor, row, column, isManualAction);
        this.hLightPath = hLightPath;
        if (hLightPath!=null && unitExecutor!=null){
            // Row and column start at the executor's tile, so if no tile survives both passes the
            // order ends where the unit stands.
            this.row = unitExecutor.getSafeRow();
            this.column = unitExecutor.getSafeCol();

            ArrayList<WorldMap.TileLocation> traveledPathTiles = new ArrayList<>();
            pathChopTillBlockingUnits(unitExecutor, hLightPath, traveledPathTiles);
            // Measured on the untrimmed input, so a cut in either pass counts as shortening.
            int oldMovePathLength = hLightPath.length;

			pathTrimNonSteppableTiles(unitExecutor, isManualAction, traveledPathTiles);
            int newMovePathLength = traveledPathTiles.size();

            movementToGiveBack = 0;
            if (newMovePathLength<oldMovePathLength) {
                // Example: 5 movement left and a 4-tile path cut to 2 gives back 3. Nothing is
                // returned when nothing was cut, even if the path was shorter than the remaining
                // movement; negatives clamp to 0.
                movementToGiveBack = unitExecutor.getRemainingMovement() - newMovePathLength;
                if (movementToGiveBack<0) movementToGiveBack = 0;
            }

            // An empty result becomes null rather than an empty array.
            if (traveledPathTiles.size() >0) {
                this.hLightPath = new WorldMap.TileLocation[traveledPathTiles.size()];
                this.hLightPath = traveledPathTiles.toArray(this.hLightPath);
            }
            else this.hLightPath = null;
        }
    }

    public static String logMe(BasicTaskToPost basicTaskToPost) {

        // Returns a placeholder for null instead of throwing.
        if (basicTaskToPost==null) return "No Task(null)";
        return basicTaskToPost.getTaskTypeName() + " exec:"
                + Unit.logMeSafe(basicTaskToPost.unitExecutor) + " loc:"+ basicTaskToPost.getRow() + "/" + basicTaskToPost.getColumn();
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getTaskType() {
        return taskType;
    }

    public String getTaskTypeName() {
        if (getTaskType()==BASIC_TASK_MOVE) return "BASIC_TASK_MOVE";
        else
        if (getTaskType()==BASIC_TASK_ATTACK) return "BASIC_TASK_ATTACK";
        else
        if (getTaskType()==BASIC_TASK_HEAL) return "BASIC_TASK_HEAL";
        else
        if (getTaskType()==BASIC_TASK_MEND) return "BASIC_TASK_MEND";
        else
        if (getTaskType()==BASIC_TASK_BUILD_TOWER) return "BASIC_TASK_BUILD_TOWER";
        else
        if (getTaskType()==BASIC_TASK_SPELLCAST) return "BASIC_TASK_SPELLCAST";
        else
        if (getTaskType()==BASIC_TASK_BUILD_FACTORY) return "BASIC_TASK_BUILD_FACTORY";
        else
        if (getTaskType()==BASIC_TASK_BUILD_WALL) return "BASIC_TASK_BUILD_WALL";
        else
        if (getTaskType()==BASIC_TASK_BUILD_BRIDGE) return "BASIC_TASK_BUILD_BRIDGE";
        else
        if (getTaskType()==BASIC_TASK_BUILD_CASTLE) return "BASIC_TASK_BUILD_CASTLE";
        else
        if (getTaskType()==BASIC_TASK_BUILD_TECH_CENTER) return "BASIC_TASK_BUILD_TECH_CENTER";

        // Unknown type numbers fall through to a label carrying the raw number.
        return "non-translated task:"+ getTaskType();
    }

    public Unit getUnitExecutor() {
        return unitExecutor;
    }

    public WorldMap.TileLocation[] gethLightPath() {
        return hLightPath;
    }

    public boolean isManualAction() {
        return isManualAction;
    }

    /**@return true if a non-allied unit on the tile stops the mover before it*/
    public boolean isUnitBlocksMovement(Unit unitToStepOn, Unit unitOnTile){
        boolean answ = false;
        if (unitOnTile==null) return answ;
        // Allies never block. An enemy blocks when it has STEALTH_FORCES_STEP_BLOCKED, or is a
        // stealth unit that neither lets this mover through nor can be stepped on.
        if (!unitOnTile.getPlayer().isAlly(unitToStepOn.getPlayer())){
            if (unitOnTile.hasSpecUnitAction(Unit.ESpecUnitAction.STEALTH_FORCES_STEP_BLOCKED)||
                    (unitOnTile.isStealthUnit()&&!unitOnTile.canThisGoTruMe(unitToStepOn) && !unitOnTile.isSteppable()))
                answ = true;
        }
        return answ;
    }

    /**@return true if a non-allied stealth unit on the tile forces the mover to stop on that tile*/
    public boolean isUnitStealthToStepOn(Unit unitToStepOn, Unit unitOnTile){
        return unitOnTile!=null && !(unitOnTile.getPlayer().isAlly(unitToStepOn.getPlayer()))
                && unitOnTile.hasSpecUnitAction(Unit.ESpecUnitAction.STEALTH_FORCES_STEP_ON)
                && !unitOnTile.canThisGoTruMe(unitToStepOn);
    }

    public void pathChopTillBlockingUnits(Unit unitExecutor, WorldMap.TileLocation[] hLightPath, ArrayList<WorldMap.TileLocation> traveledPathTiles) {
        boolean isAiPlayer =  unitExecutor.getPlayer().isAiControlled();
        boolean AI_SILLY_MOVEMENT = isAiPlayer && AiDifficultyManager.hasAbility(unitExecutor.getPlayer().controller, AiDifficulty.EAblility.AI_SILLY_MOVEMENT);
        // Counts kept tiles. Example of silly movement on a 6-tile path: travCount reaches 4,
        // above 6/2 = 3, at the fifth tile, so four tiles are kept.
        int travCount = 0;
        for (WorldMap.TileLocation tile : hLightPath) {

            Unit unitOnTile = unitExecutor.map.getTileUnits()[tile.row][tile.column];
            boolean blocking = isUnitBlocksMovement(unitExecutor, unitOnTile);
            // a silly-moving AI stops halfway along its path
            if (AI_SILLY_MOVEMENT && travCount > (hLightPath.length/2)) blocking = true;
            if (blocking) break;
            else {
                row = tile.row;
                column = tile.column;
                traveledPathTiles.add(tile);
            }

            // Checked after the tile is kept: the mover still enters a tile holding a step-on
            // stealth unit but goes no further.
            boolean stealtTile = isUnitStealthToStepOn(unitExecutor, unitOnTile);
            if (stealtTile) break;

            travCount++;
        }
    }

    public void pathTrimNonSteppableTiles(Unit unitExecutor, boolean isManualAction, ArrayList<WorldMap.TileLocation> traveledPathTiles){

        // Walks back from the end and stops at the first tile the unit can really stand on, so
        // only a trailing run of bad tiles is removed; bad tiles earlier in the path stay.
        for (int i=traveledPathTiles.size()-1;i>=0;i--){

            WorldMap.TileLocation tile = traveledPathTiles.get(i);
            Unit unitOnTile = unitExecutor.map.getTileUnits()[tile.row][tile.column];
            boolean stealtTile = unitOnTile != null && unitOnTile.isStealthUnit() && (!unitOnTile.isSteppable());
            if (!unitExecutor.canStepOnTileReally(unitExecutor.map, tile.row, tile.column, isManualAction, false) || stealtTile) {

                // i is the last index here, so i - 1 exists whenever more than one tile is left,
                // and the target moves to the tile before the removed one.
                if (traveledPathTiles.size() > 1) {
                    row = traveledPathTiles.get(i - 1).row;
                    column = traveledPathTiles.get(i - 1).column;
                }
                traveledPathTiles.remove(i);
                // With every tile removed, the target falls back to the unit's own tile.
                if (traveledPathTiles.size() == 0) {
                    row = unitExecutor.getSafeRow();
                    column = unitExecutor.getSafeCol();
                }

            } else break;

        }

    }

    public boolean reassignUnitExecutorByID(WorldMap map){
        // If the ID is not found on this map, the old reference, possibly null, is kept and false
        // is returned.
        Unit unitToCheck = map.getUnitByID(unitExecutorID, null);
        if (unitToCheck!=null) {
            unitExecutor = unitToCheck;
            return true;
        }
        else return false;
    }

    /**
     * Only changes the flag; a path already trimmed under the old flag is not recomputed.
     */
    public void setIsManualAction(boolean isManualAction) {
        this.isManualAction = isManualAction;
    }
}
