package com.tellevan.strategylibrary.messaging.notif;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.background.RefreshGames;

/**
 * The light refresh (a push signal or the screen turning on): checks the logged player's network
 * games with the server and posts the "your turn" notification when one waits for them.
 */
public class NotificationManager {

	public static void notifyIfYourTurn() {
		if (AccountDataHandler.getLoggedPlayerGlobalID() == null) return;
		new RefreshGames(false).startLoadingGames();
	}
}
