// Stand-in for AndEngine (outside game engine, not available here): in the real engine it grabs the next
// drawn GL frame. The stand-in draws no frames, so every capture reports failure to its callback.
package org.andengine.entity.util;

import android.graphics.Bitmap;

import org.andengine.entity.Entity;

public class ScreenCapture extends Entity {
	public void capture(final int pCaptureWidth, final int pCaptureHeight, final String pFilePath, final IScreenCaptureCallback pCallback) {
		pCallback.onScreenCaptureFailed(pFilePath, new UnsupportedOperationException("No GL frame to capture: the AndEngine stand-in draws nothing"));
	}

	public interface IScreenCaptureCallback {
		void onScreenCaptured(String pFilePath, Bitmap pBitmap);

		void onScreenCaptureFailed(String pFilePath, Exception pException);
	}
}
