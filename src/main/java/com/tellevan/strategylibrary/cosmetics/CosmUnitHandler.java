package com.tellevan.strategylibrary.cosmetics;

import android.app.Activity;

import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

/**
 * All unit skins (unit type -> CosmUnit) and the skin selection screen. A skin's cosmetic ID is
 * unitType * 1000 + skinSeq, so the unit type can be read back from it; 0 is the default skin.
 */
public class CosmUnitHandler {
	public static SparseArrayToGson<CosmUnit> cosmetics4Units = new SparseArrayToGson<>();

	public static SparseArrayToGson<CosmUnit> getAll() {
		return cosmetics4Units;
	}

	public static CosmUnit getCosmeticUnit(int unitType) {
		return cosmetics4Units.get(unitType);
	}

	public static int genCosmeticID(int unitType, int skinSeq) {
		return unitType * 1000 + skinSeq;
	}

	public static int getUnitTypeOfCosmeticID(int cosmeticID) {
		return cosmeticID / 1000;
	}

	/** The skin with this ID, or null. */
	public static Ui.UiUnit.UnitDefinition getSkin(int cosmeticID) {
		CosmUnit cu = getCosmeticUnit(getUnitTypeOfCosmeticID(cosmeticID));
		if (cu == null || cu.defs == null) return null;
		for (Ui.UiUnit.UnitDefinition d : cu.defs) if (d.cosmeticID == cosmeticID) return d;
		return null;
	}

	/** Lists the unit types that have skins; a tap opens that unit's skins to buy and select. */
	public static void showDialogBuildForCosmetics(final Activity activity) {
		BuildableListFragment.staticMf = null;
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null, false, true, true, null, -1, -1, null, BuildableListFragment.EListModes.COSMETICS, null);
		BuildableListFragment.setOnBuildableClickListener(new BuildableListFragment.OnBuildableClickListener() {
			@Override
			public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer container, boolean isLocked, boolean isCancelProduction) {
				if (container.clazz != null && getCosmeticUnit(container.clazz) != null) {
					CosmeticsFragment cf = new CosmeticsFragment();
					cf.listMode = CosmeticsFragment.EListModes.UNIT_SKINS;
					cf.unitTypeForSkins = container.clazz;
					cf.show(activity.getFragmentManager(), "cosm");
				}
				return false;
			}
		});
		BuildableListFragment pdl = new BuildableListFragment();
		pdl.setRetainInstance(true);
		pdl.show(activity.getFragmentManager(), "tag");
	}
}
