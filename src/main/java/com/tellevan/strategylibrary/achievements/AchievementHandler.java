/*
 * Defines achievement definitions and their enums, and folds counters into an account's
 * achievements. merge walks a source CounterValues scope by scope. Achievements scoped to one game
 * or one turn are checked against the source counter alone; the rest are added into the target
 * counters and checked on the summed value. checkAccountGoals runs the same check on counters the
 * account already holds. Reaching a goal records it, posts a notification and resets the counter.
 */
package com.tellevan.strategylibrary.achievements;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.messaging.NotifMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AchievementHandler {

	public class AchievementDefinitions {
		public ArrayList<AchievementDefinition> achievementDefinitions;
	}

	public class AchievementDefinition {
		public String id;

		String googleId;

		public String imgName;
		
		public EAchievementType cntType;


		/**
		 * Chooses how isReached judges a counter: by value against amount when true, by an empty
		 * list of unprocessed whats when false.
		 */
		public transient boolean anyWhats;

		public transient int[] whats;
		public Unit.UnitList trnWhat;

		public transient int[] withs;
		public Unit.UnitList trnWith;

		EAchievementGameType gameType;

		Integer amount;
		
		public EAchievementScope scope;

		public transient String niceName;


		public void fillTexts() {
			niceName = Tools.getTextFromStringID(id,id);
		}

		boolean isInGameKind() {
			return scope == EAchievementScope.IN_ONE_GAME || scope == EAchievementScope.IN_ONE_TURN;
		}

		/**
		 * A null counter is never reached. Amount goals need amount to be set, because comparing
		 * unboxes the Integer; list goals need unprocessedWhats to exist and be empty.
		 */
		boolean isReached(Counter c) {
			if(c == null)
				return false;
			if(anyWhats) {
				return c.value >= amount ;
			}
			else {
				return c.unprocessedWhats != null && c.unprocessedWhats.size() == 0;
			}
		}

		/**
		 * Boxed copy of whats, used to seed a Counter's list of items still to be processed.
		 */
		ArrayList<Integer> getWhatsArrayList() {
			ArrayList<Integer> res = new ArrayList<Integer>();
			for (int i : whats)
				res.add(i);
			return res;
		}
	}

	
	
	
	public enum EAchievementType {
		KILL_ANY_OF_WHATS_AMOUNT_TIMES,
		KILL_ALL_OF_WHATS,
		PRODUCE_ANY_OF_WHATS_AMOUNT_TIMES,
		PRODUCE_ALL_WHATS,
		CONVERT_ANY_OF_WHATS_AMOUNT_TIMES,
		CONVERT_ALL_OF_WHATS,


		PLAY_AMOUNT_NUMBER_OF_TURNS,

		BUY_AMOUNT_OF_UPGRADE,
		BUY_AMOUNT_GEMCOST_OF_UPGRADE,
		GET_AMOUNT_GEMS_BY_DONATE,
		UPGRADE_EFFECT_USED_AMOUNT_TIMES_OUT_GAME,
		UPGRADE_EFFECT_USED_AMOUNT_TIMES_IN_GAME,
		CHAT_USED_AMOUNT_TIMES,
		WON_CAMPAINGN_MAP,
		WON_RANDOM_MAP,
		WON_MULTIPLAYER_MAP,
		;
	}

	enum EAchievementGameType {
		NA,
		ANY,
		MULTIPLAYER,
		MULTIPLAYER_OR_CAMPAIGN,
		CAMPAIGN,
	    RANDOM;
	}

	public enum EAchievementScope {
		GLOBAL,
		IN_ONE_GAME,
		IN_ONE_TURN,
		IN_ONE_DAY,
	}

	/**
	 * Merges the counters of sourceValues into targetValues and records the reached achievements.
	 * Returns whether anything changed.
	 */
	public static boolean merge(AccountDataHandler.AccountData accountData, CounterValues targetValues, CounterValues sourceValues, Achievements achs) {
		boolean hasChange = false;
		for(Map.Entry<EAchievementScope, HashMap<String, Counter>> scopeEntry: sourceValues.getCountedsByScopeCache().entrySet()) {
			HashMap<String, Counter> mergeInto = scopeEntry.getValue();
			HashMap<String, Counter> intoGlobs = mergeGetScopeCounters(targetValues, scopeEntry.getKey());
			for (Map.Entry<String, Counter> e: mergeInto.entrySet()) {
				Counter sourceCounter = e.getValue();
				String achievementID = e.getKey();
				
				// Counters whose id has no loaded definition are skipped and left unchanged.
				AchievementDefinition def = LoadAchievements.loadedAchievements.get(achievementID);
				if(def == null) {
					continue;
				}
				
				// Already achieved ids are skipped, so their source counter is neither merged nor
				// reset.
				if(achs.achieveds.containsKey(achievementID)) {
					continue;//it is already achieved
				}
				// In-game goals are judged on this game's counter alone and are never added into
				// the target.
				if(def.isInGameKind() && def.isReached(sourceCounter)) {
					achs.achieve(achievementID);
					accountData.addNotifMessage(new NotifMessage(NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED, achievementID));
					sourceCounter.reset(def);
					hasChange = true;
				}
				if((def.isInGameKind())) {
					continue;//the rest we do not care, local achievement
				}

			    // Other scopes add up: the value goes into the target, and the source counter is
			    // reset afterwards so that a later merge does not count it again.
			    targetValues.addValue(achievementID, sourceCounter.value);
				sourceCounter.reset(def);
				// addValue files a new counter under its definition's scope, which is the scope
				// being walked, so it is found in intoGlobs.
				Counter intoCounter = intoGlobs.get(achievementID);
				if (def.isReached(intoCounter)) {
					achs.achieve(achievementID);
					accountData.addNotifMessage(new NotifMessage(NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED, achievementID));
					intoCounter.reset(def);
				}
			    // Set for every merged counter that is not in-game, even when nothing was
			    // achieved.
			    hasChange = true;
			}
		}

		return hasChange;
	}

	/** The account's own counters (events counted outside a game, e.g. upgrades bought) that reached their goal. */
	public static void checkAccountGoals(AccountDataHandler.AccountData accountData) {
		for (Map.Entry<String, Counter> e : accountData.getCounterValues().counteds.entrySet()) {
			AchievementDefinition def = LoadAchievements.loadedAchievements.get(e.getKey());
			// Only goals outside a game that are not yet achieved and are now reached go on.
			if (def == null || def.isInGameKind() || accountData.getAchievements().isAchieved(e.getKey()) || !def.isReached(e.getValue())) continue;
			accountData.getAchievements().achieve(e.getKey());
			accountData.addNotifMessage(new NotifMessage(NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED, e.getKey()));
			e.getValue().reset(def);
		}
	}

	/**
	 * Returns the target's map for the scope, creating and storing an empty one on first use.
	 */
	private static HashMap<String, Counter> mergeGetScopeCounters(CounterValues cntVals, EAchievementScope intoWhichScope) {
		HashMap<String, Counter> mergeScopeCounters = cntVals.getCountedsByScopeCache().get(intoWhichScope);
		if(mergeScopeCounters == null) {
			mergeScopeCounters = new HashMap<String, Counter>();
			cntVals.getCountedsByScopeCache().put(intoWhichScope, mergeScopeCounters);
		}
		return mergeScopeCounters;
	}


	public static AchievementDefinitions getSample() {
		return null;
	}
}
