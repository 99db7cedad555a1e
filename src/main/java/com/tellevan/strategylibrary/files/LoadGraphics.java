/*
 * Turns the graphics JSON asset into prepared texture and sprite holders, and later builds engine
 * objects from them. loadGraphicsFromJson parses the file into GraphicsLoad. It then registers
 * each standalone texture, and each sprite together with its own embedded texture, in the
 * PreparedTextures and PreparedSprites tables, and checks post-animation references. The loadAll
 * overloads walk those tables: one reads and crops bitmaps in an image test run and marks texture
 * holders loaded, the other creates a hidden sprite per sprite holder on a UI layer. Problems are
 * appended to the two static collectors rather than thrown.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.HashMap;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class LoadGraphics {

	/**
	 * Gathers JSON parse, sound pack and post-animation errors; cleared at the start of each
	 * loadGraphicsFromJson call, so it holds only the latest load's messages.
	 */
	public static ThrowedExceptions throwLoadGraphicsException = new ThrowedExceptions();
	/**
	 * Gathers bitmap read and crop errors from the image test run; cleared at the start of the
	 * five-argument loadAll.
	 */
	public static ThrowedExceptions throwLoadTextureImagesException = new ThrowedExceptions();
	
	  /**
	   * Gson fills these loader classes by field name, so renaming a field changes the JSON key it
	   * reads; a key absent from the file leaves the field null or at its declared initial value.
	   */
	  public static class GraphicsLoad  // THIS IS USED ONLY FOR LOADING PURPOSES!!!  and not as runtime object!!!!
	{
		 SpriteLoad[] sprites;  // List of sprites to be presented in this scene
		 TextureLoad[] textures;
	}
	  //############################################################################
	  public static enum ESpecTx
	  {
		NO_ROTATE_360,
	  }
	  
	  public static class TextureLoad  // THIS IS USED ONLY FOR LOADING PURPOSES!!!  and not as runtime object!!!!  Translated to PreparedTextures.PreparedTextureHolder
	  {
		  String idString;  // can be used for translation to ids of sprites
	      String imgName; //"gfx/a1.png"
	      int imgColumns;
	      public int[] animFramePreDelayRandom = null;  // if animation has random delays; animFramePreDelayRandom = new int[] {0,15}; delays between 0 to 15 frames coming from random
	      boolean withColoring = false;
	      Integer animFrameDuration; 
	      long[] animFrameDurations;
	      Integer animLoopCount;
	      /**specTx = new ESpecTx[] {ESpecTx.NO_ROTATE_360}*/
	      ESpecTx[] specTx;
	      Float fadeOutDurationSec;   // if 1 second then the disappearance will take 1 second
	      Integer translateX;
	      Integer translateY;
	      
	      String soundPackIdString;
	      /** the part of the image to be used, for example only a given corner of a floor tile */
	      Rect cropToRect = null;
		  /**
		   * Returns true as soon as any entry of specTx equals spec1 or one of the extra specs;
		   * for example specTx {NO_ROTATE_360} with hasSpec(NO_ROTATE_360) gives true. specTx must
		   * be non-null because it is iterated directly, and an empty specTx gives false.
		   */
		  public boolean hasSpec(ESpecTx spec1, ESpecTx ... andFollowingSpecs)
		  {
			  for (ESpecTx spec : specTx) {
				  if (spec == spec1) return true;
				  if (andFollowingSpecs != null && andFollowingSpecs.length>0) {
					  for (ESpecTx followingSpec : andFollowingSpecs) {
						if (spec == followingSpec) return true;
					  }
				  }
			  }
			  return false;
		  }
		  
	  }
	  public static class SpriteLoad  // THIS IS USED ONLY FOR LOADING PURPOSES!!!  and not as runtime object!!!!  Translated via PreparedSprites.add
	   {
			String idString; 
			PreparedSprites.ETargetedLayers onLayer;
			float addRotation;
			String postAnimIdString; // if from some given sprite animation this sprite shall be started.. place the sprite id here
			/**
			 * Each sprite carries its own texture definition, which loadSprites registers under a
			 * fresh texture id.
			 */
			TextureLoad texture;
			/**
			 * Left null in the JSON to receive the next id from PreparedSprites.nextID.
			 */
			Integer id;
	  }
  //############################################################################
	  public static void loadAll(Context context, final TextureManager textureManager, final Defines.EColors[] requestedColorSets, PreparedTextures.OnLoadProgressListener l)
	  {
		  loadAll( context, textureManager,  requestedColorSets,l,  false);
	  }
	  /**
	   * Runs after the whole sprite array is added, because a post-animation name may refer to a
	   * sprite that appears later in the array. Entries with a null or empty name are skipped, and
	   * each unresolved name adds one error.
	   */
	  public static void checkPostAnimationReferences(GraphicsLoad graphicsLoad)
	  {
		  for (SpriteLoad sp : graphicsLoad.sprites) {
			if (sp == null) continue;
			if (ZTSPacket.isStrEmpty(sp.postAnimIdString)) continue;
			  if (PreparedSprites.getHolder(PreparedSprites.translateSpriteIDString(sp.postAnimIdString)) == null) {
				throwLoadGraphicsException.append("GraphicsLoad: POST sprite not found:"+sp.postAnimIdString);
			}
		}
	  }
	  public static void loadAll(Context context, final TextureManager textureManager, final Defines.EColors[] requestedColorSets, PreparedTextures.OnLoadProgressListener l, boolean onlyTestImages)
	  {
		  throwLoadTextureImagesException.clear();
		  // System values are loaded only outside the image test run.
		  if (!onlyTestImages) PreparedTextures.loadSystemValues();
		  
		  // Remembers the last image read so consecutive holders naming the same file reuse one
		  // bitmap; holders a.png, a.png, b.png cause two reads, while a.png, b.png, a.png cause
		  // three.
		  String loadingImgBitmapName = null;
		  Bitmap loadingImgBitmap = null;
		  int i = 0;
		  int cnt = 0;
		  GameForm.logHeap("Prepared1");
		  for (; i < PreparedTextures.textures.size(); i++) {
			  cnt++;
			  // cnt always equals i+1, so the listener sees 1, 2, … up to the number of texture
			  // holders.
			  if (l != null) l.onLoadProgress(cnt);

			  int id = PreparedTextures.textures.keyAt(i);
		  	  PreparedTextures.PreparedTextureHolder p = PreparedTextures.textures.get(id);
			  // the images are read and processed here only in the image test run
			  if (onlyTestImages) {
				  try {
					  if (!ZTSPacket.cmpString(p.imgName, loadingImgBitmapName)) {
						    loadingImgBitmapName = p.imgName;
							loadingImgBitmap = PreparedTextures.getBitmap(context, loadingImgBitmapName);
						  }
				  } catch (Exception e) {
					  if (!onlyTestImages) { throw new RuntimeException("Error loading texture: "+p.imgName+" err:"+Log.getStackTraceString(e)); }
					  else {
						  throwLoadTextureImagesException.append("Error loading texture file: "+p.imgName);
					  }
				  }
				  if  (loadingImgBitmap == null) {
					  if (!onlyTestImages) throw new RuntimeException("image not found in gfx folder: "+p.imgName);
					  else throwLoadTextureImagesException.append("loaded image not found in gfx folder: "+p.imgName);
					  
				  }
				  // Tile numbers are 1-based and inclusive: the crop keeps the full width and the
				  // rows from (first-1)*MAP_TILE_PIXELS to last*MAP_TILE_PIXELS, so first 2 and
				  // last 3 keep the second and third tile rows. This replaces any cropToRect taken
				  // from the JSON.
				  if (p.needCropFistTile != null && loadingImgBitmap != null) {
					  p.cropToRect = new Rect(0, (p.needCropFistTile-1) * Defines.MAP_TILE_PIXELS,loadingImgBitmap.getWidth(), p.needCropLastTile * Defines.MAP_TILE_PIXELS);
				  }
				  String loadedImgDims = "";
				  // Without a crop rectangle the whole bitmap is passed on unchanged.
				  Bitmap croppedImgBitmap = loadingImgBitmap;
				  try {
				    	if (p.cropToRect != null)
						{
				    		int l1 = p.cropToRect.left;
							int t = p.cropToRect.top;
							int w = p.cropToRect.width();
							int h = p.cropToRect.height();
							// Kept only so a failed crop's error message shows the requested
							// geometry.
							loadedImgDims = "l:"+l1+"t:"+t+"w:"+w+"h:"+h;
				    		croppedImgBitmap = Bitmap.createBitmap(loadingImgBitmap, l1, t, w, h, null, false);
						} 
						TiledTextureRegion tex = PreparedTextures.getTiledTextureRegion(context, textureManager, p.imgName, p.imgColumns, croppedImgBitmap, null, p.targetAtlas, null);
						if (!onlyTestImages) p.setTexture( tex);
				  } 
				  catch (Exception e) 
				  {
					  if (!onlyTestImages) { throw new RuntimeException("Error loading texture to cropped size: "+p.imgName+" err:"+Log.getStackTraceString(e)); }
						else throwLoadTextureImagesException.append("Error loading texture to cropped size: "+p.imgName+"extra:"+loadedImgDims+"err:"+Log.getStackTraceString(e).substring(0,100));
				  }
				  if (p.withColoring && !onlyTestImages)
				  {
				      p.coloredTextures = new HashMap<Defines.EColors, TiledTextureRegion>();
				      Defines.EColors[] colors = requestedColorSets;
				      // With no requested color sets, the default player colors are used instead.
				      if (colors == null) {
				    	  colors = Defines.getPlayerColors(true);
				    	  if (Defines.isL()) Log.v("setOnClickListener", " GOING WITH default colorset:"+colors.length);
				      }
						for (Defines.EColors baseStyle : colors) {
							  // Each color gets its own atlas key, targetAtlas plus "_" plus the
							  // color, so recolored regions stay apart from the base atlas.
							  TiledTextureRegion colored = PreparedTextures.getTiledTextureRegion(context, textureManager, p.imgName, p.imgColumns, Defines.toColoredBitmap(croppedImgBitmap, baseStyle), null, p.targetAtlas+"_"+baseStyle, null);

							  p.coloredTextures.put(baseStyle, colored);
						}
				  }
				  if (i/10 == Math.round(i/10)) GameForm.logHeap("Prepared LOAD:"+i+" img:"+p.imgName);
			  }
			  // Set for every holder, also when its image failed in the test run.
			  if (p != null) p.isLoaded = true;
		}
	  }
	  
	  /**
	   * Builds one AnimatedSprite per prepared sprite holder from the texture region of its
	   * textureID and attaches it to the layer chosen by onLayer.
	   */
	  public static void loadAll(GameForm activity)
	  {
		  PreparedSprites.loadSystemValues();
		  int i = 0;
		  for (; i < PreparedSprites.sprites.size(); i++) {
			  int id = PreparedSprites.sprites.keyAt(i);
		  	  PreparedSprites.PreparedSpriteHolder p = PreparedSprites.sprites.get(id);
			  p.sprite = new AnimatedSprite( 1, 1, PreparedTextures.get(activity,activity.getTextureManager(), p.textureID), activity.getVertexBufferObjectManager());
			  // Holders whose layer matches no case below stay on the highlight layer.
			  Entity layer = activity.ui.layerHighlight;
			  switch (p.onLayer) {
				case HIGHLIGHT:
					layer = activity.ui.layerHighlight;
					break;
				case VISIBILITY:
					layer = activity.ui.layerVisibility;
					break;
				case WAYPOINT:
					layer = activity.ui.layerWayPoint;
					break;
				default:
					break;
			  }
			  layer.attachChild(p.sprite);
			  // Attached but hidden, so the sprite is in the scene graph without being drawn until
			  // shown.
			  p.sprite.setVisible(false);
			 // Sprites with one or two tiles are left unanimated here.
			 if (p.sprite.getTileCount() > 2) {
				  p.animate(20,true);
			 }
		}
	  }
	  
	  //#############################################################################################
	  
	  public static void loadGraphicsFromJson() {
		  // A missing asset (null text) ends the method without any error entry; a parse failure
		  // returns before any texture or sprite is registered.
		  throwLoadGraphicsException.clear();
		  AssetManager assets = ZTSApplication.getContext().getAssets();
		  Gson gson = new Gson();
		  String jsonStr = FileManager.readAssetTextFile(assets, Defines.fileGfx);
		  GraphicsLoad e;
			if (jsonStr != null) {
				try {
					e = gson.fromJson(jsonStr, GraphicsLoad.class);
				} catch (Exception ex) {
					throwLoadGraphicsException.append("GraphicsLoad Json ERROR:"+Defines.fileGfx+" x:"+Log.getStackTraceString(ex)+":"+jsonStr);
					return;
				}
				loadTextures(e);
				loadSprites(e);
			}
	  }

	public static void loadSprites(GraphicsLoad e) {
		if (e.sprites != null) {
			for (SpriteLoad sprite : e.sprites) {
				if (sprite == null) continue;
				// Every sprite takes a new texture id, even when two sprites describe the same
				// image, so each gets its own holder.
				int textureId = PreparedTextures.nextID();
				loadSpriteTextures( sprite,textureId);
				if (sprite.id == null) sprite.id = PreparedSprites.nextID();
				PreparedSprites.add(sprite.id, sprite.idString, textureId, sprite.onLayer, sprite.addRotation, sprite.postAnimIdString);
			}
		  	checkPostAnimationReferences( e);
		  	}
		}

	/**
	 * sprite.texture must be non-null because its fields are read directly. If textureId is
	 * already present, nothing is registered and the sprite refers to the existing holder.
	 */
	public static void loadSpriteTextures(SpriteLoad sprite, int textureId) {
			if (PreparedTextures.textures.get(textureId) == null) {
			  	PreparedTextures.PreparedTextureHolder p = new PreparedTextures.PreparedTextureHolder(sprite.texture.imgName, sprite.texture.imgColumns, sprite.texture.withColoring, sprite.texture.cropToRect ,null,null,null);
			  	p.animFrameDuration = sprite.texture.animFrameDuration;
			  	p.animFrameDurations = sprite.texture.animFrameDurations;
			  	p.animFramePreDelayRandom = sprite.texture.animFramePreDelayRandom;
			  	p.animLoopCount = sprite.texture.animLoopCount;
			  	p.translateX = sprite.texture.translateX;
			  	p.translateY = sprite.texture.translateY;
			  	p.specTx = sprite.texture.specTx;
			  	p.fadeOutDurationSec = sprite.texture.fadeOutDurationSec;
			  	p.id = textureId;
			  	p.idString = sprite.texture.idString;
			  	p.cropToRect = sprite.texture.cropToRect;
			  	// translateSoundPackIDString yields -1 for an unknown name; that -1 is stored in
			  	// soundPack and also reported.
			  	if (sprite.texture.soundPackIdString != null) {
						p.soundPack = LoadSounds.translateSoundPackIDString(sprite.texture.soundPackIdString);
						if (p.soundPack == -1) throwLoadGraphicsException.append("GraphicsLoad Json ERROR, :soundPackIdString not found: "+sprite.texture.soundPackIdString);
					}
			  	PreparedTextures.textures.append(textureId, p);
			    }
			}

	/**
	 * Gives each non-null entry the next texture id and copies its fields into a new
	 * PreparedTextureHolder; an entry whose id is already taken is dropped without an error.
	 */
	public static void loadTextures(GraphicsLoad e) {
		if (e.textures != null) {
			for (TextureLoad texture : e.textures) {
				  if ( texture == null) continue;
				  	int id = PreparedTextures.nextID();
				  	if (PreparedTextures.textures.get(id) == null) {
				  	PreparedTextures.PreparedTextureHolder p = new PreparedTextures.PreparedTextureHolder(texture.imgName, texture.imgColumns, texture.withColoring, texture.cropToRect ,null,null,null);
				  	p.animFrameDuration = texture.animFrameDuration;
				  	p.animFrameDurations = texture.animFrameDurations;
				  	p.animFramePreDelayRandom = texture.animFramePreDelayRandom;
				  	p.animLoopCount = texture.animLoopCount;
				  	p.translateX = texture.translateX;
				  	p.translateY = texture.translateY;
				  	p.specTx = texture.specTx;
				  	p.fadeOutDurationSec = texture.fadeOutDurationSec;
				  	p.cropToRect = texture.cropToRect;
				  	
				  	p.id = id;
				  	p.idString = texture.idString;
				  	if (texture.soundPackIdString != null) {
						p.soundPack = LoadSounds.translateSoundPackIDString(texture.soundPackIdString);
						if (p.soundPack == -1) throwLoadGraphicsException.append("GraphicsLoad Json ERROR, :soundPackIdString not found: "+texture.soundPackIdString);
					}
				  	PreparedTextures.textures.append(id, p);
			    }
				}
			}
		}

}
