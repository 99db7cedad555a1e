package com.tellevan.strategylibrary.account.invites;

import java.util.List;

/**
 * The player's invite slots (server JSON).
 */
public class InviteList {
	public List<Invite> list;
}
