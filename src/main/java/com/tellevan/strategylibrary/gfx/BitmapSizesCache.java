/*
 * Caches, per integer key, the index of the topmost bitmap row that holds a pixel with non-zero
 * alpha, so each key's bitmap is scanned only once.
 */
package com.tellevan.strategylibrary.gfx;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

public class BitmapSizesCache {
	static private volatile SparseArrayToGson<BitmapSize> unitTypeBitmapSize = new SparseArrayToGson<BitmapSize>();
	static class BitmapSize {
		public BitmapSize (	int firstNonTransparentPixel) {
			this.firstNonTransparentPixel = firstNonTransparentPixel;
		}
		int firstNonTransparentPixel = 0;		
	}
	
	// Returns the first row holding a non-transparent pixel, cached per key
	public static int getBitmapFirstVisiblePixel(int key, Bitmap bitmap) {
		// The lookup goes by the caller's key only, so a different bitmap passed under a cached
		// key gets the stored row.
		BitmapSize bitmapSize = unitTypeBitmapSize.get(key);
		if (bitmapSize == null) {
			// A fully transparent bitmap also yields 0, the same as a bitmap whose top row is
			// visible.
			int topRow = 0;
			loop:
			for (int i = 0; i<bitmap.getHeight();i++) {
				for (int j =0; j < bitmap.getWidth();j++) {
					int c = bitmap.getPixel(j, i);
					if (Color.alpha(c) != 0) {
						topRow = i;
						break loop;
					}
				}
			}
			
			bitmapSize = new BitmapSize(topRow);
			unitTypeBitmapSize.append(key, bitmapSize);
		}
		return bitmapSize.firstNonTransparentPixel;
	}
}
