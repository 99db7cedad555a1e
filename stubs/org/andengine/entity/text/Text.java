// Stand-in for AndEngine (outside game engine, not available here): a text entity. It keeps its string
// (readable with getText), at most as many characters as the first string had (or the given maximum),
// and takes its size from the font's measure of its lines.
package org.andengine.entity.text;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.text.exception.OutOfCharactersException;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class Text extends RectangularShape {
	protected final Font mFont;
	protected final int mCharactersMaximum;
	protected CharSequence mText;
	protected HorizontalAlign mHorizontalAlign = HorizontalAlign.LEFT;

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, pText.length(), pVertexBufferObjectManager);
	}

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final int pCharactersMaximum, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		mFont = pFont;
		mCharactersMaximum = pCharactersMaximum;
		mVertexBufferObjectManager = pVertexBufferObjectManager;
		setText(pText);
		mScaleCenterX = mRotationCenterX = mWidth * 0.5f;
		mScaleCenterY = mRotationCenterY = mHeight * 0.5f;
	}

	public Font getFont() { return mFont; }
	public CharSequence getText() { return mText; }
	public int getCharactersMaximum() { return mCharactersMaximum; }
	public HorizontalAlign getHorizontalAlign() { return mHorizontalAlign; }
	public void setHorizontalAlign(final HorizontalAlign pHorizontalAlign) { mHorizontalAlign = pHorizontalAlign; }

	public void setText(final CharSequence pText) throws OutOfCharactersException {
		if (pText.length() > mCharactersMaximum) {
			throw new OutOfCharactersException("Characters: maximum: '" + mCharactersMaximum + "' required: '" + pText.length() + "'.");
		}
		mText = pText;
		final String[] lines = pText.toString().split("\n", -1);
		float width = 0;
		for (final String line : lines) {
			width = Math.max(width, mFont.getStringWidth(line));
		}
		setSize(width, lines.length * mFont.getLineHeight());
	}

	@Override
	public String toString() {
		return super.toString() + " \"" + mText + "\"";
	}
}
