package com.tellevan.strategylibrary.unit;

/**
 * How a unit type moves on one terrain type: movementModifier is the movement cost of a step onto
 * it (1 = normal, more = slower); a terrain without an affinity can't be entered. Part of the unit
 * definition (trnTerrainType is the terrain's idString, translated into terrainTypeID).
 */
public class TerrainAffinity {
	public String trnTerrainType;
	public int terrainTypeID;
	public float movementModifier = 1f;
}
