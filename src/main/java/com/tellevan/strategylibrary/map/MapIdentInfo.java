package com.tellevan.strategylibrary.map;

/**
 * A map that has a running local game, with the list label it is shown under and that game's ID.
 */
public class MapIdentInfo {
	public MapIdent mapIdent;
	public String campName;
	public String globalIdIfRunningGame;

	public MapIdentInfo(MapIdent mapIdent, String campName, String globalIdIfRunningGame) {
		this.mapIdent = mapIdent;
		this.campName = campName;
		this.globalIdIfRunningGame = globalIdIfRunningGame;
	}
}
