package com.tellevan.strategylibrary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.tellevan.ageofmodernwars.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.server.GameServer;

/** Drives the program as a user would: from the launcher to the main menu, then by clicks. */
public class Drive {
	public static GameServer server;
	static HashMap<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public static void startServer() throws Exception {
		server = GameServer.shared();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** From the menu: Play, running games, create, the lake map, setup, launch; the game screen. */
	public static GameForm startGame(MainMenu menu) throws Exception {
		menu.findViewById(R.id.btPlay).performClick();
		Activity running = click(menu, R.id.btRunning);
		Activity maps = click(running, R.id.btCreateFixGame);
		android.widget.ListView list = maps.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(((com.tellevan.strategylibrary.map.MapIdentLazy) list.getAdapter().getItem(i)).mapKey).contains("skirmish_lake"))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Activity setup = next(maps, 100);
		GameForm f = (GameForm) click(setup, R.id.btLaunch);
		SinglePlayerGameTest.loaded(f);
		return f;
	}

	/** Engine updates for this many seconds of play. */
	public static void run(GameForm f, float seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			f.getEngine().tick(0.1f);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void touch(GameForm f, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		f.getEngine().onTouch(null, android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		f.getEngine().onTouch(null, android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		run(f, 0.5f);
	}

	/** Taps the centre of a map tile. */
	public static void tapTile(GameForm f, int row, int col) {
		float[] p = f.mCamera.getSurfaceCoordinatesFromSceneCoordinates(Ui.toSceneTileCenter(col), Ui.toSceneTileCenter(row));
		touch(f, p[0], p[1]);
	}

	/** Taps a HUD button. */
	public static void tapHud(GameForm f, com.tellevan.strategylibrary.gui.HudButton b) {
		touch(f, (b.getX() + b.getWidth() / 2) / f.mCamera.getWidthRaw() * f.mCamera.getSurfaceWidth(), (b.getY() + b.getHeight() / 2) / f.mCamera.getHeightRaw() * f.mCamera.getSurfaceHeight());
	}

	/** The messages of the art dialogs shown so far. */
	public static java.util.List<String> shownTexts() {
		java.util.List<String> l = new java.util.ArrayList<>();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof VisualPack.ArtDialog) l.add(((VisualPack.ArtDialog) d).txtMsg.getText().toString());
		return l;
	}

	/** The launcher, then the main menu it opens. */
	public static MainMenu mainMenu() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		return (MainMenu) next(splash, 600);
	}

	/** Clicks the view and opens the activity it started. */
	public static Activity click(Activity a, int id) throws Exception {
		View v = a.findViewById(id);
		assertNotNull("view " + id, v);
		v.performClick();
		return next(a, 100);
	}

	static Activity next(Activity a, int tries) throws Exception {
		Intent[] next = {null};
		for (int i = 0; i < tries && next[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next[0] = shadowOf(a).getNextStartedActivity();
			if (next[0] == null) Thread.sleep(100);
		}
		assertNotNull("an activity opened", next[0]);
		Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next[0]).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** Leaves the screen and comes back to it (as after a screen opened from it closes). */
	public static void comeBack(Activity a) {
		controllers.get(a).pause().resume();
	}
}
