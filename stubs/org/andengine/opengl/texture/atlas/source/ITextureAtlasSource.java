// Stand-in for AndEngine (outside game engine, not available here): an image placed at a position in a texture atlas.
package org.andengine.opengl.texture.atlas.source;

public interface ITextureAtlasSource {
	int getTextureX();
	int getTextureY();
	void setTextureX(int pTextureX);
	void setTextureY(int pTextureY);
	int getTextureWidth();
	int getTextureHeight();
	ITextureAtlasSource deepCopy();
}
