/*
 * Prepares process-wide static state on the UI thread, then hands the slow resource load to a
 * worker thread. The load reports progress through the two listener methods, which post the text
 * back to the UI thread. When loading ends, a posted step starts the menu.
 */
package com.tellevan.ageofmodernwars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.tellevan.strategylibrary.Application;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ZTSConstantsFiller;

import org.andengine.engine.Engine;

/**
 * The launcher (Defines.splashScreenClass): sets the game's units, creates the shared engine, runs
 * GameForm's resource load sequence off the UI thread showing its progress texts, then opens the
 * main menu, passing its own extras on (the "your turn" notification sends "isnetworkmode").
 */
public class SplashScreen extends Activity implements GameForm.OnLoadProgressListener {
	TextView txtProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		txtProgress = (TextView) findViewById(R.id.txtProgress);
		Defines.appStartPointEvent(this);
		ZTSConstantsFiller.init();
		Game.units = new Units();
		// The engine is static and built once per process, so a later launch of this screen reuses
		// it.
		if (GameForm.staticEngine == null) {
			GameForm.staticEngine = new Engine(GameForm.getEngineOptions(this));
		}
		Application.getPreferredAppVersionInBackgroundIfNeeded(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A second launch in the same process skips the load and goes straight to the
				// menu.
				if (!GameForm.isResourcesLoadSequenceFinished) {
					GameForm.resourcesLoadSequence(SplashScreen.this, SplashScreen.this);
				}
				// Starting an activity belongs on the UI thread, so it is posted there once the
				// load returns.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openMainMenu();
					}
				});
			}
		}).start();
	}

	void openMainMenu() {
		Intent i = new Intent(this, MainMenu.class);
		if (getIntent().getExtras() != null) {
			i.putExtras(getIntent().getExtras());
		}
		startActivity(i);
		// Finishing keeps Back in the menu from returning to this screen.
		finish();
	}

	@Override
	public void onLoadProgress(final int resID) {
		onLoadProgress(getString(resID));
	}

	@Override
	public void onLoadProgress(final String str) {
		// The load sequence calls this from the worker thread, and views may only be changed on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				txtProgress.setText(str);
			}
		});
	}
}
