package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.messaging.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

	/** The add button's dialog, with the text typed and OK tapped. */
	static void say(Activity selector, String text) throws Exception {
		click(selector, R.id.btAddChat);
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) dialog(null);
		((EditText) d.visibleLayout.findViewById(R.id.edMessage)).setText(text);
		d.btOK.performClick();
	}

	/** Runs the HTTP tasks queued so far (one serial queue), then their results on the main looper. */
	static void httpTasksDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readAndPost() throws Exception {
		ListView chat = openGlobalChat();
		assertEquals("anyone for a game?", msg(chat, 0));
		Activity selector = (Activity) chat.getContext();
		say(selector, "me!");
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
		httpTasksDone();
		chat.getAdapter().getView(0, null, chat).findViewById(R.id.image1).performClick();
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) dialog(null);
		((EditText) d.visibleLayout.findViewById(R.id.edMessage)).setText("[removed]");
		// on a slow network the tap returns at once; the edit reaches the server after it
		CountDownLatch slow = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (server) {
				slow.countDown();
				try { Thread.sleep(3000); } catch (InterruptedException e) { }
			}
		}).start();
		slow.await();
		long tapped = System.currentTimeMillis();
		Object shown = chat.getAdapter();
		d.btOK.performClick();
		assertTrue("the tap waits for no post", System.currentTimeMillis() - tapped < 2000);
		waitFor(() -> { try { return serverChat().contains("[removed]"); } catch (Exception e) { return false; } }, 10000);
		assertTrue(serverChat().contains("[removed]"));
		assertFalse(serverChat().contains("anyone for a game?"));
		// the reload (a new list) shows the server's text
		waitFor(() -> chat.getAdapter() != shown && "[removed]".equals(msg(chat, 0)), 10000);
		assertEquals("[removed]", msg(chat, 0));
	}

	/** A message whose post failed (no network) stays through a reload, to go with the next post. */
	@Test
	public void anUnsentMessageOutlivesAReload() throws Exception {
		ListView chat = openGlobalChat();
		Activity selector = (Activity) chat.getContext();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		say(selector, "me!");
		httpTasksDone();
		shadowOf(cm).setActiveNetworkInfo(online);
		click(selector, R.id.btRefreshView);
		httpTasksDone();
		assertEquals(2, chat.getAdapter().getCount());
		assertEquals("me!", msg(chat, 1));
	}

	/** The moderation form of a game's chat draws a line whose sender has no name, as the plain form does. */
	@Test
	public void aNamelessSenderInTheModerationForm() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Chat.addMessage(new Chat.ChatListItem("g1", null, "", Chat.ETargetType.ALL_PLAYERS, "hi"));
		TextView chat = new TextView(a);
		Chat.loadChatToTextViewLocal(a, "g1", chat, null, 0, false, true);
		assertTrue(chat.getText().toString().endsWith(":hi\n"));
	}
}
