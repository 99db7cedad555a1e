package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Hosts NetworkGamesSelectorFragment: picks which multiplayer game list to open and shows the
 * global chat.
 */
public class NetworkGamesSelector extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_container);
		// Added only on first creation; after a recreation the fragment manager restores it.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new NetworkGamesSelectorFragment()).commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MusicManager.start(this, MusicManager.MUSIC_MENU);
	}
}
