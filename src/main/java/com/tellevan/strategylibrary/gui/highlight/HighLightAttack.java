package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;

/**
 * User data of a highlight shape: a tap on it makes the unit attack the tile (row, column).
 */
public class HighLightAttack {
	public int row, column;
	public Ui.UiUnit uiUnit;

	public HighLightAttack(int row, int column, Ui.UiUnit uiUnit) {
		this.row = row;
		this.column = column;
		this.uiUnit = uiUnit;
	}
}
