/*
 * Draws a HUD button as a sprite attached to the HUD content entity, built from a
 * ButtonDefinition. When the definition has no background, the sprite uses the layout's empty
 * button texture, and the definition's texture becomes a child overlay scaled and padded to fit
 * inside it. Scene-graph changes are made under the engine lock. Showing the button registers it
 * as a HUD touch area and hiding it unregisters it; each button also adds itself to the Ui's
 * shared allHudButtons list.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.Entity;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class HudButton extends AnimatedSprite {

	private Ui ui;

	Entity hudContent;
	HUD hud;

	
	public AnimatedSprite overTexture;
	AnimatedSprite overText;

	public ButtonDefinition bd;
	public GameForm gameForm;
	
	
	VertexBufferObjectManager vertexBufferObjectManager;

	public boolean enablePress = true;

	float scaleSave;
	
	
	public HudButton(Ui ui, GameForm gameForm, ButtonDefinition bd) {
		this(ui, gameForm, bd.x, bd.y, bd.loadedTexture, gameForm.getVertexBufferObjectManager(),!bd.hasBackground, bd);
		this.gameForm = gameForm; // TODO REMOVE THIS... DONT KNOW WHY NECESSARY
	}
	

	public HudButton(Ui ui, GameForm gameForm, float x, float y,
			ITiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager vertexBufferObjectManager, boolean noBackground, ButtonDefinition bd) {
		
		// With noBackground the base sprite gets the layout's empty button texture, loaded on
		// first use, and pTiledTextureRegion is kept for the overlay set further down.
		super(x, y, noBackground ? gameForm.layoutManager.buttons.emptyButton.getTextureAndLoadIfNecessary(gameForm.getTextureManager(),null) : pTiledTextureRegion, vertexBufferObjectManager);

		this.ui = ui;
		this.hud = gameForm.hud;
		this.hudContent = gameForm.hudContent;
		this.vertexBufferObjectManager = vertexBufferObjectManager;
		
		
		this.bd = bd;
		this.gameForm = gameForm;

		// Scaling about the top-left corner keeps the button's position fixed at any scale.
		setScaleCenter(0f, 0f);

		float buttonScale = gameForm.layoutManager.buttons.buttonAlign.buttonScale;

		
		// A per-definition scale replaces the layout default only for buttons that have a
		// background.
		if (!noBackground && bd != null && bd.hasButtonScale())
		{
			buttonScale = bd.getButtonScale();
		}
		
		this.setScale(buttonScale);

		// Rest scale that the press animation starts from and returns to.
		scaleSave = buttonScale;
		
		// Make it at the end so it is above easybutton_basic.
		Engine.EngineLock e = ui.getMf().getEngineCustom().getEngineLock();
		e.lock();
		try {
			hudContent.attachChild(this);
		} finally {
			e.unlock();
		}
		
		if (noBackground)
		{
			setOverTexture(pTiledTextureRegion, bd);
		}
		// Goes through the overridden setVisible, which registers the button as a HUD touch area.
		this.setVisible(true);

		if (ui.allHudButtons == null) {
			ui.allHudButtons = new ArrayList<HudButton>();
		}

		ui.allHudButtons.add(this);
	}

	public void onHudButtonPressed(boolean isSelected, boolean isFromShopButton) {

		if (isFromShopButton)
			Sounds.playGlobalSound(gameForm, Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_SHOP_PRESS);
		else
			Sounds.playGlobalSound(gameForm, Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_PRESS);
		
		float w = getWidth();
		float h = getHeight();

		// Shrinks to 95 percent over 0.1 s, then grows back over 0.2 s; with scaleSave 1.0 that is
		// 1.0 to 0.95 to 1.0.
		ScaleModifier mod = new ScaleModifier(0.1f, scaleSave,
				scaleSave * 0.95f);

		ScaleModifier mod2 = new ScaleModifier(0.2f, scaleSave * 0.95f,
				scaleSave);

		registerEntityModifier(new SequenceEntityModifier(mod, mod2));

	}

	@Override
	public void setColor(float pRed, float pGreen, float pBlue) {
		
		if (overTexture != null)
			overTexture.setColor(pRed, pGreen, pBlue);

		super.setColor(pRed, pGreen, pBlue);
	}

	public void setOverText(String text) {
	}

	public void setOverTexture(ITiledTextureRegion pTiledTextureRegion, ButtonDefinition de) {
		
		if (overTexture == null) {
			

			overTexture = new AnimatedSprite(0, 0, pTiledTextureRegion, vertexBufferObjectManager);

			Engine.EngineLock e = ui.getMf().getEngineCustom().getEngineLock();
			e.lock();
			try {
				this.attachChild(overTexture);
			} finally {
				e.unlock();
			}
		} else {
			overTexture.setTextureRegion(pTiledTextureRegion);
		}

		// Margin of one eighth of the button height, rounded, left above and below the overlay.
		float tot = (float) Math.round(this.getHeight() / 8);
		
		//attached things get modified here, so must be done in gl thread
		Engine.EngineLock e = ui.getMf().getEngineCustom().getEngineLock();
		e.lock();
		try {

			overTexture.setScaleCenter(0, 0);
			// Fits the overlay height into the button height minus both margins: a 64-high button
			// gives tot 8 and 48 free, so a 96-high overlay with modifier 1 scales to 0.5.
			float overTextureScale = ui.getMf().layoutManager.buttons.buttonAlign.contentScaleModifier * (this.getHeight() - tot * 2)
					/ overTexture.getHeight()
					;
			
			
			int padd =  ui.getMf().layoutManager.buttons.buttonAlign.contentPadding;
			
			if (de != null)
			{
				if (de.hasContentScale())
					overTextureScale = de.getContentScale();
				if (de.hasContentPadding())
					padd = de.getContentPadding();
			}

			
			
			overTexture.setScale(overTextureScale);
			
			float x = padd ;
			float y = padd;
			
			// A tall overlay is shifted right by half its scaled extra height, centring it in a
			// square as wide as it is high: 96 by 64 at scale 0.5 moves it 8 right of the padding.
			if (overTexture.getHeight() > overTexture.getWidth())
				x += ((overTexture.getHeight() - overTexture.getWidth()) * overTextureScale / 2 );
			
			overTexture.setPosition(x, y);
			
			overTexture.setVisible(pTiledTextureRegion != null);
			
		} finally {
			e.unlock();
		}

	}

	@Override
	public void setVisible(boolean a) {
		super.setVisible(a);
		
		// ui is unset until the constructor assigns it, so earlier calls skip the touch-area
		// update.
		if (ui != null && ui.getMf() != null && ui.getMf().getEngine() != null) {
			
			Engine.EngineLock e = ui.getMf().getEngineCustom().getEngineLock();
			e.lock();
			try {
				if (a)
					// Display it.
				{
					// The contains checks keep the button registered at most once.
					if (!hud.getTouchAreas().contains(this))
						hud.registerTouchArea(this);
				} else {
					if (hud.getTouchAreas().contains(this))
						hud.unregisterTouchArea(this);
				}
			} finally {
				e.unlock();
			}
		}
	}

	public void unHookBeforeDestroy() {
	
		
		Engine.EngineLock e = ui.getMf().getEngineCustom().getEngineLock();
		e.lock();
		try {
			if (hud.getTouchAreas().contains(this))
				hud.unregisterTouchArea(this);
		} finally {
			e.unlock();
		}
		
		
		ui.getMf().detachAnything(this);
	}

}
