package com.tellevan.strategylibrary.server.ActionLog;

import java.util.ArrayList;

/**
 * The logged actions of one global turn of a network game (saved with the game in Game.actionListsArr).
 */
public class ActionList {
	public int turnNr;
	public ArrayList<Action> actions = new ArrayList<Action>();

	public ActionList(int turnNr) {
		this.turnNr = turnNr;
	}
}
