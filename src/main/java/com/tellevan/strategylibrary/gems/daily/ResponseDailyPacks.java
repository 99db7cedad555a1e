/*
 * Holds a daily-packs response parsed by Gson. It answers which pack is today's and whether
 * today's gift can be collected.
 */
package com.tellevan.strategylibrary.gems.daily;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;

import java.util.ArrayList;

public class ResponseDailyPacks {
	boolean isH;
	private boolean isTodayCollectable;
	ArrayList<DailyPack> packs;
	
	/**
	 * Returns the first pack in the TODAY or TODAY_RECEIVED state, or null if there is none.
	 */
	public DailyPack getTodayPack() {
		for (final DailyPack px : packs) {
			if (px.state == DailyPack.EPackState.TODAY || px.state == DailyPack.EPackState.TODAY_RECEIVED) {
				return px;
			}
		}
		return null;
	}
	public boolean isTodayPackCollectable() {
		return getNonCollectableMessage() == null;
	}

	/**
	 * Returns null when the gift is collectable. Otherwise it returns a string id:
	 * already-collected if today's pack is missing or received, or requirement2 if neither the
	 * server flag nor a next turn within 24h allows collecting.
	 */
	public Integer getNonCollectableMessage() {
		DailyPack todayDaily = getTodayPack();
		if (todayDaily != null && todayDaily.state == DailyPack.EPackState.TODAY_RECEIVED)
			return R.string.daily_already_collected;
		else if (todayDaily == null)
			return R.string.daily_already_collected;

		if (isTodayCollectable || AccountDataHandler.isLastNextTurnWasIn24h())
			return null;
		else
			return R.string.daily_requirement2;
	}
	public void reOrderFutureItems() {
		DailyPack specDay30 = null;
		DailyPack specDay50 = null;
		for (DailyPack pack : packs) {
			if (pack.isSpecDay30()) {
				specDay30 = pack;
			}
			if (pack.isSpecDay50()) {
				specDay50 = pack;
			}
		}
		// when the day-30 special comes after the day-50 one, swap their box positions
		if (specDay30 != null && specDay50 != null) {
			// Example: a day-30 special with day 55 and a day-50 special with day 50 get positions
			// 12 and 11.
			if (specDay30.day > specDay50.day) {
				specDay30.dayPosition = 12;
				specDay50.dayPosition = 11;
			}
		}
		
	}

}
