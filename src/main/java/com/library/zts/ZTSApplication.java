package com.library.zts;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * The Application class (the manifest's android:name). Keeps the application context so that
 * code without a Context at hand, background threads included, can reach it via getContext().
 * Starts WorkManager for the background refresh of network games.
 */
public class ZTSApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// No manifest merge brings WorkManager's own initializer, so the app starts it here
		// (RefreshGamesManager uses WorkManager.getInstance()); once per process.
		if (!WorkManager.isInitialized()) WorkManager.initialize(this, new Configuration.Builder().build());
	}

	/** The application context; set in onCreate, before any activity, service or worker runs. */
	public static Context getContext() {
		return context;
	}
}
