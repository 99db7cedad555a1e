/*
 * Static hooks that game code calls when something happens. Each hook passes the event on to some
 * of: TriggerManager reruns for the matching condition type, achievement counters, score and XP
 * data, the map label refresh and the game-over check. The hooks keep no state of their own. Most
 * take the Game so its triggers can be rerun, while account-level hooks work on AccountDataHandler
 * data instead.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.achievements.AchievementHandler;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementScope;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementType;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.unit.EffectManager;

/**
 * Hooks that are called in certain in game moments
 * 
 * Easy to find all the hooks in one place
 *
 */
public class EventHandler {
	
	/**
	 * Triggers rerun before scoring, and the game-over check for the losing side comes last, after
	 * counters, XP and labels are updated. A null killerPlayer skips all scoring and XP.
	 */
	public static void eventUnitDestroyed(Game game, Player killedUnitsPlayer, int unitTypeKilled,Player killerPlayer ){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_DESTROYED);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJS_IN_AREA);
		
		if(killerPlayer != null ){
			killerPlayer.addScoreKillOrConvert(UnitSamples.getSample(unitTypeKilled));
			killerPlayer.getCounterValues().eventOccurs(EAchievementType.KILL_ANY_OF_WHATS_AMOUNT_TIMES,unitTypeKilled,null);
			killerPlayer.getCounterValues().eventOccurs(EAchievementType.KILL_ALL_OF_WHATS,unitTypeKilled,null);
		}
		
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		
		if(killerPlayer != null )
			killerPlayer.getXpPlayerMapData().unitDestroyed(unitTypeKilled);
		
		game.gameOverCheck(killedUnitsPlayer,null);
	}
	
	public static void eventUnitRemainActionChanged(Game game, Unit unit){
		// Triggers run only when the unit has just run out of actions, not when actions are
		// regained.
		if(!unit.isRemainingAction() )
			TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION);
	}
	/**
	 * Only the killing unit's ON_KILL_ENEMY effects run; the player and type arguments are not
	 * read.
	 */
	public static void eventUnitDestroyedByUnit(Game game,Player player, int utypeID, Unit killedByThisUnit,Player killedByThisUnitsPlayer){
		if(killedByThisUnit!=null )
			EffectManager.runEffectAffectsOnTrigger(killedByThisUnit, Const.EEffectTriggers.ON_KILL_ENEMY,0);
	}

	/**
	 * Counters and score go to unit.getPlayer(), the owner after the change, and the game-over
	 * check is made for the former owner.
	 */
	public static void eventUnitChangedOwner(Game game, Player formerOwner,Unit unit, Unit murderer){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_OWNED);
		
		// Conversion counters count only units that are not occupiable and were taken by a unit.
		if(!unit.isOccupiable() && murderer!=null )
			unit.getPlayer().getCounterValues().eventOccurs(EAchievementType.CONVERT_ANY_OF_WHATS_AMOUNT_TIMES,unit.type,murderer==null?null:murderer.type);
		
		if(!unit.isOccupiable() && murderer!=null )
			unit.getPlayer().getCounterValues().eventOccurs(EAchievementType.CONVERT_ALL_OF_WHATS,unit.type,murderer==null?null:murderer.type);
		
		// Units where isTC holds, and occupiable factories, score as occupation, split by whether
		// the former owner was neutral. Any other unit scores as a kill or conversion. formerOwner
		// must not be null on the occupation path.
		if(unit.isTC() || (unit.isOccupiable() && unit.isFactory()) ){
			if(formerOwner.isNeutral())
				unit.getPlayer().addScoreOccupyNeutral(unit);
			else 
				unit.getPlayer().addScoreOccupyEnemy(unit);
		}else{
			unit.getPlayer().addScoreKillOrConvert(unit);
		} 
		
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		
		game.gameOverCheck(formerOwner,null);
	}
	
	/**
	 * Position-based conditions are rechecked after every move; the target coordinates are not
	 * read.
	 */
	public static void eventUnitMoved(Game game, Unit mover,int tx,int ty){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_TO_AREA);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJS_IN_AREA);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_TO_OBJ);
	}
	
	/**
	 * A loaded game reruns the same three position conditions as a move, so those triggers see the
	 * restored positions.
	 */
	public static void eventGameLoaded(Game game){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_TO_AREA);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJS_IN_AREA);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_TO_OBJ);
	}
	
	public static void eventUnitAdded(Game game, Player player,Unit added,Unit ownerUnit){
		// Labels refresh only for units added while under construction.
		if(added.isUnderConstruction )
			game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJS_IN_AREA);
	}
	
	public static void eventUnitOrTechProduced(Game game, Player player,Unit produced,Unit producer){
		// producer is dereferenced here, so both units must be non-null.
		player.getCounterValues().eventOccurs(EAchievementType.PRODUCE_ANY_OF_WHATS_AMOUNT_TIMES,produced.type,producer.type);
		player.getCounterValues().eventOccurs(EAchievementType.PRODUCE_ALL_WHATS,produced.type,producer.type);
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		player.getXpPlayerMapData().thingProduced(produced.type);
	}
	
	public static void eventUnitHpChanged(Game game, Unit unit){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_HP_IS_BETW_NR);
	}
	
	public static void eventUnitTransformedToNewId(Game game, Unit unit){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_DESTROYED);
	}
	
	public static void eventPlayerPressesNextTurn(AccountDataHandler accountDataHandler,Game game){
		// The current player's one-turn scope is closed before its counters are merged into the
		// account. The account is saved only when merge reports a change.
		game.turnHandler.currentPlayer.getXpPlayerMapData().playerTakesTurnNow();

		game.turnHandler.currentPlayer.getCounterValues().scopeEnded(EAchievementScope.IN_ONE_TURN);
		AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
		if(AchievementHandler.merge(accountData,accountData.getCounterValues(),game.turnHandler.currentPlayer.getCounterValues(),accountData.getAchievements() ))
			accountDataHandler.saveAccountData();
		
		// The press time in milliseconds is kept statically on AccountDataHandler.
		AccountDataHandler.lastNextTurnPressTSms = System.currentTimeMillis(); // means it was recently pressed
	}

	public static void eventChatPosted(Game game, Player chatter,boolean conditions,boolean startsWithUppercase){
		// Each call reports one use; the other arguments are not read.
		chatter.getCounterValues().eventOccurs(EAchievementType.CHAT_USED_AMOUNT_TIMES,1);
	}

	public static void eventPlayerProductionChanged(Game game,Player player,int unitType){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_TECH_IN_PROGRESS);
	}

	public static void eventPlayerStatusChanged(Game game, Player player,int newStatus){
		// Status 2 marks the player as lost and 1 clears it. Any other value leaves the flag as
		// is, while the defeat triggers rerun on every call.
		if(newStatus == 2){
			player.getXpPlayerMapData().setIsLose(true);
		}else if(newStatus == 1){
			player.getXpPlayerMapData().setIsLose(false);
		}
		
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_PLAYER_DEFEATED);
	}
	
	public static void eventPlayerTurnStarted(Game game, Player player){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_PLAYER_TURN_NR_STARTED);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_PLAYER_TURN_COUNTDOWN);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_TECH_INVENTED);
		
		// Each started turn reports one to the turns-played counter.
		player.getCounterValues().eventOccurs(EAchievementType.PLAY_AMOUNT_NUMBER_OF_TURNS,1);
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
	}

	public static void eventPlayerVisibilityRefreshed(Game game, Player player,boolean refreshed){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER);
	}

	public static void eventUnitRemainMovementChanged(Game game, Unit unit){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT);
	}

	public static void eventUnitSelected(Game game, Unit selectedUnit){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_OBJ_SELECTED);
	}
	
	public static void eventGemGetDonate(AccountDataHandler.AccountData accountData, int gemGet) {
		accountData.getCounterValues().eventOccurs(EAchievementType.GET_AMOUNT_GEMS_BY_DONATE,gemGet);
	}

	public static void eventBuyCosmetic(AccountDataHandler accountData, int gemCost){
	}
	
	public static void eventBuyUpgrade(AccountDataHandler accountData, int gemCost,boolean buyThenUse){
		// A purchase counts only when buyThenUse is false. It reports 1 to the purchase counter
		// and gemCost to the gem-cost counter, e.g. a 40-gem upgrade passes 1 and 40.
		if(!buyThenUse ){
			AccountDataHandler.AccountData accData = accountData.getAccountData();
			accData.getCounterValues().eventOccurs(EAchievementType.BUY_AMOUNT_OF_UPGRADE,1);
			accData.getCounterValues().eventOccurs(EAchievementType.BUY_AMOUNT_GEMCOST_OF_UPGRADE,gemCost);
		}
	}

	public static void eventUpgradeEffectUsed(AccountDataHandler accountData,boolean inGame) {
		// inGame chooses which of the two usage counters receives the single use.
		accountData.getAccountData().getCounterValues().eventOccurs(
				inGame?EAchievementType.UPGRADE_EFFECT_USED_AMOUNT_TIMES_IN_GAME:EAchievementType.UPGRADE_EFFECT_USED_AMOUNT_TIMES_OUT_GAME, 1);
	}
	
	/**
	 * Each call for a won game adds one to a won-map counter chosen by map class. Anything other than RND or
	 * MULTI, null included, counts as campaign.
	 */
	public static void gameFinished(EMapClass classs, boolean wonGame,int finishTurn, int gameScore, AccountDataHandler account) {
		if(!wonGame)
			return;
		AccountDataHandler.AccountData accData = account.getAccountData();
		if(classs == EMapClass.RND ){
			accData.getCounterValues().eventOccurs(EAchievementType.WON_RANDOM_MAP,1);
		}else if(classs == EMapClass.MULTI ){
			accData.getCounterValues().eventOccurs(EAchievementType.WON_MULTIPLAYER_MAP,1);
		}else{
			accData.getCounterValues().eventOccurs(EAchievementType.WON_CAMPAINGN_MAP,1);
		}
	}

	public static enum EMapClass{CAMP,RND,MULTI};
	
	
}
