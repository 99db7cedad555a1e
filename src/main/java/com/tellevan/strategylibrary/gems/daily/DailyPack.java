package com.tellevan.strategylibrary.gems.daily;

import java.util.ArrayList;

/**
 * One day box of the daily gift (server JSON): its streak day, its box position in the dialog
 * (layout ids item<dayPosition>), its state and its prizes (the first is the one granted).
 */
public class DailyPack {
	public enum EPackState {FUTURE, TODAY, TODAY_RECEIVED, RECEIVED}

	public int day;
	public int dayPosition;
	public EPackState state;
	public ArrayList<DailyItem> items;

	/** The special box of the 30th streak day. */
	public boolean isSpecDay30() { return day == 30; }

	/** The special box of the 50th streak day. */
	public boolean isSpecDay50() { return day == 50; }
}
