package com.tellevan.strategylibrary.account.invites;

import com.tellevan.strategylibrary.account.Gifts;

/**
 * One invite slot of the player (server JSON): the prize for it and whether a friend has joined
 * through it (TO_COLLECT) and the prize was taken (COLLECTED).
 */
public class Invite {
	public enum EInviteStatus {EMPTY, TO_COLLECT, COLLECTED}

	public int inviteID;
	public Gifts.EPrizeType prizeType;
	public int prizeCount;
	public EInviteStatus status;
	public String invitedPlayerName;
	public int orderSeq;

	/** Random shop unlocks need free places in the shop before they can be collected. */
	public boolean isShopItem() {
		return prizeType == Gifts.EPrizeType.RND_SHOP_UNLOCK || prizeType == Gifts.EPrizeType.RND_CONSUMABLE;
	}
}
