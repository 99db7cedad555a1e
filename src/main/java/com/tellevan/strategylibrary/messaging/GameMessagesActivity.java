/*
 * Hosts the message-log dialog. It copies the mode and signal tile from the launching intent into
 * the fragment's static fields and finishes once that fragment detaches. It shows the fragment
 * only on first creation, because a recreated activity gets the fragment back from the fragment
 * manager.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

public class GameMessagesActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_messages_activity);

		Bundle e = getIntent().getExtras();
		// Without extras, the static fields keep whatever values they already had; row and column
		// default to 0 when their keys are absent.
		if (e != null) {
			GameMessagesFragment.viewMode = (GameMessagesFragment.EMode) e.getSerializable(GameMessagesFragment.EXTRA_MODE);
			GameMessagesFragment.signalToRow = e.getInt(GameMessagesFragment.EXTRA_ROW, 0);
			GameMessagesFragment.signalToCol = e.getInt(GameMessagesFragment.EXTRA_COL, 0);
		}
		// The message log is a dialog over the game; when it closes, the game shows again.
		getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDetached(FragmentManager fm, Fragment f) {
				finish();
			}
		}, false);
		if (savedInstanceState == null) new GameMessagesFragment().show(getFragmentManager(), "messages");

	}
}
