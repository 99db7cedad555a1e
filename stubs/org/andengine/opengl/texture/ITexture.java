// Stand-in for AndEngine (outside game engine, not available here): a texture known by its size; loading
// only marks it loaded in its TextureManager (no GL upload).
package org.andengine.opengl.texture;

public interface ITexture {
	int getWidth();

	int getHeight();

	TextureOptions getTextureOptions();

	boolean isLoadedToHardware();

	void setLoadedToHardware(boolean pLoadedToHardware);

	void load();

	void unload();
}
