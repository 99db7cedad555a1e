package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.library.zts.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import standin.server.Codec;

/** The marketplace: the list of published maps, a map's setup, buying, downloading and playing it. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends Social {

	/** A player posts a copy of a shipped map under the key (the server's side); it waits for revision. */
	static int post(String owner, String key, int gems) throws Exception {
		MapIdent mi = Maps.getMap(Maps.maps.keySet().iterator().next());
		JsonObject json = new Gson().toJsonTree(mi).getAsJsonObject();
		json.addProperty("mapKey", key);
		json.addProperty("niceName", "Market " + key);
		register(owner);
		String r = server.market.postMap(server.accounts.byName(owner), Codec.zip(json.toString()), gems, null, 0);
		return Integer.parseInt(r.replaceAll(".*\"resultData\":\"(\\d+)\".*", "$1"));
	}

	/** A posted map that a moderator published (the server's side). */
	static int publish(String owner, String key, int gems) throws Exception {
		int mup = post(owner, key, gems);
		server.market.setStatus(mup, "PUBLISHED", "Mod", "[&#8658;published]");
		return mup;
	}

	/** Main menu, Campaign: the market maps on the device, whose buttons open the market's lists. */
	static Activity openMarketMaps(MainMenu menu) throws Exception {
		click(menu, R.id.btCampaign);
		Activity campaign = next(menu, 5000);
		click(campaign, R.id.btCampaignMarket);
		return next(campaign, 5000);
	}

	/** The market list that the button (Buy: public, Own) opens, once its rows loaded. */
	static ListView openList(Activity marketMaps, int button) throws Exception {
		click(marketMaps, button);
		Activity market = next(marketMaps, 5000);
		ListView list = market.findViewById(android.R.id.list);
		// a row shows its map's name once the map came from the server
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && row(list, 0).startsWith("Market"), 10000);
		return list;
	}

	static ListView openMarket(MainMenu menu) throws Exception {
		return openList(openMarketMaps(menu), R.id.btBuy);
	}

	static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText().toString();
	}

	@Test
	public void buyDownloadAndPlay() throws Exception {
		server();
		login("Buyer");
		MainMenu menu = start();
		int mup = publish("Maker", "mk_buy", 2);
		AccountDataHandler adh = new AccountDataHandler();
		adh.getAccountData().gemCount = 5;
		adh.saveAccountData();
		ListView list = openMarket(menu);
		assertTrue(row(list, 0), row(list, 0).startsWith("Market mk_buy"));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity setup = next((Activity) list.getContext(), 5000);
		click(setup, R.id.btLaunch);
		Activity game = next(setup, 10000);
		assertEquals(GameForm.class, game.getClass());
		assertEquals(3, new AccountDataHandler().getAccountData().gemCount);
		assertTrue(new AccountDataHandler().getAccountData().isMarketMapOwned("mk_buy"));
		assertTrue(unzipped(server.market.mapList(null, "P")).contains("\"downloads\":1"));
	}

	@Test
	public void commentAndRateInTheSetup() throws Exception {
		server();
		login("Critic");
		MainMenu menu = start();
		publish("Maker", "mk_rate", 0);
		ListView list = openMarket(menu);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity setup = next((Activity) list.getContext(), 5000);
		TextView comments = setup.findViewById(R.id.txChat);
		comments.performClick();
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) dialog(null);
		((EditText) d.visibleLayout.findViewById(R.id.edComment)).setText("nice <b>map</b> :]");
		((RatingBar) d.visibleLayout.findViewById(R.id.ratingBar)).setRating(4);
		d.btOK.performClick();
		waitFor(() -> comments.getText().toString().contains("nice"), 10000);
		assertTrue(comments.getText().toString(), comments.getText().toString().contains("Critic(\u2605\u2605\u2605\u2605\u2606):\nnice <b>map</b>"));
		// a second tap offers the player's own comment to change, whole (a bracket in it included)
		comments.performClick();
		VisualPack.ArtDialog again = (VisualPack.ArtDialog) dialog(d);
		assertEquals("nice <b>map</b> :]", ((EditText) again.visibleLayout.findViewById(R.id.edComment)).getText().toString());
		assertEquals(4, ((RatingBar) again.visibleLayout.findViewById(R.id.ratingBar)).getRating(), 0);
	}

	/**
	 * A market moderator's revise list shows the new map; in its setup the moderator publishes it with a comment,
	 * a system line of the map's comments; another player then finds it in the public list.
	 */
	@Test
	public void moderatorPublishesAMap() throws Exception {
		server();
		server.accounts.grants.put("mod", Set.of("MARKET_MODERATOR"));
		login("Mod");
		MainMenu menu = start();
		post("Maker", "mk_rev", 2);
		Activity marketMaps = openMarketMaps(menu);
		ListView revise = openList(marketMaps, R.id.btRevise);
		revise.performItemClick(revise.getAdapter().getView(0, null, revise), 0, 0);
		Activity setup = next((Activity) revise.getContext(), 5000);
		TextView comments = setup.findViewById(R.id.txChat);
		comments.performClick();
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) dialog(null);
		((ZTSMultiToggleButton) d.visibleLayout.findViewById(R.id.btStatus)).toStateByKey("PUBLISHED");
		((EditText) d.visibleLayout.findViewById(R.id.edComment)).setText("plays well");
		d.btOK.performClick();
		waitFor(() -> comments.getText().toString().contains("plays well"), 10000);
		assertTrue(comments.getText().toString(), comments.getText().toString().contains("Version 1 (Mod):\n[\u21d2published]plays well"));
		login("Player");
		ListView list = openList(marketMaps, R.id.btBuy);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0), row(list, 0).startsWith("Market mk_rev"));
	}

	/** Public: the published maps of everyone; own: the player's maps, a version waiting for revision too. */
	@Test
	public void publicAndOwnLists() throws Exception {
		server();
		login("Owner");
		MainMenu menu = start();
		publish("Owner", "mk_pub", 0);
		publish("Other", "mk_other", 0);
		MapIdent mi = Maps.getMap(Maps.maps.keySet().iterator().next());
		JsonObject json = new Gson().toJsonTree(mi).getAsJsonObject();
		json.addProperty("mapKey", "mk_new");
		json.addProperty("niceName", "Market mk_new");
		server.market.postMap(server.accounts.byName("Owner"), Codec.zip(json.toString()), 0, null, 0);
		Activity marketMaps = openMarketMaps(menu);
		ListView list = openList(marketMaps, R.id.btBuy);
		waitFor(() -> row(list, 1).startsWith("Market"), 10000);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(list, 0).startsWith("Market mk_pub"));
		assertTrue(row(list, 1).startsWith("Market mk_other"));
		ListView own = openList(marketMaps, R.id.btOwn);
		waitFor(() -> row(own, 1).startsWith("Market"), 10000);
		assertEquals(2, own.getAdapter().getCount());
		assertTrue(row(own, 0).startsWith("Market mk_pub"));
		assertTrue(row(own, 1).startsWith("Market mk_new"));
	}

	/** The map editor's "send to market" (after its checks): the map waits for revision; a second post waits too. */
	@Test
	public void postOwnMap() throws Exception {
		server();
		login("Poster");
		GameForm form = startLakeGame();
		Marketplace.sendMap(form.game, form, 2, null, 0);
		VisualPack.ArtDialog done = (VisualPack.ArtDialog) dialog(null);
		assertEquals(Lang.getString(R.string.ZTS_Finished), done.txtMsg.getText().toString());
		String own = unzipped(server.market.mapList(server.accounts.byName("Poster"), "O"));
		assertTrue(own, own.contains("\"mapKey\":\"" + form.game.modifiedMapIdent.mapKey + "\"") && own.contains("\"mupStatus\":\"NEW\""));
		Marketplace.sendMap(form.game, form, 2, null, 0);
		VisualPack.ArtDialog waits = (VisualPack.ArtDialog) dialog(done);
		assertEquals(Lang.getString(R.string.market_send_draft_error_no_more_map_post), waits.txtMsg.getText().toString());
	}
}
