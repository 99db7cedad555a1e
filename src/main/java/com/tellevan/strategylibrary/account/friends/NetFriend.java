package com.tellevan.strategylibrary.account.friends;

/**
 * One player of a friend, ban or friend-request list (server JSON).
 */
public class NetFriend {
	public int playerGlobalID;
	public String playerName;
}
