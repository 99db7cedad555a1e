/*
 * Manages the overlay sprites drawn over one unit: an HP bar with a grey background, waypoint and
 * stand-ground stance markers, the production and waypoint-direction helpers, and effect and aura
 * indicators. The constructor builds the HP rectangles, runs update once, then attaches the bar
 * for attackable units. update gets colour and width from Ui, changes the scene under the engine
 * lock, and afterwards lets Ui refresh effect indicators. updateIndicators and
 * updateUiUnitAuraIndicator swap sprites between a per-effect texture and a shared multi-effect
 * texture, and detach the sprite when no indicator effect remains.
 */
package com.tellevan.strategylibrary.gfx;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.gui.GuiTools;
import com.tellevan.strategylibrary.unit.EffectManager;

import org.andengine.engine.Engine;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class HpIndicator {
	final Ui ui;
	public SparseArrayToGson<AnimatedSprite> effectIndicators;
	/**
	 * Holds the texture key of the shown aura sprite: an effect def ID, -1 for the shared
	 * multi-aura sprite, or null when no aura sprite is attached.
	 */
	Integer auraIndicatorIsForDEfID;
	AnimatedSprite auraIndicator;
	ProductionIndicator productionIndicator;
	WaypointDirection waypointDirection;
	Rectangle hpShape;
	Rectangle hpShapeBg;
	StanceIndicator stanceIndicator;
	int percent;
	Ui.UiUnit uiUnit;

	public class StanceIndicator {
		AnimatedSprite wpIndicator;
		AnimatedSprite standGroundIndicator;
		private boolean indicatorsAreAttached = false;
		Ui.UiUnit uiUnit;
		public StanceIndicator(Ui.UiUnit uiUnit) {
			this.uiUnit = uiUnit;
		}
		/**
		 * A stance other than the three checked here leaves both markers as they were.
		 */
		public void showProperStanceIndicator() {
			if (uiUnit.unit.isStance(Unit.EUnitStance.NORMAL)) {
				getWpIndicator().setVisible(false);
				getStandGroundIndicator().setVisible(false);
			} else if (uiUnit.unit.isStance(Unit.EUnitStance.WAYPOINT_GO)) {
				getWpIndicator().setVisible(true);
				getStandGroundIndicator().setVisible(false);
			} else if (uiUnit.unit.isStance(Unit.EUnitStance.STAND_GROUND)) {
				getWpIndicator().setVisible(false);
				getStandGroundIndicator().setVisible(true);
			}
		}
		/**
		 * Both markers are built on first request with culling on; the first update already
		 * requests them through attachIndicators.
		 */
		public AnimatedSprite getWpIndicator() {
			if (wpIndicator == null) {
				wpIndicator = new AnimatedSprite(0, 0, PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), PreparedTextures.TEXTURE_INDICATOR_WAYPOINT), ui.getMf().getVertexBufferObjectManager());				
				wpIndicator.setCullingEnabled(true);				
			}
			return wpIndicator;			
		}
		public AnimatedSprite getStandGroundIndicator() {
			if (standGroundIndicator == null) {
				GameForm mf = ui.getMf();
				standGroundIndicator = new AnimatedSprite(0, 0, PreparedTextures.get(mf, mf.getTextureManager(), PreparedTextures.translateTextureIDString("TEXTURE_STANCE_INDICATOR_STAND_GROUND")), mf.getVertexBufferObjectManager());								
				standGroundIndicator.setCullingEnabled(true);
			}
			return standGroundIndicator;
		}
		/**
		 * Called only from update while the engine lock is held. The markers are attached once;
		 * later calls only switch their visibility.
		 */
		private void updateStanceInEngineLock() {
			attachIndicators();
			showProperStanceIndicator();
		}
		public void attachIndicators() {
			if (!indicatorsAreAttached) {
				uiUnit.sprites.attachIndicatorZorderedToBottom(getWpIndicator());
				uiUnit.sprites.attachIndicatorZorderedToBottom(getStandGroundIndicator());
				indicatorsAreAttached = true;
			}
		}		
	}
	
	public HpIndicator(Ui ui, Ui.UiUnit uiUnit, int percent) {
		this.ui = ui;
		this.percent = percent;		
		this.uiUnit = uiUnit;
		// The stance indicator must exist before update runs below, because update calls into it.
		if (stanceIndicator == null) {
			stanceIndicator = new StanceIndicator(uiUnit);
		}
		initHpObjects();
		update(percent);
		// Inattackable units still get stance, production and effect handling from update, but
		// their HP bar and background are never attached.
		if (!uiUnit.unit.isInattackable()) {
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			try {
				uiUnit.sprites.attachIndicator(hpShapeBg);
				uiUnit.sprites.attachIndicator(hpShape);		
			} finally {
				engineLock.unlock();
			}			
		}
	}
	
	/**
	 * Runs after update has released the engine lock. It asks Ui to rebuild indicators only when
	 * none are held yet and some weapon effect has an indicator texture ID above zero; the first
	 * such effect is enough. A missing effect definition throws.
	 */
	private void updateEffectIndicator() {
		if (effectIndicators == null || effectIndicators.size()==0) {
			if (uiUnit.unit.weaponEffectAffects != null) {
				for (Unit.EffectAffect effectAffect:uiUnit.unit.weaponEffectAffects) {
					Const.EffectDef effectDef = effectAffect.getEffectDef();
					if (effectDef == null) throw new RuntimeException("Effect not found:" + effectAffect.getEffectDefID() + "(wrong app version?)");
					if (effectDef.getIndicatorTextureID() > 0) {
						ui.updateUiUnitEffectIndicator(uiUnit.unit);
						break;
					}
				}
			}
		}
	}
	/**
	 * The caller holds the engine lock. When Ui reports a size of 0, the bar and its grey
	 * background are hidden together.
	 */
	private void updateHpIndicatorInEngine(Ui.HpPercentIndicatorColoringAndSize pc) {
		hpShape.setWidth(pc.getSize());
		hpShape.setVisible(pc.getSize() != 0);
		hpShapeBg.setVisible(pc.getSize() != 0);
	}
	public ProductionIndicator getProductionIndicator() {
		return productionIndicator;
	}
	public WaypointDirection getWaypointDirection() {
		if (waypointDirection == null) {
			waypointDirection = new WaypointDirection();
		}
		return waypointDirection;
	}
	
	public void initHpObjects() {
		// The bar starts one tile wide and the background 1/2.7 of a tile: a 64 px tile gives 64
		// and round(23.7) = 24. The constructor's update call then sets the bar width from Ui.
		hpShape = new Rectangle(Defines.INDICATOR_LPAD, 0, Ui.getScreenTileWidth(), Defines.INDICATOR_HEIGHT, ui.getMf().getVertexBufferObjectManager());
		hpShapeBg = new Rectangle(Defines.INDICATOR_LPAD, 0, Math.round((double)Ui.getScreenTileWidth() / 2.7), Defines.INDICATOR_HEIGHT, ui.getMf().getVertexBufferObjectManager());
		hpShapeBg.setColor(0.5f,0.5f, 0.5f, 0.75f);
	}

	public void update() {
		update(uiUnit.unit.getHpPercentStatus());
	}
	
	/**
	 * Colour is set before taking the lock, and geometry and attachments inside it. The waypoint
	 * line shows only when a production callout is needed and the highlight contains a factory.
	 */
	public void update(int percent) {
		Ui.HpPercentIndicatorColoringAndSize hpPercentIndicatorColoringAndSize = Ui.getHpPercentIndicatorColoringAndSize(uiUnit.unit, percent);
		hpShape.setColor(hpPercentIndicatorColoringAndSize.getColor());
		boolean needIndicatorsToRefresh = ProductionIndicator.isNeedToShowProductionCallout(uiUnit, this);

		Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
		engineLock.lock();
		try {
			updateHpIndicatorInEngine(hpPercentIndicatorColoringAndSize);
			stanceIndicator.updateStanceInEngineLock();
			ProductionIndicator.updateProductionIndicatorInEngine(this, needIndicatorsToRefresh);
			ui.showHideWaypointLine(uiUnit.unit, ui.getMf(), needIndicatorsToRefresh && ui.getHighLight().isHasFactoryInHighlight() );
		} finally {
			engineLock.unlock();
		}
		updateEffectIndicator();
	}
	/**
	 * Works on targetUiUnit.spriteHp, not on this object's fields. Trace: a unit with one
	 * indicator effect, ID 7, and an empty map gets sprite 7. When a second indicator effect
	 * appears, sprite 7 is dropped and the shared key-0 sprite is added. When no indicator effect
	 * remains, the first entry is detached and nothing is added.
	 */
	public void updateIndicators(Unit unit, Ui.UiUnit targetUiUnit) {
		boolean hasMulti = EffectManager.hasMultiEffectThatHasIndicator(unit, false);
		Unit.EffectAffect effectAffect;
		boolean needToRecreate = false;
		boolean startBlinking = false;
		if (targetUiUnit.spriteHp.effectIndicators == null) {
			targetUiUnit.spriteHp.effectIndicators = new SparseArrayToGson<AnimatedSprite>();
		}		

		Integer setUniqueEffect = null;
		// key 0 holds the shared indicator shown for multiple effects
		boolean hasSingleEffect = targetUiUnit.spriteHp.effectIndicators.size() != 0 && targetUiUnit.spriteHp.effectIndicators.get(0) != null;
		if (!hasMulti) {
			effectAffect = EffectManager.hasEffectThatHasIndicator(unit, false);
			if (effectAffect != null) {
				// Blinking is set only for a single effect that has one turn left.
				if (effectAffect.turnsLeft == 1) startBlinking = true;
				needToRecreate = hasSingleEffect;
				if (targetUiUnit.spriteHp.effectIndicators.get(effectAffect.getEffectDefID()) == null) {
					setUniqueEffect = effectAffect.getEffectDefID();
					needToRecreate = true;
				}
			} else {
				needToRecreate = true;
			}

		} else {
			if (!hasSingleEffect) {
				setUniqueEffect = 0;
				needToRecreate = true;
			}
		}
		// Only the first entry is removed. A new entry is appended only when setUniqueEffect is
		// set, which always comes with needToRecreate.
		if (needToRecreate && targetUiUnit.spriteHp.effectIndicators.size() > 0) {
			AnimatedSprite animatedSprite = targetUiUnit.spriteHp.effectIndicators.valueAt(0);
			int effectID = targetUiUnit.spriteHp.effectIndicators.keyAt(0);
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			try {
				targetUiUnit.sprites.detachIndicator(ui.getMf(), animatedSprite);
				targetUiUnit.spriteHp.effectIndicators.remove(effectID);
			} finally {
				engineLock.unlock();
			}			
		}
		
		if (setUniqueEffect != null) {
			// Const.effectDefs must hold an entry for key 0, which supplies the shared texture.
			int indicatorTextureID = Const.effectDefs.get(setUniqueEffect).getIndicatorTextureID();
			AnimatedSprite effectIndicator = new AnimatedSprite(0, 0, PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), indicatorTextureID), ui.getMf().getVertexBufferObjectManager());
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			try {
				effectIndicator.setCullingEnabled(true);
				// Textures with a single tile stay static.
				if (effectIndicator.getTileCount() > 1) {
					PreparedSprites.animateSpriteOfTexture(effectIndicator, indicatorTextureID, Defines.ANIMATION_SPEED_INDICATORS);
				}
				targetUiUnit.spriteHp.effectIndicators.append(setUniqueEffect, effectIndicator);
				targetUiUnit.sprites.attachIndicator(effectIndicator);
			} finally {
				engineLock.unlock();
			}			
		}
	
		//update blinking and alpha
		if (targetUiUnit.spriteHp.effectIndicators.size() > 0) {
			int firstEffectID = targetUiUnit.spriteHp.effectIndicators.keyAt(0);
			AnimatedSprite firstIndicator = targetUiUnit.spriteHp.effectIndicators.get(firstEffectID);
			// The shared key-0 sprite never blinks. Every sprite that is not blinking has its
			// alpha reset to 1.
			if (startBlinking && firstEffectID != 0) {
				GuiTools.startIndicatorBlinking(firstIndicator, 1.0f);
			} else {
				GuiTools.stopIndicatorBlinking(firstIndicator);
				firstIndicator.setAlpha(1.0f);
			}			
		}
		
		// The aura sprite is refreshed each time the effect indicators are.
		targetUiUnit.spriteHp.updateUiUnitAuraIndicator(unit, targetUiUnit);
	}

	/**
	 * Uses the same scheme for a single aura sprite. If aura 5 is shown and the unit now has aura
	 * 9, sprite 5 is stopped and detached, both fields are cleared, and sprite 9 is built and
	 * attached. Several auras bring in the shared -1 sprite, and no aura only removes.
	 */
	public void updateUiUnitAuraIndicator(Unit unit, Ui.UiUnit targetUiUnit) {
		boolean hasMulti = EffectManager.hasMultiEffectThatHasIndicator(unit, true);
		boolean needToRecreate = false;
		Integer setUniqueAura = null;
		// -1 marks the shared indicator shown for multiple auras
		boolean showsMultiAura;
		if (targetUiUnit.spriteHp.auraIndicatorIsForDEfID != null && targetUiUnit.spriteHp.auraIndicatorIsForDEfID == -1) {
			showsMultiAura = true;
		} else {
			showsMultiAura = false;
		}
		if (!hasMulti) {
			Unit.EffectAffect effectAffect = EffectManager.hasEffectThatHasIndicator(unit, true);
			if (effectAffect != null ) {
				needToRecreate = showsMultiAura;
				// The Integer is unboxed here, so IDs compare by value.
				if (targetUiUnit.spriteHp.auraIndicatorIsForDEfID == null || targetUiUnit.spriteHp.auraIndicatorIsForDEfID != effectAffect.getEffectDefID()) {
					setUniqueAura = effectAffect.getEffectDefID();
					needToRecreate = true;
				}
			} else {
				needToRecreate = true;
			}
		} else {
			if (!showsMultiAura) {
				setUniqueAura = -1;
				needToRecreate = true;
			}
		}
		// The animation is stopped before detaching, and the fields are cleared after the lock is
		// released.
		if (needToRecreate && targetUiUnit.spriteHp.auraIndicator != null) {
			AnimatedSprite animatedSprite = targetUiUnit.spriteHp.auraIndicator;
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			try {
				if (animatedSprite.isAnimationRunning()) {
					animatedSprite.stopAnimation();
				}
				targetUiUnit.sprites.detachIndicator(ui.getMf(), animatedSprite);
			} finally {
				engineLock.unlock();
			}						
			targetUiUnit.spriteHp.auraIndicator = null;
			targetUiUnit.spriteHp.auraIndicatorIsForDEfID = null;
		}
		if (setUniqueAura != null) {
			// Const.effectDefs must hold an entry for -1 when the shared aura texture is needed.
			int textureID = Const.effectDefs.get(setUniqueAura).getIndicatorTextureID();
			TiledTextureRegion textureRegion = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), textureID);
			AnimatedSprite animatedSprite = new AnimatedSprite(0, 0, textureRegion, ui.getMf().getVertexBufferObjectManager());
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			try {
				animatedSprite.setCullingEnabled(true);
				if (animatedSprite.getTileCount() > 1) {
					PreparedSprites.animateSpriteOfTexture(animatedSprite, textureID, Defines.ANIMATION_SPEED_INDICATORS);			
				}
				targetUiUnit.spriteHp.auraIndicatorIsForDEfID = setUniqueAura;
				targetUiUnit.spriteHp.auraIndicator = animatedSprite;
				targetUiUnit.sprites.attachIndicator(animatedSprite);				
			} finally {
				engineLock.unlock();
			}			
		}		
	}
}
