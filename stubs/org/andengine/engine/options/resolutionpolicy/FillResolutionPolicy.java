// Stand-in for AndEngine (outside game engine, not available here): the surface fills all available space.
package org.andengine.engine.options.resolutionpolicy;

public class FillResolutionPolicy implements IResolutionPolicy {
	@Override
	public int[] measure(final int pAvailableWidth, final int pAvailableHeight) {
		return new int[] {pAvailableWidth, pAvailableHeight};
	}
}
