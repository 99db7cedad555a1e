package com.tellevan.strategylibrary.map.terrain;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Transition rules of a master tile toward one terrain: lines "bits-tileID", where each bit place
 * (clockwise neighbours) is 1, 0, x (any) or a tile group name. byteTileRelIndexed is the
 * expanded bit string -> tile id table built by LoadTerrain.
 */
public class ByteTileRel {
	public ArrayList<String> byteTileRel;
	public transient HashMap<String, Integer> byteTileRelIndexed;

	/** True when some rule names a tile group in a bit place (then rules are matched one by one). */
	public boolean hasGroupNameInBitPlace() {
		if (byteTileRel != null)
			for (String line : byteTileRel) {
				String key = line.split("-")[0];
				for (int i = 0; i < key.length(); i++) {
					char c = key.charAt(i);
					if (c != '0' && c != '1' && c != 'x') return true;
				}
			}
		return false;
	}
}
