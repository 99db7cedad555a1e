// Stand-in for AndEngine (outside game engine, not available here): many sprites of one texture in one
// entity. draw(..) records a quad (region, x, y, width, height) at the current index; submit() makes the
// recorded quads the batch's content.
package org.andengine.entity.sprite.batch;

import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.batch.vbo.ISpriteBatchVertexBufferObject;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SpriteBatch extends Shape {
	protected final ITexture mTexture;
	protected final int mCapacity;
	protected int mIndex, mSpritesSubmitted;
	protected final ITextureRegion[] mRegions;
	protected final float[] mQuads;
	/** Nothing to draw without GL: draw(..) on it does nothing. */
	protected ISpriteBatchVertexBufferObject mSpriteBatchVertexBufferObject = new ISpriteBatchVertexBufferObject() {
		@Override
		public void draw(final int pPrimitiveType, final int pOffset, final int pCount) {
		}
	};

	public SpriteBatch(final ITexture pTexture, final int pCapacity, final VertexBufferObjectManager pVertexBufferObjectManager) {
		mTexture = pTexture;
		mCapacity = pCapacity;
		mRegions = new ITextureRegion[pCapacity];
		mQuads = new float[pCapacity * 4];
		mVertexBufferObjectManager = pVertexBufferObjectManager;
		initBlendFunction(pTexture);
	}

	public ITexture getTexture() { return mTexture; }
	public int getCapacity() { return mCapacity; }
	public int getIndex() { return mIndex; }
	public int getSpritesSubmitted() { return mSpritesSubmitted; }
	public ITextureRegion getRegion(final int pIndex) { return mRegions[pIndex]; }
	/** x, y, width, height of the quad at the index. */
	public float[] getQuad(final int pIndex) { return new float[] {mQuads[pIndex * 4], mQuads[pIndex * 4 + 1], mQuads[pIndex * 4 + 2], mQuads[pIndex * 4 + 3]}; }

	public void setIndex(final int pIndex) {
		if (pIndex < 0 || pIndex >= mCapacity) {
			throw new IllegalStateException("This supplied index " + pIndex + " is outside the capacity " + mCapacity + " of this SpriteBatch!");
		}
		mIndex = pIndex;
	}

	public void draw(final ITextureRegion pTextureRegion, final float pX, final float pY, final float pWidth, final float pHeight, final float pColorABGRPackedFloat) {
		if (mIndex >= mCapacity) {
			throw new IllegalStateException("This SpriteBatch has reached its capacity " + mCapacity + "!");
		}
		if (pTextureRegion.getTexture() != mTexture) {
			throw new IllegalArgumentException("The supplied texture region does not match the texture of this SpriteBatch!");
		}
		drawWithoutChecks(pTextureRegion, pX, pY, pWidth, pHeight, pColorABGRPackedFloat);
	}

	/**
	 * The colour argument is dropped in this stub, unlike AndEngine, which writes it into the
	 * vertex data along with the quad.
	 */
	public void drawWithoutChecks(final ITextureRegion pTextureRegion, final float pX, final float pY, final float pWidth, final float pHeight, final float pColorABGRPackedFloat) {
		mRegions[mIndex] = pTextureRegion;
		mQuads[mIndex * 4] = pX;
		mQuads[mIndex * 4 + 1] = pY;
		mQuads[mIndex * 4 + 2] = pWidth;
		mQuads[mIndex * 4 + 3] = pHeight;
		mIndex++;
	}

	/**
	 * Here submit only fixes the count of quads, unlike AndEngine, which also sends the written
	 * vertices to the GPU buffer.
	 */
	public void submit() {
		mSpritesSubmitted = mIndex;
		mIndex = 0;
	}

	@Override
	public String toString() {
		return super.toString() + " " + mSpritesSubmitted + " sprites of " + mTexture;
	}
}
