// Stand-in for AndEngine (outside game engine, not available here): a touch gesture detector that can be switched off.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

public abstract class BaseDetector {
	private boolean mEnabled = true;

	public boolean isEnabled() { return mEnabled; }
	public void setEnabled(final boolean pEnabled) { mEnabled = pEnabled; }

	public boolean onTouchEvent(final TouchEvent pTouchEvent) {
		return mEnabled && onManagedTouchEvent(pTouchEvent);
	}

	public abstract boolean onManagedTouchEvent(TouchEvent pTouchEvent);
}
