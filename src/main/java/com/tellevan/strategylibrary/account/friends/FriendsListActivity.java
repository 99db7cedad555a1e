package com.tellevan.strategylibrary.account.friends;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.player.PlayerProfileFragment;

/**
 * Hosts FriendsListFragment (friends, requests or banned players, per FriendsListFragment.listType);
 * tapping a player shows the player's profile, whose button offers the friend, remove and ban actions.
 */
public class FriendsListActivity extends FragmentActivityLocalized implements FriendsListFragment.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_container);
		// Added only on first creation; after a recreation the fragment manager restores it.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new FriendsListFragment()).commit();
	}

	@Override
	public void onItemSelected(FriendsListFragment.ArrayItem item, WorldMap.Tile[][] mp) {
		PlayerProfileFragment.showMe(this, item.friend.playerName, null);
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
