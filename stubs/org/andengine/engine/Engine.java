// Stand-in for AndEngine (outside game engine, not available here): holds the scene, the camera (with its
// HUD), the texture and font managers and the engine lock. It runs no update thread: tick(seconds) is the
// update step (queued runnables, engine update handlers, camera and HUD, then the scene tree with its
// handlers, modifiers and animations), run under the engine lock. Touches from the surface view
// (onTouch) or given as TouchEvents (onTouchEvent) are converted to scene coordinates and dispatched at
// once, under the lock: the HUD first, then the scene.
package org.andengine.engine;

import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Engine implements View.OnTouchListener {
	private final EngineLock mEngineLock = new EngineLock(false);
	/** Never started here (tick drives the engine); GameForm reads it by reflection and copes with null. */
	private UpdateThread mUpdateThread;
	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private Scene mScene;
	private TextureManager mTextureManager = new TextureManager();
	private FontManager mFontManager = new FontManager();
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private boolean mRunning;
	private float mSecondsElapsedTotal;

	public Engine(final EngineOptions pEngineOptions) {
		mEngineOptions = pEngineOptions;
		mCamera = pEngineOptions.getCamera();
	}

	public EngineOptions getEngineOptions() { return mEngineOptions; }
	public Camera getCamera() { return mCamera; }
	public Scene getScene() { return mScene; }
	public void setScene(final Scene pScene) { mScene = pScene; }
	public TextureManager getTextureManager() { return mTextureManager; }
	public void setTextureManager(final TextureManager pTextureManager) { mTextureManager = pTextureManager; }
	public FontManager getFontManager() { return mFontManager; }
	public void setFontManager(final FontManager pFontManager) { mFontManager = pFontManager; }
	public VertexBufferObjectManager getVertexBufferObjectManager() { return mVertexBufferObjectManager; }
	public EngineLock getEngineLock() { return mEngineLock; }
	public float getSecondsElapsedTotal() { return mSecondsElapsedTotal; }
	public synchronized boolean isRunning() { return mRunning; }
	public synchronized void start() { mRunning = true; }
	public synchronized void stop() { mRunning = false; }

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.add(pUpdateHandler);
		}
	}

	public void unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	public void clearUpdateHandlers() {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.clear();
		}
	}

	/** Queues the runnable for the start of the next tick. */
	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized (mUpdateThreadRunnables) {
			mUpdateThreadRunnables.add(pRunnable);
		}
	}

	/** One engine update of the given seconds. */
	public void tick(final float pSecondsElapsed) {
		mEngineLock.lock();
		try {
			mSecondsElapsedTotal += pSecondsElapsed;
			final ArrayList<Runnable> runnables;
			synchronized (mUpdateThreadRunnables) {
				runnables = new ArrayList<Runnable>(mUpdateThreadRunnables);
				mUpdateThreadRunnables.clear();
			}
			for (final Runnable runnable : runnables) {
				runnable.run();
			}
			final ArrayList<IUpdateHandler> handlers;
			synchronized (mUpdateHandlers) {
				handlers = new ArrayList<IUpdateHandler>(mUpdateHandlers);
			}
			for (final IUpdateHandler handler : handlers) {
				handler.onUpdate(pSecondsElapsed);
			}
			mCamera.onUpdate(pSecondsElapsed);
			if (mScene != null) {
				mScene.onUpdate(pSecondsElapsed);
			}
		} finally {
			mEngineLock.unlock();
		}
	}

	/** A MotionEvent of the surface view: one TouchEvent per pointer concerned. Ignored while stopped. */
	@Override
	public boolean onTouch(final View pView, final MotionEvent pMotionEvent) {
		if (!isRunning()) {
			return false;
		}
		final int index = pMotionEvent.getActionIndex();
		switch (pMotionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				return onTouchPointer(pMotionEvent, index, TouchEvent.ACTION_DOWN);
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				return onTouchPointer(pMotionEvent, index, TouchEvent.ACTION_UP);
			case MotionEvent.ACTION_CANCEL:
				return onTouchPointer(pMotionEvent, index, TouchEvent.ACTION_CANCEL);
			case MotionEvent.ACTION_MOVE:
				boolean handled = false;
				for (int i = 0; i < pMotionEvent.getPointerCount(); i++) {
					handled |= onTouchPointer(pMotionEvent, i, TouchEvent.ACTION_MOVE);
				}
				return handled;
			default:
				return false;
		}
	}

	private boolean onTouchPointer(final MotionEvent pMotionEvent, final int pIndex, final int pAction) {
		return onTouchEvent(TouchEvent.obtain(pMotionEvent.getX(pIndex), pMotionEvent.getY(pIndex), pAction, pMotionEvent.getPointerId(pIndex), pMotionEvent));
	}

	/** The event holds surface coordinates; they are turned into scene (then HUD) coordinates. */
	public boolean onTouchEvent(final TouchEvent pSurfaceTouchEvent) {
		mEngineLock.lock();
		try {
			if (mScene == null) {
				return false;
			}
			mCamera.convertSurfaceToSceneTouchEvent(pSurfaceTouchEvent, mCamera.getSurfaceWidth(), mCamera.getSurfaceHeight());
			final HUD hud = mCamera.getHUD();
			if (hud != null && hud.onSceneTouchEvent(pSurfaceTouchEvent)) {
				return true;
			}
			return mScene.onSceneTouchEvent(pSurfaceTouchEvent);
		} finally {
			mEngineLock.unlock();
		}
	}

	public void onDestroy() {
		stop();
		if (mTextureManager != null) {
			mTextureManager.onDestroy();
		}
		if (mFontManager != null) {
			mFontManager.onDestroy();
		}
		synchronized (mUpdateThreadRunnables) {
			mUpdateThreadRunnables.clear();
		}
	}

	/** The lock held while the engine updates or dispatches touches; take it to change the scene tree. */
	public static class EngineLock extends ReentrantLock {
		public EngineLock(final boolean pFair) {
			super(pFair);
		}
	}

	/** The real engine's update thread type; the stand-in never starts one. */
	public static class UpdateThread extends Thread {
		public UpdateThread() {
			super(UpdateThread.class.getSimpleName());
		}
	}
}
