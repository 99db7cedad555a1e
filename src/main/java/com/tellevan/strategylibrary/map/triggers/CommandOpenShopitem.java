/*
 * Trigger command for values such as "SHOPUNLOCK:<id>" that looks up a shop item by its numeric id
 * and records it as bought in the account data. While a map started from the map designer is
 * running, it only reports a test message. It returns null on success and a message string
 * otherwise.
 */
package com.tellevan.strategylibrary.map.triggers;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.ConditionOrEffect;

class	CommandOpenShopitem implements ICommand{
	public String	execute(ConditionOrEffect condOrEffect, Game game, String value) {
		String	param = getParam(value);
		Integer siId = getSiId(param);
		if (siId != null) {
			ShopItems.ShopItem shopItem = ShopItems.getShopItem(siId);
			if (shopItem != null) {
				// A designer test run must not unlock real purchases, so it only echoes the id.
				if(game.isMapDesignRunnedMap())
					return "Shopitem add tested: " + param;
				else {
					new AccountDataHandler().shopItemBought(shopItem, true);
					return null;
				}
			}
		}
		return "ERROR: Openshopitem: Shopitem not found: " + param;
	}
	public String	getParam(String value) {
		return value.substring(value.indexOf(':')+1);
	}
	public	Integer	getSiId(String text) {
		Integer ret = null;
		try {
			// For example, "12" gives 12, while "x" or " 12" throw and leave null.
			ret = Integer.valueOf(text);
		}catch(Exception e) {}
		return ret;
	}
	public boolean isCommand(String value) {
		return value!=null && value.startsWith("SHOPUNLOCK:");
	}
	public boolean isValidValue(String value) {
		return  getSiId(getParam(value)) != null && ShopItems.getShopItem(getSiId(getParam(value))) != null;	
	}
}
