// Stand-in for AndEngine (outside game engine, not available here): a bound camera with a zoom factor;
// zoom 2 shows half the width and height around the same centre.
package org.andengine.engine.camera;

public class ZoomCamera extends BoundCamera {
	protected float mZoomFactor = 1;

	public ZoomCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public float getZoomFactor() { return mZoomFactor; }

	public void setZoomFactor(final float pZoomFactor) {
		mZoomFactor = pZoomFactor;
		ensureInBounds();
	}

	@Override public float getWidth() { return super.getWidth() / mZoomFactor; }
	@Override public float getHeight() { return super.getHeight() / mZoomFactor; }
	@Override public float getXMin() { return getCenterX() - getWidth() * 0.5f; }
	@Override public float getXMax() { return getCenterX() + getWidth() * 0.5f; }
	@Override public float getYMin() { return getCenterY() - getHeight() * 0.5f; }
	@Override public float getYMax() { return getCenterY() + getHeight() * 0.5f; }
}
