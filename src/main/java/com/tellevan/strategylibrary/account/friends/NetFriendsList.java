package com.tellevan.strategylibrary.account.friends;

import java.util.ArrayList;

/**
 * A friend, ban or friend-request list (server JSON).
 */
public class NetFriendsList {
	public ArrayList<NetFriend> friends;
}
