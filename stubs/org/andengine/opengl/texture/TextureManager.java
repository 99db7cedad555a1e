// Stand-in for AndEngine (outside game engine, not available here): keeps the set of loaded textures.
package org.andengine.opengl.texture;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class TextureManager {
	private final LinkedHashSet<ITexture> mTexturesLoaded = new LinkedHashSet<ITexture>();

	public synchronized boolean loadTexture(final ITexture pTexture) {
		pTexture.setLoadedToHardware(true);
		return mTexturesLoaded.add(pTexture);
	}

	public synchronized boolean unloadTexture(final ITexture pTexture) {
		pTexture.setLoadedToHardware(false);
		return mTexturesLoaded.remove(pTexture);
	}

	public synchronized ArrayList<ITexture> getTexturesLoaded() {
		return new ArrayList<ITexture>(mTexturesLoaded);
	}

	public synchronized void onCreate() {
	}

	/** After a lost GL context the real engine uploads every loaded texture again; here they stay loaded. */
	public synchronized void onReload() {
		for (final ITexture texture : mTexturesLoaded) {
			texture.setLoadedToHardware(true);
		}
	}

	public synchronized void onDestroy() {
		for (final ITexture texture : mTexturesLoaded) {
			texture.setLoadedToHardware(false);
		}
		mTexturesLoaded.clear();
	}
}
