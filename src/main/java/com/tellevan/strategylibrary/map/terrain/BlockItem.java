/*
 * Holds one tile of a Block: its row and column offset from the block's master tile and the tile
 * id placed there.
 */
package com.tellevan.strategylibrary.map.terrain;

public class BlockItem {
	int rowDelta;
	int colDelta;
	int tileId;

	public BlockItem(int rowD, int colD, int tileId) {
		this.rowDelta = rowD;
		this.colDelta = colD;
		this.tileId = tileId;
	}

	public int getColDelta() {
		return colDelta;
	}

	public int getRowDelta() {
		return rowDelta;
	}

	public int getTileId() {
		return tileId;
	}
}
