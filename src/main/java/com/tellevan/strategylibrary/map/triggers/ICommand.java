package com.tellevan.strategylibrary.map.triggers;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.ConditionOrEffect;

/**
 * A command that a trigger's command effect can run, named by a prefix such as "SHOPUNLOCK:".
 */
interface ICommand {
	/** Runs the command; null on success, an error text otherwise. */
	String execute(ConditionOrEffect condOrEffect, Game game, String value);

	boolean isCommand(String value);

	boolean isValidValue(String value);
}
