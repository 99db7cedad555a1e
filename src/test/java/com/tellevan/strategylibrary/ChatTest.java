package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import standin.server.Codec;

/** The global chat of the multiplayer screen: read, post, and a chat moderator's edit. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Social {

	/** Main menu, Play, Multiplayer, Join a game: the screen with the global chat. */
	static ListView openGlobalChat() throws Exception {
		server();
		login("Chatter");
		String bob = register("ChatBob");
		server.games.postChat(Codec.zip("{\"chatListItems\":[{\"senderName\":\"ChatBob\",\"senderID\":" + bob
				+ ",\"targetType\":\"ALL_PLAYERS\",\"msg\":\"anyone for a game?\",\"hashKey\":7}]}"));
		MainMenu menu = start();
		click(menu, R.id.btPlay);
		click(menu, R.id.btMulti);
		Activity running = next(menu, 5000);
		click(running, R.id.btJoinAGame);
		Activity selector = next(running, 5000);
		ListView chat = selector.findViewById(R.id.lvChat);
		waitFor(() -> chat.getAdapter() != null, 10000);
		return chat;
	}

	static String msg(ListView chat, int row) {
		return ((TextView) chat.getAdapter().getView(row, null, chat).findViewById(R.id.text3)).getText().toString();
	}

	/** The global room as the server keeps it. */
	static String serverChat() throws Exception {
		return unzipped(server.games.readChat(null, 50));
	}

	@Test
	public void readAndPost() throws Exception {
		ListView chat = openGlobalChat();
		assertEquals("anyone for a game?", msg(chat, 0));
		Activity selector = (Activity) chat.getContext();
		click(selector, R.id.btAddChat);
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) dialog(null);
		((EditText) d.visibleLayout.findViewById(R.id.edMessage)).setText("me!");
		d.btOK.performClick();
		// shown at once, and the server keeps it
		assertEquals("me!", msg(chat, 1));
		assertEquals("no time before the server has it", "", ((TextView) chat.getAdapter().getView(1, null, chat).findViewById(R.id.text2)).getText().toString());
		waitFor(() -> { try { return serverChat().contains("me!"); } catch (Exception e) { return false; } }, 10000);
		assertTrue(serverChat().contains("me!"));
		click(selector, R.id.btRefreshView);
		waitFor(() -> chat.getAdapter().getCount() == 2 && "me!".equals(msg(chat, 1)), 10000);
		assertEquals("anyone for a game?", msg(chat, 0));
		assertEquals("me!", msg(chat, 1));
	}

	/** A chat moderator's moderate button: the edit of a message reaches the server and stays after the reload. */
	@Test
	public void moderatorEditsAMessage() throws Exception {
		server().accounts.grants.put("chatter", Set.of("CHAT_MODERATOR"));
		ListView chat = openGlobalChat();
		Activity selector = (Activity) chat.getContext();
		click(selector, R.id.btModerate);
		chat.getAdapter().getView(0, null, chat).findViewById(R.id.image1).performClick();
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) dialog(null);
		((EditText) d.visibleLayout.findViewById(R.id.edMessage)).setText("[removed]");
		d.btOK.performClick();
		assertTrue(serverChat().contains("[removed]"));
		assertFalse(serverChat().contains("anyone for a game?"));
		// the reload shows the server's text
		waitFor(() -> "[removed]".equals(msg(chat, 0)), 10000);
		assertEquals("[removed]", msg(chat, 0));
	}
}
