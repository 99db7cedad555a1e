/*
 * Shows the account screen, adding one AccountFragment on first creation, and pauses the menu
 * music in the background, restarting it on resume.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Hosts AccountFragment (the account screen) and keeps the menu music playing around it.
 */
public class AccountActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_container);
		// A recreated activity gets its fragment back from the fragment manager, so adding here
		// again would stack a second copy.
		if (savedInstanceState == null) {
			AccountFragment fragment = new AccountFragment();
			fragment.setArguments(new Bundle());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MusicManager.start(this, 0);
	}
}
