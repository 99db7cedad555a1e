/*
 * Holds one queued notification: its type plus either an achievement id or a game's global id and
 * name with an optional gem count; each constructor fills one of these sets and leaves the rest
 * null.
 */
package com.tellevan.strategylibrary.messaging;

public class NotifMessage {
	
	public enum ENotifMessageType {NETGAME_LOST, NETGAME_WON, NETGAME_WON_INV_BET, ACHIEVEMENT_REACHED}
	String gameGlobalID;
	String gameName;
	Integer gemsToCollect;
	String achID;
	ENotifMessageType type;

	//Constructor
	public NotifMessage(ENotifMessageType t, String _achID) {
		this.type = t;
		this.achID = _achID;
	}
	
	//Constructor
	public NotifMessage(ENotifMessageType t, String _gameGlobalID, String _gameName) {
		this.type = t;
		this.gameGlobalID = _gameGlobalID;
		this.gameName = _gameName;
	}

	//Constructor
	public NotifMessage(ENotifMessageType t, String _gameGlobalID, String _gameName, Integer _gemsToCollect) {
		this.type = t;
		this.gameGlobalID = _gameGlobalID;
		this.gameName = _gameName;
		this.gemsToCollect = _gemsToCollect;
	}
}
