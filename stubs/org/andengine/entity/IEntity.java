// Stand-in for AndEngine (outside game engine, not available here): a node of the scene tree.
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;

/**
 * This stub extends only IUpdateHandler, whereas AndEngine's IEntity also extends its drawable and
 * disposable interfaces, so here isDisposed and dispose are declared directly.
 */
public interface IEntity extends IUpdateHandler {
	IEntity getParent();
	void setParent(IEntity pEntity);
	boolean hasParent();
	void attachChild(IEntity pEntity);
	boolean detachChild(IEntity pEntity);
	boolean detachSelf();
	void detachChildren();
	int getChildCount();
	IEntity getChildByIndex(int pIndex);
	void sortChildren();

	float getX();
	float getY();
	void setX(float pX);
	void setY(float pY);
	void setPosition(float pX, float pY);
	boolean isVisible();
	void setVisible(boolean pVisible);
	boolean isCullingEnabled();
	void setCullingEnabled(boolean pCullingEnabled);
	int getZIndex();
	void setZIndex(int pZIndex);
	int getTag();
	void setTag(int pTag);
	Object getUserData();
	void setUserData(Object pUserData);

	float getScaleX();
	float getScaleY();
	void setScale(float pScale);
	void setScale(float pScaleX, float pScaleY);
	void setScaleCenter(float pScaleCenterX, float pScaleCenterY);
	float getRotation();
	void setRotation(float pRotation);
	void setRotationCenter(float pRotationCenterX, float pRotationCenterY);

	float getAlpha();
	void setAlpha(float pAlpha);
	Color getColor();
	void setColor(Color pColor);
	void setColor(float pRed, float pGreen, float pBlue);
	void setColor(float pRed, float pGreen, float pBlue, float pAlpha);

	void registerUpdateHandler(IUpdateHandler pUpdateHandler);
	boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler);
	void clearUpdateHandlers();
	void registerEntityModifier(IEntityModifier pEntityModifier);
	boolean unregisterEntityModifier(IEntityModifier pEntityModifier);
	void clearEntityModifiers();

	Transformation getLocalToSceneTransformation();
	Transformation getSceneToLocalTransformation();
	float[] convertLocalToSceneCoordinates(float pX, float pY);
	float[] convertSceneToLocalCoordinates(float pX, float pY);

	boolean isDisposed();
	void dispose();
}
