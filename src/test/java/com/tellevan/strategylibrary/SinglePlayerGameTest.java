package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import android.app.AlertDialog;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.MapIdentLazy;

import com.tellevan.strategylibrary.gui.HudButton;

import com.library.zts.ZTSDrawableManager;
import com.tellevan.ageofmodernwars.SplashScreen;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.server.GameServer;

/** A single-player game from the main menu: Play, create, a predefined map, setup, the game screen. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerGameTest {
	static GameServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}


	static Intent next(Activity a) throws Exception {
		Intent n = null;
		for (int i = 0; i < 600 && n == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			n = shadowOf(a).getNextStartedActivity();
			if (n == null) Thread.sleep(100);
		}
		assertNotNull("next screen from " + a.getClass().getSimpleName(), n);
		return n;
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Runs the game screen until its background load has ended and its scene replaced the splash (at most 10 s), then 5 s more. */
	static void loaded(GameForm f) throws Exception {
		for (int t = 0; t < 200 && (f.isLoadingGameArea || f.getEngine().getScene() != f.scene); t++) {
			run(f, 0.1f);
			Thread.sleep(50);
		}
		run(f, 5);
	}

	static void run(GameForm f, float seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			f.getEngine().tick(0.1f);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Whether a turn is still being played off the UI thread (the AI's or the next-turn press's thread). */
	static boolean turnThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("NextTurn") || t.getName().equals("AI")) return true;
		return false;
	}

	static void touch(GameForm f, float x, float y) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
			android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, x, y, 0);
			f.getEngine().onTouch(null, e);
			e.recycle();
		}
		run(f, 0.5f);
	}

	/** Taps the centre of a map tile as a finger would. */
	static void tapTile(GameForm f, int row, int col) throws Exception {
		float x = Ui.toSceneTileCenter(col), y = Ui.toSceneTileCenter(row);
		// scrolled to the middle of the screen first, clear of the HUD
		f.mCamera.setCenterDirect(x, y);
		float[] p = f.mCamera.getSurfaceCoordinatesFromSceneCoordinates(x, y);
		touch(f, p[0], p[1]);
	}

	static void tapHud(GameForm f, float x, float y) throws Exception {
		touch(f, x / f.mCamera.getWidthRaw() * f.mCamera.getSurfaceWidth(), y / f.mCamera.getHeightRaw() * f.mCamera.getSurfaceHeight());
	}

	static ActivityController<RunningGamesActivity> runningCtl;
	static RunningGamesActivity running;

	/** From the launcher: Play, running games, create, the lake map, setup, launch. */
	static GameForm startGameFromMenu() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		MainMenu menu = open(MainMenu.class, next(splash.get()));
		menu.findViewById(R.id.btPlay).performClick();
		menu.findViewById(R.id.btRunning).performClick();
		Intent toList = next(menu);
		assertEquals(RunningGamesActivity.class.getName(), toList.getComponent().getClassName());
		runningCtl = Robolectric.buildActivity(RunningGamesActivity.class, toList).setup();
		running = runningCtl.get();
		running.findViewById(R.id.btCreateFixGame).performClick();
		PredefMapsActivity maps = open(PredefMapsActivity.class, next(running));
		ListView list = maps.findViewById(android.R.id.list);
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(((MapIdentLazy) list.getAdapter().getItem(i)).mapKey).contains("skirmish_lake")) pos = i;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		GameSetupActivity setup = open(GameSetupActivity.class, next(maps));
		setup.findViewById(R.id.btLaunch).performClick();
		GameForm form = open(GameForm.class, next(setup));
		loaded(form);
		return form;
	}

	/** Selects a mobile unit of the player to move, taps a free neighbour tile (path shown) and taps it again to confirm. */
	static Unit moveAUnit(GameForm form) throws Exception {
		Game g = form.game;
		Unit mover = null;
		for (Unit u : g.mWorldMap.getAllPlayerUnits(g.turnHandler.currentPlayer, 0))
			if (mover == null && !u.isStationary() && u.remainingMovement > 0) mover = u;
		WorldMap.TileLocation from = mover.getSafeLocation(), to = null;
		tapTile(form, from.row, from.column);
		// a unit inside its town centre is chosen in the town's carrier dialog (the town tapped twice)
		if (mover.isCarriedCurrently()) {
			tapTile(form, from.row, from.column);
			ShadowDialog.getLatestDialog().findViewById(R.id.i1).performClick();
			mover = mover.carriedBy.getCarriedUnitsForReading().get(0);
		}
		assertEquals(mover, form.ui.highLight.getHighlightedOnlyUnit());
		for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}})
			if (to == null && g.mWorldMap.isTileInMap(from.row + d[0], from.column + d[1]) && g.mWorldMap.getTileUnit(from.row + d[0], from.column + d[1]) == null)
				to = new WorldMap.TileLocation(from.row + d[0], from.column + d[1]);
		tapTile(form, to.row, to.column);
		tapTile(form, to.row, to.column);
		assertEquals(to.logMe(), mover.getSafeLocation().logMe());
		assertTrue(mover.remainingMovement < mover.getMovementRange());
		return mover;
	}

	@Test
	public void playATurnCycleFromTheMenu() throws Exception {
		GameForm form = startGameFromMenu();
		Game g = form.game;
		Player me = g.turnHandler.currentPlayer;
		assertEquals(Defines.EController.HUMAN, me.controller);
		Unit mover = moveAUnit(form);
		// next turn: the first press shows the unused units, the second ends the turn; the AI seat plays, then it is ours again
		HudButton next = form.gameFormHud.hudButtonNextTurn;
		tapHud(form, next.getX() + next.getWidth() / 2, next.getY() + next.getHeight() / 2);
		tapHud(form, next.getX() + next.getWidth() / 2, next.getY() + next.getHeight() / 2);
		for (int i = 0; i < 100 && (g.turnGlobalCounter < 2 || g.turnHandler.currentPlayer != me || turnThreadAlive()); i++) {
			Thread.sleep(100);
			run(form, 0.2f);
		}
		assertEquals(2, g.turnGlobalCounter);
		assertEquals(me, g.turnHandler.currentPlayer);
		assertEquals(mover.getMovementRange(), mover.remainingMovement);
		// the turns counter (achievement "Play 10 turns") counted our turns
		assertEquals(1, new AccountDataHandler().getAccountData().getCounterValues().getValue("ach_turns_10") + me.getCounterValues().getValue("ach_turns_10"));
	}

	@Test
	public void leaveAndContinueTheSavedGame() throws Exception {
		GameForm form = startGameFromMenu();
		Unit mover = moveAUnit(form);
		String id = form.game.globalGameID, where = mover.getSafeLocation().logMe();
		int hp = mover.hp, moves = mover.remainingMovement;
		// back: first drops the selection, then asks to quit; yes saves and leaves
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
		assertTrue(form.isFinishing());
		// the running games list shows it; a tap opens its setup, launch continues it
		assertTrue(LocalSaveManager.getLs().isInGameList(id));
		runningCtl.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = running.findViewById(android.R.id.list);
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (id.equals(list.getAdapter().getItem(i))) pos = i;
		assertTrue("saved game listed", pos >= 0);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		GameSetupActivity setup = open(GameSetupActivity.class, next(running));
		setup.findViewById(R.id.btLaunch).performClick();
		GameForm again = open(GameForm.class, next(setup));
		loaded(again);
		assertEquals(id, again.game.globalGameID);
		Unit u = again.game.mWorldMap.getTileUnit(mover.getSafeLocation());
		assertEquals(where, u.getSafeLocation().logMe());
		assertEquals(mover.type, u.type);
		assertEquals(hp, u.hp);
		assertEquals(moves, u.remainingMovement);
		// the idle town centre's callout stands beside it again, not by the map's corner where its sprites were made
		Ui.UiUnit tc = null;
		for (Unit v : again.game.mWorldMap.getAllPlayerUnits(again.game.turnHandler.currentPlayer, 0)) if (v.isFactory()) tc = (Ui.UiUnit) v.uiReference;
		float x = tc.sprites.getBottomSprite().getX() + Defines.MAP_TILE_PIXELS / 3, y = tc.sprites.getBottomSprite().getY() - Defines.MAP_TILE_PIXELS / 2;
		boolean beside = false;
		for (int i = 0; i < again.ui.layerWayPoint.getChildCount(); i++) beside |= again.ui.layerWayPoint.getChildByIndex(i).getX() == x && again.ui.layerWayPoint.getChildByIndex(i).getY() == y;
		assertTrue("callout beside the town centre", beside);
		// a long press offers deleting it
		again.finish();
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
		ListView items = menu.getListView();
		for (int k = 0; k < items.getAdapter().getCount(); k++)
			if (Lang.getString(R.string.running_games_delete).equals(items.getAdapter().getItem(k).toString())) items.performItemClick(null, k, k);
		shadowOf(Looper.getMainLooper()).idle();
		((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
		assertFalse(LocalSaveManager.getLs().isInGameList(id));
	}

	/** The worker threads of ZTSDrawableManager that load list images. */
	static Set<Thread> imageLoaders() {
		Set<Thread> s = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().startsWith(ZTSDrawableManager.class.getName())) s.add(e.getKey());
		return s;
	}

	/** Closing the maps list (and the running games list under it) ends the thread that loaded its images. */
	@Test
	public void closingTheMapsListEndsItsImageLoader() throws Exception {
		Set<Thread> before = imageLoaders();
		MainMenu menu = Drive.mainMenu();
		menu.findViewById(R.id.btPlay).performClick();
		Activity running = Drive.click(menu, R.id.btRunning);
		Activity maps = Drive.click(running, R.id.btCreateFixGame);
		ListView list = maps.findViewById(android.R.id.list);
		Drive.until(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.image1)).getDrawable() != null);
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.image1)).getDrawable());
		Drive.controllers.get(maps).pause().stop().destroy();
		Drive.controllers.get(running).pause().stop().destroy();
		Drive.until(() -> before.containsAll(imageLoaders()));
		Set<Thread> left = imageLoaders();
		left.removeAll(before);
		assertEquals(Collections.emptySet(), left);
	}

	/** The in-game menu (HUD menu button): the game's figures, its screens, and withdrawing, which loses the game. */
	@Test
	public void inGameMenuAndWithdrawing() throws Exception {
		GameForm form = startGameFromMenu();
		Game g = form.game;
		Player me = g.turnHandler.currentPlayer;
		HudButton m = form.gameFormHud.hudButtonMenu;
		tapHud(form, m.getX() + 10, m.getY() + 10);
		android.app.Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("Population: 1 / 40   Turns: 0", ((android.widget.TextView) menu.findViewById(R.id.txtPop)).getText().toString());
		// Achievements and Upgrades open their screens over the game
		menu.findViewById(R.id.btAchievements).performClick();
		assertEquals(com.tellevan.strategylibrary.achievements.AchievementsActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btUpgrades).performClick();
		assertEquals(ShopActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// Withdraw, confirmed: we have lost, the game is over and its dialog shows
		menu.findViewById(R.id.btWithdraw).performClick();
		((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Player.STATUS_LOST, me.getStatus());
		assertEquals(Game.EGameStatus.GAME_OVER, g.status);
		assertFalse(menu.isShowing());
		android.app.Dialog over = ShadowDialog.getLatestDialog();
		assertTrue(over.isShowing());
		assertNotNull(over.findViewById(R.id.btOk));
	}
}
