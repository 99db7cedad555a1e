package com.tellevan.strategylibrary.map.terrain;

import java.util.HashMap;

/**
 * A full tile of one terrain and, per neighbouring terrain name, the rules that replace it by a
 * transition tile (terrain_join.json masterTiles).
 */
public class MasterTile {
	public int id;
	public HashMap<String, ByteTileRel> insteadofTiles;

	public boolean hasTransitionToTerrain(String terrainName) {
		return terrainName != null && insteadofTiles != null && insteadofTiles.containsKey(terrainName);
	}
}
