package com.tellevan.strategylibrary.account.shop;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;

import java.util.ArrayList;

public class ShopItemManager {

	public static enum EShopItemClass {
		CONSUMABLE, UPGRADE, ANY
	}

	/**
	 * The list must not be empty: the index stays below size because Math.random() is under 1, but
	 * get on an empty list throws.
	 */
	public static ShopItems.ShopItem getOfferedItemFromList(ArrayList<ShopItems.ShopItem> result2) {
		int index = (int) (Math.random() * result2.size());
		ShopItems.ShopItem random = result2.get(index);
		// items belonging to daily gift units are preferred over the random pick
		random = getOfferedShopitemByPrior(result2, random);
		return random;
	}

	/**
	 * Returns the first item in result2 linked to a daily gift unit, going through gift types in
	 * array order and then through their related item ids. Returns the given random item when none
	 * match.
	 */
	public static ShopItems.ShopItem getOfferedShopitemByPrior(
			ArrayList<ShopItems.ShopItem> result2, ShopItems.ShopItem random) {
		if (Defines.dailyGiftUnitTypes != null
				&& Defines.dailyGiftUnitTypes.length > 0) {
			for (int unitType : Defines.dailyGiftUnitTypes) {
				Unit sampleUnit = UnitSamples.getSample(unitType);
				ArrayList<Integer> relatedUnits = ShopItems.shopUnitShopitemRelation
						.get(sampleUnit.type);
				if (relatedUnits != null) {
					for (Integer unitShopitemType : relatedUnits) {
						for (ShopItems.ShopItem shopitem : result2) {
							if (shopitem.id == unitShopitemType)
								return shopitem;
						}
					}
				}
			}
		}

		return random;
	}

	/**
	 * @return a list of at most nrOfItems randomly chosen items which: 1. cost
	 *         more than zero and no more than money 2. match the item class
	 *         3. are resellable OR have not been bought before
	 */
	public static ArrayList<ShopItems.ShopItem> getRandomBuyableShopItem(
			AccountDataHandler accountHandler, Integer money, EShopItemClass itemClass, int nrOfItems) {
		accountHandler.getAccountData();
		ArrayList<ShopItems.ShopItem> result = new ArrayList<ShopItems.ShopItem>();

		// 1 create a large list of items which are buyable with that money
		for (ShopItems.ShopItemList list : ShopItems.getLists()) {
			for (ShopItems.ShopItem item : ShopItems
					.getListOfItems(list.listId)) {
				// && binds tighter than ||, so this reads: ANY, or CONSUMABLE and not resellable,
				// or UPGRADE and resellable.
				if (itemClass == EShopItemClass.ANY
						|| itemClass == EShopItemClass.CONSUMABLE
						&& !item.reSellable
						|| itemClass == EShopItemClass.UPGRADE
						&& item.reSellable) {
					// Free items (gemCost 0 or less) are never offered.
					if (item.gemCost <= money && item.gemCost > 0) {
						// we can buy it, if it is not already bought or if it
						// is resellable
						if (!accountHandler.hasShopItem(item) || item.reSellable) {
							result.add(item);
						}
					}
				}
			}
		}

		// 2. randomly choose suitable items
		ArrayList<ShopItems.ShopItem> result2 = new ArrayList<ShopItems.ShopItem>();
		// No candidates means an empty result, whatever nrOfItems is.
		if (result.size() == 0)
			return result2;
		for (int i = 0; i < nrOfItems; i++) {
			// Guards against nrOfItems exceeding the candidates, so the result can hold fewer than
			// nrOfItems items.
			if (result.size() > 0) {
				ShopItems.ShopItem random = getOfferedItemFromList(result);
				result2.add(random);
				// Removing the pick means a later iteration can still choose it only if it was in
				// the list more than once.
				result.remove(random);// and remove to avoid double selection
			}
		}
		return result2;
	}

}
