/*
 * Loads unit and UI images from the game's graphics files through FileManager and decodes them
 * with BitmapFactory. It can tint them with a team color via Defines.toColoredBitmap, and crop or
 * trim them for UI display. Unit lookups go through the Ui definitions: getUiUnitBitmap resolves a
 * unit's definition and lets it produce the bitmap, while getUiUnitBitmapInternal does the file
 * decode and first-tile crop. The runtime texture path decodes, optionally crops and tints a
 * bitmap, then uploads it into a new AndEngine BitmapTextureAtlas sized exactly to it. It returns
 * a one-row tiled region over that atlas.
 */
package com.tellevan.strategylibrary.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gfx.BitmapSizesCache;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class BitmapHandler {
	

    /**
     * Reads through the Context's assets and may return null when BitmapFactory cannot decode the
     * data; the stream is closed in finally even if decoding throws.
     */
    public static Bitmap getBitmap(Context c, String path){
       BufferedInputStream stream = getBitmapStream(c, path);
       try {
           return BitmapFactory.decodeStream(stream);
       } finally {
           closeQuietly(stream);
       }
    }

    /**
     * Accepts null and swallows close errors, because by the time it runs the decode has already
     * succeeded or failed and nothing useful can be done with a close failure.
     */
    private static void closeQuietly(BufferedInputStream s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static BufferedInputStream getBitmapStream(Context c, String path){
        return FileManager.getFileGfxInputStream(path, c.getAssets());
    }

    /**
     * Returns a bitmap tinted with a tile color (specialized getBitmap(),
     * doing post processing) 
     * @param path filename including folders
     * @param tileColor
     * @return
     */
    public static Bitmap getColoredBitmapFromFile(String path,
            Defines.EColors tileColor) {
        return getColoredBitmapFromFile(path, tileColor, null);
    }

    /**
     * * Returns a bitmap tinted with a tile color (specialized getBitmap(),
     * doing post processing) 
     * @param path filename including folders
     * @param tileColor
     * @param am
     * @return
     */
    public static Bitmap getColoredBitmapFromFile(String path,
            Defines.EColors tileColor, AssetManager am) {
        Bitmap decodeStream;
        BufferedInputStream stream;

        // With no AssetManager given, the application context's assets are used; the two-argument
        // overload relies on this.
        if (am == null) {
            am = ZTSApplication.getContext().getAssets();
        }
        
        try {
            stream = FileManager.getFileGfxInputStream(path, am);
        } catch (Exception e) {
            // A missing file is recognised by searching the stack trace text for
            // FileNotFoundException. Such a file is replaced by the IMG_NOIMAGE image instead of
            // failing, while any other load error is rethrown with its trace.
            if(Log.getStackTraceString(e).contains("FileNotFoundException")){
                stream = FileManager.getFileGfxInputStream(Defines.IMG_NOIMAGE, am);
            }
            else{
                throw new RuntimeException("File found but error:" +Log.getStackTraceString(e));
            }
        }
        
        try {
            decodeStream = BitmapFactory.decodeStream(stream);
        } finally {
            closeQuietly(stream);
        }

        // BitmapFactory yields null for undecodable data; turning that into an exception means
        // callers of this method never receive a null bitmap.
        if (decodeStream == null) {
            throw new RuntimeException(
                    "getUiUnitBitmap, BITMAP IS NULL!:" + Defines.basePath
                            + path);
        }

        // With a null tileColor the decoded bitmap is returned untinted.
        if(tileColor != null){
            return Defines.toColoredBitmap(decodeStream, tileColor);
        }

        return decodeStream;
    }
    
    /**
     * Only reorders the arguments and forwards to getImgTexture.
     */
    public static TiledTextureRegion getColoredImgTexture(
            TextureManager textureManager, Unit u, Defines.EColors tileColor) {              
        return getImgTexture(textureManager, tileColor, u);        
    }

    public static TiledTextureRegion getImgTexture(
            TextureManager textureManager, Defines.EColors tileColor, Unit u) {

        getUnitImageTextureRuntime(textureManager, u.type, tileColor);

        return null;
    }

  
    
    public static Drawable getPlayerColorChooserDrawable(Defines.EColors c){
        Bitmap colBmp = getColoredBitmapFromFile(Defines.IMG_UI_TEAMCOLOR_CHOOSER, c);
        return new BitmapDrawable(colBmp);
    }
    
    
    /**
     * If no bitmap is passed in, it is read from path. For example, a 256x64 bitmap with
     * columnsTiles 4 yields four 64x64 tiles in one row, because the atlas matches the bitmap size
     * exactly.
     */
    public static TiledTextureRegion getTiledTextureRuntimeLoad(
            TextureManager m, String path, int columnsTiles, Bitmap decodeStream,
            Rect imageResize, Defines.EColors tileColor) {
        Context ctx = ZTSApplication.getContext();
        if(decodeStream == null){
            decodeStream = getBitmap(ctx, path);
        }
        if(imageResize != null){
            try{
                // Bitmap.createBitmap throws IllegalArgumentException when the rectangle reaches
                // outside the source. It is rethrown with the path so the bad image can be
                // identified.
                decodeStream = Bitmap.createBitmap(decodeStream, imageResize.left, 
                        imageResize.top, 
                        imageResize.width(), 
                        imageResize.height(), 
                        null, false);
            }
            catch(IllegalArgumentException e){
                throw new RuntimeException("Wrong image size:" + path + 
                        " e:"+ Log.getStackTraceString(e));
            }
        }
        
        if(tileColor != null){
           decodeStream = Defines.toColoredBitmap(decodeStream, tileColor);
        }
        PreparedTextures.BitmapTextureAtlasSource src = new PreparedTextures.BitmapTextureAtlasSource(
                decodeStream);

        final BitmapTextureAtlas atlas = new BitmapTextureAtlas(m,
                decodeStream.getWidth(), decodeStream.getHeight(),
                TextureOptions.BILINEAR);
        TiledTextureRegion r = BitmapTextureAtlasTextureRegionFactory
                .createTiledFromSource(atlas, src, 0, 0, columnsTiles, 1);
        // The region is created from the source before the atlas is loaded, so the bitmap is
        // already placed in the atlas when it is handed to the TextureManager.
        atlas.load();
        return r;
    }

    /**
     * Returns a coloring bitmap for the unit type
     * @param type
     * @param tileColor
     * @param am
     * @param bottomPartOnly
     * @return
     */
    public static Bitmap getUiUnitBitmap(int type, Defines.EColors tileColor,
            AssetManager am, boolean bottomPartOnly)  {
        // Maps a unit type to its sample unit; any failure further down is rethrown tagged with
        // that sample's name.
        Unit sampleUnit = UnitSamples.getSample(type);
        try{
            return getUiUnitBitmap(sampleUnit, tileColor, am, bottomPartOnly);
        }
        catch(Exception e){        
            throw new RuntimeException("getUiUnitBitmap:"+sampleUnit.name +" " + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Return unit coloring bitmap for unit type
     * @param unit
     * @param tileColor if null, no effect here, otherwise colors bitmap with this color
     * @param am Asset manager to use
     * @param bottomPartOnly
     * @return
     */
    public static Bitmap getUiUnitBitmap(Unit unit, Defines.EColors tileColor,
            AssetManager am, boolean bottomPartOnly)  {
        // The AssetManager argument is not passed on; the called overload takes assets from the
        // application context.
        return getUiUnitBitmap(unit, tileColor, bottomPartOnly, false);
    }

    public static Bitmap getUiUnitBitmap(Unit unit, Defines.EColors tileColor,
            boolean bottomPartOnly, boolean getDefDefault)  {
        String path = "";
        
        // getDefDefault bypasses cosmetics and uses the default definition, so bottomPartOnly is
        // ignored on this path.
        if(getDefDefault){
            return Ui.getUnitDefinitionDefault(unit).getUnitBitmapFirst(tileColor);
        }
        
        path = Ui.getImgName(unit);
        Ui.UiUnit.UiUnitMultiTiled imgData = Ui.getImgData(unit);
        // Uses the cosmetics-aware definition; a unit without one is treated as a hard error
        // rather than falling back to the default.
        Ui.UiUnit.UnitDefinition def = Ui.getUnitDefinitionWithCosmetics(unit);
        if(def == null){
            throw new RuntimeException("getUiUnitBitmap (getUnitDefinitionWithCosmetics): Unit definition not found :" + unit.name());
        }
        
        Bitmap b = def.getUnitBitmapFirst(tileColor, ZTSApplication.getContext().getAssets(), 
                                                            bottomPartOnly, path, imgData);
        return b;
    }

    /**
     * Returns bitmap filled with unit
     * @param path
     * @param tileColor
     * @param am
     * @param bottomPartOnly
     * @param h
     * @return
     */
    public static Bitmap getUiUnitBitmapInternal(String path, Defines.EColors tileColor,
            AssetManager am, boolean bottomPartOnly, PreparedTextures.PreparedTextureHolder h)  {
        
        Bitmap decodeStream = getColoredBitmapFromFile(path, tileColor, am);

        // Keeps only the first tile column. Without a holder, tiles are assumed square: a 256x64
        // image gives 256/64 = 4 columns and a 64x64 crop. An image narrower than it is tall gives
        // 0, which is forced to 1 to avoid dividing by zero.
        if (bottomPartOnly) {
            int columnsTiles;
            if (h != null) {
                columnsTiles = h.imgColumns;
            } else {
                columnsTiles = decodeStream.getWidth()
                        / decodeStream.getHeight();
            }

            if (columnsTiles == 0) {
                columnsTiles = 1;
            }
            int h2 = decodeStream.getHeight();
            int w2 = decodeStream.getWidth() / columnsTiles;
            // one tile only shown, the first column of the image
            decodeStream = Bitmap.createBitmap(decodeStream, 0, 0, w2, h2);
        }
        return decodeStream;
    }

    /**
     * Return potentially shrinked version of bitmap for better ui
     * @param type
     * @param d
     * @return
     */
    public static Bitmap getUiUnitBitmapShrink(
            int type, Bitmap d) {
        Bitmap source;
        // Only images taller than one map tile are trimmed; rows above the type's first visible
        // pixel are dropped. For example, height 96 with first visible pixel 20 gives a
        // 76-pixel-tall result. Source and destination rectangles are the same size, so nothing is
        // scaled.
        if (d.getHeight() > Defines.MAP_TILE_PIXELS) {
            int firstVisiblePixel = BitmapSizesCache.getBitmapFirstVisiblePixel(type,
                   d);
            Bitmap dest = Bitmap.createBitmap(d.getWidth(), d.getHeight()
                    - firstVisiblePixel, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(dest);
            c.drawBitmap(d, new Rect(0, firstVisiblePixel, d.getWidth(),
                    d.getHeight()), new Rect(0, 0, dest.getWidth(), dest
                    .getHeight()), null);
            source = dest;
        } else {
            source = d;
        }
        return source;
    }

    /**
     * Return texture ID for an unit
     * @param unit
     * @return -1 if non available, otherwise ID
     */
    public static int getUiUnitTextureID(Unit unit) {
        // Yields -1 when the unit has no image data; otherwise the prepared texture ID of its
        // bottom image part.
        if(Ui.getImgData(unit) != null){
           return Ui.getImgData(unit).getBottomImagePart().getPreparedTextureID();
        }
        else{
            return -1;
        }
    }


    public static TiledTextureRegion getUnitImageTextureRuntime(
            TextureManager textureManager, int type, Defines.EColors tileColor) {

        // The first visual of the type's UI definition supplies both the image name and the column
        // count.
        Ui.UiUnit.UiDefinition.UiVisual imgData = Ui.unitDefinitions
                                    .get(type)
                                    .uiDefinition
                                    .visuals[0];
        
      // Passes no preloaded bitmap and no crop rectangle, so the image is read from imgName and
      // only tinted.
      return getTiledTextureRuntimeLoad(textureManager, imgData.imgName, imgData.imgColumns, null, null, tileColor);

    }
}
