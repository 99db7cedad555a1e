// Stand-in for AndEngine (outside game engine, not available here): logs the update rate every few seconds.
package org.andengine.entity.util;

import android.util.Log;

import org.andengine.engine.handler.IUpdateHandler;

public class FPSLogger implements IUpdateHandler {
	private final float mAverageDuration;
	private float mSecondsElapsed;
	private int mFrames;

	public FPSLogger() {
		this(5);
	}

	public FPSLogger(final float pAverageDuration) {
		mAverageDuration = pAverageDuration;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		mFrames++;
		mSecondsElapsed += pSecondsElapsed;
		if (mSecondsElapsed > mAverageDuration) {
			Log.d("AndEngine", String.format("FPS: %.2f", mFrames / mSecondsElapsed));
			reset();
		}
	}

	@Override
	public void reset() {
		mFrames = 0;
		mSecondsElapsed = 0;
	}
}
