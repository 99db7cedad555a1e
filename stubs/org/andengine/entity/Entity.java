// Stand-in for AndEngine (outside game engine, not available here): the plain scene-tree node. It keeps
// children, position, scale, rotation, colour, visibility, tag and user data, and on each update runs its
// entity modifiers, its update handlers and then its children. Nothing is drawn.
package org.andengine.entity;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Entity implements IEntity {
	private static final Comparator<IEntity> Z_INDEX_ORDER = new Comparator<IEntity>() {
		@Override
		public int compare(final IEntity pA, final IEntity pB) {
			return Integer.compare(pA.getZIndex(), pB.getZIndex());
		}
	};

	protected float mX, mY;
	protected float mScaleX = 1, mScaleY = 1, mScaleCenterX, mScaleCenterY;
	protected float mRotation, mRotationCenterX, mRotationCenterY;
	protected final Color mColor = new Color(1, 1, 1, 1);
	protected boolean mVisible = true, mCullingEnabled, mIgnoreUpdate, mDisposed;
	protected int mZIndex, mTag = -1;
	protected Object mUserData;
	protected IEntity mParent;
	protected final ArrayList<IEntity> mChildren = new ArrayList<IEntity>();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<IEntityModifier> mEntityModifiers = new ArrayList<IEntityModifier>();

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		mX = pX;
		mY = pY;
	}

	// tree
	@Override public IEntity getParent() { return mParent; }
	@Override public void setParent(final IEntity pEntity) { mParent = pEntity; }
	@Override public boolean hasParent() { return mParent != null; }

	@Override
	public void attachChild(final IEntity pEntity) {
		if (pEntity.hasParent()) {
			throw new IllegalStateException("pEntity '" + pEntity + "' already has a parent: '" + pEntity.getParent() + "'");
		}
		synchronized (mChildren) {
			mChildren.add(pEntity);
		}
		pEntity.setParent(this);
	}

	@Override
	public boolean detachChild(final IEntity pEntity) {
		final boolean removed;
		synchronized (mChildren) {
			removed = mChildren.remove(pEntity);
		}
		if (removed) {
			pEntity.setParent(null);
		}
		return removed;
	}

	@Override
	public boolean detachSelf() {
		return mParent != null && mParent.detachChild(this);
	}

	@Override
	public void detachChildren() {
		for (final IEntity child : getChildren()) {
			detachChild(child);
		}
	}

	/** A copy of the children, back to front. */
	public ArrayList<IEntity> getChildren() {
		synchronized (mChildren) {
			return new ArrayList<IEntity>(mChildren);
		}
	}

	@Override public int getChildCount() { return mChildren.size(); }
	@Override public IEntity getChildByIndex(final int pIndex) { return mChildren.get(pIndex); }

	/** Stable sort of the children by z-index (lower first, so drawn and touched further back). */
	@Override
	public void sortChildren() {
		synchronized (mChildren) {
			Collections.sort(mChildren, Z_INDEX_ORDER);
		}
	}

	// state
	@Override public float getX() { return mX; }
	@Override public float getY() { return mY; }
	@Override public void setX(final float pX) { mX = pX; }
	@Override public void setY(final float pY) { mY = pY; }

	@Override
	public void setPosition(final float pX, final float pY) {
		mX = pX;
		mY = pY;
	}

	@Override public boolean isVisible() { return mVisible; }
	@Override public void setVisible(final boolean pVisible) { mVisible = pVisible; }
	@Override public boolean isCullingEnabled() { return mCullingEnabled; }
	@Override public void setCullingEnabled(final boolean pCullingEnabled) { mCullingEnabled = pCullingEnabled; }
	public boolean isIgnoreUpdate() { return mIgnoreUpdate; }
	public void setIgnoreUpdate(final boolean pIgnoreUpdate) { mIgnoreUpdate = pIgnoreUpdate; }
	@Override public int getZIndex() { return mZIndex; }
	@Override public void setZIndex(final int pZIndex) { mZIndex = pZIndex; }
	@Override public int getTag() { return mTag; }
	@Override public void setTag(final int pTag) { mTag = pTag; }
	@Override public Object getUserData() { return mUserData; }
	@Override public void setUserData(final Object pUserData) { mUserData = pUserData; }

	@Override public float getScaleX() { return mScaleX; }
	@Override public float getScaleY() { return mScaleY; }
	@Override public void setScale(final float pScale) { mScaleX = pScale; mScaleY = pScale; }
	@Override public void setScale(final float pScaleX, final float pScaleY) { mScaleX = pScaleX; mScaleY = pScaleY; }
	@Override public void setScaleCenter(final float pX, final float pY) { mScaleCenterX = pX; mScaleCenterY = pY; }
	@Override public float getRotation() { return mRotation; }
	@Override public void setRotation(final float pRotation) { mRotation = pRotation; }
	@Override public void setRotationCenter(final float pX, final float pY) { mRotationCenterX = pX; mRotationCenterY = pY; }

	@Override public float getAlpha() { return mColor.getAlpha(); }
	@Override public void setAlpha(final float pAlpha) { mColor.setAlpha(pAlpha); }
	@Override public Color getColor() { return mColor; }
	public float getRed() { return mColor.getRed(); }
	public float getGreen() { return mColor.getGreen(); }
	public float getBlue() { return mColor.getBlue(); }
	@Override public void setColor(final Color pColor) { mColor.set(pColor.getRed(), pColor.getGreen(), pColor.getBlue(), pColor.getAlpha()); }
	@Override public void setColor(final float pRed, final float pGreen, final float pBlue) { mColor.set(pRed, pGreen, pBlue, mColor.getAlpha()); }
	@Override public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) { mColor.set(pRed, pGreen, pBlue, pAlpha); }

	// updates
	@Override
	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.add(pUpdateHandler);
		}
	}

	@Override
	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (mUpdateHandlers) {
			return mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	@Override
	public void clearUpdateHandlers() {
		synchronized (mUpdateHandlers) {
			mUpdateHandlers.clear();
		}
	}

	@Override
	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		synchronized (mEntityModifiers) {
			mEntityModifiers.add(pEntityModifier);
		}
	}

	@Override
	public boolean unregisterEntityModifier(final IEntityModifier pEntityModifier) {
		synchronized (mEntityModifiers) {
			return mEntityModifiers.remove(pEntityModifier);
		}
	}

	@Override
	public void clearEntityModifiers() {
		synchronized (mEntityModifiers) {
			mEntityModifiers.clear();
		}
	}

	public int getEntityModifierCount() {
		return mEntityModifiers.size();
	}

	@Override
	public final void onUpdate(final float pSecondsElapsed) {
		if (!mIgnoreUpdate) {
			onManagedUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
		mVisible = true;
		mCullingEnabled = false;
		mIgnoreUpdate = false;
		mX = mY = mRotation = 0;
		mScaleX = mScaleY = 1;
		mColor.set(1, 1, 1, 1);
		synchronized (mEntityModifiers) {
			for (final IEntityModifier modifier : mEntityModifiers) {
				modifier.reset();
			}
		}
		for (final IEntity child : getChildren()) {
			child.reset();
		}
	}

	/** Runs the entity modifiers (dropping finished ones), then the update handlers, then the children. */
	protected void onManagedUpdate(final float pSecondsElapsed) {
		final ArrayList<IEntityModifier> modifiers;
		synchronized (mEntityModifiers) {
			modifiers = new ArrayList<IEntityModifier>(mEntityModifiers);
		}
		for (final IEntityModifier modifier : modifiers) {
			modifier.onUpdate(pSecondsElapsed, this);
			if (modifier.isFinished() && modifier.isAutoUnregisterWhenFinished()) {
				unregisterEntityModifier(modifier);
			}
		}
		final ArrayList<IUpdateHandler> handlers;
		synchronized (mUpdateHandlers) {
			handlers = new ArrayList<IUpdateHandler>(mUpdateHandlers);
		}
		for (final IUpdateHandler handler : handlers) {
			handler.onUpdate(pSecondsElapsed);
		}
		for (final IEntity child : getChildren()) {
			child.onUpdate(pSecondsElapsed);
		}
	}

	/** GL drawing in the real engine; the stand-in draws nothing. */
	protected void draw(final GLState pGLState, final Camera pCamera) {
	}

	// coordinates: scale about the scale centre, rotate about the rotation centre, then translate
	public Transformation getLocalToParentTransformation() {
		final Transformation t = new Transformation();
		if (mScaleX != 1 || mScaleY != 1) {
			t.postTranslate(-mScaleCenterX, -mScaleCenterY).postScale(mScaleX, mScaleY).postTranslate(mScaleCenterX, mScaleCenterY);
		}
		if (mRotation != 0) {
			t.postTranslate(-mRotationCenterX, -mRotationCenterY).postRotate(mRotation).postTranslate(mRotationCenterX, mRotationCenterY);
		}
		return t.postTranslate(mX, mY);
	}

	@Override
	public Transformation getLocalToSceneTransformation() {
		final Transformation t = getLocalToParentTransformation();
		return mParent == null ? t : t.postConcat(mParent.getLocalToSceneTransformation());
	}

	@Override
	public Transformation getSceneToLocalTransformation() {
		return getLocalToSceneTransformation().invert();
	}

	/**
	 * This method and convertSceneToLocalCoordinates return a new array on each call; AndEngine's
	 * two-argument versions fill and return one shared static array per direction, which the next
	 * call overwrites.
	 */
	@Override
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY) {
		final float[] xy = {pX, pY};
		getLocalToSceneTransformation().transform(xy);
		return xy;
	}

	@Override
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final float[] xy = {pX, pY};
		getSceneToLocalTransformation().transform(xy);
		return xy;
	}

	@Override public boolean isDisposed() { return mDisposed; }
	@Override public void dispose() { mDisposed = true; }

	@Override
	public String toString() {
		Class<?> type = getClass();
		while (type.isAnonymousClass()) {
			type = type.getSuperclass();
		}
		return type.getSimpleName() + "(" + mX + "," + mY + ")";
	}
}
