package com.tellevan.ageofmodernwars;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.tellevan.strategylibrary.CampaignSub;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.GameSetupActivity;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.PredefMapsActivity;
import com.tellevan.strategylibrary.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;


/** Test steps through the program's screens as a user goes: start, main menu, campaign, map, setup, game. */
class GameScreens {

	/** The screen the activity opened next (waits for background work such as the data load). */
	static Intent next(Activity a) throws Exception {
		Intent next = null;
		for (int i = 0; i < 600 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
			if (next == null) Thread.sleep(100);
		}
		assertNotNull("next screen opened from " + a.getClass().getSimpleName(), next);
		return next;
	}

	/** SplashScreen to the main menu, as Android starts a signed install. */
	static MainMenu startToMainMenu() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		return Robolectric.buildActivity(MainMenu.class, next(splash)).setup().get();
	}

	/** Main menu: Play, then Campaign. */
	static CampaignSub openCampaign(MainMenu menu) throws Exception {
		menu.findViewById(R.id.btPlay).performClick();
		menu.findViewById(R.id.btCampaign).performClick();
		return Robolectric.buildActivity(CampaignSub.class, next(menu)).setup().get();
	}

	/** Campaign screen: the list's button, its first map, the setup's launch, then the game screen loaded. */
	static GameForm playCampaignMap(CampaignSub camp, int listButton) throws Exception {
		camp.findViewById(listButton).performClick();
		PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, next(camp)).setup().get();
		ListView lv = ((ListFragment) maps.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView();
		shadowOf(Looper.getMainLooper()).idle();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, next(maps)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		setup.findViewById(R.id.btLaunch).performClick();
		final GameForm gf = Robolectric.buildActivity(GameForm.class, next(setup)).setup().get();
		runUntil(new Callable<Boolean>() {
			public Boolean call() { return gf.game != null && gf.game.turnHandler != null && gf.game.turnHandler.currentPlayer != null && !gf.isLoadingGameArea; }
		});
		return gf;
	}

	/** Runs the UI thread and the engine (0.1 s a tick) until the condition holds; false after 60 s. */
	static boolean runUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			GameForm.staticEngine.tick(0.1f);
			if (done.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}
}
