/*
 * Reads the achievement file quietly (a missing file is not logged) and parses it with Gson. Each
 * definition's unit lists are turned into unit type ids, anyWhats and its texts are set, and it is
 * stored by id. Errors are collected in throwLoadAchievementsException, which is cleared when each
 * load starts.
 */
package com.tellevan.strategylibrary.files;

import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.achievements.AchievementHandler;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.LinkedHashMap;

/**
 * Loads the achievement definitions (json/achievements.json: {"achievementDefinitions":[...]})
 * into loadedAchievements by id, with their unit lists turned into unit type ids.
 */
public class LoadAchievements {
	public static final String FILE_ACHIEVEMENTS = "json/achievements.json";
	public static LinkedHashMap<String, AchievementHandler.AchievementDefinition> loadedAchievements = new LinkedHashMap<String, AchievementHandler.AchievementDefinition>();
	public static ThrowedExceptions throwLoadAchievementsException = new ThrowedExceptions();

	public static void loadAchDefFromJson() {
		throwLoadAchievementsException.clear();
		// Filled separately and assigned at the end. A missing file leaves an empty table. An
		// exception stops the loop, but the definitions added before it are still installed.
		LinkedHashMap<String, AchievementHandler.AchievementDefinition> loaded = new LinkedHashMap<String, AchievementHandler.AchievementDefinition>();
		String json = FileManager.readAssetTextFile(ZTSApplication.getContext().getAssets(), FILE_ACHIEVEMENTS, true);
		if (json != null) {
			try {
				AchievementHandler.AchievementDefinitions defs = new Gson().fromJson(json, AchievementHandler.AchievementDefinitions.class);
				for (AchievementHandler.AchievementDefinition d : defs.achievementDefinitions) {
					d.whats = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(d.trnWhat, "achievement trnWhat", d.id);
					d.withs = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(d.trnWith, "achievement trnWith", d.id);
					// "all of whats" achievements need every listed type; the others count any of them
					d.anyWhats = d.cntType == null || !d.cntType.name().contains("_ALL");
					d.fillTexts();
					// A repeated id replaces the earlier definition but keeps its first position
					// in the LinkedHashMap.
					loaded.put(d.id, d);
				}
			} catch (Exception e) {
				// Keeps the whole stack trace, prefixed with the file name.
				throwLoadAchievementsException.append(FILE_ACHIEVEMENTS + ": " + Log.getStackTraceString(e));
			}
		}
		loadedAchievements = loaded;
	}
}
