/*
 * Puts a GameSetupFragment into the fragment container on first creation, with a copy of the
 * launch intent's extras as its arguments, and keeps the menu music playing while the screen is in
 * front.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Hosts GameSetupFragment on phones (single pane); its extras ("map_name", "map_s_col",
 * "map_s_row", "list_type" or "ld_game") become the fragment's arguments.
 */
public class GameSetupActivity extends FragmentActivityLocalized {
	/**
	 * When true at onPause, the menu music keeps playing; onResume resets it, so one setting
	 * covers one pause only.
	 */
	boolean continueMusic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_container);
		// After a recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			// Without extras an empty bundle is passed, so the fragment never gets null arguments
			// from here.
			Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
			GameSetupFragment fragment = new GameSetupFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!continueMusic) MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		continueMusic = false;
		MusicManager.start(this, MusicManager.MUSIC_MENU);
	}
}
