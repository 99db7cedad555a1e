package com.tellevan.strategylibrary.map;

import com.tellevan.strategylibrary.GameForm;

/**
 * The game templates of the maps JSON ("gameTemplates"): ready game setups offered in the network game list.
 */
public class GameTemplates {
	public GameForm.MapCreateParam[] templates;
}
