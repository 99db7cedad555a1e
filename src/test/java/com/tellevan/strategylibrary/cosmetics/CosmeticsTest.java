/*
 * Buys and selects a unit skin through the cosmetics dialogs, then checks the image our town
 * centre uses in a started game. The account gets 10 gems and is saved before the docs activity
 * opens. The first skin-pack dialog is filtered to the town-centre type. The skins dialog then
 * takes two clicks on the same non-default skin: the first buys it after the confirm dialog's OK,
 * and the second selects it. clickItem drains the main looper after each click, so the dialog a
 * click opens is already the latest one when the next step reads it.
 */
package com.tellevan.strategylibrary.cosmetics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Spinner;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.Drive;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.PostedSpinnerSelection;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/** A unit skin from the skin pack data, bought and chosen in the cosmetics menu, worn by our unit in play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedSpinnerSelection.class)
public class CosmeticsTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	/** Clicks the first item of the dialog's list that matches. */
	static <T> void clickItem(Dialog d, Class<T> type, Predicate<T> which) {
		AbsListView l = d.findViewById(android.R.id.list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (which.test(type.cast(l.getAdapter().getItem(i)))) {
				// The row view is built from the adapter so performItemClick gets a view, a
				// position and an id as a tap would; the position is also passed as the id.
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				break;
			}
		// Idles the main looper so dialogs posted by the click are shown before the caller reads
		// the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenSkinIsShownOnOurTownCentre() throws Exception {
		MainMenu menu = Drive.mainMenu();
		int tc = Unit.translateUnit("UNIT_TC");
		AccountDataHandler adh = new AccountDataHandler();
		adh.getAccountData().gemAdd(10, GemIncome.EGemSources.PROMO);
		adh.saveAccountData();
		Activity docs = Drive.click(menu, R.id.btDocs);
		docs.findViewById(R.id.btCosmetics).performClick();
		docs.findViewById(R.id.btCosmeticsUnits).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.btItemType)).setSelection(0);
		// The looper is idled after the selection so the list it fills is ready before clickItem
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		clickItem(ShadowDialog.getLatestDialog(), BuildableListFragment.BuildableListDataContainer.class, c -> c.clazz != null && c.clazz == tc);
		// the skin costs 10 gems: bought, then chosen
		Dialog skins = ShadowDialog.getLatestDialog();
		clickItem(skins, CosmeticsFragment.BuildableListDataContainer.class, c -> c.cosmeticID != 0);
		((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
		clickItem(skins, CosmeticsFragment.BuildableListDataContainer.class, c -> c.cosmeticID != 0);
		int skin = CosmUnitHandler.genCosmeticID(tc, 1);
		assertEquals(0, adh.getAccountData().gemCount);
		assertTrue(adh.getAccountData().isCosmeticSelected(CosmCommon.ECosmeticType.UNIT_SKIN, skin));

		// in play our town centre wears it, the computer's keeps the plain image
		Game g = Drive.startGame(menu).game;
		int ours = 0;
		for (Unit u : g.mWorldMap.getAllPlayerUnits(null, 0))
			if (u.type == tc && u.uiReference != null) {
				boolean human = u.getPlayer().isHumanControlled();
				assertEquals(human ? "cosmetics/1__DESERT__COMMON/tc.png" : "units/tc.png", Ui.getImgName(u));
				if (human) ours++;
			}
		// Exactly one human-controlled town centre must have been seen, so the loop cannot pass by
		// finding none.
		assertEquals(1, ours);
	}
}
