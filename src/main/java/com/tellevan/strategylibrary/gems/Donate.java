/*
 * Shows the donation layout. Its link button opens Defines.URL_DONATE_GP_LINK through ZTSPacket,
 * and its close button finishes the activity. Menu music is paused in onPause and started again in
 * onResume, so it is silent while the browser or another screen is in front.
 */
package com.tellevan.strategylibrary.gems;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Donation screen: a short text, a button that opens the donation page and a close button.
 */
public class Donate extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView: Android rejects window features once content has been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.donate);
		findViewById(R.id.btDonateLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl(Donate.this, Defines.URL_DONATE_GP_LINK);
			}
		});
		findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
