/*
 * Describes a multi-tile block as a master tile id plus items placed at row and column offsets
 * from it, and maps those offsets into a bounding box whose top-left cell is 0,0. The bounding-box
 * getters scan blockItems for the extreme offsets, and getItemInBoundingBoxPosition uses them to
 * find which tile belongs at a box cell.
 */
package com.tellevan.strategylibrary.map.terrain;

public class Block {
	public String comment;
	public BlockItem[] blockItems;
	public String[] blockItemDefs;
	public int master;

	public int getBoundingBoxMasterPositionCol() {
		// Starting at 0 keeps the master column in range, so the result is how far the master sits
		// from the box's left edge.
		int p = 0;
		for (BlockItem blockItem : blockItems) {
			if (p > blockItem.getColDelta()) {
				p = blockItem.getColDelta();
			}
		}
		return Math.abs(p);
	}

	public int getBoundingBoxMasterPositionRow() {
		int p = 0;
		for (BlockItem blockItem : blockItems) {
			if (p > blockItem.getRowDelta()) {
				p = blockItem.getRowDelta();
			}
		}
		return Math.abs(p);
	}

	public int getBoundingBoxTileCols() {
		int b = 0;
		int l = 0;
		for (BlockItem blockItem : blockItems) {
			if (l > blockItem.getColDelta()) {
				l = blockItem.getColDelta();
			}
			if (b < blockItem.getColDelta()) {
				b = blockItem.getColDelta();
			}
		}
		// Both extremes start at 0, so the master column is always counted; offsets -2 and 1 give
		// 2 + 1 + 1 = 4 columns.
		b = Math.abs(l) + 1 + b;
		return b;
	}

	public int getBoundingBoxTileRows() {
		int b = 0;
		int l = 0;
		for (BlockItem blockItem : blockItems) {
			if (l > blockItem.getRowDelta()) {
				l = blockItem.getRowDelta();
			}
			if (b < blockItem.getRowDelta()) {
				b = blockItem.getRowDelta();
			}
		}
		b = Math.abs(l) + 1 + b;
		return b;
	}

	/**
	 * @return null if there should not be nothing placed from this argument position
	 */
	public Integer getItemInBoundingBoxPosition(int rowD, int colD) {
		int r_box = 0, c_box = 0;
		// With an empty blockItems the box is 1 by 1 and only cell 0,0 returns master.
		if (getBoundingBoxMasterPositionRow() == rowD && getBoundingBoxMasterPositionCol() == colD) {
			return master;
		} else {
			for (BlockItem blockItem : blockItems) {
				r_box = getBoundingBoxMasterPositionRow() + blockItem.getRowDelta();
				c_box = getBoundingBoxMasterPositionCol() + blockItem.getColDelta();
				// The first item that lands on the cell wins; with the master at box column 2, an
				// item at offset -2 maps to box column 0.
				if (r_box == rowD && c_box == colD) {
					return blockItem.getTileId();
				}
			}
			return null;
		}
	}
}
