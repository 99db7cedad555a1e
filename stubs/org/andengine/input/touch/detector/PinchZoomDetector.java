// Stand-in for AndEngine (outside game engine, not available here): detects a two-finger pinch and reports
// the zoom factor (current finger distance / distance when the second finger went down).
package org.andengine.input.touch.detector;

import android.view.MotionEvent;

import org.andengine.input.touch.TouchEvent;

public class PinchZoomDetector extends BaseDetector {
	private static final float TRIGGER_PINCHZOOM_MINIMUM_DISTANCE_DEFAULT = 10;

	private final IPinchZoomDetectorListener mPinchZoomDetectorListener;
	private float mInitialDistance, mCurrentDistance;
	private boolean mPinchZooming;

	public PinchZoomDetector(final IPinchZoomDetectorListener pPinchZoomDetectorListener) {
		mPinchZoomDetectorListener = pPinchZoomDetectorListener;
	}

	public boolean isZooming() { return mPinchZooming; }

	public float getZoomFactor() {
		return mCurrentDistance / mInitialDistance;
	}

	@Override
	public boolean onManagedTouchEvent(final TouchEvent pTouchEvent) {
		final MotionEvent motionEvent = pTouchEvent.getMotionEvent();
		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				if (!mPinchZooming && motionEvent.getPointerCount() == 2) {
					mInitialDistance = mCurrentDistance = distance(motionEvent);
					if (mInitialDistance > TRIGGER_PINCHZOOM_MINIMUM_DISTANCE_DEFAULT) {
						mPinchZooming = true;
						mPinchZoomDetectorListener.onPinchZoomStarted(this, pTouchEvent);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPinchZooming) {
					mPinchZooming = false;
					mPinchZoomDetectorListener.onPinchZoomFinished(this, pTouchEvent, getZoomFactor());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPinchZooming) {
					if (motionEvent.getPointerCount() == 2) {
						mCurrentDistance = distance(motionEvent);
						if (mCurrentDistance > TRIGGER_PINCHZOOM_MINIMUM_DISTANCE_DEFAULT) {
							mPinchZoomDetectorListener.onPinchZoom(this, pTouchEvent, getZoomFactor());
						}
					} else {
						mPinchZooming = false;
						mPinchZoomDetectorListener.onPinchZoomFinished(this, pTouchEvent, getZoomFactor());
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	private static float distance(final MotionEvent pMotionEvent) {
		return (float) Math.hypot(pMotionEvent.getX(0) - pMotionEvent.getX(1), pMotionEvent.getY(0) - pMotionEvent.getY(1));
	}

	public interface IPinchZoomDetectorListener {
		void onPinchZoomStarted(PinchZoomDetector pPinchZoomDetector, TouchEvent pSceneTouchEvent);

		void onPinchZoom(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor);

		void onPinchZoomFinished(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor);
	}
}
