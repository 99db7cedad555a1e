/*
 * Plays a whole map-editor session through the real activities: login, docs menu, drafts list,
 * then a new map edited with terrain and unit stamps, erase, pick, fill, undo and a scroll-locked
 * drag. A trigger that creates a unit at player 1's second turn is then added in the trigger
 * editor. The map is saved on quitting, reopened, played until the trigger fires, and sent to the
 * market. The static helpers share one pattern: after each click or touch they idle the main
 * looper and tick the engine, so posted UI work has run before the next check.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.library.zts.Prefs;
import com.tellevan.ageofmodernwars.SplashScreen;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import org.andengine.engine.camera.Camera;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.GameServer;

/**
 * The map editor from the docs menu: a new map with three players and a trigger, saved, reopened,
 * played until the trigger fires, then sent to the marketplace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedSpinnerSelection.class)
public class MapEditorTest {
	static GameServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}

	/**
	 * Runs the tasks queued on the main looper, so posted fragment, dialog and click work is done
	 * before the caller reads any state.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to 600 rounds of 50 ms (about 30 s) for the activity to start its next activity,
	 * then fails if it never does.
	 */
	static Intent next(Activity a) throws Exception {
		Intent n = null;
		for (int i = 0; i < 600 && n == null; i++) {
			idle();
			n = shadowOf(a).getNextStartedActivity();
			if (n == null) Thread.sleep(50);
		}
		assertNotNull(n);
		return n;
	}

	/**
	 * Ticks the engine in steps of 0.1 s, with a 50 ms sleep, until the game exists and its area
	 * has loaded. After 100 rounds it returns the form whether or not loading has finished.
	 */
	static GameForm open(Intent i) throws Exception {
		GameForm gf = Robolectric.buildActivity(GameForm.class, i).setup().get();
		for (int t = 0; t < 100 && (gf.game == null || gf.isLoadingGameArea); t++) {
			idle();
			gf.getEngine().tick(0.1f);
			Thread.sleep(50);
		}
		return gf;
	}

	/** Chooses entry i of the terrain or unit list the HUD button opened (player: its toggle state, -1 none). */
	static void choose(GameForm gf, String hudButton, int player, int i) {
		gf.gameFormHud.buttonPressed(hudButton);
		idle();
		BuildableListFragment list = (BuildableListFragment) gf.getFragmentManager().findFragmentByTag("tag");
		// A player of -1 leaves the toggle as it is, which is how the terrain lists are used.
		if (player >= 0) list.btPlayer.toState(player);
		idle();
		// The listener is called directly, with no view and the position as both index and id,
		// just as a tap on row i would call it.
		list.getOnItemClickListener().onItemClick(null, null, i, i);
		idle();
	}

	/** A tap on the tile: the camera centred on it, a touch down and up where the surface shows it. */
	static void tapTile(GameForm gf, int row, int col) {
		// The camera is centred first so the tile is on screen, and twenty 0.1 s ticks let it
		// settle before its coordinates are read.
		gf.gameFormHud.cameraCenterOnTile(row, col);
		for (int i = 0; i < 20; i++) gf.getEngine().tick(0.1f);
		Camera cam = gf.getEngine().getCamera();
		// Scene x comes from the column and y from the row, so col is passed first.
		float[] xy = cam.getSurfaceCoordinatesFromSceneCoordinates(Ui.toSceneTileCenter(col), Ui.toSceneTileCenter(row));
		gf.getEngine().onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		// Up comes 50 ms after down at the same point, so there is no movement between them.
		gf.getEngine().onTouch(null, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
		gf.getEngine().tick(0.1f);
		idle();
	}

	static Integer terrain(GameForm gf, int row, int col) {
		return gf.game.modifiedMapIdent.terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN);
	}

	static void menu(GameForm gf, int button) {
		// Opens the HUD menu dialog, then clicks the requested button in whichever dialog was
		// shown last.
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_BUTTON_MENU");
		idle();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	static void setType(View tv, int type) {
		((Spinner) tv.findViewById(R.id.spType)).setSelection(TriggerManager.C_CONDITION_OR_EFFECT_TYPES.indexOfKey(type));
		idle();
	}

	static void draftMenu(RunningGamesFragment drafts, int item) {
		// Row 0 is tapped on every call, so the helper always acts on the first draft; item
		// chooses the entry of the alert dialog that the tap opens.
		drafts.getListView().performItemClick(null, 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		idle();
	}

	@Test
	public void newMapWithTriggerSavedReopenedAndPlayed() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The package signatures are set before the splash screen is built, so any code that reads
		// the app signature finds one.
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		// logged in (the account's login is behind the server's signature check)
		server.accounts.login("Tester", "pw", true);
		// The account's gid is stored under PREF_LOGGED_ID before the splash runs, so it is there
		// when the splash reads it.
		Prefs.setString(c, AccountDataHandler.PREF_LOGGED_ID, String.valueOf(server.accounts.byName("Tester").gid));
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Each activity is built from the intent the one before it started, and next() waits for
		// that intent.
		Activity menu = Robolectric.buildActivity(MainMenu.class, next(splash)).setup().get();
		menu.findViewById(R.id.btDocs).performClick();
		Activity docs = Robolectric.buildActivity(DocsSub.class, next(menu)).setup().get();
		docs.findViewById(R.id.btMapEdit).performClick();
		ActivityController<RunningGamesActivity> draftsCtl = Robolectric.buildActivity(RunningGamesActivity.class, next(docs)).setup();
		RunningGamesActivity drafts = draftsCtl.get();
		RunningGamesFragment draftList = (RunningGamesFragment) drafts.getSupportFragmentManager().findFragmentById(R.id.running_games_list);

		// a new 8x10 map with two players
		drafts.findViewById(R.id.btCreateDraft).performClick();
		idle();
		View v = drafts.getFragmentManager().findFragmentByTag("tag").getView();
		((EditText) v.findViewById(R.id.edMapName)).setText("Two Fronts");
		((EditText) v.findViewById(R.id.edSizeRow)).setText("8");
		((EditText) v.findViewById(R.id.edSizeColumn)).setText("10");
		v.findViewById(R.id.btCreate).performClick();
		GameForm gf = open(next(drafts));
		assertTrue(gf.isMapEditMode());
		assertEquals(10, gf.game.mWorldMap.mapSizeColumns);

		// terrain stamp (water), then a unit of each player
		choose(gf, "addButtonChooseTerrain", -1, 1);
		// The selected terrain's id is read from GameForm's static selection and used as the
		// expected value in every water check below.
		int tile = GameForm.modifyTerrainModeSelectedTerrainDefinition.id;
		tapTile(gf, 2, 3);
		assertEquals(Integer.valueOf(tile), terrain(gf, 2, 3));
		choose(gf, "addButtonChooseUnit", 0, 0);
		tapTile(gf, 1, 1);
		choose(gf, "addButtonChooseUnit", 1, 0);
		tapTile(gf, 6, 8);
		Player p1 = gf.game.players[0], p2 = gf.game.players[1];
		assertSame(p1, gf.game.mWorldMap.getTileUnit(1, 1).getPlayer());
		assertSame(p2, gf.game.mWorldMap.getTileUnit(6, 8).getPlayer());
		// autotiling: the grass beside the water became coast facing it
		assertEquals(Integer.valueOf(5), terrain(gf, 1, 3));
		assertEquals(Integer.valueOf(4), terrain(gf, 2, 2));
		// erase a unit, undo it
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_ERASE_UNIT");
		tapTile(gf, 6, 8);
		assertNull(gf.game.mWorldMap.getTileUnit(6, 8));
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_UNDO");
		assertEquals(p2.name, gf.game.mWorldMap.getTileUnit(6, 8).getPlayer().name);
		// pick the unit of player 1 back as the stamp
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_PICK");
		tapTile(gf, 1, 1);
		// Picking copies the tapped unit's player into the static stamp selection and switches the
		// tool back to STAMP.
		assertSame(p1, GameForm.modifyUnitsModeSelectedPlayer);
		assertEquals(GameForm.EModifyMapTool.STAMP, gf.modifyMapTool);
		// fill the grass with water (the coast tiles, not grass, are left unfilled and joined anew: grass islands), undo it
		choose(gf, "addButtonChooseTerrain", -1, 1);
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_FILL");
		// The fill starts at 7/0 and is checked at 0/9, the far corner, to show that it spread
		// across the connected tiles.
		tapTile(gf, 7, 0);
		assertEquals(Integer.valueOf(tile), terrain(gf, 0, 9));
		assertEquals(Integer.valueOf(1), terrain(gf, 1, 3));
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_UNDO");
		assertEquals(Integer.valueOf(1), terrain(gf, 0, 9));
		// scroll lock: a drag along row 7 stamps water instead of scrolling
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_STAMP");
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK");
		gf.gameFormHud.cameraCenterOnTile(7, 1);
		for (int i = 0; i < 20; i++) gf.getEngine().tick(0.1f);
		Camera cam = gf.getEngine().getCamera();
		// One down, two moves and one up along columns 0 to 3 of row 7, 50 ms apart in event time.
		for (int col = 0; col <= 3; col++) {
			float[] xy = cam.getSurfaceCoordinatesFromSceneCoordinates(Ui.toSceneTileCenter(col), Ui.toSceneTileCenter(7));
			gf.getEngine().onTouch(null, MotionEvent.obtain(0, col * 50, col == 0 ? MotionEvent.ACTION_DOWN : col == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[0], xy[1], 0));
		}
		// Column 2 is touched only by a move event, so this shows the drag stamps tiles rather
		// than scrolling.
		assertEquals(Integer.valueOf(tile), terrain(gf, 7, 2));
		// A second press turns scroll lock off before the next tool is used.
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK");
		// fill the lake with grass: the coast around it is grass again; undo it
		choose(gf, "addButtonChooseTerrain", -1, 0);
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_FILL");
		tapTile(gf, 2, 3);
		assertEquals(Integer.valueOf(1), terrain(gf, 1, 3));
		assertEquals(Integer.valueOf(1), terrain(gf, 2, 2));
		// The lake fill is undone, so the water at 2/3 is still there for the check after the map
		// is reopened.
		gf.gameFormHud.buttonPressed("TEXTURE_HUD_MAPEDIT_UNDO");

		// map setup: a third player, launched, then a unit of his
		menu(gf, R.id.btMapSetup);
		View ms = ((MapEditMapSetupFragment) gf.getFragmentManager().findFragmentByTag("tag")).getView();
		((com.library.zts.ZTSMultiToggleButton) ms.findViewById(R.id.btPlayerCnt)).toState(2);
		idle();
		ms.findViewById(R.id.btLaunch).performClick();
		idle();
		choose(gf, "addButtonChooseUnit", 2, 0);
		tapTile(gf, 0, 9);

		// the triggers editor: "Reinforcements", at player 1's second turn a unit of his on a tile picked on the map
		menu(gf, R.id.btTriggerEditor);
		// The trigger editor runs as a separate activity, built from the intent GameForm started.
		MapEditActivity mea = Robolectric.buildActivity(MapEditActivity.class, next(gf)).setup().get();
		View tv = mea.getSupportFragmentManager().getFragments().get(0).getView();
		tv.findViewById(R.id.btTriggerAdd).performClick();
		VisualPack.ArtDialog ad = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		((EditText) ad.llInject.getChildAt(0)).setText("Reinforcements");
		ad.btOK.performClick();
		ListView triggers = tv.findViewById(R.id.lvTriggers), condEffs = tv.findViewById(R.id.lvCondEffects);
		// Trigger 0 is selected first, so the condition buttons and lists below act on it.
		triggers.performItemClick(null, 0, 0);
		tv.findViewById(R.id.btConditionAdd).performClick();
		// Each entry is added, then selected by its position before its type is set; the second
		// entry becomes the create-object effect.
		condEffs.performItemClick(null, 0, 0);
		setType(tv, TriggerManager.TRIGGER_COND_PLAYER_TURN_NR_STARTED);
		((EditText) tv.findViewById(R.id.edPlayer1)).setText("1");
		((EditText) tv.findViewById(R.id.edNr1)).setText("2");
		tv.findViewById(R.id.btConditionAdd).performClick();
		condEffs.performItemClick(null, 1, 1);
		setType(tv, TriggerManager.TRIGGER_EFF_CREATE_OBJ);
		((EditText) tv.findViewById(R.id.edPlayer1)).setText("1");
		tv.findViewById(R.id.spObjType).performClick();
		idle();
		((BuildableListFragment) mea.getFragmentManager().findFragmentByTag("tag")).getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Picking the area finishes the editor activity so the tile can be tapped on the map; the
		// editor then comes back as a newly started activity.
		tv.findViewById(R.id.btAreaXY).performClick();
		assertTrue(mea.isFinishing());
		tapTile(gf, 3, 5);
		mea = Robolectric.buildActivity(MapEditActivity.class, next(gf)).setup().get();
		// The picked tile is read from the game's trigger data rather than from the editor's
		// views.
		TriggerManager.ConditionOrEffect eff = gf.game.modifiedMapIdent.triggers[0].getConditionsOrEffects()[1];
		assertEquals(3, eff.getAreaRow1());
		assertEquals(5, eff.getAreaCol1());
		// Kept so it can be compared with the unit the trigger creates during play.
		int unitType = eff.getUnitTypeID();
		mea.finish();

		// saved on quitting, listed, reopened in the editor as it was
		menu(gf, R.id.btQuit);
		((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
		assertTrue(gf.isFinishing());
		// Pausing and resuming the drafts activity is what makes its list show the draft saved on
		// quitting.
		draftsCtl.pause().resume();
		idle();
		assertEquals(1, draftList.getListAdapter().getCount());
		draftMenu(draftList, 0);
		GameForm reopened = open(next(drafts));
		assertTrue(reopened.isMapEditMode());
		assertNotNull(reopened.game.mWorldMap.getTileUnit(6, 8));
		assertEquals("Reinforcements", reopened.game.modifiedMapIdent.triggers[0].name);
		assertEquals(Integer.valueOf(tile), terrain(reopened, 2, 3));
		reopened.finish();

		// into the own maps and played: the trigger fires at player 1's second turn
		draftMenu(draftList, 2);
		GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, next(drafts)).setup().get();
		// the setup has the map setup's three players
		assertEquals(3, ((android.widget.LinearLayout) setup.findViewById(R.id.llPlayers)).getChildCount());
		setup.findViewById(R.id.btLaunch).performClick();
		GameForm play = open(next(setup));
		assertFalse(play.isMapEditMode());
		// Recorded so the wait below can tell when this player's turn has come round again.
		Player first = play.game.turnHandler.getCurrentPlayer();
		assertNull(play.game.mWorldMap.getTileUnit(3, 5));
		play.gameFormHud.buttonPressed("imgHUDNextTurn");
		// The first press can stop to show the unused units; in that case a second press ends the
		// turn.
		if (play.ui.hudButtonUnitNext.isVisible()) play.gameFormHud.buttonPressed("imgHUDNextTurn");
		// Ticks the engine for at most 300 rounds of 0.1 s engine time and 20 ms real time, until
		// the first player is in turn with a turn count of at least 2.
		for (int i = 0; i < 300 && !(play.game.turnHandler.getCurrentPlayer() == first && first.getPlayerIsInTurn() >= 2); i++) {
			idle();
			play.getEngine().tick(0.1f);
			Thread.sleep(20);
		}
		assertEquals(2, first.getPlayerIsInTurn());
		Unit reinforcement = play.game.mWorldMap.getTileUnit(3, 5);
		assertNotNull(reinforcement);
		assertEquals(unitType, reinforcement.type);
		assertSame(first, reinforcement.getPlayer());
	
		play.finish();

		// played once, with stars and an intro set in the map setup, it goes to the marketplace
		draftsCtl.pause().resume();
		idle();
		draftMenu(draftList, 0);
		GameForm editAgain = open(next(drafts));
		menu(editAgain, R.id.btMapSetup);
		View sv = ((MapEditMapSetupFragment) editAgain.getFragmentManager().findFragmentByTag("tag")).getView();
		((EditText) sv.findViewById(R.id.edIntro)).setText("Hold the coast.");
		sv.findViewById(R.id.btIntro).performClick();
		((EditText) sv.findViewById(R.id.edTurns2Star)).setText("12");
		((EditText) sv.findViewById(R.id.edTurns3Star)).setText("8");
		sv.findViewById(R.id.btLaunch).performClick();
		idle();
		menu(editAgain, R.id.btSendToMarket);
		((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
		// The send finishes in the background, so the server's market map is polled for up to 100
		// rounds of 50 ms.
		for (int i = 0; i < 100 && server.market.maps.isEmpty(); i++) {
			idle();
			Thread.sleep(50);
		}
		// The market stores maps by the edited map's key.
		assertTrue(server.market.maps.containsKey(editAgain.game.modifiedMapIdent.mapKey));
	}
}
