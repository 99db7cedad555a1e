/*
 * Turns a prize type and amount into a grant in the account data. GEM adds gems, the two random
 * shop types mark random buyable shop items as bought, and cosmetic types pick unowned wallpapers
 * or unit skins of the matching rarity. collectAndReturnMsg creates its own AccountDataHandler for
 * all of these grants. It saves that handler only when it has some text to report. The drawable
 * and name helpers map the same prize types for display, and both fall back to the skin look for
 * unmatched types.
 */
package com.tellevan.strategylibrary.account;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.shop.ShopItemManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.gui.WallpaperHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Prizes of the daily gift, promo codes and invites, granted locally into the account data.
 */
public class Gifts {

	public enum EPrizeType {
		GEM, RND_SHOP_UNLOCK, RND_CONSUMABLE,
		COSM_SKIN_COMMON, COSM_SKIN_RARE, COSM_SKIN_EPIC, COSM_SKIN_LEGENDARY, COSM_WALLPAPER
	}

	/**
	 * True only for the four COSM_SKIN values, the ones getCosmeticItemRarity maps to a rarity.
	 */
	public static boolean isItemCosmeticSkin(EPrizeType t) { return getCosmeticItemRarity(t) != null; }

	public static boolean isItemCosmeticWallpaper(EPrizeType t) { return t == EPrizeType.COSM_WALLPAPER; }

	public static boolean isItemCosmetic(EPrizeType t) { return isItemCosmeticSkin(t) || isItemCosmeticWallpaper(t); }

	/** The rarity of a skin prize; null for every other prize. */
	public static CosmCommon.ECosmeticRarity getCosmeticItemRarity(EPrizeType t) {
		switch (t) {
			case COSM_SKIN_COMMON: return CosmCommon.ECosmeticRarity.COMMON;
			case COSM_SKIN_RARE: return CosmCommon.ECosmeticRarity.RARE;
			case COSM_SKIN_EPIC: return CosmCommon.ECosmeticRarity.EPIC;
			case COSM_SKIN_LEGENDARY: return CosmCommon.ECosmeticRarity.LEGENDARY;
			default: return null;
		}
	}

	public static int getProperDrawable(EPrizeType t, int amount) {
		if (t == EPrizeType.GEM) return R.drawable.gem_big;
		if (t == EPrizeType.RND_SHOP_UNLOCK) return R.drawable.gem_big_tech;
		if (t == EPrizeType.RND_CONSUMABLE) return R.drawable.gem_big_effect;
		// Every type not matched above, which means the skin types, gets the unit drawable.
		if (isItemCosmeticWallpaper(t)) return R.drawable.gem_big_structure;
		return R.drawable.gem_big_unit;
	}

	public static String getPrizeNiceName(EPrizeType t) {
		if (t == EPrizeType.GEM) return Lang.getString(R.string.inviterow_gems);
		if (t == EPrizeType.RND_SHOP_UNLOCK) return Lang.getString(R.string.inviterow_upgr);
		if (t == EPrizeType.RND_CONSUMABLE) return Lang.getString(R.string.inviterow_cons_upgr);
		if (isItemCosmeticWallpaper(t)) return Lang.getString(R.string.inviterow_cosm_wallpaper);
		return Lang.getString(R.string.inviterow_cosm_skin);
	}

	/** Up to count random shop items the prize can unlock; fewer when the shop has no more to give. */
	public static List<ShopItems.ShopItem> getRandomShopItem(AccountDataHandler adh, EPrizeType t, int count) {
		if (t == EPrizeType.RND_SHOP_UNLOCK)
			return ShopItemManager.getRandomBuyableShopItem(adh, Integer.MAX_VALUE, ShopItemManager.EShopItemClass.UPGRADE, count);
		if (t == EPrizeType.RND_CONSUMABLE)
			return ShopItemManager.getRandomBuyableShopItem(adh, Integer.MAX_VALUE, ShopItemManager.EShopItemClass.CONSUMABLE, count);
		// Gem and cosmetic prize types yield an empty list.
		return new ArrayList<>();
	}

	/**
	 * Grants the prize locally, saves the account and returns what was received (after the
	 * "collected" header when withHeader). When nothing could be granted, msgIfNothing is returned.
	 */
	public static String collectAndReturnMsg(String msgIfNothing, EPrizeType t, int amount, GemIncome.EGemSources source, boolean withHeader) {
		// A fresh handler from the application context; every grant and the final save go through
		// this one instance.
		AccountDataHandler adh = new AccountDataHandler(ZTSApplication.getContext());
		StringBuilder got = new StringBuilder();
		if (t == EPrizeType.GEM) {
			// Gems always produce text, even when amount is 0, so a gem prize is always saved.
			adh.getAccountData().gemAdd(amount, source);
			got.append(amount).append(" ").append(getPrizeNiceName(t));
		} else if (!isItemCosmetic(t)) {
			// For these types, amount is used as the number of items; the list may be shorter.
			for (ShopItems.ShopItem si : getRandomShopItem(adh, t, amount)) {
				adh.shopItemBought(si, true);
				// Uses the generic prize name when the item has no printable name.
				got.append("\n").append(si.txtNiceNameStringToPrint != null ? si.txtNiceNameStringToPrint : getPrizeNiceName(t));
			}
		} else {
			// Each pick that returns null adds nothing, so fewer than amount names can be
			// reported.
			for (int i = 0; i < amount; i++) {
				String name = grantRandomCosmetic(adh, t);
				if (name != null) got.append("\n").append(name);
			}
		}
		// Returning here skips the save, so a prize that granted nothing writes nothing.
		if (got.length() == 0) return msgIfNothing;
		adh.saveAccountData();
		// trim drops the leading newline from item lists, e.g. "\nA\nB" becomes "A\nB". The header
		// is prepended with no separator.
		return (withHeader ? Lang.getString(R.string.invite_collected) : "") + got.toString().trim();
	}

	/** A random cosmetic of the prize's kind that the player does not own yet; its name, or null. */
	static String grantRandomCosmetic(AccountDataHandler adh, EPrizeType t) {
		AccountDataHandler.AccountData d = adh.getAccountData();
		if (isItemCosmeticWallpaper(t)) {
			ArrayList<WallpaperHandler.Wallpaper> free = new ArrayList<>();
			for (WallpaperHandler.Wallpaper w : WallpaperHandler.getAllWallpapersFromPath())
				if (!w.isDefault && !d.hasCosmetic(CosmCommon.ECosmeticType.WALLPAPER, w.id)) free.add(w);
			if (free.isEmpty()) return null;
			// Math.random is in [0,1), so the floored product is a valid index; e.g. 0.99 × 3 =
			// 2.97 gives index 2 of three.
			WallpaperHandler.Wallpaper w = free.get((int) (Math.random() * free.size()));
			adh.cosmeticBought(CosmCommon.ECosmeticType.WALLPAPER, w.id, true);
			return w.name;
		}
		ArrayList<Ui.UiUnit.UnitDefinition> free = new ArrayList<>();
		for (int i = 0; i < CosmUnitHandler.getAll().size(); i++) {
			CosmUnit cu = CosmUnitHandler.getAll().valueAt(i);
			// Null entries and entries without definitions are skipped.
			if (cu == null || cu.defs == null) continue;
			// Only definitions whose rarity equals the prize's rarity are collected.
			for (Ui.UiUnit.UnitDefinition ud : cu.defs)
				if (ud.cosmeticRarity == getCosmeticItemRarity(t) && !d.hasCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, ud.cosmeticID)) free.add(ud);
		}
		if (free.isEmpty()) return null;
		Ui.UiUnit.UnitDefinition ud = free.get((int) (Math.random() * free.size()));
		adh.cosmeticBought(CosmCommon.ECosmeticType.UNIT_SKIN, ud.cosmeticID, true);
		// The returned name is the skin name, which the caller appends to its message.
		return ud.getSkinName();
	}
}
