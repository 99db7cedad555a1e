// Stand-in for AndEngine (outside game engine, not available here): a camera kept inside bounds when
// bounds are enabled (a view wider than the bounds is centred on them).
package org.andengine.engine.camera;

public class BoundCamera extends Camera {
	protected boolean mBoundsEnabled;
	protected float mBoundsXMin, mBoundsXMax, mBoundsYMin, mBoundsYMax;

	public BoundCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public boolean isBoundsEnabled() { return mBoundsEnabled; }

	public void setBoundsEnabled(final boolean pBoundsEnabled) {
		mBoundsEnabled = pBoundsEnabled;
		ensureInBounds();
	}

	public void setBounds(final float pBoundsXMin, final float pBoundsYMin, final float pBoundsXMax, final float pBoundsYMax) {
		mBoundsXMin = pBoundsXMin;
		mBoundsYMin = pBoundsYMin;
		mBoundsXMax = pBoundsXMax;
		mBoundsYMax = pBoundsYMax;
		ensureInBounds();
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		ensureInBounds();
	}

	protected void ensureInBounds() {
		if (!mBoundsEnabled) {
			return;
		}
		final float x = bound(getCenterX(), getXMin(), getXMax(), getWidth(), mBoundsXMin, mBoundsXMax);
		final float y = bound(getCenterY(), getYMin(), getYMax(), getHeight(), mBoundsYMin, mBoundsYMax);
		super.setCenter(x, y);
	}

	private static float bound(final float pCenter, final float pMin, final float pMax, final float pSize, final float pBoundsMin, final float pBoundsMax) {
		if (pBoundsMax - pBoundsMin < pSize) {
			return (pBoundsMin + pBoundsMax) * 0.5f;
		} else if (pMin < pBoundsMin) {
			return pCenter + pBoundsMin - pMin;
		} else if (pMax > pBoundsMax) {
			return pCenter - (pMax - pBoundsMax);
		}
		return pCenter;
	}
}
