package com.tellevan.strategylibrary;

import android.util.SparseArray;

import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;

/**
 * One sample Unit per unit type (filled by LoadUnitDefinitions through addSample): the
 * definitions new units are copied from and the rules read from.
 */
public class UnitSamples {
	public static SparseArray<Unit> samples = new SparseArray<>();

	public static void addSample(Unit sample) {
		samples.put(sample.type, sample);
	}

	public static Unit getSample(int type) {
		return samples.get(type);
	}

	public static boolean isSamplesUnInitialized() {
		return samples.size() == 0;
	}

	/** Loads the unit definitions when there are no samples yet and finishes every sample. */
	public static void initSamplesNOT_USED(Object unused, boolean force) {
		if (isSamplesUnInitialized() || force) LoadUnitDefinitions.loadUnitDefintionsInit();
		Game.units.finalizeArrays();
	}

	public static void clearMemory() {
		samples.clear();
	}

	/** Adds an upgrade step to the upgrade cache of a unit type (UnitRelations.upgradeDefs). */
	public static void cacheUnitUpgradeDefAdd(int type, Unit.UnitUpgradeDef def) {
		ArrayList<Unit.UnitUpgradeDef> l = UnitRelations.upgradeDefs.get(type);
		if (l == null) UnitRelations.upgradeDefs.put(type, l = new ArrayList<>());
		if (!l.contains(def)) l.add(def);
	}

	/** A saved unit type this app version doesn't know: the game can't be loaded. */
	public static void unitVersionCheck(int type, String where) {
		if (getSample(type) == null)
			throw new RuntimeException("ERROR: UnitType is unknown (OLD app version?) type: " + type + " at: " + where);
	}
}
