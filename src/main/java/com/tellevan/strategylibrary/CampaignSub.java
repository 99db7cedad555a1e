package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.menu.CamapaignHandler;

/**
 * Campaign screen: one button per campaign map list, wired by CamapaignHandler (opens the list,
 * lock dialog, completion mark). Buttons of lists the maps file does not name stay disabled.
 */
public class CampaignSub extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Laid out and wired on every resume, so the lock and completion marks follow a map played
		// meanwhile (a list unlocked since loses the grey text of its lock).
		setContentView(R.layout.campaign_sub);
		CamapaignHandler.initMapListButtons(findViewById(R.id.campaign_sub), this);
		MusicManager.start(this, MusicManager.MUSIC_MENU);
	}
}
