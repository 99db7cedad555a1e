// Stand-in for AndEngine (outside game engine, not available here): makes fonts; the texture size is ignored.
package org.andengine.opengl.font;

import android.graphics.Typeface;

import org.andengine.opengl.texture.TextureManager;

public final class FontFactory {
	public static Font create(final FontManager pFontManager, final TextureManager pTextureManager, final int pTextureWidth, final int pTextureHeight, final Typeface pTypeface, final float pSize, final int pColor) {
		return create(pFontManager, pTextureManager, pTextureWidth, pTextureHeight, pTypeface, pSize, true, pColor);
	}

	public static Font create(final FontManager pFontManager, final TextureManager pTextureManager, final int pTextureWidth, final int pTextureHeight, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		// The texture manager goes unused here, unlike AndEngine, which makes the font's glyph
		// texture with it.
		return new Font(pFontManager, pTypeface, pSize, pAntiAlias, pColor);
	}
}
