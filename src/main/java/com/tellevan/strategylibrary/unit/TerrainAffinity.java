package com.tellevan.strategylibrary.unit;

/**
 * How a unit type moves on one terrain type; a terrain without an affinity can't be entered. Part
 * of the unit definition (trnTerrainType is the terrain's idString, translated into terrainTypeID).
 * movementModifier is the ease of moving there, read by the AI plugins: their path search
 * (TilePathOperations) takes 1/movementModifier as the step cost (0.5 costs 2, -1 is impassable) and
 * the town centre placer prefers the higher one. A move in the game costs one movement per tile
 * (BasicTaskToPost gives back movement per tile cut from a path).
 */
public class TerrainAffinity {
	public String trnTerrainType;
	public int terrainTypeID;
	public float movementModifier = 1f;
}
