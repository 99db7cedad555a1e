/*
 * Assigns movement waypoints to one unit or to the highlighted group when a target tile is picked.
 * The row/column entry point resolves the tile and, when no unit is given, uses the highlighted
 * units. The main setWaypoint drops units whose turn it is not, sets the waypoints and posts each
 * go-to task through Ui. It then shows the waypoint marker and lines. For groups,
 * setWaypointMultipleV2 spreads units around the target by keeping each one's offset from the
 * group's average position.
 */
package com.tellevan.strategylibrary.ui;

import android.util.Log;

import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;

import java.util.ArrayList;
import java.util.Iterator;

/** Manages where units should be after moving a group, regarding current position and intended pos*/
public class WaypointManager {
	
	private Ui ui;
	
	public WaypointManager(Ui ui){
		this.ui = ui;
	}
	
	/**
	 * Integer average of the members' safe positions; for example, rows 3 and 6 give 9/2 = 4. It
	 * is only called when the group is non-empty, which avoids dividing by zero.
	 */
	private WorldMap.TileLocation getGroupCenter(ArrayList<Unit> group){
		int rowSum = 0;
		int colSum = 0;
		
		for(Unit u : group){
			rowSum += u.getSafeRow();
			colSum += u.getSafeCol();
		}
		WorldMap wm = ui.getGame().mWorldMap;
		
		return wm.getTileLocation(rowSum/group.size(), colSum/group.size());
	}

	private WorldMap.TileLocation getGroupEntityLocation(Unit u, ArrayList<Unit> group, WorldMap.TileLocation selectedTile, WorldMap.TileLocation groupCenter){
		// Keeps the unit's offset from the group center around the target: with target (10,10),
		// center (4,5) and unit (5,5) the result is (11,10).
		int newRow = selectedTile.row + u.getSafeLocation().row - groupCenter.row;
		int newCol = selectedTile.column + u.getSafeLocation().column - groupCenter.column;
		WorldMap.TileLocation wpTile = u.map.getTileLocation(newRow, newCol);
		
		// Falls back to the target tile when the offset tile is off the map, not steppable for
		// this unit, or more than 5 tiles from the target.
		if(!ui.getGame().mWorldMap.isTileInMapNoTileCheck(newRow, newCol) || 
				!u.canStepOnTileTerrainCheck(wpTile) || 
				WorldMap.getTileDistance(wpTile, selectedTile.row, selectedTile.column) > 5){
			wpTile = selectedTile;
		}		
		
		Log.e("WAYPOINT", "altering wp: " + selectedTile.toString() + " groupc:" + groupCenter.toString() + 
				" newCol:"+newCol + " newRow:"+newRow + " unitLoc:" + u.getSafeLocation().toString());
		return wpTile;
	}
	
	public void setWaypoint(int row, int col, Unit u) {
		WorldMap wm = ui.getGame().mWorldMap;
		WorldMap.TileLocation target = wm.getTileLocation(row, col);
		ArrayList<Unit> uGroup = null;
		if(u == null){
			uGroup = ui.highLight.getHighlightedUnits();
			u = null;
		}
		
		setWaypoint(u, uGroup, target);
	}	
	
	public void setWaypoint(Unit u, ArrayList<Unit> uGroup, WorldMap.TileLocation target) {
		Sounds.playGlobalSound(ui.getMf(), Ui.UiUnit.ESoundEvents.GLOBAL_WAYPOINT_SET);
		BasicTaskToPost t;
		ArrayList<Unit> toRemove = new ArrayList<Unit>();
		
		// A one-element group is handled as a single unit.
		if(uGroup != null && uGroup.size() == 1){
			u = uGroup.get(0);
			uGroup = null;
		}
		
		// A given unit that cannot act this turn discards the group.
		if(u != null && !u.map.turnHandler.isUnitTurn(u)){
			uGroup = null;
		}

		// Units out of turn are collected first and removed afterwards, so the list is not changed
		// while it is being iterated. The removal happens on the passed list itself.
		if(uGroup != null){
			toRemove = new ArrayList<Unit>();
			for(Iterator<Unit> i = uGroup.iterator(); i.hasNext();){
				Unit sel = i.next();
				if(!sel.map.turnHandler.isUnitTurn(sel)){
					toRemove.add(sel);
				}
			}
			for(Iterator<Unit> i = toRemove.iterator(); i.hasNext();){
				Unit sel = i.next();
				uGroup.remove(sel);
			}
		}

		if (u != null) {
			u.setWayPoint(target);
			// Factory buildings keep the waypoint but get no go-to task.
			if(!u.isFactoryBuildingNoTC()){
				t = u.goToWayPoint(false);
				if(t != null){
					ui.postBasicTask(t, false, false);
				}
			}
		}
		
		// The group path is taken only if units remain after filtering.
		boolean multipleWps = uGroup != null && uGroup.size() > 0;
		
		if(multipleWps){
			u = setWaypointMultipleV2(u, uGroup, target);
		}
				
		ui.showWayPoint(target);
		// Draws the waypoint line for the single unit, or for each unit of the group.
		if(u != null && !multipleWps){
			ui.showHideWaypointLine(u, ui.getMf(), true);
		}
		else if(multipleWps){
			for(Unit sel : uGroup){
				ui.showHideWaypointLine(sel, ui.getMf(), true);
			}
		}

		Ui.lastSelectedWaypointLocation = target;
	}

	/**Directly assigns same waypoint, entities probably have a bit of traffic jam*/
	public Unit setWaypointMultipleV1(Unit u, ArrayList<Unit> uGroup, WorldMap.TileLocation target){
		// Gives every unit the identical target without posting tasks and returns the last unit of
		// the group.
		for(Unit sel : uGroup){
			u = sel;
			u.setWayPoint(target);
		}
		return u;
	}
	

	/**Each non-factory unit keeps its offset from the group center around the target, less traffic jam*/
	public Unit setWaypointMultipleV2(Unit u, ArrayList<Unit> uGroup, WorldMap.TileLocation target){
		
		WorldMap.TileLocation selectedTile = target;
		WorldMap.TileLocation groupCenter = getGroupCenter(uGroup);
		
		for(Unit sel : uGroup){
			u = sel;
			WorldMap.TileLocation wpTile = selectedTile;
			// Factories keep the exact target instead of an offset tile.
			if(!sel.isFactory()){
				wpTile = getGroupEntityLocation(sel, uGroup, selectedTile, groupCenter);
			}
			u.setWayPoint(wpTile);
			if(!u.isFactoryBuildingNoTC()){
				BasicTaskToPost t = u.goToWayPoint(false);
				if(t != null){
					ui.postBasicTask(t, false, false);
				}
			}
		}
		return u;
	}
	
	
}
