/*
 * Shows a progress circle around a map tile, and how full it is tells whether the selected unit
 * will reach its waypoint. The sprite is created on the first refresh and attached hidden to the
 * waypoint layer. Every later show or hide only changes its visibility, position and frame, and
 * does so while holding the engine lock.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;

import org.andengine.engine.Engine;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

// purpose is to display a circle which tells user if the selected unit will reach its waypoint, by filling to 1.0
public class WaypointEntry {
	GameForm gameForm;
	public WaypointEntry (GameForm gameForm)
	{
		this.gameForm = gameForm;
	}

	public AnimatedSprite spriteCircle;

	public void hideWaypointEntry() {
		if (spriteCircle != null) {
			Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
			engineLock.lock();
			spriteCircle.setVisible(false);
			engineLock.unlock();
		}
	}

	
	public void makeWaypointEntrySprite(GameForm form ){
		int textureId = PreparedTextures.translateTextureIDString("TEXTURE_WAYPOINT_ENTRY");
		TiledTextureRegion textureTile = PreparedTextures.get(form,form.getTextureManager(), textureId);			
		spriteCircle = new AnimatedSprite(Ui.toScene(1), Ui.toScene(1), textureTile, form.getVertexBufferObjectManager());
		spriteCircle.setCullingEnabled(true);
		// Three tiles wide, so that when placed one tile up and to the left of the target tile,
		// the circle is centred on it.
		spriteCircle.setSize(Ui.getScreenTileWidth()*3, Ui.getScreenTileWidth()*3);
		form.ui.layerWayPoint.attachChild(spriteCircle);	
		spriteCircle.setVisible(false);
	}


	public void refreshSprite(int rowFromTile, int columnFromTile, float percent) { // percent is clamped to 0..1, 1 makes circle full

		if(spriteCircle == null){
			makeWaypointEntrySprite(gameForm);			
		}
		if(percent > 1f) percent = 1f;
		if(percent < 0f) percent = 0f;

		Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
		engineLock.lock();
		spriteCircle.setVisible(true);
		spriteCircle.setPosition(Ui.toScene(columnFromTile-1), Ui.toScene(rowFromTile-1));
		// The clamped fraction picks the animation frame: with 11 tiles, 0.5 gives round(0.5*10) =
		// frame 5, and 1.0 gives the last, full frame.
		spriteCircle.setCurrentTileIndex(Math.round(percent*(spriteCircle.getTileCount()-1)));
		engineLock.unlock();
	}
	public void showWaypointEntryPercent(int rowFromTile, int columnFromTile,
			float percent) {
		refreshSprite(rowFromTile, columnFromTile, percent);
	}	
}
