package com.tellevan.strategylibrary.gems.daily;

import com.tellevan.strategylibrary.account.Gifts;

/**
 * One prize of a daily pack or a promo gift pack (server JSON).
 */
public class DailyItem {
	public Gifts.EPrizeType giftType;
	public int amount;
}
