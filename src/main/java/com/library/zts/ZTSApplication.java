package com.library.zts;

import android.app.Application;
import android.content.Context;

/**
 * The Application class (the manifest's android:name). Keeps the application context so that
 * code without a Context at hand, background threads included, can reach it via getContext().
 */
public class ZTSApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/** The application context; set in onCreate, before any activity, service or worker runs. */
	public static Context getContext() {
		return context;
	}
}
