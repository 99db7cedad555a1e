package com.tellevan.strategylibrary.gems.gift;

import com.tellevan.strategylibrary.gems.daily.DailyItem;

import java.util.List;

/**
 * The prizes a promo code gives (server JSON).
 */
public class GiftPack {
	public List<DailyItem> items;
}
