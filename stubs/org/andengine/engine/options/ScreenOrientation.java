// Stand-in for AndEngine (outside game engine, not available here): the screen orientation the game wants.
package org.andengine.engine.options;

public enum ScreenOrientation {
	LANDSCAPE_FIXED, LANDSCAPE_SENSOR, PORTRAIT_FIXED, PORTRAIT_SENSOR;

	public boolean isLandscape() {
		return this == LANDSCAPE_FIXED || this == LANDSCAPE_SENSOR;
	}
}
