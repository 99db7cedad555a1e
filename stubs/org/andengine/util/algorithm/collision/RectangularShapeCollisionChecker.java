// Stand-in for AndEngine (outside game engine, not available here): rectangle corner math.
package org.andengine.util.algorithm.collision;

import org.andengine.util.adt.transformation.Transformation;

public final class RectangularShapeCollisionChecker {
	/** Fills 8 floats with the corners (top-left, top-right, bottom-right, bottom-left) after the transformation. */
	public static void fillVertices(final float pLocalX, final float pLocalY, final float pWidth, final float pHeight, final Transformation pTransformation, final float[] pVertices) {
		final float right = pLocalX + pWidth, bottom = pLocalY + pHeight;
		pVertices[0] = pLocalX; pVertices[1] = pLocalY;
		pVertices[2] = right; pVertices[3] = pLocalY;
		pVertices[4] = right; pVertices[5] = bottom;
		pVertices[6] = pLocalX; pVertices[7] = bottom;
		pTransformation.transform(pVertices);
	}
}
