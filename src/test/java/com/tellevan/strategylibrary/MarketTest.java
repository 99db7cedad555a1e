package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Codec;

/** The marketplace: the list of published maps, a map's setup, buying, downloading and playing it. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/** A player posts a copy of a shipped map under the key; a moderator publishes it (the server's side). */
	static int publish(String owner, String key, int gems) throws Exception {
		MapIdent mi = Maps.getMap(Maps.maps.keySet().iterator().next());
		JsonObject json = new Gson().toJsonTree(mi).getAsJsonObject();
		json.addProperty("mapKey", key);
		json.addProperty("niceName", "Market " + key);
		register(owner);
		String r = server.market.postMap(server.accounts.byName(owner), Codec.zip(json.toString()), gems, null, 0);
		int mup = Integer.parseInt(r.replaceAll(".*\"resultData\":\"(\\d+)\".*", "$1"));
		server.market.setStatus(mup, "PUBLISHED");
		return mup;
	}

	/** Main menu, Campaign, Market maps, Buy: the public market list once its rows loaded. */
	static ListView openMarket(MainMenu menu) throws Exception {
		click(menu, R.id.btCampaign);
		Activity campaign = next(menu, 5000);
		click(campaign, R.id.btCampaignMarket);
		Activity downloaded = next(campaign, 5000);
		click(downloaded, R.id.btBuy);
		Activity market = next(downloaded, 5000);
		ListView list = market.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && !row(list, 0).equals(Lang.getString(R.string.network_list_loading_item)), 10000);
		return list;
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
}
