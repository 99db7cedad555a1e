// Stand-in for AndEngine (outside game engine, not available here): reports a pointer's drag once it has
// moved more than the trigger distance, as distances since the last report.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

public class ScrollDetector extends BaseDetector {
	protected static final float TRIGGER_SCROLL_MINIMUM_DISTANCE_DEFAULT = 10;
	private static final int INVALID_POINTER_ID = -1;

	private final float mTriggerScrollMinimumDistance;
	private final IScrollDetectorListener mScrollDetectorListener;
	private int mPointerID = INVALID_POINTER_ID;
	private boolean mTriggering;
	private float mLastX, mLastY;

	public ScrollDetector(final IScrollDetectorListener pScrollDetectorListener) {
		this(TRIGGER_SCROLL_MINIMUM_DISTANCE_DEFAULT, pScrollDetectorListener);
	}

	public ScrollDetector(final float pTriggerScrollMinimumDistance, final IScrollDetectorListener pScrollDetectorListener) {
		mTriggerScrollMinimumDistance = pTriggerScrollMinimumDistance;
		mScrollDetectorListener = pScrollDetectorListener;
	}

	protected float getX(final TouchEvent pTouchEvent) { return pTouchEvent.getX(); }
	protected float getY(final TouchEvent pTouchEvent) { return pTouchEvent.getY(); }

	@Override
	public boolean onManagedTouchEvent(final TouchEvent pTouchEvent) {
		final float x = getX(pTouchEvent), y = getY(pTouchEvent);
		final int pointerID = pTouchEvent.getPointerID();
		switch (pTouchEvent.getAction()) {
			case TouchEvent.ACTION_DOWN:
				prepareScroll(pointerID, x, y);
				return true;
			case TouchEvent.ACTION_MOVE:
				if (mPointerID == INVALID_POINTER_ID) {
					prepareScroll(pointerID, x, y);
					return true;
				} else if (mPointerID == pointerID) {
					final float dX = x - mLastX, dY = y - mLastY;
					if (mTriggering || Math.abs(dX) > mTriggerScrollMinimumDistance || Math.abs(dY) > mTriggerScrollMinimumDistance) {
						if (mTriggering) {
							mScrollDetectorListener.onScroll(this, pointerID, dX, dY);
						} else {
							mTriggering = true;
							mScrollDetectorListener.onScrollStarted(this, pointerID, dX, dY);
						}
						mLastX = x;
						mLastY = y;
					}
					return true;
				}
				return false;
			case TouchEvent.ACTION_UP:
			case TouchEvent.ACTION_CANCEL:
				if (mPointerID == pointerID) {
					if (mTriggering) {
						mScrollDetectorListener.onScrollFinished(this, pointerID, x - mLastX, y - mLastY);
					}
					mPointerID = INVALID_POINTER_ID;
					mTriggering = false;
				}
				return true;
			default:
				return false;
		}
	}

	private void prepareScroll(final int pPointerID, final float pX, final float pY) {
		mPointerID = pPointerID;
		mTriggering = false;
		mLastX = pX;
		mLastY = pY;
	}

	public interface IScrollDetectorListener {
		void onScrollStarted(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);

		void onScroll(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);

		void onScrollFinished(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);
	}
}
