package com.tellevan.strategylibrary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.gson.JsonParser;
import com.library.zts.Prefs;
import com.tellevan.ageofmodernwars.SplashScreen;
import com.tellevan.strategylibrary.map.MapIdentLazy;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.server.Codec;
import standin.server.GameServer;

/** What the social tests share: the stand-in server, a logged player, the start and the waits. */
public class Social {
	public static GameServer server;

	/** The JSON inside a stand-in reply (a ResponsePack with zipped resultData). */
	public static String unzipped(String reply) throws Exception {
		return Codec.unzip(JsonParser.parseString(reply).getAsJsonObject().get("resultData").getAsString());
	}

	/** The stand-in where the app looks for it. */
	public static GameServer server() throws Exception {
		if (server == null) {
			server = GameServer.shared();
		}
		return server;
	}

	/** Ends the stand-in, so the next test meets a new one with nothing kept. */
	@After
	public void stopServer() {
		if (server != null) server.stop();
		server = null;
	}

	/** Registers the name on the server and logs it in as the account screen does; returns its id. */
	public static String login(String name) throws Exception {
		String id = register(name);
		Context c = RuntimeEnvironment.getApplication();
		Prefs.setString(c, AccountDataHandler.PREF_LOGGED_ID, id);
		Prefs.setString(c, AccountDataHandler.PREF_LOGGED_NAME, name);
		return id;
	}

	public static String register(String name) throws Exception {
		String r = server().accounts.login(name, "pw", server.accounts.byName(name) == null);
		return r.replaceAll(".*\"resultData\":\"(\\d+)\".*", "$1");
	}

	/** The launcher as Android starts it, up to the main menu. */
	public static MainMenu start() throws Exception {
		server();
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		// on a device androidx.startup's provider initializes WorkManager before the app starts
		if (!WorkManager.isInitialized()) WorkManager.initialize(c, new Configuration.Builder().build());
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		MainMenu menu = (MainMenu) next(splash, 60000);
		// the server refuses the signature hash, which files a crash report; the next start offers to send it
		Dialog crash = ShadowDialog.getLatestDialog();
		if (crash != null && crash.isShowing()) crash.cancel();
		return menu;
	}

	/** From the launcher: Play, running games, create, the lake map, setup, launch: the game screen. */
	public static GameForm startLakeGame() throws Exception {
		MainMenu menu = start();
		click(menu, R.id.btPlay);
		click(menu, R.id.btRunning);
		Activity running = next(menu, 5000);
		click(running, R.id.btCreateFixGame);
		Activity maps = next(running, 5000);
		ListView list = maps.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MapIdentLazy) list.getAdapter().getItem(i)).mapKey.contains("skirmish_lake"))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Activity setup = next(maps, 5000);
		click(setup, R.id.btLaunch);
		GameForm game = (GameForm) next(setup, 10000);
		for (int i = 0; i < 50; i++) game.getEngine().tick(0.1f);
		return game;
	}

	/** Runs the main looper until the condition holds (the HTTP replies come on other threads). */
	public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one starts next, created as Android would. */
	public static Activity next(Activity from, long ms) throws InterruptedException {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null, ms);
		assertNotNull("an activity was started", i[0]);
		try {
			return Robolectric.buildActivity(Class.forName(i[0].getComponent().getClassName()).asSubclass(Activity.class), i[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Clicks the view with the id in the activity and runs the looper. */
	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("view " + id, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog that was shown last, once it shows. */
	public static Dialog dialog(Dialog before) throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10000);
		return ShadowDialog.getLatestDialog();
	}
}
