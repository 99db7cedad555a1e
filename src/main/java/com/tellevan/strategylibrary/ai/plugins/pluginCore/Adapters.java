package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lookup structures the plugins build over the API data: terrain types by id, a tile grid with
 * water flags, movement modifiers by terrain id, and unit lists and maps.
 */
public class Adapters {

	/** Terrain types by id. */
	public static class TerrainTypeMap {
		public HashMap<Integer, API.TerrainType> types = new HashMap<>();

		public TerrainTypeMap(ArrayList<API.TerrainType> terrainTypes) {
			if (terrainTypes != null) for (API.TerrainType t : terrainTypes) types.put(t.id, t);
		}

		public boolean isWater(int terrainTypeID) {
			API.TerrainType t = types.get(terrainTypeID);
			return t != null && t.isWater;
		}

		/** The terrain ids a group type stands for, or null for a plain type. */
		public int[] getGroupedTypes(int terrainTypeID) {
			API.TerrainType t = types.get(terrainTypeID);
			return t == null ? null : t.groupedTerrainTypes;
		}
	}

	/** The map's tiles, with each tile's water flag set from the terrain types. */
	public static class TerrainGrid {
		public API.TerrainTile[][] terrainTiles;
		public int rowCount;
		public int colCount;

		public TerrainGrid(API.TerrainTile[][] terrainTiles, TerrainTypeMap terrainTypes) {
			this.terrainTiles = terrainTiles;
			rowCount = terrainTiles.length;
			colCount = rowCount > 0 ? terrainTiles[0].length : 0;
			for (API.TerrainTile[] row : terrainTiles)
				for (API.TerrainTile t : row)
					if (t != null) t.water = terrainTypes.isWater(t.terrainTypeID);
		}
	}

	/**
	 * Movement modifier by terrain id. An affinity given for a group type applies to each type of
	 * the group unless that type has its own entry. Terrain that is not listed gives -1, the
	 * impassable marker; containsID is true only for terrain with a positive modifier.
	 */
	public static class PTerrainAffinityMap {
		public HashMap<Integer, Float> modifiers = new HashMap<>();

		public PTerrainAffinityMap(ArrayList<API.PTerrainAffinity> affinities, TerrainTypeMap terrainTypes) {
			if (affinities == null) return;
			for (API.PTerrainAffinity a : affinities) modifiers.put(a.terrainTypeID, a.movementModifier);
			for (API.PTerrainAffinity a : affinities) {
				int[] grouped = terrainTypes == null ? null : terrainTypes.getGroupedTypes(a.terrainTypeID);
				if (grouped != null) for (int id : grouped) if (!modifiers.containsKey(id)) modifiers.put(id, a.movementModifier);
			}
		}

		public boolean containsID(int terrainTypeID) {
			return getMovementModifier(terrainTypeID) > 0;
		}

		public float getMovementModifier(int terrainTypeID) {
			Float m = modifiers.get(terrainTypeID);
			return m == null ? -1 : m;
		}
	}

	/** Units kept sorted by tile (see API.UnitData.compareTo). */
	public static class UnitList extends ArrayList<API.UnitData> {

		public void insertSorted(API.UnitData unit) {
			int i = Collections.binarySearch(this, unit);
			add(i < 0 ? -i - 1 : i, unit);
		}

		public void insertAllSorted(ArrayList<API.UnitData> units) {
			if (units != null) for (API.UnitData u : units) insertSorted(u);
		}

		/** Units whose footprint (unitSizeRow rows up, unitSizeCol columns right of loc) covers the tile. */
		public ArrayList<API.UnitData> findAllInTile(API.PTileLocation tile) {
			ArrayList<API.UnitData> ret = new ArrayList<>();
			for (API.UnitData u : this)
				if (u.loc != null && tile.row <= u.loc.row && tile.row > u.loc.row - u.unitSizeRow
						&& tile.column >= u.loc.column && tile.column < u.loc.column + u.unitSizeCol)
					ret.add(u);
			return ret;
		}
	}

	/** Unit types by type id. */
	public static class UnitMap {
		public HashMap<Integer, API.UnitData> unitDataMap = new HashMap<>();

		public UnitMap(ArrayList<API.UnitData> unitTypes) {
			if (unitTypes != null) for (API.UnitData u : unitTypes) unitDataMap.put(u.unitType, u);
		}
	}
}
