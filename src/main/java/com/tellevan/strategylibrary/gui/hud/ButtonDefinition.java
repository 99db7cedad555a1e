/*
 * Holds the data for one HUD button and, optionally, its own alignment. Every constructor chains
 * into the first one, which stores the values as given. The holder-based constructors read the
 * texture from holder.getTextureIfLoaded() once, when the button is built. The shorter
 * constructors pass false for hasBackground and null for align. All three has-methods answer the
 * same question, whether an own ButtonAlign is set, and each get-method reads from that
 * ButtonAlign, so callers check the matching has-method first.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures;

import org.andengine.opengl.texture.region.ITiledTextureRegion;

/**
 * One HUD button: id, position on the HUD, its texture and whether the texture is a full button
 * (hasBackground) or content drawn over the empty button. An own ButtonAlign overrides the
 * shared scale and padding.
 */
public class ButtonDefinition {
	public String idString;
	public float x, y;
	public boolean hasBackground;
	public ITiledTextureRegion loadedTexture;
	ButtonAlign align;

	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, ITiledTextureRegion texture, ButtonAlign align) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.hasBackground = hasBackground;
		this.loadedTexture = texture;
		this.align = align;
	}

	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextures.PreparedTextureHolder holder, ButtonAlign align) {
		this(idString, x, y, hasBackground, holder.getTextureIfLoaded(), align);
	}

	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextures.PreparedTextureHolder holder) {
		this(idString, x, y, hasBackground, holder, null);
	}

	public ButtonDefinition(String idString, float x, float y, PreparedTextures.PreparedTextureHolder holder) {
		this(idString, x, y, false, holder, null);
	}

	public ButtonDefinition(String idString, float x, float y, ITiledTextureRegion texture) {
		this(idString, x, y, false, texture, null);
	}

	public boolean hasButtonScale() {
		return align != null;
	}

	public float getButtonScale() {
		// Call this only when hasButtonScale() is true, because without an own alignment align is
		// null.
		return align.buttonScale;
	}

	public boolean hasContentScale() {
		return align != null;
	}

	public float getContentScale() {
		return align.contentScaleModifier;
	}

	public boolean hasContentPadding() {
		return align != null;
	}

	public int getContentPadding() {
		return align.contentPadding;
	}
}
