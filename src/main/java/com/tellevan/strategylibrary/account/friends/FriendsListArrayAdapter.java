/*
 * Shows each friend entry as one text row "name  (#id)". getView inflates the platform's one-line
 * list layout itself whenever no recycled row is passed in.
 */
package com.tellevan.strategylibrary.account.friends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.library.zts.ZTSApplication;

import java.util.ArrayList;

/**
 * Rows of the friends list: the player's name and global id, one line each.
 */
public class FriendsListArrayAdapter extends ArrayAdapter<FriendsListFragment.ArrayItem> {

	public FriendsListArrayAdapter(int layout, int textViewResourceId, ArrayList<FriendsListFragment.ArrayItem> items) {
		super(ZTSApplication.getContext(), layout, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the layout, so it is inflated only when the list has none to
		// reuse.
		if (convertView == null)
			convertView = LayoutInflater.from(ZTSApplication.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		// Each item must carry a non-null friend. A null name prints as "null". For example, name
		// Rex with id 42 shows "Rex  (#42)".
		NetFriend f = getItem(position).friend;
		((TextView) convertView.findViewById(android.R.id.text1)).setText(f.playerName + "  (#" + f.playerGlobalID + ")");
		return convertView;
	}
}
