package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

/**
 * The tiles that may randomly replace a source tile, each with its percent probability.
 */
public class AlternativeTiles {
	public int sourceTileID;
	public SparseArrayToGson<Float> targetTilePercents;

	public AlternativeTiles(int sourceTileID, SparseArrayToGson<Float> targetTilePercents) {
		this.sourceTileID = sourceTileID;
		this.targetTilePercents = targetTilePercents;
	}
}
