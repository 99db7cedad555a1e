/*
 * Handles unit selection and tile highlighting on the game map. It tracks the selected units (one,
 * or many from a drag or double tap) and draws their selection sprites. It builds tappable tile
 * markers for steps, attacks, heals, mends, builds and spells from an int grid made by the world
 * map, and draws a ring for shoot, spell or aura range. showHighlightForUnit picks a highlight
 * mode, showHighlight sets HUD buttons, records the selection and builds shapes, and hideHighlight
 * undoes all of this. Shared state is the highlightedUnits map, the isHighlightNow mode, the
 * hShapes grid and a pool of reusable multiselect sprites; scene changes happen under the engine
 * lock.
 */
package com.tellevan.strategylibrary.gui.highlight;

import android.util.Log;

import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.andengine.engine.Engine;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.util.color.Color;

public class HighLight {

    /**
     * Values stored in isHighlightNow. HT_NONE means no tile highlight is shown, HT_NORMAL means
     * the grid from highlightForUnit, and HT_EXTRA means the grid from highlightForUnitExtra.
     * HT_EXTRA is also a cell value that setShapes skips.
     */
    public static final int HT_NONE = 0;
    public static final int HT_NORMAL = 1;
    public static final int HT_EXTRA = -1;//if for buildings/carriers
    private Ui ui;

    /**
     * Maps each selected unit to its selection shape. A single selection uses the shared
     * ui.spriteSelection, and a multi selection gets one sprite per unit. Its size drives the
     * single and multi checks.
     */
    private HashMap<Unit, Shape> highlightedUnits;
    /**
     * Set once a multi selection has been built, so a multi selection cut down to one unit still
     * counts as multi. Only clearHighLightedUnits resets it.
     */
    boolean highlightedUnitsInMulti = false;
    /**
     * Holds hidden selection sprites returned by multiSelectRemoveUnit. They stay attached to
     * their layer and are reused by multiSelectAddUnit instead of making and attaching new ones.
     */
    ArrayList<Shape> shapeBufferForMultiselect;

    /**
     * Changed through setHasFactoryInHighlight, so that a change can refresh the production
     * indicators.
     */
    private boolean hasFactoryInHighlight = false;

    /**
     * hShapes is not created here; setShapes sizes it to the map on first use.
     */
    public HighLight(Ui ui) {
        this.ui = ui;
        highlightedUnits = new HashMap<Unit, Shape>();
        shapeBufferForMultiselect = new ArrayList<Shape>();
        shootRangeManager = new ShootRangeManager(ui);

    }

    /**
     * Only ever sets the factory flag to true. Only clearHighLightedUnits sets it back to false.
     */
    private void addUnitToHighlightList(Unit u, Shape s) {
        highlightedUnits.put(u, s);
        if (u.isFactory()) {
            setHasFactoryInHighlight(true);
        }
    }

    /**
     * The multi path hides each unit's waypoint line and returns its sprite to the pool. The
     * single path must not pool anything, because its shape is the shared ui.spriteSelection, so
     * it hides the waypoint line and the selection sprite instead. Both paths end in the same
     * cleared state, and resetting the factory flag refreshes the indicators if the flag was set.
     */
    public void clearHighLightedUnits() {
        if (isHighlightedMultiUnit()) {
            if (Defines.isL()) {
                Defines.logv("MULTI_HIGHLIGHT", "Cleared");
            }
            // getHighlightedUnits returns a copy, so multiSelectRemoveUnit can remove keys from
            // the map while this loop runs.
            for (Unit u : getHighlightedUnits()) {
                multiSelectRemoveUnit(u);
            }

            highlightedUnits.clear();
        } else {
            Unit highlightedOnlyUnit = getHighlightedOnlyUnit();
            if (highlightedOnlyUnit != null) {
                highlightedOnlyUnit.map.mapUiConnector.showHideWaypointLine(highlightedOnlyUnit, ui.getMf(), false);
            }
            highlightedUnits.clear();

            ui.hideSelection(ui.getMf().ui);
        }
        highlightedUnitsInMulti = false;
        this.setHasFactoryInHighlight(false);
    }

    /**
     * Rectangle selection from the unit's tile to the touched tile, both ends included. min/max
     * make the drag direction irrelevant: a unit at 5,8 dragged to 3,10 scans rows 3..5 and cols
     * 8..10, which is 9 tiles. A null unit, or one capable unit or fewer, returns false and leaves
     * the current selection alone.
     */
    public boolean generateMultiHighlight(Unit u, int atRow, int atCol) {
        if (u == null) {
            return false;
        } else {
            int startRow = Math.min(u.getSafeRowLATER(), atRow);
            int endRow = Math.max(u.getSafeRowLATER(), atRow);
            int startCol = Math.min(u.getSafeColLATER(), atCol);
            int endCol = Math.max(u.getSafeColLATER(), atCol);

            ArrayList<Unit> unitsToSelect = new ArrayList();
            for (int rowIn = startRow; rowIn <= endRow; rowIn++) {
                for (int colIn = startCol; colIn <= endCol; colIn++) {
                    if (ui.getGame().mWorldMap.isTileInMapNoTileCheck(rowIn, colIn)) {
                        Unit u2 = ui.getGame().mWorldMap.getTileUnits()[rowIn][colIn];

                        // A tile can yield the same unit again. multiSelectAddUnit ignores a unit
                        // that is already a key, so it is added only once.
                        if (isUnitMultiselectCapable(u2)) {
                            unitsToSelect.add(u2);
                        }
                    }
                }
            }

            if (unitsToSelect.size() > 1) {
                // Clears the single selection, HUD buttons and tile shapes before the multi
                // sprites are added.
                hideHighlight();

                for (Unit u2 : unitsToSelect) {
                    multiSelectAddUnit(u2);
                    if (Defines.isL()) {
                        Log.v("MULTI_HIGHLIGHT", "Added:" + Game.units.getTypeText(u2.type));
                    }
                }
                if (!GameForm.isModifyMode) {
                    ui.getMf().gameFormHud.setButtonsForMutilselectMode(true);
                }
                highlightedUnitsInMulti = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Selects units of the same type as u within a 13x13 square centred on it, at ±6 rows and
     * columns. For a unit at 10,10 that is rows 4..16 and cols 4..16. u must not be null. u itself
     * is counted when it is capable, and at least two matches are needed before the selection is
     * replaced.
     */
    public boolean generateMultiHighlightDoubleClick(Unit u) {
        int startRow = u.getSafeRowLATER() - 6;
        int endRow = u.getSafeRowLATER() + 6;
        int startCol = u.getSafeColLATER() - 6;
        int endCol = u.getSafeColLATER() + 6;

        ArrayList<Unit> unitsToSelect = new ArrayList();
        for (int rowIn = startRow; rowIn <= endRow; rowIn++) {
            for (int colIn = startCol; colIn <= endCol; colIn++) {
                if (ui.getGame().mWorldMap.isTileInMap(rowIn, colIn)) {
                    Unit u2 = ui.getGame().mWorldMap.getTileUnits()[rowIn][colIn];

                    if (isUnitMultiselectCapable(u2)) {
                        if (u2.type == u.type && !unitsToSelect.contains(u2)) {
                            unitsToSelect.add(u2);
                        }
                    }
                }
            }
        }

        if (unitsToSelect.size() > 1) {
            hideHighlight();

            for (Unit u2 : unitsToSelect) {
                multiSelectAddUnit(u2);
                if (Defines.isL()) {
                    Log.v("MULTI_HIGHLIGHT DOUBLE", "Added:" + Game.units.getTypeText(u2.type));
                }
            }
            if (!GameForm.isModifyMode) {
                ui.getMf().gameFormHud.setButtonsForMutilselectMode(true);
            }
            highlightedUnitsInMulti = true;
            return true;
        }
        return false;
    }

    /**
     * Returns the only key when exactly one unit is selected, otherwise null. A multi selection
     * reduced to one unit still returns that unit.
     */
    public Unit getHighlightedOnlyUnit() {
        if (isHighlightedSingleUnit()) {
            return (Unit) highlightedUnits.keySet().toArray()[0];
        }
        return null;
    }

    /**
     * Returns a fresh list in HashMap order, not selection order. Callers can change the selection
     * while iterating over it.
     */
    public ArrayList<Unit> getHighlightedUnits() {
        ArrayList<Unit> ret = new ArrayList<Unit>();
        Set<Unit> keys = highlightedUnits.keySet();
        for (Unit u : keys) {
            ret.add(u);
        }
        return ret;
    }

    /**
     * Walks up the carriedBy chain and keeps the multi-tile carrier with the largest area. If no
     * carrier is larger, it keeps u. For a unit in a 1x1 carrier inside a 2x3 building, it returns
     * the building (6 > 1). Because the test is a strict >, a tie keeps the inner unit.
     */
    public Unit getMyBiggestCarrier(Unit u) {
        Unit biggest = u;
        Unit in = u;
        while (in.isCarriedCurrently()) {
            in = in.carriedBy;
            if ((!in.isSingleTiled()) && (in.unitSizeCol * in.unitSizeRow) > (biggest.unitSizeCol * biggest.unitSizeRow)) {
                biggest = in;
            }
        }
        return biggest;
    }

    /**
     * The HUD buttons reset here only hide in normal play, and the objectives button is shown
     * again. The selection, weapon options, info box and waypoint are always cleared. Tile shapes
     * and the shoot range layer are only touched when a highlight mode is active.
     */
    public void hideHighlight() {
        if (!GameForm.isModifyMode) {
            ui.hudButtonSetWaypoint.setVisible(false);
            ui.hudButtonUnitInfo.setVisible(false);
            ui.hudButtonStandGround.setVisible(false);
            ui.hudButtonKillUnit.setVisible(false);
            ui.hudButtonControlUnit.setVisible(false);
            ui.hudButtonNextHighlight.setVisible(false);
            ui.hudButtonShopCure.setVisible(false);
            ui.hudButtonShopStrengthen.setVisible(false);
            ui.hudButtonShopIncinerate.setVisible(false);
            ui.hudButtonShopStuffy.setVisible(false);
            ui.hudButtonShopClone.setVisible(false);
            ui.hudButtonShopConvert.setVisible(false);
            ui.hudButtonObjectives.setVisible(true);

        }

        ui.getMf().waypointToConfirm.hideWayPointToConfirm();
        clearHighLightedUnits();

        ui.getMf().gameFormHud.hideWeaponOptions();
        ui.getMf().adh.hideUnitInfoBox(ui.getMf());
        ui.hideWayPoint();
        // A hidden or carried unit was shown on the map only while selected. This hides it again
        // and forgets it.
        if (this.highlightedFromCarrier != null) {
            ui.getMf().ui.hideUiUnit(highlightedFromCarrier.unit);
            highlightedFromCarrier = null;
        }

        if (isHighlightNow == HT_NONE) {
            return;
        }
        // Shapes are detached under the engine lock so the update thread does not walk the layer
        // while it changes.
        Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();

        lock.lock();
        try {
            for (int r = 0; r < hShapes.length; r++) {
                for (int c = 0; c < hShapes[r].length; c++) {
                    if (hShapes[r][c] != null) {
                        ui.removeShapeFrom(ui.layerHighlight, hShapes[r][c]);
                        hShapes[r][c] = null;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        // The mode is reset after removal, so a later showHighlight does not call this method
        // again for an empty grid.
        isHighlightNow = HT_NONE;
        ui.layerHighlightShootRange.setVisible(false);
    }

    public boolean isHasFactoryInHighlight() {
        return hasFactoryInHighlight;
    }

    /**
     * Returns false with nothing selected. A multi selection returns true because
     * isUnitMultiselectCapable only admits the observing player's own units.
     */
    public boolean isHighlightForObserver() {
        if (!isHighlightedAnyUnit()) {
            return false;
        }
        Unit u = getHighlightedOnlyUnit();
        if (u == null) {
            return true;//multi==shown on map
        }
        return (u.getPlayer() == ui.getGame().turnHandler.currentObservingPlayer);
    }

    public boolean isHighlightedAnyUnit() {
        return highlightedUnits.size() > 0;
    }

    /**
     * True with two or more keys, or while the multi flag is still set after removals.
     */
    public boolean isHighlightedMultiUnit() {
        return highlightedUnits.size() > 1 || highlightedUnitsInMulti;
    }

    public boolean isHighlightedSingleUnit() {
        return (highlightedUnits.size() == 1);
    }

    /**
     * When canIndicateVisible is true, only tiles the observing player can see are showable.
     * Otherwise every tile is.
     */
    public boolean isTileHighlightShowable(boolean canIndicateVisible, int r, int c) {
        boolean ret;
        if (canIndicateVisible) {
            ret = ui.getGame().mWorldMap.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(r, c);
        } else {
            ret = true;
        }
        return ret;
    }

    public boolean isUnitMultiselectCapable(Unit u) {
        if (u == null) {
            return false;
        }
        // The unit must belong to the observing player and be non-stationary, or be a factory when
        // IS_TC_CLICKABLE is on. A null unit returns false.
        if ((u.getPlayer() == ui.getGame().turnHandler.currentObservingPlayer) && ((!u.isStationary()) || (Ui.IS_TC_CLICKABLE && u.isFactory()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always false for a single selection, even for the selected unit. It answers only for multi
     * selections.
     */
    public boolean isUnitSelected(Unit u) {
        if (!isHighlightedMultiUnit()) {
            return false;
        }
        return highlightedUnits.get(u) != null;
    }

    /**
     * Does nothing for a unit that is already selected. Otherwise it shows the unit's waypoint
     * line and places a pooled or new sprite at the unit's selection position, sized to the unit
     * and set to the multi frame.
     */
    public void multiSelectAddUnit(Unit unit) {
        if (highlightedUnits.containsKey(unit)) {
            return;
        }
        Shape pl;
        unit.map.mapUiConnector.showHideWaypointLine(unit, ui.getMf(), true);
        int x = ui.getSelectionPositionX(ui, unit);
        int y = ui.getSelectionPositionY(ui, unit);

        if (!shapeBufferForMultiselect.isEmpty()) {
            pl = shapeBufferForMultiselect.remove(0);
            pl.setPosition(x, y);
            if (Defines.isL()) {
                Defines.logv("MULTI_HIGHLIGHT", "Existing shape");
            }

        } else {
            // A new sprite gets a selection texture in the owner's colour, loaded on demand. It is
            // attached once, and pooling later only moves and hides it.
            pl = new AnimatedSprite(x, y, ui.imgSelection.getTextureAndLoadIfNecessary(ui.getMf().getTextureManager(), unit.getPlayer().getColor()), ui.getMf().getVertexBufferObjectManager());
            pl.setCullingEnabled(true);

            Engine.EngineLock lock2 = ui.getMf().getEngineCustom().getEngineLock();
            lock2.lock();
            try {
                ui.layerUnitSelection.attachChild(pl);
            } finally {
                lock2.unlock();
            }

            if (Defines.isL()) {
                Defines.logv("MULTI_HIGHLIGHT", "New shape: " + x + "/" + y);
            }
        }
        ui.setSelectionSize((AnimatedSprite) pl, unit);
        ui.setSelectionMultiFrame((AnimatedSprite) pl);
        addUnitToHighlightList(unit, pl);
        pl.setVisible(true);
    }

    /**
     * Hides the waypoint line even for a unit that is not selected. The removed sprite is hidden
     * and pooled, not detached. Returns how many units remain selected.
     */
    public int multiSelectRemoveUnit(Unit unit) {
        unit.map.mapUiConnector.showHideWaypointLine(unit, ui.getMf(), false);

        Shape shp = highlightedUnits.remove(unit);
        if (shp != null) {
            shapeBufferForMultiselect.add(shp);
            shp.setVisible(false);
        }
        return highlightedUnits.size();
    }

    /**
     * Only shows buttons and never hides any; hideHighlight does the hiding. In modify mode
     * nothing changes. Shop buttons need a usable upgrade consumable and an owned item. Cure,
     * strengthen and clone are for the observer's allies; incinerate, stuffy doll and convert are
     * for others, and convert also requires canBeConverted.
     */
    public void setButtonsOnShow(Ui.UiUnit unit) {
        if (GameForm.isModifyMode) {
            return;
        }

        // The waypoint button needs the unit's turn plus a unit that can move, a factory when
        // IS_TC_CLICKABLE is on, or a factory building.
        if ((ui.getMf().game.turnHandler.isUnitTurn(unit.unit)) && (unit.unit.canMove() || (Ui.IS_TC_CLICKABLE && unit.unit.isFactory()) || unit.unit.isFactoryBuildingNoTC())) {
            ui.hudButtonSetWaypoint.setVisible(true);
        }

        if (ui.getMf().game.turnHandler.isUnitTurn(unit.unit)) {
            ui.hudButtonStandGround.setVisible(true);
        }

        ui.hudButtonUnitInfo.setVisible(true);
        ui.hudButtonObjectives.setVisible(false);

        if (unit.unit.isMultipleActionUnit()) {
            ui.hudButtonNextHighlight.setVisible(true);
        }
        if (ui.getGame().turnHandler.currentObservingPlayer.canUseUpgradeConsumable()) {
            if (ui.getGame().turnHandler.currentObservingPlayer.isAlly(unit.unit.getPlayer())) {
                if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CURE))) {
                    ui.hudButtonShopCure.setVisible(true);
                }
                if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_STRENGTH))) {
                    ui.hudButtonShopStrengthen.setVisible(true);
                }
                if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CLONE))) {
                    ui.hudButtonShopClone.setVisible(true);
                }
            } else {
                //= enemy unit
                if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_INCINERATE))) {
                    ui.hudButtonShopIncinerate.setVisible(true);
                }
                if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_STUFFY_DOLL))) {
                    ui.hudButtonShopStuffy.setVisible(true);
                }
                if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CONVERT))) {
                    if (unit.unit.canBeConverted()) {
                        ui.hudButtonShopConvert.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the production indicators only when the value actually changes and the UI needs
     * them.
     */
    public void setHasFactoryInHighlight(boolean hasFactoryInHighlight) {
        boolean updateIndicator = (this.hasFactoryInHighlight != hasFactoryInHighlight);
        this.hasFactoryInHighlight = hasFactoryInHighlight;
        if (updateIndicator && ui.isNeedProductionIndicator()) {
            ProductionIndicator.refreshProductionHighlights(ui.getMf());
        }
    }

    /**
     * Replaces any selection with this unit and the shared selection sprite, then fires the
     * selected event. No HUD, waypoint or tile work is done here.
     */
    public void setHighLightedUnit(Unit unit) {
        clearHighLightedUnits();
        addUnitToHighlightList(unit, ui.spriteSelection);
        EventHandler.eventUnitSelected(ui.getGame(), unit);
    }

    /**
     * Crosshair marker at 70% alpha. The column maps to scene x and the row to y. The
     * HighLightAttack user data carries the tile and the acting unit, and registering the touch
     * area makes the marker tappable.
     */
    public Shape setShapeAim(Ui.UiUnit unitInUi, int atr, int atc) {
        Shape shapeNew = new AnimatedSprite(Ui.toScene(atc), Ui.toScene(atr), Ui.imgCrossHairs, ui.getMf().getVertexBufferObjectManager());
        shapeNew.setCullingEnabled(true);
        shapeNew.setAlpha(0.7f);
        HighLightAttack hla = new HighLightAttack(atr, atc, unitInUi);
        shapeNew.setUserData(hla);
        ui.layerHighlight.attachChild(shapeNew);
        ui.getMf().sceneRegisterTouchArea(shapeNew);
        return shapeNew;
    }

    /**
     * Build marker whose HighLightBuild user data identifies the tile and the acting unit.
     */
    public Shape setShapeBuild(Ui.UiUnit unitInUi, int atr, int atc) {

        Shape shapeNew = new AnimatedSprite(Ui.toScene(atc), Ui.toScene(atr), Ui.imgBuild, ui.getMf().getVertexBufferObjectManager());
        shapeNew.setCullingEnabled(true);
        HighLightBuild hlh = new HighLightBuild(atr, atc, unitInUi);
        shapeNew.setUserData(hlh);

        ui.layerHighlight.attachChild(shapeNew);
        ui.getMf().sceneRegisterTouchArea(shapeNew);
        return shapeNew;
    }

    /**
     * Uses the texture of the unit's effect looked up with -1 when it has one with a nonzero
     * actionTextureID. Otherwise it falls back to the default heal image.
     */
    public Shape setShapeHeal(Ui.UiUnit unitInUi, int atr, int atc) {

        Shape shapeNew = null;
        if (EffectManager.hasWeaponEffect(unitInUi.unit, -1)) {
            Const.EffectDef def = EffectManager.getWeaponEffect(unitInUi.unit, -1);
            if (def.actionTextureID != 0) {
                shapeNew = new AnimatedSprite(Ui.toScene(atc), Ui.toScene(atr), PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), def.actionTextureID), ui.getMf().getVertexBufferObjectManager());
                shapeNew.setCullingEnabled(true);
            }
        }

        if (shapeNew == null) {
            shapeNew = new AnimatedSprite(Ui.toScene(atc), Ui.toScene(atr), Ui.imgHeal, ui.getMf().getVertexBufferObjectManager());
            shapeNew.setCullingEnabled(true);
        }

        HighLightHeal hlh = new HighLightHeal(atr, atc, unitInUi);
        shapeNew.setUserData(hlh);
        ui.layerHighlight.attachChild(shapeNew);
        ui.getMf().sceneRegisterTouchArea(shapeNew);
        return shapeNew;

    }

    /**
     * Mend marker carrying HighLightMend data for the tile and the acting unit.
     */
    public Shape setShapeMend(Ui.UiUnit unitInUi, int atr, int atc) {
        Shape shapeNew = new AnimatedSprite(Ui.toScene(atc), Ui.toScene(atr), Ui.imgMend, ui.getMf().getVertexBufferObjectManager());
        shapeNew.setCullingEnabled(true);
        HighLightMend hlm = new HighLightMend(atr, atc, unitInUi);
        shapeNew.setUserData(hlm);
        ui.layerHighlight.attachChild(shapeNew);
        ui.getMf().sceneRegisterTouchArea(shapeNew);
        return shapeNew;
    }

    /**
     * Uses the smart action texture of the effect looked up with -3 when it is nonzero. Otherwise
     * it uses the convert image, and the user data is always HighLightConvert.
     */
    public Shape setShapeSpell(Ui.UiUnit unitInUi, int atr, int atc) {
        Shape shapeNew = null;
        if (EffectManager.hasWeaponEffect(unitInUi.unit, -3)) {
            int spellID = EffectManager.getWeaponEffect(unitInUi.unit, -3).getSmartActionTextureID();
            if (spellID != 0) {
                shapeNew = new AnimatedSprite(Ui.toScene(atc), Ui.toScene(atr), PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), spellID), ui.getMf().getVertexBufferObjectManager());
                shapeNew.setCullingEnabled(true);
            }
        }

        if (shapeNew == null) {
            shapeNew = new AnimatedSprite(Ui.toScene(atc), Ui.toScene(atr), Ui.imgConvert, ui.getMf().getVertexBufferObjectManager());
            shapeNew.setCullingEnabled(true);
        }
        HighLightConvert hlc = new HighLightConvert(atr, atc, unitInUi);
        shapeNew.setUserData(hlc);
        ui.layerHighlight.attachChild(shapeNew);
        ui.getMf().sceneRegisterTouchArea(shapeNew);
        return shapeNew;

    }

    /**
     * Reuses the shape from ui.getHighlightShape instead of creating one. It is tinted, tagged
     * with HighLightCellDataPack and attached to the scene root, not to layerHighlight.
     */
    public void setShapeStep(Ui.UiUnit currentlySelectedUnit, Color productionColor, int atr, int atc, Shape shapeNew) {
        shapeNew.setColor(productionColor);
        HighLightCellDataPack hldp = new HighLightCellDataPack(atr, atc, currentlySelectedUnit);
        shapeNew.setUserData(hldp);

        ui.getMf().sceneRegisterTouchArea(shapeNew);
        ui.getMf().scene.attachChild(shapeNew);
    }

    /**
     * recreates shapes
     */
    public void setShapes(int[][] hl, Ui.UiUnit unitInUi, boolean mIsHotseatGame) {
        // The shape grid is created once at map size and reused on later calls. hideHighlight
        // nulls its cells instead of reallocating it.
        if (hShapes == null) {
            hShapes = new Shape[ui.getMf().game.mWorldMap.mapSizeRows][ui.getMf().game.mWorldMap.mapSizeColumns];
        }

        hLight = hl;

        // Light blue at 40% alpha (RGBA 0.8, 0.8, 1, 0.4) for step tiles.
        Color productionColor = new Color(0.8f, 0.8f, 1f, 0.4f);

        Engine.EngineLock lock2 = ui.getMf().getEngineCustom().getEngineLock();
        lock2.lock();
        try {
            for (int r = 0; r < hLight.length; r++) {
                for (int c = 0; c < hLight[r].length; c++) {
                    // 4 marks a carrier tile, which gets no shape
                    if ((hLight[r][c] != 0) && (hLight[r][c] != HT_EXTRA) && (hLight[r][c] != 4)) {
                        // showHighlightForUnit passes !isEnemy here. Own and allied units show
                        // only tiles the observer can see, while enemy units show every tile of
                        // their grid.
                        if (isTileHighlightShowable(mIsHotseatGame, r, c)) {
                            Shape shapeNew = ui.getHighlightShape();

                            // Cell codes: above 1 is a step, 1 is aim, -2 heal, -3 mend, -100
                            // build and -101 spell. Any other nonzero value not skipped above gets
                            // the plain highlight shape. For example, 3 gives a step marker and -5
                            // a plain one.
                            if (hLight[r][c] > 1) {
                                setShapeStep(unitInUi, productionColor, r, c, shapeNew);
                            } else if (hLight[r][c] == 1) {
                                shapeNew = setShapeAim(unitInUi, r, c);
                            } else if (hLight[r][c] == -2) {
                                shapeNew = setShapeHeal(unitInUi, r, c);
                            } else if (hLight[r][c] == -3) {
                                shapeNew = setShapeMend(unitInUi, r, c);
                            } else if (hLight[r][c] == -100) {
                                shapeNew = setShapeBuild(unitInUi, r, c);
                            } else if (hLight[r][c] == -101) {
                                shapeNew = setShapeSpell(unitInUi, r, c);
                            } else {
                                ui.getMf().scene.attachChild(shapeNew);
                            }

                            // Every marker is placed at its tile again and stored so hideHighlight
                            // can remove it later.
                            shapeNew.setPosition(Ui.toScene(c), Ui.toScene(r));
                            hShapes[r][c] = shapeNew;
                        }
                    }
                }
            }

        } finally {
            lock2.unlock();
        }

    }

    /**
     * With alsoCarrier the current mode is kept. A repeat tap on the same multi-action unit while
     * a highlight is active negates the current mode. HT_NORMAL (1) becomes HT_EXTRA (-1) and
     * back, toggling between the two grids. Otherwise the passed value is returned.
     */
    public int showHighLightForUnitSecondaryAbility(Ui.UiUnit unitToSelect, boolean alsoCarrier, boolean unitChanged, int highLight) {
        if (alsoCarrier) {
            highLight = isHighlightNow;
        } else {
            //check if unit has same highlights as was previous selected
            if ((!unitChanged) && unitToSelect.unit.isMultipleActionUnit() && (isHighlightNow != HT_NONE)) {
                highLight = isHighlightNow * -1;
            }
        }
        return highLight;
    }
    /**
     * The last grid passed to setShapes.
     */
    int[][] hLight;
    /**
     * One shape per tile that has a marker, null elsewhere. It is created lazily at map size.
     */
    Shape[][] hShapes;
    /**
     * The current highlight mode. It is written by showHighlightForUnit only after showHighlight
     * has run.
     */
    int isHighlightNow = HT_NONE;
    /**
     * Set when the highlighted unit is hidden in a building or temporarily invisible.
     */
    Ui.UiUnit highlightedFromCarrier = null;//! selected from carrier

    /**
     * Does not set isHighlightNow; callers must do that afterwards. The kill button needs normal
     * unit mode, the unit's turn and a unit that is not a clickable TC. The control button is for
     * network games where it is not the unit's turn, the observer is playing, the unit is allied
     * to the current player and all of the observer's allies are AI.
     */
    public void showHighlight(int[][] hl, Ui.UiUnit unitInUi, boolean mIsHotseatGame) {
        if (isHighlightNow != HT_NONE) {
            hideHighlight();
        }


        if ((!GameForm.isModifyUnitsMode) && (ui.getMf().game.turnHandler.isUnitTurn(unitInUi.unit, false)) && (!Ui.IS_TC_CLICKABLE || (!unitInUi.unit.isTC()))) {
            ui.hudButtonKillUnit.setVisible(true);
        }

        setButtonsOnShow(unitInUi);

        // The selection must be recorded before showSelection draws the shared sprite for it.
        ui.highLight.setHighLightedUnit(unitInUi.unit);
        ui.showSelection(ui.getMf().ui, unitInUi);

        if (ui.getMf().game.turnHandler.isUnitTurn(unitInUi.unit)) {
            ui.showWayPoint(unitInUi.unit);
        }
        if ((ui.getMf().game.isNetworkGame) && (!ui.getMf().game.turnHandler.isUnitTurn(unitInUi.unit)) && (ui.getMf().game.turnHandler.isCurrentObservingPlayerPlaying()) && (unitInUi.unit.getPlayer().isAlly(ui.getMf().game.turnHandler.currentPlayer)) && (ui.getMf().game.turnHandler.currentObservingPlayer.isAllAllyAI())) {
            ui.hudButtonControlUnit.setVisible(true);
        }

        ui.highLightPath.hidePath();
        // With no target tile, the range ring centres on the unit's own position.
        showShootRange(unitInUi, null);
        setShapes(hl, unitInUi, mIsHotseatGame);

    }

    /**
     * Main entry for tapping a unit. The unit counts as unchanged when it is already the only
     * selected unit, and a repeat tap can toggle the grid, open a carrier dialog or select all
     * nearby units of the same type.
     */
    public void showHighlightForUnit(Ui.UiUnit unitInUi, boolean alsoCarrier, int highlightType) {

        boolean unitChanged;
        // Must be computed before setHighLightedUnit below replaces the selection.
        if (ui.highLight != null && ui.highLight.getHighlightedOnlyUnit() == unitInUi.unit) {
            unitChanged = false;
        } else {
            unitChanged = true;
        }

        if (Defines.isL()) {
            Defines.logv("showHighlightForUnit", "high:" + unitChanged);
        }
        setHighLightedUnit(unitInUi.unit);

        int highLight = HT_NORMAL;

        // Only type 0 goes through the toggle and carrier checks; other types keep HT_NORMAL.
        if (highlightType == 0) {
            highLight = showhighLightCarrierInside(unitInUi, unitChanged, showHighLightForUnitSecondaryAbility(unitInUi, alsoCarrier, unitChanged, highLight));
        }
        // Decides which grid the world map builds and, inverted, whether hidden tiles are filtered
        // out.
        boolean isEnemy = (!unitInUi.unit.getPlayer().isAlly(unitInUi.unit.map.turnHandler.currentObservingPlayer));

        if (highLight == HT_NORMAL) {
            showHighlight(ui.getMf().game.mWorldMap.highlightForUnit(unitInUi.unit, highlightType, true, isEnemy), unitInUi, (!isEnemy));
            ui.getMf().gameFormHud.showWeaponOptions(-3);
            if ((!isEnemy) && (unitInUi.unit.wayPoint != null)) {
                ui.showHideWaypointLine(unitInUi.unit, ui.getMf(), true);
            }

            // AI debug aid for factories: shows the text before the first "<br>" of
            // debugProduction and a line to its target location.
            if (AccountFragment.isUserAskedAiDebugLv3() && unitInUi.unit.isFactory()) {
                if (unitInUi.unit.debugProduction != null) {
                    String[] spl = unitInUi.unit.debugProduction.split("<br>");
                    if (spl.length > 0) {
                        ui.getMf().spotTextManager.showTextForUnits(IMapUiConnector.ETextType.MSG, spl[0], unitInUi.unit, 8f);
                    }

                    if (unitInUi.unit.debugProductionTargetLocation != null) {
                        ui.getMf().spotTextManager.showDebugLine(unitInUi.unit.getSafeLocation(), unitInUi.unit.debugProductionTargetLocation, 5f, -1);
                    }
                }

            }
        } else if (highLight == HT_EXTRA) {
            showHighlight(ui.getMf().game.mWorldMap.highlightForUnitExtra(unitInUi.unit, highlightType), unitInUi, (!isEnemy));
        }

        // Assigned after showHighlight, because its hideHighlight call would otherwise reset the
        // mode to HT_NONE.
        isHighlightNow = highLight;//< 0=carrier, >0=only this unit, 0=nothing

        // Remembered so hideHighlight hides this unit's UI again.
        if (unitInUi.unit.isUnitHiddenInBuildingOrTemporaryInvisible()) {
            ui.highLight.highlightedFromCarrier = unitInUi;
        }

        // On a second tap of a normal-type unit that is not multi-action and cannot carry, the
        // selection widens to same-type units nearby.
        if ((!unitChanged) && (!unitInUi.unit.isMultipleActionUnit()) && (!unitInUi.unit.canCarryIfConstructionReady()) && (highlightType == 0)) {
            generateMultiHighlightDoubleClick(unitInUi.unit);
        }

        // Skipped when a carrier dialog set the mode to HT_NONE.
        if (highLight != HT_NONE) {
            ui.showUnitInfoBox(unitInUi.unit);
        }

    }
    ShootRangeManager shootRangeManager;

    /**
     * hideHighlight clears the selection first, so showHighlightForUnit treats the unit as changed
     * whenever a highlight was active. A carried unit is moved to its carrier's tile and shown so
     * its selection and ring have a place on the map.
     */
    public void showHighlightForUnitCarrierSafe(Ui.UiUnit unitSelected, boolean focusAndShowIfHidden, int highlightType) {
        if (isHighlightNow != HT_NONE) {
            hideHighlight();
        }

        if (unitSelected.unit.isCarriedCurrently()) {
            unitSelected.unit.setRowColumn(unitSelected.unit.carriedBy.getSafeRow(), unitSelected.unit.carriedBy.getSafeCol());
            ui.showUiUnit(unitSelected.unit);
        }

        if (focusAndShowIfHidden) {
            ui.centerOnUnit(unitSelected.unit);
        }
        showHighlightForUnit(unitSelected, false, highlightType);
    }

    /**
     * The range comes from the first match of: rangeAttack above 1, then the cast range of a
     * ranged spell effect looked up with -3, then the aura radius. With none of these, the layer
     * is hidden. Only tiles at exactly that distance are marked, forming a ring.
     */
    public void showShootRange(Ui.UiUnit uiUnit, WorldMap.TileLocation tileCWtarget) {
        boolean needShowShootRange = false;
        int range = 0;
        if (uiUnit.unit.rangeAttack > 1) {
            range = uiUnit.unit.rangeAttack;
            needShowShootRange = true;
        } else {
            Const.EffectDef effectShoot = EffectManager.getWeaponEffect(uiUnit.unit, -3);
            if ((effectShoot != null) && (effectShoot.isRangedSpell())) {
                range = uiUnit.unit.getCastRange(effectShoot);
                needShowShootRange = true;
            } else {
                Const.EffectDef ae = EffectManager.hasEffectAura(uiUnit.unit);
                if (ae != null) {
                    range = ae.auraRadius;
                    needShowShootRange = true;
                }
            }
        }

        if (needShowShootRange) {
            Unit uItem = uiUnit.unit;
            int atr;
            int atc;

            // A target tile is measured from the unit itself. Otherwise the unit's position is
            // used, with its biggest carrier as the size reference.
            if (tileCWtarget != null) {
                atr = tileCWtarget.row;
                atc = tileCWtarget.column;
            } else {
                atr = uiUnit.unit.getSafeRow();
                atc = uiUnit.unit.getSafeCol();
                uItem = getMyBiggestCarrier(uItem);
            }

            Engine.EngineLock lock2 = ui.getMf().getEngineCustom().getEngineLock();
            lock2.lock();
            try {

                shootRangeManager.start();
                // Offsets are relative to the anchor tile. Rows reach back by the unit height
                // minus one and columns forward by the width minus one. For a single-tiled unit
                // with range 2, the test |r|+|c|==2 marks 8 tiles in a diamond.
                int startRow = ((range * -1) - (uItem.unitSizeRow - 1));
                int endRow = range;
                int startCol = ((range * -1));
                int endCol = (uItem.unitSizeCol - 1 + (range));
                for (int r = startRow; r <= endRow; r++) {
                    for (int c = startCol; c <= endCol; c++) {
                        if (((uItem.isSingleTiled()) && ((Math.abs(r) + Math.abs(c)) == range))
                                || (!uItem.isSingleTiled() && (WorldMap.getTileDistance(uItem, atr + r, atc + c) == range))) {
                            // Ring tiles outside the map are dropped.
                            if (ui.getMf().game.mWorldMap.isTileInMap(atr + r, atc + c)) {
                                shootRangeManager.setNext(atr + r, atc + c, false);
                            }

                        }
                    }
                }
                shootRangeManager.finish();
            } finally {
                lock2.unlock();
            }
            ui.layerHighlightShootRange.setVisible(true);

        } else {
            ui.layerHighlightShootRange.setVisible(false);
        }
    }

    /**
     * Acts only when the observer is playing, in hotseat games, or in debug modes. A repeat tap on
     * a carrying unit, or on a factory outside modify mode, opens a carrier dialog: normal on the
     * unit's turn, assassin read-only with a nearby spy, or plain read-only in debug. Otherwise
     * the highlight and path are hidden. Each of these returns HT_NONE so no tile grid is drawn;
     * all other cases return the value passed in.
     */
    public int showhighLightCarrierInside(Ui.UiUnit unitInUi, boolean unitChanged, int highLight) {

        boolean useAlternativeMethodOfOverlay = ui.getMf().game.turnHandler.isCurrentObservingPlayerPlaying() || ui.getMf().game.isHotseatGame() || Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3();
        if (useAlternativeMethodOfOverlay) {
            if ((!unitChanged) && unitInUi.unit.isCarryingCurrently() || (!unitChanged) && (unitInUi.unit.isFactory() && (!GameForm.isModifyMode))) {

                if (ui.getMf().game.turnHandler.isUnitTurn(unitInUi.unit)) {
                    new UiDialogs(ui.getMf()).showDialogCarrier(unitInUi.unit, ui.getMf().adh, UiDialogs.ECarrierModes.NORMAL);
                } else if (unitInUi.unit.canCarry() && (unitInUi.unit.hasSpyNearby(ui.getMf().game.turnHandler.getCurrentPlayer()) != null)) {
                    new UiDialogs(ui.getMf()).showDialogCarrier(unitInUi.unit, ui.getMf().adh, UiDialogs.ECarrierModes.READONLY_ASSASSIN);
                } else if (Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3()) {
                    new UiDialogs(ui.getMf()).showDialogCarrier(unitInUi.unit, ui.getMf().adh, UiDialogs.ECarrierModes.READONLY);
                } else {
                    ui.highLight.hideHighlight();
                    ui.highLightPath.hidePath();
                }
                highLight = HT_NONE;
            }
        }

        return highLight;
    }
}
