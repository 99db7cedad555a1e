/*
 * Shows a touchable marker on the tile the player picked as a waypoint, along with the path the
 * highlighted unit would take, and sets the waypoint when the marker is tapped.
 * showWayPointToConfirm creates the sprite on first use, moves it, registers it as a touch area
 * and stores the tile in its user data. The touch handler reads that tile back to set the
 * waypoint. Hiding also unregisters the touch area, so a hidden marker cannot be tapped.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

import org.andengine.engine.Engine;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class WaypointToConfirm {
	GameForm gameForm;
	public AnimatedSprite spriteToConfirm;
	public AnimatedSprite buttonToCancel;
	
	public static final boolean NEED_CANCEL_BUTTON = false;
	
	public WaypointToConfirm (GameForm gameForm) {
		this.gameForm = gameForm;
	}
	public void hideWayPointToConfirm() {
		if (spriteToConfirm != null) {
			Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
			engineLock.lock();
			
			unregisterTouchAreas();
			spriteToConfirm.setVisible(false);

			engineLock.unlock();
		}
	}
	
	
	public void makeCancelButtonSprite(GameForm form){
	}
	
	public void makeWaypointToConfirmSprite(final GameForm aGameForm){
		int textureId = PreparedTextures.translateTextureIDString("TEXTURE_WAYPOINT_TO_CONFIRM");
		TiledTextureRegion textureTile = PreparedTextures.get(aGameForm,aGameForm.getTextureManager(), textureId);
		
		spriteToConfirm = new AnimatedSprite(Ui.toScene(1), Ui.toScene(1), textureTile, aGameForm.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
                    final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				
				// Acts only on release, but returning true consumes every touch on the marker,
				// including down and move.
				if(pSceneTouchEvent.isActionUp()) {									
		           if(spriteToConfirm.isVisible()) {// Only if it's still showing
		        	   	WorldMap.TileLocation waypointScreenLocation  = (WorldMap.TileLocation) spriteToConfirm.getUserData();

		                // The marker is hidden and unregistered before the waypoint is set; then
		                // the highlight and path are cleared and the placed waypoint is drawn.
		                hideWayPointToConfirm();	

		                aGameForm.ui.waypointManager.setWaypoint(waypointScreenLocation.row, waypointScreenLocation.column, null);		                							
		                aGameForm.ui.highLight.hideHighlight();
		    			aGameForm.ui.highLightPath.hidePath();
		                aGameForm.ui.showWayPoint(waypointScreenLocation);
		           }
	            }
				return true;
           }
        };
		
		PreparedSprites.animateSpriteOfTexture(spriteToConfirm, textureId, 30/*noSmallerThanFPS*/);
		spriteToConfirm.setCullingEnabled(true);
		aGameForm.ui.layerWayPoint.attachChild(spriteToConfirm);
		spriteToConfirm.setVisible(false);
	}

	public void refreshSprite(int rowFromTile,int columnFromTile) {

		if(spriteToConfirm == null){
			makeWaypointToConfirmSprite(gameForm);			
			makeCancelButtonSprite(gameForm);
		}

		Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
		engineLock.lock();

		if(spriteToConfirm.isVisible()){// already showing: touch area is registered again below
			unregisterTouchAreas();
		} else {
			spriteToConfirm.setVisible(true);
		}
		
		spriteToConfirm.setPosition(Ui.toScene(columnFromTile), Ui.toScene(rowFromTile));
		// Registered again on every refresh, after the unregister above when the marker was
		// visible, so the scene holds the area only once.
		registerTouchAreas();
		engineLock.unlock();
		// The tile stored here is the one the touch handler passes to setWaypoint.
		spriteToConfirm.setUserData(new WorldMap.TileLocation(rowFromTile,columnFromTile));
	}
	
	public void registerTouchAreas(){
			gameForm.scene.registerTouchArea(spriteToConfirm);
	}
	
	/**
	 * The old path is always cleared, and a new one is drawn only when getHighlightedOnlyUnit
	 * returns a unit.
	 */
	public void showPath(int rowFromTile, int columnFromTile){
		gameForm.ui.highLightPath.hidePath();
		if(gameForm.ui.getHighLight().isHighlightedAnyUnit()){
			Unit highLightedOnlyUnit = gameForm.ui.getHighLight().getHighlightedOnlyUnit();
			if(highLightedOnlyUnit != null){
				gameForm.ui.highLightPath.showPath((Ui.UiUnit) highLightedOnlyUnit.uiReference, rowFromTile, columnFromTile, false);
			}
		}
	}
	
	public void showWayPointToConfirm(int rowFromTile, int columnFromTile) {
		refreshSprite(rowFromTile,columnFromTile);		
		showPath(rowFromTile, columnFromTile);
	}
	
	public void unregisterTouchAreas(){
		gameForm.scene.unregisterTouchArea(spriteToConfirm);
	}

}
