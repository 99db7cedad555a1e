// Stand-in for AndEngine (outside game engine, not available here): base texture with its size, options
// and loaded state, loaded and unloaded through its TextureManager.
package org.andengine.opengl.texture;

public abstract class Texture implements ITexture {
	protected final TextureManager mTextureManager;
	protected final TextureOptions mTextureOptions;
	protected final int mWidth, mHeight;
	protected boolean mLoadedToHardware;

	protected Texture(final TextureManager pTextureManager, final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		mTextureManager = pTextureManager;
		mWidth = pWidth;
		mHeight = pHeight;
		mTextureOptions = pTextureOptions;
	}

	@Override public int getWidth() { return mWidth; }
	@Override public int getHeight() { return mHeight; }
	@Override public TextureOptions getTextureOptions() { return mTextureOptions; }
	@Override public boolean isLoadedToHardware() { return mLoadedToHardware; }
	@Override public void setLoadedToHardware(final boolean pLoaded) { mLoadedToHardware = pLoaded; }

	@Override
	public void load() {
		mTextureManager.loadTexture(this);
	}

	@Override
	public void unload() {
		mTextureManager.unloadTexture(this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + mWidth + "x" + mHeight + ")";
	}
}
