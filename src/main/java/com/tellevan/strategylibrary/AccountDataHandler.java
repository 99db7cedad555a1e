package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.shop.GemSpend;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.achievements.AchievementHandler;
import com.tellevan.strategylibrary.achievements.Achievements;
import com.tellevan.strategylibrary.achievements.CounterValues;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The player's account: the logged identity (global id and name, kept in Prefs by AccountFragment)
 * and the AccountData (gems, shop items, cosmetics, map progress, XP, achievements, bets, queued
 * notices). The data is kept as Gson JSON in Prefs, shared by every handler of the process, and
 * saved to / loaded from the server through URL_ACCOUNT_SAVE / URL_ACCOUNT_LOAD.
 */
public class AccountDataHandler {
	public static final String PREF_LOGGED_ID = "ACCOUNT_LOGGED_GID";
	public static final String PREF_LOGGED_NAME = "ACCOUNT_LOGGED_NAME";
	static final String PREF_DATA = "ACCOUNT_DATA";
	static final String PREF_DIRTY = "ACCOUNT_DATA_DIRTY";
	static final long MS_24H = 24L * 60 * 60 * 1000;

	/** Written by EventHandler on every next-turn press; the daily gift accepts a press within 24 h. */
	public static long lastNextTurnPressTSms = 0;
	/** Account routes of the game server (built on the one base URL setting). */
	public static final String URL_ACCOUNT_LOGIN = Defines.BASE_URL + "account_login", URL_ACCOUNT_SAVE = Defines.BASE_URL + "account_save",
			URL_ACCOUNT_LOAD = Defines.BASE_URL + "account_load", URL_USER_BAN = Defines.BASE_URL + "user_ban", URL_PLAYER_BADGE = Defines.BASE_URL + "player_badge";
	/** One copy per process, so handlers made in different places never overwrite each other. */
	private static AccountData shared;
	/** The stored JSON that shared was read from or saved as; other stored text is read again. */
	private static String sharedJson;

	public enum EMapComplete {FALSE, TRUE, MAX}

	public static class SaveMapDesignDraftResult {
		public String msg;
		public boolean wasSave;
	}

	/** Result of one played map; stars 3 means the best (MAX) result. */
	public static class AccountMapData {
		public int score;
		public int stars;
		public int turns;
		public boolean isMapCompleted() { return score > 0 || stars > 0; }
	}

	public interface OnAccountNetFinishedListener {
		void onAccountNetFinished(boolean isOK);
	}

	/** The saved account; the field names are the save format (locally and on the server). */
	public static class AccountData {
		public int gemCount;
		public Long rateTime;
		public Long rateTimeFacebook;
		public HashMap<String, AccountMapData> accountMapData = new HashMap<>();
		/** shop item id -> owned count */
		public HashMap<Integer, Integer> ownedShopItemsAndCounts;
		HashSet<Integer> hadShopItems;
		HashMap<CosmCommon.ECosmeticType, HashSet<Integer>> ownedCosmetics;
		HashMap<CosmCommon.ECosmeticType, HashSet<Integer>> selectedCosmetics;
		HashMap<String, Integer> paidBets;
		HashSet<String> ownedMarketMaps;
		HashSet<String> userDesignedMaps;
		ArrayList<NotifMessage> notifMessages;
		HashMap<GemIncome.EGemSources, GemIncome> gemIncomes;
		HashMap<GemSpend.EGemSpendTargets, GemSpend> gemSpends;
		Xp xp;
		CounterValues counterValues;
		Achievements achievements;

		public void gemAdd(int gems, GemIncome.EGemSources source) {
			gemCount += gems;
			if (gemIncomes == null) gemIncomes = new HashMap<>();
			if (!gemIncomes.containsKey(source)) gemIncomes.put(source, new GemIncome(source, 0));
			gemIncomes.get(source).add(gems);
			if (source == GemIncome.EGemSources.DONATE) EventHandler.eventGemGetDonate(this, gems);
		}

		/** Takes the gems if there are enough; false (nothing taken) otherwise. */
		boolean gemSpend(int gems, GemSpend.EGemSpendTargets target) {
			if (gems > gemCount) return false;
			gemCount -= gems;
			if (gemSpends == null) gemSpends = new HashMap<>();
			if (!gemSpends.containsKey(target)) gemSpends.put(target, new GemSpend(target, 0));
			gemSpends.get(target).add(gems);
			return true;
		}

		/** Pays the bet of a network game once; later calls for the same game take nothing. */
		public void payBet(String gameGlobalID, int bet) {
			if (paidBets == null) paidBets = new HashMap<>();
			if (bet <= 0 || paidBets.containsKey(gameGlobalID)) return;
			if (gemSpend(bet, GemSpend.EGemSpendTargets.BET)) paidBets.put(gameGlobalID, bet);
		}

		public int readPaidBet(String gameGlobalID) {
			Integer b = paidBets == null ? null : paidBets.get(gameGlobalID);
			return b == null ? 0 : b;
		}

		public boolean isMarketMapOwned(String mapKey) {
			return ownedMarketMaps != null && ownedMarketMaps.contains(mapKey);
		}

		HashSet<Integer> cosmSet(HashMap<CosmCommon.ECosmeticType, HashSet<Integer>> m, CosmCommon.ECosmeticType t) {
			if (!m.containsKey(t)) m.put(t, new HashSet<Integer>());
			return m.get(t);
		}

		HashSet<Integer> owned(CosmCommon.ECosmeticType t) {
			if (ownedCosmetics == null) ownedCosmetics = new HashMap<>();
			return cosmSet(ownedCosmetics, t);
		}

		HashSet<Integer> selected(CosmCommon.ECosmeticType t) {
			if (selectedCosmetics == null) selectedCosmetics = new HashMap<>();
			return cosmSet(selectedCosmetics, t);
		}

		public boolean hasCosmetic(CosmCommon.ECosmeticType type, int id) { return owned(type).contains(id); }

		public boolean isCosmeticSelected(CosmCommon.ECosmeticType type, int id) { return selected(type).contains(id); }

		/** The default skin of a unit type is selected while none of its skins is. */
		public boolean isCosmeticDefaultSelected(CosmCommon.ECosmeticType type, int unitType) {
			for (int id : selected(type)) if (CosmUnitHandler.getUnitTypeOfCosmeticID(id) == unitType) return false;
			return true;
		}

		public void selectCosmetic(CosmCommon.ECosmeticType type, int id) { selected(type).add(id); }

		public void unselectCosmetic(CosmCommon.ECosmeticType type, int id) { selected(type).remove(id); }

		/** Back to the default skin of this unit type. */
		public void unselectCosmeticUnitSelection(int unitType) {
			ArrayList<Integer> ids = new ArrayList<>(selected(CosmCommon.ECosmeticType.UNIT_SKIN));
			for (int id : ids) if (CosmUnitHandler.getUnitTypeOfCosmeticID(id) == unitType) unselectCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, id);
		}

		public void unselectAllCosmeticUnitSelections() { selected(CosmCommon.ECosmeticType.UNIT_SKIN).clear(); }

		public int getSelectedCosmeticCount(CosmCommon.ECosmeticType type) { return selected(type).size(); }

		public boolean hasCompletedMapCount(int n) {
			int c = 0;
			for (AccountMapData d : accountMapData.values()) if (d.isMapCompleted()) c++;
			return c >= n;
		}

		public AccountMapData getMapDataSafe(String mapKey) { return mapKey == null ? null : accountMapData.get(mapKey); }

		public boolean isMapCompleted(String mapKey) {
			AccountMapData d = getMapDataSafe(mapKey);
			return d != null && d.isMapCompleted();
		}

		public EMapComplete isMapCompletedDetailed(String mapKey) {
			AccountMapData d = getMapDataSafe(mapKey);
			if (d == null || !d.isMapCompleted()) return EMapComplete.FALSE;
			return d.stars >= 3 ? EMapComplete.MAX : EMapComplete.TRUE;
		}

		/** Records a finished map, keeping the best score, stars and turn count of all tries. */
		public void setMapResult(String mapKey, int score, int stars, int turns) {
			AccountMapData d = accountMapData.get(mapKey);
			if (d == null) accountMapData.put(mapKey, d = new AccountMapData());
			if (score > d.score) { d.score = score; d.turns = turns; }
			d.stars = Math.max(d.stars, stars);
		}

		/** A campaign map is locked while the map before it in its list is not completed. */
		public boolean getIsLockedMap(String mapKey, Context context) {
			MapIdent mi = Maps.getMap(mapKey);
			if (mi == null || mi.mapType != Maps.EMapTypes.CAMPAIGN) return false;
			ArrayList<MapIdentLazy> list = Maps.getMapListOfMapKey(context, mapKey);
			if (list == null) return false;
			for (int i = 1; i < list.size(); i++)
				if (ZTSPacket.cmpString(list.get(i).mapKey, mapKey)) return !isMapCompleted(list.get(i - 1).mapKey);
			return false;
		}

		public boolean isUserDesignedMap(String mapKey) { return userDesignedMaps != null && userDesignedMaps.contains(mapKey); }

		public void addNotifMessage(NotifMessage m) {
			if (notifMessages == null) notifMessages = new ArrayList<>();
			notifMessages.add(m);
		}

		/** Takes the oldest queued notice, or null. */
		public NotifMessage removeNotifMessage() {
			return hasNotifMessageToShow() ? notifMessages.remove(0) : null;
		}

		public boolean hasNotifMessageToShow() { return notifMessages != null && notifMessages.size() > 0; }

		public Xp getXp() {
			if (xp == null) xp = new Xp();
			return xp;
		}

		public CounterValues getCounterValues() {
			if (counterValues == null) counterValues = new CounterValues(null);
			return Achievements.initAccountCounterValues(counterValues);
		}

		public Achievements getAchievements() {
			if (achievements == null) achievements = new Achievements();
			return achievements;
		}
	}

	public AccountDataHandler() {
	}

	public AccountDataHandler(Context context) {
	}

	public AccountData getAccountData() {
		synchronized (AccountDataHandler.class) {
			String json = Prefs.getString(ZTSApplication.getContext(), PREF_DATA, null);
			if (shared == null || !ZTSPacket.cmpString(json, sharedJson)) {
				shared = null;
				sharedJson = json;
				try {
					if (json != null) shared = new Gson().fromJson(json, AccountData.class);
				} catch (Exception e) {
					Log.e("AccountDataHandler", "unreadable account data, starting a new one");
				}
				if (shared == null) shared = new AccountData();
				if (shared.accountMapData == null) shared.accountMapData = new HashMap<>();
			}
			return shared;
		}
	}

	/** Stores the data locally and marks it for the next upload. */
	public void saveAccountData() {
		AchievementHandler.checkAccountGoals(getAccountData());
		store(getAccountData());
		Prefs.setBool(ZTSApplication.getContext(), PREF_DIRTY, true);
	}

	static void store(AccountData d) {
		String json = new Gson().toJson(d);
		synchronized (AccountDataHandler.class) {
			shared = d;
			sharedJson = json;
		}
		Prefs.setString(ZTSApplication.getContext(), PREF_DATA, json);
	}

	public static String getLoggedPlayerGlobalID() { return getLoggedPlayerGlobalID(ZTSApplication.getContext()); }

	/** The numeric global id of the logged player, null when nobody is logged in. */
	public static String getLoggedPlayerGlobalID(Context context) {
		String id = Prefs.getString(context != null ? context : ZTSApplication.getContext(), PREF_LOGGED_ID, null);
		return ZTSPacket.isStrEmpty(id) ? null : id;
	}

	public static String getLoggedPlayerName() {
		return Prefs.getString(ZTSApplication.getContext(), PREF_LOGGED_NAME, null);
	}

	public static boolean hasAccount() { return getLoggedPlayerGlobalID() != null; }

	public static String getAccountProblemMsg() { return Lang.getString(R.string.account_logged_none); }

	public static boolean isDirty() { return Prefs.getBool(ZTSApplication.getContext(), PREF_DIRTY, false); }

	public static boolean isLastNextTurnWasIn24h() {
		return lastNextTurnPressTSms > 0 && System.currentTimeMillis() - lastNextTurnPressTSms < MS_24H;
	}

	public boolean hasShopItem(ShopItems.ShopItem item) { return item != null && hasShopItem(item.id); }

	public boolean hasShopItem(int shopItemId) {
		HashMap<Integer, Integer> m = getAccountData().ownedShopItemsAndCounts;
		return m != null && m.containsKey(shopItemId) && m.get(shopItemId) > 0;
	}

	public int getShopitemOwnedAmount(ShopItems.ShopItem item) {
		HashMap<Integer, Integer> m = getAccountData().ownedShopItemsAndCounts;
		Integer c = m == null ? null : m.get(item.id);
		return c == null ? 0 : c;
	}

	public boolean hadShopItem(ShopItems.ShopItem item) {
		HashSet<Integer> had = getAccountData().hadShopItems;
		return (had != null && had.contains(item.id)) || hasShopItem(item);
	}

	/**
	 * Adds one to the owned count. A purchase (isFree false) costs item.gemCost and is refused
	 * when the gems are too few; a gift or a trigger's shop item (isFree true) costs nothing.
	 */
	public boolean shopItemBought(ShopItems.ShopItem item, boolean isFree) {
		AccountData d = getAccountData();
		if (!isFree && !d.gemSpend(item.gemCost, GemSpend.EGemSpendTargets.SHOP)) return false;
		if (d.ownedShopItemsAndCounts == null) d.ownedShopItemsAndCounts = new HashMap<>();
		if (d.hadShopItems == null) d.hadShopItems = new HashSet<>();
		d.ownedShopItemsAndCounts.put(item.id, getShopitemOwnedAmount(item) + 1);
		d.hadShopItems.add(item.id);
		if (!isFree) EventHandler.eventBuyUpgrade(this, item.gemCost, false);
		saveAccountData();
		return true;
	}

	/** Uses up one piece of a consumable (resellable) upgrade. */
	public void consumeShopItem(int shopUpgradeID) {
		HashMap<Integer, Integer> m = getAccountData().ownedShopItemsAndCounts;
		if (m == null || !m.containsKey(shopUpgradeID)) return;
		m.put(shopUpgradeID, Math.max(0, m.get(shopUpgradeID) - 1));
		saveAccountData();
	}

	/** Owns the cosmetic; a purchase costs CosmCommon.getPrice and is refused when the gems are too few. */
	public boolean cosmeticBought(CosmCommon.ECosmeticType type, int cosmeticID, boolean isFree) {
		AccountData d = getAccountData();
		int price = CosmCommon.getPrice(type, cosmeticID);
		GemSpend.EGemSpendTargets t = type == CosmCommon.ECosmeticType.UNIT_SKIN ? GemSpend.EGemSpendTargets.COSMUNIT
				: type == CosmCommon.ECosmeticType.WALLPAPER ? GemSpend.EGemSpendTargets.COSMWALL : GemSpend.EGemSpendTargets.COSMOTH;
		if (!isFree && !d.gemSpend(price, t)) return false;
		d.owned(type).add(cosmeticID);
		if (!isFree) EventHandler.eventBuyCosmetic(this, price);
		saveAccountData();
		return true;
	}

	/** The unit info box belongs to the game screen (Ui); the account keeps no state of it. */
	public void hideUnitInfoBox(GameForm mf) {
	}

	/** Stores a map-editor draft's map as the player's own (USER) map, so it can be played and listed. */
	public static SaveMapDesignDraftResult saveMapDesignDraftToAccount(Context context, String gameGlobalID) {
		SaveMapDesignDraftResult r = new SaveMapDesignDraftResult();
		Game g = LocalSaveManager.getLs(context).loadGameFromPhone(gameGlobalID, null);
		if (g == null || g.modifiedMapIdent == null) {
			r.msg = "The draft could not be loaded.";
			return r;
		}
		MapIdent mi = g.modifiedMapIdent;
		MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.USER, mi.mapKey, mi);
		AccountDataHandler h = new AccountDataHandler(context);
		AccountData d = h.getAccountData();
		if (d.userDesignedMaps == null) d.userDesignedMaps = new HashSet<>();
		d.userDesignedMaps.add(mi.mapKey);
		h.saveAccountData();
		r.wasSave = true;
		r.msg = Lang.getString(R.string.ZTS_Finished) + ": " + mi.niceName;
		return r;
	}

	static String accountQuery(String user) {
		return "?project=" + Defines.APP_PREFIX + "&user=" + user + "&h=" + GameUploadManager.getH();
	}

	static void report(Context c, OnAccountNetFinishedListener l, boolean ok, String msg) {
		if (c instanceof Activity && Tools.isActivityAlive((Activity) c)) Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
		if (l != null) l.onAccountNetFinished(ok);
	}

	/** Uploads the account data (zipped JSON); the data is clean again once the server took it. */
	public static void netSaveAccountToServer(final Context context, final OnAccountNetFinishedListener l) {
		String user = getLoggedPlayerGlobalID();
		if (user == null) return;
		final String json = new Gson().toJson(new AccountDataHandler().getAccountData());
		String zipped = ZTSPacket.Serializing.getStringZipped(json);
		if (zipped == null) return;
		new ZTSHttp.httpPostFileAttachment(zipped.getBytes(), "data.dat", URL_ACCOUNT_SAVE + accountQuery(user), new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack p) {
				boolean ok = p != null && !p.hasTechnicalError() && ZTSPacket.cmpString(p.result, "OK");
				if (ok && json.equals(new Gson().toJson(new AccountDataHandler().getAccountData())))
					Prefs.setBool(ZTSApplication.getContext(), PREF_DIRTY, false);
				report(context, l, ok, ok ? Lang.getString(R.string.account_acc_save) + ": OK" : Lang.getString(R.string.account_fail_net) + (p == null ? "" : " " + p.result));
			}
		}).execute("");
	}

	/** Takes the server's copy (zipped JSON) as the local account data; false if it can't be read. */
	static boolean storeLoaded(String zipped) {
		try {
			AccountData d = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(zipped), AccountData.class);
			if (d.accountMapData == null) d.accountMapData = new HashMap<>();
			store(d);
			Prefs.setBool(ZTSApplication.getContext(), PREF_DIRTY, false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Replaces the local account data with the one stored on the server. */
	public static void netLoadAccountFromServer(final Activity activity, final OnAccountNetFinishedListener l) {
		String user = getLoggedPlayerGlobalID();
		if (user == null) return;
		new ZTSHttp.httpGet(URL_ACCOUNT_LOAD + accountQuery(user), new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack p) {
				if (activity != null && Tools.handleNetTechnicalError(activity, p)) {
					if (l != null) l.onAccountNetFinished(false);
					return;
				}
				boolean ok = p != null && ZTSPacket.cmpString(p.result, "OK") && storeLoaded(p.resultData);
				report(activity, l, ok, ok ? Lang.getString(R.string.account_acc_load) + ": OK" : Lang.getString(R.string.account_fail_net) + (p == null ? "" : " " + p.result));
			}
		}).execute("");
	}
}
