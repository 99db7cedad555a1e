package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;

/**
 * User data of the path's end marker: a tap on it confirms the move of the unit along hLightPath
 * to (row, column).
 */
public class HighLightConfirmMove {
	public int row, column;
	public Ui.UiUnit uiUnit;
	public WorldMap.TileLocation[] hLightPath;

	public HighLightConfirmMove(int row, int column, Ui.UiUnit uiUnit, WorldMap.TileLocation[] hLightPath) {
		this.row = row;
		this.column = column;
		this.uiUnit = uiUnit;
		this.hLightPath = hLightPath;
	}
}
