/*
 * Keeps a static registry of texture descriptions keyed by integer id, whose bitmaps are decoded
 * and uploaded to the GPU only on first request. Callers register entries through the add
 * overloads, usually in bulk as loadSystemValues does. Each holder records the value of
 * loadToAtlas current at registration. Later, get or a holder's getTextureAndLoadIfNecessary
 * decodes the asset, optionally crops and recolours it, and wraps it in an AndEngine tiled region
 * with one row and the registered column count. Plain and per-colour regions are cached separately
 * on each holder. AtlasListHolder and loadPendingAtlases pack many bitmaps into shared 1024x1024
 * atlases, which must be built before their regions are usable.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import androidx.collection.LruCache;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadGraphics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.source.BaseTextureAtlasSource;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Holds only static state, so every registration, flush and load in the process shares one
 * registry.
 */
public class PreparedTextures {

	public static int AUTO_INCREMENT_START_FROM =100000;
	/**
	 * Moved only by nextID and reset by flush; the first id handed out after a reset is 100001.
	 */
	public static int lastAutoIncrementValue = AUTO_INCREMENT_START_FROM;
	public static final String ATLAS_TERRAIN = "TERRAIN";
	public static final String ATLAS_UNITS = "UNITS";
	public static final String ATLAS_OTHERS = "OTHERS";
	public static final String ATLAS_MAPEDIT = "MAPEDIT";
	public static final String ATLAS_SPARATE = "SEPARATE";
	public static final String ATLAS_ACTION = "ACTION";
	public static final String ATLAS_UNDEFINED = "UNDEFINED";
	
	/**
	 * Read by the PreparedTextureHolder constructor, so it must be set before the add calls that
	 * should land in a given atlas group.
	 */
	public static String loadToAtlas = ATLAS_UNDEFINED;
	/**
	 * 
	 * The point of Prepared textures is that each has it's numerical identifier.
	 *the texture presence is fully prepared at the start, but the bitmap image is loaded when first requested
	 */
	public static final SparseArrayToGson<PreparedTextureHolder> textures = new SparseArrayToGson<>();
	/**
	 * Keyed by atlas name; loadPendingAtlases walks every entry.
	 */
	public static final HashMap<String, AtlasListHolder > textureAtlases = new HashMap<>();

	/**
	 * If the id is already registered, the existing holder is kept and all the new arguments are
	 * ignored, so the first registration wins. The id is written back on every call.
	 */
	public static PreparedTextureHolder add (int id, String imgRes, int columns, boolean changeColor, Rect newSize,  Integer cropFromTile, Integer cropToTile, Integer soundPack){
		// The new holder captures loadToAtlas as its targetAtlas at this point.
		if (textures.get(id) == null) textures.append(id, new PreparedTextureHolder(imgRes, columns, changeColor, newSize, cropFromTile, cropToTile, soundPack));
		textures.get(id).id = id;
		return textures.get(id);
	}
	/**
	 * Passes null for soundPack.
	 */
	public static PreparedTextureHolder add (int id, String imgRes, int columns, boolean changeColor, Rect newSize,  Integer cropFromTile, Integer cropToTile){
		return add(id, imgRes, columns, changeColor, newSize, cropFromTile, cropToTile, null);
	}
	/**
	 * Registers a texture with no crop rectangle, no tile cropping and no sound pack.
	 */
	public static void add (int id, String imgRes, int columns, boolean changeColor){
		add( id,  imgRes,  columns,  changeColor, null, null, null);
	}
	public static void add (int id, String imgRes, int columns, boolean changeColor, Integer cropFromTile, Integer cropToTile){
		add( id,  imgRes,  columns,  changeColor, null,cropFromTile, cropToTile);
	}
	/**
	 * Same as the four-argument form, but also sets idString so translateTextureIDString can find
	 * the holder by name. On a duplicate id, this overwrites the name of the existing holder.
	 */
	public static void add (int id, String idString, String imgRes, int columns, boolean changeColor){
		add( id,  imgRes,  columns,  changeColor, null, null, null);
		getHolder(id).idString=idString;
	}
	/**
	 * Registers with no cropping but with a sound pack.
	 */
	public static void add (int id, String imgRes, int columns, boolean changeColor, Integer soundPack){
		add( id,  imgRes,  columns,  changeColor, null, null, null, soundPack);
	}	
	/**
	 * Clears only the registry and the id counter. textureAtlases and loadToAtlas keep their
	 * current values.
	 */
	public static void flush(){
		textures.clear();		//clear textures
		lastAutoIncrementValue=AUTO_INCREMENT_START_FROM; // reset auto increment
	}
	/**
	 * Wraps an in-memory Bitmap as an AndEngine atlas source. The atlas can then pull pixels from
	 * it instead of from an asset path.
	 */
	public static class BitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {

	    // ===========================================================
	    // Fields
	    // ===========================================================

	    private Bitmap mBitmap;

	    // ===========================================================
	    // Constructors
	    // ===========================================================

	    public BitmapTextureAtlasSource(Bitmap mBitmap) {
	        // The source region always starts at 0,0 and covers the whole bitmap.
	        super(0,0, mBitmap.getWidth(), mBitmap.getHeight());
	        // Keeps its own immutable ARGB_8888 copy. Later changes or recycling of the caller's
	        // bitmap do not affect what is uploaded.
	        this.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
	    }

	    @Override
	    public BitmapTextureAtlasSource clone() {
	        // createBitmap(Bitmap) gives an immutable bitmap, and the constructor copies it again.
	        return new BitmapTextureAtlasSource(Bitmap.createBitmap(this.mBitmap));
	    }

	    @Override
	    public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig) {
	        // Uses the stored bitmap's own config when it has one. The config requested by the
	        // atlas is used only as a fallback when getConfig returns null.
	        final Bitmap.Config config = this.mBitmap.getConfig();

	        final Bitmap.Config usedConfig;
	        if(config == null) {
	            usedConfig = pBitmapConfig;
	        } else {
	            usedConfig = config;
	        }

	        // Hands the atlas a fresh copy each time, so the stored bitmap stays intact for later
	        // reloads.
	        return this.mBitmap.copy(usedConfig, false);
	    }

	    @Override
	    public IBitmapTextureAtlasSource deepCopy() {
	        return null;
	    }
	}
	/**
	 * Convenience form with no crop, no colour, and the current loadToAtlas as target.
	 */
	public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager textureManager,  String imgRes, int columns, Bitmap image){
		return getTiledTextureRegion(context, textureManager, imgRes, columns, image, null);
	}
	public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager textureManager,  String imgRes, int columns, Bitmap image, Rect cropUp){
		return getTiledTextureRegion(context, textureManager, imgRes, columns, image, cropUp, loadToAtlas, null);
	}
	/**
	 * Returns a loaded tiled region backed by its own texture sized exactly to the final image; no
	 * shared atlas is used here. If image is null, it is decoded from imgRes. targetAtlas must be
	 * non-null because startsWith is called on it.
	 */
	public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager textureManager,  String imgRes, int columns, Bitmap image, Rect cropUp, String targetAtlas, Defines.EColors color){
		//get the image
		if (image== null)image = getBitmap(context, imgRes);
		//crop the image
		if (cropUp!=null){
			// The crop rectangle must lie inside the image. Example: a 64x96 image with rect
			// (0,32,64,96) yields a 64x64 bitmap, while a bottom edge of 128 makes createBitmap
			// throw.
			try{
				image = Bitmap.createBitmap(image,cropUp.left, cropUp.top, cropUp.width(), cropUp.height(), null, false);
		    }catch (IllegalArgumentException e) {
		    	// Rethrows unchecked, adding the asset name so the failing file can be identified.
		    	throw new RuntimeException ("Wrong image size:" + imgRes + " e:" + Log.getStackTraceString(e));
		    } 
		}
		// Recolouring runs after cropping, so only the kept area is processed.
		if (color!=null)image = Defines.toColoredBitmap(image, color);
		// Built from the final cropped and coloured bitmap, which the source copies.
		final IBitmapTextureAtlasSource atlasSource = new BitmapTextureAtlasSource(image);
		// Only logs, and only when Defines.isL() is true. Texture creation continues the same way
		// for every target atlas name.
		if (targetAtlas.startsWith(ATLAS_SPARATE) && Defines.isL()){
			Defines.loge ("TEXTURE", "TEXTURE NOT REQUESTED!:" +imgRes);
		}
		
		// Atlas dimensions equal the image, so the single region fills it with no padding.
		final BitmapTextureAtlas ta2 = new BitmapTextureAtlas(textureManager, image.getWidth(), image.getHeight(), TextureOptions.BILINEAR);
		// Splits the image into columns equal-width tiles in one row. Example: a 256-pixel-wide
		// strip with columns 8 gives 32-pixel frames.
		final TiledTextureRegion tiledTexture = BitmapTextureAtlasTextureRegionFactory.createTiledFromSource(ta2, atlasSource, 0, 0, columns, 1);
		// Uploads to the GPU now; the region can be drawn right after this returns.
		ta2.load();
		return tiledTexture;
	}	
	
	/**
	 * Caches decoded bitmaps by source string. The cache is created on the first put, so get
	 * returns null until something has been stored.
	 */
	public static class ImageCache{
		/**
		 * androidx LruCache counts entries by default, so the limit is a number of images, not
		 * bytes. It rejects null keys and values.
		 */
		LruCache<String, Bitmap>imageStreamCache;
		
		public Bitmap get (String source){
			if (imageStreamCache==null)return null;
			return imageStreamCache.get(source);
		}
		public void put (String source, Bitmap image){
			// Lazily sized with the configured entry count; the oldest unused entry is evicted
			// when the limit is passed.
			if (imageStreamCache==null)imageStreamCache = new LruCache<>(Defines.CACHE_MAX_IMAGE_COUNT_IN_CACHE);
			imageStreamCache.put(source, image);
		}
	}	
	
	/**
	 * Logs an error on an unknown id but still returns null, so callers must check the result.
	 */
	public static PreparedTextureHolder getHolder (int id){
		PreparedTextureHolder retVal = textures.get(id);
		if (retVal==null){
			Log.e("ERROR: make tecture fail" , "can not find texture:" +id);
		}
		return retVal;
	}	
	/**
	 * Resolves a name to an id by linear search and returns null when no holder carries that name.
	 */
	public static PreparedTextureHolder getHolderByIDString (String idString){
		int id = translateTextureIDString(idString);
		if (id!=-1)return getHolder(id);
		return null;
	}
	/**
	 * Unlike getHolder, this throws when the id is unregistered. The plain uncoloured region is
	 * returned, loading it on first use.
	 */
	public static TiledTextureRegion get (Context context, TextureManager textureManager,  int id){
		PreparedTextureHolder ph= textures.get(id); 
		if (ph==null) throw new RuntimeException("Prepared texture it not listed in textures array:" + id);
		return ph.getTextureAndLoadIfNecessary(context, textureManager, null);
	}	
	/**
	 * Returns the region in the given colour; a null recolor gives the plain region.
	 */
	public static TiledTextureRegion get (Context context, TextureManager textureManager, int id, Defines.EColors recolor){
		PreparedTextureHolder ph= textures.get(id);
		return ph.getTextureAndLoadIfNecessary(context, textureManager, recolor);
	}	
	/**
	 * Opens the image through FileManager using the app's AssetManager; the caller owns and must
	 * close the stream.
	 */
	public static BufferedInputStream getBitmapStream (Context context, String imgRes){
		return FileManager.getFileGfxInputStream(imgRes, context.getAssets());
	}
	public static byte[] getBitmapByteArray (Context context, String imgRes){
		return ZTSPacket.imgHandle.inputStreamToByteArray (FileManager.getFileGfxInputStream(imgRes, context.getAssets())) ;
	}
	/**
	 * Decodes the whole asset into a Bitmap. BitmapFactory.decodeStream returns null when the data
	 * cannot be decoded.
	 */
	public static Bitmap getBitmap (Context context, String imgRes){
		BufferedInputStream stream = getBitmapStream(context, imgRes);
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			// The stream is always closed; a failure while closing is ignored so it cannot hide
			// the decode result.
			if (stream!=null) try { stream.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * Builds and uploads the currently running atlas of every registered atlas list. Each list
	 * must already have a running atlas, which addTexture creates.
	 */
	public static void loadPendingAtlases() {
		AtlasListHolder alHolder;
		for (String atlasName: textureAtlases.keySet()){
			alHolder = textureAtlases.get(atlasName);
			if (Defines.isL())Log.e("TEXTURE", "TEXTURE Atlas buid and loading:" + alHolder.atlasName + " cnt:" + alHolder.runningAtlas.count);
			try {
				// Black Pawn packing with zero spacing and padding places all queued regions; this
				// step must come before load, or regions have no position.
				alHolder.runningAtlas.atlas.build( new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 0, 0));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				throw new RuntimeException ("TEXTURES: FAILED BUILDING texture in a 1024x1024 : texture:" + alHolder.atlasName + Log.getStackTraceString(e));
			}
			// Uploads the packed atlas to the GPU.
			alHolder.runningAtlas.atlas.load();
		}
	}

	/**
	 * Callback that receives an int progress value.
	 */
	public static interface OnLoadProgressListener {
		public void onLoadProgress(int worldColumn); 
	}	
 	public static int TEXTURE_MESSAGE_SPOT = -100; 			
 	public static int TEXTURE_MULTIPLE_EFFECTS = -101; 		
 	public static int TEXTURE_HUD_BUTTON_MENU = -102; 		

 	/**
 	 * Asset file name shared by the registration in loadSystemValues.
 	 */
 	public static String IMG_INDICATOR_TEXTURE_PRODUCTION_CALLOUT = "indicator_production_callout.png"; 		
 	
 	public static int TEXTURE_MULTIPLE_AURAS = -103; 		
 	public static int TEXTURE_INDICATOR_WAYPOINT = -104; 			
 	public static int TEXTURE_INDICATOR_LAZY_FACTORY = -105; 		
 	public static int TEXTURE_HUD_UNIT_INFO_BOX = -106; 		

 	public static String IMG_TEXTURE_ACTION_TRANSFORM = "action_transform.png"; 		
 	public static int TEXTURE_ACTION_TRANSFORM = -107; 		
 	public static int TEXTURE_INDICATOR_PRODUCTION_CALLOUT = -108;
 	
 	/**
 	 * The map editor and extra HUD buttons use ids from -1000 downward.
 	 */
 	public static int TEXTURE_HUD_EMPTY_BUTTON = -1000; 		
 	public static int TEXTURE_HUD_MAPEDIT_UNIT_DEL = -1001; 		
 	public static int TEXTURE_HUD_MAPEDIT_UNIT_PLAYER = -1002; 		
 	public static int TEXTURE_HUD_MAPEDIT_SCROLL_LOCK = -1003; 		
 	public static int TEXTURE_HUD_MAPEDIT_STAMP = -1004; 		
 	
 	public static int TEXTURE_HUD_MAPEDIT_FILL = -1005; 		
 	public static int TEXTURE_HUD_MAPEDIT_ERASE_DECOR = -1006; 		
 	public static int TEXTURE_HUD_MAPEDIT_AUTOTILEING = -1007; 		
 	public static int TEXTURE_HUD_MAPEDIT_UNDO = -1008; 		
 	public static int TEXTURE_HUD_MAPEDIT_ERASE_UNIT = -1009; 		
 	public static int TEXTURE_HUD_MAPEDIT_PICK = -1010; 		
 	
 	public static int TEXTURE_HUD_FFW = -1011; 		
 	public static int TEXTURE_HUD_FFWWWW = -1012; 		
 	public static int TEXTURE_HUD_MORE = -1013; 	
 	public static int TEXTURE_HUD_SELECT_WAR_FACTORIES = -1014; 	
 	public static int TEXTURE_HUD_SHOW_PRODUCTIONS = -1015; 	
 	
 	
	/**
	 * Shop textures use ids from -10000 downward.
	 */
	public static int TEXTURE_SHOP_STRENGTH = -10000;
	//preloads custom textures
	public static void loadSystemValues(){
		// Registers the built-in textures in three groups. loadToAtlas is switched before each
		// group so each holder records the right targetAtlas.
		loadToAtlas  = ATLAS_UNITS;
		//loading 
		add(PreparedTextures.TEXTURE_MULTIPLE_EFFECTS, "indicator_multi_effected.png", 1, false);    //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_MULTIPLE_AURAS, "indicator_aura_multi.png", 12, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_INDICATOR_WAYPOINT, "indicators/indicator_waypoint.png", 1, false);
		add(PreparedTextures.TEXTURE_INDICATOR_LAZY_FACTORY, "indicator_lazyfactory.png", 1, false);  //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!		
		add(PreparedTextures.TEXTURE_ACTION_TRANSFORM, IMG_TEXTURE_ACTION_TRANSFORM, 1, false);
		add(PreparedTextures.TEXTURE_INDICATOR_PRODUCTION_CALLOUT, IMG_INDICATOR_TEXTURE_PRODUCTION_CALLOUT, 1, false);
		
		
		// Entries added from here record ATLAS_OTHERS; the idString forms also make them findable
		// by name.
		loadToAtlas  = ATLAS_OTHERS;
		add(PreparedTextures.TEXTURE_MESSAGE_SPOT, "32_message_anim.png", 8, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_HUD_BUTTON_MENU, "TEXTURE_HUD_BUTTON_MENU", "aos_menu.png", 1, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_HUD_MORE, "TEXTURE_HUD_MORE", "aos_other_options.png", 1, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_HUD_SELECT_WAR_FACTORIES, "TEXTURE_HUD_SELECT_WAR_FACTORIES", "aos_select_all_war_factories.png", 1, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS, "TEXTURE_HUD_SHOW_PRODUCTIONS", "aos_show_productions.png", 1, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_HUD_EMPTY_BUTTON, Defines.IMG_HUD_EMPTY_BUTTON, 1, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_SHOP_STRENGTH, "shop_strength.png", 1, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		add(PreparedTextures.TEXTURE_HUD_UNIT_INFO_BOX, "hud_unit_info_box.png", 1, false);   //TEXTURE ID SYSTEM IDs MUST ALWAY BE <-100!!!
		//map edit
		loadToAtlas  = ATLAS_MAPEDIT;
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNIT_DEL, Defines.IMG_HUD_MAPEDIT_UNIT_DEL, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNIT_PLAYER, Defines.IMG_HUD_MAPEDIT_UNIT_PLAYER, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK, Defines.IMG_HUD_MAPEDIT_SCROLL_LOCK, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP, Defines.IMG_HUD_MAPEDIT_STAMP, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL, Defines.IMG_HUD_MAPEDIT_FILL, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR, Defines.IMG_HUD_MAPEDIT_ERASE_DECOR, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING, Defines.IMG_HUD_MAPEDIT_AUTOTILEING, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO, Defines.IMG_HUD_MAPEDIT_UNDO, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT, Defines.IMG_HUD_MAPEDIT_ERASE_UNIT, 1, false);
		add(PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK, Defines.IMG_HUD_MAPEDIT_PICK, 1, false);
		add(PreparedTextures.TEXTURE_HUD_FFW, Defines.IMG_HUD_FFW, 1, false);
		add(PreparedTextures.TEXTURE_HUD_FFWWWW, Defines.IMG_HUD_FFWWWW, 1, false);
		
	}
	/**
	 * Pre-increments, so successive calls after a flush return 100001, 100002 and so on.
	 */
	public static int nextID () {
		lastAutoIncrementValue++;
		return lastAutoIncrementValue;
	}
	/**
	 * Returns the id of the first holder, in registry order, whose idString matches according to
	 * ZTSPacket.cmpString, or -1 when none does.
	 */
	public static int translateTextureIDString(String idString){
		if (PreparedTextures.textures!=null){
			for (int i=0; i<PreparedTextures.textures.size();i++){
				PreparedTextureHolder contr = PreparedTextures.textures.valueAt(i);
				if (ZTSPacket.cmpString(contr.idString, idString))return contr.id;	
			}
		}
		return -1;
	}
	/**
	 * One 1024x1024 buildable atlas plus the number of regions queued into it.
	 */
	public static class AtlasHolder {
		BuildableBitmapTextureAtlas atlas;
		int count;

		public AtlasHolder(TextureManager textureManager) {
			atlas = new BuildableBitmapTextureAtlas (textureManager, 1024, 1024, TextureOptions.BILINEAR);
			count=0;
		}
		
	}
	/**
	 * The chain of atlases for one atlas name. Only runningAtlas accepts new regions; earlier ones
	 * are already built and loaded.
	 */
	public static class AtlasListHolder {
		String atlasName;
		ArrayList<AtlasHolder>atlases;
		AtlasHolder runningAtlas;
		
		public AtlasListHolder (String atlasName){
			this.atlasName = atlasName;
		}
		/**
		 * Builds and uploads the current atlas before replacing it, so its regions get final
		 * positions. atlases must already exist, which addTexture ensures.
		 */
		private void startNewAtlas(TextureManager textureManager) {
			if (runningAtlas!=null){
				try {
					runningAtlas.atlas.build( new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 0, 0));
				} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
					throw new RuntimeException ("TEXTURES2: FAILED BUILDING texture in a 1024x1024 : texture:" + atlasName + Log.getStackTraceString(e));
				}
				runningAtlas.atlas.load();
			}
			// The new atlas starts empty and unbuilt until it is replaced or loadPendingAtlases
			// runs.
			runningAtlas = new AtlasHolder(textureManager);
			atlases.add(runningAtlas);
		}
		/**
		 * Queues a bitmap into the running atlas and returns its region. The region has no
		 * position until the atlas is built.
		 */
		public TiledTextureRegion addTexture(TextureManager textureManager, Bitmap bitmap, int columns) {
			if (atlases==null)atlases= new ArrayList<>();
			if (runningAtlas==null)startNewAtlas(textureManager);
			// Only width is compared to the atlas size; a wider bitmap gets its own exactly sized,
			// immediately loaded texture instead of a shared slot.
			if (bitmap.getWidth()>1024){
				final BitmapTextureAtlas ta2 = new BitmapTextureAtlas(textureManager, bitmap.getWidth(), bitmap.getHeight(), TextureOptions.BILINEAR);
				TiledTextureRegion retVal = BitmapTextureAtlasTextureRegionFactory.createTiledFromSource(ta2, new BitmapTextureAtlasSource(bitmap), 0, 0, columns, 1);
				ta2.load();
				if (Defines.isL())Log.e("TEXTURE", "TEXTURE ERROR, bigger than 1024! moving to different bitmap atlas");
				return retVal;
			}
			final BitmapTextureAtlasSource atlasSource = new BitmapTextureAtlasSource(bitmap);
			// No position is given, so the builder decides placement at build time.
			TiledTextureRegion retVal = BitmapTextureAtlasTextureRegionFactory.createTiledFromSource(runningAtlas.atlas, atlasSource, columns, 1);
			// Tracks how many regions the running atlas holds, which is reported in the
			// loadPendingAtlases log.
			runningAtlas.count++;
			return retVal;
		}
		
	}
	/**
	 * Everything known about one registered texture: how to load it, animation and placement
	 * hints, and the loaded regions cached for reuse.
	 */
	public static class PreparedTextureHolder{
		/**
		 * Optional name used by translateTextureIDString.
		 */
		public String idString; //for text translator
		public int id;//for text translator
		public String imgName;
		public int imgColumns;
		public boolean withColoring;
		public Integer needCropFistTile;
		public Integer needCropLastTile;
		public LoadGraphics.ESpecTx[] specTx;
		public int[] animFramePreDelayRandom=null;
		/**
		 * Crop applied on load; it is overwritten whenever tile cropping is configured.
		 */
		public Rect cropToRect=null;
		public boolean isLoaded=false;
		/**
		 * Plain, uncoloured region, or null until loaded or set.
		 */
		private TiledTextureRegion texture;
		public Float fadeOutDurationSec=null;
		/**
		 * Either offset may be null; getTranslateXY treats a missing one as 0.
		 */
		public Integer translateX, translateY;
		public Integer animFrameDuration;
		public Integer animLoopCount;
		public long[] animFrameDurations;
		/**
		 * Created on the first coloured load, with one cached region per colour.
		 */
		public HashMap<Defines.EColors, TiledTextureRegion> coloredTextures;
		public Integer soundPack;
		/**
		 * Copied from loadToAtlas at construction and passed on to getTiledTextureRegion.
		 */
		public String targetAtlas;

		public PreparedTextureHolder(String imgName, int imgColumns, boolean withColoring, Rect cropToRect, Integer needCropFistTile, Integer needCropLastTile, Integer soundPack) {
			this.imgName = imgName;
			this.imgColumns = imgColumns;
			this.withColoring = withColoring;
			this.cropToRect = cropToRect;
			this.needCropFistTile = needCropFistTile;
			this.needCropLastTile = needCropLastTile;
			this.soundPack = soundPack;
			//the atlas selected at the time of registration
			targetAtlas = PreparedTextures.loadToAtlas;
		}
		/**
		 * Lets a caller supply the plain region; getTextureAndLoadIfNecessary then skips loading.
		 */
		public void setTexture(TiledTextureRegion foo) {
			texture=foo;
		}
		/**
		 * Unloads only the plain region's GPU texture and clears it, so the next request reloads
		 * it. Coloured regions stay cached.
		 */
		public void cleanTextureIfLoaded() {
			if (texture!=null){
				texture.getTexture().unload();
				texture=null;
			}
		}
		/**
		 * Loads the plain region with the application context, replacing any existing plain
		 * region.
		 */
		public void load (TextureManager textureManager){
			Context context= ZTSApplication.getContext();
			if (Defines.isL())Log.v ("MEM", "Runtime loading texture:" + imgName + " NOcolor");
	        Bitmap rawImage;
	        rawImage = PreparedTextures.getBitmap(context, imgName);    
	        // Tile cropping needs needCropLastTile as well, since it is unboxed.
	        if (needCropFistTile!=null){
	        	// Keeps whole rows of map tiles from the one-based first tile to the last tile
	        	// inclusive. Example: first 2 and last 3 give rows from 1 to 3 times
	        	// MAP_TILE_PIXELS at full width.
	        	cropToRect = new Rect (0, (needCropFistTile-1)*Defines.MAP_TILE_PIXELS,
	        			rawImage.getWidth(),needCropLastTile*Defines.MAP_TILE_PIXELS);
	        }
			// Passes the already decoded bitmap, so getTiledTextureRegion does not decode the
			// asset a second time.
			texture= getTiledTextureRegion(context, textureManager, imgName, imgColumns, rawImage, cropToRect, targetAtlas,  null);			
		} 
		/**
		 * Falls back to the caller's default when no per-texture duration is configured.
		 */
		public Integer getAnimFrameDuration(int defaultValue){
			if (animFrameDuration==null) return defaultValue;
			return animFrameDuration;
		}
		/**
		 * Adds a random start delay to the first frame when a range is configured. Otherwise it
		 * returns the stored durations unchanged.
		 */
		public long[] getAnimFrameDurationsAlteredOnAndroidOnly(){
			if (animFramePreDelayRandom==null || animFramePreDelayRandom.length==0)return animFrameDurations;
			int preDelay = 0;
			try{
				// Delay is the range start plus a random amount based on the range width. Example:
				// range {100, 300} gives 100 plus a random value drawn with size 200.
				preDelay = animFramePreDelayRandom[0]+Tools.getRandomItemOfSize0Based(animFramePreDelayRandom[1]-animFramePreDelayRandom[0]);
			}catch (Exception e){
				// A range with fewer than two values throws inside the try; preDelay stays 0 and
				// the unaltered durations are returned.
				Log.e("ANIM", "input error: animFramePreDelayRandom can not be used (not 2 values in array?) image:" +this.imgName);
			}
			if (preDelay>0){
				// Works on a copy so the stored durations are never changed by repeated calls.
				long vals[] = Arrays.copyOf(animFrameDurations, animFrameDurations.length);
				vals[0]+=preDelay;
				return vals;
			}
			return animFrameDurations;
		}
		/**
		 * True when per-frame durations were configured.
		 */
		public boolean hasAnimFrameDurationsMultipleFrames(){
			return (animFrameDurations!=null);//(if it is null the game will know that the animation is single frame on it's own
		}
		public boolean hasAnimLoopCount(){
			return (animLoopCount!=null);
		}
		public Integer getAnimLoopCount(int defaultValue){
			if (!hasAnimLoopCount()) return defaultValue;
			return animLoopCount;
		}
		/**
		 * Always returns a new Point; an unset axis stays 0.
		 */
		public Point getTranslateXY(){
			Point retVal = new Point(0, 0);
			if (translateX!=null)retVal.x=translateX;
			if (translateY!=null)retVal.y=translateY;
			return retVal;
		}
		public boolean hasTranslateXY(){
			return (translateX!=null || translateY!=null);
		}
		/**
		 * An unset fade-out counts as 0 seconds.
		 */
		public Float getFadeOutDurationSec(){
			if (fadeOutDurationSec==null)return 0f;
			return fadeOutDurationSec;
		}
		public Integer getSoundPack() {
			return soundPack;
		}
		/**
		 * True if any configured spec equals inQuestion or equals any of the extra values passed.
		 * Without specTx, the result is false.
		 */
		public boolean hasSpec(LoadGraphics.ESpecTx inQuestion, LoadGraphics.ESpecTx... negation) {
			if (specTx!=null){
				for (LoadGraphics.ESpecTx pickOne: specTx){
					if (pickOne==inQuestion)return true;
					if (negation!=null && negation.length>0){
						for (LoadGraphics.ESpecTx positive: negation){
							if (pickOne==positive)return true;
						}							
					}
				}
			}
			return false;
		}
		public TiledTextureRegion getTextureAndLoadIfNecessary(TextureManager textureManager, Defines.EColors _colors) {
			return getTextureAndLoadIfNecessary(ZTSApplication.getContext(), textureManager, _colors);
		}		
		/**
		 * Null colours use the cached plain region and load it only when absent. Any other colour
		 * goes through the per-colour cache in load.
		 */
		public TiledTextureRegion getTextureAndLoadIfNecessary(Context context, TextureManager textureManager, Defines.EColors _colors) {
			TiledTextureRegion retVal= null;
			if (_colors==null){
				if (texture==null)load (textureManager);
				retVal=texture;
			}
			if (_colors!=null)retVal = load (textureManager, _colors);
			return retVal;
		}	
		/**
		 * 
		 * @param _colors
		 * @return may return null, is not guaranteed to load image if necesarry
		 */
		public TiledTextureRegion getTextureIfLoaded(Defines.EColors _colors) {
			// A colour request before any coloured load returns null. A colour with no cached
			// entry also returns null, and nothing is loaded here.
			TiledTextureRegion retVal=null;
			if (_colors!=null && coloredTextures!=null){
				retVal = coloredTextures.get(_colors);//if there is no image with the match color, function may return null!
			}else{
				if (_colors==null){
					retVal=texture;
				}
			}		
			return retVal;			
		}		
		public TiledTextureRegion getTextureIfLoaded() {
				return texture;
		}	
		/**
		 * Returns the region for one colour, building and caching it on first request. The context
		 * comes from the application rather than a parameter.
		 */
		public TiledTextureRegion load(TextureManager textureManager, Defines.EColors _colors) {
			Context context= ZTSApplication.getContext();
			if (coloredTextures==null) coloredTextures = new HashMap<Defines.EColors, TiledTextureRegion>();
			// Cache hit: the stored region is returned without decoding.
			TiledTextureRegion retTexture = coloredTextures.get(_colors);
			if (retTexture==null){
				if (Defines.isL())Log.v ("MEM", "Runtime loading texture:" + imgName + " color:" + _colors);
		        Bitmap rawImage;
		        rawImage = PreparedTextures.getBitmap(context, imgName);    
		        // This bitmap is used only for its width when computing the tile crop; the image
		        // itself is decoded again in getTiledTextureRegion because null is passed as the
		        // image.
		        if (needCropFistTile!=null){
		        	cropToRect = new Rect (0, (needCropFistTile-1)*Defines.MAP_TILE_PIXELS,
		        			rawImage.getWidth(),needCropLastTile*Defines.MAP_TILE_PIXELS);
		        }
				// The colour is applied after cropping, and the region gets its own loaded
				// texture.
				retTexture = PreparedTextures.getTiledTextureRegion(context, textureManager, imgName, imgColumns, null, cropToRect , targetAtlas,  _colors);
			}
			// Also runs on a cache hit, storing the same region again.
			coloredTextures.put(_colors, retTexture);
				
			return retTexture;
		}
	}

}
