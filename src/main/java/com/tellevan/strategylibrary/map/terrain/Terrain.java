/*
 * Holds a map's terrain in two layers: a dense base grid of tile ids and a sparse decoration table
 * keyed by one mixed coordinate, row * sizeColumns + col. Both layers are created lazily by put,
 * and tile id 0 means empty. get turns 0 into null so callers can tell empty cells apart, and
 * getNotNull turns it back into 0. The static mixed-coordinate helpers and getRow/getCol convert
 * between the two ways of addressing a cell.
 */
package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.map.Maps;

import java.io.Serializable;

public class Terrain implements Serializable {
	/**
	 * Must stay unchanged for previously serialized instances to deserialize.
	 */
	private static final long serialVersionUID = -3247255296073312197L;
	public int[][] tileTerrainBase;
	public SparseIntArrayToGson tileTerrainDecoration;
	int sizeRows;
	int sizeColumns;

	public Terrain(int rows, int cols) {
		this.sizeColumns = cols;
		this.sizeRows = rows;
	}

	public static int getColFromMixed(int mixedCoord, int sizeColumns) {
		// With 10 columns, mixed value 34 gives row 3 by integer division and column 34 - 30 = 4.
		return mixedCoord - getRowFromMixed(mixedCoord, sizeColumns) * sizeColumns;
	}

	public static int getDefaultTile() {
		int i;
		// Returns the first definition flagged as default in index order; if there is none it
		// throws rather than returning a fallback.
		for (i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
			TerrainTileDefinition t = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));
			if (t.isDefault) {
				return t.id;
			}
		}
		throw new RuntimeException("NO DEFAULT TILE deifined in terrain json!");
	}

	public static int getMixedFromRowCol(int rowCoord, int colCoord, int sizeColumns) {
		// With 10 columns, row 3 and column 4 give 34.
		return sizeColumns * rowCoord + colCoord;
	}

	public static int getRowFromMixed(int mixedCoord, int sizeColumns) {
		return (int) Math.floor(mixedCoord / sizeColumns);
	}

	public void del(final int row, final int col, final PreparedSprites.ETargetedLayers layer) {
		if (layer == PreparedSprites.ETargetedLayers.TERRAIN) {
			if (tileTerrainBase != null) {
				// Clearing writes 0, which get reports as empty; every layer other than TERRAIN is
				// handled as decoration.
				tileTerrainBase[row][col] = 0;
			}
		} else {
			if (tileTerrainDecoration != null) {
				int key = getMixedFromRowCol(row, col, sizeColumns);
				tileTerrainDecoration.delete(key);
			}
		}
	}

	public Integer get(int row, int col, PreparedSprites.ETargetedLayers layer) {
		int val = 0;
		if (layer == PreparedSprites.ETargetedLayers.TERRAIN) {
			if (tileTerrainBase != null) {
				// row and col must lie inside the sizes given to the constructor, or the array
				// access throws.
				val = tileTerrainBase[row][col];
			}
		} else {
			if (tileTerrainDecoration != null) {
				val = tileTerrainDecoration.get(sizeColumns * row + col);
			}
		}
		if( val==0 ) {
			return null;
		}
		return val;
	}

	public int getCol(int mixedCoord) {
		return mixedCoord - getRow(mixedCoord) * sizeColumns;
	}

	/**
	 * Handy method to getAt that you don't have to check unexisting values. If does not exists then takes 0 as value.
	 */
	public int getNotNull(int row, int col, PreparedSprites.ETargetedLayers layer) {
		Integer out = get(row, col, layer);
		return (out == null) ? 0 : out;
	}

	public int getRow(int mixedCoord) {
		return (int) Math.floor(mixedCoord / sizeColumns);
	}

	public boolean isNonTMXBased() {
		// True once the base grid exists, either from a TERRAIN put or from the public field being
		// assigned.
		return tileTerrainBase != null;
	}

	public void put(int row, int col, PreparedSprites.ETargetedLayers layer, int value) {
		if (layer == PreparedSprites.ETargetedLayers.TERRAIN) {
			if (tileTerrainBase == null) {
				// Allocated on the first base write with the constructor's sizes; cells never
				// written stay 0, meaning empty.
				tileTerrainBase = new int[sizeRows][sizeColumns];
			}
			tileTerrainBase[row][col] = value;
		} else {
			if (tileTerrainDecoration == null) {
				tileTerrainDecoration = new SparseIntArrayToGson();
			}
			int key = getMixedFromRowCol(row, col, sizeColumns);
			tileTerrainDecoration.append(key, value);
		}
	}
}
