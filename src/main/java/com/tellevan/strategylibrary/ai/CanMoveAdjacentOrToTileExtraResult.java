package com.tellevan.strategylibrary.ai;

/**
 * Result of TaskManager.canMoveAdjacentOrToTileExtra: whether a tile was found that the unit can
 * move to, and that tile (or the last one tried).
 */
public class CanMoveAdjacentOrToTileExtraResult {
	public boolean can;
	public int row;
	public int column;
}
