package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;

/**
 * User data of a highlight shape: a tap on it makes the unit show its path to the tile (row, column).
 */
public class HighLightCellDataPack {
	public int row, column;
	public Ui.UiUnit uiUnit;

	public HighLightCellDataPack(int row, int column, Ui.UiUnit uiUnit) {
		this.row = row;
		this.column = column;
		this.uiUnit = uiUnit;
	}
}
