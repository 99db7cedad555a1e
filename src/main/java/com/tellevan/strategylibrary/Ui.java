/*
 * Draws the map and runs map actions on the game screen. One scene Entity per layer holds the
 * terrain tiles, the unit sprites (UiUnit), the selection, path and waypoint overlays, and the fog
 * of war. The class also updates the HUD labels and opens dialogs. The game rules call in through
 * IMapUiConnector whenever a unit, tile, visibility or score changes. A Unit and its UiUnit point
 * at each other through unit.uiReference, which getOrCreateUiUnit sets and destroyUiUnit clears.
 * Taps and the AI both end in postBasicTask or basicTaskExecution, which apply a move, attack,
 * heal, mend, spell or build to the map and then refresh the sprites involved.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Game.EAnimSkip;
import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.Unit.EIsUnitVisibile;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.settings.Settings;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gfx.HpIndicator;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;
import com.tellevan.strategylibrary.gui.hud.ImageDefinition;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.MasterTile;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.messaging.GameMessagesActivity;
import com.tellevan.strategylibrary.messaging.GameMessagesFragment;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.ui.WaypointManager;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.entity.text.Text;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.color.Color;

/**
 * The game screen's side of the map: the scene layers, the sprites of terrain tiles and units
 * (UiUnit), selection and path highlights, fog of war, HUD labels and messages. It is the map's
 * IMapUiConnector, so the game rules report every change here, and it executes the tasks posted by
 * the player's taps and by the AI.
 */
public class Ui implements IMapUiConnector {
	public static boolean IS_DEBUG_MINIMAL_TEXTURE_LOAD = false;
	/** false: every terrain tile is its own sprite (terrainTilePut); true: one sprite batch per tile type. */
	public static boolean IS_SPRITE_BATCH_TERRAIN = false;
	public static boolean IS_SPRITE_BATCH_TERRAIN_USE_MAP_SPRITEBATCH = true;
	/** Town centres can be selected like units (waypoints, multi-select). */
	public static boolean IS_TC_CLICKABLE = true;

	/**
	 * These are static, so every Ui instance shares them, and they are not loaded here. showPath
	 * and showWayPoint read imgArrow and imgWayPoint directly, so those must be set before a path
	 * or waypoint is drawn.
	 */
	public static TiledTextureRegion imgCrossHairs, imgHeal, imgConvert, imgBuild, imgMend, imgHUDNextTurn, imgHUDWaypoint,
			imgHUDShopCure, imgHUDShopIncinerate, imgHUDShopStrengthen, imgHUDShopStuffy, imgHUDShopClone, imgHUDShopConvert,
			imgHUDZoomIn, imgHUDZoomOut, imgHUDUnitInfo, imgHUDStandGround, imgHUDKillUnit, imgHUDNextHighlight, imgHUDMessages,
			hudTextCurrentActionBg, imgArrow, imgArrowHeal, imgArrowBurn, imgArrowSword, imgWayPoint;
	/**
	 * showSelection colours it for the selected unit's owner each time, through
	 * getTextureAndLoadIfNecessary.
	 */
	public static PreparedTextures.PreparedTextureHolder imgSelection;
	/**
	 * showAiIsPlaying picks one of the three by its option. initGlobalSprites creates no hourglass
	 * at all while imgHourGlass is null.
	 */
	public static TextureHolder imgHourGlass, imgHourGlassSave, imgHourGlassUpload;
	/** The default (non-cosmetic) unit definitions by unit type, loaded by LoadUnitDefinitions. */
	public static SparseArrayToGson<UiUnit.UnitDefinition> unitDefinitions;
	/** Report of a unit injection (modding), shown once by the main menu. */
	public static String unitInjectionResult;
	public static TileLocation lastSelectedWaypointLocation;

	/**
	 * Every method gets the game, scene, engine lock, HUD and texture manager through this.
	 */
	final GameForm gameForm;
	/**
	 * Copied once from gameForm in the constructor, so a later change to gameForm.adh is not seen
	 * here. isUserHaveShopItem answers shop queries from it.
	 */
	public AccountDataHandler adh;
	public ArrayList<HudButton> allHudButtons;
	/**
	 * Made in the constructor with this Ui. destroyUiUnit and hideHightlightAndPath hide it.
	 */
	public HighLight highLight;
	public HighLightPath highLightPath;
	public WaypointManager waypointManager;
	public ProgressBarManager progressBarManager;
	public HudButton hudButtonControlUnit, hudButtonKillUnit, hudButtonMapEditUndo, hudButtonMessages, hudButtonNextHighlight,
			hudButtonObjectives, hudButtonSetWaypoint, hudButtonShopClone, hudButtonShopConvert, hudButtonShopCure,
			hudButtonShopIncinerate, hudButtonShopStrengthen, hudButtonShopStuffy, hudButtonStandGround, hudButtonUnitInfo,
			hudButtonUnitNext, hudButtonUnitPrev;
	/**
	 * Stays null until it is set from outside. labelRelevantStateChanged skips it while it is null
	 * or while the map editor is on.
	 */
	public HudImageLabel hudImageLabel;
	/**
	 * Holds one Text per non-neutral player, in seat order. onScoreChanged does nothing while this
	 * is null and skips players beyond its size.
	 */
	public ArrayList<Text> scoreTexts;
	/**
	 * True only while the switch in basicTaskExecution runs. A finally block resets it, even when
	 * a task throws.
	 */
	public boolean isUnitAnimationRunning = false;
	/**
	 * getLayer maps ETargetedLayers to these entities. createWorldMap empties all of them except
	 * layerHighlightShootRange and layerUnitSelection. showHideLayers toggles only the unit,
	 * carrier, overlap, highlight and waypoint layers.
	 */
	public Entity layerTerrain = new Entity(), layerTerrainDecor = new Entity(), layerHighlightShootRange = new Entity(),
			layerUnitSelection = new Entity(), layerCarriers = new Entity(), layerCarriersThatCanMove = new Entity(),
			layerUnits = new Entity(), layerOverlaps = new Entity(), layerHighlight = new Entity(), layerVisibility = new Entity(),
			layerWayPoint = new Entity();
	/** The selection frame of a single selected unit. */
	public Shape spriteSelection;
	/**
	 * createWorldMap resets these batch tables to null for each new map. terrainTilePut keeps its
	 * per-tile sprites in terrainSprites and decorSprites instead.
	 */
	public SparseArrayToGson<SpriteBatch> terrainSpriteBatches;
	public int[][] terrainSpriteBatchNavigator;
	public SpriteBatch[][] terrainSpriteBatchNavigatorSpriteBatch;
	/** Terrain and decoration tile sprites by tile (when not batched). */
	AnimatedSprite[][] terrainSprites, decorSprites;
	/**
	 * One dark rectangle per tile. refreshVisibility creates it the first time the tile is fogged
	 * and afterwards only shows or hides it. The table is null before createWorldMap, and
	 * refreshVisibility returns early while it is.
	 */
	Rectangle[][] fogShapes;
	/**
	 * Single reused sprites. showWayPoint makes wayPointSprite on first use, and createWorldMap
	 * drops it again. initGlobalSprites makes hourGlassSprite.
	 */
	AnimatedSprite wayPointSprite, hourGlassSprite, infoBox;
	/**
	 * Made by the first showUnitInfoBox and reused afterwards.
	 */
	Text infoBoxText;
	/**
	 * True while the runnable of startAiForCurrentPlayer is inside ai.playTurn. Callers read it
	 * through isLastAIRun().
	 */
	boolean isLastAIRun = false;

	/**
	 * gameForm.adh must already be set, because it is copied here and not read again. HighLight
	 * and WaypointManager get this Ui, so they can reach the same layers and game.
	 */
	public Ui(GameForm gameForm) {
		this.gameForm = gameForm;
		this.adh = gameForm.adh;
		highLight = new HighLight(this);
		highLightPath = new HighLightPath();
		waypointManager = new WaypointManager(this);
	}

	public GameForm getMf() {
		return gameForm;
	}

	@Override
	public Game getGame() {
		return gameForm.game;
	}

	public HighLight getHighLight() {
		return highLight;
	}

	// ---------------- coordinates ----------------

	public static int toScene(int tile) {
		// Converts a tile index to the scene pixel of the tile's top-left corner. With 32-pixel
		// tiles, tile 3 gives 96.
		return tile * Defines.MAP_TILE_PIXELS;
	}

	public static int toSceneTileCenter(int tile) {
		// Adds half a tile to reach the tile's centre. With 32-pixel tiles, tile 3 gives 96 + 16 =
		// 112. centerOnTile uses this so the tile lands mid-screen.
		return toScene(tile) + Defines.MAP_TILE_PIXELS / 2;
	}

	public int screenToTile(float scenePos) {
		// Uses floor rather than an int cast, so negative scene positions fall to tile -1 and not
		// 0. For example, -5 / 32 = -0.16 floors to -1, where a cast would give 0.
		return (int) Math.floor(scenePos / Defines.MAP_TILE_PIXELS);
	}

	public static float getScreenTileWidth() {
		// The tile size in scene pixels. The hp bar width is derived from it.
		return Defines.MAP_TILE_PIXELS;
	}

	// ---------------- nested types ----------------

	public static enum EPositioning {BOTTOM, CENTER}

	/** Width (of the hp bar) and colour that show a unit's hp percent. */
	public static class HpPercentIndicatorColoringAndSize {
		final float size;
		final Color color;

		HpPercentIndicatorColoringAndSize(float size, Color color) {
			this.size = size;
			this.color = color;
		}

		public float getSize() {
			return size;
		}

		public Color getColor() {
			return color;
		}
	}

	/** Green above 60%, yellow above 30%, red below; units that cannot be attacked get size 0. */
	public static HpPercentIndicatorColoringAndSize getHpPercentIndicatorColoringAndSize(Unit unit, int percent) {
		// The full bar width is the tile width divided by 2.7, rounded. With 32-pixel tiles that
		// is round(11.85) = 12.
		float full = Math.round(getScreenTileWidth() / 2.7f);
		// percent is clamped to 0..100 and the width kept at 1 or more, so a unit at 0% still
		// shows a 1-pixel bar, and 50% of 12 gives 6. Units that cannot be attacked get width 0.
		float size = unit.isInattackable() ? 0 : Math.max(1, full * Math.min(100, Math.max(0, percent)) / 100f);
		// The colour tests use the unclamped percent and strict comparisons, so exactly 60 is
		// yellow and exactly 30 is red. A new Color object is made on every call.
		Color c = percent > 60 ? new Color(0.2f, 0.9f, 0.2f, 1f) : percent > 30 ? new Color(1f, 0.85f, 0.1f, 1f) : new Color(1f, 0.15f, 0.1f, 1f);
		return new HpPercentIndicatorColoringAndSize(size, c);
	}

	/** A texture loaded straight from an image file (hourglass strips). */
	public static class TextureHolder {
		public final TiledTextureRegion texture;

		/**
		 * Decodes the whole image file into a Bitmap, then lets PreparedTextures cut it into
		 * columns animation frames.
		 */
		public TextureHolder(AssetManager am, TextureManager tm, String imgName, int columns) {
			InputStream is = FileManager.getFileGfxInputStream(imgName, am);
			// The stream is closed right after decoding. A failure to close is ignored, since the
			// bitmap has already been read.
			Bitmap b = BitmapFactory.decodeStream(is);
			try { is.close(); } catch (IOException e) { }
			texture = PreparedTextures.getTiledTextureRegion(ZTSApplication.getContext(), tm, imgName, columns, b);
		}
	}

	/** The HUD label with the observing player's factory, castle and population counts. */
	public class HudImageLabel {
		final Text txtFactory, txtCastle, txtPop;

		HudImageLabel() {
			// Attaches to the HUD the label background and the three decoration images, then the
			// three count texts. Each position, texture and scale comes from the layout manager,
			// looked up by its id.
			for (String id : new String[]{"TEXTURE_HUD_IMG_LABEL1", "TEXTURE_HUD_LABEL_DECOR_FACTORY", "TEXTURE_HUD_LABEL_DECOR_CASTLE", "TEXTURE_HUD_LABEL_DECOR_POP"}) {
				ImageDefinition d = gameForm.layoutManager.getImgDef(id);
				AnimatedSprite s = new AnimatedSprite(d.x, d.y, d.texture.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), null), gameForm.getVertexBufferObjectManager());
				// Scaling around the top-left corner keeps the layout's x,y as the sprite's corner
				// after scaling.
				s.setScaleCenter(0, 0);
				// A scale of 0 means the layout gave none, so the sprite keeps its natural size.
				if (d.scale != 0) s.setScale(d.scale);
				gameForm.hudContent.attachChild(s);
			}
			txtFactory = text("TX_DECOR_FACTORY");
			txtCastle = text("TX_DECOR_CASTLE");
			txtPop = text("TX_DECOR_POP");
		}

		Text text(String id) {
			com.tellevan.strategylibrary.gui.hud.TextDefinition d = gameForm.layoutManager.getTextDef(id);
			// Room for 16 characters, which fits the counts and the pop/limit text.
			Text t = new Text(d.x, d.y, gameForm.mFontScoreTexts, "", 16, gameForm.getVertexBufferObjectManager());
			t.setScaleCenter(0, 0);
			t.setScale(d.scale);
			gameForm.hudContent.attachChild(t);
			return t;
		}

		public void updateTexts() {
			Player p = getGame().turnHandler.currentObservingPlayer;
			if (p == null) return;
			int factories = 0, castles = 0;
			for (Unit u : getGame().mWorldMap.getAllPlayerUnits(p, 0)) {
				// A town centre is counted as a castle only. The else branch means a TC that is
				// also a factory is not counted twice.
				if (u.isTC()) castles++;
				else if (u.isFactory()) factories++;
			}
			txtFactory.setText(String.valueOf(factories));
			txtCastle.setText(String.valueOf(castles));
			// Shown as current/limit, for example 7/50. The count is the same
			// getUnitCountForPopLimit value that production compares against maxPop.
			txtPop.setText(p.getUnitCountForPopLimit(getGame().mWorldMap) + "/" + getGame().maxPop);
		}
	}

	/**
	 * The path shown from a selected unit to a tapped tile: arrows on the steps and, when
	 * confirmable, a marker on the end whose tap (HighLightConfirmMove) moves the unit.
	 */
	public class HighLightPath {
		final ArrayList<AnimatedSprite> shapes = new ArrayList<AnimatedSprite>();

		public void showPath(UiUnit uiUnit, int row, int col, boolean confirmable) {
			// The previous path is removed first, so at most one path is on screen at a time.
			hidePath();
			if (uiUnit == null) return;
			Unit u = uiUnit.unit;
			TileLocation[] path = getGame().mWorldMap.pathFindingManager.pathFinding.findPath(u, row, col, 0, -1, true);
			// A missing or empty path leaves nothing shown and posts no move.
			if (path == null || path.length == 0) return;
			// With auto-confirm on, a confirmable tap moves the unit at once and draws no arrows.
			// The found path goes into the task, so basicTaskExecution walks it instead of
			// searching again.
			if (confirmable && Settings.isAutoConfirmMovement()) {
				postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, u, row, col, path, true), false, true);
				return;
			}
			// Sprites are attached under the engine lock, so the update thread never draws while
			// children are being added.
			Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
			lock.lock();
			try {
				for (int i = 0; i < path.length; i++) {
					boolean last = i == path.length - 1;
					// Each step gets an arrow and the last step gets the waypoint image, placed at
					// the tile's top-left corner. With 3 moves left, steps 0 to 2 are opaque and
					// step 3 onward is drawn at alpha 0.4.
					AnimatedSprite s = new AnimatedSprite(toScene(path[i].column), toScene(path[i].row), last ? imgWayPoint : imgArrow, gameForm.getVertexBufferObjectManager());
					// steps beyond this turn's movement are drawn faint
					s.setAlpha(i < u.getRemainingMovement() ? 1f : 0.4f);
					// on the scene root after the step shapes, so the end marker is in front of its tile's step shape
					gameForm.scene.attachChild(s);
					// Only the end marker of a confirmable path becomes a touch area. Its user
					// data, a HighLightConfirmMove, carries the target tile and path that a tap on
					// it moves along.
					if (last && confirmable) {
						s.setUserData(new HighLightConfirmMove(row, col, uiUnit, path));
						gameForm.sceneRegisterTouchArea(s);
					}
					// Kept so hidePath can later unregister and detach every sprite it made.
					shapes.add(s);
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Touch areas are a separate list on the scene, so each sprite is unregistered as well as
		 * detached. Otherwise a removed arrow could still take taps.
		 */
		public void hidePath() {
			for (AnimatedSprite s : shapes) {
				gameForm.scene.unregisterTouchArea(s);
				gameForm.detachAnything(s);
			}
			shapes.clear();
		}
	}

	// ---------------- unit definitions ----------------

	/**
	 * The sprites of one unit on the map. Unit types with their own class (Game.UiUnits) extend
	 * it and give their unit through getNewUnitInstance.
	 */
	public static class UiUnit {
		/**
		 * The back-link to the game unit. The Unit holds this object in its uiReference.
		 */
		public Unit unit;
		public HpIndicator spriteHp;
		public UiUnitSprites sprites;

		public UiUnit() {
		}

		/** A fresh unit of this UI class (the class-based units override it). */
		public Unit getNewUnitInstance(Object owner) {
			// A UiUnit that has no unit yet gives a bare new Unit().
			return unit != null ? Unit.newFromSample(unit.type, (Player) owner, unit.map) : new Unit();
		}

		public static enum ESoundEvents {
			/**
			 * These names also serve as keys: Sounds looks them up in a definition's
			 * soundDefinition map and among the packs named after events.
			 */
			UNIT_SELECTED, UNIT_AFFIRM_MOVE, UNIT_MEND_BUILD, GLOBAL_HUD_BUTTON_PRESS, GLOBAL_HUD_BUTTON_SHOP_PRESS, GLOBAL_WAYPOINT_SET
		}

		/** How a unit type is drawn (part of its definition file). */
		public static class UiDefinition {
			/**
			 * getVisual searches these by type and falls back to the first entry.
			 */
			public UiVisual[] visuals;

			public static enum EUiVisualType {DEFAULT, OCCUPIED}

			/** One image of the unit: the default one, or the one shown while it carries units. */
			public static class UiVisual {
				public EUiVisualType type = EUiVisualType.DEFAULT;
				public String imgName;
				/**
				 * Number of animation frames laid side by side in the image. getUnitBitmapFirst
				 * cuts out the first of them.
				 */
				public int imgColumns = 1;
				/** A standard cut of the image into tile parts, used when imageDefParts is not given. */
				public EImageDefShort imageDefShort;
				/**
				 * When null, getImgData returns null and the unit is drawn from one plain image
				 * loaded through BitmapHandler.
				 */
				public UiImageDefPart[] imageDefParts;
				/** Pixels the hp and state indicators move down (for images higher than a tile). */
				public int shiftIndicatorsDown;

				/** Width x height in tiles; OVERLAP: the top row hangs over the tile above. */
				public static enum EImageDefShort {NORMAL_1x1, OVERLAP_1x2, NORMAL_COL2_2x1, OVERLAP_COL2_2x2}
			}

			/** A tile-sized part of the image: its crop, layer and tile offset from the unit's tile. */
			public static class UiImageDefPart {
				/**
				 * The region of the image this part shows. getUnitBitmapFirst crops to the bottom
				 * part's rectangle.
				 */
				public Rect cropToRect;
				/**
				 * getLayer turns this into the scene entity the part's sprite is attached to.
				 */
				public ETargetedLayers layer = ETargetedLayers.UNITS;
				/**
				 * refreshPosition adds these to the unit's row and column, so a part with shiftRow
				 * -1 is drawn one tile above the unit.
				 */
				public int shiftRow, shiftCol;
				/**
				 * Parts with this false are never registered as touch areas, neither by
				 * addUnitSprite nor by setSpritesVisible.
				 */
				public boolean clickable = true;
				/**
				 * Transient, so it is not part of the definition file. createSprites passes it to
				 * PreparedTextures.get to fetch the coloured texture.
				 */
				public transient int preparedTextureID;

				public int getPreparedTextureID() {
					return preparedTextureID;
				}
			}
		}

		/** The visual chosen for a unit, cut into its parts with their prepared textures. */
		public static class UiUnitMultiTiled {
			public String imgName;
			public int imgColumns;
			public UiDefinition.UiImageDefPart[] parts;
			public int shiftIndicatorsDown;

			/**
			 * Copies the visual's fields. parts is the same array object, not a copy.
			 */
			UiUnitMultiTiled(UiDefinition.UiVisual v) {
				imgName = v.imgName;
				imgColumns = v.imgColumns;
				parts = v.imageDefParts;
				shiftIndicatorsDown = v.shiftIndicatorsDown;
			}

			/** The part on the unit's own tile (the clickable one that carries the indicators). */
			public UiDefinition.UiImageDefPart getBottomImagePart() {
				// Picks the part with no row or column shift. When no part has 0,0, parts[0] is
				// returned, and createSprites makes that part's sprite the bottom one.
				for (UiDefinition.UiImageDefPart p : parts) if (p.shiftRow == 0 && p.shiftCol == 0) return p;
				return parts[0];
			}
		}

		/** A unit type's definition (units/<file>.json) or one of its cosmetic skins. */
		public static class UnitDefinition {
			public int unitType;
			public String unitTypeName;
			public UiDefinition uiDefinition;
			/** Sprite id string of the unit's projectile. */
			public String arrowSpriteDefinition;
			/** Sound event name -> sound pack name. */
			public HashMap<String, String> soundDefinition;
			public int cosmeticID;
			public String cosmeticImageName;
			public CosmCommon.ECosmeticRarity cosmeticRarity;
			public String skinPackID;
			public int skinSeq;

			/**
			 * Orders by rank, highest first: rank is the rarity's ordinal, or -1 with no rarity.
			 * For ranks 2 and 0, compare gives 0 - 2 = -2, so rank 2 sorts first and skins without
			 * a rarity come last.
			 */
			public static final Comparator<UnitDefinition> ComparatorRarityDesc = new Comparator<UnitDefinition>() {
				@Override
				public int compare(UnitDefinition a, UnitDefinition b) {
					return rank(b) - rank(a);
				}

				int rank(UnitDefinition d) {
					return d.cosmeticRarity == null ? -1 : d.cosmeticRarity.ordinal();
				}
			};

			/**
			 * Returns the skin pack id when one is set, else the translated unit type name,
			 * falling back to the raw name when no translation exists.
			 */
			public String getSkinName() {
				return skinPackID != null ? skinPackID : Lang.getString(unitTypeName, unitTypeName);
			}

			/**
			 * Returns the first visual of the asked type, otherwise visuals[0], whatever type that
			 * one has.
			 */
			public UiDefinition.UiVisual getVisual(UiDefinition.EUiVisualType type) {
				for (UiDefinition.UiVisual v : uiDefinition.visuals) if (v.type == type) return v;
				return uiDefinition.visuals[0];
			}

			/**
			 * Always uses the DEFAULT visual, only its bottom part, with assets from the
			 * application context.
			 */
			public Bitmap getUnitBitmapFirst(Defines.EColors color) {
				UiDefinition.UiVisual v = getVisual(UiDefinition.EUiVisualType.DEFAULT);
				return getUnitBitmapFirst(color, ZTSApplication.getContext().getAssets(), true, v.imgName, new UiUnitMultiTiled(v));
			}

			/** The first animation frame of the image, coloured; bottomPartOnly: only the unit's own tile part. */
			public Bitmap getUnitBitmapFirst(Defines.EColors color, AssetManager am, boolean bottomPartOnly, String path, UiUnitMultiTiled imgData) {
				// Colouring happens on the whole image, before any cut.
				Bitmap b = BitmapHandler.getColoredBitmapFromFile(path, color, am);
				// A crop exists only when the visual defines parts. Then it is the bottom part's
				// rectangle.
				Rect crop = imgData != null && imgData.parts != null ? imgData.getBottomImagePart().cropToRect : null;
				// With parts but bottomPartOnly false, neither cut below runs, and the whole
				// coloured image is returned.
				if (bottomPartOnly && crop != null) b = Bitmap.createBitmap(b, crop.left, crop.top, crop.width(), crop.height());
				// Without a crop the image is taken as a strip of frames, and width / columns
				// keeps the first one. A 256-pixel image with 4 columns gives a 64-pixel frame. A
				// columns value of 0 or less counts as 1.
				int columns = imgData != null ? Math.max(1, imgData.imgColumns) : 1;
				if (crop == null && columns > 1) b = Bitmap.createBitmap(b, 0, 0, b.getWidth() / columns, b.getHeight());
				return b;
			}
		}
	}

	/** The sprites of a unit's image parts; indicators are children of the bottom sprite. */
	public static class UiUnitSprites extends ArrayList<AnimatedSprite> {
		/**
		 * Set by createSprites: the sprite of the bottom part, or the only sprite of a unit
		 * without parts. Indicators hang on it as children, so they move and hide with it.
		 */
		AnimatedSprite bottom;

		public AnimatedSprite getBottomSprite() {
			return bottom;
		}

		public void attachIndicator(IEntity e) {
			bottom.attachChild(e);
		}

		/**
		 * z-index -1 followed by a sort puts the indicator behind the bottom sprite's other
		 * children.
		 */
		public void attachIndicatorZorderedToBottom(IEntity e) {
			e.setZIndex(-1);
			bottom.attachChild(e);
			bottom.sortChildren();
		}

		public void detachIndicator(GameForm mf, AnimatedSprite s) {
			mf.detachAnything(s);
		}
	}

	public static UiUnit.UnitDefinition getUnitDefinitionDefault(Unit unit) {
		// Returns null until LoadUnitDefinitions has filled unitDefinitions, and null for types
		// that have no definition.
		return unitDefinitions == null ? null : unitDefinitions.get(unit.type);
	}

	/** The skin the unit wears (Unit.cosmeticID), else its default definition. */
	public static UiUnit.UnitDefinition getUnitDefinitionWithCosmetics(Unit unit) {
		// A cosmeticID of 0 means no skin. An id that CosmUnitHandler cannot resolve also falls
		// back to the default definition.
		UiUnit.UnitDefinition d = unit.cosmeticID != 0 ? CosmUnitHandler.getSkin(unit.cosmeticID) : null;
		return d != null ? d : getUnitDefinitionDefault(unit);
	}

	/** The visual a unit shows now: OCCUPIED while it carries units (when defined), else DEFAULT. */
	static UiUnit.UiDefinition.UiVisual getVisual(Unit unit) {
		UiUnit.UnitDefinition d = getUnitDefinitionWithCosmetics(unit);
		// Returns null without a definition or without visuals. While the unit carries others it
		// asks for OCCUPIED, and getVisual falls back to visuals[0] when that is not defined.
		if (d == null || d.uiDefinition == null || d.uiDefinition.visuals == null) return null;
		return d.getVisual(unit.isCarryingCurrently() ? UiUnit.UiDefinition.EUiVisualType.OCCUPIED : UiUnit.UiDefinition.EUiVisualType.DEFAULT);
	}

	/** null when the unit type has no definition (its plain image from gen_unit_id.txt is used then). */
	public static UiUnit.UiUnitMultiTiled getImgData(Unit unit) {
		UiUnit.UiDefinition.UiVisual v = getVisual(unit);
		// Also returns null when the visual has no imageDefParts, so only visuals cut into parts
		// take the multi-sprite path in createSprites. Each call makes a new UiUnitMultiTiled.
		return v == null || v.imageDefParts == null ? null : new UiUnit.UiUnitMultiTiled(v);
	}

	public static String getImgName(Unit unit) {
		UiUnit.UiDefinition.UiVisual v = getVisual(unit);
		if (v != null) return v.imgName;
		// Without a visual, the type's default image file is used. When neither exists,
		// IMG_NOIMAGE is used.
		FileHandling.FileIdentificationUnit f = FileHandling.fileIdentificationsUnit == null ? null : FileHandling.getFileDataOfUnit(unit.type);
		return f == null ? Defines.IMG_NOIMAGE : f.defaultImageFilenameAndPath;
	}

	// ---------------- units on the map ----------------

	/** Creates a unit of the type for the player on (row, col) with its sprites. */
	public UiUnit addUnit(int unitType, Player player, int row, int col) {
		// The unit is placed before its sprites are made, so getOrCreateUiUnit positions them on
		// the new tile. No unit-added event fires here: buildStructureCore and addUnitToGameCall
		// fire it themselves after calling this.
		Unit u = Unit.newFromSample(unitType, player, getGame().mWorldMap);
		getGame().mWorldMap.moveUnitToLoc(u, row, col, false);
		// Flags the owner's cached unit list as out of date, so it includes the new unit.
		if (player != null) player.setUnitListUpToDate(false);
		return getOrCreateUiUnit(u);
	}

	/**
	 * Gives a unit its sprites. With unit null a new one of the type is made (id -1: a fresh id);
	 * it goes into the carrier when one is given, else onto (row, col).
	 */
	public void addUnit(int unitType, Player player, int row, int col, int unitId, Unit unit, Unit carrier, boolean fireEvents, boolean refreshVisibility) {
		// A unit passed in only gets sprites. Creation, placement and the optional event happen
		// only when unit is null.
		if (unit == null) {
			unit = Unit.newFromSample(unitType, player, getGame().mWorldMap);
			if (unitId > -1) unit.id = unitId;
			// A unit put into a carrier gets no map tile. refreshPosition keeps its sprites hidden
			// while it is carried.
			if (carrier != null) carrier.carryMe(unit, true);
			else getGame().mWorldMap.moveUnitToLoc(unit, row, col, false);
			if (fireEvents) EventHandler.eventUnitAdded(getGame(), player, unit, carrier);
		}
		if (unit.getPlayer() != null) unit.getPlayer().setUnitListUpToDate(false);
		getOrCreateUiUnit(unit);
		if (refreshVisibility && unit.getPlayer() != null && !unit.getPlayer().isNeutral()) unit.getPlayer().refreshVisibility(true, true);
	}

	UiUnit getOrCreateUiUnit(Unit u) {
		// The skin goes on before createSprites, which reads the definition with cosmetics.
		// uiReference is set before the sprites are made, so a later call finds it and only
		// repositions.
		if (u.uiReference == null) {
			putOnSelectedSkin(u);
			UiUnit ui = new UiUnit();
			ui.unit = u;
			u.uiReference = ui;
			createSprites(ui);
			ui.spriteHp = new HpIndicator(this, ui, u.getHpPercentStatus());
		}
		UiUnit ui = (UiUnit) u.uiReference;
		// Runs on every call, so calling this for a unit that already has sprites just moves them
		// to its tile and updates their visibility.
		refreshPosition(ui);
		return ui;
	}

	/** A unit of this device's human player wears the skin the account selected for its type (kept in the unit, like a trigger's skin). */
	void putOnSelectedSkin(Unit u) {
		Player p = u.getPlayer();
		// Skipped for a unit that already wears a skin, in the map editor, for units without an
		// owner or with a non-human owner, and in network games for every seat but the logged
		// account's.
		if (u.cosmeticID != 0 || GameForm.isModifyMode || p == null || !p.isHumanControlled() || (getGame().isNetworkGame && p != getGame().getLoggedPlayer())) return;
		// Reads the account through a new AccountDataHandler, not adh. The loop does not stop at a
		// match, so when two selected skins fit the type, the later one wins.
		for (int id : new AccountDataHandler().getAccountData().selected(CosmCommon.ECosmeticType.UNIT_SKIN))
			if (CosmUnitHandler.getUnitTypeOfCosmeticID(id) == u.type) u.cosmeticID = id;
	}

	void createSprites(UiUnit ui) {
		Unit u = ui.unit;
		// A unit without an owner passes a null colour to the texture lookups.
		Defines.EColors color = u.getPlayer() == null ? null : u.getPlayer().getColor();
		UiUnit.UiUnitMultiTiled img = getImgData(u);
		ui.sprites = new UiUnitSprites();
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		try {
			// A unit without parts gets one sprite from its plain image. The frame count comes
			// from the file identification, or 1 when there is none. textureID -1 makes
			// addUnitSprite loop the frames itself.
			if (img == null) {
				FileHandling.FileIdentificationUnit f = FileHandling.fileIdentificationsUnit == null ? null : FileHandling.getFileDataOfUnit(u.type);
				TiledTextureRegion t = BitmapHandler.getTiledTextureRuntimeLoad(gameForm.getTextureManager(), getImgName(u), f == null ? 1 : f.imgColumns, null, null, color);
				ui.sprites.bottom = addUnitSprite(ui, t, -1, ETargetedLayers.UNITS, true);
			} else {
				// One sprite per part, in the parts' order. refreshPosition and setSpritesVisible
				// rely on sprite i belonging to parts[i].
				for (UiUnit.UiDefinition.UiImageDefPart p : img.parts) {
					TiledTextureRegion t = PreparedTextures.get(gameForm, gameForm.getTextureManager(), p.preparedTextureID, color);
					AnimatedSprite s = addUnitSprite(ui, t, p.preparedTextureID, p.layer, p.clickable);
					s.setUserData(ui);
					// Compared by reference with the part getBottomImagePart picks, so the bottom
					// sprite is the 0,0 part, or else the first part.
					if (p == img.getBottomImagePart()) ui.sprites.bottom = s;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	AnimatedSprite addUnitSprite(UiUnit ui, TiledTextureRegion t, int textureID, ETargetedLayers layer, boolean clickable) {
		AnimatedSprite s = new AnimatedSprite(0, 0, t, gameForm.getVertexBufferObjectManager());
		// Culling skips drawing sprites outside the camera, which matters on large maps.
		s.setCullingEnabled(true);
		s.setUserData(ui);
		// Only multi-frame textures animate, and only while animations are on. Prepared textures
		// (id above -1) are animated through PreparedSprites. A plain image loops all its frames.
		if (s.getTileCount() > 1 && !GameForm.TURNOFF_ANIMATIONS) {
			if (textureID > -1) PreparedSprites.animateSpriteOfTexture(s, textureID, Defines.ANIMATION_SPEED_INDICATORS);
			else s.animate(Defines.ANIMATION_SPEED_INDICATORS, true);
		}
		getLayer(layer).attachChild(s);
		if (clickable) gameForm.sceneRegisterTouchArea(s);
		// Sprites are appended in call order. createSprites keeps that order equal to the parts'
		// order.
		ui.sprites.add(s);
		return s;
	}

	/**
	 * Layers without their own entity, UNITS among them, go to layerUnits.
	 */
	Entity getLayer(ETargetedLayers layer) {
		switch (layer) {
			case TERRAIN: return layerTerrain;
			case TERRAIN_DECOR: return layerTerrainDecor;
			case CARRIERS: return layerCarriers;
			case CARRIERS_THAT_CANMOVE: return layerCarriersThatCanMove;
			case OVERLAPS: return layerOverlaps;
			case HIGHLIGHT: return layerHighlight;
			case VISIBILITY: return layerVisibility;
			case WAYPOINT: return layerWayPoint;
			default: return layerUnits;
		}
	}

	/** Puts the sprites on the unit's tile and shows them when the observing player may see the unit. */
	void refreshPosition(UiUnit ui) {
		Unit u = ui.unit;
		UiUnit.UiUnitMultiTiled img = getImgData(u);
		boolean visible = !u.isCarriedCurrently() && u.getSafeRow() >= 0 && isUnitVisibleToObserver(u);
		for (int i = 0; i < ui.sprites.size(); i++) {
			AnimatedSprite s = ui.sprites.get(i);
			// Sprite i takes the shift of parts[i]. A unit on row 5, column 2 with a part shifted
			// -1 row draws that part at row 4, column 2. Sprites without a matching part sit on
			// the unit's own tile.
			UiUnit.UiDefinition.UiImageDefPart p = img != null && i < img.parts.length ? img.parts[i] : null;
			s.setPosition(toScene(u.getSafeCol() + (p == null ? 0 : p.shiftCol)), toScene(u.getSafeRow() + (p == null ? 0 : p.shiftRow)));
		}
		// the production callout, made with the sprites still at 0,0, stands beside them
		if (ui.spriteHp != null && ui.spriteHp.getProductionIndicator() != null) ui.spriteHp.getProductionIndicator().setPosition();
		setSpritesVisible(ui, visible);
	}

	/** AndEngine touches hidden entities too: a hidden unit (one aboard, one out of sight) is no touch area. */
	void setSpritesVisible(UiUnit ui, boolean visible) {
		UiUnit.UiUnitMultiTiled img = getImgData(ui.unit);
		for (int i = 0; i < ui.sprites.size(); i++) {
			AnimatedSprite s = ui.sprites.get(i);
			s.setVisible(visible);
			// Parts marked not clickable are shown and hidden but never made touch areas. The
			// contains check stops a shown sprite from being registered twice.
			if (img != null && i < img.parts.length && !img.parts[i].clickable) continue;
			if (!visible) gameForm.scene.unregisterTouchArea(s);
			else if (!gameForm.scene.getTouchAreas().contains(s)) gameForm.scene.registerTouchArea(s);
		}
	}

	boolean isUnitVisibleToObserver(Unit u) {
		// With no turn handler yet there is no observer, so every unit counts as visible.
		Player o = getGame().turnHandler == null ? null : getGame().turnHandler.currentObservingPlayer;
		return o == null || GameForm.isModifyMode || getGame().mWorldMap.isRevealedMap() || u.getPlayer() == o || o.isAlly(u.getPlayer()) || o.isTileVisibleToPlayer(u);
	}

	@Override
	public void refreshUnitUi(Unit unit) {
		if (unit.uiReference == null) {
			// A unit without sprites gets them once it is on the map or aboard a carrier. Units
			// with no map, or with no tile and no carrier, stay without sprites.
			if (unit.map != null && (unit.isCarriedCurrently() || unit.getSafeRow() >= 0)) getOrCreateUiUnit(unit);
			return;
		}
		UiUnit ui = (UiUnit) unit.uiReference;
		refreshPosition(ui);
		// spriteHp is made together with the sprites in getOrCreateUiUnit, so it exists whenever
		// uiReference does.
		ui.spriteHp.update();
	}

	/** The skin changed: the sprites are made again. */
	@Override
	public void refreshUnitUiSkin(Unit unit) {
		// The sprites are dropped and made again from the current definition, because a new skin
		// can change images and parts alike.
		destroyUiUnit(unit);
		getOrCreateUiUnit(unit);
	}

	@Override
	public void refreshAllUnitsPositionAndVisibility() {
		// Units that never got sprites are skipped.
		for (Unit u : getGame().mWorldMap.getAllPlayerUnits(null, 0)) if (u.uiReference != null) {
			refreshPosition((UiUnit) u.uiReference);
			// a factory's callout follows the player to move (the turn passed) and what the observing player sees
			if (u.isFactory()) ((UiUnit) u.uiReference).spriteHp.update();
		}
	}

	@Override
	public void destroyUiUnit(Unit unit) {
		UiUnit ui = (UiUnit) unit.uiReference;
		if (ui == null) return;
		// A highlight on this unit is cleared first, so the highlight and path do not point at
		// sprites that are about to go.
		if (highLight.getHighlightedOnlyUnit() == unit) {
			highLight.hideHighlight();
			highLightPath.hidePath();
		}
		if (ui.spriteHp != null && ui.spriteHp.getProductionIndicator() != null) ui.spriteHp.getProductionIndicator().destroy();
		for (AnimatedSprite s : ui.sprites) {
			gameForm.scene.unregisterTouchArea(s);
			gameForm.detachAnything(s);
		}
		// Clearing the reference lets getOrCreateUiUnit build fresh sprites, as refreshUnitUiSkin
		// does right after.
		unit.uiReference = null;
	}

	@Override
	public void hideUiUnit(Unit unit) {
		// Only hides. The sprites stay attached, and a unit without sprites is ignored.
		if (unit.uiReference != null) setSpritesVisible((UiUnit) unit.uiReference, false);
	}

	@Override
	public void showUiUnit(Unit unit) {
		// Creates the sprites when they are missing, then shows them even where refreshPosition
		// would have hidden them.
		setSpritesVisible(getOrCreateUiUnit(unit), true);
	}

	@Override
	public void showUiUnitWhichIsAttackedInATownCenter(Unit defender) {
		showUiUnit(defender);
	}

	@Override
	public boolean updateUiUnitImage(Unit unit, EUnitImageChangeReason reason, boolean ignoreAge) {
		if (unit.uiReference == null) return false;
		// A change in carrying state, or ALL, can switch the visual and its parts, so the sprites
		// are rebuilt. Other reasons only reposition the sprites and update the indicators.
		if (reason == EUnitImageChangeReason.OCCUPACY_CHANGED || reason == EUnitImageChangeReason.ALL) refreshUnitUiSkin(unit);
		else refreshUnitUi(unit);
		return true;
	}

	@Override
	public void setUnitZIndex(Unit unit, int position) {
		if (unit.uiReference == null) return;
		for (AnimatedSprite s : ((UiUnit) unit.uiReference).sprites) {
			// A z-index takes effect only once the parent sorts its children, so each sprite's
			// parent is sorted again.
			s.setZIndex(position);
			if (s.getParent() != null) ((Entity) s.getParent()).sortChildren();
		}
	}

	@Override
	public void faceToDirection(Unit unit, TileLocation tl) {
		if (unit.uiReference == null || tl == null) return;
		AnimatedSprite s = ((UiUnit) unit.uiReference).sprites.getBottomSprite();
		// images look right; a target to the left mirrors them (around the sprite's centre)
		s.setScaleCenter(s.getWidth() / 2, 0);
		// A target in the same column or to the right sets the scale back to 1, so the unit faces
		// right again.
		s.setScale(tl.column < unit.getSafeCol() ? -1 : 1, 1);
	}

	@Override
	public void updateUiUnitEffectIndicator(Unit unit) {
		if (unit.uiReference != null) ((UiUnit) unit.uiReference).spriteHp.updateIndicators(unit, (UiUnit) unit.uiReference);
	}

	@Override
	public void updateUiUnitRemainingToDo(Unit unit) {
		if (unit.uiReference == null) return;
		// units that are done for the turn are drawn a little darker
		float c = unit.getPlayer() == getGame().turnHandler.currentPlayer && !unit.hasRemainingToDo() && !unit.isStationary() ? 0.7f : 1f;
		// Only the current player's units that have nothing left to do and can move are dimmed to
		// 0.7. All others get 1, so the start of a turn undoes the dimming.
		for (AnimatedSprite s : ((UiUnit) unit.uiReference).sprites) s.setColor(c, c, c);
	}

	@Override
	public void updateUiUnitStatusIndicators(Unit unit, EIsUnitVisibile visibility, boolean isLive) {
		if (unit.uiReference == null) return;
		UiUnit ui = (UiUnit) unit.uiReference;
		// A null visibility leaves the sprites' shown state as it is. Only the indicators are
		// updated then.
		if (visibility != null) for (AnimatedSprite s : ui.sprites) s.setVisible(visibility == EIsUnitVisibile.VISIBLE);
		ui.spriteHp.update();
	}

	public boolean isUnitHighlightShowableToCurrentUser(UiUnit uiUnit) {
		return uiUnit.unit.isAlive() && (isUnitVisibleToObserver(uiUnit.unit) || GameForm.isModifyMode);
	}

	public boolean isNeedProductionIndicator() {
		// Defaults to true when the preference has never been set.
		return com.library.zts.Prefs.get(SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, true);
	}

	public Unit.ParamToBuildClassInfoGrabber getUiUnitAndUnitInfo(int unitType) {
		return new Unit.ParamToBuildClassInfoGrabber(UnitSamples.getSample(unitType), unitDefinitions == null ? null : unitDefinitions.get(unitType));
	}

	// ---------------- selection, waypoints, info box ----------------

	public int getSelectionPositionX(Ui ui, Unit unit) {
		return toScene(unit.getSafeCol());
	}

	public int getSelectionPositionY(Ui ui, Unit unit) {
		// y moves up by the unit's rows minus one, so a 2-row unit on row 6 is framed from row 5.
		// x stays at the unit's column.
		return toScene(unit.getSafeRow() - (unit.isSingleTiled() ? 0 : unit.unitSizeRow - 1));
	}

	/** The frame covers the unit's whole footprint. */
	public void setSelectionSize(AnimatedSprite s, Unit unit) {
		s.setScaleCenter(0, 0);
		// Scaled by the larger side, so a unit 2 rows by 3 columns gets a 3-tile square frame.
		s.setScale(unit.isSingleTiled() ? 1 : Math.max(unit.unitSizeRow, unit.unitSizeCol));
	}

	/** Multi-selection frames show the second frame of the selection image when it has one. */
	public void setSelectionMultiFrame(AnimatedSprite s) {
		if (s.getTileCount() > 1) s.setCurrentTileIndex(1);
	}

	public void showSelection(Ui ui, UiUnit uiUnit) {
		Unit u = uiUnit.unit;
		// The texture is coloured for the owner. The unit must have an owner, since getPlayer() is
		// dereferenced.
		TiledTextureRegion t = imgSelection.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), u.getPlayer().getColor());
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		try {
			// One selection sprite per Ui: made on first use, afterwards only retextured, moved
			// and resized.
			if (spriteSelection == null) {
				spriteSelection = new AnimatedSprite(0, 0, t, gameForm.getVertexBufferObjectManager());
				layerUnitSelection.attachChild(spriteSelection);
			} else {
				((AnimatedSprite) spriteSelection).setTextureRegion(t);
			}
			spriteSelection.setPosition(getSelectionPositionX(ui, u), getSelectionPositionY(ui, u));
			setSelectionSize((AnimatedSprite) spriteSelection, u);
			spriteSelection.setVisible(true);
		} finally {
			lock.unlock();
		}
	}

	public void hideSelection(Ui ui) {
		if (spriteSelection != null) spriteSelection.setVisible(false);
	}

	public Shape getHighlightShape() {
		// Makes a new semi-transparent tile square on every call. It is not attached here, and
		// removeShapeFrom takes it away again.
		Rectangle r = new Rectangle(0, 0, Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS, gameForm.getVertexBufferObjectManager());
		r.setCullingEnabled(true);
		r.setAlpha(0.4f);
		return r;
	}

	public void removeShapeFrom(Entity layer, Shape shape) {
		// Shapes that are touch areas are unregistered as well, so a removed highlight cannot be
		// tapped.
		if (shape instanceof org.andengine.entity.scene.ITouchArea) gameForm.scene.unregisterTouchArea((org.andengine.entity.scene.ITouchArea) shape);
		gameForm.detachAnything(shape);
	}

	public void showWayPoint(Unit unit) {
		if (unit.wayPoint != null) showWayPoint(unit.wayPoint);
		else hideWayPoint();
	}

	public void showWayPoint(TileLocation tl) {
		// Made on first use. createWorldMap drops the reference, so on a new map it is created
		// again on the emptied layer.
		if (wayPointSprite == null) {
			wayPointSprite = new AnimatedSprite(0, 0, imgWayPoint, gameForm.getVertexBufferObjectManager());
			layerWayPoint.attachChild(wayPointSprite);
		}
		wayPointSprite.setPosition(toScene(tl.column), toScene(tl.row));
		wayPointSprite.setVisible(true);
	}

	public void hideWayPoint() {
		if (wayPointSprite != null) wayPointSprite.setVisible(false);
	}

	@Override
	public void showHideWaypointLine(Unit unit, GameForm gameForm, boolean show) {
		if (unit.uiReference == null) return;
		// The unit's HpIndicator draws the line. Units without sprites or without an indicator
		// draw none.
		HpIndicator hp = ((UiUnit) unit.uiReference).spriteHp;
		if (hp == null) return;
		if (show && unit.wayPoint != null) hp.getWaypointDirection().show(unit.getSafeLocation(), unit.wayPoint, gameForm, unit.isCarryingCurrently());
		else hp.getWaypointDirection().hide();
	}

	/** The type, hp and movement of the selected unit in the HUD's corner. */
	public void showUnitInfoBox(Unit unit) {
		// Gives, for example, "<name>  7/10  2/3": hp against max hp, then moves left against
		// movement range.
		String s = FileHandling.getUnitNiceName(unit.type) + "  " + unit.hp + "/" + unit.hpMax + "  " + unit.getRemainingMovement() + "/" + unit.getMovementRange();
		if (infoBoxText == null) {
			// Made once at the HUD's left edge, 40 pixels above the camera's bottom, with room for
			// 120 characters.
			infoBoxText = new Text(2, GameForm.CAMERA_HEIGHT - 40, gameForm.mFontScoreTexts, "", 120, gameForm.getVertexBufferObjectManager());
			gameForm.hudContent.attachChild(infoBoxText);
		}
		infoBoxText.setText(s);
		infoBoxText.setVisible(true);
	}

	public void hideUnitInfoBox() {
		if (infoBoxText != null) infoBoxText.setVisible(false);
	}

	public void hideHightlightAndPath() {
		highLight.hideHighlight();
		highLightPath.hidePath();
		hideUnitInfoBox();
	}

	@Override
	public Unit getHighLightedUnit() {
		return highLight.getHighlightedOnlyUnit();
	}

	@Override
	public void centerOnUnit(Unit unit) {
		centerOnTile(unit.getSafeRow(), unit.getSafeCol());
	}

	@Override
	public void centerOnTile(int row, int col) {
		// Uses tile centres so the tile lands in the middle of the screen. Column is x, row is y.
		gameForm.mCamera.setCenter(toSceneTileCenter(col), toSceneTileCenter(row));
	}

	// ---------------- map ----------------

	public boolean isMapEditMode() {
		return GameForm.isModifyMode;
	}

	/** Empties the layers and prepares the per-tile sprite tables for the game's map. */
	public void createWorldMap(Engine engine, Scene scene) {
		// The old map's sprites are detached under the engine lock. layerHighlightShootRange and
		// layerUnitSelection are left as they are.
		Engine.EngineLock lock = engine.getEngineLock();
		lock.lock();
		try {
			for (Entity l : new Entity[]{layerTerrain, layerTerrainDecor, layerCarriers, layerCarriersThatCanMove, layerUnits, layerOverlaps, layerHighlight, layerVisibility, layerWayPoint})
				l.detachChildren();
		} finally {
			lock.unlock();
		}
		// The tables are sized to the new map, and every old reference is dropped.
		// terrainTileDeletevisual and refreshVisibility then start with empty tables.
		int rows = getGame().mWorldMap.mapSizeRows, cols = getGame().mWorldMap.mapSizeColumns;
		terrainSprites = new AnimatedSprite[rows][cols];
		decorSprites = new AnimatedSprite[rows][cols];
		fogShapes = new Rectangle[rows][cols];
		terrainSpriteBatches = null;
		terrainSpriteBatchNavigator = null;
		terrainSpriteBatchNavigatorSpriteBatch = null;
		// Nulled because its sprite was just detached along with layerWayPoint's children.
		wayPointSprite = null;
	}

	/** TMX maps are not used by this version (Maps.isTMXFreeMapID is always true). */
	public static void createWorldMapLoadTMXMap(Context context, Engine engine, String file, WorldMap.TileStarterUnit[][] units, WorldMap.Tile[][] tiles) {
		throw new RuntimeException("TMX maps are not supported: " + file);
	}

	/** Puts the tile on (row, col) of its layer: terrain data, map tile type and sprite. */
	public void terrainTilePut(Terrain terrain, int tileId, Object layer, int row, int col) {
		// Any layer argument that is not an ETargetedLayers counts as the terrain layer.
		ETargetedLayers l = layer instanceof ETargetedLayers ? (ETargetedLayers) layer : ETargetedLayers.TERRAIN;
		TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileId);
		// Unknown tile ids are ignored, changing neither the terrain data nor the sprite.
		if (td == null) return;
		terrain.put(row, col, l, tileId);
		// Only the base layer also updates the world map's tile. Decoration tiles change only the
		// terrain data and the sprite.
		if (l == ETargetedLayers.TERRAIN) getGame().mWorldMap.alterTileTerrainTile(row, col, td);
		// The old sprite on this tile and layer goes first, so repeated puts leave one sprite per
		// tile and layer.
		terrainTileDeletevisual(l, row, col);
		AnimatedSprite s = new AnimatedSprite(toScene(col), toScene(row), PreparedTextures.get(gameForm, gameForm.getTextureManager(), td.imgPrepTextureID), gameForm.getVertexBufferObjectManager());
		s.setCullingEnabled(true);
		// Multi-frame terrain tiles animate whether or not animations are turned off, since
		// TURNOFF_ANIMATIONS is not checked here.
		if (s.getTileCount() > 1) PreparedSprites.animateSpriteOfTexture(s, td.imgPrepTextureID, Defines.ANIMATION_SPEED_INDICATORS);
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		try {
			(l == ETargetedLayers.TERRAIN ? layerTerrain : layerTerrainDecor).attachChild(s);
		} finally {
			lock.unlock();
		}
		(l == ETargetedLayers.TERRAIN ? terrainSprites : decorSprites)[row][col] = s;
	}

	/** As terrainTilePut, with the map editor's autotiling of the neighbours when asked. */
	public void terrainTilePutSafe(Terrain terrain, int tileId, ETargetedLayers layer, int row, int col, boolean autotile, boolean setUndo) {
		// Off-map tiles return before an undo savepoint is set.
		if (!getGame().mWorldMap.isTileInMapNoTileCheck(row, col)) return;
		// The savepoint is taken before the change, so undo restores the state before this put.
		if (setUndo) gameForm.gameManager.undoSavepointSet(getGame());
		terrainTilePut(terrain, tileId, layer, row, col);
		if (autotile) {
			try {
				// Each tile of the 3x3 block around and including the changed one is joined again
				// from its neighbours. A tile whose joined id differs is put anew.
				for (int r = row - 1; r <= row + 1; r++)
					for (int c = col - 1; c <= col + 1; c++) {
						if (!getGame().mWorldMap.isTileInMapNoTileCheck(r, c)) continue;
						Integer id = terrain.get(r, c, layer);
						// joined anew from its master tile: a coast tile with no water side left is grass again
						MasterTile m = id == null ? null : com.tellevan.strategylibrary.files.LoadTerrain.getTerrainJoinFile().getMasterTileSmart(id);
						Integer repl = id == null ? null : com.tellevan.strategylibrary.files.LoadTerrain.getTerrainJoinFile().getReplacementTile(layer, m != null ? m.id : id, getSurroundingTileIDs(terrain, r, c, layer));
						// Uses terrainTilePut, not terrainTilePutSafe, so changed neighbours do
						// not start autotiling of their own and the change does not spread beyond
						// one ring.
						if (repl != null && !repl.equals(id)) terrainTilePut(terrain, repl, layer, r, c);
					}
			} catch (RuntimeException e) {
				// without terrain_join.json the tile is put as chosen
				Log.w("Ui", "autotiling: " + e.getMessage());
			}
		}
	}

	/** The 8 neighbours' tile ids clockwise from the top, null off the map or where empty. */
	Integer[] getSurroundingTileIDs(Terrain terrain, int row, int col, ETargetedLayers layer) {
		Integer[] ids = new Integer[8];
		for (int i = 0; i < 8; i++) {
			int r = row + WorldMap.ADJACENT8[i][0], c = col + WorldMap.ADJACENT8[i][1];
			ids[i] = getGame().mWorldMap.isTileInMapNoTileCheck(r, c) ? terrain.get(r, c, layer) : null;
		}
		return ids;
	}

	public void terrainTileDeletevisual(ETargetedLayers layer, int row, int col) {
		AnimatedSprite[][] a = layer == ETargetedLayers.TERRAIN ? terrainSprites : decorSprites;
		// Both tables are null before createWorldMap, and nothing is deleted then.
		if (a != null && a[row][col] != null) {
			gameForm.detachAnything(a[row][col]);
			a[row][col] = null;
		}
	}

	@Override
	public void terrainDecorTileErase(Terrain terrain, int row, int col) {
		terrain.del(row, col, ETargetedLayers.TERRAIN_DECOR);
		terrainTileDeletevisual(ETargetedLayers.TERRAIN_DECOR, row, col);
	}

	/** decorId 0 erases the decoration of the tile. */
	@Override
	public void terrainDecorSet(int decorId, int row, int col) {
		Terrain t = getGame().modifiedMapIdent != null ? getGame().modifiedMapIdent.terrain : null;
		if (t == null) return;
		if (decorId == 0) terrainDecorTileErase(t, row, col);
		else terrainTilePut(t, decorId, ETargetedLayers.TERRAIN_DECOR, row, col);
	}

	/** Fog of war: tiles the observing player cannot see are darkened, and hidden units hidden. */
	@Override
	public void refreshVisibility(Player player) {
		// Returns before createWorldMap has run, and for any player but the observing one, since
		// only that player's view is drawn.
		if (fogShapes == null || getGame().turnHandler == null || player != getGame().turnHandler.currentObservingPlayer) return;
		boolean revealed = GameForm.isModifyMode || getGame().mWorldMap.isRevealedMap();
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		try {
			for (int r = 0; r < fogShapes.length; r++)
				for (int c = 0; c < fogShapes[r].length; c++) {
					// In the editor or on a revealed map no tile counts as fogged, which hides
					// every existing rectangle.
					boolean fog = !revealed && !player.isTileVisibleToPlayer(r, c);
					// A rectangle is made only for a tile that becomes fogged, as 50% black, and
					// is kept for later toggling.
					if (fog && fogShapes[r][c] == null) {
						fogShapes[r][c] = new Rectangle(toScene(c), toScene(r), Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS, gameForm.getVertexBufferObjectManager());
						fogShapes[r][c].setColor(0, 0, 0, 0.5f);
						fogShapes[r][c].setCullingEnabled(true);
						layerVisibility.attachChild(fogShapes[r][c]);
					}
					if (fogShapes[r][c] != null) fogShapes[r][c].setVisible(fog);
				}
		} finally {
			lock.unlock();
		}
		// Units are repositioned after the fog, so their visibility follows the same view as the
		// tiles.
		refreshAllUnitsPositionAndVisibility();
	}

	@Override
	public void showHideLayers(boolean show) {
		// The terrain, decor, fog, shoot-range and selection layers are not touched.
		for (Entity l : new Entity[]{layerCarriers, layerCarriersThatCanMove, layerUnits, layerOverlaps, layerHighlight, layerWayPoint})
			l.setVisible(show);
	}

	// ---------------- HUD texts and messages ----------------

	/** Creates the hourglass shown while the AI plays. */
	public void initGlobalSprites(GameForm mf) {
		// Without the hourglass texture, hourGlassSprite stays null. showAiIsPlaying and
		// showAiIsNotPlaying return early in that case.
		if (imgHourGlass == null) return;
		// Centred horizontally, 40 pixels below the top of the HUD.
		hourGlassSprite = new AnimatedSprite(GameForm.CAMERA_WIDTH / 2 - imgHourGlass.texture.getWidth() / 2, 40, imgHourGlass.texture, mf.getVertexBufferObjectManager());
		hourGlassSprite.setVisible(false);
		mf.hud.attachChild(hourGlassSprite);
	}

	@Override
	public void onScoreChanged(Player changed) {
		if (scoreTexts == null) return;
		// i counts only the rows shown, so neutral players leave no gap. For seats neutral, A, B,
		// player A goes to row 0 and B to row 1.
		int i = 0;
		for (Player p : getGame().players) {
			if (p.isNeutral() || i >= scoreTexts.size()) continue;
			Text t = scoreTexts.get(i);
			t.setText(p.name + ": " + p.getScore());
			t.setColor(org.andengine.util.color.ColorUtils.convertARGBPackedIntToColor(p.getColor().rgb));
			// The row's y is 3 + i × (font height + 2), so rows are stacked 2 pixels apart.
			t.setPosition(3, 3 + i * (GameForm.C_ON_SCREEN_PLAYERSCORE_FONT_HEIGHT + 2));
			i++;
		}
	}

	@Override
	public void labelRelevantStateChanged() {
		if (hudImageLabel != null && !isMapEditMode()) hudImageLabel.updateTexts();
	}

	@Override
	public void showAiIsPlaying(EShowAiIsPlayingOptions option) {
		if (hourGlassSprite == null) return;
		// NORMAL, and any option other than SAVE and UPLOAD, uses the plain hourglass.
		TextureHolder h = option == EShowAiIsPlayingOptions.SAVE ? imgHourGlassSave : option == EShowAiIsPlayingOptions.UPLOAD ? imgHourGlassUpload : imgHourGlass;
		hourGlassSprite.setTextureRegion(h.texture);
		// Frames change every 200 ms. An animation that is already running is not restarted when
		// only the texture switches.
		if (!hourGlassSprite.isAnimationRunning() && hourGlassSprite.getTileCount() > 1) hourGlassSprite.animate(200, true);
		hourGlassSprite.setVisible(true);
	}

	@Override
	public void showAiIsNotPlaying() {
		if (hourGlassSprite == null) return;
		hourGlassSprite.stopAnimation();
		hourGlassSprite.setVisible(false);
	}

	@Override
	public void showMessageFadingStatus(String strOutput) {
		gameForm.spotTextManager.showTextForPlayerEmulationStatus(strOutput);
	}

	@Override
	public void showMessageFadingFrontal(String msg) {
		gameForm.spotTextManager.showTextForPlayerEmulationFrontMessage(msg);
	}

	@Override
	public void spotShowTextBottomRight(String string) {
		gameForm.spotTextManager.showTextForAbilities(string);
	}

	@Override
	public void unitSpot(ETextType type, String info, Unit unit) {
		// a unit's text shows only where the unit is shown (fog of war)
		if (isUnitVisibleToObserver(unit)) gameForm.spotTextManager.showTextForUnits(type, info, unit);
	}

	@Override
	public void unitSpotDebug(ETextType type, String info, Unit unit, TileLocation diffTo, int color) {
		if (!isUnitVisibleToObserver(unit)) return;
		gameForm.spotTextManager.showTextForUnits(type, info, unit);
		if (diffTo != null) gameForm.spotTextManager.showDebugLine(unit.getSafeLocation(), diffTo, 5f, color);
	}

	@Override
	public void tileSpotDebug(ETextType type, String info, TileLocation targetTl, int color) {
		gameForm.spotTextManager.showTextForLocation(type, info, targetTl, 5f);
	}

	@Override
	public void tileSpotLineDebug(ETextType type, String info, TileLocation fromTl, TileLocation toTl, int color, int arrowSize) {
		gameForm.spotTextManager.showDebugLine(fromTl, toTl, 5f, color);
		if (info != null) gameForm.spotTextManager.showTextForLocation(type, info, toTl, 5f);
	}

	@Override
	public void tileSpotGridBoxDebug(ETextType type, String info, TileLocation fromTl, TileLocation toTl, int lineWidth, float txtScale) {
		gameForm.spotTextManager.showDebugLine(fromTl.column, fromTl.row, toTl.column, toTl.row, lineWidth, 5f, -1);
		if (info != null) gameForm.spotTextManager.showTextForLocation(type, info, fromTl, 5f);
	}

	@Override
	public void tileSpotBoxDebug(ETextType type, String info, TileLocation tl, int width, int height) {
		gameForm.spotTextManager.showTextForLocation(type, info, tl, 5f);
	}

	@Override
	public void showMessageTooltip(TileLocation tl, String title, String msg, Integer unused, Integer unused2) {
		// The camera moves to the tile first, so the message appears beside it on screen.
		centerOnTile(tl.row, tl.column);
		gameForm.spotTextManager.showTextForLocation(ETextType.MSG, msg, tl, 8f);
	}

	@Override
	public void showMessage(final String strTitle, final String msg, boolean checkUserSettings) {
		// Posted to the UI thread, since Android dialogs must be built there. This can be reached
		// from the AI thread, for example through showMsgHotseatPlayer after playerSaidNextTurn.
		gameForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(gameForm);
				// Without a title, the generic information title is used. The cancel button is
				// hidden, leaving only OK.
				d.txtTitle.setText(strTitle != null ? strTitle : Lang.getString(R.string.ZTS_Information));
				d.txtMsg.setText(msg);
				d.btCancel.setVisibility(View.GONE);
				d.show();
			}
		});
	}

	@Override
	public void showMessage(Integer txtId, int iconId, boolean checkUserSettings) {
		showMessage(null, Lang.getString(txtId), checkUserSettings);
	}

	/** The message, plus the online or offline text; online, OK runs clickJumpOnline. */
	@Override
	public void showMessageEx(final Integer txtId, final Integer txtIfOnline, final Integer txtIfOffline, final View.OnClickListener clickJumpOnline) {
		gameForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Connectivity is checked once, when the dialog is built. The same answer picks
				// the extra text and decides on OK whether clickJumpOnline runs.
				final boolean online = ZTSPacket.isInternetConnected(gameForm, false);
				final VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(gameForm);
				d.txtTitle.setText(R.string.ZTS_Information);
				Integer extra = online ? txtIfOnline : txtIfOffline;
				// The extra text goes on its own line after the message. A null extra adds
				// nothing.
				d.txtMsg.setText(Lang.getString(txtId) + (extra == null ? "" : "\n" + Lang.getString(extra)));
				d.btCancel.setVisibility(View.GONE);
				d.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.cancel();
						if (online && clickJumpOnline != null) clickJumpOnline.onClick(v);
					}
				});
				d.show();
			}
		});
	}

	@Override
	public void showMsgHotseatPlayer(Player player) {
		// The highlight and path are cleared, so the next hot-seat player does not see the
		// previous player's selection.
		hideHightlightAndPath();
		showMessage(player.name, Lang.getString(R.string.running_games_list_txt_your_turn), false);
	}

	@Override
	public void notifyAgeReached(Unit unit, Player player) {
		if (unit != null) unitSpot(ETextType.MSG, FileHandling.getUnitNiceName(unit.type), unit);
	}

	@Override
	public void notifyPopLimitReached(Unit tc, int currPop) {
		// Only units of the observing player report the limit, for example "12/12", and only where
		// unitSpot finds them visible.
		if (tc.getPlayer() == getGame().turnHandler.currentObservingPlayer) unitSpot(ETextType.MSG, currPop + "/" + getGame().maxPop, tc);
	}

	@Override
	public void notifyNewTech(int tech, boolean techNew, Unit unit) {
		if (unit != null && unit.getPlayer() == getGame().turnHandler.currentObservingPlayer) unitSpot(ETextType.MSG, FileHandling.getUnitNiceName(tech), unit);
	}

	@Override
	public void notifyUniqueOrLegendaryStoppedProduction(Unit buildPlannedUnit, Unit unitBuilding) {
		if (unitBuilding.getPlayer() == getGame().turnHandler.currentObservingPlayer) unitSpot(ETextType.MSG, FileHandling.getUnitNiceName(buildPlannedUnit.type), unitBuilding);
	}

	@Override
	public void showMessagesActivity() {
		// The game form is handed to the messages screen in a static field, set before the
		// activity starts.
		GameMessagesFragment.mf = gameForm;
		Intent i = new Intent(gameForm, GameMessagesActivity.class);
		i.putExtra(GameMessagesFragment.EXTRA_MODE, GameMessagesFragment.EMode.SHOW);
		gameForm.startActivity(i);
	}

	@Override
	public void gameOverForObservingPlayer(final boolean hasUserWon, int unused, int castleId, String serialized) {
		gameForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When no player can be found for the panel, no dialog appears.
				View v = gameOverForObservingPlayerGetLayout(getGame(), gameForm);
				if (v == null) return;
				final android.app.Dialog d = new android.app.Dialog(gameForm);
				d.setContentView(v);
				v.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View b) {
						d.cancel();
						// The level-up note waits until the game-over panel is closed, so the two
						// dialogs never stack.
						showXpLevelUpDialogIfNeeded(gameForm);
					}
				});
				d.show();
			}
		});
	}

	/**
	 * The game-over panel of the logged (else observing) player: won or lost, and the XP of the
	 * game, which is collected into the account here (once per game).
	 */
	public static View gameOverForObservingPlayerGetLayout(Game game, Activity activity) {
		Player p = game.getLoggedPlayer();
		if (p == null && game.turnHandler != null) p = game.turnHandler.currentObservingPlayer;
		if (p == null) return null;
		boolean won = game.isPlayerAWinner(p);
		// needsXpCollect, together with the xpAlreadyCollected flag set below, stops a game's XP
		// from being added twice when the panel is built again.
		if (Xp.needsXpCollect(p, game)) {
			AccountDataHandler adh = new AccountDataHandler(activity);
			Xp xp = adh.getAccountData().getXp();
			// The final XP is rounded to a whole number, so 12.5 becomes 13 and 12.4 becomes 12.
			xp.addXp((int) Math.round(p.getXpPlayerMapData().getXpFinal()));
			xp.registerGameAsCollected(game);
			// For example, a local game on a FIX map counts as RND, and a local game on a map of
			// any other type counts as CAMP.
			com.tellevan.strategylibrary.map.MapIdent mi = game.getMapIdent();
			// a won game counts towards the account's won-maps achievements, by the map's kind as CounterValues sorts them
			if (won) EventHandler.gameFinished(game.isNetworkGame ? EventHandler.EMapClass.MULTI : mi != null && (mi.mapType == Maps.EMapTypes.FIX || mi.mapType == Maps.EMapTypes.MP_SCENARIO) ? EventHandler.EMapClass.RND : EventHandler.EMapClass.CAMP, true, p.cntNextTurnPresses, p.getScoreEndGame(), adh);
			p.getXpPlayerMapData().xpAlreadyCollected = true;
			// The account is saved at once, so the collected XP and the flag persist together.
			adh.saveAccountData();
		}
		// Runs every time the panel is built. recordMapResult itself returns unless the player won
		// a map with star limits.
		recordMapResult(game, p, activity);
		String result = Lang.getString(won ? R.string.running_games_list_txt_gameover_won : R.string.running_games_list_txt_gameover_lost);
		LinearLayout l = new LinearLayout(activity);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(24, 24, 24, 24);
		TextView title = new TextView(activity);
		title.setText(result);
		title.setTextSize(20);
		TextView msg = new TextView(activity);
		msg.setText(XpHandler.getXPText("", p, !won, false, false));
		Button ok = new Button(activity);
		// The id btOk lets gameOverForObservingPlayer find this button and attach its listener.
		ok.setId(R.id.btOk);
		ok.setText(android.R.string.ok);
		l.addView(title);
		l.addView(msg);
		l.addView(ok);
		return l;
	}

	/**
	 * A won map with star turn counts (a campaign map, not a test-play from the editor) goes into
	 * the account: score, turns and stars (3 within maxTurnsFor3Star, 2 within maxTurnsFor2Star).
	 */
	static void recordMapResult(Game game, Player p, Activity activity) {
		com.tellevan.strategylibrary.map.MapIdent mi = game.getMapIdent();
		// Losses, maps without a 3-star limit and test-plays from the editor record nothing.
		if (!game.isPlayerAWinner(p) || mi == null || mi.maxTurnsFor3Star <= 0 || game.isMapDesignRunnedMap()) return;
		int turns = p.cntNextTurnPresses;
		// With limits 10 and 15, 9 turns give 3 stars, 12 turns give 2, and 20 turns give 1.
		int stars = turns <= mi.maxTurnsFor3Star ? 3 : turns <= mi.maxTurnsFor2Star ? 2 : 1;
		AccountDataHandler adh = new AccountDataHandler(activity);
		adh.getAccountData().setMapResult(mi.mapKey, p.getScoreEndGame(), stars, turns);
		adh.saveAccountData();
	}

	/** Tells the player about a level reached by collected XP, once. */
	public static void showXpLevelUpDialogIfNeeded(Activity activity) {
		AccountDataHandler adh = new AccountDataHandler(activity);
		Xp xp = adh.getAccountData().getXp();
		if (!xp.levelUpNeedsNotify) return;
		// The flag is cleared and saved before the dialog opens, so the note shows only once even
		// if the app stops while it is open.
		xp.levelUpNeedsNotify = false;
		adh.saveAccountData();
		VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(activity);
		d.txtTitle.setText(R.string.ZTS_Information);
		d.txtMsg.setText(xp.getLevelAndLevelXpPerTotalXP());
		d.btCancel.setVisibility(View.GONE);
		d.show();
	}

	// ---------------- state of the screen ----------------

	@Override
	public boolean isUserHaveShopItem(int shopItemId) {
		return adh.hasShopItem(shopItemId);
	}

	@Override
	public void startStopUserNoNeedsAnimations(EAnimSkip animSkip) {
		// Animations are off exactly while skipping is START. Any other value turns them back on.
		GameForm.TURNOFF_ANIMATIONS = animSkip == EAnimSkip.START;
	}

	@Override
	public void setPlayerEmulationToWaiting() {
		gameForm.getActionListManager().setState(com.tellevan.strategylibrary.server.ActionLog.ActionListManager.EStates.WAIT_OTHERS);
		showAiIsNotPlaying();
	}

	@Override
	public boolean isReadonlyModeEmulateOtherMultiPlayer() {
		return gameForm.isReadonlyModeEmulateOtherMultiPlayer();
	}

	@Override
	public void setReadonlyEmulateOtherPalyer() {
		gameForm.setReadonlyModePermanent(false);
	}

	@Override
	public boolean isLastAIRun() {
		return isLastAIRun;
	}

	@Override
	public void finishGame() {
		gameForm.finish();
	}

	// ---------------- actions ----------------

	/** The AI plays the current player's turn off the UI thread, then ends the turn. */
	@Override
	public void startAiForCurrentPlayer() {
		// The player is captured before the AI runs. The turn is ended below only if it is still
		// that player's turn afterwards.
		final Player p = getGame().turnHandler.currentPlayer;
		// The screen is read-only and the hourglass shows for as long as the AI plays.
		gameForm.setReadonlyModeTemporary(true);
		showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					isLastAIRun = true;
					gameForm.ai.playTurn(getGame(), p);
				} finally {
					// This finally block restores read-only mode and the hourglass even when the
					// AI throws. In that case the exception leaves run(), and the turn is not
					// passed on.
					isLastAIRun = false;
					gameForm.setReadonlyModeTemporary(false);
					showAiIsNotPlaying();
				}
				// If the AI already ended the turn itself, the current player differs and
				// playerSaidNextTurn is not called a second time.
				if (getGame().turnHandler.currentPlayer == p) getGame().turnHandler.playerSaidNextTurn(gameForm, true, true);
			}
		};
		// With SWITCH_NO_THREADS_ON_AI, the AI runs on the calling thread, which is blocked until
		// the turn is done.
		if (GameForm.SWITCH_NO_THREADS_ON_AI) r.run();
		else new Thread(r, "AI").start();
	}

	@Override
	public void startAiForCurrentPlayerNG() {
		startAiForCurrentPlayer();
	}

	/** A task of a tap (or of the waypoints): logged for network games, executed, selection refreshed. */
	public void postBasicTask(BasicTaskToPost task, boolean fromAi, boolean reselect) {
		// The highlights go first, so nothing points at the old position. In network games, manual
		// actions are logged before they execute.
		hideHightlightAndPath();
		if (getGame().isNetworkGame && task.isManualAction())
			com.tellevan.strategylibrary.server.ActionLog.ActionListManager.addAction(getGame(), task);
		basicTaskExecution(task);
		Unit u = task.getUnitExecutor();
		// Only a living unit that still has sprites is selected again, with its highlight at its
		// new place.
		if (reselect && u != null && u.isAlive() && u.uiReference != null)
			highLight.showHighlightForUnit((UiUnit) u.uiReference, false, 0);
	}

	/** Executes one task of a unit on the map by the game's rules. */
	@Override
	public void basicTaskExecution(BasicTaskToPost task) {
		Unit u = task.getUnitExecutor();
		// A task that has lost its unit reference is re-linked by id. If that fails, nothing runs
		// at all.
		if (u == null && !task.reassignUnitExecutorByID(getGame().mWorldMap)) return;
		u = task.getUnitExecutor();
		WorldMap map = getGame().mWorldMap;
		int row = task.getRow(), col = task.getColumn();
		// target is the unit on the task's tile. It is null off the map or on an empty tile.
		Unit target = map.isTileInMap(row, col) ? map.getTileUnit(row, col) : null;
		boolean ok = false;
		isUnitAnimationRunning = true;
		try {
			switch (task.getTaskType()) {
				case BasicTaskToPost.BASIC_TASK_MOVE:
					// A path carried by the task, from the tap, is reused. Otherwise one is
					// searched within the unit's remaining movement.
					TileLocation[] path = task.gethLightPath();
					if (path == null) path = map.pathFindingManager.pathFinding.findPath(u, row, col, 0, u.getRemainingMovement(), false);
					if (path == null) break;
					// Each step costs 1 movement, even where the mover passes an occupied tile
					// without standing on it. The walk stops at 0 movement, on death or at the
					// target. With 3 moves and a 5-step path, three steps are taken.
					for (TileLocation tl : path) {
						if (u.getRemainingMovement() <= 0 || !u.isAlive()) break;
						// a unit on the way that takes the mover neither in nor over is passed, not stood on
						Unit there = map.getTileUnit(tl.row, tl.column);
						if (there == null || there == u || map.isOccupiableBy(there, u) || there.canCarryMe(u, true, true) != null)
							map.moveUnitToLoc(u, tl.row, tl.column, true);
						u.setRemainingMovement(u.getRemainingMovement() - 1, true);
						if (tl.row == row && tl.column == col) break;
					}
					// A move counts as successful once a path exists, even when no step was taken.
					ok = true;
					break;
				case BasicTaskToPost.BASIC_TASK_ATTACK:
					if (target != null && u.isRemainingAction()) {
						faceToDirection(u, target.getSafeLocation());
						// actionDamage takes the target first and the acting unit second; it uses up the action itself
						DamageManager.actionDamage(target, u, row, col);
						ok = true;
					}
					break;
				case BasicTaskToPost.BASIC_TASK_HEAL:
				case BasicTaskToPost.BASIC_TASK_MEND:
					if (target != null && u.isRemainingAction()) {
						boolean heal = task.getTaskType() == BasicTaskToPost.BASIC_TASK_HEAL;
						int power = heal ? u.healPower : u.mendPower;
						// hp rises by the unit's power: hp 4 with power 3 calls applyHp(7).
						target.applyHp(target.hp + power);
						// A mend that brings a building to full hp or more also ends its
						// construction.
						if (!heal && target.isUnderConstruction && target.hp >= target.hpMax) target.isUnderConstruction = false;
						EffectManager.applyEffectsByThisSlot(target, heal ? -1 : -2, u, true);
						unitSpot(ETextType.HEAL, "+" + power, target);
						EventHandler.eventUnitHpChanged(getGame(), target);
						u.remainingActionConsume(false);
						refreshUnitUi(target);
						ok = true;
					}
					break;
				case BasicTaskToPost.BASIC_TASK_SPELLCAST:
					if (u.isRemainingAction()) {
						// An effect id given on the task wins. Otherwise the unit's weapon effect
						// is used.
						EffectDef def = task.effectDefID != null ? Const.effectDefs.get(task.effectDefID) : EffectManager.getWeaponEffect(u, -3);
						if (def != null) ok = EffectManager.castOnTile(u, def, map, row, col);
						else if (target != null && u.canConvertToTile(map, row, col, 0)) {
							target.applyConvert(u.getPlayer(), false, u);
							ok = true;
						}
						// The action is used up whether or not the cast or conversion succeeded.
						u.remainingActionConsume(false);
						if (map.getTileUnit(row, col) != null) refreshUnitUi(map.getTileUnit(row, col));
					}
					break;
				default:
					// Other task types build only when they name a unit type to build. Otherwise
					// nothing runs and ok stays false.
					if (task.unitToBuild != null) {
						buildStructure(task.unitToBuild, u, row, col);
						ok = true;
					}
			}
		} finally {
			isUnitAnimationRunning = false;
		}
		// The outcome is stored on the task for the code that posted it.
		task.wasActionSuccessful = ok;
		// A unit that died during the task skips refreshUnitUi. updateUiUnitRemainingToDo returns
		// early on its own when the sprites are gone.
		if (u.isAlive()) refreshUnitUi(u);
		updateUiUnitRemainingToDo(u);
		labelRelevantStateChanged();
	}

	/** The builder starts a structure on (row, col): it appears under construction. */
	public void buildStructure(int unitType, Unit builder, int row, int col) {
		buildStructureCore(unitType, builder.getPlayer(), row, col);
		// The builder's action is consumed only after the structure exists, and its sprite is
		// dimmed or refreshed to match.
		builder.remainingActionConsume(true);
		refreshUnitUi(builder);
	}

	@Override
	public Unit buildStructureCore(int unitId, Player owner, int row, int col) {
		UiUnit ui = addUnit(unitId, owner, row, col);
		ui.unit.isUnderConstruction = true;
		// A new structure starts under construction with a tenth of its max hp, but at least 1.
		// Max 50 gives 5, and max 5 gives 0.5, which is raised to 1. Mends then bring it to full,
		// which ends construction.
		ui.unit.applyHp(Math.max(1, ui.unit.hpMax / 10f));
		// The event fires here because the four-argument addUnit fires none.
		EventHandler.eventUnitAdded(getGame(), owner, ui.unit, null);
		refreshUnitUi(ui.unit);
		return ui.unit;
	}

	/** A produced or granted unit: next to (or into) the cohort, or on the tile given. */
	@Override
	public <T> Unit addUnitToGameCall(int unitId, Player owner, Unit cohort, TileLocation tl) {
		WorldMap map = getGame().mWorldMap;
		if (tl == null && cohort != null) {
			Unit sample = UnitSamples.getSample(unitId);
			// With no tile given, a cohort that can carry the unit takes it aboard. The new unit
			// is then the last one it carries.
			if (cohort.canCarry() && sample != null && cohort.canCarryMe(sample, false, true) != null) {
				addUnit(unitId, owner, -1, -1, -1, null, cohort, true, true);
				return cohort.getCarriedUnitsForReading().get(cohort.getCarriedUnitsForReading().size() - 1);
			}
			// Otherwise a free tile around the cohort is searched.
			tl = cohort.findSteppablePlaceAroundMe(sample, false);
		}
		// When no tile is found, or the tile is off the map, nothing is made and null is returned.
		// runProduction treats that as no unit made.
		if (tl == null || !map.isTileInMap(tl.row, tl.column)) return null;
		Unit u = addUnit(unitId, owner, tl.row, tl.column).unit;
		EventHandler.eventUnitAdded(getGame(), owner, u, cohort);
		return u;
	}

	@Override
	public void fireFromTo(Unit attacker, Unit target) {
		// No shot is drawn when either unit has no sprites or animations are off.
		if (attacker.uiReference == null || target.uiReference == null || GameForm.TURNOFF_ANIMATIONS) return;
		gameForm.spotTextManager.showDebugLine(attacker.getSafeLocation(), target.getSafeLocation(), 0.5f, 0xFFFF3030);
	}

	/** Starts placing a summoned or cast structure through the build confirmation (floating preview). */
	@Override
	public boolean startFloating(int power, EffectDef effectDef, Unit casterUnit, TileLocation srcTl, TileLocation targetTl, int ticksDelay, GameForm.OnBuildListener onBuildFlagListener, boolean isTile) {
		return gameForm.buildConfirmationHandler.startFloating(null, effectDef, casterUnit, targetTl, srcTl, ticksDelay, onBuildFlagListener, isTile);
	}
}
