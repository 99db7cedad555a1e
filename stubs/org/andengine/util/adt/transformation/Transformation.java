// Stand-in for AndEngine (outside game engine, not available here): a 2D affine transformation
// x' = a*x + c*y + tx, y' = b*x + d*y + ty; the post* methods apply the step after the present one.
package org.andengine.util.adt.transformation;

public class Transformation {
	private float a = 1, b, c, d = 1, tx, ty;

	public Transformation setToIdentity() {
		a = 1; b = 0; c = 0; d = 1; tx = 0; ty = 0;
		return this;
	}

	public Transformation postTranslate(final float pX, final float pY) {
		tx += pX;
		ty += pY;
		return this;
	}

	public Transformation postScale(final float pScaleX, final float pScaleY) {
		a *= pScaleX; c *= pScaleX; tx *= pScaleX;
		b *= pScaleY; d *= pScaleY; ty *= pScaleY;
		return this;
	}

	public Transformation postRotate(final float pDegrees) {
		final double rad = Math.toRadians(pDegrees);
		final float sin = (float) Math.sin(rad), cos = (float) Math.cos(rad);
		return postConcat(cos, sin, -sin, cos, 0, 0);
	}

	public Transformation postConcat(final Transformation pOther) {
		return postConcat(pOther.a, pOther.b, pOther.c, pOther.d, pOther.tx, pOther.ty);
	}

	private Transformation postConcat(final float pA, final float pB, final float pC, final float pD, final float pTX, final float pTY) {
		final float na = a * pA + b * pC, nb = a * pB + b * pD;
		final float nc = c * pA + d * pC, nd = c * pB + d * pD;
		final float ntx = tx * pA + ty * pC + pTX, nty = tx * pB + ty * pD + pTY;
		a = na; b = nb; c = nc; d = nd; tx = ntx; ty = nty;
		return this;
	}

	public Transformation invert() {
		final float det = a * d - b * c;
		final float na = d / det, nb = -b / det, nc = -c / det, nd = a / det;
		final float ntx = -(tx * na + ty * nc), nty = -(tx * nb + ty * nd);
		a = na; b = nb; c = nc; d = nd; tx = ntx; ty = nty;
		return this;
	}

	public Transformation set(final Transformation pOther) {
		a = pOther.a; b = pOther.b; c = pOther.c; d = pOther.d; tx = pOther.tx; ty = pOther.ty;
		return this;
	}

	/** Transforms the (x, y) pairs of the array in place. */
	public void transform(final float[] pVertices) {
		for (int i = 0; i + 1 < pVertices.length; i += 2) {
			final float x = pVertices[i], y = pVertices[i + 1];
			pVertices[i] = a * x + c * y + tx;
			pVertices[i + 1] = b * x + d * y + ty;
		}
	}
}
