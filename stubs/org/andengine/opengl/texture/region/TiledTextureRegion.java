// Stand-in for AndEngine (outside game engine, not available here): an atlas source's image cut into
// columns x rows tiles; width and height are those of one tile (whole pixels, as the image size divided
// by columns and by rows).
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public class TiledTextureRegion implements ITiledTextureRegion {
	private final ITexture mTexture;
	private final ITextureAtlasSource mSource;
	private final int mTileColumns, mTileRows;
	private int mCurrentTileIndex;

	public TiledTextureRegion(final ITexture pTexture, final ITextureAtlasSource pSource, final int pTileColumns, final int pTileRows) {
		mTexture = pTexture;
		mSource = pSource;
		mTileColumns = pTileColumns;
		mTileRows = pTileRows;
	}

	public ITextureAtlasSource getTextureAtlasSource() { return mSource; }
	@Override public ITexture getTexture() { return mTexture; }
	@Override public int getTextureX() { return mSource.getTextureX() + (mCurrentTileIndex % mTileColumns) * (int) getWidth(); }
	@Override public int getTextureY() { return mSource.getTextureY() + (mCurrentTileIndex / mTileColumns) * (int) getHeight(); }
	/**
	 * Integer division drops the remainder: a 100-pixel-wide source in 3 columns gives tiles 33
	 * wide. AndEngine divides as floats and gives 33.33.
	 */
	@Override public float getWidth() { return mSource.getTextureWidth() / mTileColumns; }
	@Override public float getHeight() { return mSource.getTextureHeight() / mTileRows; }
	public int getTileColumns() { return mTileColumns; }
	public int getTileRows() { return mTileRows; }
	@Override public int getTileCount() { return mTileColumns * mTileRows; }
	@Override public int getCurrentTileIndex() { return mCurrentTileIndex; }
	@Override public void setCurrentTileIndex(final int pCurrentTileIndex) { mCurrentTileIndex = pCurrentTileIndex; }

	@Override
	public String getName() {
		return mSource instanceof AssetBitmapTextureAtlasSource ? ((AssetBitmapTextureAtlasSource) mSource).getAssetPath() : null;
	}

	@Override
	public String toString() {
		final String name = getName();
		return (name != null ? name : "TiledTextureRegion") + "[" + getWidth() + "x" + getHeight() + ", " + getTileCount() + " tiles]";
	}
}
