// Stand-in for AndEngine (outside game engine, not available here): adds sources to atlases and returns
// tiled regions of them; asset paths are read below the asset base path.
package org.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;
import android.content.res.AssetManager;

import org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public final class BitmapTextureAtlasTextureRegionFactory {
	private static String sAssetBasePath = "";

	public static String getAssetBasePath() {
		return sAssetBasePath;
	}

	/** Must be empty or end with '/'. */
	public static void setAssetBasePath(final String pAssetBasePath) {
		// A path that is neither empty nor ends in '/' is refused here with
		// IllegalArgumentException, whereas AndEngine throws IllegalStateException.
		if (!pAssetBasePath.isEmpty() && !pAssetBasePath.endsWith("/")) {
			throw new IllegalArgumentException("pAssetBasePath must end with '/' or be empty.");
		}
		sAssetBasePath = pAssetBasePath;
	}

	public static TiledTextureRegion createTiledFromSource(final BitmapTextureAtlas pAtlas, final IBitmapTextureAtlasSource pSource, final int pTextureX, final int pTextureY, final int pTileColumns, final int pTileRows) {
		pSource.setTextureX(pTextureX);
		pSource.setTextureY(pTextureY);
		pAtlas.addTextureAtlasSource(pSource);
		return new TiledTextureRegion(pAtlas, pSource, pTileColumns, pTileRows);
	}

	public static TiledTextureRegion createTiledFromSource(final BuildableBitmapTextureAtlas pAtlas, final IBitmapTextureAtlasSource pSource, final int pTileColumns, final int pTileRows) {
		pAtlas.addTextureAtlasSource(pSource);
		return new TiledTextureRegion(pAtlas, pSource, pTileColumns, pTileRows);
	}

	public static TiledTextureRegion createTiledFromAsset(final BitmapTextureAtlas pAtlas, final AssetManager pAssetManager, final String pAssetPath, final int pTextureX, final int pTextureY, final int pTileColumns, final int pTileRows) {
		return createTiledFromSource(pAtlas, AssetBitmapTextureAtlasSource.create(pAssetManager, sAssetBasePath + pAssetPath), pTextureX, pTextureY, pTileColumns, pTileRows);
	}

	public static TiledTextureRegion createTiledFromAsset(final BitmapTextureAtlas pAtlas, final Context pContext, final String pAssetPath, final int pTextureX, final int pTextureY, final int pTileColumns, final int pTileRows) {
		return createTiledFromAsset(pAtlas, pContext.getAssets(), pAssetPath, pTextureX, pTextureY, pTileColumns, pTileRows);
	}
}
