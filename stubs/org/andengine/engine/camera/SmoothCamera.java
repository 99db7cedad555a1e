// Stand-in for AndEngine (outside game engine, not available here): a zoom camera whose setCenter and
// setZoomFactor set targets that the camera approaches on each update, at most at its maximum velocity
// (scene units per second) and maximum zoom change (per second).
package org.andengine.engine.camera;

public class SmoothCamera extends ZoomCamera {
	private float mMaxVelocityX, mMaxVelocityY, mMaxZoomFactorChange;
	private float mTargetCenterX, mTargetCenterY, mTargetZoomFactor = 1;

	public SmoothCamera(final float pX, final float pY, final float pWidth, final float pHeight, final float pMaxVelocityX, final float pMaxVelocityY, final float pMaxZoomFactorChange) {
		super(pX, pY, pWidth, pHeight);
		mMaxVelocityX = pMaxVelocityX;
		mMaxVelocityY = pMaxVelocityY;
		mMaxZoomFactorChange = pMaxZoomFactorChange;
		mTargetCenterX = getCenterX();
		mTargetCenterY = getCenterY();
	}

	public void setMaxVelocity(final float pMaxVelocityX, final float pMaxVelocityY) {
		mMaxVelocityX = pMaxVelocityX;
		mMaxVelocityY = pMaxVelocityY;
	}

	public void setMaxZoomFactorChange(final float pMaxZoomFactorChange) { mMaxZoomFactorChange = pMaxZoomFactorChange; }
	public float getTargetCenterX() { return mTargetCenterX; }
	public float getTargetCenterY() { return mTargetCenterY; }
	public float getTargetZoomFactor() { return mTargetZoomFactor; }

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		mTargetCenterX = pCenterX;
		mTargetCenterY = pCenterY;
	}

	public void setCenterDirect(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		mTargetCenterX = getCenterX();
		mTargetCenterY = getCenterY();
	}

	@Override
	public void setZoomFactor(final float pZoomFactor) {
		mTargetZoomFactor = pZoomFactor;
	}

	public void setZoomFactorDirect(final float pZoomFactor) {
		mTargetZoomFactor = pZoomFactor;
		super.setZoomFactor(pZoomFactor);
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		final float centerX = getCenterX(), centerY = getCenterY();
		if (centerX != mTargetCenterX || centerY != mTargetCenterY) {
			super.setCenter(centerX + limit(mTargetCenterX - centerX, mMaxVelocityX * pSecondsElapsed), centerY + limit(mTargetCenterY - centerY, mMaxVelocityY * pSecondsElapsed));
		}
		if (mZoomFactor != mTargetZoomFactor) {
			super.setZoomFactor(mZoomFactor + limit(mTargetZoomFactor - mZoomFactor, mMaxZoomFactorChange * pSecondsElapsed));
		}
	}

	private static float limit(final float pValue, final float pMax) {
		return pValue > 0 ? Math.min(pValue, pMax) : Math.max(pValue, -pMax);
	}
}
