// Stand-in for AndEngine (outside game engine, not available here): base of the drawn entities; the
// stand-in keeps no GL state.
package org.andengine.entity.shape;

import org.andengine.entity.Entity;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public abstract class Shape extends Entity implements IShape {
	protected VertexBufferObjectManager mVertexBufferObjectManager;

	public Shape() {
	}

	public Shape(final float pX, final float pY) {
		super(pX, pY);
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return mVertexBufferObjectManager;
	}

	/** Chooses the GL blend function for the texture in the real engine; nothing here. */
	protected void initBlendFunction(final ITexture pTexture) {
	}

	/** A shape without an area is never hit. */
	public boolean contains(final float pX, final float pY) {
		return false;
	}

	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return false;
	}
}
