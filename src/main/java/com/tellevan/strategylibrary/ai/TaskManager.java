/*
 * Turns a unit's AI task into one concrete basic task to post, or null when nothing applies right
 * now. getBasicTaskToPost switches on the AI task code and checks whether the target is alive, and
 * whether the unit has movement or an action left. It then either builds a task aimed at the
 * target tile or falls back to evaluateGetCloserToBeInRange to approach. That routine reads the
 * unit's highlight grid and path finding, may plan for the water transport carrying the unit, and
 * registers or clears carrier calls. Its last fallback is the nearest highlighted tile from
 * evaluateGetCloserToBeInRangeOldVersion. The class keeps no fields; all state lives on the unit
 * and its map.
 */
package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.Arrays;

public class TaskManager {

	/**
	 * Approach mode. FOR_RANGED stops on path tiles that are still within shooting range.
	 * FOR_WAYPOINT limits path search to the remaining movement. FOR_NORMAL takes the farthest
	 * highlighted tile along the path.
	 */
	public enum EGetCloser {
		FOR_RANGED,
		FOR_WAYPOINT,
		FOR_NORMAL,
	}

	/**
	 * Maps AI task codes 12 to 17 onto basic task codes, so 15 becomes 9 and 12 becomes 5; any
	 * other code yields 0. getBasicTaskToPost only calls it for codes 12 to 17.
	 */
	public int convertAiTaskToBasicTask(int aiTaskType) {
		switch (aiTaskType) {
		case 12:
			return 5;
		case 13:
			return 7;
		case 14:
			return 8;
		case 15:
			return 9;
		case 16:
			return 10;
		case 17:
			return 11;
		}
		return 0;
	}

	/**
	 * Tries the tile itself first when checkTileItself is set, then neighbours in the fixed order
	 * row+1, row-1, col+1, col-1, stopping at the first one the unit can move to. When can ends
	 * false, row and column still hold the last tile tried, so callers must test can before using
	 * them. Both callers here pass checkTileItself false, so only neighbours of the given tile are
	 * offered.
	 */
	public CanMoveAdjacentOrToTileExtraResult canMoveAdjacentOrToTileExtra(int row, int col, boolean tileAndAround,
			boolean checkTileItself, boolean knownOnly, Unit unit) {
		CanMoveAdjacentOrToTileExtraResult ret = new CanMoveAdjacentOrToTileExtraResult();

		// One highlight grid is built and reused for up to five canMoveToTile checks.
		int[][] highlight = unit.map.highlightForUnit(unit, 0, knownOnly, false);

		ret.can = false;
		if (checkTileItself) {
			ret.can = unit.canMoveToTile(unit.map, row, col, highlight, knownOnly);
			ret.row = row;
			ret.column = col;
		}
		if (!ret.can && tileAndAround) {
			ret.row = row + 1;
			ret.can = unit.canMoveToTile(unit.map, row + 1, col, highlight, knownOnly);
			ret.column = col;

		}
		if (!ret.can && tileAndAround) {
			ret.row = row - 1;
			ret.can = unit.canMoveToTile(unit.map, row - 1, col, highlight, knownOnly);
			ret.column = col;
		}

		if (!ret.can && tileAndAround) {
			ret.column = col + 1;
			ret.can = unit.canMoveToTile(unit.map, row, col + 1, highlight, knownOnly);
			ret.row = row;
		}
		if (!ret.can && tileAndAround) {
			ret.column = col - 1;
			ret.can = unit.canMoveToTile(unit.map, row, col - 1, highlight, knownOnly);
			ret.row = row;
		}

		return ret;

	}

	/**
	 * Runs only when the unit is not aboard and its carrier call has an assigned carrier. If that
	 * carrier's tile has highlight 2 or 3, it returns a type 1 task to that tile; otherwise it
	 * returns null.
	 */
	public BasicTaskToPost carrierGetIntoCarrier(Unit unit, boolean currentlyInCarrier, int[][] highlight) {

		if (!currentlyInCarrier && unit.getAiCallCarrier() != null && unit.getAiCallCarrier().getAssignedCarrier() != null) {

			int reachable = highlight[unit.getAiCallCarrier().getAssignedCarrier().getSafeRowLATER()][unit.getAiCallCarrier()
					.getAssignedCarrier().getSafeColLATER()];

			if (reachable == 3 || reachable == 2) {

				BasicTaskToPost recruit = new BasicTaskToPost(1, unit, unit.getAiCallCarrier().getAssignedCarrier()
						.getSafeRowLATER(), unit.getAiCallCarrier().getAssignedCarrier().getSafeColLATER());

				// The call record is cleared as soon as the unit is sent toward its carrier.
				unit.unRegisterCallCarrier();

				return recruit;
			}

		}
		return null;
	}

	/**
	 * Approach planner: it finds a path for the unit or its carrier, picks the farthest usable
	 * tile on it, and manages carrier calls. It falls back to the nearest highlighted tile when no
	 * path tile qualifies.
	 */
	public BasicTaskToPost evaluateGetCloserToBeInRange(int targetRow, int targetCol, boolean allowCarry, EGetCloser mode, Unit unit) {

		// A unit with rangeAttack of 1 or less cannot use ranged mode, so it is handled as
		// FOR_NORMAL.
		if (unit.rangeAttack <= 1) {
			if (mode == EGetCloser.FOR_RANGED) {
				mode = EGetCloser.FOR_NORMAL;
			}
		}

		if (mode == EGetCloser.FOR_RANGED) {
			// Already able to shoot from the current tile: there is nothing to approach.
			if (unit.canShootFromToRangeCheck(null, unit.getSafeRow(), unit.getSafeCol(), targetRow, targetCol, 0)) {
				return null;
			}
		}

		// A target tile whose tileLands value is 0 disables carrying.
		if (allowCarry && unit.map.tileLands[targetRow][targetCol] == 0) {
			allowCarry = false;
		}

		boolean currentlyInCarrier = false;
		Unit unitToFindPathWith = unit;
		// Aboard a water transport, the path is planned for the carrier unless the target's land
		// can be unloaded onto from where it is.
		if (unit.isCarriedCurrently() && unit.carriedBy.isTransportWater()) {

			int targetLand = Math.abs(unit.map.tileLands[targetRow][targetCol]);
			boolean targetNotUnloadable = true;
			if (targetLand != 0) {
				targetNotUnloadable = !unit.map.isTileUnloadableToLand(unit.carriedBy, targetLand, unit, false);
			}

			// The carrier has to move when the target can't be reached by unloading here
			if (targetNotUnloadable) {
				currentlyInCarrier = true;
				unitToFindPathWith = unit.carriedBy;
			}

			// Carrying is cleared for any unit aboard a water transport, whether or not the
			// carrier takes over pathing.
			allowCarry = false;
		}

		// The grid belongs to the pathing unit, so a carrier's reachability decides which path
		// tiles count.
		int[][] highlight = unit.map.highlightForUnit(unitToFindPathWith, 0, false, false);

		{
			BasicTaskToPost ret = carrierGetIntoCarrier(unit, currentlyInCarrier, highlight);
			if (ret != null) {
				return ret;
			}
		}

		WorldMap.TileLocation[] path = null;
		// Only FOR_WAYPOINT limits the search to the unit's remaining movement; the other modes
		// pass -1.
		if (mode != EGetCloser.FOR_WAYPOINT) {
			path = unit.map.pathFindingManager.pathFinding.findPath(unitToFindPathWith, targetRow, targetCol,
					2, -1, false);
		} else {
			path = unit.map.pathFindingManager.pathFinding.findPath(unitToFindPathWith, targetRow, targetCol,
					2, unit.getRemainingMovement(), false);
		}

		if (!currentlyInCarrier && allowCarry && unit.canBeCarried) {

			// A carrier is called only when the plain search (mode 2) fails. A second search with
			// mode 3 then finds a path, and the call targets its first water tile. When the plain
			// path exists, any earlier call is dropped. A path found with mode 3 is also used by
			// the tile selection below.
			if (path == null) {
				path = unit.map.pathFindingManager.pathFinding.findPath(unit, targetRow, targetCol, 3, -1,
						false);
				if (path != null) {
					// Call a carrier to the first water tile on the way
					for (int i = 0; i <= path.length - 1; i++) {
						WorldMap.TileLocation p = path[i];
						if (unit.map.getTileTerrain()[p.row][p.column].isWater()) {
							unit.registerCallCarrier(1, targetRow, targetCol, p.row, p.column);
							break;
						}
					}

				}

			} else {
				unit.unRegisterCallCarrier();
			}
		}

		if (currentlyInCarrier) {

			int targetLand = Math.abs(unit.map.tileLands[targetRow][targetCol]);

			// When the carrier is pathing, the path is replaced by one to the closest tile from
			// which the target's land can be unloaded. If there is no such tile, the path to the
			// target is kept.
			WorldMap.TileLocation steppable = unit.map.getClosestTileUnloadableToLand(targetLand, unit, false);

			if (steppable != null) {
				if (Defines.isL()) {
					Defines.logv("SHIP", "Relocated to unload here:" + steppable.row + "/" + steppable.column);
				}
				path = unit.map.pathFindingManager.pathFinding.findPath(unitToFindPathWith, steppable.row, steppable.column,
						2, -1, false);
			}
		}

		BasicTaskToPost ret = null;
		if (path != null) {
			// Walks the path from its end back toward the start and stops at the first tile with
			// highlight 2 or 3. In ranged mode it keeps stepping back over in-range tiles and
			// returns the last in-range tile once an out-of-range one appears. Example: tiles 0 to
			// 3 are highlighted and only 2 and 3 are in range. Tile 3 is picked, then tile 2, then
			// tile 1 is out of range, so tile 2 is returned.
			for (int i = path.length - 1; i >= 0; i--) {
				WorldMap.TileLocation p = path[i];
				int reachable = highlight[p.row][p.column];

				if (reachable == 3 || reachable == 2) {
					boolean inRange = (mode == EGetCloser.FOR_RANGED)
							&& unit.canShootFromToRangeCheck(null, p.row, p.column, targetRow, targetCol, 0);
					if (!inRange && ret != null) {
						return ret;
					}
					// Trimming the path makes the task end at the chosen tile. Later iterations
					// only use smaller indices, so the shorter array stays valid.
					path = Arrays.copyOf(path, i + 1);
					ret = new BasicTaskToPost(1, unitToFindPathWith, p.row, p.column, path, false);

					if (inRange) {
						continue;
					}

					return ret;
				}

			}
		}

		// Ranged mode where every highlighted tile back to the start was in range: the one closest
		// to the start is kept.
		if (ret != null && (mode == EGetCloser.FOR_RANGED)) {
			return ret;
		}

		if (mode == EGetCloser.FOR_WAYPOINT) {
			// For a waypoint already within movement range, the waypoint is cleared and nothing is
			// posted.
			if (unit.getMovementRange() >= WorldMap.getTileDistance(unit, targetRow, targetCol)) {
				unit.setWayPoint(null);
				return null;
			}

		}

		// Last resort: the highlighted tile nearest the target, using the grid already built.
		return unit.getTaskManager().evaluateGetCloserToBeInRangeOldVersion(unitToFindPathWith, targetRow, targetCol, highlight, unit);

	}

	/**
	 * 
	 * @param target
	 *            target unit
	 * @param forRanged
	 *            True if range attack preferred, false if higher chance is with melee.
	 */
	public BasicTaskToPost evaluateGetCloserToBeInRange(Unit target, boolean forRanged, Unit unit) {
		// Targets the tile of the target nearest to the unit's position, with carrying allowed.
		WorldMap.TileLocation tile = unit.map.getTileClosestUnitTile(target, unit.getSafeRow(), unit.getSafeCol());

		return unit.getTaskManager().evaluateGetCloserToBeInRange(tile.row, tile.column, true,
				forRanged ? EGetCloser.FOR_RANGED : EGetCloser.FOR_NORMAL, unit);

	}

	public BasicTaskToPost evaluateGetCloserToBeInRange(WorldMap.TileLocation target, boolean forRanged, Unit unit) {

		return unit.getTaskManager().evaluateGetCloserToBeInRange(target.row, target.column, true,
				forRanged ? EGetCloser.FOR_RANGED : EGetCloser.FOR_NORMAL, unit);

	}

	/**
	 * Resolves the target's tile nearest to this unit, then uses the tile-based mending approach.
	 */
	public BasicTaskToPost evaluateGetCloserToBeInRangeForMending(Unit target, Unit unit) {

		WorldMap.TileLocation targetPlace = unit.map.getTileClosestUnitTile(target, unit.getSafeRow(), unit.getSafeCol());

		return evaluateGetCloserToBeInRangeForMending(targetPlace, unit);

	}

	/**
	 * Adjacent tiles of the target are visited in the order getOrderedTileLocations gives from the
	 * unit's position. Tiles the unit cannot step on are skipped. The approach is computed toward
	 * the target place itself; the adjacent tile only decides whether an attempt is made. The
	 * first non-null task is returned.
	 */
	public BasicTaskToPost evaluateGetCloserToBeInRangeForMending(WorldMap.TileLocation targetPlace, Unit unit) {
		ArrayList<WorldMap.TileLocation> adjacentLocations = unit.map.getValidAdjacentTiles(targetPlace.row, targetPlace.column, true);

		for (WorldMap.TileLocation loc : unit.map.getOrderedTileLocations(unit.getSafeRow(), unit.getSafeCol(), adjacentLocations)) {

			if (!unit.canStepOnTileReally(unit.map, loc.row, loc.column, false, false)) {
				continue;
			}

			BasicTaskToPost taskToPost = unit.getTaskManager().evaluateGetCloserToBeInRange(targetPlace.row, targetPlace.column, true,
					EGetCloser.FOR_NORMAL, unit);
			if (taskToPost != null) {
				return taskToPost;
			}

		}

		return null;

	}

	/**
	 * Moves to the reachable tile closest to the given row/col.
	 */
	public BasicTaskToPost evaluateGetCloserToBeInRangeOldVersion(Unit unit, int row, int col, int[][] highlight, Unit me) {

		// The grid is built for the pathing unit, while the map comes from me.
		if (highlight == null) {
			highlight = me.map.highlightForUnit(unit, 0, false, false);
		}

		int closestRow = -1;
		int closestCol = -1;
		int closestDistance = Integer.MAX_VALUE;
		boolean needToAvoidStealth = false;
		for (int i = 0; i < highlight.length; i++) {
			for (int j = 0; j < highlight[i].length; j++) {
				int reachable = highlight[i][j];
				if (!needToAvoidStealth && reachable > 1) {
					Unit u = me.map.getTileUnits()[i][j];
					if (u != null && u.hasSpecUnitAction(Unit.ESpecUnitAction.STEALTH_FORCES_STEP_ON,
							new Unit.ESpecUnitAction[] { Unit.ESpecUnitAction.STEALTH_FORCES_STEP_BLOCKED })) {
						needToAvoidStealth = true;
					}
				}

				// Picks the tile with highlight 2 or 3 closest to row/col. Because the comparison
				// is strict, ties keep the first tile in row-major order.
				if (reachable == 3 || reachable == 2) {

					int dist = WorldMap.getTileDistance(row, col, i, j);
					if (closestDistance > dist) {
						closestDistance = dist;
						closestCol = j;
						closestRow = i;
					}
				}
			}
		}
		// -1 means no tile with highlight 2 or 3 was found.
		if (closestRow > -1) {
			return new BasicTaskToPost(1, unit, closestRow, closestCol);
		}
		return null;
	}

	/**
	 * 
	 * @param unit
	 * @return null if nothing found, otherwise a task moving towards the closest healer
	 */
	public BasicTaskToPost findClosestHealerToMe(Unit unit) {
		// First pass: scans tiles with highlight exactly 3 for a unit that can heal or mend this
		// unit, and moves straight to the nearest one.
		int[][] highlight = unit.map.highlightForUnit(unit, 0, false, false);

		// Nearest ally healer
		Unit closestHealer = null;
		int closestRow = -1;
		int closestDistance = Integer.MAX_VALUE;

		int closestHealChannaleCol = -1;
		int closestHealChannaleRow = -1;
		int closestHealChannaleDistance = Integer.MAX_VALUE;

		for (int i = 0; i < highlight.length; i++) {
			for (int j = 0; j < highlight[i].length; j++) {
				int reachable = highlight[i][j];

				if (reachable == 3) {

					Unit u = unit.map.getTileUnits()[i][j];
					if (u != null) {
						if ((u.canHeal() && unit.canBeHealed(u)) || (u.canMend() && unit.canBeMended(u))) {

							int unitDistance = WorldMap.getUnitDistance(unit, u);
							if (closestHealChannaleDistance > unitDistance) {
								closestHealChannaleCol = j;
								closestHealChannaleRow = i;
								closestHealChannaleDistance = unitDistance;
							}
						}

					}

				}
			}
		}

		// A healer found on a highlight-3 tile wins before the map-wide search is done.
		if (closestHealChannaleRow > -1) {
			return new BasicTaskToPost(1, unit, closestHealChannaleRow, closestHealChannaleCol);
		}

		// Second pass over the whole map: allied units that can carry, can heal or mend this unit,
		// and stand on a tile steppable by this unit's type. The nearest one is approached in
		// non-ranged mode.
		for (int i = 0; i < unit.map.getTileUnits().length; i++) {
			for (int j = 0; j < unit.map.getTileUnits()[i].length; j++) {

				Unit u = unit.map.getTileUnits()[i][j];
				if (u != null && unit.getPlayer().isAlly(u.getPlayer()) && u.canCarry()
						&& ((u.canHeal() && unit.canBeHealed(u)) || u.canMend() && unit.canBeMended(u))) {

					if (!u.map.isTileSteppableByBuildableNoOccupacyCheck(u.getSafeLocation(), unit.type)) {
						continue;
					}

					int unitDistance = WorldMap.getUnitDistance(unit, u);

					if (closestDistance > unitDistance) {
						closestRow = i;
						closestDistance = unitDistance;
						closestHealer = u;
					}
				}

			}
		}

		// closestRow and closestHealer are set together, so both tests pass or fail as one.
		if (closestRow > -1 && closestHealer != null) {
			return evaluateGetCloserToBeInRange(closestHealer, false, unit);
		}

		return null;

	}

	public BasicTaskToPost getBasicTaskToPost(Ai.AiTask action, Unit unit) {

		// Unit has survived
		if (!unit.isAlive()) {
			return null;
		}

		BasicTaskToPost ret = null;

		switch (action.getTaskType()) {
		// The unit is the carrier assigned to the target's call; it heads to the rendezvous tile,
		// with carrying disabled for itself.
		case -1: {
			if (!action.getTarget().isAlive()) {
				break;
			}
			if ((unit.getRemainingMovement() > 0) && action.getTarget().getAiCallCarrier() != null
					&& action.getTarget().getAiCallCarrier().getAssignedCarrier() == unit) {
				ret = unit.getTaskManager().evaluateGetCloserToBeInRange(action.getTarget().getAiCallCarrier().getTileRendezvous().row,
						action.getTarget().getAiCallCarrier().getTileRendezvous().column, false, EGetCloser.FOR_NORMAL, unit);
			}
		}
			break;
		case 0:
		case 2:
		case 3: {
			// Standing on the target uses up remaining movement and posts nothing.
			if (WorldMap.getUnitDistance(unit, action.getTarget()) == 0) {
				unit.setRemainingMovement(0, true);
				break;
			}
			// Moves straight onto the target tile when possible; otherwise it approaches in normal
			// mode.
			if (unit.getRemainingMovement() > 0 && unit.canMoveToTile(unit.map, action.getTarget(), null, false)) {
				ret = new BasicTaskToPost(1, unit, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER());
			} else if (unit.getRemainingMovement() > 0) {
				ret = unit.getTaskManager().evaluateGetCloserToBeInRange(action.getTarget(), false, unit);
			}

		}
			break;

		case 1:
		case 4:
		case 7: {

			if (!action.getTarget().isAlive()) {
				break;
			}

			// A ranged unit on a land or water shore tile that can already shoot the target first
			// steps to an adjacent non-shore tile it can stand on. The first such tile in
			// getValidAdjacentTiles order is used.
			if ((unit.getRemainingMovement() > 0) //
					&& !unit.isCarriedCurrently()
					// If it has range and should shoot I am currently standing on shore
					&& unit.rangeAttack > 1 //
					&& ((unit.map.isTileLandShore(unit.getSafeRowLATER(), unit.getSafeColLATER())
							|| unit.map.isTileWaterShore(unit.getSafeRowLATER(), unit.getSafeColLATER())))) {

				if (unit.canShootToTile(unit.map, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER(), 1)) {

					// Move to standable and non shore tile
					for (WorldMap.TileLocation loc : unit.map.getValidAdjacentTiles(unit)) {
						if (unit.canStepOnTileReally(unit.map, loc.row, loc.column, false, false)) {
							if (!unit.map.isTileLandShore(loc.row, loc.column) && !unit.map.isTileWaterShore(loc.row, loc.column)) {

								ret = new BasicTaskToPost(1, unit, loc.row, loc.column);
								// This break leaves only the for loop; the check below leaves the
								// switch.
								break;
							}
						}
					}

					if (ret != null) {
						break;
					}
				}
			}

			// If an action is left and the target can be shot, a type 2 task is posted at the
			// target's current tile.
			if (unit.isRemainingAction() && unit.canShootToTile(unit.map, action.getTarget())) {
				ret = new BasicTaskToPost(2, unit, action.getTarget().getSafeRow(), action.getTarget().getSafeCol());
				break;
			}

			if (unit.getRemainingMovement() > 0) {
				// Otherwise the unit approaches in ranged mode.
				ret = unit.getTaskManager().evaluateGetCloserToBeInRange(action.getTarget(), true, unit);
				break;
			}

			break;
		}
		case 5: {
			// A summon task at the target tile needs both an action left and canSummon.
			if (unit.isRemainingAction() && unit.canSummon(false)) {
				ret = new BasicTaskToPost(6, unit, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER());
				break;
			}
			break;
		}

		case 6: {

			if (!action.getTarget().isAlive()) {
				break;
			}

			// Mirrors cases 1, 4 and 7, using cast range and canConvertToTile instead of shooting.
			if ((unit.getRemainingMovement() > 0) //
					&& !unit.isCarriedCurrently()
					// If it has range and should cast I am currently standing on shore
					&& unit.getCastRangePLAIN(null) > 1 //
					&& ((unit.map.isTileLandShore(unit.getSafeRowLATER(), unit.getSafeColLATER())
							|| unit.map.isTileWaterShore(unit.getSafeRowLATER(), unit.getSafeColLATER())))) {

				if (unit.canConvertToTile(unit.map, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER(), 1)) {

					// Move to standable and non shore tile
					for (WorldMap.TileLocation loc : unit.map.getValidAdjacentTiles(unit)) {
						if (unit.canStepOnTileReally(unit.map, loc.row, loc.column, false, false)) {
							if (!unit.map.isTileLandShore(loc.row, loc.column) && !unit.map.isTileWaterShore(loc.row, loc.column)) {
								ret = new BasicTaskToPost(1, unit, loc.row, loc.column);
								break;
							}
						}
					}
				}
				if (ret != null) {
					break;
				}
			}

			// Casts when the selected effect applies to the target or the target tile can be
			// converted with argument 0.
			if (unit.isRemainingAction() && (EffectManager.canCastSelectedEffectToUnit(unit, action.getTarget())
					|| unit.canConvertToTile(unit.map, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER(), 0))) {
				ret = new BasicTaskToPost(6, unit, action.getTarget().getSafeRowLATER(),
						action.getTarget().getSafeColLATER());
				break;
			}

			break;
		}

		case 8: {
			// Delegates to the two-pass healer search.
			ret = unit.getTaskManager().findClosestHealerToMe(unit);
			break;
		}

		case 12:
		case 13:
		case 14:
		case 16:
		case 17: {

			// The build place is sought for this unit first, then with no unit. Only code 13
			// passes true.
			WorldMap.TileLocation buildablePlaceAroundMe = action.getTarget().findBuildablePlaceAroundMe(unit,
					action.getTaskType() == 13);

			if (buildablePlaceAroundMe == null) {
				buildablePlaceAroundMe = action.getTarget().findBuildablePlaceAroundMe(null,
						action.getTaskType() == 13);
			}

			if (buildablePlaceAroundMe != null) {

				// The neighbour check runs before the branch, but its result is only used in the
				// middle branch.
				CanMoveAdjacentOrToTileExtraResult can = unit.getTaskManager().canMoveAdjacentOrToTileExtra(buildablePlaceAroundMe.row,
						buildablePlaceAroundMe.column, true, false, false, unit);

				// At distance 1 with an action left, the converted task code is posted at the
				// build place. Otherwise the unit moves to a free neighbour or approaches the
				// target.
				if (unit.isRemainingAction() && WorldMap.getTileDistance(unit, buildablePlaceAroundMe.row, buildablePlaceAroundMe.column) == 1) {

					ret = new BasicTaskToPost(unit.getTaskManager().convertAiTaskToBasicTask(action.getTaskType()), unit,
							buildablePlaceAroundMe.row,
							buildablePlaceAroundMe.column);

				} else if (unit.getRemainingMovement() > 0 && can.can) {
					ret = new BasicTaskToPost(1, unit, can.row,
							can.column);
				} else if (unit.getRemainingMovement() > 0) {
					ret = unit.getTaskManager().evaluateGetCloserToBeInRange(action.getTarget(), false, unit);
				}
			}

			break;
		}

		case 15: {
			// Code 15 works from a target location and approaches with the mending routine.
			WorldMap.TileLocation targetLocation = action.getTargetLocation();

			if (targetLocation != null) {

				CanMoveAdjacentOrToTileExtraResult can = unit.getTaskManager().canMoveAdjacentOrToTileExtra(targetLocation.row,
						targetLocation.column, true, false, false, unit);

				if (unit.isRemainingAction() && WorldMap.getTileDistance(unit, targetLocation.row, targetLocation.column) == 1) {
					ret = new BasicTaskToPost(unit.getTaskManager().convertAiTaskToBasicTask(action.getTaskType()), unit,
							targetLocation.row, targetLocation.column);
				} else if (unit.getRemainingMovement() > 0 && can.can) {
					ret = new BasicTaskToPost(1, unit, can.row, can.column);
				} else if (unit.getRemainingMovement() > 0) {
					ret = unit.getTaskManager().evaluateGetCloserToBeInRangeForMending(targetLocation, unit);
				}
			}

			break;
		}

		case 9: {
			if (!action.getTarget().isAlive()) {
				break;
			}

			// A heal task is posted only if the target accepts healing from this unit and is
			// within reach; otherwise the unit approaches with movement left.
			if (action.getTarget().canBeHealed(unit)) {
				if (unit.isRemainingAction() && unit.canHealToTile(unit.map, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER())) {
					ret = new BasicTaskToPost(3, unit, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER());
					break;
				} else if (unit.getRemainingMovement() > 0) {
					ret = unit.getTaskManager().evaluateGetCloserToBeInRange(action.getTarget(), false, unit);
					break;
				}
			}

			break;
		}

		case 10: {
			if (!action.getTarget().isAlive()) {
				break;
			}

			if (action.getTarget().canBeMended(unit)) {
				if (unit.isRemainingAction() && unit.canMendToTile(unit.map, action.getTarget())) {
					ret = new BasicTaskToPost(4, unit, action.getTarget().getSafeRow(), action.getTarget().getSafeCol());
					break;
				} else if (unit.getRemainingMovement() > 0 && !unit.canMendToTile(unit.map, action.getTarget())) {
					ret = unit.getTaskManager().evaluateGetCloserToBeInRangeForMending(action.getTarget(), unit);
					break;
				}
			}

			break;
		}
		case 11: {
			if (!action.getTarget().isAlive()) {
				break;
			}

			// Code 11 never moves; it only casts when possible.
			if (unit.isRemainingAction() && EffectManager.canCastSelectedEffectToUnit(unit, action.getTarget())) {
				ret = new BasicTaskToPost(6, unit, action.getTarget().getSafeRowLATER(), action.getTarget().getSafeColLATER());
				break;
			}

			break;
		}

		// Move to a steppable place around the unit
		case 19: {
			// Moves to the steppable tile findSteppablePlaceAroundMe returns around the unit, if
			// movement remains.
			WorldMap.TileLocation maxLoc = unit.findSteppablePlaceAroundMe(unit, false);
			if (maxLoc != null && unit.getRemainingMovement() > 0) {
				ret = new BasicTaskToPost(1, unit, maxLoc.row, maxLoc.column);
				break;
			}

		}
			break;

		}

		// Null for any unlisted task code and for every case that found nothing to do.
		return ret;

	}

}
