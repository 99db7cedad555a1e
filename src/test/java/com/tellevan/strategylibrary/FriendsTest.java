/*
 * Walks through the friends flow using the Social helpers. It logs in as Me, registers Bob, and
 * records a relation from Bob's side on the server, then opens the friends list from the docs
 * screen. The ask list holds Bob. In his profile, the ban button opens a question: choosing cancel
 * makes him a friend on the server. Later, choosing the neutral button moves him from the friends
 * list to the ban list.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.account.friends.FriendsListActivity;
import com.tellevan.strategylibrary.core.Lang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends: the list from the docs menu, a player's profile, befriending and banning. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends Social {

	@Test
	public void befriendAndBanFromTheList() throws Exception {
		server();
		login("Me");
		register("Bob");
		server.accounts.relation(server.accounts.byName("Bob"), "Me", false, true);
		MainMenu menu = start();
		click(menu, R.id.btDocs);
		Activity docs = next(menu, 5000);
		click(docs, R.id.btFriends);
		Activity friends = next(docs, 5000);
		assertTrue(friends instanceof FriendsListActivity);
		ListView list = friends.findViewById(android.R.id.list);
		click(friends, R.id.btAsk);
		// The adapter is filled only after the server replies, so the row count is polled with
		// waitFor instead of being read at once.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Dialog profile = dialog(null);
		assertEquals("Bob", ((TextView) profile.findViewById(R.id.txPlayerName)).getText().toString());
		profile.findViewById(R.id.btFriendBan).performClick();
		Dialog ask = dialog(profile);
		((VisualPack.ArtDialog) ask).btCancel.performClick();
		waitFor(() -> server.accounts.isFriend(server.accounts.byName("Me"), server.accounts.byName("Bob")), 10000);
		VisualPack.ArtDialog done = (VisualPack.ArtDialog) dialog(ask);
		assertEquals(Lang.getString(R.string.friends_friend_updated), done.txtMsg.getText().toString());
		done.btOK.performClick();
		click(friends, R.id.btFriends);
		waitFor(() -> list.getAdapter().getCount() == 1 && row(list).startsWith("Bob"), 10000);
		assertTrue(row(list), row(list).startsWith("Bob"));
		// banning him takes him off the friends list and puts him on the ban list
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Dialog profile2 = dialog(done);
		profile2.findViewById(R.id.btFriendBan).performClick();
		((VisualPack.ArtDialog) dialog(profile2)).btNeutral.performClick();
		waitFor(() -> list.getAdapter().getCount() == 0, 10000);
		assertEquals(0, list.getAdapter().getCount());
		click(friends, R.id.btBan);
		waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		assertTrue(row(list).startsWith("Bob"));
	}

	/**
	 * Reads the text1 of the first row, which starts with the player's name. Callers read it only
	 * once the row count has been checked.
	 */
	static String row(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString();
	}
}
