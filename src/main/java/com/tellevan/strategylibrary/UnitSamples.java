package com.tellevan.strategylibrary;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;

/**
 * One sample Unit per unit type: the definitions new units are copied from and the rules read
 * from. A sample is made on first use from the unit's file (units/&lt;file&gt; of gen_unit_id.txt;
 * its stats part, the UI part being LoadUnitDefinitions'), then finished by the game's Units, the
 * unit relations and the shop config.
 */
public class UnitSamples {
	public static SparseArray<Unit> samples = new SparseArray<>();

	public static Unit getSample(int type) {
		Unit s = samples.get(type);
		return s != null ? s : loadSample(type);
	}

	/** The sample of a known unit type (null for an unknown one). */
	static Unit loadSample(int type) {
		FileHandling.FileIdentificationUnit f = FileHandling.fileIdentificationsUnit == null ? null : FileHandling.getFileDataOfUnit(type);
		if (f == null) return null;
		String json = FileManager.readAssetTextFile(ZTSApplication.getContext().getAssets(), LoadUnitDefinitions.UNITS_PATH + f.filenameWithExtension, true);
		Unit s;
		try {
			s = json == null ? null : new Gson().fromJson(json, Unit.class);
		} catch (Exception x) {
			throw new RuntimeException("Unit json ERROR: " + f.filenameWithExtension + " x:" + x);
		}
		if (s == null) s = new Unit();
		s.type = type;
		samples.put(type, s);
		if (Game.units != null) Game.units.initUnitProperties(s);
		else s.initFinalize();
		UnitRelations.fillRequiresRevokerAncestorForUnit(s);
		LoadShopItems.loadShopConfigJoinToUnitType(s);
		return s;
	}

	public static boolean isSamplesUnInitialized() {
		return samples.size() == 0;
	}

	/** Makes the samples of every known unit type at once. */
	public static void initSamplesNOT_USED(Object unused, boolean force) {
		if (force) samples.clear();
		if (FileHandling.fileIdentificationsUnit != null)
			for (int type : FileHandling.fileIdentificationsUnit.keySet()) getSample(type);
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
