// Stand-in for AndEngine (outside game engine, not available here): keeps the loaded fonts.
package org.andengine.opengl.font;

import java.util.ArrayList;

public class FontManager {
	private final ArrayList<Font> mFontsManaged = new ArrayList<Font>();

	public synchronized void loadFont(final Font pFont) {
		if (!mFontsManaged.contains(pFont)) {
			mFontsManaged.add(pFont);
		}
	}

	public synchronized void unloadFont(final Font pFont) {
		mFontsManaged.remove(pFont);
	}

	public synchronized void onDestroy() {
		mFontsManaged.clear();
	}
}
