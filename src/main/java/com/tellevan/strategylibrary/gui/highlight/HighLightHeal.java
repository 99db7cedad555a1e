package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;

/**
 * User data of a highlight shape: a tap on it makes the unit heal the tile (row, column).
 */
public class HighLightHeal {
	public int row, column;
	public Ui.UiUnit uiUnit;

	public HighLightHeal(int row, int column, Ui.UiUnit uiUnit) {
		this.row = row;
		this.column = column;
		this.uiUnit = uiUnit;
	}
}
