// Stand-in for AndEngine (outside game engine, not available here): the largest surface of a fixed aspect
// ratio that fits the available space.
package org.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy implements IResolutionPolicy {
	private final float mRatio;

	public RatioResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
		mRatio = pWidthRatio / pHeightRatio;
	}

	@Override
	public int[] measure(final int pAvailableWidth, final int pAvailableHeight) {
		if ((float) pAvailableWidth / pAvailableHeight < mRatio) {
			return new int[] {pAvailableWidth, Math.round(pAvailableWidth / mRatio)};
		}
		return new int[] {Math.round(pAvailableHeight * mRatio), pAvailableHeight};
	}
}
