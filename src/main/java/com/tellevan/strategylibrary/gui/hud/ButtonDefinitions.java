package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures;

import java.util.ArrayList;

/**
 * All HUD buttons of a layout with the shared alignment, the empty button texture used as
 * background, and the spacing and fade of the spell buttons.
 */
public class ButtonDefinitions {
	public ArrayList<ButtonDefinition> buttonDefinitions = new ArrayList<ButtonDefinition>();
	public ButtonAlign buttonAlign = new ButtonAlign();
	public PreparedTextures.PreparedTextureHolder emptyButton;
	public int spellButtonDistPx;
	public float spellButtonFade;
}
