package com.tellevan.strategylibrary.gui.hud;

/**
 * Scale and padding of a HUD button and of the content drawn over its background. The shared
 * alignment is ButtonDefinitions.buttonAlign; a button may carry its own.
 */
public class ButtonAlign {
	/** The alignment this one was derived from (null: the shared one); kept for reference only. */
	public ButtonAlign parent;
	public float buttonScale;
	public float contentScaleModifier;
	public int contentPadding;

	public ButtonAlign() {
	}

	public ButtonAlign(ButtonAlign parent, float buttonScale, float contentScaleModifier, int contentPadding) {
		this.parent = parent;
		this.buttonScale = buttonScale;
		this.contentScaleModifier = contentScaleModifier;
		this.contentPadding = contentPadding;
	}
}
