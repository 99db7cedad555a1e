// Stand-in for AndEngine (outside game engine, not available here): a tiled sprite that steps through its
// tiles on engine updates, each frame lasting its duration in milliseconds, a number of times (loop
// count 0: once; LOOP_CONTINUOUS: for ever), telling an optional listener.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import java.util.Arrays;

public class AnimatedSprite extends TiledSprite {
	public static final int LOOP_CONTINUOUS = -1;

	private long[] mFrameDurations;
	private int mLoopCount, mRemainingLoopCount;
	private long mAnimationElapsedMs;
	private float mElapsedRemainderMs;
	private boolean mAnimationRunning;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public AnimatedSprite(final float pX, final float pY, final float pWidth, final float pHeight, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public boolean isAnimationRunning() {
		return mAnimationRunning;
	}

	public void animate(final long pFrameDurationEach, final boolean pLoop) {
		animate(pFrameDurationEach, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	public void animate(final long pFrameDurationEach, final int pLoopCount, final IAnimationListener pListener) {
		final long[] durations = new long[getTileCount()];
		Arrays.fill(durations, pFrameDurationEach);
		animate(durations, pLoopCount, pListener);
	}

	public void animate(final long[] pFrameDurations, final boolean pLoop) {
		animate(pFrameDurations, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	/**
	 * Frame i always shows tile i in this stub; AndEngine's AnimatedSprite also has animate
	 * overloads taking a first and last tile index or an explicit array of tile indices, which
	 * this stub lacks.
	 */
	public void animate(final long[] pFrameDurations, final int pLoopCount, final IAnimationListener pListener) {
		mFrameDurations = pFrameDurations;
		mLoopCount = mRemainingLoopCount = pLoopCount;
		mAnimationListener = pListener;
		mAnimationElapsedMs = 0;
		mElapsedRemainderMs = 0;
		mAnimationRunning = pFrameDurations.length > 0;
		setCurrentTileIndex(0);
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationStarted(this, pLoopCount);
		}
	}

	public void stopAnimation() {
		mAnimationRunning = false;
	}

	public void stopAnimation(final int pTileIndex) {
		mAnimationRunning = false;
		setCurrentTileIndex(pTileIndex);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (!mAnimationRunning) {
			return;
		}
		final float elapsed = pSecondsElapsed * 1000 + mElapsedRemainderMs;
		mAnimationElapsedMs += (long) elapsed;
		mElapsedRemainderMs = elapsed - (long) elapsed;
		long total = 0;
		for (final long duration : mFrameDurations) {
			total += duration;
		}
		while (mAnimationRunning && mAnimationElapsedMs >= total) {
			if (mRemainingLoopCount == LOOP_CONTINUOUS) {
				mAnimationElapsedMs = total <= 0 ? 0 : mAnimationElapsedMs % total;
				if (mAnimationListener != null) {
					mAnimationListener.onAnimationLoopFinished(this, LOOP_CONTINUOUS, mLoopCount);
				}
				if (total <= 0) {
					break;
				}
			} else {
				mAnimationElapsedMs -= total;
				mRemainingLoopCount--;
				if (mAnimationListener != null) {
					mAnimationListener.onAnimationLoopFinished(this, mRemainingLoopCount, mLoopCount);
				}
				if (mRemainingLoopCount < 0) {
					mAnimationRunning = false;
					changeFrame(mFrameDurations.length - 1);
					if (mAnimationListener != null) {
						mAnimationListener.onAnimationFinished(this);
					}
				}
			}
		}
		if (mAnimationRunning) {
			int frame = 0;
			for (long time = mFrameDurations[0]; time <= mAnimationElapsedMs && frame < mFrameDurations.length - 1; time += mFrameDurations[frame]) {
				frame++;
			}
			changeFrame(frame);
		}
	}

	private void changeFrame(final int pFrame) {
		final int old = getCurrentTileIndex();
		if (old != pFrame) {
			setCurrentTileIndex(pFrame);
			if (mAnimationListener != null) {
				mAnimationListener.onAnimationFrameChanged(this, old, pFrame);
			}
		}
	}

	public interface IAnimationListener {
		void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount);

		void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex);

		void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount);

		void onAnimationFinished(AnimatedSprite pAnimatedSprite);
	}
}
