/*
 * Runs the app's launch under Robolectric. It gives the package a signature, builds the
 * SplashScreen activity and polls the main looper until that activity starts another one. It then
 * checks that the started activity is the main menu, that the game resources and maps loaded with
 * no pending load error, and that the menu built from that intent shows its campaign button. The
 * shared server is fetched once, before the test runs.
 */
package com.tellevan.ageofmodernwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.map.Maps;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.GameServer;

/** The start as Android does it: the launcher loads the game data and opens the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Set once per class in startServer, before any test method runs.
	 */
	static GameServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}


	@Test
	public void launcherLoadsDataAndOpensMainMenu() throws Exception {
		// Android installs only signed packages; the server judges the signature's hash.
		Context c = RuntimeEnvironment.getApplication();
		// Set before the splash screen is built, so the launch code already sees this signature
		// when it starts.
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next = null;
		// Polls up to 600 times with a 100 ms sleep each, about 60 s in all. Each round runs
		// whatever work has been posted to the main looper, and the loop stops as soon as an
		// activity start is recorded.
		for (int i = 0; i < 600 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent it returns, so the intent is kept in next
			// and not read a second time.
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		assertNotNull("main menu opened", next);
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		assertTrue(GameForm.isResourcesLoadSequenceFinished);
		assertFalse(MainMenu.hasLoadExceptionToThrow());
		assertFalse(Maps.maps.size() == 0);
		// The menu is built from the intent the splash screen sent, so it gets the same extras a
		// real start would.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		assertNotNull(menu.findViewById(R.id.btCampaign));
	}
}
