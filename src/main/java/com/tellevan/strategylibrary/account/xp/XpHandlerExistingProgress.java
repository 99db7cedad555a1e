/*
 * Estimates XP for campaign progress already stored in account data. For each stored map,
 * getXpForExistingStuff counts the map as completed or incomplete. Each completed map earns
 * turn-based playing XP plus a star bonus, and the totals are returned in an XPData.
 */
package com.tellevan.strategylibrary.account.xp;

import android.util.Log;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

public class XpHandlerExistingProgress {
	static final int XP_PER_MULTIPLAYER_WIN = 150;
	static final int XP_PER_MULTIPLAYER_TURNS = 4;
	static final int XP_PER_MULTIPLAYER_TURNS_MAX = 200;

	static final int XP_PER_CAMP_MAP_3STAR = 250;
	static final int XP_PER_CAMP_MAP_2STAR = 100;
	static final int XP_PER_CAMP_MAP_TURNS = 2;
	static final int XP_PER_CAMP_MAP_TURNS_MAX = 100;

	/**
	 * sums up the XP for the maps already played in the account data
	 */
	public static XPData getXpForExistingStuff(AccountDataHandler.AccountData teamData) {
		XPData result = new XPData();
		for (String key : teamData.accountMapData.keySet()) {
			AccountDataHandler.AccountMapData mapData = teamData.accountMapData.get(key);
			if (mapData.isMapCompleted()) {
				result.nrOfMapsCompleted++;
				// mapXP = number_of_turns*2 (max 100xp)
				int turns = mapData.turns;
				// A stored turn count of 0 is replaced by the map's turn limit for the stars
				// earned, or by 100 for an unknown map. If the lookup throws, turns stays 0 and
				// earns no turn XP.
				if (turns == 0) {
					try {
						MapIdent map = Maps.getMap(key);
						if (map != null) {
							if (mapData.stars == 1)
								turns = map.maxTurnsFor2Star;
							if (mapData.stars == 2)
								turns = map.maxTurnsFor2Star;
							if (mapData.stars == 3)
								turns = map.maxTurnsFor3Star;
						} else
							turns = 100;
					} catch (Exception e) {
						Log.e("Generate XP", "Error on map adding:" + key
								+ " error:" + Log.getStackTraceString(e));
					}
				}

				// Past progress counts as a won campaign game, so the campaign rate applies: 30
				// turns give 60 XP, and 50 or more turns reach the 100 cap.
				result.xpSum += getXpForPlaying(turns, true, false);
				// mapXPextra (250 for 3star; 100 for 2star)
				result.xpSum += getXpForMapStarChange(0, mapData.stars);
			} else {
				result.nrOfMapsInComplete++;
			}
		}
		return result;
	}

	/**
	 * A rise from 2 to 3 stars pays 150, any other rise to 3 pays 250, and a rise to 2 pays 100.
	 * Anything else pays 0.
	 */
	private static int getXpForMapStarChange(int previousStars, int newStars) {
		if (previousStars < newStars) {
			if (previousStars == 2 && newStars == 3)
				return XP_PER_CAMP_MAP_3STAR - XP_PER_CAMP_MAP_2STAR;
			if (newStars == 3)
				return XP_PER_CAMP_MAP_3STAR;
			if (newStars == 2)
				return XP_PER_CAMP_MAP_2STAR;
		}
		return 0;

	}

	/**
	 * The multiplayer rate is 4 per turn, capped at 200, plus 150 for a win, so 60 turns won give
	 * 350. The campaign rate is 2 per turn, capped at 100, and ignores won.
	 */
	private static int getXpForPlaying(int numberOfTurns, boolean won,
			boolean isMultiPlayer) {
		
		int xpForMP = XP_PER_MULTIPLAYER_TURNS * numberOfTurns;
		if (xpForMP > XP_PER_MULTIPLAYER_TURNS_MAX)
			xpForMP = XP_PER_MULTIPLAYER_TURNS_MAX;
		if (won)
			xpForMP += XP_PER_MULTIPLAYER_WIN;

		int xpForCampaign = XP_PER_CAMP_MAP_TURNS * numberOfTurns;
		if (xpForCampaign > XP_PER_CAMP_MAP_TURNS_MAX)
			xpForCampaign = XP_PER_CAMP_MAP_TURNS_MAX;
		if (isMultiPlayer)
			return xpForMP;
		else
			return xpForCampaign;
	}

	public static class XPData {

		public int xpSum = 0;
		public int nrOfMapsCompleted = 0;
		public int nrOfMapsInComplete = 0;
	}
}
