package com.tellevan.strategylibrary.gfx;

import java.util.List;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.Ui.UiUnit.UiUnitMultiTiled;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Callout drawn over a factory showing the unit type it builds and a turns-left badge. Created
 * only from isNeedToShowProductionCallout, and its constructor attaches the sprites to the
 * waypoint layer at once.
 */
public class ProductionIndicator {
	
	private final Ui ui;

	private final HpIndicator hpIndicator;
	AnimatedSprite callout;
	AnimatedSprite calloutContent;
	AnimatedSprite turnsleft;
	
	/**
	 * These two record what the sprites currently show. updateImageIfNeeded compares against them
	 * to decide whether to rebuild.
	 */
	Integer currentSpriteUnitType;
	Integer currentTurnsLeftShowing;

	public ProductionIndicator(final HpIndicator hpIndicator, final UiUnit uiUnit, final Ui ui) {
		this.hpIndicator = hpIndicator;
		this.ui = ui;
		makeSprite(uiUnit);
	}
	
	/** null means not currently building, else type to build. */
	private Integer getCurrentBuildType(final UiUnit uiUnit) {
		// Null when the unit is not producing, which selects the lazy-factory texture.
		return uiUnit.unit.isProducingCurrently() ? uiUnit.unit.currentlyBuilding.getCreateUnitType() : null;
	}
	
	private TiledTextureRegion getProductionTexture(final UiUnit uiUnit, final Integer buildType) {
		final GameForm activity = hpIndicator.ui.getMf();	
		if (buildType == null) {
			return PreparedTextures.get(activity, activity
					.getTextureManager(), PreparedTextures.TEXTURE_INDICATOR_LAZY_FACTORY);
		} else {
			
			final Unit sampleUnitTypeBeingBuilt = UnitSamples.getSample(buildType);
			final UiUnitMultiTiled img = Ui.getImgData(sampleUnitTypeBeingBuilt);

			/** if not already a tiled, like a building would be, then we need to make a tiled from a bitmap */
			if (img == null) {
					// If the coloured bitmap cannot be loaded, the waypoint indicator texture is
					// shown instead, so the callout is never left without content.
					try {
						return BitmapHandler.getColoredImgTexture(activity.getTextureManager(),
								sampleUnitTypeBeingBuilt, uiUnit.unit.getPlayer().getColor());
					} catch (Exception e) {
						// couldn't load, use the waypoint indicator instead
						return PreparedTextures.get(activity, activity
								.getTextureManager(), PreparedTextures.TEXTURE_INDICATOR_WAYPOINT);
					} 
			} else {
					/** texture is already preloaded into PreparedTextures, just use it */
					return PreparedTextures.get(activity, activity
							.getTextureManager(), img.getBottomImagePart().getPreparedTextureID());
			} 
		}
	}
	
	private TiledTextureRegion getProductionTurnsLeftTexture(final GameForm activity, final UiUnit uiUnit) {
		final String preparedTextureStr;
		if (uiUnit.unit.isProducingCurrently()) {
			 // Side effect: this stores the value updateImageIfNeeded compares against, so it must
			 // run every time the sprites are rebuilt.
			 currentTurnsLeftShowing = uiUnit.unit.currentlyBuilding.getTurnsLeftRounded();
			 
			 // Only 1 to 9 have their own digit texture. For example, 3 gives
			 // "TEXTURE_TURNSLEFT3", while 0, negatives and 10 or more all give
			 // TEXTURE_TURNSLEFT_MORE.
			 if (currentTurnsLeftShowing > 0 && currentTurnsLeftShowing < 10) {
				 preparedTextureStr = "TEXTURE_TURNSLEFT" + currentTurnsLeftShowing;
			 } else {
				 preparedTextureStr = "TEXTURE_TURNSLEFT_MORE";
			 }
		} else {
			/** non-production .. */
			currentTurnsLeftShowing = null;
			preparedTextureStr = "TEXTURE_TURNSLEFT_MORE";
		} 
		return PreparedTextures.get(activity, activity
				.getTextureManager(), PreparedTextures.translateTextureIDString(preparedTextureStr));
	}

	/** 
	 * Only showing actual production callout if the unit is a finished factory
	 * of the current player (or of anyone when DEV_DEBUG or AI debug is asked),
	 * that the observing player sees (fog of war),
	 * AND either it is a lazy factory,
	 * 		OR  it is building and the production indicator is needed with a factory in highlight.
	 * 
	 * */
	public static boolean isNeedToShowProductionCallout(final UiUnit uiUnit, final HpIndicator hpIndicator) {
		
		final Ui ui = hpIndicator.ui;
		if (ui.isMapEditMode()) {
			return false;
		}
		final Unit unit = uiUnit.unit;
		boolean doShow = false;
		if (unit.isFactory()) {
			final boolean isGameRunningAndCurrentPlayerPlaying = ui.getGame().turnHandler.isCurrentObservingPlayerPlaying() 
					&& ui.getGame().turnHandler.currentPlayer == unit.getPlayer();			
			final boolean isShowByUser = Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3();
			final boolean isShowable = !unit.isUnderConstruction && ui.isUnitHighlightShowableToCurrentUser(uiUnit) && (isShowByUser || isGameRunningAndCurrentPlayerPlaying);
			if (isShowable) {
				final boolean isLazy = unit.isLazyFactory(); 
				if (isLazy || unit.isCurrentlyBuilding()) {
					doShow = isLazy || (ui.isNeedProductionIndicator() && (ui.getHighLight().isHasFactoryInHighlight()) ) ? true : false;
					
					// Building the indicator here attaches its sprites, and it happens only once
					// per hpIndicator.
					if (doShow && hpIndicator.productionIndicator == null) {
						/** adding elements to layer now */
						hpIndicator.productionIndicator = new ProductionIndicator(hpIndicator, uiUnit, ui);
					}
				}
			}
		}
		return doShow;
	}

	/** Shows, updates and places the callout, or hides it. Callers hold the engine lock. */
	public static void updateProductionIndicatorInEngine(final HpIndicator hpIndicator, final boolean show) {
		final ProductionIndicator pi = hpIndicator.productionIndicator;
		if (pi == null) return;
		if (show) {
			pi.updateImageIfNeeded(hpIndicator.uiUnit);
			pi.setPosition();
		}
		pi.setVisible(show);
	}

	/** whether units producing or not changed, so we need to refresh the highlights for who is still producing,
	 * and we do a refresh for who is not.. */
	public static void refreshProductionHighlights(final GameForm activity) {
		final Player player = activity.game.turnHandler.getCurrentPlayer();
		/** Show for current player if not DEV_DEBUG and not user asked AI Debug, show for all players otherwise. */ 
		final Player playerToQueryFor = Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3() ? null : player;
		List<Unit> unitsPlayer = activity.game.mWorldMap.getAllPlayerUnits(playerToQueryFor, 3);
		for (final Unit eachUnit : unitsPlayer) {
			activity.ui.updateUiUnitStatusIndicators(eachUnit, null, false); // redraw ui indicator.. 
		}
		
	}
	
	private void makeSprite(final UiUnit uiUnit) {

		final Integer currentBuildType = getCurrentBuildType(uiUnit);
		final GameForm activity = hpIndicator.ui.getMf();
		final TiledTextureRegion textureProduction = getProductionTexture(uiUnit, currentBuildType);
		final TiledTextureRegion turnsleftTexture =  getProductionTurnsLeftTexture(activity, uiUnit);
		
		// A non-null calloutContent means a previous build exists. The old sprites are detached
		// first so a rebuild does not stack a second callout. On the first call from the
		// constructor all three are null.
		if (calloutContent != null) {
			uiUnit.sprites.detachIndicator(activity, callout);
			activity.detachAnything(calloutContent);
			activity.detachAnything(turnsleft);
		}
		
		callout = new AnimatedSprite(0, 0, 
				PreparedTextures.get(activity, activity
						.getTextureManager(), PreparedTextures.TEXTURE_INDICATOR_PRODUCTION_CALLOUT),
				activity.getVertexBufferObjectManager());

		callout.setAlpha((float) 0.6);
		callout.setCullingEnabled(true);
		
		/** tile-size or not matters since we want to scale it to fit in callout, we don't intend to put it in real tiles */
		if (textureProduction.getWidth() >= Defines.MAP_TILE_PIXELS) {
			/** is already at tile size */
			makeSpriteTileSizedProduction(activity, textureProduction);
		} else {
			// For example, with a 64 px tile and a 32x24 texture, maxDim is 32 and scale is
			// 64/32*0.6 = 1.2. The drawn size is then 38.4x28.8, and the position offsets use this
			// scaled size.
			makeSpriteNonTileSizedProduction(activity, textureProduction);
		}
		
		// Badge near the bottom-right of the callout. For example, with a 64-wide callout and a
		// 16-wide badge, x = 64 - 19.2 = 44.8.
		turnsleft = new AnimatedSprite(
				callout.getWidth() - turnsleftTexture.getWidth() * 1.2f, 
				callout.getHeight() - turnsleftTexture.getHeight() * 1.5f,
				turnsleftTexture, 
				activity.getVertexBufferObjectManager());
		/** no visual turnsleft indicator when not producing */
		turnsleft.setVisible(currentBuildType != null);
			
		// Recorded only after the sprites exist, so a failure above leaves the old value and the
		// next update retries.
		currentSpriteUnitType = currentBuildType;
		attachIndicators();
		setPosition();
	}

	/** 
	 * A small unit is being built (factory), so scale its texture to fit
	 * centered in the callout.
	 * 
	 * */
	private void makeSpriteNonTileSizedProduction(final GameForm activity, final TiledTextureRegion textureProduction) {
		final float maxDim = textureProduction.getWidth() > textureProduction.getHeight() 
				? textureProduction.getWidth() : textureProduction.getHeight();
		final float scaleFactor = ((float)Defines.MAP_TILE_PIXELS / maxDim) * 0.6f; 
		final float productionY = ( (callout.getHeight() / 2.0f) - (textureProduction.getHeight() * scaleFactor / 2.0f ) );
		final float productionX = ( (callout.getWidth() / 2.0f) - (textureProduction.getWidth() * scaleFactor / 2.0f ) );

		calloutContent  = new AnimatedSprite(productionX, productionY, 
				textureProduction, activity.getVertexBufferObjectManager());
		calloutContent.setScale(scaleFactor);
		calloutContent.setCullingEnabled(true);
	}

	/** 
	 * A tile-sized unit is being built (building), set it in-place in the callout */
	private void makeSpriteTileSizedProduction(final GameForm activity, final TiledTextureRegion textureProduction) {
		// Integer division: with 64 px tiles this gives 64/9 = 7, so the content is raised 7 px.
		calloutContent = new AnimatedSprite(0, Math.round(Defines.MAP_TILE_PIXELS / 9) * -1, 
				textureProduction, activity.getVertexBufferObjectManager());
		calloutContent.setScale(0.6f);
		calloutContent.setCullingEnabled(true);
	}

	/**
	 * Content and badge are children of the callout, so they move with it, and hiding the callout
	 * hides them too.
	 */
	public void attachIndicators() {
		ui.layerWayPoint.attachChild(callout);
		callout.attachChild(calloutContent);
		callout.attachChild(turnsleft);
	}

	public void destroy() {
		final GameForm activity = ui.getMf();
			activity.detachAnything(callout); /** remove holder and contents inside it */
	}
	
	/** whether visible or not */
	public void setPosition() {
		// Offset from the unit's bottom sprite by a third of a tile right and half a tile up. With
		// 64 px tiles that is +21 and -32.
		if (callout != null && hpIndicator.uiUnit != null && hpIndicator.uiUnit.sprites != null) {
			callout.setPosition(
				hpIndicator.uiUnit.sprites.getBottomSprite().getX()
				+ Math.round(Defines.MAP_TILE_PIXELS / 3),
				
				hpIndicator.uiUnit.sprites.getBottomSprite().getY()
				+ Math.round(Defines.MAP_TILE_PIXELS / 2)* -1);
		}
	
	}

	/**
	 * Shows or hides the callout together with its contents.
	 * */
	public void setVisible(final boolean visible) {
		callout.setVisible(visible);
	}

	/** 
	 * Rebuilds the callout sprites when the unit type being built or the turns left changed.
	 * 
	 * */
	public void updateImageIfNeeded(final UiUnit uiUnit) {
		final Integer currentBuildType = getCurrentBuildType(uiUnit);
		// Rebuild when the build type changes, including to or from null. Turns left count only
		// while building; when idle, the stored turns value is ignored.
		if (! ZTSPacket.nullSafeEquals(currentBuildType, this.currentSpriteUnitType) 

			// do same with 	'currentTurnsLeftShowing', and also null check consistency..
				|| (currentBuildType != null && ! ZTSPacket.nullSafeEquals(
						uiUnit.unit.currentlyBuilding.getTurnsLeftRounded(),
						this.currentTurnsLeftShowing))

			) {
			
			makeSprite(uiUnit);
			

		}
		
	}
	
}
