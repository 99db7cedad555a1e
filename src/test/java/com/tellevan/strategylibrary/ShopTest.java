package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tellevan.strategylibrary.account.shop.GemIncome;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The shop from the main menu: upgrades bought with gems, and a bought upgrade used in play. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	static VisualPack.ArtDialog slot(Activity shop, String id) {
		shop.findViewById(shop.getResources().getIdentifier(id, "id", shop.getPackageName())).performClick();
		return (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void buyWithGemsThenUseInPlay() throws Exception {
		MainMenu menu = Drive.mainMenu();
		AccountDataHandler adh = new AccountDataHandler();
		adh.getAccountData().gemAdd(25, GemIncome.EGemSources.PROMO);
		adh.saveAccountData();
		Activity shop = Drive.click(menu, R.id.btUpgrades);
		assertEquals("25", ((TextView) shop.findViewById(R.id.textGems)).getText().toString());
		ShopItems.ShopItem cure = ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CURE);
		slot(shop, "a1").btOK.performClick();
		assertEquals(1, adh.getShopitemOwnedAmount(cure));
		assertEquals("15", ((TextView) shop.findViewById(R.id.textGems)).getText().toString());
		// the next one in the column is revealed now; 20 gems are more than the 15 left
		VisualPack.ArtDialog clone = slot(shop, "a2");
		clone.btOK.performClick();
		assertEquals(0, adh.getAccountData().gemCount);
		VisualPack.ArtDialog tooDear = slot(shop, "a3");
		assertEquals(View.GONE, tooDear.btOK.getVisibility());
		assertTrue(tooDear.txtMsg.getText().toString().contains(shop.getString(R.string.shop_no_money, 20, 20)));
		assertFalse(adh.getAccountData().ownedShopItemsAndCounts.containsKey(3));

		// in play: a wounded unit of ours is healed by the medic kit, which is used up
		GameForm form = Drive.startGame(menu);
		Game g = form.game;
		Unit u = null;
		for (Unit o : g.mWorldMap.getAllPlayerUnits(g.turnHandler.currentPlayer, 0)) if (u == null && !o.isStationary()) u = o;
		Drive.tapTile(form, u.getSafeLocation().row, u.getSafeLocation().column);
		// a unit inside its town centre is chosen in the town's carrier dialog (the town tapped twice)
		if (u.isCarriedCurrently()) {
			Drive.tapTile(form, u.getSafeLocation().row, u.getSafeLocation().column);
			ShadowDialog.getLatestDialog().findViewById(R.id.i1).performClick();
			u = u.carriedBy.getCarriedUnitsForReading().get(0);
		}
		u.applyHp(1);
		assertTrue(form.ui.hudButtonShopCure.isVisible());
		Drive.tapHud(form, form.ui.hudButtonShopCure);
		assertEquals(u.hpMax, u.hp, 0.01);
		assertEquals(0, adh.getShopitemOwnedAmount(cure));
	}
}
