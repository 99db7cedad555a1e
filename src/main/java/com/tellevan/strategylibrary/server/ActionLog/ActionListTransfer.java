package com.tellevan.strategylibrary.server.ActionLog;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;

import java.util.ArrayList;

/**
 * What goes over the wire for the live action log: one turn's actions, each as zipped JSON,
 * and (from the server) the players' last-seen times.
 */
public class ActionListTransfer {
	public int turnNr;
	public ArrayList<String> actionsZipped = new ArrayList<String>();
	public ArrayList<PlayerStatus> playerStatuses;

	public ActionListTransfer(Gson gson, ActionList al) {
		turnNr = al.turnNr;
		for (Action a : al.actions)
			actionsZipped.add(ZTSPacket.Serializing.getStringZipped(gson.toJson(a)));
	}
}
