/*
 * Suggests bridges and shipyards that would link the player's town centers to each other and to
 * neutral and enemy town centers. run keeps a static PersistStorage between calls: it lazily
 * builds terrain and affinity maps, syncs a sorted unit list with the incoming units, groups town
 * centers by relation, and uses resolveScores with calculateScore to keep the best-scored
 * connections per own town. Connections from earlier calls lend their stored paths, each
 * connection is checked against the current terrain and recalculated when needed, and
 * resolveConnections turns bridgeable runs of its path into Bridge or Shipyard entries of one
 * BuildSuggestions. persistStorage's terrainTypes, unitTypes, players and
 * terrainsToStartBridgeFrom must be set before the first run.
 */
package com.tellevan.strategylibrary.ai.plugins.bridgePlacer;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PPlayer.EPlayerType;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.TerrainTile;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Adapters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

public class PluginBridgePlacer
{
	/**
	 * State kept across run calls through the static persistStorage; the map and affinity fields
	 * start null and are built once on first use.
	 */
	public static class PersistStorage
	{
		public Adapters.UnitList units = new Adapters.UnitList();
		public Adapters.TerrainTypeMap terrainTypeMap;
		/**
		 * Each inner map stores a connection as both key and value, so an equal new connection can
		 * look up the stored instance and take over its path and terrain IDs.
		 */
		public HashMap<Integer, HashMap<TileConnection, TileConnection>> tileConnections = new HashMap<>(); //connections from previous calls, per player
		public HashMap<Integer, HashMap<Integer, API.PPlayer.EPlayerType>> playerRelations = new HashMap<>(); //keep all player relations here, so we can pass only the desired subset to connection.calculatePath

		/**
		 * Creates an empty map on first request, so callers never get null; run treats an empty
		 * map as "no relations set yet" and fills it from players' default types.
		 */
		public HashMap<Integer, API.PPlayer.EPlayerType> playerRelationsGetForPlayer(Integer forPlayerID)
		{
			if (!playerRelations.containsKey(forPlayerID))
				playerRelations.put(forPlayerID, new HashMap<>());
			return playerRelations.get(forPlayerID);
		}

		public HashMap<TileConnection, TileConnection> tileConnectionsGetForPlayer(Integer forPlayerID)
		{
			if (!tileConnections.containsKey(forPlayerID))
				tileConnections.put(forPlayerID, new HashMap<>());
			return tileConnections.get(forPlayerID);
		}

		public ArrayList<API.PTerrainAffinity> terrainsToStartBridgeFrom;
		public Adapters.PTerrainAffinityMap unitAffinities;
		public ArrayList<API.TerrainType> terrainTypes;
		public Adapters.PTerrainAffinityMap bridgeAffinities; //make one from unitTypes, with spec IS_BRIDGE
		public ArrayList<Integer> unitIDsWithCarriedUnitCanBuild = new ArrayList<>();
		public ArrayList<API.UnitData> unitTypes;
		public ArrayList<API.PPlayer> players;
	}
	
	/**
	 * Input of one run call; forPlayerID must be the ID of an entry in persistStorage.players, or
	 * the own town list is never created and run fails when reading it.
	 */
	public static class ParamsInClass
	{
		public ArrayList<API.UnitData> units;
		public API.TerrainTile[][] terrain;
		public int forPlayerID;
		public int moreFactoriesCanBeBuilt; //if > 0, water runs longer than IDEAL_MAXIMUM_BRIDGE_LENGTH are suggested as shipyards instead of bridges
	}

	/**
	 * Output of one run call; resolveConnections appends to these lists and keeps them free of
	 * repeated bridges and of shipyards at the same location.
	 */
	public static class BuildSuggestions
	{
		public ArrayList<API.Bridge> bridges = new ArrayList<>();
		public ArrayList<API.Shipyard> shipyards = new ArrayList<>();
	}

	/**
	 * Used as maxPerPoint for every category in run: each own town keeps at most two connections
	 * per connection map.
	 */
	public final static int MAX_OWN_TOWN_CONNECTIONS = 2;
	public final static int MAX_OTHER_TOWN_CONNECTIONS = MAX_OWN_TOWN_CONNECTIONS;
	public final static float NEUTRAL_ENEMY_SCORE_RATIO = 1.2f; //neutral towns score this much higher than enemy ones at the same distance
	public final static int IDEAL_MAXIMUM_BRIDGE_LENGTH = 4; //longer water runs become shipyards while more factories can be built

	/**
	 * Shared by all calls and players; per-player data is separated inside it by player ID.
	 */
	public static PersistStorage persistStorage = new PersistStorage();

	/**
	 * Higher is better and only positive scores are used as connections. Example: a neutral town 5
	 * tiles away scores 1.2 * 100 / 5 = 24, an enemy town at the same distance 20.
	 */
	public static float calculateScore(PTileLocation start, PTileLocation end, EPlayerType endPlayerType)
	{
		float distance = Math.abs(end.row - start.row) + Math.abs(end.column - start.column); //manhattan distance from end goals, as connections could mostly go in all directions
		// Returns -1 so resolveScores never links a town to itself or to a touching tile.
		if (distance < 2) //connection to itself or to an adjacent tile
			return -1f;
		float neutralRatio = 1f;
		if (endPlayerType == EPlayerType.NEUTRAL)
		{
			neutralRatio = NEUTRAL_ENEMY_SCORE_RATIO;
		}

		return neutralRatio* 100f / distance;
	}

	/**
	 * Returns every land tile that touches a water tile up, down, left or right, scanning the grid
	 * row by row; run computes it once per call and passes it to calculatePath.
	 */
	public static HashSet<PTileLocation> getShoreSideTiles(Adapters.TerrainGrid terrain)
	{
		HashSet<PTileLocation> shoreSideTiles = new HashSet<>();
		HashSet<PTileLocation> visited = new HashSet<>();
		for (int i = 0; i < terrain.terrainTiles.length; i++)
			for (int j = 0; j < terrain.terrainTiles[i].length; j++)
			{
				TerrainTile tile = terrain.terrainTiles[i][j];
				PTileLocation loc = new PTileLocation(i, j);
				if (!visited.contains(loc))
				{
					// A copy is stored because loc is shifted below to probe the neighbours.
					visited.add(new PTileLocation(loc.row, loc.column));
					if (tile.isWater()) //a water tile: its land neighbours are shore side tiles
					{
						// loc is moved to each neighbour in turn and back again, so after the four
						// checks it returns to its column offset only; it is rebuilt for the next
						// tile anyway.
						loc.row -= 1;
						if (i > 0 && !shoreSideTiles.contains(loc))
						{
							if (!terrain.terrainTiles[i - 1][j].isWater())
							{
								shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
							}
						}

						loc.row += 2;
						// Tiles below and to the right are not reached yet in row-major order, so
						// the visited check does not skip them.
						if (i < terrain.terrainTiles.length - 1 && !visited.contains(loc))
						{
							if (!terrain.terrainTiles[i + 1][j].isWater())
							{
								shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
							}
						}

						loc.row -= 1;

						loc.column -= 1;
						if (j > 0 && !shoreSideTiles.contains(loc))
						{
							if (!terrain.terrainTiles[i][j - 1].isWater())
							{
								shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
							}
						}

						loc.column += 2;
						// The right-hand bound uses the width of row 0, so the grid is expected to
						// be rectangular.
						if (j < terrain.terrainTiles[0].length - 1 && !visited.contains(loc))
						{
							if (!terrain.terrainTiles[i][j + 1].isWater())
							{
								shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
							}
						}
					}
				}
			}
		return shoreSideTiles;
	}

	/**
	 * Splits the connection's path into runs of tiles where a bridge may stand but units cannot
	 * walk yet, then turns each run into a bridge, or into a shipyard at its first tile when it is
	 * long and factories are still allowed. score comes from resolveScores and is copied into each
	 * suggestion.
	 */
	public static void resolveConnections(TileConnection connection, Adapters.TerrainGrid terrain, int moreFactoriesCanBeBuilt, float score, BuildSuggestions ret)
	{
		//split the connection's path into runs of bridgeable tiles, keyed by the first tile of each run
		HashMap<PTileLocation, ArrayList<PTileLocation>> bridgeTileLists = new HashMap<>();
		// Per run start: true for a bridge, false once the run is too long and should become a
		// shipyard.
		HashMap<PTileLocation, Boolean> addedNewLists = new HashMap<>();

		int run = 0;
		PTileLocation currentList = new PTileLocation(-1, -1);
		for (PTileLocation loc : connection.path.keySet())
		{
			TerrainTile t = terrain.terrainTiles[loc.row][loc.column];

			// Any walkable or unbridgeable tile resets the run, so separate water stretches on one
			// path give separate bridges.
			if (!persistStorage.bridgeAffinities.containsID(t.terrainTypeID) || persistStorage.unitAffinities.containsID(t.terrainTypeID)) //no bridge can be built here OR it is already passable for units
				run = 0;
			else
				run++;

			if (run == 1) //new run
			{
				bridgeTileLists.put(loc, new ArrayList<PTileLocation>());
				bridgeTileLists.get(loc).add(loc);
				addedNewLists.put(loc, true);
				currentList = loc;
			}
			else if (run > 1)
			{
				// With IDEAL_MAXIMUM_BRIDGE_LENGTH 4, the fifth tile of a run flips it to a
				// shipyard; with moreFactoriesCanBeBuilt at 0, runs of any length stay bridges.
				if (moreFactoriesCanBeBuilt > 0 && run > IDEAL_MAXIMUM_BRIDGE_LENGTH)
					addedNewLists.put(currentList, false); //too long, suggest a shipyard instead
				bridgeTileLists.get(currentList).add(loc);
			}
		}

		for (PTileLocation point : bridgeTileLists.keySet())
		{
			if (addedNewLists.get(point) == true) //we have a bridge
			{
				//tiles are paired from both ends towards the middle, each pair gets the next bridge level
				int len = bridgeTileLists.get(point).size();
				API.Bridge b = new API.Bridge();
				b.bridgeTiles = new ArrayList<>();
				b.score = score;
				// Example for a run of 5 tiles: ceil(2.5) = 3 steps give tiles 0 and 4 level 1,
				// tiles 1 and 3 level 2, and the middle tile 2 twice at level 3; an even run of 4
				// gives two pairs.
				for (int i = 0; i < Math.ceil(len / 2f); i++)
				{
					int bridgeLevel = i+1;
					API.BridgeTile t1 = new API.BridgeTile(bridgeTileLists.get(point).get(i).row, bridgeTileLists.get(point).get(i).column, bridgeLevel);
					API.BridgeTile t2 = new API.BridgeTile(bridgeTileLists.get(point).get(len - 1 - i).row, bridgeTileLists.get(point).get(len - 1 - i).column, bridgeLevel);
					b.bridgeTiles.add(t1);
					b.bridgeTiles.add(t2);
				}

				//skip bridges that were already suggested
				boolean existing = false;
				// Two bridges count as equal only when they list the same tile coordinates in the
				// same order; levels and score are not compared.
				for (API.Bridge b2 : ret.bridges)
				{
					if (b2.bridgeTiles.size() == b.bridgeTiles.size())
					{
						boolean sameBridge = true;
						for (int i = 0; i < b.bridgeTiles.size(); i++)
						{
							if (b2.bridgeTiles.get(i).row != b.bridgeTiles.get(i).row || b2.bridgeTiles.get(i).column != b.bridgeTiles.get(i).column)
							{
								sameBridge = false;
								break;
							}
						}

						if (sameBridge)
						{
							existing = true;
						}
					}
				}

				if (!existing)
					ret.bridges.add(b);
			}
			else //we have a shipyard
			{
				API.Shipyard sy = new API.Shipyard();
				sy.shipyardLocation = point;
				// Shipyard score is an int, so a fractional score is truncated, for example 33.3
				// becomes 33.
				sy.score = (int)score;

				boolean existing = false;
				for (API.Shipyard sy2 : ret.shipyards) //merge with an existing shipyard at the same location, keeping the lower score
				{
					if (sy2.shipyardLocation.equals(sy.shipyardLocation))
					{
						existing = true;
						sy2.score = Math.min(sy2.score, sy.score);
					}
				}
				if (!existing)
				{
					ret.shipyards.add(sy);
				}
			}
		}
	}

	/**
	 * Same as the full overload with a fresh, discarded constraints map, so no connections are
	 * remembered as own-town constraints.
	 */
	public static float resolveScores(PTileLocation loc, ArrayList<PTileLocation> locations, HashMap<PTileLocation, ArrayList<TileConnection>> connections, HashMap<TileConnection, Float> scores, PriorityQueue<Float> top, EPlayerType type, int maxPerPoint)
	{
		return resolveScores(loc, locations, connections, scores, top, type, maxPerPoint, new HashMap<TileConnection, TileConnection>());
	}

	//doesn't allow itself as a connection point
	public static float resolveScores(PTileLocation loc, ArrayList<PTileLocation> locations, HashMap<PTileLocation, ArrayList<TileConnection>> connections, HashMap<TileConnection, Float> scores, PriorityQueue<Float> top, EPlayerType type, int maxPerPoint, HashMap<TileConnection, TileConnection> constraints)
	{
		// Tries a connection from loc to every location with a positive score and returns the
		// highest score it added, or 0 if none. top is a min-heap shared by all points of one
		// category, so a full point replaces a connection only when that connection holds the
		// category's lowest score and the new score beats it. Example with maxPerPoint 2: loc
		// holds 50 and 20, the heap minimum is 20, a new score of 33 removes 20 and adds 33; a new
		// 15 is dropped.
		float max = 0f;
		for (PTileLocation loc2 : locations)
		{
			float score = calculateScore(loc, loc2, type);
			boolean toBreak = false;
			if (score > 0)
			{
				if (!connections.containsKey(loc))
					connections.put(loc, new ArrayList<TileConnection>());
				else if (connections.get(loc).size() >= maxPerPoint) //full: only add if it replaces the lowest top score, which must be smaller
				{
					// Set first so that a full point without a replaceable connection skips the
					// new one.
					toBreak = true; //don't add unless a connection was replaced
					for (int i = 0; i < connections.get(loc).size(); i++)
					{
						TileConnection tC = connections.get(loc).get(i);
						// scores.get(tC) is a Float and top.peek() returns a Float, so equals
						// compares values, not identity.
						if (scores.get(tC).equals(top.peek()) && scores.get(tC) < score)
						{
							connections.get(loc).remove(i);
							top.remove(scores.get(tC));
							// Scores of constrained own connections stay in the map, since other
							// points may still refer to them.
							if (!constraints.containsKey(tC))
								scores.remove(tC);
							toBreak = false;
							break;
						}
					}
				}

				if (!toBreak)
				{
					TileConnection toAdd = new TileConnection(loc, loc2);
					connections.get(loc).add(toAdd);
					scores.put(toAdd, score);
					top.add(score);
					max = Math.max(max, score);
				}

			}
		}

		// Own-town links are recorded in constraints so run can later spot the same link found
		// again from the other town.
		if (type == EPlayerType.ALLY) //remember own town connections as constraints
		{
			if (connections.get(loc) != null)
				for (TileConnection t : connections.get(loc))
				{
					constraints.put(t, t);
				}
		}
		return max;
	}

	/**
	 * Produces this turn's build suggestions for p.forPlayerID, updating the shared persistStorage
	 * on the way.
	 */
	public static BuildSuggestions run(ParamsInClass p)
	{
		BuildSuggestions ret = new BuildSuggestions();

		// Lazy builds: later calls reuse these maps even if the terrain types or unit types
		// change.
		if (persistStorage.terrainTypeMap == null)
			persistStorage.terrainTypeMap = new Adapters.TerrainTypeMap(persistStorage.terrainTypes);
		Adapters.TerrainGrid terrain = new Adapters.TerrainGrid(p.terrain, persistStorage.terrainTypeMap);


		if (persistStorage.unitAffinities == null)
			persistStorage.unitAffinities = new Adapters.PTerrainAffinityMap(persistStorage.terrainsToStartBridgeFrom, persistStorage.terrainTypeMap);
		// Bridge affinities come from the first unit type with IS_BRIDGE only; with none, the map
		// is built from an empty list.
		if (persistStorage.bridgeAffinities == null)
		{
			ArrayList<API.PTerrainAffinity> affinities = new ArrayList<>();
			for (API.UnitData u : persistStorage.unitTypes)
				if (u.hashHasSpec(API.ESpecs.IS_BRIDGE))
				{
					affinities.addAll(u.terrainAff);
					break;
				}
			persistStorage.bridgeAffinities = new Adapters.PTerrainAffinityMap(affinities, persistStorage.terrainTypeMap);
		}

		if (persistStorage.unitIDsWithCarriedUnitCanBuild.isEmpty())
		{
			for (API.UnitData u : persistStorage.unitTypes)
				if (u.hashHasSpec(API.ESpecs.CARRIED_UNIT_CAN_BUILD))
					persistStorage.unitIDsWithCarriedUnitCanBuild.add(u.unitType);
		}

		// An empty persisted list is taken as the first call: the incoming units are copied and
		// sorted, since insertSorted below relies on that order.
		if (persistStorage.units.isEmpty()) //firstRun - only add
		{
			persistStorage.units.addAll(p.units);
			Collections.sort(persistStorage.units);
		}
		else
		{
			// Both maps are keyed by the incoming units, so lookups by a persisted unit depend on
			// UnitData's equality and hash.
			HashMap<API.UnitData, API.PTileLocation> oldUnitLocations = new HashMap<>();
			HashMap<API.UnitData, API.UnitData> oldUnits = new HashMap<>();
			for (API.UnitData u : p.units)
			{
				oldUnitLocations.put(u, u.loc);
				oldUnits.put(u, u);
			}

			//remove units that are gone or have moved
			for (int i = persistStorage.units.size() - 1; i >= 0; i--)
			{
				// A persisted unit is dropped when it is missing from the input or its stored
				// location differs from the input location; walking backwards keeps the indices of
				// unvisited entries valid during removal.
				if (!oldUnitLocations.containsKey(persistStorage.units.get(i)) || !oldUnitLocations.get(persistStorage.units.get(i)).equals(persistStorage.units.get(i).loc))
					persistStorage.units.remove(i);
			}

			//add new units, keeping the list sorted
			for (API.UnitData u : p.units)
				if (!persistStorage.units.contains(u))
					persistStorage.units.insertSorted(u);

			//update owners
			for (API.UnitData u : persistStorage.units)
			{
				// After the removal and insert steps every persisted unit has an equal input unit,
				// so the owner is taken from the input.
				u.playerID = oldUnits.get(u).playerID;
			}
		}
		//--end fill units

		HashMap<Integer, ArrayList<PTileLocation>> allTownCs = new HashMap<>(); //town center locations: -1 own, -2 neutral, otherwise the enemy player's ID
		// Shared by own, neutral and enemy connections; resolveConnections gets each connection's
		// score from here.
		HashMap<TileConnection, Float> scores = new HashMap<>(); //scores for bridge connections to easily check (regarding where to place the bridges)
		// Two separate heaps so own links compete only with own links, while neutral and enemy
		// links share one heap and one connection map.
		PriorityQueue<Float> minHeapOwn = new PriorityQueue<>();
		PriorityQueue<Float> minHeapNeutral = new PriorityQueue<>();
		HashMap<PTileLocation, ArrayList<TileConnection>> ownTCConnectionsLocal = new HashMap<>();
		// Filled by resolveScores with every own-town connection kept so far, keyed and valued by
		// the same instance.
		HashMap<TileConnection, TileConnection> ownTCConnections = new HashMap<>();
		HashMap<PTileLocation, ArrayList<TileConnection>> neutralConnections = new HashMap<>();

		// Relations are seeded only while the player has none; once set, they are not refreshed
		// from players on later calls.
		boolean useDefaultRelations = persistStorage.playerRelationsGetForPlayer(p.forPlayerID).size() == 0;

		for (API.PPlayer pl : persistStorage.players)
		{
			if (useDefaultRelations)
			{
				persistStorage.playerRelations.get(p.forPlayerID).put(pl.playerID, pl.playerType);
			}
			// Categories: -1 for the player's own towns, -2 for all neutral players together, and
			// each enemy player under its own ID; other player types get no list and their towns
			// are ignored.
			if (pl.playerID == p.forPlayerID)
				allTownCs.put(-1, new ArrayList<>());
			else
			{
				switch (pl.playerType)
				{
				case NEUTRAL:
					allTownCs.put(-2, new ArrayList<>());
					break;
				case ENEMY:
					allTownCs.put(pl.playerID, new ArrayList<>());
					break;
				}
			}
		}

		for (API.UnitData u : persistStorage.units)
			if (u.isTC())
			{
				if (u.playerID == p.forPlayerID)
					allTownCs.get(-1).add(u.loc);
				else
				{
					// A town whose owner is not in players is skipped.
					for (API.PPlayer pl : persistStorage.players)
						if (u.playerID == pl.playerID)
						{
							switch (pl.playerType)
							{
								case NEUTRAL:
									allTownCs.get(-2).add(u.loc);
									break;
								case ENEMY:
									allTownCs.get(pl.playerID).add(u.loc);
									break;
							}
						}

				}
			}

		//calculate all the scores
		float maxScore = 0; //highest score found
		// Only the player's own towns start connections; neutral and enemy towns appear only as
		// end points.
		for (PTileLocation loc : allTownCs.get(-1))
		{
			for (int num : allTownCs.keySet())
			{
				float max = 0;
				// Own towns are scored as ALLY, so calculateScore gives them no neutral bonus and
				// resolveScores records them in ownTCConnections.
				if (num == -1) //own towns
					max = resolveScores(loc, allTownCs.get(-1), ownTCConnectionsLocal, scores, minHeapOwn, EPlayerType.ALLY, MAX_OWN_TOWN_CONNECTIONS, ownTCConnections);
				else if (num == -2) //neutral
					 max = resolveScores(loc, allTownCs.get(-2), neutralConnections, scores, minHeapNeutral, EPlayerType.NEUTRAL, MAX_OWN_TOWN_CONNECTIONS, new HashMap<TileConnection, TileConnection>());
				else
					max = resolveScores(loc, allTownCs.get(num), neutralConnections, scores, minHeapNeutral,  EPlayerType.ENEMY, MAX_OWN_TOWN_CONNECTIONS, new HashMap<TileConnection, TileConnection>());
				maxScore = Math.max(maxScore, max);
			}
		}

		for (PTileLocation loc : ownTCConnectionsLocal.keySet())
		{
			ArrayList<TileConnection> conns = ownTCConnectionsLocal.get(loc);
			for (int i = 0; i < conns.size(); i++) //drop duplicates of own connections, restore stored paths for the rest
			{
				TileConnection t = conns.get(i);
				// A connection is kept when ownTCConnections has no equal key, or the equal key
				// shares the same tile1 object; otherwise it is an equal link already found from
				// the other town and is removed, with i stepped back so the next entry is not
				// skipped.
				if (!ownTCConnections.containsKey(t) || ownTCConnections.get(t).tile1 == t.tile1)
				{
					// An equal connection from an earlier call hands over its path and stored
					// terrain IDs, so checkIntegrity can compare with the current terrain instead
					// of finding a new path.
					if (persistStorage.tileConnectionsGetForPlayer(p.forPlayerID).containsKey(t))
					{
						t.path = persistStorage.tileConnections.get(p.forPlayerID).get(t).path; //keeping old path
						t.storedTerrainIDs = persistStorage.tileConnections.get(p.forPlayerID).get(t).storedTerrainIDs;
					}
					// The new instance replaces the stored one, so the next call finds this one.
					persistStorage.tileConnectionsGetForPlayer(p.forPlayerID).put(t, t); //add new value, replace old
				}
				else
				{
					conns.remove(i--); //duplicate of an own connection
				}
			}
		}

		for (PTileLocation loc : neutralConnections.keySet())
		{
			ArrayList<TileConnection> conns = neutralConnections.get(loc);
			for (int i = 0; i < conns.size(); i++)
			{
				TileConnection t = conns.get(i);
				if (persistStorage.tileConnectionsGetForPlayer(p.forPlayerID).containsKey(t))
				{
					t.path = persistStorage.tileConnections.get(p.forPlayerID).get(t).path; //keeping old path
					t.storedTerrainIDs = persistStorage.tileConnections.get(p.forPlayerID).get(t).storedTerrainIDs;
				}
				persistStorage.tileConnectionsGetForPlayer(p.forPlayerID).put(t, t);
			}
		}

		// Computed once per call and shared by every path recalculation below.
		HashSet<PTileLocation> shoresTiles = getShoreSideTiles(terrain);

		//check the connections, recalculate paths where needed and suggest what to build
		for (PTileLocation loc : ownTCConnectionsLocal.keySet())
		{
			for (TileConnection t : ownTCConnectionsLocal.get(loc))
			{
				// NEEDS_BUILDING uses the existing path as is; NEEDS_RECALCULATION finds a new
				// path first; any other result adds no suggestion.
				switch (t.checkIntegrity(terrain, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units))
				{
				case NEEDS_BUILDING:
					resolveConnections(t, terrain, p.moreFactoriesCanBeBuilt, scores.get(t), ret);
					break;
				case NEEDS_RECALCULATION:
					// Only the relations stored for this player are passed, not the whole relation
					// table.
					t.calculatePath(terrain, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units, shoresTiles, p.forPlayerID, persistStorage.playerRelations.get(p.forPlayerID));
					resolveConnections(t, terrain, p.moreFactoriesCanBeBuilt, scores.get(t), ret);
					break;
				default:
					break;
				}
				// Stored again after the check so a path computed here is reused on the next call.
				persistStorage.tileConnectionsGetForPlayer(p.forPlayerID).put(t, t);
			}
		}

		for (PTileLocation loc : neutralConnections.keySet())
		{
			for (TileConnection t : neutralConnections.get(loc))
			{
				switch (t.checkIntegrity(terrain, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units))
				{
				case NEEDS_BUILDING:
					resolveConnections(t, terrain, p.moreFactoriesCanBeBuilt, scores.get(t), ret);
					break;
				case NEEDS_RECALCULATION:
					t.calculatePath(terrain, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units, shoresTiles, p.forPlayerID, persistStorage.playerRelations.get(p.forPlayerID));
					resolveConnections(t, terrain, p.moreFactoriesCanBeBuilt, scores.get(t), ret);
					break;
				default:
					break;
				}
				persistStorage.tileConnectionsGetForPlayer(p.forPlayerID).put(t, t);
			}
		}

		// Suggestions from own and from neutral or enemy connections share one result, with
		// repeats merged in resolveConnections.
		return ret;
	}
}
