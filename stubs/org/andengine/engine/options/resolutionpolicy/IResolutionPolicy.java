// Stand-in for AndEngine (outside game engine, not available here): decides the drawing surface size
// inside the space the view gets.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
	/** Returns {width, height} of the surface for the available width and height. */
	int[] measure(int pAvailableWidth, int pAvailableHeight);
}
