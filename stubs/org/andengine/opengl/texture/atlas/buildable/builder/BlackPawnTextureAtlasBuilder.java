// Stand-in for AndEngine (outside game engine, not available here): packs sources into the atlas, largest
// first, by splitting the free space into a binary tree (the "black pawn" lightmap packing); throws when
// a source does not fit.
package org.andengine.opengl.texture.atlas.buildable.builder;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlackPawnTextureAtlasBuilder<S extends ITextureAtlasSource, T extends ITexture> implements ITextureAtlasBuilder<S, T> {
	private final int mPadding, mSpacing;

	public BlackPawnTextureAtlasBuilder(final int pTextureAtlasBorderSpacing, final int pTextureAtlasSourceSpacing, final int pTextureAtlasSourcePadding) {
		// The border spacing is added to every source's cell here, whereas AndEngine reserves it
		// once along the atlas edge by shrinking the root area.
		mSpacing = pTextureAtlasBorderSpacing + pTextureAtlasSourceSpacing;
		mPadding = pTextureAtlasSourcePadding;
	}

	@Override
	public void build(final T pTextureAtlas, final List<S> pSources) throws TextureAtlasBuilderException {
		final ArrayList<S> sorted = new ArrayList<S>(pSources);
		// Sorts by largest area first, whereas AndEngine orders by width and then by height, so
		// sources can land at other positions.
		Collections.sort(sorted, new Comparator<S>() {
			@Override
			public int compare(final S pA, final S pB) {
				return Integer.compare(pB.getTextureWidth() * pB.getTextureHeight(), pA.getTextureWidth() * pA.getTextureHeight());
			}
		});
		final Node root = new Node(0, 0, pTextureAtlas.getWidth(), pTextureAtlas.getHeight());
		for (final S source : sorted) {
			final Node node = root.insert(source.getTextureWidth() + 2 * mPadding + mSpacing, source.getTextureHeight() + 2 * mPadding + mSpacing);
			if (node == null) {
				throw new TextureAtlasBuilderException("Could not place " + source + " into the " + pTextureAtlas.getWidth() + "x" + pTextureAtlas.getHeight() + " atlas");
			}
			source.setTextureX(node.mX + mPadding);
			source.setTextureY(node.mY + mPadding);
		}
	}

	private static class Node {
		final int mX, mY, mWidth, mHeight;
		Node mA, mB;
		boolean mUsed;

		Node(final int pX, final int pY, final int pWidth, final int pHeight) {
			mX = pX;
			mY = pY;
			mWidth = pWidth;
			mHeight = pHeight;
		}

		Node insert(final int pWidth, final int pHeight) {
			if (mA != null) {
				final Node node = mA.insert(pWidth, pHeight);
				return node != null ? node : mB.insert(pWidth, pHeight);
			}
			if (mUsed || pWidth > mWidth || pHeight > mHeight) {
				return null;
			}
			if (pWidth == mWidth && pHeight == mHeight) {
				mUsed = true;
				return this;
			}
			if (mWidth - pWidth > mHeight - pHeight) {
				mA = new Node(mX, mY, pWidth, mHeight);
				mB = new Node(mX + pWidth, mY, mWidth - pWidth, mHeight);
			} else {
				mA = new Node(mX, mY, mWidth, pHeight);
				mB = new Node(mX, mY + pHeight, mWidth, mHeight - pHeight);
			}
			return mA.insert(pWidth, pHeight);
		}
	}
}
