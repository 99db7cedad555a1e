package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Hosts InviteListFragment, the invites of the logged player and their rewards.
 */
public class InviteListActivity extends FragmentActivityLocalized implements InviteListFragment.Callbacks {

	public static void startInviteListActivity(Activity activity) {
		activity.startActivity(new Intent(activity, InviteListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_container);
		// Added only on first creation; after a recreation the fragment manager restores it.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new InviteListFragment()).commit();
	}

	@Override
	public void onItemSelected(InviteListFragment.ArrayItem item, WorldMap.Tile[][] mp) {
		// Each row acts through its own action button (invite, collect); a tap on the row itself
		// has nothing more to do.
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
