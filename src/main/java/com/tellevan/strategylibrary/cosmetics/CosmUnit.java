package com.tellevan.strategylibrary.cosmetics;

import com.tellevan.strategylibrary.Ui;

import java.util.ArrayList;

/**
 * The skins of one unit type, read from its cosmetics JSON or built from the skin pack images.
 */
public class CosmUnit {
	public String unitTypeName;
	public int unitType;
	public ArrayList<Ui.UiUnit.UnitDefinition> defs;
}
