package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures;

/**
 * A fixed HUD image: id, position, scale (0 = unscaled) and texture.
 */
public class ImageDefinition {
	public String idString;
	public float x, y, scale;
	public PreparedTextures.PreparedTextureHolder texture;

	public ImageDefinition(String idString, float x, float y, float scale, PreparedTextures.PreparedTextureHolder texture) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.texture = texture;
	}
}
