package com.tellevan.strategylibrary.map.terrain;

/**
 * For a transition tile: the master tile it belongs to and the terrain it transitions to.
 */
public class SecondaryData {
	public MasterTile masterTile;
	public String tileIsSecondarily;

	public SecondaryData(MasterTile masterTile, String tileIsSecondarily) {
		this.masterTile = masterTile;
		this.tileIsSecondarily = tileIsSecondarily;
	}
}
