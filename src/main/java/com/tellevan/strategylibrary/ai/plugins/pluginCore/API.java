package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The plain data the AI plugins (TC placer, bridge placer) work on. It holds copies of the game
 * state (tiles, terrain types, units, players), so a plugin never touches the game model itself;
 * BuildSuggestionCall and CallTcPlace fill it.
 */
public class API {

	/** Town amount of a generated map; the names match WorldMap.EMapTCs. */
	public enum EMapTCs {FEW, NORMAL, MANY}

	/** The unit properties a plugin cares about. */
	public enum ESpecs {CARRIED_UNIT_CAN_BUILD, IS_BRIDGE, IS_FACTORY, IS_INATTACKABLE, IS_SPAWNER2, IS_SPAWNER4, IS_SPAWNER6, IS_TC}

	/** A tile by row and column. Equal when row and column are equal, so it can key maps and sets. */
	public static class PTileLocation {
		public int row;
		public int column;

		public PTileLocation(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PTileLocation && ((PTileLocation) o).row == row && ((PTileLocation) o).column == column;
		}

		@Override
		public int hashCode() {
			return row * 100000 + column;
		}

		@Override
		public String toString() {
			return row + "/" + column;
		}
	}

	/** A player as seen from the player the plugin runs for. */
	public static class PPlayer {
		public enum EPlayerType {ALLY, ENEMY, NEUTRAL}

		public int playerID;
		public EPlayerType playerType;

		public PPlayer(int playerID, EPlayerType playerType) {
			this.playerID = playerID;
			this.playerType = playerType;
		}
	}

	/** Movement modifier of a unit type on one terrain type (or terrain group). */
	public static class PTerrainAffinity {
		public int terrainTypeID;
		public float movementModifier;

		public PTerrainAffinity(int terrainTypeID, float movementModifier) {
			this.terrainTypeID = terrainTypeID;
			this.movementModifier = movementModifier;
		}
	}

	/** A terrain type; a group type stands for the types listed in groupedTerrainTypes. */
	public static class TerrainType {
		public boolean isWater;
		public int id;
		public String idString;
		public int[] groupedTerrainTypes;

		public TerrainType(boolean isWater, int id, String idString, int[] groupedTerrainTypes) {
			this.isWater = isWater;
			this.id = id;
			this.idString = idString;
			this.groupedTerrainTypes = groupedTerrainTypes;
		}
	}

	/** One map tile. Its water flag is filled from the terrain types when a TerrainGrid is built. */
	public static class TerrainTile {
		public int terrainTypeID;
		transient boolean water;

		public TerrainTile(int terrainTypeID) {
			this.terrainTypeID = terrainTypeID;
		}

		public boolean isWater() {
			return water;
		}
	}

	/**
	 * A unit on the map (loc and playerID set) or a unit type (loc null). Two units are equal when
	 * type and tile are equal; they sort by row, column, then type.
	 */
	public static class UnitData implements Comparable<UnitData> {
		public PTileLocation loc;
		public int playerID;
		public int unitType;
		public String unitName;
		public int rangeWalk;
		public boolean isTC;
		public int unitSizeRow = 1;
		public int unitSizeCol = 1;
		public ArrayList<PTerrainAffinity> terrainAff;
		public HashSet<ESpecs> specs = new HashSet<>();

		public void addSpec(ESpecs spec) {
			specs.add(spec);
		}

		public boolean hashHasSpec(ESpecs spec) {
			return specs.contains(spec);
		}

		public boolean isTC() {
			return isTC || hashHasSpec(ESpecs.IS_TC);
		}

		@Override
		public int compareTo(UnitData o) {
			int r = Integer.compare(loc == null ? -1 : loc.row, o.loc == null ? -1 : o.loc.row);
			if (r == 0) r = Integer.compare(loc == null ? -1 : loc.column, o.loc == null ? -1 : o.loc.column);
			return r != 0 ? r : Integer.compare(unitType, o.unitType);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof UnitData)) return false;
			UnitData u = (UnitData) o;
			return unitType == u.unitType && (loc == null ? u.loc == null : loc.equals(u.loc));
		}

		@Override
		public int hashCode() {
			return unitType * 31 + (loc == null ? 0 : loc.hashCode());
		}
	}

	/** One bridge tile; level 1 tiles touch the shores and are built first. */
	public static class BridgeTile {
		public int row;
		public int column;
		public int level;

		public BridgeTile(int row, int column, int level) {
			this.row = row;
			this.column = column;
			this.level = level;
		}
	}

	/** A suggested bridge: its tiles in pairs from both shores inward, and the connection's score. */
	public static class Bridge {
		public ArrayList<BridgeTile> bridgeTiles;
		public float score;
	}

	/** A suggested shipyard where water is too wide for a bridge. */
	public static class Shipyard {
		public PTileLocation shipyardLocation;
		public int score;
	}
}
