package com.tellevan.strategylibrary;

/**
 * The base of everything a player can build or research (units, buildings, technologies): its
 * type id. Unit extends it; the map export (GameUtils) names both classes for Gson.
 */
public class Buildable {
	public int type;
}
