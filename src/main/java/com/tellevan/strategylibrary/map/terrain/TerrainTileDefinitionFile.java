/*
 * Wraps the list of terrain tile definitions read from the file.
 */
package com.tellevan.strategylibrary.map.terrain;

import java.util.ArrayList;

/**
 * Root of all_terrain.json.
 */
public class TerrainTileDefinitionFile {
	public ArrayList<TerrainTileDefinition> TerrainTileDefinitionList;
}
