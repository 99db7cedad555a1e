// Stand-in for AndEngine (outside game engine, not available here): the root of a scene tree. It keeps
// the registered touch areas and dispatches a touch: each area containing the point (back to front in
// registration order, or front to back) gets onAreaTouched, then the area listener; if none handles it,
// the scene touch listener gets it.
package org.andengine.entity.scene;

import org.andengine.entity.Entity;
import org.andengine.input.touch.TouchEvent;

import java.util.ArrayList;

public class Scene extends Entity {
	private final ArrayList<ITouchArea> mTouchAreas = new ArrayList<ITouchArea>();
	private IOnSceneTouchListener mOnSceneTouchListener;
	private IOnAreaTouchListener mOnAreaTouchListener;
	private boolean mOnAreaTouchTraversalBackToFront = true;

	public Scene() {
	}

	public void registerTouchArea(final ITouchArea pTouchArea) {
		synchronized (mTouchAreas) {
			mTouchAreas.add(pTouchArea);
		}
	}

	public boolean unregisterTouchArea(final ITouchArea pTouchArea) {
		synchronized (mTouchAreas) {
			return mTouchAreas.remove(pTouchArea);
		}
	}

	public void clearTouchAreas() {
		synchronized (mTouchAreas) {
			mTouchAreas.clear();
		}
	}

	/** The live list of touch areas. */
	public ArrayList<ITouchArea> getTouchAreas() {
		return mTouchAreas;
	}

	public IOnSceneTouchListener getOnSceneTouchListener() { return mOnSceneTouchListener; }
	public void setOnSceneTouchListener(final IOnSceneTouchListener pListener) { mOnSceneTouchListener = pListener; }
	public IOnAreaTouchListener getOnAreaTouchListener() { return mOnAreaTouchListener; }
	public void setOnAreaTouchListener(final IOnAreaTouchListener pListener) { mOnAreaTouchListener = pListener; }
	public void setOnAreaTouchTraversalBackToFront() { mOnAreaTouchTraversalBackToFront = true; }
	public void setOnAreaTouchTraversalFrontToBack() { mOnAreaTouchTraversalBackToFront = false; }

	/** The touch event holds scene coordinates. */
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final float x = pSceneTouchEvent.getX(), y = pSceneTouchEvent.getY();
		final ArrayList<ITouchArea> areas;
		synchronized (mTouchAreas) {
			areas = new ArrayList<ITouchArea>(mTouchAreas);
		}
		final int count = areas.size();
		for (int i = 0; i < count; i++) {
			final ITouchArea area = areas.get(mOnAreaTouchTraversalBackToFront ? i : count - 1 - i);
			if (area.contains(x, y) && onAreaTouchEvent(pSceneTouchEvent, x, y, area)) {
				return true;
			}
		}
		return mOnSceneTouchListener != null && mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
	}

	protected boolean onAreaTouchEvent(final TouchEvent pSceneTouchEvent, final float pSceneX, final float pSceneY, final ITouchArea pTouchArea) {
		final float[] local = pTouchArea.convertSceneToLocalCoordinates(pSceneX, pSceneY);
		if (pTouchArea.onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
			return true;
		}
		return mOnAreaTouchListener != null && mOnAreaTouchListener.onAreaTouched(pSceneTouchEvent, pTouchArea, local[0], local[1]);
	}
}
