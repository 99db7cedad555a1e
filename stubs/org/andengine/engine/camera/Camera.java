// Stand-in for AndEngine (outside game engine, not available here): the view rectangle onto the scene,
// the HUD shown over it, the surface size, and the conversions between surface, scene and HUD coordinates.
package org.andengine.engine.camera;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.input.touch.TouchEvent;

public class Camera {
	protected float mXMin, mXMax, mYMin, mYMax;
	private HUD mHUD;
	private int mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		mXMin = pX;
		mXMax = pX + pWidth;
		mYMin = pY;
		mYMax = pY + pHeight;
		mSurfaceWidth = Math.round(pWidth);
		mSurfaceHeight = Math.round(pHeight);
	}

	public float getXMin() { return mXMin; }
	public float getXMax() { return mXMax; }
	public float getYMin() { return mYMin; }
	public float getYMax() { return mYMax; }
	public float getWidth() { return mXMax - mXMin; }
	public float getHeight() { return mYMax - mYMin; }
	/** The width and height before any zoom. */
	public float getWidthRaw() { return mXMax - mXMin; }
	public float getHeightRaw() { return mYMax - mYMin; }
	public float getCenterX() { return (mXMin + mXMax) * 0.5f; }
	public float getCenterY() { return (mYMin + mYMax) * 0.5f; }

	public void setCenter(final float pCenterX, final float pCenterY) {
		final float dX = pCenterX - getCenterX(), dY = pCenterY - getCenterY();
		mXMin += dX;
		mXMax += dX;
		mYMin += dY;
		mYMax += dY;
	}

	public void offsetCenter(final float pX, final float pY) {
		setCenter(getCenterX() + pX, getCenterY() + pY);
	}

	public HUD getHUD() { return mHUD; }
	public boolean hasHUD() { return mHUD != null; }

	public void setHUD(final HUD pHUD) {
		mHUD = pHUD;
		if (pHUD != null) {
			pHUD.setCamera(this);
		}
	}

	public int getSurfaceX() { return mSurfaceX; }
	public int getSurfaceY() { return mSurfaceY; }
	public int getSurfaceWidth() { return mSurfaceWidth; }
	public int getSurfaceHeight() { return mSurfaceHeight; }

	public void setSurfaceSize(final int pSurfaceX, final int pSurfaceY, final int pSurfaceWidth, final int pSurfaceHeight) {
		mSurfaceX = pSurfaceX;
		mSurfaceY = pSurfaceY;
		mSurfaceWidth = pSurfaceWidth;
		mSurfaceHeight = pSurfaceHeight;
	}

	/** Runs once per engine update: the HUD's modifiers, handlers and children. */
	public void onUpdate(final float pSecondsElapsed) {
		if (mHUD != null) {
			mHUD.onUpdate(pSecondsElapsed);
		}
	}

	public void convertSurfaceToSceneTouchEvent(final TouchEvent pTouchEvent, final int pSurfaceWidth, final int pSurfaceHeight) {
		pTouchEvent.set(getXMin() + pTouchEvent.getX() / pSurfaceWidth * getWidth(), getYMin() + pTouchEvent.getY() / pSurfaceHeight * getHeight());
	}

	/** Scene to HUD coordinates: the HUD keeps the camera's unzoomed size and does not move with it. */
	public void convertSceneToCameraSceneTouchEvent(final TouchEvent pTouchEvent) {
		pTouchEvent.set((pTouchEvent.getX() - getXMin()) / getWidth() * getWidthRaw(), (pTouchEvent.getY() - getYMin()) / getHeight() * getHeightRaw());
	}

	public void convertCameraSceneToSceneTouchEvent(final TouchEvent pTouchEvent) {
		pTouchEvent.set(getXMin() + pTouchEvent.getX() / getWidthRaw() * getWidth(), getYMin() + pTouchEvent.getY() / getHeightRaw() * getHeight());
	}

	/** The surface point (e.g. for a MotionEvent) that shows the given scene point. */
	public float[] getSurfaceCoordinatesFromSceneCoordinates(final float pSceneX, final float pSceneY) {
		return new float[] {(pSceneX - getXMin()) / getWidth() * mSurfaceWidth, (pSceneY - getYMin()) / getHeight() * mSurfaceHeight};
	}
}
