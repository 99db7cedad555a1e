// Stand-in for AndEngine (outside game engine, not available here): a line from (x, y) to (x2, y2) of a
// given width; setPosition(x, y) moves both ends.
package org.andengine.entity.primitive;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Line extends Shape {
	protected float mX2, mY2, mLineWidth;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX1, pY1, pX2, pY2, 1, pVertexBufferObjectManager);
	}

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX1, pY1);
		mX2 = pX2;
		mY2 = pY2;
		mLineWidth = pLineWidth;
		mVertexBufferObjectManager = pVertexBufferObjectManager;
	}

	public float getX1() { return mX; }
	public float getY1() { return mY; }
	public float getX2() { return mX2; }
	public float getY2() { return mY2; }
	public float getLineWidth() { return mLineWidth; }
	public void setLineWidth(final float pLineWidth) { mLineWidth = pLineWidth; }

	@Override
	public void setPosition(final float pX, final float pY) {
		setPosition(pX, pY, pX + mX2 - mX, pY + mY2 - mY);
	}

	/**
	 * Only the four fields are set here; AndEngine's Line passes the first end through the
	 * entity's setPosition and then rebuilds its vertices.
	 */
	public void setPosition(final float pX1, final float pY1, final float pX2, final float pY2) {
		mX = pX1;
		mY = pY1;
		mX2 = pX2;
		mY2 = pY2;
	}

	@Override
	public String toString() {
		return "Line(" + mX + "," + mY + " -> " + mX2 + "," + mY2 + ")";
	}
}
