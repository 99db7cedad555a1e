package com.tellevan.strategylibrary.map;

/**
 * Holds the game templates loaded with the maps list (LoadMaps.loadMapsFromJson).
 */
public class TemplatesManager {
	public static GameTemplates gameTemplates;

	public static boolean hasTemplates() {
		return gameTemplates != null && gameTemplates.templates != null && gameTemplates.templates.length > 0;
	}
}
