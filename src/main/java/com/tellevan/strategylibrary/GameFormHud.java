/*
 * Builds the game screen's HUD buttons from layout definitions and turns taps on them into game
 * actions. button() creates each HudButton from a definition id and records it in buttonIds.
 * onAreaTouched later uses that map to find the tapped button's id and passes it to the switch in
 * buttonPressed. initHudButtonsAndTexts must run before any tap arrives, because it registers this
 * object as the HUD's touch listener and creates the unusedUnitManager that the unit and next-turn
 * paths use. Map editor state (tool, autotile and scroll-lock flags) is kept on the GameForm, and
 * refreshMapEditToolButtons shows it as button alpha.
 */
package com.tellevan.strategylibrary;

import android.view.View;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.HudButtonList;
import com.tellevan.strategylibrary.gui.UnusedUnitManager;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;
import com.tellevan.strategylibrary.gui.spottext.SpotTextManager;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;

/**
 * The game screen's HUD: creates the HUD buttons from the layout definitions, routes their taps
 * (next turn, zoom, unit buttons, shop items, map editor tools, menu) and moves the camera.
 */
public class GameFormHud implements IOnAreaTouchListener {
	/**
	 * Zoom bounds for the zoom buttons; zoomByFactor keeps every zoom between 0.25 and 2.
	 */
	static final float ZOOM_MIN = 0.25f, ZOOM_MAX = 2f;
	final GameForm mf;
	/**
	 * Reverse lookup from a created button to its layout id, read by onAreaTouched and
	 * refreshMapEditToolButtons; a button not made through button() has no entry, so its taps
	 * trigger no action.
	 */
	final HashMap<HudButton, String> buttonIds = new HashMap<HudButton, String>();
	/**
	 * Extra game-mode buttons that the TEXTURE_HUD_MORE button toggles together.
	 */
	final HudButtonList moreButtons = new HudButtonList();
	/**
	 * Map editor tool and switch buttons, drawn bright or faded by refreshMapEditToolButtons.
	 */
	final HudButtonList mapEditButtons = new HudButtonList();
	HudButton hudButtonNextTurn, hudButtonMenu, hudButtonChooseTerrain, hudButtonChooseUnit;
	UnusedUnitManager unusedUnitManager;

	public GameFormHud(GameForm mf) {
		this.mf = mf;
	}

	/**
	 * Returns null and registers nothing when the layout has no definition for the id; a Ui field
	 * assigned from it then holds null.
	 */
	HudButton button(String id) {
		ButtonDefinition bd = mf.layoutManager.getBtnDefSafe(id);
		if (bd == null) return null;
		HudButton b = new HudButton(mf.ui, mf, bd);
		buttonIds.put(b, id);
		return b;
	}

	/** Creates the HUD buttons and texts of the game or of the map editor, all hidden but the always-on ones. */
	public void initHudButtonsAndTexts() {
		Ui ui = mf.ui;
		// showMessageAnimation calls mf.spotTextManager without a null check, so it relies on this
		// line having run.
		mf.spotTextManager = new SpotTextManager(mf);
		unusedUnitManager = new UnusedUnitManager(ui);
		// Taps on HUD areas reach onAreaTouched only after this registration.
		mf.hud.setOnAreaTouchListener(this);
		// The zoom buttons are kept only in buttonIds; their taps still work through the id
		// lookup.
		button("imgHUDZoomIn");
		button("imgHUDZoomOut");
		ui.hudButtonUnitPrev = button("TEXTURE_HUD_BUTT_UNIT_PREV");
		ui.hudButtonUnitNext = button("TEXTURE_HUD_BUTT_UNIT_NEXT");
		ui.hudButtonMessages = button("imgHUDMessages");
		ui.hudButtonMapEditUndo = button("TEXTURE_HUD_MAPEDIT_UNDO");
		ui.hudButtonObjectives = button("TEXTURE_HUD_MISSION_BRIEFING");
		ui.hudButtonNextHighlight = button("imgHUDNextHighlight");
		ui.hudButtonKillUnit = button("imgHUDKillUnit");
		ui.hudButtonControlUnit = button("imgHUDControlUnit");
		ui.hudButtonUnitInfo = button("imgHUDUnitInfo");
		ui.hudButtonSetWaypoint = button("imgHUDWaypoint");
		ui.hudButtonStandGround = button("imgHUDStandGround");
		ui.hudButtonShopConvert = button("imgHUDShopConvert");
		ui.hudButtonShopStuffy = button("imgHUDShopStuffy");
		ui.hudButtonShopIncinerate = button("imgHUDShopIncinerate");
		ui.hudButtonShopClone = button("imgHUDShopClone");
		ui.hudButtonShopCure = button("imgHUDShopCure");
		ui.hudButtonShopStrengthen = button("imgHUDShopStrengthen");
		// Every unit, message, undo and shop button starts hidden, including undo, which the
		// editor branch below shows again.
		for (HudButton b : new HudButton[]{ui.hudButtonUnitPrev, ui.hudButtonUnitNext, ui.hudButtonMessages, ui.hudButtonMapEditUndo, ui.hudButtonNextHighlight,
				ui.hudButtonKillUnit, ui.hudButtonControlUnit, ui.hudButtonUnitInfo, ui.hudButtonSetWaypoint, ui.hudButtonStandGround, ui.hudButtonShopConvert,
				ui.hudButtonShopStuffy, ui.hudButtonShopIncinerate, ui.hudButtonShopClone, ui.hudButtonShopCure, ui.hudButtonShopStrengthen})
			b.setVisible(false);
		// Editor mode replaces the mission briefing with undo and adds the tool buttons; game mode
		// adds next turn and the "more" row instead.
		if (GameForm.isModifyMode) {
			ui.hudButtonObjectives.setVisible(false);
			ui.hudButtonMapEditUndo.setVisible(true);
			// Undo is shown faded, at 0.3 alpha.
			ui.hudButtonMapEditUndo.setAlpha(0.3f);
			for (String id : new String[]{"TEXTURE_HUD_MAPEDIT_AUTOTILEING", "TEXTURE_HUD_MAPEDIT_SCROLL_LOCK", "TEXTURE_HUD_MAPEDIT_PICK", "TEXTURE_HUD_MAPEDIT_ERASE_UNIT",
					"TEXTURE_HUD_MAPEDIT_ERASE_DECOR", "TEXTURE_HUD_MAPEDIT_FILL", "TEXTURE_HUD_MAPEDIT_STAMP"})
				mapEditButtons.add(button(id));
			mapEditButtons.showAll();
			hudButtonChooseTerrain = button("addButtonChooseTerrain");
			hudButtonChooseUnit = button("addButtonChooseUnit");
			// Run once here so the alphas match the tool and switches already stored on mf.
			refreshMapEditToolButtons();
		} else {
			hudButtonNextTurn = button("imgHUDNextTurn");
			// Unlike the editor list, showAll is not called on these; the TEXTURE_HUD_MORE button
			// toggles them with invertVisible.
			for (String id : new String[]{"TEXTURE_HUD_SELECT_WAR_FACTORIES", "TEXTURE_HUD_SHOW_PRODUCTIONS", "TEXTURE_HUD_PASS_OWNERSHIP", "TEXTURE_HUD_SET_SKIN"})
				moreButtons.add(button(id));
			// Not kept in a field: its only handling is its id case in buttonPressed.
			button("TEXTURE_HUD_MORE");
			ui.hudImageLabel = ui.new HudImageLabel();
		}
	}

	/**
	 * The menu button is created apart from the others, so hudButtonMenu exists only after this
	 * call.
	 */
	public void initHudButtonMenu() {
		hudButtonMenu = button("TEXTURE_HUD_BUTTON_MENU");
	}

	@Override
	public boolean onAreaTouched(TouchEvent e, ITouchArea area, float x, float y) {
		// Only the release of a touch on a HudButton acts, and nothing acts while the game area is
		// loading; true is returned in every case, so the event counts as handled.
		if (!e.isActionUp() || !(area instanceof HudButton) || mf.isLoadingGameArea) return true;
		HudButton b = (HudButton) area;
		// Hidden buttons, and buttons with enablePress false, ignore taps.
		if (!b.isVisible() || !b.enablePress) return true;
		String id = buttonIds.get(b);
		// The second argument is true only for shop item ids, which start with imgHUDShop.
		b.onHudButtonPressed(false, id != null && id.startsWith("imgHUDShop"));
		if (id != null) buttonPressed(id);
		return true;
	}

	/** What each HUD button does. */
	void buttonPressed(String id) {
		Ui ui = mf.ui;
		// Each case that acts on a single unit checks sel for null first.
		Unit sel = ui.highLight.getHighlightedOnlyUnit();
		Player observer = mf.game.turnHandler.currentObservingPlayer;
		switch (id) {
			// Each press scales by 1.25: from 1.0, zooming in gives 1.25 and zooming out gives
			// 0.8, both then clamped to the zoom range.
			case "imgHUDZoomIn": zoomByFactor(mf.mCamera.getZoomFactor() * 1.25f); break;
			case "imgHUDZoomOut": zoomByFactor(mf.mCamera.getZoomFactor() / 1.25f); break;
			case "TEXTURE_HUD_BUTT_UNIT_PREV": unusedUnitManager.buttonPressed(UnusedUnitManager.EPrevNext.PREV, true); break;
			case "TEXTURE_HUD_BUTT_UNIT_NEXT": unusedUnitManager.buttonPressed(UnusedUnitManager.EPrevNext.NEXT, true); break;
			case "TEXTURE_HUD_BUTTON_MENU": menuButtonClicked(); break;
			case "TEXTURE_HUD_MORE": moreButtons.invertVisible(); break;
			case "imgHUDMessages": ui.showMessagesActivity(); break;
			case "imgHUDNextTurn":
				// Does nothing in read-only mode; otherwise it asks about unused units first.
				if (!mf.isReadonlyMode()) nextTurnButtonPressHandler(null, true);
				break;
			case "TEXTURE_HUD_MISSION_BRIEFING":
				if (mf.game.modifiedMapIdent != null && mf.game.modifiedMapIdent.flavourHtmlText != null)
					ui.showMessage(mf.game.modifiedMapIdent.niceName, android.text.Html.fromHtml(mf.game.modifiedMapIdent.flavourHtmlText).toString(), false);
				break;
			case "TEXTURE_HUD_SELECT_WAR_FACTORIES":
				ui.hideHightlightAndPath();
				// Only factories that are not TC and have a UI reference join the multi-selection;
				// the HUD then switches to its group buttons.
				for (Unit u : mf.game.mWorldMap.getAllPlayerUnits(observer, 0))
					if (u.isFactory() && !u.isTC() && u.uiReference != null) ui.highLight.multiSelectAddUnit(u);
				setButtonsForMutilselectMode(true);
				break;
			case "TEXTURE_HUD_SHOW_PRODUCTIONS":
				// Stores the opposite of whether indicators are needed now, then redraws them.
				Prefs.set(SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, !ui.isNeedProductionIndicator());
				ProductionIndicator.refreshProductionHighlights(mf);
				break;
			case "TEXTURE_HUD_PASS_OWNERSHIP":
				// hands the selected unit over to the allied player whose turn it is (network ally control)
				if (sel != null && sel.getPlayer() == observer && mf.game.turnHandler.currentPlayer != observer && observer.isAlly(mf.game.turnHandler.currentPlayer)) {
					// Runs only when the selected unit belongs to the observing player, another
					// player holds the turn, and that player is the observer's ally.
					sel.applyConvert(mf.game.turnHandler.currentPlayer, false, null);
					ui.refreshUnitUi(sel);
				}
				break;
			case "TEXTURE_HUD_SET_SKIN": CosmCommon.showPacksList(mf); break;
			case "imgHUDNextHighlight":
				if (sel != null) ui.highLight.showHighlightForUnit((Ui.UiUnit) sel.uiReference, false, 0);
				break;
			case "imgHUDUnitInfo":
				if (sel != null) DocHandler.showUnitStatsHTML(mf, sel.type, sel);
				break;
			case "imgHUDWaypoint":
				// With one unit selected, waypoint mode is SINGLE for that unit; with a group
				// highlighted, sel is null and MULTI is used.
				if (ui.highLight.isHighlightedAnyUnit())
					mf.waypointModeHandler.setWaypointMode(sel != null ? WaypointModeHandler.EWaypointModeHandlerModes.SINGLE : WaypointModeHandler.EWaypointModeHandlerModes.MULTI, sel);
				break;
			case "imgHUDStandGround":
				if (sel != null) {
					// Toggles between STAND_GROUND and NORMAL; any other stance becomes
					// STAND_GROUND.
					sel.stance = sel.isStance(Unit.EUnitStance.STAND_GROUND) ? Unit.EUnitStance.NORMAL : Unit.EUnitStance.STAND_GROUND;
					ui.refreshUnitUi(sel);
				}
				break;
			case "imgHUDKillUnit":
				if (sel != null) askKill(sel);
				break;
			case "imgHUDControlUnit":
				if (sel != null) {
					// Converts the selected unit to the observing player, then refreshes its
					// display.
					sel.applyConvert(observer, false, null);
					ui.refreshUnitUi(sel);
				}
				break;
			case "TEXTURE_HUD_MAPEDIT_UNDO": mf.gameManager.undoSavepointLoad(mf.game); break;
			// Each switch flips its flag, then the alphas are redrawn so the new state shows.
			case "TEXTURE_HUD_MAPEDIT_AUTOTILEING": mf.modifyMapAutotileing = !mf.modifyMapAutotileing; refreshMapEditToolButtons(); break;
			case "TEXTURE_HUD_MAPEDIT_SCROLL_LOCK": mf.modifyMapScrollLocked = !mf.modifyMapScrollLocked; refreshMapEditToolButtons(); break;
			case "TEXTURE_HUD_MAPEDIT_PICK": setTool(GameForm.EModifyMapTool.PICK); break;
			case "TEXTURE_HUD_MAPEDIT_ERASE_UNIT": setTool(GameForm.EModifyMapTool.ERASE_UNIT); break;
			case "TEXTURE_HUD_MAPEDIT_ERASE_DECOR": setTool(GameForm.EModifyMapTool.ERASE_DECOR); break;
			case "TEXTURE_HUD_MAPEDIT_FILL": setTool(GameForm.EModifyMapTool.FILL); break;
			case "TEXTURE_HUD_MAPEDIT_STAMP": setTool(GameForm.EModifyMapTool.STAMP); break;
			case "addButtonChooseTerrain": new UiDialogs(mf).showDialogBuildForMapEditingTerrain(PreparedSprites.ETargetedLayers.TERRAIN); break;
			case "addButtonChooseUnit": new UiDialogs(mf).showDialogBuildForMapEditing(null, false, -1, -1); break;
			default:
				// Any other id with the imgHUDShop prefix is a shop item and needs a selected
				// unit; unknown ids have no effect.
				if (id.startsWith("imgHUDShop") && sel != null) useShopItem(id, sel);
		}
	}

	void setTool(GameForm.EModifyMapTool tool) {
		mf.modifyMapTool = tool;
		// the erase and pick tools work on taps at once; stamp and fill need a chosen unit or tile
		if (tool == GameForm.EModifyMapTool.ERASE_DECOR || tool == GameForm.EModifyMapTool.ERASE_UNIT || tool == GameForm.EModifyMapTool.PICK)
			mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
		// Redrawn after the tool changes, so the newly chosen tool is the bright one.
		refreshMapEditToolButtons();
	}

	/** The chosen tool and the on/off switches are drawn bright, the others faded. */
	void refreshMapEditToolButtons() {
		// tools and values are parallel arrays: index i pairs a button id with its tool.
		String[] tools = {"TEXTURE_HUD_MAPEDIT_PICK", "TEXTURE_HUD_MAPEDIT_ERASE_UNIT", "TEXTURE_HUD_MAPEDIT_ERASE_DECOR", "TEXTURE_HUD_MAPEDIT_FILL", "TEXTURE_HUD_MAPEDIT_STAMP"};
		GameForm.EModifyMapTool[] values = {GameForm.EModifyMapTool.PICK, GameForm.EModifyMapTool.ERASE_UNIT, GameForm.EModifyMapTool.ERASE_DECOR, GameForm.EModifyMapTool.FILL, GameForm.EModifyMapTool.STAMP};
		for (HudButton b : mapEditButtons) {
			String id = buttonIds.get(b);
			// Switch buttons take their flag, and tool buttons are set by the loop below; with
			// tool FILL, only the fill button of the five tools gets alpha 1, and the rest get
			// 0.5.
			boolean on = id.endsWith("AUTOTILEING") ? mf.modifyMapAutotileing : id.endsWith("SCROLL_LOCK") ? mf.modifyMapScrollLocked : false;
			for (int i = 0; i < tools.length; i++) if (tools[i].equals(id)) on = mf.modifyMapTool == values[i];
			b.setAlpha(on ? 1f : 0.5f);
		}
	}

	void askKill(final Unit u) {
		// The dialog's views are Android views, so the dialog is built and shown on the UI thread.
		mf.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(mf);
				d.txtTitle.setText(R.string.ZTS_Confirmation);
				// The message is the unit's nice name; the unit is deleted only when OK is
				// pressed.
				d.txtMsg.setText(FileHandling.getUnitNiceName(u.type));
				d.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.cancel();
						// Clears highlight and path, then deletes the unit with null as the second
						// argument, while useShopItem passes the observer.
						mf.ui.hideHightlightAndPath();
						mf.game.mWorldMap.deleteUnit(u, null);
					}
				});
				d.show();
			}
		});
	}

	/** Uses an owned shop item on the selected unit (offensive ones only after a few turns). */
	void useShopItem(String id, final Unit target) {
		Player observer = mf.game.turnHandler.currentObservingPlayer;
		// Maps the button id to a spec; any id not matched, imgHUDShopConvert included, falls to
		// SHOP_CONVERT.
		ShopItems.ShopItem.ESpec spec = id.equals("imgHUDShopCure") ? ShopItems.ShopItem.ESpec.SHOP_CURE : id.equals("imgHUDShopStrengthen") ? ShopItems.ShopItem.ESpec.SHOP_STRENGTH
				: id.equals("imgHUDShopClone") ? ShopItems.ShopItem.ESpec.SHOP_CLONE : id.equals("imgHUDShopIncinerate") ? ShopItems.ShopItem.ESpec.SHOP_INCINERATE
				: id.equals("imgHUDShopStuffy") ? ShopItems.ShopItem.ESpec.SHOP_STUFFY_DOLL : ShopItems.ShopItem.ESpec.SHOP_CONVERT;
		ShopItems.ShopItem item = ShopItems.getSpecShopItem(spec);
		boolean offensive = spec == ShopItems.ShopItem.ESpec.SHOP_INCINERATE || spec == ShopItems.ShopItem.ESpec.SHOP_STUFFY_DOLL || spec == ShopItems.ShopItem.ESpec.SHOP_CONVERT;
		// Nothing is applied or consumed when the item is missing, when the observer cannot use
		// consumables, or when an offensive item is not allowed.
		if (item == null || !observer.canUseUpgradeConsumable() || (offensive && !mf.canUseOffensiveShopEffects())) return;
		switch (spec) {
			case SHOP_CURE: target.applyHp(target.hpMax); break;
			// Raises max HP by a quarter, at least 1, then heals fully: hpMax 20 becomes 25, and
			// hpMax 2 becomes 3.
			case SHOP_STRENGTH: target.hpMax += Math.max(1, target.hpMax / 4); target.applyHp(target.hpMax); break;
			case SHOP_CLONE: mf.ui.addUnitToGameCall(target.type, target.getPlayer(), target, null); break;
			// Halves current HP; for example, 9 is passed to applyHp as 4.5.
			case SHOP_INCINERATE: target.applyHp(target.hp / 2f); break;
			// Leaves the unit with no movement or actions remaining.
			case SHOP_STUFFY_DOLL: target.remainingMovement = 0; target.remainingActionCount = 0; break;
			default: target.applyConvert(observer, false, null);
		}
		// The item is consumed only after its effect has been applied.
		mf.consumeShopItemInGame(item.id, observer);
		mf.ui.hideHightlightAndPath();
		// A target left alive is redrawn; a dead one is removed, with the observer passed to
		// deleteUnit.
		if (target.isAlive()) mf.ui.refreshUnitUi(target);
		else mf.game.mWorldMap.deleteUnit(target, observer);
	}

	public void menuButtonClicked() {
		mf.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Editor mode opens the map edit menu; game mode opens the in-game menu.
				if (GameForm.isModifyMode) MapEditActivity.getMenuDialog(mf, mf.game).show();
				else new UiDialogs(mf).showDialogInGameMenu(mf, mf.adh, mf.game);
			}
		});
	}

	/**
	 * Ends the current turn (closing the dialog it came from). askIfUnitsUnused first shows the
	 * next unit that can still act, when there is one, and ends the turn on the next press.
	 */
	public void nextTurnButtonPressHandler(VisualPack.ArtDialog dialog, boolean askIfUnitsUnused) {
		if (dialog != null) dialog.cancel();
		// Network games never stop here. In a local game, when the next-unit button is hidden and
		// setButtonsVisibile(true) returns true, the method returns without ending the turn. The
		// next press finds the button visible and goes on.
		if (askIfUnitsUnused && !mf.game.isNetworkGame && unusedUnitManager != null && !mf.ui.hudButtonUnitNext.isVisible()
				&& unusedUnitManager.setButtonsVisibile(true)) return;
		// Hides the unused-unit buttons before the turn passes.
		if (unusedUnitManager != null) unusedUnitManager.setButtonsVisibile(false);
		mf.ui.hideHightlightAndPath();
		// The turn change runs on its own thread, named NextTurn, so the tap handler returns at
		// once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mf.game.turnHandler.playerSaidNextTurn(mf, true, true);
			}
		}, "NextTurn").start();
	}

	/** The chosen terrain tile's image is shown on the terrain chooser button. */
	public void setHudButtonMapEditTerrain() {
		TerrainTileDefinition td = GameForm.modifyTerrainModeSelectedTerrainDefinition;
		// Both must be set; only editor mode creates hudButtonChooseTerrain.
		if (td != null && hudButtonChooseTerrain != null)
			hudButtonChooseTerrain.setOverTexture(PreparedTextures.get(mf, mf.getTextureManager(), td.imgPrepTextureID), hudButtonChooseTerrain.bd);
	}

	public void setHudButtonMapEditUnit() {
		Player p = GameForm.modifyUnitsModeSelectedPlayer;
		Unit sample = UnitSamples.getSample(GameForm.modifyUnitsModeSelectedUnitType);
		// A null player passes no colour for the tint.
		if (hudButtonChooseUnit != null && sample != null)
			hudButtonChooseUnit.setOverTexture(BitmapHandler.getTiledTextureRuntimeLoad(mf.getTextureManager(), Ui.getImgName(sample), 1, null, null,
					p == null ? null : p.getColor()), hudButtonChooseUnit.bd);
	}

	/** Multi-selection shows only the buttons that work for a group (waypoint). */
	public void setButtonsForMutilselectMode(boolean on) {
		Ui ui = mf.ui;
		ui.hudButtonSetWaypoint.setVisible(on);
		// Unit info appears only outside multi-select, and only while a single unit is
		// highlighted.
		ui.hudButtonUnitInfo.setVisible(!on && ui.highLight.isHighlightedSingleUnit());
		ui.hudButtonObjectives.setVisible(!on);
	}

	/** The weapon choice of the selected unit is shown as a spot text (-3: its spell). */
	public void showWeaponOptions(int slot) {
		Unit u = mf.ui.highLight.getHighlightedOnlyUnit();
		if (u == null) return;
		Const.EffectDef def = com.tellevan.strategylibrary.unit.EffectManager.getWeaponEffect(u, slot);
		// Nothing is shown when no effect is defined for the slot or when there is no spot-text
		// manager.
		if (def != null && mf.spotTextManager != null) mf.spotTextManager.showTextForAbilities(Tools.getTextFromStringID(def.effectNameString, def.effectNameString));
	}

	public void hideWeaponOptions() {
	}

	public void showMessageAnimation(int row, int col, String text) {
		mf.spotTextManager.showTextForLocation(IMapUiConnector.ETextType.MSG, text, mf.game.mWorldMap.getTileLocation(row, col), 5f);
	}

	public void zoomByFactor(float factor) {
		// Clamps the factor: 3 becomes 2, and 0.1 becomes 0.25.
		mf.mCamera.setZoomFactor(Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, factor)));
	}

	/** Zooms out so the whole map (fit) or the furthest allowed fits on screen. */
	public void zoomOut(boolean fitMap, boolean instant) {
		// Without fitMap the result is ZOOM_MIN.
		float f = ZOOM_MIN;
		if (fitMap) {
			float w = mf.game.mWorldMap.mapSizeColumns * Defines.MAP_TILE_PIXELS, h = mf.game.mWorldMap.mapSizeRows * Defines.MAP_TILE_PIXELS;
			// For example, with 64-pixel tiles a map of 40 columns by 20 rows is 2560 by 1280; on
			// an 800 by 480 camera the factors are 0.3125 and 0.375, so the smaller one, 0.3125,
			// is used.
			f = Math.min(GameForm.CAMERA_WIDTH / w, GameForm.CAMERA_HEIGHT / h);
		}
		// The lower bound here is 0.05, not ZOOM_MIN, so a fitted large map can zoom further out
		// than the zoom buttons allow.
		mf.mCamera.setZoomFactor(Math.max(0.05f, Math.min(ZOOM_MAX, f)));
	}

	public void cameraCenterOnTile(int row, int col) {
		// The column gives the x centre and the row gives the y centre.
		mf.mCamera.setCenter(Ui.toSceneTileCenter(col), Ui.toSceneTileCenter(row));
	}

	/** Centres on the tile when it is off the middle part of the screen; true when the camera moved. */
	public boolean cameraCenterOnTileWasFar(int row, int col) {
		float dx = Math.abs(mf.mCamera.getCenterX() - Ui.toSceneTileCenter(col)), dy = Math.abs(mf.mCamera.getCenterY() - Ui.toSceneTileCenter(row));
		float z = mf.mCamera.getZoomFactor();
		// Far means more than a third of the visible width or height away, where visible size is
		// camera size divided by zoom: a width of 800 at zoom 2 shows 400, so the limit in x is
		// about 133.3.
		boolean far = dx > GameForm.CAMERA_WIDTH / z / 3 || dy > GameForm.CAMERA_HEIGHT / z / 3;
		if (far) cameraCenterOnTile(row, col);
		return far;
	}

	public void cameraCenterOnUnit(Unit u) {
		// Uses the unit's getSafeRow and getSafeCol values as the tile.
		cameraCenterOnTile(u.getSafeRow(), u.getSafeCol());
	}

	public void cameraSetCenterSafe(int x, int y) {
		// Sets the centre exactly as given, with no clamping here.
		mf.mCamera.setCenter(x, y);
	}
}
