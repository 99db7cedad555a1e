// Stand-in for AndEngine (outside game engine, not available here): a texture of a fixed size holding
// bitmap sources at their positions.
package org.andengine.opengl.texture.atlas.bitmap;

import org.andengine.opengl.texture.Texture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

import java.util.ArrayList;

public class BitmapTextureAtlas extends Texture {
	protected final ArrayList<IBitmapTextureAtlasSource> mTextureAtlasSources = new ArrayList<IBitmapTextureAtlasSource>();

	public BitmapTextureAtlas(final TextureManager pTextureManager, final int pWidth, final int pHeight) {
		this(pTextureManager, pWidth, pHeight, TextureOptions.DEFAULT);
	}

	public BitmapTextureAtlas(final TextureManager pTextureManager, final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		super(pTextureManager, pWidth, pHeight, pTextureOptions);
	}

	/** Adds a source at its position; it must lie inside the atlas. */
	public void addTextureAtlasSource(final IBitmapTextureAtlasSource pSource) {
		if (pSource.getTextureX() < 0 || pSource.getTextureY() < 0 || pSource.getTextureX() + pSource.getTextureWidth() > mWidth || pSource.getTextureY() + pSource.getTextureHeight() > mHeight) {
			throw new IllegalArgumentException("Supplied source " + pSource + " exceeds the atlas " + mWidth + "x" + mHeight);
		}
		mTextureAtlasSources.add(pSource);
	}

	public ArrayList<IBitmapTextureAtlasSource> getTextureAtlasSources() {
		return mTextureAtlasSources;
	}
}
