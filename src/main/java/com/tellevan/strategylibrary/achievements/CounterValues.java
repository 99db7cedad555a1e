/*
 * Holds achievement counters for a game or an account, keyed by achievement id, plus an index by
 * scope of the same Counter objects. initAchList picks the loaded achievements that apply to the
 * current game. eventOccurs then feeds matching events into counters, either adding to a value or
 * ticking items off a what-list. scopeEnded resets unreached counters when a scope ends, and
 * AchievementHandler.merge reads the scope index to carry values into account counters.
 */
package com.tellevan.strategylibrary.achievements;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.andengine.util.adt.array.ArrayUtils;

public class CounterValues {
	HashMap<String, Counter> counteds = new HashMap<String, Counter>(); 
	/**
	 * Transient, so it may be null after being read back; getCountedsByScopeCache rebuilds it from
	 * counteds.
	 */
	private transient HashMap<AchievementHandler.EAchievementScope, HashMap<String, Counter>> countedsByScopeCache = new HashMap<>();

	/**
	 * Null until initAchList runs with a game; while it is null, both eventOccurs overloads do
	 * nothing.
	 */
	ArrayList<String> achToCheckInThisGame;

	public CounterValues(Game game) {
		initAchList(game, null);
	}

	void addProcessedWhatListItem(String achID, int gid) {
		Counter c = counteds.get(achID);
		if(c == null) {
			AchievementHandler.AchievementDefinition ad = LoadAchievements.loadedAchievements.get(achID);
			c = new Counter(ad.getWhatsArrayList());
			addToLists(achID, c, ad);
		}
		c.unprocessedWhats.remove(gid);
	}

	private void addToLists(String achID, Counter c, AchievementHandler.AchievementDefinition ad) {
		// Each counter goes into counteds and into its scope's map as one shared object, so
		// changes show in both.
		counteds.put(achID, c);
		addToScopedList(achID, c, ad);
	}
	private void addToScopedList(String achID, Counter c, AchievementHandler.AchievementDefinition ad) {
		HashMap<String, Counter> scopeCounters = getCountedsByScopeCache().get(ad.scope);
		if(scopeCounters == null) {
			scopeCounters = new HashMap<String, Counter>();
			getCountedsByScopeCache().put(ad.scope, scopeCounters);
		}
		scopeCounters.put(achID, c);
	}

	/**
	 * A new counter starts at val; an existing one adds val.
	 */
	void addValue(String achID, int val) {
		Counter c = counteds.get(achID);
		if(c == null) {
			AchievementHandler.AchievementDefinition ad = LoadAchievements.loadedAchievements.get(achID);
			c = new Counter(val);
			addToLists(achID, c, ad);
		}
		else {
			c.value += val;
		}
	}

	/**
	 * Reached counters are kept so merge can still record them; unreached ones are reset when
	 * their scope ends.
	 */
	public void scopeEnded(AchievementHandler.EAchievementScope scope) {
		HashMap<String, Counter> scopeCounters = getCountedsByScopeCache().get(scope);
		if(scopeCounters == null)
			return;
		for (Map.Entry<String, Counter> e: scopeCounters.entrySet()) {
			Counter c = e.getValue();
			String achID = e.getKey();
			AchievementHandler.AchievementDefinition ad = LoadAchievements.loadedAchievements.get(achID);
			if(ad == null)
				continue;
			if(ad.isReached(c))
				continue;
			c.reset(ad);
		}
	}

	public HashMap<AchievementHandler.EAchievementScope, HashMap<String, Counter>> getCountedsByScopeCache() {
		// Rebuilds the index from counteds and skips ids that have no loaded definition.
		if(countedsByScopeCache == null) {
			countedsByScopeCache = new HashMap<AchievementHandler.EAchievementScope, HashMap<String,Counter>>();
			//bootstrapping
			if(counteds != null)
				for (Map.Entry<String, Counter> e: counteds.entrySet()) {
					Counter c = e.getValue();
					String achID = e.getKey();

					AchievementHandler.AchievementDefinition ad = LoadAchievements.loadedAchievements.get(achID);
					if(ad == null)
						continue;
					addToScopedList(achID, c, ad);
				}
		}
		return countedsByScopeCache;
	}

	public int getValue(String achID) {
		Counter a = counteds.get(achID);
		if (a == null) {
			return 0;
		}
		return a.value;
	}

	/**
	 * Nothing is selected for maps unknown to Maps, user-designed maps or design drafts. Network
	 * games accept MULTIPLAYER, MULTIPLAYER_OR_CAMPAIGN or ANY; campaign and tutorial maps accept
	 * MULTIPLAYER_OR_CAMPAIGN or ANY; FIX and MP_SCENARIO maps accept RANDOM or ANY. CAMPAIGN and
	 * NA are never selected.
	 */
	public void initAchList(Game game, AccountDataHandler adh) {
		if(game == null)
			return;

		if(adh == null)
			adh = new AccountDataHandler(ZTSApplication.getContext());
		AccountDataHandler.AccountData accountData = adh.getAccountData();

		// Rebuilt from empty on each call, so the selection reflects only the current game.
		achToCheckInThisGame = new ArrayList<String>();

		MapIdent mus = Maps.getMap(game.mWorldMap.mapName);
		for(Map.Entry<String, AchievementHandler.AchievementDefinition> e: LoadAchievements.loadedAchievements.entrySet()) {
			String id = e.getKey();
			AchievementHandler.AchievementDefinition ad = e.getValue();

			if(mus == null)
				continue;

			if(accountData.isUserDesignedMap(game.mWorldMap.mapName))
				continue;//usermade map or local custom map

			if(game.isMapDesignDraft)
				continue;

			boolean isOK = false;
			if(game.isNetworkGame  && (ad.gameType == AchievementHandler.EAchievementGameType.MULTIPLAYER || ad.gameType == AchievementHandler.EAchievementGameType.MULTIPLAYER_OR_CAMPAIGN || ad.gameType == AchievementHandler.EAchievementGameType.ANY)) {
				isOK = true;
			}
			if((mus.mapType == Maps.EMapTypes.CAMPAIGN || mus.mapType == Maps.EMapTypes.TUTO ) && (ad.gameType == AchievementHandler.EAchievementGameType.MULTIPLAYER_OR_CAMPAIGN || ad.gameType == AchievementHandler.EAchievementGameType.ANY)) {
				isOK = true;
			}
			if((mus.mapType == Maps.EMapTypes.FIX || mus.mapType == Maps.EMapTypes.MP_SCENARIO) && (ad.gameType == AchievementHandler.EAchievementGameType.RANDOM || ad.gameType == AchievementHandler.EAchievementGameType.ANY)) {
				isOK = true;
			}

			if(isOK) {
				achToCheckInThisGame.add(id);
			}
		}
	}


	/**
	 * Adds val to every selected achievement of this type.
	 */
	public void eventOccurs( AchievementHandler.EAchievementType type, int val) {
		if(achToCheckInThisGame == null)
			return;
		for (String achID : achToCheckInThisGame) {
			AchievementHandler.AchievementDefinition ad = LoadAchievements.loadedAchievements.get(achID);
			if(ad == null)
				continue;
			if(ad.cntType != type)
				continue;
			addValue(achID, val);
		}
	}

	public void eventOccurs( AchievementHandler.EAchievementType type, Integer what, Integer with) {
		if(achToCheckInThisGame == null)
			return;
		for (String achID : achToCheckInThisGame) {
			AchievementHandler.AchievementDefinition ad = LoadAchievements.loadedAchievements.get(achID);
			if(ad == null)
				continue;
			if(ad.cntType != type)
				continue;
			// A non-empty withs list admits only those with values, and with is unboxed only in
			// that case.
			if(ad.withs.length != 0 && !ArrayUtils.contains(ad.withs, with.intValue()))
				continue;
			// An empty whats list counts every matching event once.
			if(ad.whats.length == 0) {//it is for all, we accept everything
				addValue(achID, 1);
				continue;
			}

			// Amount goals count only listed whats; list goals tick the what off their counter's
			// list.
			if(ad.anyWhats) {
				if(ArrayUtils.contains(ad.whats, what.intValue())) {
					addValue(achID, 1);
				}
			}
			else {
				if(!ad.anyWhats) {
					addProcessedWhatListItem(achID, what.intValue());
				}
			}
		}
	}
}
