/*
 * Gives cosmetic rarities their gem prices and framework colours, and opens two cosmetics screens.
 * getPrice finds a skin through CosmUnitHandler or a wallpaper through WallpaperHandler and prices
 * it by rarity. showPacksList counts owned and total skins per pack from CosmUnitHandler's table,
 * checked against the account data. showWallpaperList opens CosmeticsFragment in wallpaper mode.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.app.Activity;
import android.app.AlertDialog;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gui.WallpaperHandler;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Kinds, rarities and prices of cosmetics, and the pack and wallpaper lists.
 */
public class CosmCommon {
	public enum ECosmeticType {UNIT_SKIN, WALLPAPER}

	/** Pack directory names end in one of these names (LoadCosmeticsUnit). */
	public enum ECosmeticRarity {COMMON, RARE, EPIC, LEGENDARY}

	/**
	 * Any other value, null included, costs 10, so an unknown skin or wallpaper is priced like a
	 * common one.
	 */
	public static int getPriceByRarity(ECosmeticRarity r) {
		if (r == ECosmeticRarity.LEGENDARY) return 80;
		if (r == ECosmeticRarity.EPIC) return 40;
		if (r == ECosmeticRarity.RARE) return 20;
		return 10;
	}

	/** Gem price of a skin or wallpaper, by its rarity. */
	public static int getPrice(ECosmeticType type, int cosmeticID) {
		// Every type other than UNIT_SKIN is looked up as a wallpaper ID.
		if (type == ECosmeticType.UNIT_SKIN) {
			Ui.UiUnit.UnitDefinition ud = CosmUnitHandler.getSkin(cosmeticID);
			return getPriceByRarity(ud == null ? null : ud.cosmeticRarity);
		}
		WallpaperHandler.Wallpaper w = WallpaperHandler.getWallpaperById(cosmeticID);
		return getPriceByRarity(w == null ? null : w.rarity);
	}

	/**
	 * A null or COMMON rarity falls through to gray.
	 */
	public static int getRarityBackgroundResource(ECosmeticRarity r) {
		if (r == ECosmeticRarity.LEGENDARY) return android.R.color.holo_orange_dark;
		if (r == ECosmeticRarity.EPIC) return android.R.color.holo_purple;
		if (r == ECosmeticRarity.RARE) return android.R.color.holo_blue_dark;
		return android.R.color.darker_gray;
	}

	/** The skin packs with their rarity and how many of their skins the player owns. */
	public static void showPacksList(Activity activity) {
		AccountDataHandler.AccountData d = new AccountDataHandler(activity).getAccountData();
		// Value is {owned, total} per pack name; the TreeMap keeps the rows sorted by name.
		TreeMap<String, int[]> packs = new TreeMap<>();
		TreeMap<String, ECosmeticRarity> rarities = new TreeMap<>();
		for (int i = 0; i < CosmUnitHandler.getAll().size(); i++) {
			CosmUnit cu = CosmUnitHandler.getAll().valueAt(i);
			if (cu == null || cu.defs == null) continue;
			for (Ui.UiUnit.UnitDefinition ud : cu.defs) {
				// Skins without a pack are grouped under "-".
				String pack = ud.skinPackID == null ? "-" : ud.skinPackID;
				if (!packs.containsKey(pack)) packs.put(pack, new int[2]);
				packs.get(pack)[1]++;
				if (d.hasCosmetic(ECosmeticType.UNIT_SKIN, ud.cosmeticID)) packs.get(pack)[0]++;
				// Each skin overwrites the pack's rarity, so a pack with mixed rarities shows its
				// last skin's rarity; a pack of 3 rare skins with 1 owned reads "name (rare):
				// 1/3".
				rarities.put(pack, ud.cosmeticRarity);
			}
		}
		ArrayList<String> rows = new ArrayList<>();
		for (String pack : packs.keySet())
			rows.add(pack + " (" + String.valueOf(rarities.get(pack)).toLowerCase() + "): " + packs.get(pack)[0] + "/" + packs.get(pack)[1]);
		new AlertDialog.Builder(activity).setTitle(Lang.getString(R.string.inviterow_cosm_skin))
				.setItems(rows.toArray(new String[0]), null).setPositiveButton(android.R.string.ok, null).show();
	}

	/** The loading-screen wallpapers to buy and select. */
	public static void showWallpaperList(Activity activity) {
		CosmeticsFragment cf = new CosmeticsFragment();
		// The mode is set on the fragment before it is shown.
		cf.listMode = CosmeticsFragment.EListModes.WALLPAPERS;
		cf.show(activity.getFragmentManager(), "cosm");
	}
}
