/*
 * Lets a player place a unit or an environment effect on the map. startFloating first collects the
 * allowed ("green") tiles and picks a starting basepoint. It then either hands that basepoint
 * straight to the OnBuildListener or shows a translucent sprite on the highlight layer for the
 * player to drag. While the sprite is dragged, moveToPosition recenters it, enlarges it and tints
 * it green or red depending on whether its tile is allowed. doBuild turns the sprite position into
 * a tile, removes the sprite and reports the tile. startFloatingImage places a plain bitmap, and
 * with it every tile counts as green. floatingSprite is set only between a start call that shows
 * confirmation and stopFloating, so the drag and build methods need such a start call first.
 */
package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class BuildConfirmationHandler  {

    private Unit unitBuilder; // may be null

    private WorldMap.TileLocation putAroundCenter; // may be null as well, if put around is not used
    private int putAroundRadius = 1; // for put around
    private WorldMap.TileLocation putToSuggestedLocation; // for put direct (even if put around is used)
    /**
     * True while a floating sprite is shown and waiting for the player. The start methods set it
     * when they show confirmation, and stopFloating clears it.
     */
    public boolean isBuildConfirmationMode = false;
    private boolean putAcceptedInCenter = false;
    private AnimatedSprite floatingSprite;
    private GameForm.OnBuildListener onBuildListener;
    private Integer unitTypeToPut;
    private final GameForm gameForm;
    /**
     * Allowed tiles for the current placement. collectGreenTiles rebuilds the list on every
     * startFloating, and it is not read while isGreenEverywhere is set. The same tile can appear
     * more than once, because each tile around the center adds its own basepoints.
     */
    private ArrayList<WorldMap.TileLocation> greens;
    /**
     * A non-null value means environment mode, in which an effect is placed on a single tile
     * instead of a unit footprint.
     */
    private Const.EffectDef effectEnvironment;
    BuildConfirmationHandler(GameForm gameForm) {
        this.gameForm = gameForm;
    }

    /**
     * Unit mode samples the center of the sprite's bottom-left tile, because the sprite is
     * bottom-aligned to its basepoint and may be taller than one tile. Environment mode samples
     * the sprite's center.
     */
    public boolean isGreen() {
        float screenTileSize = Float.valueOf(Ui.getScreenTileWidth());
        float x = floatingSprite.getX() + (screenTileSize / 2.0f);
        float y = (floatingSprite.getY() + floatingSprite.getHeight()) - (screenTileSize / 2.0f);

        if (isEnvMode()) {
            x = floatingSprite.getX() + (floatingSprite.getWidth() / 2.0f);
            y = floatingSprite.getY() + (floatingSprite.getHeight() / 2.0f);
        }

        // round(v + 0.5) - 1 equals floor(v) for non-negative v. Example with 64-pixel tiles: x =
        // 127 gives 1.98 + 0.5 = 2.48, which rounds to 2, minus 1 gives column 1. x = 128 gives
        // 2.5, which rounds to 3, so column 2.
        int column = Math.round(x / screenTileSize + 0.5f);
        int row = Math.round(y / screenTileSize + 0.5f);
        column--;
        row--;

        return isTileInGreenList(row, column);
    }

    /**
     * A linear scan of greens. isGreenEverywhere returns first, so greens is not touched during
     * image placement.
     */
    private boolean isTileInGreenList(int row, int column) {
        if (isGreenEverywhere) {
            return true;
        }
        Iterator<WorldMap.TileLocation> i = greens.iterator();
        while (i.hasNext()) {
            WorldMap.TileLocation location = i.next();
            if (location.row == row && location.column == column) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a full green or full red tint. It runs after every move and once when the sprite is
     * first shown.
     */
    private void refreshColoring() {
        if (isGreen()) {
            floatingSprite.setColor(0, 1, 0);
        } else {
            floatingSprite.setColor(1, 0, 0);
        }
    }

    /**
     * x and y are the scene coordinates where the sprite's center should go.
     */
    public void moveToPosition(float x, float y) {
        floatingSprite.setPosition(x - floatingSprite.getWidth() / 2.0f, y - floatingSprite.getHeight() / 2);
        // Keeps the sprite enlarged while it is dragged; unGrabbed brings it back to normal size.
        grabbed();
        refreshColoring();
    }

    /**
     * Uses the same tile sampling as isGreen, but the reported tile is not checked against the
     * green list here.
     */
    public void doBuild() {
        float screenTileSize = Float.valueOf(Ui.getScreenTileWidth());
        float x = floatingSprite.getX() + (screenTileSize / 2.0f);
        float y = (floatingSprite.getY() + floatingSprite.getHeight()) - (screenTileSize / 2.0f);

        if (isEnvMode()) {
            x = floatingSprite.getX() + (floatingSprite.getWidth() / 2.0f);
            y = floatingSprite.getY() + (floatingSprite.getHeight() / 2.0f);
        }

        int column = Math.round(x / screenTileSize + 0.5f);
        int row = Math.round(y / screenTileSize + 0.5f);
        column--;
        row--;
        // The sprite is removed and confirmation mode ends before the listener runs, so a listener
        // that starts a new placement finds the handler idle.
        stopFloating();
        if (onBuildListener != null) {
            onBuildListener.onBuild(gameForm.game.mWorldMap.getTileLocation(row, column));
        }
    }

    public void grabbed() {
        // When grabbed, sprites taller than one tile grow by 10 percent and smaller ones by 50
        // percent.
        if (floatingSprite.getHeight() > Ui.getScreenTileWidth()) {
            floatingSprite.setScale(1.1f);
        } else {
            floatingSprite.setScale(1.5f);
        }
    }

    public void unGrabbed() {
        floatingSprite.setScale(1);
    }

    /**
     * Collects the tiles where the unit or effect may be put.
     */
    private void collectGreenTiles() {
        // Image placement allows every tile, so greens is left untouched.
        if (isGreenEverywhere) {
            return;
        }
        WorldMap mWorldMap = gameForm.game.mWorldMap;
        // Without a center, the allowed tiles are just the basepoints getBuildBasepoints returns
        // for the suggested location.
        if (putAroundCenter == null) {
            greens = mWorldMap.getBuildBasepoints(unitTypeToPut, putToSuggestedLocation, false);
        } else {
            greens = new ArrayList<WorldMap.TileLocation>();
            int extraSpaceRowAroundCenter = 0;
            int extraSpaceColAroundCenter = 0;

            if (unitBuilder != null) {
                // the size of the builder's mega building widens the area around the center
                Unit mb = unitBuilder.getMegaBuildingIAmIn();
                if (!mb.isSingleTiled()) {
                    extraSpaceRowAroundCenter = mb.unitSizeRow - 1;
                    extraSpaceColAroundCenter = mb.unitSizeCol - 1;
                }
            }
            // The scanned square runs from center minus radius up to center plus radius plus the
            // extra building size. Example: center (5,5), radius 1 and a builder inside a 2x2
            // building give rows and columns 4 through 7.
            for (int r = putAroundCenter.row - putAroundRadius; r <= putAroundCenter.row + putAroundRadius + extraSpaceRowAroundCenter; r++) {
                for (int c = putAroundCenter.column - putAroundRadius; c <= putAroundCenter.column + putAroundRadius + extraSpaceColAroundCenter; c++) {

                    int rBase = putAroundCenter.row;
                    int cBase = putAroundCenter.column;

                    if (unitBuilder != null) {
                        // measure the radius from the builder tile closest to r and c, even if a mega building is there
                        WorldMap.TileLocation approximatedTile = unitBuilder.getTileClosestUnitTileHandleMegaBuilding(r, c);
                        rBase = approximatedTile.row;
                        cBase = approximatedTile.column;
                    }

                    if (!mWorldMap.isTileInMap(r, c)) {
                        continue;
                    }

                    // Drops tiles whose distance from the base tile is beyond the radius, which
                    // trims the square scanned above.
                    if (WorldMap.getTileDistance(r, c, rBase, cBase) > putAroundRadius) {
                        continue;
                    }

                    // In environment mode any map tile qualifies, while unit mode also needs the
                    // tile to be steppable for the unit type.
                    if (isEnvMode() || mWorldMap.isTileSteppableByBuildable(r, c, unitTypeToPut)) {
                        // Tiles for which Unit.isTargetingBlocked reports a block from the base
                        // tile are skipped.
                        if (Unit.isTargetingBlocked(mWorldMap, mWorldMap.getTileLocation(rBase, cBase), mWorldMap.getTileLocation(r, c))) {
                            continue;
                        }
                        ArrayList<WorldMap.TileLocation> potentialResults = null;
                        // Environment mode adds the tile itself. Unit mode adds the basepoints
                        // getBuildBasepoints returns for that tile.
                        if (isEnvMode()) {
                            potentialResults = new ArrayList<WorldMap.TileLocation>();
                            potentialResults.add(mWorldMap.getTileLocation(r, c));
                        } else {
                            potentialResults = mWorldMap.getBuildBasepoints(unitTypeToPut, mWorldMap.getTileLocation(r, c), false);
                        }
                        if (potentialResults != null) {
                            for (WorldMap.TileLocation p : potentialResults) {
                                greens.add(p);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Starts the build confirmation with a floating sprite, or builds directly if no confirmation is used.
     *
     * @param buildBasePoint              may also be null
     * @param unitBuilder                 may also be null
     * @param putAroundCenter             may also be null
     * @param skipConfirmationIfPossible  may happen, if no user interaction is allowed
     * @return false if there is no place to build
     */
    public boolean startFloating(Integer unitTypeToPut, Const.EffectDef effectEnvironment, Unit unitBuilder, WorldMap.TileLocation buildBasePoint, WorldMap.TileLocation putAroundCenter, int putAroundRadius, GameForm.OnBuildListener onBuildListener, boolean skipConfirmationIfPossible) {
        // Each input is stored in a field because collectGreenTiles, isEnvMode and the drag and
        // build methods read it from there.
        this.unitTypeToPut=unitTypeToPut;
        this.unitBuilder=unitBuilder;
        this.putAroundCenter=putAroundCenter;
        this.putAroundRadius=putAroundRadius;
        this.putToSuggestedLocation=buildBasePoint;
        this.onBuildListener=onBuildListener;
        this.effectEnvironment=effectEnvironment;
        // Cleared before collectGreenTiles runs, which would otherwise return early after an
        // earlier startFloatingImage had set it.
        isGreenEverywhere = false;

        TiledTextureRegion buildTexture;

        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.1");
        }
        collectGreenTiles();
        // A given basepoint must pass the map check in unit mode. Otherwise env mode starts at the
        // builder's location and unit mode at the green tile closest to the builder; without a
        // builder both start at the first green tile. With no green tiles nothing can be built and
        // false is returned.
        if (buildBasePoint != null && !isEnvMode()) {
            if (!gameForm.game.mWorldMap.getBuildIsPossibleWithBasepoint(
                    unitTypeToPut,
                    buildBasePoint
            )) {
                return false;
            }
        } else {
            if (isEnvMode() && unitBuilder != null) {
                buildBasePoint = unitBuilder.getSafeLocation();
            } else if (greens.size() > 0) {
                buildBasePoint = unitBuilder != null ? getClosestGreenToCaster(unitBuilder) : greens.get(0);
            }  else {
                return false;
            }
        }
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.2");
        }

        // Confirmation is shown only to the player observing the builder's owner (to the observing
        // player when there is no builder) and never in readonly mode. Otherwise the listener gets
        // the basepoint at once.
        boolean useConfirmation = !skipConfirmationIfPossible;
        if (useConfirmation && unitBuilder != null && gameForm.game.turnHandler.currentObservingPlayer != unitBuilder.getPlayer()) {
            useConfirmation=false;
        }
        if (useConfirmation && gameForm.isReadonlyMode()) {
            useConfirmation = false;
        }
        if (!useConfirmation) {
            if (onBuildListener != null) {
                onBuildListener.onBuild(buildBasePoint);
            }
            return true;
        }
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.3 getTiledTextureRegion:");
        }
        AssetManager am = gameForm.getAssets();
        // Unit mode draws the unit type's bitmap in the current player's color. Environment mode
        // uses the texture given by the effect's actionTextureID.
        if (!isEnvMode()) {
            Bitmap uiUnit = BitmapHandler.getUiUnitBitmap(unitTypeToPut, gameForm.game.turnHandler.currentPlayer.getColor(), am, true);
            buildTexture = PreparedTextures.getTiledTextureRegion(gameForm, gameForm.getTextureManager(), null, 1, uiUnit);
        } else {
            buildTexture = PreparedTextures.get(gameForm, gameForm.getTextureManager(), effectEnvironment.actionTextureID);
        }
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.4");
        }
        floatingSprite = new AnimatedSprite(
                Ui.toScene(buildBasePoint.column),
                Ui.toScene(buildBasePoint.row),
                buildTexture,
                gameForm.getVertexBufferObjectManager()
        );
        floatingSprite.setCullingEnabled(true);
        float screenTileSize = Float.valueOf(Ui.getScreenTileWidth());
        // The sprite's bottom edge lands at Ui.toScene(row) plus one tile, so a sprite taller than
        // one tile extends upward from its basepoint tile.
        floatingSprite.setPosition(
                Ui.toScene(buildBasePoint.column),
                Ui.toScene(buildBasePoint.row) - floatingSprite.getHeight() + screenTileSize
        );
        // Attaching the handler as user data lets code that holds the sprite reach this handler.
        floatingSprite.setUserData(this);
        gameForm.ui.layerHighlight.attachChild(floatingSprite);
        // Registering the sprite as a touch area makes the scene deliver touches on it;
        // stopFloating unregisters it.
        gameForm.sceneRegisterTouchArea(floatingSprite);
        // 70 percent opacity keeps the map under the sprite visible.
        floatingSprite.setAlpha(0.7f);
        refreshColoring();
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.5");
        }

        isBuildConfirmationMode = true;
        // Android toasts need a looper thread, so the toast is posted through runOnUiThread.
        gameForm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ZTSApplication.getContext(),R.string.buildconfirmation_toast,Toast.LENGTH_SHORT).show();
            }
        });
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.6");
        }

        return true;
    }


    /**
     * True only for image placement. isTileInGreenList then accepts any tile and collectGreenTiles
     * does nothing, and startFloating resets the flag.
     */
    private boolean isGreenEverywhere = false;

    /**
     * Starts floating the given image, which may be put anywhere.
     *
     * @param buildBasePoint              where the image is shown first
     * @param skipConfirmationIfPossible  builds directly without user interaction
     * @return always true
     */
    public boolean startFloatingImage(Bitmap bitmap, WorldMap.TileLocation buildBasePoint,GameForm.OnBuildListener onBuildListener, boolean skipConfirmationIfPossible) {
        TiledTextureRegion buildTexture;
        // Set first so every tile is accepted and the sprite is tinted green from the start.
        // effectEnvironment is cleared below, so tile sampling follows the unit-mode bottom-left
        // rule. unitTypeToPut, unitBuilder and the put-around fields keep the values from the
        // previous startFloating.
        isGreenEverywhere = true;

        this.putToSuggestedLocation=buildBasePoint;
        this.onBuildListener = onBuildListener;
        this.effectEnvironment = null;

        // Here only the flag decides whether confirmation is skipped; the observing player and
        // readonly mode are not checked.
        if (skipConfirmationIfPossible) {
            if (onBuildListener != null) {
                onBuildListener.onBuild(buildBasePoint);
            }
            return true;
        }
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.3v2 getTiledTextureRegion:");
        }
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.3v2 getTiledTextureRegion: imagew:"+bitmap.getWidth()+" h:"+bitmap.getHeight());
        }
        AssetManager am = gameForm.getAssets();
        buildTexture = PreparedTextures.getTiledTextureRegion(gameForm, gameForm.getTextureManager(), null, 1, bitmap);
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.4v2");
        }
        floatingSprite = new AnimatedSprite(
                Ui.toScene(buildBasePoint.column),
                Ui.toScene(buildBasePoint.row),
                buildTexture,
                gameForm.getVertexBufferObjectManager()
        );
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.3v2 getTiledTextureRegion: imager:"+buildBasePoint.column+" c:"+buildBasePoint.row);
        }
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.3v2 getTiledTextureRegion: image sr:"+Ui.toScene(buildBasePoint.column)+" sc:"+Ui.toScene(buildBasePoint.row));
        }
        floatingSprite.setCullingEnabled(true);
        float screenTileSize = Float.valueOf(Ui.getScreenTileWidth());
        floatingSprite.setPosition(
                Ui.toScene(buildBasePoint.column),
                Ui.toScene(buildBasePoint.row) - floatingSprite.getHeight() + screenTileSize
        );
        floatingSprite.setUserData(this);
        gameForm.ui.layerHighlight.attachChild(floatingSprite);
        gameForm.sceneRegisterTouchArea(floatingSprite);
        floatingSprite.setAlpha(0.7f);
        refreshColoring();
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.5v2");
        }

        isBuildConfirmationMode = true;

        gameForm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ZTSApplication.getContext(),R.string.buildconfirmation_toast,Toast.LENGTH_SHORT).show();
            }
        });
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "x.6v2");
        }

        return true;
    }
    private boolean isEnvMode() {
        return effectEnvironment != null;
    }


    /**
     * Needs a non-empty greens list, because greens.get(0) throws otherwise; startFloating calls
     * this only after checking the size. The strict comparison keeps the earliest tile on ties,
     * and the scan stops at the first tile at distance 1. Example: greens at distances 3, 1 and 1
     * return the second tile.
     */
    public WorldMap.TileLocation getClosestGreenToCaster(Unit unit) {
        WorldMap.TileLocation currBest = greens.get(0);
        WorldMap.TileLocation units = unit.getSafeLocation();
        int currBestDist = Integer.MAX_VALUE;
        for (WorldMap.TileLocation t:greens) {
            int dist = WorldMap.getTileDistance(t,units);
            if (currBestDist>dist) {
                currBest = t;
                currBestDist = dist;
            }
            if (currBestDist == 1) {
                break;
            }
        }
        return currBest;
    }

    /**
     * Does what stopFloating does and also shows a message to the player. The listener is not
     * called.
     */
    public void cancelFloatingByUser() {
        stopFloating();
        gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.game_msg_float_cancelled));
    }

    /**
     * Needs floatingSprite to be set. Afterwards isGreen, moveToPosition and doBuild need a new
     * start call before they can be used again.
     */
    public void stopFloating() {
        if (Defines.isL()) {
            Defines.logv("setOnBuildableClickListener", "STOP FLOATING!");
        }
        // remove the floating sprite
        gameForm.scene.unregisterTouchArea(floatingSprite);
        gameForm.detachAnything(floatingSprite);
        floatingSprite = null;
        isBuildConfirmationMode=false;
    }
}
