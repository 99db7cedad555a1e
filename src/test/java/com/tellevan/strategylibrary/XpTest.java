/*
 * Drives one Robolectric game to a win and checks the account XP that follows. The account starts
 * one XP short of level 2, so the win must raise the level. The game-over dialog's OK button must
 * then open a level-up dialog whose message is the XP summary. Building the game-over layout again
 * for the same game must leave the total unchanged.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.tellevan.strategylibrary.account.xp.Xp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** XP after a won game: collected into the account once, and the level-up dialog. */
@RunWith(RobolectricTestRunner.class)
public class XpTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	@Test
	public void wonGameGivesXpAndTheLevelUpDialog() throws Exception {
		MainMenu menu = Drive.mainMenu();
		AccountDataHandler adh = new AccountDataHandler();
		// Adding the next-level requirement minus one leaves the account just short of level 2, so
		// the XP from the won game is enough for the level asserted below.
		adh.getAccountData().getXp().addXp(Xp.getXPNeedForNextLevel(1) - 1);
		adh.getAccountData().getXp().levelUpNeedsNotify = false;
		adh.saveAccountData();
		GameForm form = Drive.startGame(menu);
		Game g = form.game;
		Player me = g.turnHandler.currentPlayer;
		// every enemy unit destroyed by us: the game is won
		for (Player p : g.players)
			if (p != me && !p.isNeutral())
				for (Unit u : new ArrayList<>(g.mWorldMap.getAllPlayerUnits(p, 0))) g.mWorldMap.deleteUnit(u, me);
		// Lets the form process the deleted units; the latest dialog read right after is taken as
		// the game-over one.
		Drive.run(form, 1);
		Dialog over = ShadowDialog.getLatestDialog();
		assertTrue(g.isPlayerAWinner(me));
		Xp xp = adh.getAccountData().getXp();
		assertEquals(2, xp.getLevel());
		over.findViewById(R.id.btOk).performClick();
		VisualPack.ArtDialog levelUp = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		assertEquals(xp.getLevelAndLevelXpPerTotalXP(), levelUp.txtMsg.getText().toString());
		// the same game gives its XP once
		int total = xp.getTotal();
		// Building the game-over layout a second time for the same game is the repeat case, and
		// the total read before it must not change.
		Ui.gameOverForObservingPlayerGetLayout(g, form);
		assertEquals(total, adh.getAccountData().getXp().getTotal());
	}
}
