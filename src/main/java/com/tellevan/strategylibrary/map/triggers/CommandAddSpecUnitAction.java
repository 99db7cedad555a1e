/*
 * Trigger command that takes a value such as "ADDSPEC:<name>", resolves the name to an
 * ESpecUnitAction constant and grants it to the units in the effect's area plus the effect's first
 * unit. execute returns null on success and an error string otherwise. isCommand selects the
 * command by its prefix, and isValidValue checks the name without touching the game.
 */
package com.tellevan.strategylibrary.map.triggers;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.ConditionOrEffect;

import java.util.ArrayList;

class CommandAddSpecUnitAction implements ICommand {
	public String	execute(ConditionOrEffect condOrEffect, Game game, String value) {
		String param = getParam(value);
		ESpecUnitAction unitAction = isValidSpecUnitAction(param);
		if (unitAction != null) {
			ESpecUnitAction[] actions = { unitAction };
			ArrayList<Unit> units = condOrEffect.effectGetUnitsInArea(game);
			Unit unit = condOrEffect.getUnit1();
			// The effect's own unit is added even when it stands outside the area, and it is
			// skipped when already listed so that it receives the action only once.
			if (unit != null && !units.contains(unit))
				units.add(unit);
			if (unitAction != null && units.size() > 0) {
				for (Unit u : units)
					u.addSpecUnitActions(actions);
				return null;
			}
		}
		return "ERROR: AssSpecUnitAction: SpecUnitAction not found: " + param;
	}

	private ESpecUnitAction isValidSpecUnitAction(String param) {
		ESpecUnitAction unitAction = null;
		try {
			// valueOf needs the exact, case-sensitive constant name; an unknown name throws and
			// leaves null.
			unitAction = ESpecUnitAction.valueOf(param);
		} catch (Exception e) {
		}
		return unitAction;
	}

	public String	getParam(String value) {
		// Returns everything after the first colon; with no colon, indexOf gives -1 and the whole
		// string comes back.
		return value.substring(value.indexOf(':') + 1);
	}

	public boolean isCommand(String value) {
		return value != null && value.startsWith("ADDSPEC:");
	}

	public boolean isValidValue(String value) {
		String param = getParam(value);
		return isValidSpecUnitAction(param) != null;
	}
}
