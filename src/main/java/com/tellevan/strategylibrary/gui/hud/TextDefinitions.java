package com.tellevan.strategylibrary.gui.hud;

import java.util.ArrayList;

/**
 * The HUD and spot texts of a layout.
 */
public class TextDefinitions {
	public ArrayList<TextDefinition> textDefinitions = new ArrayList<TextDefinition>();
}
