package com.tellevan.strategylibrary.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Drive;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Achievements: the list from the docs menu, counters of a game merged into the account, account-wide goals, the notice. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	/** A player's counters in a game where these achievements count. */
	static CounterValues game(String... ids) {
		CounterValues cv = new CounterValues(null);
		cv.achToCheckInThisGame = new ArrayList<>(Arrays.asList(ids));
		return cv;
	}

	@Test
	public void countersReachTheirGoalsAndTheListAndNoticeShowIt() throws Exception {
		MainMenu menu = Drive.mainMenu();
		AccountDataHandler adh = new AccountDataHandler();
		AccountDataHandler.AccountData d = adh.getAccountData();
		// one game: 3 productions reach the in-game goal, 4 kills count towards the global 5
		CounterValues g1 = game("ach_produce_3_in_a_game", "ach_kill_5");
		for (int i = 0; i < 3; i++) g1.eventOccurs(EAchievementType.PRODUCE_ANY_OF_WHATS_AMOUNT_TIMES, 1, 2);
		for (int i = 0; i < 4; i++) g1.eventOccurs(EAchievementType.KILL_ANY_OF_WHATS_AMOUNT_TIMES, 1, null);
		assertTrue(AchievementHandler.merge(d, d.getCounterValues(), g1, d.getAchievements()));
		assertTrue(d.getAchievements().isAchieved("ach_produce_3_in_a_game"));
		assertFalse(d.getAchievements().isAchieved("ach_kill_5"));
		assertEquals(4, d.getCounterValues().getValue("ach_kill_5"));
		// two productions in the next game are not three in one game; the fifth kill reaches the global goal
		CounterValues g2 = game("ach_kill_5");
		g2.eventOccurs(EAchievementType.KILL_ANY_OF_WHATS_AMOUNT_TIMES, 1, null);
		AchievementHandler.merge(d, d.getCounterValues(), g2, d.getAchievements());
		assertTrue(d.getAchievements().isAchieved("ach_kill_5"));
		adh.saveAccountData();
		// an account-wide goal, counted outside a game: the second upgrade bought reaches it
		d.gemAdd(20, GemIncome.EGemSources.PROMO);
		ShopItems.ShopItem cure = ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CURE);
		adh.shopItemBought(cure, false);
		assertFalse(d.getAchievements().isAchieved("ach_buy_2_upgrades"));
		adh.shopItemBought(cure, false);
		assertTrue(d.getAchievements().isAchieved("ach_buy_2_upgrades"));

		// the docs menu lists them
		Activity docs = Drive.click(menu, R.id.btDocs);
		Activity list = Drive.click(docs, R.id.btAchievements);
		assertEquals("Achievement: 3/4", ((TextView) list.findViewById(R.id.txAchievementsTitle)).getText().toString());
		ListView lv = list.findViewById(android.R.id.list);
		assertEquals("Play 10 turns   0/10", lv.getAdapter().getItem(3));
		// back in the main menu, the queued notices are shown
		Drive.mainMenu();
		assertTrue(Drive.shownTexts().contains("You reached the achievement: Produce 3 units in one game"));
	}
}
