/*
 * Draws the world-map cells of one terrain tile type as a sprite batch, limited to the cells
 * inside the camera. The grid mf.ui.terrainSpriteBatchNavigatorSpriteBatch says which batch owns
 * each cell, and terrainSpriteBatchNavigator gives the sprite's index within that batch. draw()
 * walks the visible rows and columns and draws each owned cell from the vertex buffer. When the
 * map is not revealed, it also adds the prepared tile texture in full or dimmed colour according
 * to the observing player's tileVisible value. It then submits the batch.
 */
package com.tellevan.strategylibrary;

import android.opengl.GLES20;

import com.tellevan.strategylibrary.map.Maps;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.Constants;
import org.andengine.util.algorithm.collision.RectangularShapeCollisionChecker;
import org.andengine.util.color.Color;
import org.andengine.util.exception.MethodNotSupportedException;
import org.andengine.util.math.MathUtils;

public class MapDrawSpriteBatch extends SpriteBatch {
    private int tileID;
    GameForm mf;
    TiledTextureRegion ttr;
    boolean isRevealed;

    public MapDrawSpriteBatch(GameForm mf, int tileID, ITexture itexture, int p_size, VertexBufferObjectManager pVertexBufferObjectManager)
    {
        super(itexture, p_size, pVertexBufferObjectManager);
        this.mf = mf;
        this.tileID = tileID;
        // Computed once at construction, so a later change to modify mode or to map reveal does
        // not reach this batch.
        this.isRevealed = GameForm.isModifyMode || mf.game.mWorldMap.isRevealedMap();
        // The prepared texture comes from this tile type's definition and is used for the overlay
        // drawn for cells that are not revealed.
        this.ttr = PreparedTextures.get(mf, mf.getTextureManager(), Maps.terrainTileDefinitions.get(tileID).imgPrepTextureID);
    }

    /**
     * Empty, so this batch does no per-frame update work.
     */
    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
    }

    @Override
    protected void initBlendFunction(final ITexture pTexture) {
    }

    @Override
    @Deprecated
    public void setRotation( float p_rotation ) throws MethodNotSupportedException
    {
        // Rotation is refused on every call.
        throw new MethodNotSupportedException();
    }

    /**
     * Scratch space for the four transformed corners (x and y each), reused on every frame instead
     * of allocating a new array.
     */
    private final float[] mCullingVertices = new float[8];
    private int getSpriteBatchIndex(int x, int y)
    {
        // Row-major index; with 50 columns, x = 3 and y = 2 give 103.
        return y * mf.game.mWorldMap.mapSizeColumns + x;
    }

    private boolean isPositionInArray(int row, int col)
    {
        // Checks against the navigator grid's own dimensions, not the map size.
        return  row <= mf.ui.terrainSpriteBatchNavigatorSpriteBatch.length - 1 &&
                row >= 0 &&
                col <= mf.ui.terrainSpriteBatchNavigatorSpriteBatch[row].length - 1 &&
                col >= 0;
    }

    @Override
    protected void draw(final GLState pGLState, final Camera pCamera) {
        final int spriteWidth = Defines.MAP_TILE_PIXELS;
        final int spriteHeight = Defines.MAP_TILE_PIXELS;

        final int mapSizeColumns = mf.game.mWorldMap.mapSizeColumns;
        final int mapSizeRows = mf.game.mWorldMap.mapSizeRows;
        final float shrinkedSpriteWidth = mScaleX * spriteWidth;
        final float shrinkedSpriteHeight = mScaleY * spriteHeight;
        final float[] spriteBatchVertices = this.mCullingVertices;

        // Transforms the whole map's rectangle to scene space; only the first corner's x and y are
        // read below, as the map's top-left.
        RectangularShapeCollisionChecker.fillVertices(
                0,
                0,
                spriteWidth * mapSizeColumns,
                spriteHeight * mapSizeRows,
                this.getLocalToSceneTransformation(),
                spriteBatchVertices);

        final float spriteBatchLeftX = spriteBatchVertices[Constants.VERTEX_INDEX_X];
        final float spriteBatchTopY = spriteBatchVertices[Constants.VERTEX_INDEX_Y];
        final float cameraMinX = pCamera.getXMin();
        final float cameraMinY = pCamera.getYMin();
        final float cameraWidth = pCamera.getWidth();
        final float cameraHeight = pCamera.getHeight();

        // Example: camera minX 320, map left 0, 32-pixel tiles at scale 1 give firstColumnExact
        // 10; a 640-wide camera gives lastColumn ceil(10 + 20) = 30, clamped to mapSizeColumns -
        // 1.
        final float firstColumnExact = (cameraMinX - spriteBatchLeftX) / shrinkedSpriteWidth;
        int firstColumn = (int) Math.floor(firstColumnExact);
        firstColumn = MathUtils.bringToBounds(0, mapSizeColumns - 1, firstColumn);

        int lastColumn = (int) Math.ceil(firstColumnExact + cameraWidth / shrinkedSpriteWidth);
        lastColumn = MathUtils.bringToBounds(0, mapSizeColumns - 1, lastColumn);

        final float firstRowExact = (cameraMinY - spriteBatchTopY) / shrinkedSpriteHeight;
        int firstRow = (int) Math.floor(firstRowExact);
        firstRow = MathUtils.bringToBounds(0, mapSizeRows - 1, firstRow);
        // With firstRowExact 10.5 and a camera 15 tiles tall, floor(25.5) gives 25, clamped to
        // mapSizeRows - 1.
        int lastRow = (int) Math.floor(firstRowExact + cameraHeight / shrinkedSpriteHeight);
        lastRow = MathUtils.bringToBounds(0, mapSizeRows - 1, lastRow);

        // With no observing player or no visibility grid, no cell is drawn, but the batch is still
        // submitted.
        Player mp = mf.game.turnHandler.currentObservingPlayer;

        if (mp != null && mp.tileVisible != null)
        {
            for (int r = firstRow; r <= lastRow; r++)
            {
                for (int c = firstColumn; c <= lastColumn; c++)
                {
                    /* only the tiles that belong to this sprite batch are drawn here */
                    if (isPositionInArray(r, c) &&
                        mf.ui.terrainSpriteBatchNavigatorSpriteBatch[r][c] == this)
                    {
                        final int spriteIndex = mf.ui.terrainSpriteBatchNavigator[r][c];
                        // Points the batch at this cell's sprite before anything is drawn for it.
                        setIndex(spriteIndex);
                        if (isRevealed)
                        {
                            // Each sprite takes 6 vertices in the buffer, so its strip starts at
                            // spriteIndex * 6.
                            mSpriteBatchVertexBufferObject.draw(GLES20.GL_TRIANGLE_STRIP, spriteIndex * 6, 6);
                        }
                        else
                        {

                            /* 1: visible now, -1: seen before */
                            if (mp.tileVisible[r][c] == 1)
                            {
                                mSpriteBatchVertexBufferObject.draw(GLES20.GL_TRIANGLE_STRIP, spriteIndex * 6, 6);
                                // Opaque white, so the overlay keeps the texture's own colours for
                                // cells visible now.
                                Color c1 = new Color(1, 1, 1, 1);
                                float color = c1.getABGRPackedFloat();
                                drawWithoutChecks(ttr, Ui.toScene(c), Ui.toScene(r), spriteWidth, spriteHeight, color);
                            }
                            else if (mp.tileVisible[r][c] == -1)
                            {
                                // Half grey at half alpha dims cells seen before; cells with any
                                // other tileVisible value are not drawn.
                                Color c1 = new Color(0.5f, 0.5f, 0.5f, 0.5f);
                                float color = c1.getABGRPackedFloat();
                                drawWithoutChecks(ttr, Ui.toScene(c), Ui.toScene(r), spriteWidth, spriteHeight, color);
                                mSpriteBatchVertexBufferObject.draw(GLES20.GL_TRIANGLE_STRIP, spriteIndex * 6, 6);
                            }
                        }
                    }
                }
            }
        }
        // Runs on every frame, whether or not any cell was added.
        submit();
    }
}
