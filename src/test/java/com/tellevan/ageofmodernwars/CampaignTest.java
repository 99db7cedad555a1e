/*
 * Drives the campaign through the GameScreens helpers under Robolectric, with the game server
 * obtained once for the class. The first test opens the campaign from the main menu and plays its
 * first map. It then clears the board down to the enemy's town and one human infantry unit, and
 * has the infantry take the town. It checks the account's saved stars and score for the map, and
 * that a newly opened campaign screen shows the progress. The second test checks that leaving a
 * running map and choosing it again resumes the same game.
 */
package com.tellevan.ageofmodernwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Button;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.CampaignSub;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.server.GameServer;

/** The campaign: open it from the main menu, start a campaign map, win it, find the progress recorded. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {
	/**
	 * Set once by startServer before any test of the class runs.
	 */
	static GameServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}


	@Test
	public void campaignMapWonIsRecordedAndUnlocksTheNext() throws Exception {
		CampaignSub camp = GameScreens.openCampaign(GameScreens.startToMainMenu());
		Button next = camp.findViewById(R.id.btCampaign2);
		// Before any win, the second map's button has the grey text, and the first has no end-side
		// drawable (index 2 of the relative compound drawables).
		assertEquals(Color.parseColor("#949494"), next.getCurrentTextColor());
		assertNull(((Button) camp.findViewById(R.id.btCampaign1)).getCompoundDrawablesRelative()[2]);

		final GameForm gf = GameScreens.playCampaignMap(camp, R.id.btCampaign1);
		final Game g = gf.game;
		Player human = g.turnHandler.currentPlayer;
		Unit town = null, inf = null;
		// the fight is over but for the enemy's town, and the player's infantry stands next to it
		for (Unit u : g.mWorldMap.getAllPlayerUnits(null, 0)) {
			// Every enemy unit except its town centre is deleted. The remaining enemy unit becomes
			// town, and a human unit that can occupy buildings becomes inf; if several match, the
			// last one seen is kept.
			if (u.getPlayer() != human && !u.isTC()) g.mWorldMap.deleteUnit(u, human);
			else if (u.getPlayer() != human) town = u;
			else if (u.canOccupyBuilding) inf = u;
		}
		// Puts the infantry one column left of the town's tile and refills its movement, so that
		// the move posted next can be made this turn.
		g.mWorldMap.moveUnitToLoc(inf, town.getSafeRow(), town.getSafeCol() - 1, false);
		inf.remainingMovement = inf.getMovementRange();
		// the player taps the town: the infantry occupies it and the enemy has nothing left
		gf.ui.postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, inf, town.getSafeRow(), town.getSafeCol(), true), false, false);
		// Ticks the UI and engine until the game is over and a dialog is showing; runUntil returns
		// false at its time limit, which fails the test.
		assertTrue(GameScreens.runUntil(new Callable<Boolean>() {
			public Boolean call() { return g.status == Game.EGameStatus.GAME_OVER && ShadowDialog.getLatestDialog() != null; }
		}));
		assertEquals(human, town.getPlayer());
		assertTrue(g.isPlayerAWinner(human));

		// The progress is read back from the stored account data under the map name "campaign1_1":
		// three stars and a positive score.
		AccountDataHandler.AccountMapData result = new AccountDataHandler(camp).getAccountData().getMapDataSafe("campaign1_1");
		assertNotNull(result);
		assertEquals(3, result.stars);
		assertTrue(result.score > 0);

		// A new pass from the start screen builds a fresh campaign screen that reads the saved
		// progress, so the first map now has its end drawable and the second is no longer grey.
		camp = GameScreens.openCampaign(GameScreens.startToMainMenu());
		assertNotNull(((Button) camp.findViewById(R.id.btCampaign1)).getCompoundDrawablesRelative()[2]);
		assertNotEquals(Color.parseColor("#949494"), ((Button) camp.findViewById(R.id.btCampaign2)).getCurrentTextColor());
	}

	@Test
	public void runningCampaignMapContinuesItsSave() throws Exception {
		// Removes local saves of this map first, so the map starts as a new game and not from a
		// save left by the other test.
		com.tellevan.strategylibrary.LocalSaveManager.getLs(org.robolectric.RuntimeEnvironment.getApplication()).delGamesOfThisMapName("campaign1_1");
		GameForm gf = GameScreens.playCampaignMap(GameScreens.openCampaign(GameScreens.startToMainMenu()), R.id.btCampaign1);
		// the player leaves the map: it is saved, and its row reads "Currently running"; chosen again, it continues
		gf.onStopSaveOrDelete();
		// Equal global game IDs show that choosing the map again continued the saved game rather
		// than starting another.
		assertEquals(gf.game.globalGameID, GameScreens.playCampaignMap(GameScreens.openCampaign(GameScreens.startToMainMenu()), R.id.btCampaign1).game.globalGameID);
	}
}
