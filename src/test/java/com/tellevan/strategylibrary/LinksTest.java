/*
 * Saves star results for an account, then opens three community links from the docs menu: the
 * most-stars leaderboard in a dialog's web view, and the forum and Discord as view intents. page()
 * fetches a URL over java.net, so the test can also check what the server serves at the
 * leaderboard and forum addresses.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.Codec;

/** The docs menu's community links: a leaderboard in its web view, the forum and Discord in the browser. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends Social {

	/**
	 * Reads the whole response as UTF-8; try-with-resources closes the stream even if reading
	 * fails.
	 */
	static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void leaderboardForumAndDiscord() throws Exception {
		server();
		login("Star");
		// Three stars on m1 and two on m2 are expected to add up to the 5 in Star's leaderboard
		// row.
		server.accounts.saveAccount(server.accounts.byName("Star"), Codec.zip("{\"accountMapData\":{\"m1\":{\"stars\":3},\"m2\":{\"stars\":2}}}"));
		MainMenu menu = start();
		click(menu, R.id.btDocs);
		Activity docs = next(menu, 5000);
		click(docs, R.id.btLeaderboards);
		click(docs, R.id.btLeaderboardMostStars);
		WebView web = dialog(null).findViewById(R.id.wvContent);
		String url = shadowOf(web).getLastLoadedUrl();
		// The web view is loaded with the leaderboard base URL followed by the app prefix.
		assertEquals(Defines.URL_LEADERBOARD_STARS + Defines.APP_PREFIX, url);
		assertTrue(page(url).contains("<td>Star</td><td>5</td>"));
		click(docs, R.id.btForum);
		// getNextStartedActivity hands back the intent recorded for the click, so each link's
		// intent is read once, in click order.
		Intent forum = shadowOf(docs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals(Defines.URL_FORUM_LINK, forum.getDataString());
		assertTrue(page(Defines.URL_FORUM_LINK).startsWith("<html>"));
		click(docs, R.id.btDiscord);
		assertEquals(Defines.URL_DISCORD_LINK, shadowOf(docs).getNextStartedActivity().getDataString());
	}
}
