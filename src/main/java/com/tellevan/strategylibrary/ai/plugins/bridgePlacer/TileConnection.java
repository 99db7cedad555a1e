package com.tellevan.strategylibrary.ai.plugins.bridgePlacer;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A wanted land connection between two towns, with the route found for it. Equal to the same pair
 * of tiles in either order. The route keeps the terrain ids it was found on, so a later call can
 * tell whether the terrain changed under it.
 */
public class TileConnection {

	public enum EIntegrity {CONNECTED, NEEDS_BUILDING, NEEDS_RECALCULATION}

	public PTileLocation tile1;
	public PTileLocation tile2;
	/** Route from tile2 back to tile1; true where the tile's terrain takes a bridge. */
	public LinkedHashMap<PTileLocation, Boolean> path;
	public ArrayList<Integer> storedTerrainIDs;

	public TileConnection(PTileLocation tile1, PTileLocation tile2) {
		this.tile1 = tile1;
		this.tile2 = tile2;
	}

	/**
	 * NEEDS_RECALCULATION when there is no route yet or the terrain under it changed;
	 * NEEDS_BUILDING when a tile on it is impassable for units, takes a bridge and has no bridge yet;
	 * CONNECTED otherwise.
	 */
	public EIntegrity checkIntegrity(Adapters.TerrainGrid terrain, Adapters.PTerrainAffinityMap unitAffinities, Adapters.PTerrainAffinityMap bridgeAffinities,
			Adapters.TerrainTypeMap terrainTypes, Adapters.UnitList units) {
		if (path == null || storedTerrainIDs == null || storedTerrainIDs.size() != path.size()) return EIntegrity.NEEDS_RECALCULATION;
		int i = 0;
		EIntegrity ret = EIntegrity.CONNECTED;
		for (PTileLocation loc : path.keySet()) {
			int id = terrain.terrainTiles[loc.row][loc.column].terrainTypeID;
			if (id != storedTerrainIDs.get(i++)) return EIntegrity.NEEDS_RECALCULATION;
			if (unitAffinities.containsID(id) || !bridgeAffinities.containsID(id)) continue;
			boolean bridged = false;
			for (API.UnitData u : units.findAllInTile(loc)) bridged |= u.hashHasSpec(API.ESpecs.IS_BRIDGE);
			if (!bridged) ret = EIntegrity.NEEDS_BUILDING;
		}
		return ret;
	}

	/** Finds the route with the unit-aware A* search; units are checked only on the given tiles. */
	public void calculatePath(Adapters.TerrainGrid terrain, Adapters.PTerrainAffinityMap unitAffinities, Adapters.PTerrainAffinityMap bridgeAffinities,
			Adapters.TerrainTypeMap terrainTypes, Adapters.UnitList units, HashSet<PTileLocation> tilesToCheck, int playerID,
			HashMap<Integer, API.PPlayer.EPlayerType> playerTypes) {
		path = TilePathOperations.aStarPath(terrain, tile2.row, tile2.column, tile1.row, tile1.column, unitAffinities, bridgeAffinities,
				terrainTypes, units, tilesToCheck, playerID, playerTypes);
		storedTerrainIDs = new ArrayList<>();
		for (PTileLocation loc : path.keySet()) storedTerrainIDs.add(terrain.terrainTiles[loc.row][loc.column].terrainTypeID);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TileConnection)) return false;
		TileConnection t = (TileConnection) o;
		return (tile1.equals(t.tile1) && tile2.equals(t.tile2)) || (tile1.equals(t.tile2) && tile2.equals(t.tile1));
	}

	@Override
	public int hashCode() {
		return tile1.hashCode() + tile2.hashCode();
	}
}
