/*
 * Keeps a class-wide registry of map identities and map lists and builds images from them. Asset
 * directories are scanned into cachedDirectories. Lookups by map key or list ID read the maps and
 * mapLists tables. The list accessors first call initMapDataIfNeeded, which throws once flushMaps
 * has cleared mapLists. Intro images are built by filling tile and unit grids from a MapIdent and
 * passing them to WorldMap. Tile bitmaps come from terrainTileDefinitions through an image cache
 * and can be cropped or composed into multi-tile blocks.
 */
package com.tellevan.strategylibrary.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.DocsSubFragment;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.SmoothCamera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;

public class Maps
{
	public static boolean LOAD_MAPS_ON_DEMAND;

	/**
	 * Negative IDs used as keys in mapLists for special lists.
	 */
	public final static int	MAP_LIST_FIX = -100;
	public final static int	MAP_LIST_CUSTOM = -101;
	public final static int	MAP_LIST_MARKET_SKIRMISH = -102;
	
	public static enum EMapTypes {TUTO, CAMPAIGN, FIX, MP_SCENARIO}; 

	/**
	 * Keyed by map key; getMapInner also tries the key with the Defines.pathTmx prefix added or
	 * removed.
	 */
	public static volatile HashMap<String, MapIdentLazy> maps = new HashMap<>();
	public static volatile SparseArrayToGson<MapList> mapLists = new SparseArrayToGson<>();
	
	public static String C_CUSTOM_MAP_PREFIX = "CUST";
	/**
	 * Each call returns a new ID, so two custom maps created back to back never share one.
	 */
	public static String getCustomMapID() { return C_CUSTOM_MAP_PREFIX + UUID.randomUUID().toString(); }
	
	//keyed by directory, then by file name within that directory
	public static HashMap<String, HashMap<String, MapIdentLazy>>	cachedDirectories;
	
	/**
	 * Registers every asset file found under the directory as a lazy MapIdent, keyed by file name
	 * within that directory's table. Listing uses the directory with every slash removed, while
	 * each entry's path is the directory string directly followed by the file name. Calling it
	 * again for the same directory replaces entries with equal file names and keeps the others.
	 */
	public static void cacheMapsDirectory(AssetManager am, String directory)
	{
		// Any directory name containing "campaign" sets this flag false for every entry created in
		// this call.
		boolean notCampaign = !directory.contains("campaign");
		
		if (cachedDirectories == null)
			cachedDirectories = new HashMap<String, HashMap<String, MapIdentLazy>>();
		
		if (Defines.isL()) Defines.logv("Map cache", "1");
		
		HashMap<String, MapIdentLazy> dirList = cachedDirectories.get(directory);
		if (dirList == null) {
			dirList = new HashMap<String, MapIdentLazy>();
			cachedDirectories.put(directory, dirList);
		}

		String[] list = FileManager.listAssetFileNames(am, directory.replace("/", ""));

		Gson gson = new Gson();
		for (String fileItem : list)
		{
			if (Defines.isL()) Defines.logv("Map cache item:", " dir:" + directory + ">file:" + fileItem);
			// Stops the whole scan at the first file whose name contains "zip", so entries before
			// it stay cached and later ones are never added.
			if (fileItem.contains("zip")) throw new RuntimeException("Zipped mapfile not supported");
			
			MapIdentLazy mident;
			
			mident = new MapIdentLazy(directory + fileItem, notCampaign);

			dirList.put(fileItem, mident);
			if (Defines.isL()) Defines.logv("Map cache item put:", fileItem);
		}
	}
	
	public static void flushMaps()
	{
		mapLists = null;
	}

	/**
	 * Adds each usable terrain class name to the given list, or to a new one when null, without
	 * duplicating names already in it. Definitions marked skipMe or obsolete are left out.
	 */
	public static synchronized ArrayList<String> getAllTerrainTypeNames(ArrayList<String> names)
	{
		if (names == null)
			names = new ArrayList<String>();
		
		for (int i = 0; i < terrainTileDefinitions.size(); i++)
		{
			TerrainTileDefinition td = terrainTileDefinitions.get(terrainTileDefinitions.keyAt(i));
			if (!td.skipMe && !td.obsolete && !names.contains(td.terrainClassName))
				names.add(td.terrainClassName);
		}
		return names;
	}
	
	/**
	 * Any exception during lookup, such as a directory that was never cached, and a missing file
	 * entry both end in a RuntimeException. The method never returns null.
	 */
	static MapIdentLazy getCachedFileMapIdent(String map, String fullPathcachedFile)
	{
		MapIdentLazy r;
		try {
			r = cachedDirectories.get(fullPathcachedFile).get(map);
		} catch (Exception e)
		{
			throw new RuntimeException("EXC: You have not cached this map!:" + map + " in here:" + fullPathcachedFile + " r is null?:" + true + Log.getStackTraceString(e));
		}
		if (r == null)
			throw new RuntimeException("You have not cached this map!:" + map + " in here:" + fullPathcachedFile + " r is null?:" + (r==null) + " dirsize:" + cachedDirectories.get(fullPathcachedFile).size());
		return r;
	}

	public static synchronized MapIdent getMap(String map)
	{
		return getMapInner(map);
	}
	public static synchronized Drawable getMapIntroImage(Context context, String map)
	{
		boolean isTmxFree = isTMXFreeMapID(map);
		return getMapIntroImage(context, getMap(map), isTmxFree);
	}
	
	public static synchronized Drawable getMapIntroImage(Context context, MapIdent map)
	{
		return getMapIntroImage(context, map, isTMXFreeMapID(map.mapKey));
	}
	
	/**
	 * Tries the key as given, then with Defines.pathTmx prepended, then with that prefix stripped.
	 * Returns null only when all three miss.
	 */
	private static MapIdent getMapInner(String map)
	{
		MapIdentLazy ml = maps.get(map);
		if (ml == null)
			ml = maps.get(Defines.pathTmx + map);
		if (ml == null)
			ml = maps.get(map.replace(Defines.pathTmx, ""));
		if (ml == null)
			return null;
		return ml.getMapIdent();
	}
	
	/**
	 * Both grids are sized rows by columns from the MapIdent. The TMX branch creates a 480x320
	 * landscape engine only to load the TMX file into the grids. Callers using isTMXFreeMapID
	 * always pass true, because it returns true for every ID, so they skip that branch.
	 */
	public synchronized static Drawable getMapIntroImage(Context context, MapIdent map, boolean isTmxFree)
	{
		WorldMap.Tile[][] tiles = new WorldMap.Tile[map.sizeRows][map.sizeColumns];
		WorldMap.TileStarterUnit[][] units = new WorldMap.TileStarterUnit[map.sizeRows][map.sizeColumns];
		
		if (!isTmxFree)
		{
			float cameraWidth = 480;
			float cameraHeight = 320;

			SmoothCamera camera = new SmoothCamera(0, 0, cameraWidth, cameraHeight, 1000, 1000, 1);

			final EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(cameraWidth, cameraHeight), camera);
			Engine engine = new Engine(engineOptions);

			Ui.createWorldMapLoadTMXMap(context, engine, Defines.pathTmx + map.fileName, units, tiles);
		}
		
		TerrainTileDefinition t;

		// Cells are only set here when the base terrain ID has no definition. All other cells are
		// filled by initOnDeviceTerrainRefreshTerrainTileArray below.
		for (int x = 0; x < tiles.length; x++)
		{
			for (int y = 0; y < tiles[x].length; y++)
			{
				// unknown tile definition: fall back to the default tile
				if (map.terrain!=null)
				if (map.terrain.tileTerrainBase != null)
				if (map.terrain.tileTerrainBase[x][y] > 0)
				if (terrainTileDefinitions.get(map.terrain.tileTerrainBase[x][y]) == null)
                {
					t = terrainTileDefinitions.get(Terrain.getDefaultTile());
					if (t != null && Const.terrainTypes.get(t.terrainClassID) != null)
						tiles[x][y] = new WorldMap.Tile(Const.terrainTypes.get(t.terrainClassID).oldTileTypeForBackwardCompatibility, t.terrainClassID);
				}
			
				if (map.tileUnits != null)
				if (map.tileUnits[x][y] != null)
				{
					int p =  map.tileUnits[x][y].getPlayerIndex();
					units[x][y] = new WorldMap.TileStarterUnit(map.tileUnits[x][y].type, p);
				}
			}
		}
		
		if (map.terrain != null)
		if (map.terrain.tileTerrainBase != null)
		{
			// Terrain errors are appended to the developer message instead of thrown, so an intro
			// image is still produced.
			String errs = WorldMap.initOnDeviceTerrainRefreshTerrainTileArray(tiles, map.terrain);
			if (!ZTSPacket.isStrEmpty(errs))
	            DocsSubFragment.DEV_Additinal_msg += ("intro image errors:" + map.fileName + ":" + errs);
		}
		try {
			// get drawable
			Drawable mapIntroDrawable = WorldMap.generateIntroImage(tiles, null, units, null, map.sizeRows, map.sizeColumns);
			return mapIntroDrawable;
		} catch (Exception e)
		{
			throw new RuntimeException("map:"+map.mapKey + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Removes only the first entry whose key matches. Returning right after remove keeps the
	 * for-each loop from continuing over the modified list. An unknown list ID throws, while a
	 * missing key returns false.
	 */
	public synchronized static boolean removeMapFromList(String skippedMapKey, int mapListID)
	{
		MapList l = mapLists.get(mapListID);
		
		if (l == null)
			throw new RuntimeException("Maplist not found, so can not remove from it:" + mapListID);
		
		int srch = 0;
		for (MapIdentLazy e : l.mapNamesArr)
		{
			if (ZTSPacket.cmpString(e.mapKey, skippedMapKey))
			{
				l.mapNamesArr.remove(srch);
				return true;
			}
			srch ++;
		}
		return false;
	}
	public static synchronized boolean isMapInList(Context context, String mapname, int mapListId)
	{
		
		initMapDataIfNeeded(context);
		
		for (MapIdentLazy nam : mapLists.get(mapListId).mapNamesArr)
			if (ZTSPacket.cmpString(nam.mapKey, mapname))
				return true;
		
		return false;
	}
	/**
	 * Scans lists in index order and returns the ID of the first one containing the key, or null
	 * if none does.
	 */
	public static synchronized Integer getMapListIDOfMapKey(Context context, String skippedMapKey)
	{
		
		initMapDataIfNeeded(context);
		
		// search all lists
		
		for (int i = 0; i < mapLists.size(); i++)
		{
			MapList l = mapLists.get(mapLists.keyAt(i));
			for (MapIdentLazy e : l.mapNamesArr)
			{
				if (ZTSPacket.cmpString(e.mapKey, skippedMapKey))
				{
					return l.mapListID;
				}
			}
		}
		
		return null;	
	}
	/**
	 * Returns the list object itself, so changes made by the caller affect the registry.
	 */
	public static synchronized ArrayList<MapIdentLazy> getMapListOfMapKey(Context context, String skippedMapKey)
	{
		
		initMapDataIfNeeded(context);
		
		// search all lists
		
		for (int i = 0; i < mapLists.size(); i++)
		{
			MapList l = mapLists.get(mapLists.keyAt(i));
			for (MapIdentLazy e : l.mapNamesArr)
			{
				if (ZTSPacket.cmpString(e.mapKey, skippedMapKey))
				{
					return l.mapNamesArr;
				}
			}
		}
		
		return null;	
	}
	/**
	 * An unknown list ID makes the field access fail, and that failure is rethrown with the ID in
	 * the message.
	 */
	public synchronized static ArrayList<MapIdentLazy> getMapList(Context context, int mapListID)
	{
		
		initMapDataIfNeeded(context);
		
		try {
			return (mapLists.get(mapListID).mapNamesArr);
		} catch (Exception e)
		{
			throw new RuntimeException("getMapList: list:" + mapListID + "  err:"+ Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Prefers the in-memory registry and falls back to loading the persisted MapIdent of the given
	 * type.
	 */
	public synchronized static MapIdent getMapMaybeCustomOrMarketMap(MapPersistHandler.EMapidentType MapIdentType, String customMapID)
	{
		MapIdent mapident = Maps.getMap(customMapID);
		
		if (mapident == null)
			mapident = MapPersistHandler.loadMapIdent(MapIdentType, customMapID).getMapIdent();
		return mapident;
	}

	
	/**
	 * Performs no loading; the context is unused. It only throws when either table is null, for
	 * example after flushMaps.
	 */
	public synchronized static void initMapDataIfNeeded(Context context)
	{
		if ((mapLists == null) || (maps == null))
		{
			throw new RuntimeException("Maps.initMapDataIfNeeded detected null MapIdent");
		}
	}
   
	public static boolean isTMXFreeMapID(String mapID) { return true; }
	
	public static synchronized boolean isUserMapsLoaded() { return mapLists.get(MAP_LIST_CUSTOM) != null && mapLists.get(MAP_LIST_MARKET_SKIRMISH) != null; }
	/**
	 * Counts entries of type CAMPAIGN or TUTO across all lists; a map present in two lists counts
	 * twice.
	 */
	public static int getSumAllCampaignMaps()
	{
		initMapDataIfNeeded(ZTSApplication.getContext());
		
		int r = 0;
		
		for (int i = 0; i < mapLists.size(); i++)
		{
			for (MapIdentLazy mapi : mapLists.get(mapLists.keyAt(i)).mapNamesArr)
			if (mapi.getMapIdent().mapType == EMapTypes.CAMPAIGN || mapi.getMapIdent().mapType == EMapTypes.TUTO)
				r++;
		}
		return r;
	}
	
	/**
	 * Like getSumAllCampaignMaps but counts entries whose MapIdent reports isPayable.
	 */
	public static int getSumAllGemPayingMaps(Context context)
	{
		initMapDataIfNeeded(context);
		
		int r = 0;
		
		for (int i = 0; i < mapLists.size(); i++)
		{
			for (MapIdentLazy mapi : mapLists.get(mapLists.keyAt(i)).mapNamesArr)
				if (mapi.getMapIdent().isPayable())
					r++;
		}
		return r;
	}
	
	/**
	 * When imgCropToRect is set, returns a sub-bitmap of the tileset image. For example, left 32,
	 * top 0, width 32 and height 32 cut the second 32-pixel tile from the top row. A rectangle
	 * outside the source bitmap makes Bitmap.createBitmap throw, which is rethrown with the
	 * rectangle values.
	 */
	public static Bitmap getBitmapForTd(TerrainTileDefinition td, PreparedTextures.ImageCache cache)
	{
		Bitmap bitAfriamge = Maps.getBitmapForTdMap(td, cache);
		
		if (td.imgCropToRect != null)
		{
			String v = "";
			try {
				int tl = td.imgCropToRect.left;
				int tt = td. imgCropToRect.top;
				int tw = td.imgCropToRect.width();
				int th = td.imgCropToRect.height();
				v += "l:" + tl + "t:" + tt + "w:" + tw + "h:" + th;
				bitAfriamge = Bitmap.createBitmap(bitAfriamge, tl, tt, tw, th, null, false);
			} catch (Exception e) {
				throw new RuntimeException("Bitmap getBitmapForTd.createbitmap, image:" + td.imgName + " x:" + v + " e:" + Log.getStackTraceString(e));
			}
		}
		
		return bitAfriamge;
	}
	/**
	 * For a tile that belongs to a block, draws every tile of the block's bounding box into one
	 * bitmap and outlines the requested tile in red. Each cell is the size of the requested tile's
	 * bitmap. For example, 2 columns by 3 rows of 32-pixel tiles give a 64x96 bitmap, and cell
	 * x=1, y=2 is drawn at left 32, top 64.
	 */
	public static Bitmap getBitmapForTdBlock(TerrainTileDefinition td, PreparedTextures.ImageCache cache)
	{
		Bitmap bitAfriamge = Maps.getBitmapForTd(td, cache);

		if (LoadTerrain.getTerrainJoinFile().isInBlock(td.id) == 1) {
			Block b = LoadTerrain.getTerrainJoinFile().getBlock(td.id);
			int cols = b.getBoundingBoxTileCols();
			int rows = b.getBoundingBoxTileRows();

			Bitmap overlayBitmap = Bitmap.createBitmap(
					cols * bitAfriamge.getWidth(),
					rows * bitAfriamge.getHeight(),
					bitAfriamge.getConfig());
			

			Canvas canvas1 = new Canvas(overlayBitmap);

			Paint pt = new Paint();
			pt.setColor(Color.RED);
			pt.getStyle();
			pt.setStyle(Paint.Style.STROKE);
			pt.setStrokeWidth(3);

			for (int x = 0; x < cols; x++) {
				for (int y = 0; y < rows; y++) {
					Integer r = b.getItemInBoundingBoxPosition(y, x); // reverse
																		// therefore
																		// rows/cols
					if (r != null) {
						TerrainTileDefinition tt;

						Bitmap w;
						// Compares by value, since r is unboxed against the int ID. The requested
						// tile reuses its already cropped bitmap.
						if (r != td.id) {
							tt = Maps.terrainTileDefinitions.get(r);
							w = Maps.getBitmapForTd(tt, cache);
						} else
							w = bitAfriamge;

						float left = x * bitAfriamge.getWidth();
						float top = y * bitAfriamge.getHeight();
						canvas1.drawBitmap(w, left, top, null);

						if (r == td.id) {
							float right = left + bitAfriamge.getWidth();
							float bottom = top + bitAfriamge.getHeight();
							canvas1.drawRect(left, top, right, bottom, pt);
						}
					}
				}
			}
			
			bitAfriamge = overlayBitmap;
		}
		return bitAfriamge;
	}
	
	/**
	 * The cache is keyed by image name. With a null cache a throwaway one is used, so nothing is
	 * kept between calls.
	 */
	public static Bitmap getBitmapForTdMap(TerrainTileDefinition td, PreparedTextures.ImageCache _cache)
	{
		PreparedTextures.ImageCache cache = _cache;
		if (_cache == null)
			cache = new PreparedTextures.ImageCache();
		
		Bitmap getFromCache = cache.get(td.imgName);
		if (getFromCache == null)
		{
			getFromCache = PreparedTextures.getBitmap(ZTSApplication.getContext(), td.imgName);
			cache.put(td.imgName, getFromCache);
		}
		return getFromCache;
	}
	
	
	/**
	 * Keyed by tile definition ID; both getBitmapForTdBlock and the intro-image fallback look
	 * tiles up here.
	 */
	public static SparseArrayToGson<TerrainTileDefinition> terrainTileDefinitions = new SparseArrayToGson<>();
	
	
	/**
	 * Starting setup of one player slot. Constructors that omit race, color or team leave them at
	 * 0, null and 0.
	 */
	public static class StarterPlayer implements Serializable
	{
		private static final long serialVersionUID = -4599759490011482757L;
		public int playerNr;
		public Defines.EController controllerType;
		public String name;
		public int team;
		public int race = 0;
		public Defines.EColors color = null;
		
		public StarterPlayer() { }
		public StarterPlayer(int playerNr, String name, Defines.EController cont, int team, int race, Defines.EColors color) {
			this.playerNr = playerNr;
			this.controllerType = cont;
			this.name = name;
			this.team = team;
			this.race = race;
			this.color = color;
		}
		public StarterPlayer(int playerNr, String name, Defines.EController cont, int team, Defines.EColors color) {
			this.playerNr = playerNr;
			this.controllerType = cont;
			this.name = name;
			this.team = team;
			this.color = color;
		}
		public StarterPlayer(int playerNr, String name, Defines.EController cont, int team, int race) {
			this.playerNr = playerNr;
			this.controllerType = cont;
			this.name = name;
			this.team = team;
			this.race = race;
		}
		
		public StarterPlayer(int playerNr, String name, Defines.EController cont, int team) {
			this.playerNr = playerNr;
			this.controllerType = cont;
			this.name = name;
			this.team = team;
		}
		public StarterPlayer(int playerNr, String name, Defines.EController cont) {
			this.playerNr = playerNr;
			this.controllerType = cont;
			this.name = name;
			this.team = 0;
		}
		public boolean isAiPlayer() { return Defines.isControllerAi(controllerType); }
	}
    /**
     * Copies image data from the previous definition, then advances the crop rectangle one tile
     * when no explicit tileset position is given. With tile size 32 and 4 columns, left 96 and
     * right 128 become 128 and 160. Since 160 exceeds 128, the rectangle wraps to left 0, right
     * 32, and top and bottom move down 32.
     */
    public static void inheritPrevTiledefinition(Gson gson, TerrainTileDefinition prevTile, TerrainTileDefinition tile)
    {
        if (prevTile == null)
        	throw new RuntimeException("ERROR: tile definition file missing prevTerrainTileDefinition definition on previous, tile id: " + tile.id);
    	
        // take image data from a copy of the previous tile
        TerrainTileDefinition prev;
        // The JSON round trip gives an independent copy, so shifting tile.imgCropToRect below does
        // not also move prevTile's rectangle.
        prev = gson.fromJson(gson.toJson(prevTile), TerrainTileDefinition.class);

        tile.imgName = prev.imgName;
        tile.imgTilesetTileSize = prev.imgTilesetTileSize;
        tile.imgTilesetColumnCount = prev.imgTilesetColumnCount;
        tile.imgColumns = prev.imgColumns;
        tile.imgCropToRect = prev.imgCropToRect;

        // An explicit layer on the tile is kept; only a null layer is inherited.
        if (tile.layer == null)
        	tile.layer = prev.layer;
        
        // no explicit tileset position: advance to the next tile, wrapping to the next row
        if (tile.imgTilesetPosition == null)
        {
        	tile.imgCropToRect.left += tile.imgTilesetTileSize;
        	tile.imgCropToRect.right += tile.imgTilesetTileSize;
        	if (tile.imgCropToRect.right > tile.imgTilesetColumnCount * tile.imgTilesetTileSize)
        	{
        		tile.imgCropToRect.left = 0;
        		tile.imgCropToRect.right = tile.imgTilesetTileSize;
            	tile.imgCropToRect.top += tile.imgTilesetTileSize;
            	tile.imgCropToRect.bottom += tile.imgTilesetTileSize;
        	}
        }
    }
	
	public static class EarnedAwards
	{
		public int stars;
		public int gems;
	}
	/**
	 * When maxTurnsFor2Star is above 0, 3 stars need takenTurns at most maxTurnsFor3Star and 2
	 * stars need at most maxTurnsFor2Star. For example, with limits of 10 and 15 and 12 turns
	 * taken, the result is 2 stars and 2 gems, or 1 gem when the finisher is AI2. Without turn
	 * limits the result is 0 stars and 1 gem.
	 */
	public static EarnedAwards getEarnedAwards(String mapKey, int takenTurns, int passed_sec, Defines.EController finisherController, boolean requiresPayment)
	{
		final boolean isAutoFinisher = finisherController != null && finisherController == Defines.EController.AI2;
		EarnedAwards awards = new EarnedAwards();
		
		MapIdent mi = Maps.getMap(mapKey);

		if (mi.maxTurnsFor2Star > 0) {
			if (mi.maxTurnsFor3Star >= takenTurns) {
				awards.stars = 3;
				awards.gems = 4 - (isAutoFinisher ? 1 : 0);
			} else if (mi.maxTurnsFor2Star >= takenTurns) {
				awards.stars = 2;
				awards.gems = 2 - (isAutoFinisher ? 1 : 0);
			} else {
				awards.stars = 1;
				awards.gems = 1 - (isAutoFinisher ? 1 : 0);
			}
		} else {
			awards.stars = 0;
			awards.gems = 1;
		}

		// Gems are zeroed for non-payable maps, FIX maps, and runs that did not require payment,
		// whatever the star count.
		if (!mi.isPayable() || Maps.EMapTypes.FIX == mi.mapType)
			awards.gems = 0;
		else if (!requiresPayment)
			awards.gems = 0;
		
		return awards;
	}
	
	public static String jsonContent;
    
    /**
     * Walks every list except MAP_LIST_FIX and keeps only maps for which the local save manager
     * knows a global ID, wrapping each with that ID.
     */
    public static ArrayList<MapIdentInfo> getIncompleteCampaignMaps(Context context) 
    {
        ArrayList<MapIdentInfo> availableMaps = new ArrayList<MapIdentInfo>();

        for (int i = 0; i < mapLists.size(); i ++)
        {
        	int mli = mapLists.get(mapLists.keyAt(i)).mapListID;
        	if (mli != MAP_LIST_FIX)
        	{
     		   ArrayList<MapIdentLazy> le = Maps.getMapList(context, mli);

                for (int j = 0; j < le.size(); j++)
                {
                    MapIdent m = le.get(j).getMapIdent();
                    String mapID = LocalSaveManager.getLs(context).getGlobalIDForMapName(m.mapKey, false);
                    if (mapID != null)
                    	availableMaps.add(new MapIdentInfo(m, "map:", mapID));
                }
        	}
        }
       
        return availableMaps;
    }
}
