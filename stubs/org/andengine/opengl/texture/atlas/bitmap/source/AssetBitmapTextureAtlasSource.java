// Stand-in for AndEngine (outside game engine, not available here): an atlas source read from an asset
// image; its size comes from decoding only the image bounds, and it keeps the asset path.
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.andengine.opengl.texture.atlas.source.BaseTextureAtlasSource;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final AssetManager mAssetManager;
	private final String mAssetPath;

	public static AssetBitmapTextureAtlasSource create(final AssetManager pAssetManager, final String pAssetPath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = pAssetManager.open(pAssetPath)) {
			BitmapFactory.decodeStream(in, null, options);
		} catch (final IOException e) {
			// An unreadable asset throws here, whereas AndEngine only logs the failure and still
			// builds the source.
			throw new IllegalArgumentException("Failed loading asset: " + pAssetPath, e);
		}
		return new AssetBitmapTextureAtlasSource(pAssetManager, pAssetPath, 0, 0, options.outWidth, options.outHeight);
	}

	AssetBitmapTextureAtlasSource(final AssetManager pAssetManager, final String pAssetPath, final int pX, final int pY, final int pWidth, final int pHeight) {
		super(pX, pY, pWidth, pHeight);
		mAssetManager = pAssetManager;
		mAssetPath = pAssetPath;
	}

	public String getAssetPath() {
		return mAssetPath;
	}

	@Override
	public AssetBitmapTextureAtlasSource deepCopy() {
		return new AssetBitmapTextureAtlasSource(mAssetManager, mAssetPath, mTextureX, mTextureY, mTextureWidth, mTextureHeight);
	}

	@Override
	public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = pBitmapConfig;
		try (InputStream in = mAssetManager.open(mAssetPath)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (final IOException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		// Gives the asset path alone, whereas AndEngine puts the class name in front of it.
		return mAssetPath;
	}
}
