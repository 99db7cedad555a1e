/*
 * Sets up an inviter and a friend, credits the friend's joining to the inviter on the server side,
 * then goes from the main menu through the gem sources to the invite list and collects the
 * friend's prize. The gem count read before the walk is the baseline for the ten-gem check. The
 * list is polled until its adapter is set, and again until row 0 shows the collected state.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.core.Lang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invites: the list from the gem sources, and collecting the prize of a friend who joined. */
@RunWith(RobolectricTestRunner.class)
public class InvitesTest extends Social {

	@Test
	public void collectTheInviteOfAJoinedFriend() throws Exception {
		server();
		// The returned string, Base64-encoded, is the referral ID that the server credits to Amy
		// below.
		String me = login("Inviter");
		register("Amy");
		// Amy gave the referral ID when she joined (the server's side)
		server.accounts.creditReferral(Base64.encodeToString(me.getBytes(), Base64.DEFAULT), server.accounts.byName("Amy"));
		MainMenu menu = start();
		// Read before collecting, so the check after the click can expect exactly ten gems more.
		int gems = new AccountDataHandler().getAccountData().gemCount;
		click(menu, R.id.btGemSources);
		Activity sources = next(menu, 5000);
		click(sources, R.id.btInvites);
		Activity invites = next(sources, 5000);
		assertTrue(invites instanceof InviteListActivity);
		ListView list = invites.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null, 10000);
		// getView with no recycled view builds row 0 straight from the adapter, so its name and
		// button can be read without laying out the ListView.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Amy", ((TextView) row.findViewById(R.id.txName)).getText().toString());
		Button collect = row.findViewById(R.id.btAction);
		assertEquals(Lang.getString(R.string.inviterow_collect), collect.getText().toString());
		collect.performClick();
		VisualPack.ArtDialog done = (VisualPack.ArtDialog) dialog(null);
		// Gems are checked while the collect dialog is still open; its OK is pressed only
		// afterwards.
		assertEquals(gems + 10, new AccountDataHandler().getAccountData().gemCount);
		done.btOK.performClick();
		// the list reloads: the slot is done, and the next one offers the invite
		waitFor(() -> !list.getAdapter().getView(0, null, list).findViewById(R.id.btAction).isEnabled(), 10000);
		assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.btAction).isEnabled());
		assertEquals(Lang.getString(R.string.inviterow_invite), ((Button) list.getAdapter().getView(1, null, list).findViewById(R.id.btAction)).getText().toString());
	}
}
