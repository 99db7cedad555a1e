package com.tellevan.strategylibrary.map.terrain;

import android.graphics.Rect;

import com.tellevan.strategylibrary.PreparedSprites;

/**
 * One terrain tile of all_terrain.json: its id, the image (or tileset cell) it is drawn from, the
 * terrain class it belongs to ("decoration" for decor tiles), the layer it is put on, and its
 * animation. imgPrepTextureID is assigned when loaded.
 */
public class TerrainTileDefinition {
	public int id;
	public String imgName;
	public int imgColumns = 1;
	public Rect imgCropToRect;
	public int imgTilesetTileSize;
	public int imgTilesetColumnCount;
	public Integer imgTilesetPosition;
	/** "+n": this entry stands for n+1 consecutive tiles of the tileset. */
	public String imgTilesetPositionRange;
	public String terrainClassName;
	public int terrainClassID;
	public PreparedSprites.ETargetedLayers layer = PreparedSprites.ETargetedLayers.TERRAIN;
	public boolean isDefault;
	public boolean skipMe;
	public boolean skipMeWhenPublic;
	public boolean obsolete;
	public Integer animFrameDuration;
	public long[] animFrameDurations;
	public int[] animFramePreDelayRandom;
	public Integer animLoopCount;
	public int imgPrepTextureID;
}
