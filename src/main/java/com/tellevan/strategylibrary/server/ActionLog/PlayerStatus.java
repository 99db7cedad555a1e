package com.tellevan.strategylibrary.server.ActionLog;

/**
 * A player's presence as the server reports it in the action log reply.
 */
public class PlayerStatus {
	public String globalID;
	/** Seconds since the server last heard from this player. */
	public long lastSeenSecs;
}
