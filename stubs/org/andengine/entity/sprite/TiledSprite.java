// Stand-in for AndEngine (outside game engine, not available here): a sprite showing one tile (the
// current tile index) of a tiled region.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TiledSprite extends Sprite {
	protected int mCurrentTileIndex;

	public TiledSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public TiledSprite(final float pX, final float pY, final float pWidth, final float pHeight, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	@Override
	public ITiledTextureRegion getTextureRegion() {
		return (ITiledTextureRegion) mTextureRegion;
	}

	/** Shows another tiled region (a change of the engine this game used); the size follows the new region. */
	public void setTextureRegion(final ITiledTextureRegion pTiledTextureRegion) {
		mTextureRegion = pTiledTextureRegion;
		if (pTiledTextureRegion != null) {
			setSize(pTiledTextureRegion.getWidth(), pTiledTextureRegion.getHeight());
		}
		mCurrentTileIndex = 0;
	}

	public int getTileCount() {
		return mTextureRegion == null ? 0 : getTextureRegion().getTileCount();
	}

	public int getCurrentTileIndex() {
		return mCurrentTileIndex;
	}

	public void setCurrentTileIndex(final int pCurrentTileIndex) {
		mCurrentTileIndex = pCurrentTileIndex;
	}

	@Override
	public String toString() {
		return super.toString() + " tile " + mCurrentTileIndex;
	}
}
