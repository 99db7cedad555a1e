package com.tellevan.strategylibrary.gui.hud;

import java.util.ArrayList;

/**
 * The HUD images of a layout.
 */
public class ImageDefinitions {
	public ArrayList<ImageDefinition> imageDefinitions = new ArrayList<ImageDefinition>();
}
