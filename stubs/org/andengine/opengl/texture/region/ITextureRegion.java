// Stand-in for AndEngine (outside game engine, not available here): a rectangle of a texture.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
	ITexture getTexture();
	int getTextureX();
	int getTextureY();
	float getWidth();
	float getHeight();
	/** Stand-in: the asset path of the image, when it was loaded from an asset; else null. */
	String getName();
}
