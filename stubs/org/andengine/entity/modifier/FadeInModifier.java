// Stand-in for AndEngine (outside game engine, not available here): alpha from 0 to 1 over time.
package org.andengine.entity.modifier;

public class FadeInModifier extends AlphaModifier {
	public FadeInModifier(final float pDuration) {
		this(pDuration, null);
	}

	public FadeInModifier(final float pDuration, final IEntityModifierListener pListener) {
		super(pDuration, 0, 1, pListener);
	}
}
