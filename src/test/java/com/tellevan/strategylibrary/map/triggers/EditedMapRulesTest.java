/*
 * Builds a fresh 8x8 map through the editor before each test. It launches the splash screen,
 * follows its started intent to the main menu, fills the new-map dialog, follows the next intent
 * to the game form, and places one unit each for the first two players. Each test wraps condition
 * and effect items in one trigger, hands it to the game and fills the trigger references. It then
 * drives moves, actions or effect calls and checks what the map, game status or account shows. The
 * last test saves the draft through LocalSaveManager and reloads it to compare terrain, triggers
 * and units.
 */
package com.tellevan.strategylibrary.map.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tellevan.ageofmodernwars.SplashScreen;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.MapEditTypeSetupFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Unit;

import android.content.Context;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import standin.server.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A map in the editor: its trigger conditions as play re-checks them, the command effects
 * (ADDSPEC, SHOPUNLOCK), and the draft's save and load (Gson).
 */
@RunWith(RobolectricTestRunner.class)
public class EditedMapRulesTest {
	/**
	 * Taken from GameServer.shared() once per class, so every test in the class uses the same
	 * server object.
	 */
	static GameServer server;
	GameForm gf;
	Game game;
	Unit a, b;

	/**
	 * Polls up to 600 times, idling the main looper and sleeping 50 ms between tries, so it waits
	 * about 30 seconds at most; it returns null if the activity started no other.
	 */
	static Intent next(Activity act) throws Exception {
		Intent n = null;
		for (int i = 0; i < 600 && n == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			n = shadowOf(act).getNextStartedActivity();
			if (n == null) Thread.sleep(50);
		}
		return n;
	}

	/** A new 8x8 skirmish map from the editor's new-map dialog; a unit of player 1 at 1,1 and one of player 2 at 5,5. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}

	@Before
	public void newMap() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The signature is set on the app's package info before the splash screen is built, so the
		// signing signatures read during startup hold one entry.
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Activity menu = Robolectric.buildActivity(MainMenu.class, next(splash)).setup().get();
		MapEditTypeSetupFragment type = new MapEditTypeSetupFragment();
		// The dialog fragment is shown on the menu's framework fragment manager, and the looper is
		// idled so its view exists before the fields are filled.
		type.show(menu.getFragmentManager(), "tag");
		shadowOf(Looper.getMainLooper()).idle();
		View v = type.getView();
		((EditText) v.findViewById(R.id.edMapName)).setText("Rules");
		((EditText) v.findViewById(R.id.edSizeRow)).setText("8");
		((EditText) v.findViewById(R.id.edSizeColumn)).setText("8");
		v.findViewById(R.id.btCreate).performClick();
		gf = Robolectric.buildActivity(GameForm.class, next(menu)).setup().get();
		// Waits up to 100 rounds of 50 ms, about 5 seconds, for the form to have a game and finish
		// loading the game area.
		for (int t = 0; t < 100 && (gf.game == null || gf.isLoadingGameArea); t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		game = gf.game;
		// Both units use the first buildable type; a belongs to players[0] and b to players[1],
		// which the items address as player numbers 1 and 2.
		a = gf.ui.addUnit(Game.getBuildableUnits()[0], game.players[0], 1, 1).unit;
		b = gf.ui.addUnit(Game.getBuildableUnits()[0], game.players[1], 5, 5).unit;
	}

	static TriggerManager.ConditionOrEffect item(int nr, int type) {
		TriggerManager.ConditionOrEffect c = new TriggerManager.ConditionOrEffect(nr);
		c.setTypeID(type);
		c.setIsCondition();
		return c;
	}

	/** One trigger of these items, taken into play (as copies) as a loaded game takes its map's triggers. */
	TriggerManager.ConditionOrEffect[] play(TriggerManager.ConditionOrEffect... items) {
		// fillTriggerReferences must return null for the setup to go on; tests that change an item
		// afterwards use the returned array, not the item they built.
		game.setTriggers(new TriggerManager.Trigger[]{new TriggerManager.Trigger(1, items)});
		assertNull(TriggerManager.fillTriggerReferences(game));
		return game.getTriggers()[0].getConditionsOrEffects();
	}

	/** The effect used to see a trigger fire: a unit of player 1 appears at 7,7. */
	static TriggerManager.ConditionOrEffect createAt77(int nr) {
		// Creation at 7,7 signals firing because newMap puts no unit on that tile.
		TriggerManager.ConditionOrEffect e = item(nr, TriggerManager.TRIGGER_EFF_CREATE_OBJ);
		e.setUnitTypeID(Game.getBuildableUnits()[0]);
		e.setAreaRow1(7);
		e.setAreaCol1(7);
		e.setPlayer1Nr(1);
		return e;
	}

	@Test
	public void unitInAreaFiresOnlyWhenItGetsThere() {
		TriggerManager.ConditionOrEffect c = item(1, TriggerManager.TRIGGER_COND_OBJ_TO_AREA);
		c.setUnit1Row(1);
		c.setUnit1Col(1);
		c.setAreaRow1(3);
		c.setAreaCol1(3);
		c.setAreaRow2(4);
		c.setAreaCol2(4);
		play(c, createAt77(2));
		// 2,2 lies outside the area from 3,3 to 4,4, so nothing is created; the move to 4,3 lands
		// inside and fires the trigger.
		game.mWorldMap.moveUnitToLoc(a, 2, 2, true);
		assertNull(game.mWorldMap.getTileUnit(7, 7));
		game.mWorldMap.moveUnitToLoc(a, 4, 3, true);
		assertNotNull(game.mWorldMap.getTileUnit(7, 7));
		assertFalse(game.getTriggers()[0].isOn());
	}

	@Test
	public void anEmptyUnitTileIsRefilledWithDebugLoggingOn() {
		// No unit sits on 3,3, so the reference fill finds an empty unit tile; the test passes if
		// play's null check holds with logging on.
		TriggerManager.ConditionOrEffect c = item(1, TriggerManager.TRIGGER_COND_OBJ_DESTROYED);
		c.setUnit1Row(3);
		c.setUnit1Col(3);
		Defines.LOG_ON = true;
		try {
			play(c);
		} finally {
			// LOG_ON is static, so it is reset in finally and later tests run with logging off
			// even if this one fails.
			Defines.LOG_ON = false;
		}
	}

	@Test
	public void noActionLeftFiresWhenTheUnitUsedItsLastAction() {
		TriggerManager.ConditionOrEffect c = item(1, TriggerManager.TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION);
		c.setUnit1Row(5);
		c.setUnit1Col(5);
		play(c, createAt77(2));
		// With one action left, consuming it leaves none, which meets the condition on b's tile
		// 5,5.
		b.remainingActionCount = 1;
		b.remainingActionConsume(false);
		assertNotNull(game.mWorldMap.getTileUnit(7, 7));
	}

	@Test
	public void invertedConditionHoldsWhileTheUnitLives() {
		TriggerManager.ConditionOrEffect c = item(1, TriggerManager.TRIGGER_COND_OBJ_DESTROYED);
		c.setUnit1Row(5);
		c.setUnit1Col(5);
		// Uses the game's copy, so isConditionTrue is asked about the item the game holds; b at
		// 5,5 is alive, so the plain condition is false and the inverted one true.
		c = play(c)[0];
		assertFalse(c.isConditionTrue(game));
		c.isInverted = true;
		assertTrue(c.isConditionTrue(game));
	}

	@Test
	public void aPlayersUnitInAreaDeclaresItsVictory() {
		TriggerManager.ConditionOrEffect c = item(1, TriggerManager.TRIGGER_COND_OBJS_IN_AREA);
		c.setInt1(1);
		c.setPlayer1Nr(1);
		c.setAreaRow1(4);
		c.setAreaCol1(4);
		c.setAreaRow2(7);
		c.setAreaCol2(7);
		TriggerManager.ConditionOrEffect v = item(2, TriggerManager.TRIGGER_EFF_DECLARE_VICTORY);
		v.setPlayer1Nr(1);
		play(c, v);
		// the other player's unit in the area doesn't count
		game.mWorldMap.moveUnitToLoc(b, 6, 6, true);
		assertFalse(game.status == Game.EGameStatus.GAME_OVER);
		// 4,4 is the corner of the area from 4,4 to 7,7, so the move shows the bounds are
		// inclusive.
		game.mWorldMap.moveUnitToLoc(a, 4, 4, true);
		assertEquals(Game.EGameStatus.GAME_OVER, game.status);
		assertTrue(game.isPlayerAWinner(game.players[0]));
		assertFalse(game.isPlayerAWinner(game.players[1]));
	}

	@Test
	public void commandsGiveSpecialActionsAndShopItems() {
		TriggerManager.ConditionOrEffect cmd = item(1, TriggerManager.TRIGGER_EFF_COMMAND);
		cmd.setAreaRow1(0);
		cmd.setAreaCol1(0);
		cmd.setAreaRow2(2);
		cmd.setAreaCol2(2);
		// The game's copy of the command covers 0,0 to 2,2, which holds a at 1,1 but not b at 5,5,
		// so only a gains the action.
		cmd = play(cmd)[0];
		assertTrue(cmd.isKnownCommand("ADDSPEC:IS_DIE_HARD"));
		// A known prefix with an unknown action name is not a valid value.
		assertFalse(cmd.isValidValue("ADDSPEC:NO_SUCH_ACTION"));
		cmd.setMessage("ADDSPEC:IS_DIE_HARD");
		cmd.execEffect(game);
		assertTrue(a.hasSpecUnitAction(Unit.ESpecUnitAction.IS_DIE_HARD));
		assertFalse(b.hasSpecUnitAction(Unit.ESpecUnitAction.IS_DIE_HARD));

		// in a test run of a map being designed nothing is bought; in a played map the item is given
		ShopItems.ShopItem item = ShopItems.getShopItem(1);
		cmd.setMessage("SHOPUNLOCK:1");
		assertTrue(cmd.isValidValue("SHOPUNLOCK:1"));
		cmd.execEffect(game);
		assertEquals(0, new AccountDataHandler().getShopitemOwnedAmount(item));
		game.isMapDesignDraft = false;
		// Both flags change on the same game before the second run: it is no longer a draft and
		// counts as a published map designed on this device.
		game.modifiedMapIdent.isPublishedOnDeviceDesignedMap = true;
		cmd.execEffect(game);
		assertEquals(1, new AccountDataHandler().getShopitemOwnedAmount(item));
	}

	@Test
	public void draftComesBackFromItsSaveAsItWasLeft() {
		TriggerManager.ConditionOrEffect c = item(1, TriggerManager.TRIGGER_COND_OBJS_IN_AREA);
		c.setPlayer1Nr(2);
		c.setInt1(3);
		c.setAreaRow1(1);
		c.setAreaCol1(2);
		c.setAreaRow2(6);
		c.setAreaCol2(7);
		c.isInverted = true;
		TriggerManager.ConditionOrEffect e = item(2, TriggerManager.TRIGGER_EFF_COMMAND);
		e.setMessage("SHOPUNLOCK:1");
		TriggerManager.Trigger t = new TriggerManager.Trigger(1, new TriggerManager.ConditionOrEffect[]{c, e});
		t.name = "Hold";
		t.setLooping(true);
		game.modifiedMapIdent.triggers = new TriggerManager.Trigger[]{t};
		// Terrain 2 is put at 2,2. The reload then reads 5 at 1,2, the tile above it, matching the
		// join test, where water only below a grass tile gives 5.
		gf.ui.terrainTilePutSafe(game.modifiedMapIdent.terrain, 2, PreparedSprites.ETargetedLayers.TERRAIN, 2, 2, true, false);
		gf.ui.terrainDecorSet(7, 3, 3);
		game.modifiedMapIdent.maxTurnsFor2Star = 12;
		game.modifiedMapIdent.flavourHtmlText = "Hold the coast.";
		// Saved synchronously with the SAVE option, then loaded back by globalGameID into a new
		// Game.
		LocalSaveManager.saveGameSyncedWithOptions(gf, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);

		Game g = LocalSaveManager.getLs(gf).loadGameFromPhone(game.globalGameID, null);
		assertTrue(g.isMapDesignDraft);
		MapIdent mi = g.modifiedMapIdent;
		assertEquals(game.modifiedMapIdent.mapKey, mi.mapKey);
		assertEquals(12, mi.maxTurnsFor2Star);
		assertEquals("Hold the coast.", mi.flavourHtmlText);
		assertEquals(Integer.valueOf(2), mi.terrain.get(2, 2, PreparedSprites.ETargetedLayers.TERRAIN));
		assertEquals(Integer.valueOf(5), mi.terrain.get(1, 2, PreparedSprites.ETargetedLayers.TERRAIN));
		assertEquals(Integer.valueOf(7), mi.terrain.get(3, 3, PreparedSprites.ETargetedLayers.TERRAIN_DECOR));
		TriggerManager.Trigger lt = mi.triggers[0];
		assertEquals("Hold", lt.name);
		assertTrue(lt.isLooping());
		TriggerManager.ConditionOrEffect lc = lt.getConditionsOrEffects()[0], le = lt.getConditionsOrEffects()[1];
		assertEquals(TriggerManager.TRIGGER_COND_OBJS_IN_AREA, lc.getTypeID());
		assertTrue(lc.getIsCondition());
		assertEquals(Integer.valueOf(2), lc.getPlayer1Nr());
		assertEquals(3, lc.getInt1());
		assertEquals(7, lc.getAreaCol2());
		assertTrue(lc.isInverted);
		assertFalse(le.getIsCondition());
		assertEquals("SHOPUNLOCK:1", le.getMessage());
		// tileUnits is indexed by row then column, so b comes back at [5][5] and a at [1][1] with
		// their player indexes.
		assertEquals(b.type, mi.tileUnits[5][5].type);
		assertEquals(game.players[1].playerIndex, mi.tileUnits[5][5].playerIndex);
		assertEquals(game.players[0].playerIndex, mi.tileUnits[1][1].playerIndex);
	}
}
