// Stand-in for AndEngine (outside game engine, not available here): repeats a modifier a number of times
// (LOOP_CONTINUOUS: for ever), restarting it each time it finishes.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class LoopEntityModifier extends EntityModifier {
	public static final int LOOP_CONTINUOUS = -1;
	private final IEntityModifier mModifier;
	private final int mLoopCount;
	private int mLoop;

	public LoopEntityModifier(final IEntityModifier pModifier) {
		this(pModifier, LOOP_CONTINUOUS);
	}

	public LoopEntityModifier(final IEntityModifier pModifier, final int pLoopCount) {
		this(pModifier, pLoopCount, null);
	}

	/**
	 * Only the whole-modifier listener is accepted; AndEngine's LoopEntityModifier can also take a
	 * loop listener told as each pass starts and finishes, which this stub never reports.
	 */
	public LoopEntityModifier(final IEntityModifier pModifier, final int pLoopCount, final IEntityModifierListener pListener) {
		super(pLoopCount == LOOP_CONTINUOUS ? Float.POSITIVE_INFINITY : pModifier.getDuration() * pLoopCount, pListener);
		mModifier = pModifier;
		mLoopCount = pLoopCount;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (mFinished) {
			return 0;
		}
		if (!mStarted) {
			mStarted = true;
			onModifierStarted(pItem);
		}
		float used = 0;
		while (used < pSecondsElapsed && !mFinished) {
			final float step = mModifier.onUpdate(pSecondsElapsed - used, pItem);
			used += step;
			if (mModifier.isFinished()) {
				mLoop++;
				if (mLoopCount != LOOP_CONTINUOUS && mLoop >= mLoopCount) {
					mFinished = true;
					onModifierFinished(pItem);
				} else {
					mModifier.reset();
					if (step <= 0) {
						break;
					}
				}
			} else if (step <= 0) {
				break;
			}
		}
		mSecondsElapsed += used;
		return used;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final IEntity pItem) {
	}

	@Override
	public void reset() {
		super.reset();
		mLoop = 0;
		mModifier.reset();
	}
}
