package com.tellevan.strategylibrary.achievements;

import com.tellevan.strategylibrary.files.LoadAchievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The player's reached achievements (achievement id -> time reached, ms), kept in the account data.
 */
public class Achievements {
	HashMap<String, Long> achieveds = new HashMap<>();

	public void achieve(String achievementID) {
		if (!achieveds.containsKey(achievementID)) achieveds.put(achievementID, System.currentTimeMillis());
	}

	/** The account's counters count the achievements that outlast a game (GLOBAL and IN_ONE_DAY scope). */
	public static CounterValues initAccountCounterValues(CounterValues cv) {
		if (LoadAchievements.loadedAchievements == null) return cv;
		cv.achToCheckInThisGame = new ArrayList<>();
		for (Map.Entry<String, AchievementHandler.AchievementDefinition> e : LoadAchievements.loadedAchievements.entrySet())
			if (!e.getValue().isInGameKind()) cv.achToCheckInThisGame.add(e.getKey());
		return cv;
	}

	public boolean isAchieved(String achievementID) {
		return achieveds.containsKey(achievementID);
	}
}
