// Stand-in for AndEngine (outside game engine, not available here): a typeface at a size and colour that
// measures text with android.graphics.Paint (no glyph texture).
package org.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	private final FontManager mFontManager;
	private final Paint mPaint = new Paint();
	private final int mColor;

	public Font(final FontManager pFontManager, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		mFontManager = pFontManager;
		mColor = pColor;
		mPaint.setTypeface(pTypeface);
		mPaint.setTextSize(pSize);
		mPaint.setAntiAlias(pAntiAlias);
	}

	public float getSize() { return mPaint.getTextSize(); }
	public int getColor() { return mColor; }

	public float getLineHeight() {
		final Paint.FontMetrics metrics = mPaint.getFontMetrics();
		return metrics.descent - metrics.ascent;
	}

	public float getStringWidth(final CharSequence pText) {
		return mPaint.measureText(pText, 0, pText.length());
	}

	public void load() {
		mFontManager.loadFont(this);
	}

	public void unload() {
		mFontManager.unloadFont(this);
	}
}
