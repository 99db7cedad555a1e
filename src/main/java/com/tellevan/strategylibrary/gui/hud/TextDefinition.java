package com.tellevan.strategylibrary.gui.hud;

/**
 * A HUD or spot text: id, position, scale and ARGB colour.
 */
public class TextDefinition {
	public String idString;
	public float x, y, scale;
	public int txtColor;

	public TextDefinition(String idString, float x, float y, float scale, int txtColor) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.txtColor = txtColor;
	}
}
