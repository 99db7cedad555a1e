// Stand-in for AndEngine (outside game engine, not available here): colour packing math.
package org.andengine.util.color;

public final class ColorUtils {
	private static int channel(final float pValue) {
		return Math.round(Math.max(0, Math.min(1, pValue)) * 255);
	}

	public static Color convertARGBPackedIntToColor(final int pARGB) {
		return new Color(((pARGB >> 16) & 0xFF) / 255f, ((pARGB >> 8) & 0xFF) / 255f, (pARGB & 0xFF) / 255f, ((pARGB >>> 24) & 0xFF) / 255f);
	}

	public static int convertRGBAToARGBPackedInt(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		return (channel(pAlpha) << 24) | (channel(pRed) << 16) | (channel(pGreen) << 8) | channel(pBlue);
	}

	/** ABGR int as a float, with the lowest alpha bit cleared so the bits never form a NaN. */
	public static float convertRGBAToABGRPackedFloat(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		final int abgr = (channel(pAlpha) << 24) | (channel(pBlue) << 16) | (channel(pGreen) << 8) | channel(pRed);
		return Float.intBitsToFloat(abgr & 0xFEFFFFFF);
	}
}
