package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.messaging.GameMessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-game message log: open it in a game, send a predefined message, read it in the log. */
@RunWith(RobolectricTestRunner.class)
public class GameMessagesTest extends Social {

	@Test
	public void sendAPredefinedMessage() throws Exception {
		GameForm game = startLakeGame();
		// what the HUD's messages button (shown in network games) and the map's chat triggers call
		game.ui.showMessagesActivity();
		Activity messages = next(game, 5000);
		assertTrue(messages instanceof GameMessagesActivity);
		Dialog log = dialog(null);
		log.findViewById(R.id.btNew).performClick();
		Dialog compose = dialog(log);
		GridView predefined = compose.findViewById(R.id.gvButtons);
		String attack = Lang.getString(R.string.predef_msg_attack);
		predefined.getAdapter().getView(0, null, predefined).performClick();
		assertEquals(attack, ((EditText) compose.findViewById(R.id.edMessage)).getText().toString());
		compose.findViewById(R.id.btSend).performClick();
		waitFor(() -> messages.isFinishing(), 2000);
		assertTrue(messages.isFinishing());
		// the log shows it the next time
		game.ui.showMessagesActivity();
		Activity again = next(game, 5000);
		ListView logList = dialog(log).findViewById(android.R.id.list);
		String row = ((TextView) logList.getAdapter().getView(0, null, logList).findViewById(android.R.id.text1)).getText().toString();
		assertTrue(row, row.endsWith(": " + attack));
	}
}
