package com.tellevan.strategylibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.unit.AuraHandler;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;

/**
 * The map of a game: terrain tiles, the unit grid (a multi-tiled unit fills every tile of its
 * footprint, which runs from its anchor tile towards lower rows and higher columns), land and
 * water bodies, movement highlights and path finding. Saved by Gson with the game; the links to
 * the game, UI and caches are rebuilt by initWorldMap after loading.
 */
public class WorldMap {
	public static enum EGetUnitsExtras {WITH_ALL_ALLIES, AUTO_FIX_INCONSISTENT_UNITS}
	public static enum EMapStartingUnits {FEW, NORMAL, MANY}
	public static enum EMapTCs {FEW, NORMAL, MANY}
	public static enum EMapTechs {NO, ALL}
	public static enum EMapUpgrades {NO, ONLY_UNITS, FEW, MANY, UNLIMITED}
	public static enum EMapVisibility {FOG, REVEALED, TERRAIN}
	public static enum ETileType {LAND, WATER}
	public static enum EUnitListOrderBy {DEFAULT}

	/** The 8 neighbours, clockwise from north; odd indices are the corners. */
	public static final int[][] ADJACENT8 = {{-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}};
	private static final int[][] ADJACENT4 = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
	/** Highlight values (see HighLight.setShapes). */
	public static final int HL_ATTACK = 1, HL_STEP_END = 2, HL_STEP = 3, HL_HEAL = -2, HL_MEND = -3, HL_BUILD = -100, HL_SPELL = -101;

	public static class Tile implements Serializable {
		private static final long serialVersionUID = 1L;
		public ETileType tileType;
		public int terrainTypeID;

		public Tile(ETileType tileType, int terrainTypeID) {
			this.tileType = tileType;
			this.terrainTypeID = terrainTypeID;
		}

		public boolean hasTerrainTypeID() { return terrainTypeID != 0; }

		public boolean isWater() {
			Const.TerrainType tt = Const.terrainTypes == null ? null : Const.terrainTypes.get(terrainTypeID);
			return tt != null ? tt.isWater : tileType == ETileType.WATER;
		}

		public boolean isLand() { return !isWater(); }
	}

	public static class TileLocation implements Serializable {
		private static final long serialVersionUID = 1L;
		public int row, column;

		public TileLocation(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public String logMe() { return row + "/" + column; }

		@Override
		public String toString() { return logMe(); }
	}

	/** A unit placed by a map file: type and 1-based player (0 = neutral). */
	public static class TileStarterUnit {
		public int starterUnitType, starterUnitPlayer;

		public TileStarterUnit(int starterUnitType, int starterUnitPlayer) {
			this.starterUnitType = starterUnitType;
			this.starterUnitPlayer = starterUnitPlayer;
		}
	}

	public String mapName;
	public int mapSizeRows, mapSizeColumns;
	public EMapVisibility mapVisiblity;
	private Tile[][] tileTerrain;
	private Unit[][] tileUnits;
	public TileStarterUnit[][] tileStarterUnits;

	public transient Game game;
	public transient IMapUiConnector mapUiConnector;
	public transient TurnHandler turnHandler;
	public transient AuraHandler auras;
	public transient PathFindingManager pathFindingManager;
	/** 0 on water, the land body's number inland, its negative on the shore. */
	public transient int[][] tileLands;
	/** 0 on land, the water body's number offshore, its negative on the shore. */
	private transient int[][] tileWaters;
	private transient TileLocation[][] tileLocations;

	public WorldMap(GameForm gameForm, Game game, Ui ui, Ai ai, String mapName, int rows, int cols, EMapVisibility visibility) {
		this.mapName = mapName;
		this.mapSizeRows = rows;
		this.mapSizeColumns = cols;
		this.mapVisiblity = visibility;
		tileStarterUnits = new TileStarterUnit[rows][cols];
		initWorldMap(gameForm, game, ui, ai, new Tile[rows][cols], new Unit[rows][cols]);
	}

	/** Links the map to its game and UI and builds the transient helpers (also after loading). */
	public void initWorldMap(GameForm gameForm, Game game, Ui ui, Ai ai, Tile[][] terrain, Unit[][] units) {
		this.game = game;
		this.mapUiConnector = ui;
		if (ai != null) ai.map = this;
		if (tileStarterUnits == null) tileStarterUnits = new TileStarterUnit[mapSizeRows][mapSizeColumns];
		tileTerrain = terrain != null ? terrain : new Tile[mapSizeRows][mapSizeColumns];
		if (game != null && game.modifiedMapIdent != null && game.modifiedMapIdent.terrain != null && game.modifiedMapIdent.terrain.isNonTMXBased())
			initOnDeviceTerrainRefreshTerrainTileArray(tileTerrain, game.modifiedMapIdent.terrain);
		setTileUnitsSafely(units);
		tileLocations = new TileLocation[mapSizeRows][mapSizeColumns];
		auras = new AuraHandler(this);
		pathFindingManager = new PathFindingManager();
		generateTileWaters();
		generateTileLands();
	}

	// ---- grid access

	public Tile[][] getTileTerrain() { return tileTerrain; }
	public Unit[][] getTileUnits() { return tileUnits; }
	public int[][] getTileWaters() { return tileWaters; }

	public void setTileUnits(Unit[][] units) {
		tileUnits = units != null ? units : new Unit[mapSizeRows][mapSizeColumns];
	}

	/** Uses the given grid when it has the map's size, else copies what fits into a new one. */
	public void setTileUnitsSafely(Unit[][] units) {
		if (units != null && units.length == mapSizeRows && (mapSizeRows == 0 || units[0].length == mapSizeColumns)) {
			tileUnits = units;
			return;
		}
		tileUnits = new Unit[mapSizeRows][mapSizeColumns];
		if (units != null)
			for (int r = 0; r < Math.min(units.length, mapSizeRows); r++)
				for (int c = 0; c < Math.min(units[r].length, mapSizeColumns); c++) tileUnits[r][c] = units[r][c];
	}

	public TileLocation getTileLocation(int row, int col) {
		if (!isTileInMapNoTileCheck(row, col)) return new TileLocation(row, col);
		if (tileLocations == null) tileLocations = new TileLocation[mapSizeRows][mapSizeColumns];
		if (tileLocations[row][col] == null) tileLocations[row][col] = new TileLocation(row, col);
		return tileLocations[row][col];
	}

	public Unit getTileUnit(int row, int col) {
		return isTileInMapNoTileCheck(row, col) ? tileUnits[row][col] : null;
	}

	public Unit getTileUnit(TileLocation tl) { return getTileUnit(tl.row, tl.column); }

	public boolean isTileInMapNoTileCheck(int row, int col) {
		return row >= 0 && col >= 0 && row < mapSizeRows && col < mapSizeColumns;
	}

	/** Inside the map and the tile has terrain. */
	public boolean isTileInMap(int row, int col) {
		return isTileInMapNoTileCheck(row, col) && (tileTerrain == null || tileTerrain[row][col] != null);
	}

	public boolean isTileEmpty(int row, int col) { return getTileUnit(row, col) == null; }

	public boolean isRevealedMap() { return mapVisiblity == EMapVisibility.REVEALED; }

	public static boolean isCornerInValidAdjacentTiles8(int index) { return index % 2 == 1; }

	// ---- footprints and distances

	/** The tiles a unit covers: its anchor and, for a mega unit, the rows above and columns to the right. */
	public ArrayList<TileLocation> getUnitFootprint(Unit u) {
		return getFootprint(u.getSafeRow(), u.getSafeCol(), u.isSingleTiled() ? 1 : u.unitSizeRow, u.isSingleTiled() ? 1 : u.unitSizeCol);
	}

	private ArrayList<TileLocation> getFootprint(int row, int col, int sizeRow, int sizeCol) {
		ArrayList<TileLocation> r = new ArrayList<TileLocation>();
		for (int i = row - Math.max(1, sizeRow) + 1; i <= row; i++)
			for (int j = col; j < col + Math.max(1, sizeCol); j++) r.add(getTileLocation(i, j));
		return r;
	}

	public static int getTileDistance(int r1, int c1, int r2, int c2) {
		return Math.abs(r1 - r2) + Math.abs(c1 - c2);
	}

	public static int getTileDistance(TileLocation a, TileLocation b) { return getTileDistance(a.row, a.column, b.row, b.column); }

	public static int getTileDistance(TileLocation a, int row, int col) { return getTileDistance(a.row, a.column, row, col); }

	/** From the nearest tile of the unit's footprint. */
	public static int getTileDistance(Unit u, int row, int col) {
		int r = u.getSafeRow(), c = u.getSafeCol(), best = Integer.MAX_VALUE;
		int sr = u.isSingleTiled() ? 1 : Math.max(1, u.unitSizeRow), sc = u.isSingleTiled() ? 1 : Math.max(1, u.unitSizeCol);
		for (int i = r - sr + 1; i <= r; i++)
			for (int j = c; j < c + sc; j++) best = Math.min(best, getTileDistance(i, j, row, col));
		return best;
	}

	public static int getTileDistance(Unit u, TileLocation tl) { return getTileDistance(u, tl.row, tl.column); }

	public static int getUnitDistance(Unit a, Unit b) {
		int best = Integer.MAX_VALUE;
		int r = b.getSafeRow(), c = b.getSafeCol();
		int sr = b.isSingleTiled() ? 1 : Math.max(1, b.unitSizeRow), sc = b.isSingleTiled() ? 1 : Math.max(1, b.unitSizeCol);
		for (int i = r - sr + 1; i <= r; i++)
			for (int j = c; j < c + sc; j++) best = Math.min(best, getTileDistance(a, i, j));
		return best;
	}

	/** The footprint tile of the target nearest to (row, col). */
	public TileLocation getTileClosestUnitTile(Unit target, int row, int col) {
		TileLocation best = null;
		for (TileLocation tl : getUnitFootprint(target))
			if (best == null || getTileDistance(tl, row, col) < getTileDistance(best, row, col)) best = tl;
		return best;
	}

	public ArrayList<TileLocation> getOrderedTileLocations(final int row, final int col, ArrayList<TileLocation> tiles) {
		ArrayList<TileLocation> r = new ArrayList<TileLocation>(tiles);
		Collections.sort(r, new Comparator<TileLocation>() {
			public int compare(TileLocation a, TileLocation b) { return getTileDistance(a, row, col) - getTileDistance(b, row, col); }
		});
		return r;
	}

	/** The 4 neighbours inside the map (with checkTile, only tiles that have terrain). */
	public ArrayList<TileLocation> getValidAdjacentTiles(int row, int col, boolean checkTile) {
		ArrayList<TileLocation> r = new ArrayList<TileLocation>();
		for (int[] d : ADJACENT4) {
			int nr = row + d[0], nc = col + d[1];
			if (checkTile ? isTileInMap(nr, nc) : isTileInMapNoTileCheck(nr, nc)) r.add(getTileLocation(nr, nc));
		}
		return r;
	}

	/** The tiles next to the unit's footprint. */
	public ArrayList<TileLocation> getValidAdjacentTiles(Unit u) {
		ArrayList<TileLocation> own = getUnitFootprint(u), r = new ArrayList<TileLocation>();
		for (TileLocation tl : own)
			for (TileLocation n : getValidAdjacentTiles(tl.row, tl.column, true))
				if (!own.contains(n) && !r.contains(n)) r.add(n);
		return r;
	}

	// ---- units

	/** filter: 0 all units, 1 army (no buildings), 2 town centres, 3 factories. */
	private static boolean passesFilter(Unit u, int filter) {
		switch (filter) {
		case 1: return !u.isFactory() && !u.isTC() && !u.isStationary();
		case 2: return u.isTC();
		case 3: return u.isFactory();
		default: return true;
		}
	}

	/** The units of a player (null = everybody), carried ones included, each once. */
	public ArrayList<Unit> getAllPlayerUnits(Player player, int filter) {
		return getAllPlayerUnits(player, filter, EUnitListOrderBy.DEFAULT, null);
	}

	public ArrayList<Unit> getAllPlayerUnits(Object player, int filter, EUnitListOrderBy orderBy, ArrayList<EGetUnitsExtras> extras) {
		Player p = (Player) player;
		boolean allies = extras != null && extras.contains(EGetUnitsExtras.WITH_ALL_ALLIES);
		boolean fix = extras != null && extras.contains(EGetUnitsExtras.AUTO_FIX_INCONSISTENT_UNITS);
		ArrayList<Unit> r = new ArrayList<Unit>();
		IdentityHashMap<Unit, Boolean> seen = new IdentityHashMap<Unit, Boolean>();
		if (tileUnits == null) return r;
		for (int row = 0; row < tileUnits.length; row++)
			for (int col = 0; col < tileUnits[row].length; col++) {
				Unit u = tileUnits[row][col];
				if (u == null || seen.containsKey(u)) continue;
				if (fix && u.isSingleTiled() && (u.getSafeRow() != row || u.getSafeCol() != col)) u.setRowColumn(row, col);
				addUnitAndCarried(u, p, allies, filter, r, seen, fix);
			}
		return r;
	}

	private void addUnitAndCarried(Unit u, Player p, boolean allies, int filter, ArrayList<Unit> r, IdentityHashMap<Unit, Boolean> seen, boolean fix) {
		seen.put(u, Boolean.TRUE);
		Player owner = u.getPlayer();
		if ((p == null || owner == p || (allies && p.isAlly(owner))) && passesFilter(u, filter)) r.add(u);
		if (u.canCarry() && u.isCarryingCurrently())
			for (Unit c : u.getCarriedUnitsForReading()) {
				if (c == null || seen.containsKey(c)) continue;
				if (fix) c.carriedBy = u;
				addUnitAndCarried(c, p, allies, filter, r, seen, fix);
			}
	}

	public Unit getUnitByID(int id, ArrayList<Unit> units) {
		for (Unit u : units != null ? units : getAllPlayerUnits(null, 0))
			if (u.getId() == id) return u;
		return null;
	}

	public Unit getUniqueOrLegendaryUnitOnMap(int unitType, Player player) {
		for (Unit u : getAllPlayerUnits(player, 0))
			if (u.type == unitType) return u;
		return null;
	}

	/** An adjacent unit the given unit could mend (a building under construction or damaged). */
	public Unit getValidAdjacentMendableConstruction(Unit mender) {
		for (TileLocation tl : getValidAdjacentTiles(mender)) {
			Unit u = tileUnits[tl.row][tl.column];
			if (u != null && u != mender && u.canBeMended(mender)) return u;
		}
		return null;
	}

	private void putOnGrid(Unit u, int row, int col) {
		for (TileLocation tl : getFootprint(row, col, u.isSingleTiled() ? 1 : u.unitSizeRow, u.isSingleTiled() ? 1 : u.unitSizeCol))
			if (isTileInMapNoTileCheck(tl.row, tl.column)) tileUnits[tl.row][tl.column] = u;
	}

	private void removeFromGrid(Unit u) {
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) if (tileUnits[r][c] == u) tileUnits[r][c] = null;
	}

	/** Mega units keep only their anchor tile (the save format). */
	public void generateMegaUnitsToSingular() {
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) {
				Unit u = tileUnits[r][c];
				if (u != null && !u.isSingleTiled() && (u.getSafeRow() != r || u.getSafeCol() != c)) tileUnits[r][c] = null;
			}
	}

	/** Mega units fill their whole footprint again. */
	public void generateMegaUnitsToExpanded() {
		for (Unit u : getAllPlayerUnits(null, 0))
			if (!u.isSingleTiled() && u.carriedBy == null) putOnGrid(u, u.getSafeRow(), u.getSafeCol());
	}

	/** An empty building of a side not allied to the unit's, which the unit can take by stepping in. */
	public boolean isOccupiableBy(Unit building, Unit u) {
		return building.isOccupiable() && u.canOccupyBuilding && !u.getPlayer().isAlly(building.getPlayer()) && !building.isCarryingCurrently();
	}

	/** Places a unit on (row, col), or into the carrier standing there (occupying it first); the UI follows it. */
	public void moveUnitToLoc(Unit u, int row, int col, boolean fireEvents) {
		Unit there = getTileUnit(row, col);
		if (there != null && there != u && isOccupiableBy(there, u)) there.applyConvert(u.getPlayer(), false, u);
		if (u.carriedBy != null) u.carriedBy.carryMeNoMore(u, false);
		else removeFromGrid(u);
		if (there != null && there != u && there.canCarryMe(u, true, true) != null) {
			there.carryMe(u, false);
		} else {
			u.setRowColumn(row, col);
			putOnGrid(u, row, col);
		}
		if (mapUiConnector != null) mapUiConnector.refreshUnitUi(u);
		if (u.getPlayer() != null && !u.getPlayer().isNeutral()) u.getPlayer().refreshVisibility(true, true);
		if (fireEvents) EventHandler.eventUnitMoved(game, u, row, col);
	}

	/** Removes a destroyed unit, logs it for the other players and fires the destruction events. */
	public void deleteUnit(Unit u, Player killer) {
		if (u == null) return;
		if (game != null && game.isNetworkGame) ActionListManager.addAction(game, Action.EActionTypes.DELETE_UNIT, u.getId());
		deleteUnitInternal(u, true, killer);
	}

	public void deleteUnitInternal(Unit u, boolean fireEvents, Object killer) {
		Player owner = u.getPlayer();
		deleteUnitInternalSub(u, owner);
		if (fireEvents && game != null) EventHandler.eventUnitDestroyed(game, owner, u.type, (Player) killer);
	}

	/** Takes the unit (and what it carries, which dies with it) off the map and out of its carrier, and drops its UI. */
	public void deleteUnitInternalSub(Unit u, Player owner) {
		if (u.canCarry() && u.isCarryingCurrently())
			for (Unit c : new ArrayList<Unit>(u.getCarriedUnitsForReading())) {
				c.hp = 0;
				deleteUnitInternalSub(c, c.getPlayer());
			}
		if (u.carriedBy != null) u.carriedBy.carryMeNoMore(u, false);
		removeFromGrid(u);
		if (mapUiConnector != null) mapUiConnector.destroyUiUnit(u);
		if (owner != null) owner.setUnitListUpToDate(false);
	}

	public void deleteAllPlayerUnits(Player p) {
		for (Unit u : getAllPlayerUnits(p, 0)) if (u.carriedBy == null) deleteUnitInternal(u, false, null);
	}

	public void deleteAllUnits() { deleteAllPlayerUnits(null); }

	/** Drops every unit of a type this app version no longer knows. */
	public void deleteUnitTypeFromMap(int unitType) {
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) if (tileUnits[r][c] != null && tileUnits[r][c].type == unitType) tileUnits[r][c] = null;
	}

	// ---- terrain

	private static Tile makeTile(TerrainTileDefinition td) {
		Const.TerrainType tt = Const.terrainTypes == null ? null : Const.terrainTypes.get(td.terrainClassID);
		return new Tile(tt == null ? ETileType.LAND : tt.oldTileTypeForBackwardCompatibility, td.terrainClassID);
	}

	public void alterTileTerrainTile(int row, int col, TerrainTileDefinition td) {
		if (td != null && isTileInMapNoTileCheck(row, col)) tileTerrain[row][col] = makeTile(td);
	}

	/** Fills the tiles from the terrain's base layer; returns the problems found (null if none). */
	public static String initOnDeviceTerrainRefreshTerrainTileArray(Tile[][] tiles, Terrain terrain) {
		StringBuilder err = new StringBuilder();
		if (terrain == null || terrain.tileTerrainBase == null) return null;
		for (int r = 0; r < Math.min(tiles.length, terrain.tileTerrainBase.length); r++)
			for (int c = 0; c < Math.min(tiles[r].length, terrain.tileTerrainBase[r].length); c++) {
				int id = terrain.tileTerrainBase[r][c];
				if (id <= 0) continue;
				TerrainTileDefinition td = Maps.terrainTileDefinitions.get(id);
				if (td == null) err.append(" unknown tile ").append(id).append(" at ").append(r).append('/').append(c);
				else tiles[r][c] = makeTile(td);
			}
		return err.length() == 0 ? null : err.toString();
	}

	private void floodBodies(int[][] out, boolean water) {
		int body = 0;
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) {
				if (out[r][c] != 0 || tileTerrain[r][c] == null || tileTerrain[r][c].isWater() != water) continue;
				body++;
				ArrayDeque<int[]> q = new ArrayDeque<int[]>();
				q.add(new int[]{r, c});
				out[r][c] = body;
				while (!q.isEmpty()) {
					int[] t = q.poll();
					for (int[] d : ADJACENT4) {
						int nr = t[0] + d[0], nc = t[1] + d[1];
						if (!isTileInMap(nr, nc)) continue;
						if (tileTerrain[nr][nc].isWater() != water) out[t[0]][t[1]] = -body;
						else if (out[nr][nc] == 0) { out[nr][nc] = body; q.add(new int[]{nr, nc}); }
					}
				}
			}
	}

	public void generateTileWaters() {
		tileWaters = new int[mapSizeRows][mapSizeColumns];
		floodBodies(tileWaters, true);
	}

	public void generateTileLands() {
		tileLands = new int[mapSizeRows][mapSizeColumns];
		floodBodies(tileLands, false);
	}

	public boolean isTileLandShore(int row, int col) { return isTileInMapNoTileCheck(row, col) && tileLands != null && tileLands[row][col] < 0; }
	public boolean isTileWaterShore(int row, int col) { return isTileInMapNoTileCheck(row, col) && tileWaters != null && tileWaters[row][col] < 0; }

	/** Factories standing on the shore can launch ships: refreshes the shore state the units read. */
	public void generateFactoryWaterAffinity() {
		if (tileWaters == null) generateTileWaters();
	}

	/** True when a free tile of the given land touches the carrier. */
	public boolean isTileUnloadableToLand(Unit carrier, int land, Unit carried, boolean unused) {
		for (TileLocation tl : getValidAdjacentTiles(carrier))
			if (Math.abs(tileLands[tl.row][tl.column]) == land && tileUnits[tl.row][tl.column] == null
					&& (carried == null || carried.canStepTileSafe(tileTerrain[tl.row][tl.column]))) return true;
		return false;
	}

	/** The free water tile of the carrier's water body nearest to it that touches the given land. */
	public TileLocation getClosestTileUnloadableToLand(int land, Unit unit, boolean unused) {
		Unit carrier = unit.carriedBy != null ? unit.carriedBy : unit;
		int sr = carrier.getSafeRow(), sc = carrier.getSafeCol();
		int body = Math.abs(tileWaters[sr][sc]);
		TileLocation best = null;
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) {
				if (tileWaters[r][c] >= 0 || (body != 0 && -tileWaters[r][c] != body)) continue;
				if (tileUnits[r][c] != null && tileUnits[r][c] != carrier) continue;
				boolean touches = false;
				for (TileLocation n : getValidAdjacentTiles(r, c, true))
					if (Math.abs(tileLands[n.row][n.column]) == land && tileUnits[n.row][n.column] == null) touches = true;
				if (touches && (best == null || getTileDistance(r, c, sr, sc) < getTileDistance(best, sr, sc))) best = getTileLocation(r, c);
			}
		return best;
	}

	// ---- building places

	public boolean isTileSteppableByBuildableNoOccupacyCheck(TileLocation tl, int unitType) {
		Unit sample = UnitSamples.getSample(unitType);
		return isTileInMap(tl.row, tl.column) && sample != null && sample.canStepTileSafe(tileTerrain[tl.row][tl.column]);
	}

	public boolean isTileSteppableByBuildable(int row, int col, int unitType) {
		return isTileInMap(row, col) && tileUnits[row][col] == null && isTileSteppableByBuildableNoOccupacyCheck(getTileLocation(row, col), unitType);
	}

	private boolean isBuildPossible(int unitType, TileLocation base, TileLocation ignoreOccupied) {
		Unit s = UnitSamples.getSample(unitType);
		if (s == null) return false;
		for (TileLocation tl : getFootprint(base.row, base.column, s.isSingleTiled() ? 1 : s.unitSizeRow, s.isSingleTiled() ? 1 : s.unitSizeCol)) {
			if (!isTileInMap(tl.row, tl.column) || !isTileSteppableByBuildableNoOccupacyCheck(tl, unitType)) return false;
			if (tileUnits[tl.row][tl.column] != null && tl != ignoreOccupied) return false;
		}
		return true;
	}

	public boolean getBuildIsPossibleWithBasepoint(int unitType, TileLocation base) {
		return isBuildPossible(unitType, getTileLocation(base.row, base.column), null);
	}

	/**
	 * The anchor tiles from which a unit of this type would cover tl and fit; with ignoreUnitOnTl
	 * the unit standing on tl (the builder) does not block.
	 */
	public ArrayList<TileLocation> getBuildBasepoints(int unitType, TileLocation tl, boolean ignoreUnitOnTl) {
		ArrayList<TileLocation> r = new ArrayList<TileLocation>();
		Unit s = UnitSamples.getSample(unitType);
		if (s == null || tl == null) return r;
		TileLocation at = getTileLocation(tl.row, tl.column);
		int sr = s.isSingleTiled() ? 1 : Math.max(1, s.unitSizeRow), sc = s.isSingleTiled() ? 1 : Math.max(1, s.unitSizeCol);
		for (int br = tl.row; br < tl.row + sr; br++)
			for (int bc = tl.column - sc + 1; bc <= tl.column; bc++)
				if (isTileInMapNoTileCheck(br, bc) && isBuildPossible(unitType, getTileLocation(br, bc), ignoreUnitOnTl ? at : null)) r.add(getTileLocation(br, bc));
		return r;
	}

	// ---- highlights and paths

	/** A unit on the tile that the observing player cannot see counts as absent when knownOnly. */
	private Unit knownUnitAt(int r, int c, boolean knownOnly) {
		Unit u = tileUnits[r][c];
		if (u == null || !knownOnly || turnHandler == null || turnHandler.currentObservingPlayer == null) return u;
		return turnHandler.currentObservingPlayer.isTileVisibleToPlayer(u) ? u : null;
	}

	/** Movement costs (in steps) from the unit to every tile it can walk to; -1 where it can't. */
	private int[][] stepCosts(Unit unit, int maxCost, boolean knownOnly, boolean waterAllowed) {
		int[][] cost = new int[mapSizeRows][mapSizeColumns];
		for (int[] line : cost) java.util.Arrays.fill(line, -1);
		ArrayDeque<int[]> q = new ArrayDeque<int[]>();
		for (TileLocation tl : getUnitFootprint(unit.carriedBy != null ? unit.getBiggestCarrier() : unit)) {
			if (!isTileInMapNoTileCheck(tl.row, tl.column)) continue;
			cost[tl.row][tl.column] = 0;
			q.add(new int[]{tl.row, tl.column});
		}
		Player me = unit.getPlayer();
		while (!q.isEmpty()) {
			int[] t = q.poll();
			int next = cost[t[0]][t[1]] + 1;
			if (maxCost >= 0 && next > maxCost) continue;
			for (int[] d : ADJACENT4) {
				int nr = t[0] + d[0], nc = t[1] + d[1];
				if (!isTileInMap(nr, nc) || cost[nr][nc] >= 0) continue;
				Tile tile = tileTerrain[nr][nc];
				if (!unit.canStepTileSafe(tile) && !(waterAllowed && tile.isWater())) continue;
				Unit occ = knownUnitAt(nr, nc, knownOnly);
				if (occ != null && occ != unit && occ != unit.carriedBy && (me == null || occ.getPlayer() == null || !occ.canThisGoTruMe(unit))) continue;
				cost[nr][nc] = next;
				q.add(new int[]{nr, nc});
			}
		}
		return cost;
	}

	/**
	 * What a tap with the unit selected would do on each tile: 3 step (movement left after it),
	 * 2 step (last one), also into an allied carrier, 1 attack, -2 heal, -3 mend, 0 nothing.
	 */
	public int[][] highlightForUnit(Unit unit, int highlightType, boolean knownOnly, boolean isEnemy) {
		int[][] hl = new int[mapSizeRows][mapSizeColumns];
		if (unit == null || !unit.isAlive() || unit.getPlayer() == null) return hl;
		Player me = unit.getPlayer();
		int move = unit.getRemainingMovement();
		if (move > 0) {
			int[][] cost = stepCosts(unit, move, knownOnly, false);
			for (int r = 0; r < mapSizeRows; r++)
				for (int c = 0; c < mapSizeColumns; c++) {
					if (cost[r][c] <= 0) continue;
					Unit occ = knownUnitAt(r, c, knownOnly);
					if (occ == null) hl[r][c] = cost[r][c] < move ? HL_STEP : HL_STEP_END;
				}
			// allied carriers next to a reachable tile (or the unit) that can take it; an empty
			// building of another side that the unit can occupy is a last step
			for (int r = 0; r < mapSizeRows; r++)
				for (int c = 0; c < mapSizeColumns; c++) {
					Unit occ = knownUnitAt(r, c, knownOnly);
					if (occ == null || occ == unit || occ == unit.carriedBy) continue;
					boolean occupy = isOccupiableBy(occ, unit);
					if (!occupy && (!me.isAlly(occ.getPlayer()) || occ.canCarryMe(unit, true, true) == null)) continue;
					int best = -1;
					for (TileLocation n : getValidAdjacentTiles(r, c, true))
						if (cost[n.row][n.column] >= 0 && cost[n.row][n.column] < move && (best < 0 || cost[n.row][n.column] < best)) best = cost[n.row][n.column];
					// boarding is a step like any other (TaskManager.carrierGetIntoCarrier reads 2 or 3 on the carrier)
					if (best >= 0) hl[r][c] = occupy || best + 1 >= move ? HL_STEP_END : HL_STEP;
				}
		}
		if (unit.isRemainingAction()) {
			boolean attack = unit.canAttack(), heal = unit.canHeal(), mend = unit.canMend();
			int range = Math.max(1, unit.rangeAttack);
			for (int r = 0; r < mapSizeRows; r++)
				for (int c = 0; c < mapSizeColumns; c++) {
					Unit occ = knownUnitAt(r, c, knownOnly);
					if (occ == null || occ == unit) continue;
					int dist = getTileDistance(unit, r, c);
					if (attack && hl[r][c] != HL_STEP_END && !me.isAlly(occ.getPlayer()) && dist <= range && !occ.isInattackable() && unit.isValidTarget(occ.type)
							&& !occ.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY)) hl[r][c] = HL_ATTACK;
					else if (heal && dist == 1 && me.isAlly(occ.getPlayer()) && occ.canBeHealed(unit)) hl[r][c] = HL_HEAL;
					else if (mend && dist == 1 && me.isAlly(occ.getPlayer()) && occ.canBeMended(unit)) hl[r][c] = HL_MEND;
				}
		}
		return hl;
	}

	/**
	 * The secondary abilities: -100 where the unit can build, -101 where it can cast its effect
	 * (a summon onto a free tile the summoned type can stand on, a reveal onto any tile in range).
	 */
	public int[][] highlightForUnitExtra(Unit unit, int highlightType) {
		int[][] hl = new int[mapSizeRows][mapSizeColumns];
		if (unit == null || !unit.isAlive() || !unit.isRemainingAction()) return hl;
		boolean build = unit.canBuild();
		Const.EffectDef spell = com.tellevan.strategylibrary.unit.EffectManager.getWeaponEffect(unit, -3);
		boolean tileSpell = spell != null && com.tellevan.strategylibrary.unit.EffectManager.isTileEffect(spell);
		Unit summoned = tileSpell ? UnitSamples.getSample(spell.propertyChangerUnitID) : null;
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) {
				Unit occ = tileUnits[r][c];
				int dist = getTileDistance(unit, r, c);
				if (occ != null && occ != unit && com.tellevan.strategylibrary.unit.EffectManager.canCastSelectedEffectToUnit(unit, occ))
					hl[r][c] = HL_SPELL;
				else if (tileSpell && occ == null && dist <= unit.getCastRange(spell) && (summoned == null ? spell.systemSpecialEffectID == com.tellevan.strategylibrary.unit.EffectManager.SYSTEM_SPECIAL_EFFECT_REVEAL
						: summoned.canStepTileSafe(tileTerrain[r][c])))
					hl[r][c] = HL_SPELL;
				else if (build && occ == null && dist == 1 && isTileInMap(r, c)) hl[r][c] = HL_BUILD;
			}
		return hl;
	}

	/** Shortest walks for units (breadth-first over the 4 neighbours, one movement per tile). */
	public class PathFindingManager {
		public final PathFinding pathFinding = new PathFinding();
		/** The last path asked for display (findPath with remember). */
		TileLocation[] shownPath;

		public boolean isTilePathShowsSomething(int row, int col, WorldMap map) {
			if (shownPath != null)
				for (TileLocation tl : shownPath) if (tl.row == row && tl.column == col) return true;
			return false;
		}
	}

	public class PathFinding {
		/**
		 * The tiles from the unit (excluded) to the target (included); the target may be occupied.
		 * mode 3 lets a land unit cross water (a carrier will take it); maxCost -1 = no limit.
		 */
		public TileLocation[] findPath(Unit unit, int targetRow, int targetCol, int mode, int maxCost, boolean remember) {
			if (!isTileInMap(targetRow, targetCol)) return null;
			int[][] cost = stepCosts(unit, -1, false, mode == 3);
			int tr = targetRow, tc = targetCol;
			if (cost[tr][tc] < 0) {
				int best = -1;
				for (TileLocation n : getValidAdjacentTiles(tr, tc, true))
					if (cost[n.row][n.column] >= 0 && (best < 0 || cost[n.row][n.column] < best)) best = cost[n.row][n.column];
				if (best < 0 && getTileDistance(unit, tr, tc) > 1) return null;
				cost[tr][tc] = best + 1;
			}
			int len = cost[tr][tc];
			if (len <= 0 || (maxCost >= 0 && len > maxCost)) return null;
			TileLocation[] path = new TileLocation[len];
			int r = tr, c = tc;
			for (int i = len - 1; i >= 0; i--) {
				path[i] = getTileLocation(r, c);
				for (int[] d : ADJACENT4) {
					int nr = r + d[0], nc = c + d[1];
					if (isTileInMapNoTileCheck(nr, nc) && cost[nr][nc] == i) { r = nr; c = nc; break; }
				}
			}
			if (remember) pathFindingManager.shownPath = path;
			return path;
		}
	}

	// ---- editor and pictures

	/** Crops the map to the given inclusive bounds (map editor), terrain and units included. */
	public void resizeMap(Terrain terrain, int top, int left, int bottom, int right) {
		int rows = bottom - top + 1, cols = right - left + 1;
		Tile[][] t2 = new Tile[rows][cols];
		Unit[][] u2 = new Unit[rows][cols];
		TileStarterUnit[][] s2 = new TileStarterUnit[rows][cols];
		Terrain ter2 = new Terrain(rows, cols);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				int or = r + top, oc = c + left;
				if (!isTileInMapNoTileCheck(or, oc)) continue;
				t2[r][c] = tileTerrain[or][oc];
				s2[r][c] = tileStarterUnits[or][oc];
				Unit u = tileUnits[or][oc];
				if (u != null && u.getSafeRow() == or && u.getSafeCol() == oc) { u.setRowColumn(r, c); u2[r][c] = u; }
				if (terrain != null) {
					Integer base = terrain.get(or, oc, PreparedSprites.ETargetedLayers.TERRAIN);
					if (base != null) ter2.put(r, c, PreparedSprites.ETargetedLayers.TERRAIN, base);
					Integer decor = terrain.get(or, oc, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
					if (decor != null) ter2.put(r, c, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, decor);
				}
			}
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) {
				Unit u = tileUnits[r][c];
				if (u != null && (r < top || r > bottom || c < left || c > right) && mapUiConnector != null) mapUiConnector.destroyUiUnit(u);
			}
		mapSizeRows = rows;
		mapSizeColumns = cols;
		tileTerrain = t2;
		tileUnits = u2;
		tileStarterUnits = s2;
		tileLocations = new TileLocation[rows][cols];
		generateMegaUnitsToExpanded();
		if (game != null && game.modifiedMapIdent != null) {
			game.modifiedMapIdent.terrain = ter2;
			game.modifiedMapIdent.sizeRows = rows;
			game.modifiedMapIdent.sizeColumns = cols;
			game.modifiedMapIdent.tileUnits = tileUnits;
		}
		if (game != null) for (Player p : game.players) p.tileVisible = null;
		generateTileWaters();
		generateTileLands();
	}

	public Drawable generateIntroImage(Game g) {
		TileStarterUnit[][] units = new TileStarterUnit[mapSizeRows][mapSizeColumns];
		Defines.EColors[] colors = new Defines.EColors[mapSizeRows * mapSizeColumns];
		for (int r = 0; r < mapSizeRows; r++)
			for (int c = 0; c < mapSizeColumns; c++) {
				Unit u = tileUnits[r][c];
				if (u == null || u.getPlayer() == null) continue;
				units[r][c] = new TileStarterUnit(u.type, u.getPlayer().playerIndex + 1);
				colors[r * mapSizeColumns + c] = u.getPlayer().getColor();
			}
		return generateIntroImage(tileTerrain, colors, units, null, mapSizeRows, mapSizeColumns);
	}

	/**
	 * A small picture of the map: one block per tile in its terrain colour, units as dots in
	 * their owner's colour (playerColors per tile when given, else by starter player number).
	 */
	public static Drawable generateIntroImage(Tile[][] tiles, Object playerColors, TileStarterUnit[][] units, Object unused, int rows, int cols) {
		final int px = Math.max(1, Math.min(8, 256 / Math.max(1, Math.max(rows, cols))));
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, cols * px), Math.max(1, rows * px), Bitmap.Config.ARGB_8888);
		Defines.EColors[] pc = Defines.getPlayerColors(false);
		Defines.EColors[] perTile = playerColors instanceof Defines.EColors[] ? (Defines.EColors[]) playerColors : null;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				int color = Color.BLACK;
				Tile t = tiles == null ? null : tiles[r][c];
				if (t != null) {
					Const.TerrainType tt = Const.terrainTypes == null ? null : Const.terrainTypes.get(t.terrainTypeID);
					color = tt != null && tt.rgb != 0 ? tt.rgb : (t.isWater() ? Color.rgb(40, 80, 160) : Color.rgb(70, 130, 50));
				}
				for (int i = 0; i < px; i++) for (int j = 0; j < px; j++) bmp.setPixel(c * px + j, r * px + i, color);
				TileStarterUnit su = units == null ? null : units[r][c];
				if (su != null) {
					Defines.EColors ec = perTile != null ? perTile[r * cols + c] : null;
					if (ec == null) ec = su.starterUnitPlayer > 0 && su.starterUnitPlayer <= pc.length ? pc[su.starterUnitPlayer - 1] : Defines.EColors.NO_PLAYER;
					int m = px > 2 ? 1 : 0;
					for (int i = m; i < px - m; i++) for (int j = m; j < px - m; j++) bmp.setPixel(c * px + j, r * px + i, ec.rgb);
				}
			}
		return new BitmapDrawable(ZTSApplication.getContext().getResources(), bmp);
	}
}
