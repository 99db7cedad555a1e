package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The shop's columns (ShopItemList) and upgrades (ShopItem) built by LoadShopItems from the shop
 * config, and the links between shop items and the unit types they grant. Four columns make one
 * shop page; a column's slots are the layout ids "<colPos><row>" (a1..d6).
 */
public class ShopItems {
	public static ArrayList<ShopItemList> lists = new ArrayList<>();
	/** unit type -> shop item ids granting it */
	public static HashMap<Integer, ArrayList<Integer>> shopUnitShopitemRelation = new HashMap<>();
	/** shop item id -> unit types it grants */
	public static HashMap<Integer, ArrayList<Integer>> shopShopitemUnitRelation = new HashMap<>();

	public static class ShopItemList {
		public int listId;
		public boolean isEnabled;
		public String listIdNamePrefixInLayout;
		public ArrayList<ShopItem> items = new ArrayList<>();

		/** Registers itself as the next column of the shop. */
		public ShopItemList(int listId, boolean isEnabled, String colPos) {
			this.listId = listId;
			this.isEnabled = isEnabled;
			this.listIdNamePrefixInLayout = colPos;
			lists.add(this);
		}
	}

	public static class ShopItem {
		public enum ESpec {SHOP_CURE, SHOP_STRENGTH, SHOP_CLONE, SHOP_INCINERATE, SHOP_STUFFY_DOLL, SHOP_CONVERT, SHOP_REVEAL, SHOP_PROD_TRN}

		public int id;
		public int listId;
		public int row;
		public int requiredShopItemId;
		public int gemCost;
		/** Resellable items are consumables: bought again and used up one by one. */
		public boolean reSellable;
		public int unitType;
		/** Image of the item; null means the granted unit's sprite is shown. */
		public String drawableAsset;
		/** Name of the unit type the item grants, translated to unitType after the units load. */
		public String trnUnitType;
		public String txtDescriptionStringToPrint;
		public String txtNiceNameStringToPrint;
		public ESpec spec;

		/** Adds itself to the end of the column listId, which must exist. */
		public ShopItem(int id, int listId, int row, int requiredShopItemId, int gemCost, boolean reSellable, int unitType, String drawableAsset, String trnUnitType) {
			this.id = id;
			this.listId = listId;
			this.row = row;
			this.requiredShopItemId = requiredShopItemId;
			this.gemCost = gemCost;
			this.reSellable = reSellable;
			this.unitType = unitType;
			this.drawableAsset = ZTSPacket.isStrEmpty(drawableAsset) ? null : drawableAsset;
			this.trnUnitType = ZTSPacket.isStrEmpty(trnUnitType) ? null : trnUnitType;
			getList(listId).items.add(this);
		}
	}

	public static ArrayList<ShopItemList> getLists() {
		return lists;
	}

	static ShopItemList getList(int listId) {
		for (ShopItemList l : lists) if (l.listId == listId) return l;
		throw new RuntimeException("Shop item list not found: " + listId);
	}

	public static boolean isListAdded(int listId) {
		for (ShopItemList l : lists) if (l.listId == listId) return true;
		return false;
	}

	public static ArrayList<ShopItem> getListOfItems(int listId) {
		return getList(listId).items;
	}

	public static int getNumberOfPages() {
		return (lists.size() + 3) / 4;
	}

	public static ShopItem getShopItem(int id) {
		for (ShopItemList l : lists) for (ShopItem i : l.items) if (i.id == id) return i;
		return null;
	}

	public static ShopItem getSpecShopItem(ShopItem.ESpec spec) {
		for (ShopItemList l : lists) for (ShopItem i : l.items) if (i.spec == spec) return i;
		return null;
	}

	public static int getSumAllGemCosts() {
		int sum = 0;
		for (ShopItemList l : lists) for (ShopItem i : l.items) sum += i.gemCost;
		return sum;
	}

	public static int getSumAllUpgradesCount() {
		int sum = 0;
		for (ShopItemList l : lists) sum += l.items.size();
		return sum;
	}
}
