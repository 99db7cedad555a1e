// Stand-in for AndEngine (outside game engine, not available here): the game activity. onCreate makes the
// engine from onCreateEngineOptions/onCreateEngine and a plain surface view that passes its touches to
// the engine; the first onResume creates the game (resources, then the scene) and every onResume starts
// the engine, onPause stops it. Nothing is drawn; the engine advances by Engine.tick.
package org.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public abstract class BaseGameActivity extends Activity {
	protected Engine mEngine;
	private boolean mGameCreated;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		mEngine = onCreateEngine(onCreateEngineOptions());
		onSetContentView();
	}

	public abstract EngineOptions onCreateEngineOptions();

	public Engine onCreateEngine(final EngineOptions pEngineOptions) {
		return new Engine(pEngineOptions);
	}

	/** The surface: a plain view the size of the window, measured by the engine's resolution policy. */
	protected void onSetContentView() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final boolean landscape = mEngine.getEngineOptions().getScreenOrientation().isLandscape();
		final int w = metrics.widthPixels, h = metrics.heightPixels;
		setSurfaceSize(landscape ? Math.max(w, h) : Math.min(w, h), landscape ? Math.min(w, h) : Math.max(w, h));
		final View surface = new View(this);
		surface.setOnTouchListener(mEngine);
		surface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View pView, final int pLeft, final int pTop, final int pRight, final int pBottom, final int pOldLeft, final int pOldTop, final int pOldRight, final int pOldBottom) {
				if (mEngine != null && pRight > pLeft && pBottom > pTop) {
					setSurfaceSize(pRight - pLeft, pBottom - pTop);
				}
			}
		});
		setContentView(surface);
	}

	private void setSurfaceSize(final int pAvailableWidth, final int pAvailableHeight) {
		final int[] size = mEngine.getEngineOptions().getResolutionPolicy().measure(pAvailableWidth, pAvailableHeight);
		mEngine.getCamera().setSurfaceSize(0, 0, size[0], size[1]);
	}

	/** Called once, on the first resume (where the real engine creates the game once its GL surface exists). */
	protected abstract void onCreateGame();

	@Override
	protected void onResume() {
		super.onResume();
		if (mEngine != null) {
			if (!mGameCreated) {
				mGameCreated = true;
				onCreateGame();
			}
			mEngine.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mEngine != null) {
			mEngine.stop();
		}
	}

	/** A subclass may null mEngine first to keep the engine (and its managers) alive. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mEngine != null) {
			mEngine.onDestroy();
			mEngine = null;
		}
	}

	public Engine getEngine() { return mEngine; }
	public TextureManager getTextureManager() { return mEngine.getTextureManager(); }
	public FontManager getFontManager() { return mEngine.getFontManager(); }
	public VertexBufferObjectManager getVertexBufferObjectManager() { return mEngine.getVertexBufferObjectManager(); }

	public void runOnUpdateThread(final Runnable pRunnable) {
		mEngine.runOnUpdateThread(pRunnable);
	}
}
