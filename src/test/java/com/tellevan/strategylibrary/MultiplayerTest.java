package com.tellevan.strategylibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.core.Lang;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.ageofmodernwars.SplashScreen;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.GameServer;

/** Multiplayer against the server stand-in: two clients, one network game. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
	static GameServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}

	@Before
	public void newProcess() {
		MainMenu.screenReceiver = null;
		// What androidx.startup does on an installed app.
		if (!WorkManager.isInitialized())
			WorkManager.initialize(ctx(), new Configuration.Builder().build());
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 50; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper until the background work has ended (HTTP tasks on AsyncTask's pool, the turn threads), at most 20 s. */
	static void settle() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		idle(300);
		for (int n = 0; n < 400 && (pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle() || SinglePlayerGameTest.turnThreadAlive()); n++) idle(50);
	}

	/** The launcher as Android starts it (from the home screen or a notification), up to the main menu. */
	static MainMenu start(Intent launch) throws Exception {
		Context c = ctx();
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
		Intent next = null;
		for (int i = 0; i < 600 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = started(MainMenu.class);
		}
		return Robolectric.buildActivity(MainMenu.class, next).setup().get();
	}

	static final Map<String, Map<String, ?>> devices = new HashMap<>();
	static String device;

	/** Switches to another device: its own preferences (login, saved games) and LocalSaveManager. */
	static void asClient(String name, String gid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx());
		if (device != null) devices.put(device, new HashMap<>(sp.getAll()));
		else devices.put("", new HashMap<>(sp.getAll()));
		Map<String, ?> m = devices.containsKey(name) ? devices.get(name) : devices.get("");
		SharedPreferences.Editor e = sp.edit().clear();
		for (Map.Entry<String, ?> en : m.entrySet()) {
			Object v = en.getValue();
			if (v instanceof String) e.putString(en.getKey(), (String) v);
			else if (v instanceof Boolean) e.putBoolean(en.getKey(), (Boolean) v);
			else if (v instanceof Integer) e.putInt(en.getKey(), (Integer) v);
			else if (v instanceof Long) e.putLong(en.getKey(), (Long) v);
			else if (v instanceof Float) e.putFloat(en.getKey(), (Float) v);
		}
		e.putString(AccountDataHandler.PREF_LOGGED_ID, gid).putString(AccountDataHandler.PREF_LOGGED_NAME, name).commit();
		device = name;
		LocalSaveManager.ls = null;
		Game.cacheLoggedUser(ctx());
	}

	/**
	 * The upload past the server's hash check: the stand-in's store takes what the client sends
	 * (its saved game, status, next player, known version); the client then does what
	 * LocalSaveManager.netSendGameToServer does with the reply (keeps the new version, clears the pending upload).
	 */
	static String uploadBehindCheck(String gameId) throws Exception {
		LocalSaveManager ls = LocalSaveManager.getLs(ctx());
		LocalSaveManager.GameListData d = ls.getGameListData(gameId);
		Method getSave = LocalSaveManager.class.getDeclaredMethod("getSave", String.class, boolean.class);
		getSave.setAccessible(true);
		String r = server.games.saveGame(gameId, AccountDataHandler.getLoggedPlayerGlobalID(), ls.getGameStatusNetFormat(d.gameStatus),
				d.currentPlayerGlobalID, d.uploadVersion, 0, (String) getSave.invoke(ls, LocalSaveManager.getGameNameInPref(gameId), true));
		if (r.startsWith("OK-")) d.uploadVersion = Integer.parseInt(r.substring(3));
		if (r.startsWith("OK-") || r.equals("VERSION_DIFF_DO_REFRESH"))
			LocalSaveManager.saveGameSyncedWithOptions(ctx(), LocalSaveManager.ESaveGameOptions.SYNC_STATUS, null, null, gameId, false, 0);
		return r;
	}

	/** The latest start of an activity of class c (earlier starts, e.g. of screens closed since, are passed over). */
	static Intent started(Class<?> c) {
		Intent found = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) found = i;
		return found;
	}

	static <T extends Activity> T open(Class<T> c) {
		Intent i = started(c);
		assertNotNull(c.getSimpleName() + " started", i);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Opens the game screen and runs it until the game is shown (or the screen closes itself). */
	static ActivityController<GameForm> play(Intent i) throws Exception {
		ActivityController<GameForm> gf = Robolectric.buildActivity(GameForm.class, i).setup();
		for (int n = 0; n < 300 && !gf.get().isFinishing() && !gf.get().hudContent.isVisible(); n++) {
			idle(100);
			gf.get().getEngine().tick(0.1f);
		}
		return gf;
	}

	static String alice, bob;
	static MainMenu menu;

	/**
	 * Alice creates a network game on her phone (one human seat, one network seat), bob's phone lists,
	 * downloads and joins it; both uploads pass the server's hash check from behind it. The game's id.
	 */
	static String createAndJoin() throws Exception {
		if (alice == null) {
			server.accounts.login("alice", "pw", true);
			server.accounts.login("bob", "pw", true);
			alice = String.valueOf(server.accounts.byName("alice").gid);
			bob = String.valueOf(server.accounts.byName("bob").gid);
		}
		devices.clear();
		device = null;
		menu = start(null);
		asClient("alice", alice);
		menu.findViewById(R.id.btMulti).performClick();
		RunningGamesActivity running = open(RunningGamesActivity.class);
		// create: the map list, the lake, a seat for an online player, launch: the server's CREATE precheck refuses the hash
		running.findViewById(R.id.btCreate).performClick();
		PredefMapsActivity maps = open(PredefMapsActivity.class);
		android.widget.ListView ml = maps.findViewById(android.R.id.list);
		ml.performItemClick(ml.getAdapter().getView(0, null, ml), 0, 0);
		GameSetupActivity newGame = open(GameSetupActivity.class);
		((android.widget.Spinner) ((android.view.ViewGroup) newGame.findViewById(R.id.llPlayers)).getChildAt(1).findViewById(R.id.btPlayerType)).setSelection(3);
		newGame.findViewById(R.id.btLaunch).performClick();
		settle();
		assertEquals(Lang.getString(R.string.game_save_check_HCHECK_ERROR), ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).txtMsg.getText().toString());
		// behind it: what the launch starts on the precheck's OK
		GameSetupFragment f = (GameSetupFragment) newGame.getSupportFragmentManager().getFragments().get(0);
		Method read = GameSetupFragment.class.getDeclaredMethod("readParams"), startForm = GameSetupFragment.class.getDeclaredMethod("startGameForm", GameForm.MapCreateParam.class);
		read.setAccessible(true);
		startForm.setAccessible(true);
		startForm.invoke(f, read.invoke(f));
		ActivityController<GameForm> created = play(started(GameForm.class));
		assertTrue(created.get().isFinishing());
		created.pause().stop().destroy();
		String id = created.get().game.globalGameID;
		LocalSaveManager.GameListData d = LocalSaveManager.getLs(ctx()).getGameListData(id);
		assertEquals(Game.EGameStatus.WAIT_JOINER, d.gameStatus);
		assertTrue("the refused upload stays pending", d.needSendToServer);
		assertEquals("OK-1", uploadBehindCheck(id));

		// bob's device lists the open games, downloads alice's and joins
		asClient("bob", bob);
		menu.findViewById(R.id.btMulti).performClick();
		running = open(RunningGamesActivity.class);
		running.findViewById(R.id.btJoinAGame).performClick();
		NetworkGamesSelector sel = open(NetworkGamesSelector.class);
		((android.widget.RadioButton) sel.findViewById(R.id.rbSelectOthersGames)).setChecked(true);
		sel.findViewById(R.id.btSearch).performClick();
		NetworkGamesActivity list = open(NetworkGamesActivity.class);
		settle();
		android.widget.ListView lv = list.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		GameSetupActivity setup = open(GameSetupActivity.class);
		setup.findViewById(R.id.btLaunch).performClick();
		settle();
		assertEquals(Lang.getString(R.string.game_save_check_HCHECK_ERROR), ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).txtMsg.getText().toString());
		// behind the server's JOIN check
		((GameSetupFragment) setup.getSupportFragmentManager().getFragments().get(0)).takeSeat(GameSetupFragment.gameToShow, bob, new AccountDataHandler());
		settle();
		assertEquals("OK-2", uploadBehindCheck(id));
		return id;
	}

	@Test
	public void twoClientsPlayATurnEach() throws Exception {
		String id = createAndJoin();
		asClient("alice", alice);
		menu.findViewById(R.id.btMulti).performClick();
		assertFalse(takeTurn("alice", id, "OK-3"));
		assertEquals(bob, server.games.games.get(id).currPlayer);

		// bob's phone with the game closed (its process gone): the periodic refresh job runs
		asClient("bob", bob);
		GameForm.isResourcesLoadSequenceFinished = false;
		RefreshGamesManager.stopWorkRun();
		RefreshGamesManager.startBgRefreshGames();
		ShadowNotificationManager nm = shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
		for (int n = 0; n < 100 && nm.getNotification(Defines.NOTIF_ID) == null; n++) idle(100);
		Notification notice = nm.getNotification(Defines.NOTIF_ID);
		assertEquals(Lang.getString(R.string.network_notif_your_turn), notice.extras.getString(Notification.EXTRA_TITLE));
		Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
		MainMenu bobs = start(tapped);
		assertTrue("bob's screen replays alice's turn from the action log", takeTurn("bob", id, "OK-4"));
		assertEquals(alice, server.games.games.get(id).currPlayer);

		// carol, whom the server makes an admin, lists every running game; her device asks for her rights as after a login
		server.accounts.login("carol", "pw", true);
		server.accounts.grants.put("carol", java.util.Set.of("ADMIN"));
		asClient("carol", String.valueOf(server.accounts.byName("carol").gid));
		Application.getPreferredAppVersionInBackgroundIfNeeded(true);
		settle();
		menu.findViewById(R.id.btMulti).performClick();
		open(RunningGamesActivity.class).findViewById(R.id.btJoinAGame).performClick();
		NetworkGamesSelector sel = open(NetworkGamesSelector.class);
		sel.findViewById(R.id.rbAdminSelectAll).performClick();
		sel.findViewById(R.id.btSearch).performClick();
		NetworkGamesActivity list = open(NetworkGamesActivity.class);
		settle();
		android.widget.Adapter listed = ((android.widget.ListView) list.findViewById(android.R.id.list)).getAdapter();
		java.util.List<String> ids = new java.util.ArrayList<>();
		for (int i = 0; i < listed.getCount(); i++) ids.add(((NetworkGamesFragment.ArrayItem) listed.getItem(i)).gameGlobalID);
		assertTrue(ids.toString(), ids.contains(id));
	}

	@Test
	public void refusedUploadStaysPendingAndAStaleOneYieldsToTheServer() throws Exception {
		String id = createAndJoin();
		// alice's phone still holds the game as she created it (version 1) and sends it once more
		asClient("alice", alice);
		LocalSaveManager.saveGameSyncedWithOptions(ctx(), LocalSaveManager.ESaveGameOptions.SYNC_STATUS, null, null, id, true, 0);
		// the screen turns on, the light refresh runs: the server refuses the upload's hash, the game stays
		// to be sent, nothing is taken over it
		ctx().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		settle();
		LocalSaveManager.GameListData d = LocalSaveManager.getLs(ctx()).getGameListData(id);
		assertTrue(d.needSendToServer);
		assertEquals(1, d.uploadVersion);
		// past the check the server refuses the stale version; the next refresh takes the server's game
		assertEquals("VERSION_DIFF_DO_REFRESH", uploadBehindCheck(id));
		assertEquals(2, server.games.games.get(id).version);
		RefreshGamesManager.stopWorkRun();
		RefreshGamesManager.startBgRefreshGames();
		for (int n = 0; n < 100 && LocalSaveManager.getLs(ctx()).getGameListData(id).gameStatus != Game.EGameStatus.WAIT_PLAYER_TURN; n++) idle(100);
		d = LocalSaveManager.getLs(ctx()).getGameListData(id);
		assertEquals(Game.EGameStatus.WAIT_PLAYER_TURN, d.gameStatus);
		assertEquals(2, d.uploadVersion);
		assertTrue("bob seated, alice's turn", Game.isLoggedPlayerTurn(d.currentPlayerGlobalID, d.gameStatus, d.currentPlayerController));
	}

	@Test
	public void actionLogIsReplayedInItsOrder() throws Exception {
		String id = createAndJoin();
		asClient("alice", alice);
		menu.findViewById(R.id.btMulti).performClick();
		java.util.List<Integer> gone = new java.util.ArrayList<>();
		// a neutral unit goes on alice's turn, polls pass (her screen posts what is logged), then her turn ends
		takeTurn("alice", id, "OK-3", gf -> {
			for (Unit u : new java.util.ArrayList<>(gf.game.playerNeutral.getUnitList()))
				if (gone.isEmpty()) {
					gone.add(u.getId());
					gf.game.mWorldMap.deleteUnit(u, null);
					try {
						idle(5000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
		});
		assertEquals(1, gone.size());
		com.google.gson.JsonObject log = new com.google.gson.Gson().fromJson(com.library.zts.ZTSPacket.Serializing.getStringUnzipped(
				new com.google.gson.Gson().fromJson(server.games.getActions(id, bob, 0, -1), com.google.gson.JsonObject.class).get("resultData").getAsString()), com.google.gson.JsonObject.class);
		StringBuilder order = new StringBuilder();
		for (com.google.gson.JsonElement a : log.getAsJsonArray("actionsZipped")) {
			com.google.gson.JsonObject o = new com.google.gson.Gson().fromJson(com.library.zts.ZTSPacket.Serializing.getStringUnzipped(a.getAsString()), com.google.gson.JsonObject.class);
			order.append(o.get("seq").getAsInt()).append(o.get("type").getAsString()).append(' ');
		}
		assertEquals("1DELETE_UNIT 2END_TURN ", order.toString());
		// bob's screen replays them in that order: the unit is gone when his turn begins
		asClient("bob", bob);
		menu.findViewById(R.id.btMulti).performClick();
		assertTrue(takeTurn("bob", id, "OK-4", gf -> {
			for (int u : gone) assertNull(gf.game.mWorldMap.getUnitByID(u, null));
		}));
	}

	/**
	 * On the player's device, from the main menu that opened the running network games, the game whose turn it is, next turn, upload.
	 * Returns whether the list kept the game to be replayed from the action log ("...your turn"): the screen
	 * then replays the other player's turn from the log before the player's own begins.
	 */
	static boolean takeTurn(String name, String id, String uploaded) throws Exception {
		return takeTurn(name, id, uploaded, gf -> {});
	}

	static boolean takeTurn(String name, String id, String uploaded, java.util.function.Consumer<GameForm> moves) throws Exception {
		RunningGamesActivity running = open(RunningGamesActivity.class);
		settle();
		LocalSaveManager.GameListData d = LocalSaveManager.getLs(ctx()).getGameListData(id);
		// a turn followed in the action log stays to be replayed from it: "...your turn"
		boolean replay = d.showAsItWereCurrentPlayerTurn;
		assertTrue(name + "'s turn", Game.isLoggedPlayerTurn(d.currentPlayerGlobalID, d.gameStatus, d.currentPlayerController) || replay);
		android.widget.ListView lv = running.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		GameSetupActivity setup = open(GameSetupActivity.class);
		setup.findViewById(R.id.btLaunch).performClick();
		Intent i = started(GameForm.class);
		ActivityController<GameForm> gf = play(i);
		for (int n = 0; n < 100 && !gf.get().game.isLoggedPlayerTurn(); n++) {
			idle(100);
			gf.get().getEngine().tick(0.1f);
		}
		assertTrue(gf.get().game.isLoggedPlayerTurn());
		moves.accept(gf.get());
		gf.get().gameFormHud.nextTurnButtonPressHandler(null, false);
		settle();
		gf.pause().stop().destroy();
		// the closed screen's action log loop ends before another device acts (it follows the logged player)
		for (int n = 0; n < 200 && gf.get().getActionListManager().isThreadRunning(); n++) idle(50);
		assertEquals(uploaded, uploadBehindCheck(id));
		return replay;
	}

}
