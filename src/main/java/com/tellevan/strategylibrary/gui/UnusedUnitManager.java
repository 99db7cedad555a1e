/*
 * Lets the previous/next HUD buttons cycle through the current player's units that are still
 * unused this turn. A list of unused units is built lazily from the world map. getUnusedUnit then
 * walks it in a circle from lastUnusedIndex, checking each unit again because it may have moved or
 * acted since the list was built. invalidateList drops the list so the next lookup rebuilds it,
 * and setButtonsVisibile hides both buttons once no unused unit is found.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;

public class UnusedUnitManager {
	/**
	 * Null means the list must be rebuilt on the next lookup.
	 */
	ArrayList<Unit> list;
	int lastUnusedIndex = 0;
	Ui ui;
	
	public UnusedUnitManager(Ui ui) {
		this.ui = ui;
	}
	
	/**
	 * Steps one place with wrap-around: with size 4, NEXT from 3 gives 0 and PREV from 0 gives 3;
	 * from -1, NEXT gives 0 and PREV gives the last index.
	 */
	private int getNextIndex(int from, EPrevNext prevNext){
		int result = from;
		if(prevNext == EPrevNext.NEXT){
			result++;
			if(list.size()-1 < result){
				result = 0;
			}
		}
		if (prevNext == EPrevNext.PREV){
			result--;
			if(0 > result){
				result = list.size() - 1;
			}
		}
		return result;
	}
	
	private Unit getUnusedUnit(EPrevNext prevNext){
		if(list == null){
			list = queryUnusedList();
			// -1 makes the first NEXT land on index 0 and the first PREV on the last index.
			lastUnusedIndex = -1;
		}		
		if(list.size()>0){
			int nextUnusedIndex = getNextIndex(lastUnusedIndex, prevNext);
			// Skips entries that have been used since the list was built, and stops if the scan
			// gets back to the last shown index.
			while(!isUnitUnused(list.get(nextUnusedIndex))){
				if(nextUnusedIndex == lastUnusedIndex) break;
				nextUnusedIndex = getNextIndex(nextUnusedIndex, prevNext);
			}
			// Checked again because the loop can also stop on a unit that is not unused.
			if(isUnitUnused(list.get(nextUnusedIndex))){
				lastUnusedIndex = nextUnusedIndex; 
				return list.get(nextUnusedIndex);
			}
		}
		
		return null;
	}

	private boolean isCarriedByWaypointedCarrier(Unit u) {//if unit is carried by a waypointed unit then don't show as unused
		Unit carrier = u.getCarrier(Unit.ECarrierType.WAYPOINTED_TRANSPORTER);
		return carrier != null;
	}

	private boolean isNoActionNorMovementUsed(Unit u, boolean result) {// if unit has neither moved nor acted then it is unused
		if (!result) {
			if(u.isFactory && !u.canAttack()) result = false;//skip factories unless they can attack
			else
			if(u.isUnderConstruction) result = false;
			else
			if (!u.hasRemainingToDoForUnusedUnits()) {
				result = false;
			} else {
				// Movement counts as used only if some was spent: a range of 3 with 3 remaining is
				// unused, with 2 remaining it is used.
				boolean UnitHasSignificantMovement =  (u.getMovementRange() > 0 && u.getRemainingMovement() < u.getMovementRange());
				boolean UnitHasSignificantActions = (u.maxActionCount > 0 && u.getRemainingActionCount() < u.maxActionCount);
				if (! ( UnitHasSignificantMovement || UnitHasSignificantActions)) { // if not either then it is Unused
					result=true;
				}
			}
		}
		return result;
	}

	private boolean isUnitCanConstructMend(Unit u, boolean result) {
		if(result && u.canMend()){
			if (u.map.getValidAdjacentMendableConstruction(u) != null) result=false;
		}
		return result;
	}

	private boolean isUnitCanReallyMove(Unit u, boolean result) {
		if (result && u.canMove()) {
			if (!u.canMoveSomeWhere(u.map, null, true)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * After the early rejections, each stage takes the running result: lazy factories start true,
	 * the next stage can only turn false into true, and the last two can only turn true into
	 * false.
	 */
	private boolean isUnitUnused(Unit u) {
		if(u == null) return false;
		if(!u.isAlive()) return false;
		if(!u.isStance(Unit.EUnitStance.NORMAL)) return false;
		
		if (isWaypointedUnit(u)) return false;

		if(isCarriedByWaypointedCarrier(u)) return false;

		boolean result = u.isLazyFactory();

		result = isNoActionNorMovementUsed(u, result);
		result = isUnitCanReallyMove(u, result);
		result = isUnitCanConstructMend(u, result);

		return result;
	}
	
	private boolean isWaypointedUnit(Unit u) {
		return (!u.isFactory && u.wayPoint != null);
	}

	private ArrayList<Unit> queryUnusedList() {
		Player player = ui.getGame().turnHandler.getCurrentPlayer();
		ArrayList<Unit> units = ui.getGame().mWorldMap.getAllPlayerUnits(player, 0);
		ArrayList<Unit> unusedUnits = new ArrayList<Unit>();
		for (Unit u : units) {
			if (isUnitUnused(u)) {
				unusedUnits.add(u);
			}
		}
		return unusedUnits;
	}

	/**
	 * @return true if next unit exist
	 */
	public boolean buttonPressed(EPrevNext prevnext, boolean highLight){

		Unit next = getUnusedUnit(prevnext);
		if(next != null){
			if(highLight){
				ui.highLight.showHighlightForUnitCarrierSafe((Ui.UiUnit)next.uiReference, true, 0);
			}
			return true;
		} else {
			setButtonsVisibile(false);
			return false;
		}
	}
	public void buttonPressedPrev(){
		
	}
	public void invalidateList() {
		lastUnusedIndex = -1;
		this.list = null;
	};

	public enum EPrevNext {PREV, NEXT};

	/**
	 * With on true, the list is rebuilt and moved to the first unused unit without highlighting,
	 * so the buttons show only if one exists; with on false, the list is dropped and both buttons
	 * are hidden.
	 */
	public boolean setButtonsVisibile(boolean on){
		boolean result = true;
		if (on) {
			invalidateList();
			if(!buttonPressed(EPrevNext.NEXT, false)){
					result = false;
			}
		} else{
			result = false;
		}
		if(!on){
			invalidateList();
		}
		
		ui.hudButtonUnitPrev.setVisible(result);
		ui.hudButtonUnitNext.setVisible(result);
		return result;
	}
}
