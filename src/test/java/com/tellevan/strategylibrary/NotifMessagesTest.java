package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.messaging.NotifMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Queued notices (network game results, achievements) show one after the other on the main menu. */
@RunWith(RobolectricTestRunner.class)
public class NotifMessagesTest extends Social {

	@Test
	public void queuedNoticesShowInTurn() throws Exception {
		AccountDataHandler adh = new AccountDataHandler();
		// The fourth argument, 4, is checked as the second format argument of the won-with-bet
		// message below.
		adh.getAccountData().addNotifMessage(new NotifMessage(NotifMessage.ENotifMessageType.NETGAME_WON, "g1", "Lake duel", 4));
		adh.getAccountData().addNotifMessage(new NotifMessage(NotifMessage.ENotifMessageType.NETGAME_LOST, "g2", "Island war"));
		adh.saveAccountData();
		// The saved data must be in place before this call, because the menu shows notices as it
		// opens.
		start();
		// Passing null makes dialog() scan every shown dialog from the newest, skipping the crash
		// prompt.
		VisualPack.ArtDialog won = (VisualPack.ArtDialog) dialog(null);
		assertEquals(Tools.stringFormat(Lang.getString(R.string.msg_netgame_won_with_bet), "Lake duel", 4), won.txtMsg.getText().toString());
		won.btOK.performClick();
		// Passing the won dialog limits the search to dialogs shown after it, so the lost notice
		// is found only once OK has closed the first.
		VisualPack.ArtDialog lost = (VisualPack.ArtDialog) dialog(won);
		assertEquals(Tools.stringFormat(Lang.getString(R.string.msg_netgame_lose), "Island war"), lost.txtMsg.getText().toString());
		// The second notice is expected to show without an OK button.
		assertEquals(View.GONE, lost.btOK.getVisibility());
	}

	@Test
	public void gemSourceRemindersShowOneAtATimeWhenNoNoticeWaits() throws Exception {
		AccountDataHandler adh = new AccountDataHandler();
		// Five map records at one star each, with no notice queued, set up the state in which the
		// review reminder comes first.
		for (int i = 0; i < 5; i++) adh.getAccountData().accountMapData.put("m" + i, new AccountDataHandler.AccountMapData());
		for (AccountDataHandler.AccountMapData d : adh.getAccountData().accountMapData.values()) d.stars = 1;
		adh.saveAccountData();
		start();
		VisualPack.ArtDialog review = (VisualPack.ArtDialog) dialog(null);
		assertEquals(Lang.getString(R.string.dialog_gemsource_gp_review), review.txtMsg.getText().toString());
		review.btOK.performClick();
		// the next main menu: that reminder waits its 5 days, the invite one comes, and leads to the invites
		MainMenu menu = org.robolectric.Robolectric.buildActivity(MainMenu.class).setup().get();
		// Passing the review dialog skips it and everything older.
		VisualPack.ArtDialog invite = (VisualPack.ArtDialog) dialog(review);
		assertEquals(Lang.getString(R.string.gemsources_entrance_bt_invite), invite.btNeutral.getText().toString());
		invite.btNeutral.performClick();
		// The started activity is read from the second menu, whose invite dialog was clicked.
		assertEquals(com.tellevan.strategylibrary.account.invites.InviteListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
