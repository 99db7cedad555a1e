// Stand-in for AndEngine (outside game engine, not available here): base of the entity modifiers. It
// counts elapsed seconds up to its duration, calls onManagedInitialize/onManagedUpdate, and tells its
// listeners when it starts and when it finishes.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

import java.util.ArrayList;

public abstract class EntityModifier implements IEntityModifier {
	protected float mDuration, mSecondsElapsed;
	protected boolean mStarted, mFinished, mAutoUnregisterWhenFinished = true;
	private final ArrayList<IModifierListener<IEntity>> mListeners = new ArrayList<IModifierListener<IEntity>>();

	protected EntityModifier(final float pDuration, final IEntityModifierListener pListener) {
		mDuration = pDuration;
		if (pListener != null) {
			mListeners.add(pListener);
		}
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (mFinished) {
			return 0;
		}
		if (!mStarted) {
			mStarted = true;
			onManagedInitialize(pItem);
			onModifierStarted(pItem);
		}
		final float used = Math.min(pSecondsElapsed, mDuration - mSecondsElapsed);
		mSecondsElapsed += used;
		onManagedUpdate(used, pItem);
		if (mSecondsElapsed >= mDuration) {
			mSecondsElapsed = mDuration;
			mFinished = true;
			onModifierFinished(pItem);
		}
		return used;
	}

	protected void onManagedInitialize(final IEntity pItem) {
	}

	protected abstract void onManagedUpdate(float pSecondsElapsed, IEntity pItem);

	protected void onModifierStarted(final IEntity pItem) {
		for (final IModifierListener<IEntity> listener : new ArrayList<IModifierListener<IEntity>>(mListeners)) {
			listener.onModifierStarted(this, pItem);
		}
	}

	protected void onModifierFinished(final IEntity pItem) {
		for (final IModifierListener<IEntity> listener : new ArrayList<IModifierListener<IEntity>>(mListeners)) {
			listener.onModifierFinished(this, pItem);
		}
	}

	@Override
	public void reset() {
		mSecondsElapsed = 0;
		mStarted = false;
		mFinished = false;
	}

	@Override public boolean isFinished() { return mFinished; }
	@Override public float getDuration() { return mDuration; }
	@Override public float getSecondsElapsed() { return mSecondsElapsed; }
	@Override public boolean isAutoUnregisterWhenFinished() { return mAutoUnregisterWhenFinished; }
	@Override public void setAutoUnregisterWhenFinished(final boolean pAuto) { mAutoUnregisterWhenFinished = pAuto; }
	/**
	 * This stub adds a null listener too, which the start and finish loops would then call;
	 * AndEngine's addModifierListener skips a null listener and adds nothing.
	 */
	@Override public void addModifierListener(final IModifierListener<IEntity> pListener) { mListeners.add(pListener); }
	@Override public boolean removeModifierListener(final IModifierListener<IEntity> pListener) { return mListeners.remove(pListener); }
}
