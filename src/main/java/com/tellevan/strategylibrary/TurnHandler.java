package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;

/**
 * Whose turn it is and who watches: passes the turn from seat to seat, starts each turn (unit
 * refresh, production, effects, triggers), hands AI seats to the AI and network seats to the
 * server. Only currentPlayerIndex is saved; the rest is rebuilt by initTurnHandler.
 */
public class TurnHandler {
	public int currentPlayerIndex;
	public transient Player currentPlayer;
	/** The player whose view the screen shows (fog of war, messages). */
	public transient Player currentObservingPlayer;
	private transient Game game;
	private transient WorldMap map;
	private transient GameForm gameForm;

	public TurnHandler(Game game, WorldMap map, GameForm gameForm) {
		initTurnHandler(game, map, gameForm);
	}

	public void initTurnHandler(Game game, WorldMap map, GameForm gameForm) {
		this.game = game;
		this.map = map;
		this.gameForm = gameForm;
		if (game.players == null || game.players.length == 0) return;
		if (currentPlayerIndex < 0 || currentPlayerIndex >= game.players.length) currentPlayerIndex = 0;
		currentPlayer = game.players[currentPlayerIndex];
		currentObservingPlayer = findObservingPlayer();
	}

	/** Network game: the logged account's seat. Local game: the human to move, else the last human before. */
	private Player findObservingPlayer() {
		if (game.isNetworkGame) {
			Player logged = game.getLoggedPlayer();
			return logged != null ? logged : currentPlayer;
		}
		if (currentPlayer != null && currentPlayer.controller == Defines.EController.HUMAN) return currentPlayer;
		if (currentObservingPlayer != null && currentObservingPlayer.controller == Defines.EController.HUMAN) return currentObservingPlayer;
		for (Player p : game.players) if (p.controller == Defines.EController.HUMAN) return p;
		return currentPlayer;
	}

	public Player getCurrentPlayer() { return currentPlayer; }

	public void setCurrentPlayerIndex(int index) {
		currentPlayerIndex = index;
		currentPlayer = game.players[index];
		currentObservingPlayer = findObservingPlayer();
	}

	public boolean isUnitTurn(Unit u) { return isUnitTurn(u, true); }

	/** The unit's owner is to move (strict: and it is a human seat, so the user may command it). */
	public boolean isUnitTurn(Unit u, boolean strict) {
		return u != null && currentPlayer != null && u.getPlayer() == currentPlayer && (!strict || currentPlayer.isHumanControlled());
	}

	public boolean isCurrentObservingPlayerPlaying() {
		return currentObservingPlayer != null && currentObservingPlayer.isPlaying();
	}

	/** The seat to move is the logged account's. */
	public boolean isLoggedPlayerPlaying() {
		return currentPlayer != null && currentPlayer == game.getLoggedPlayer();
	}

	/** AI seats and the logged account's seat are played on this device; other network seats are not. */
	private boolean isPlayedOnThisDevice(Player p) {
		return !game.isNetworkGame || p.isAiControlled() || p == game.getLoggedPlayer();
	}

	/**
	 * The seat to move ends its turn: achievements, then the turn passes on. The next seat plays
	 * here, or (network game, another account's seat) the game is saved and uploaded and the
	 * screen turns read-only.
	 */
	public void playerSaidNextTurn(GameForm gf, boolean saveGame, boolean sendIfNetwork) {
		if (game.status == Game.EGameStatus.GAME_OVER && !game.isNetworkGame) return;
		if (currentPlayer.isHumanControlled() && gf != null && gf.adh != null) EventHandler.eventPlayerPressesNextTurn(gf.adh, game);
		if (game.isNetworkGame && !currentPlayer.isAiControlled() && currentPlayer != game.getLoggedPlayer()) currentPlayer.cntNextTurnSkipped++;
		playerSaidNextTurnCore();
		if (game.isNetworkGame && !isPlayedOnThisDevice(currentPlayer)) {
			if (sendIfNetwork) game.saveAndSendGame(true);
			if (gf != null) {
				gf.setReadonlyModePermanent(false);
				gf.getActionListManager().setState(ActionListManager.EStates.WAIT_OTHERS);
			}
			if (map.mapUiConnector != null) map.mapUiConnector.setPlayerEmulationToWaiting();
			return;
		}
		if (game.isNetworkGame && gf != null && gf.isReadonlyMode()) {
			gf.setReadonlyModeTemporary(false);
			gf.getActionListManager().setState(ActionListManager.EStates.MY_TURN);
		}
		startCurrentPlayerTurn(false, false);
		if (saveGame && gf != null && currentPlayer.isHumanControlled() && !GameForm.isModifyMode)
			LocalSaveManager.saveGameSyncedWithOptions(gf, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
	}

	/** Passes the turn to the next seat still in the game (also when replaying another player's END_TURN). */
	public void playerSaidNextTurnCore() {
		ActionListManager.addAction(game, Action.EActionTypes.END_TURN);
		currentPlayer.cntNextTurnPresses++;
		game.turnGlobalCounter++;
		game.setTurnActionSeq(0);
		int n = game.players.length;
		for (int i = 1; i <= n; i++) {
			Player p = game.players[(currentPlayerIndex + i) % n];
			if (p.isNeutral() || p.getStatus() == Player.STATUS_LOST || p.getStatus() == Player.STATUS_WAITING_JOIN && !p.isAiControlled()) continue;
			currentPlayerIndex = (currentPlayerIndex + i) % n;
			break;
		}
		currentPlayer = game.players[currentPlayerIndex];
		Player before = currentObservingPlayer;
		currentObservingPlayer = findObservingPlayer();
		if (game.maxTurnLimit > 0 && currentPlayer.cntNextTurnPresses >= game.maxTurnLimit && game.status != Game.EGameStatus.GAME_OVER) {
			game.status = Game.EGameStatus.GAME_OVER;
			for (Player p : game.players) if (p.isPlaying() && !p.isNeutral()) p.setStatus(Player.STATUS_WON);
		}
		if (before != currentObservingPlayer && game.isHotseatGame() && map.mapUiConnector != null)
			map.mapUiConnector.showMsgHotseatPlayer(currentObservingPlayer);
	}

	/** Starts the turn of the seat to move; resume = a loaded or new game continues the running turn. */
	public void startCurrentPlayerTurn(boolean resume, boolean unused) {
		startCurrentPlayerTurnCore(resume, unused);
		// units with a waypoint go on toward it as the turn starts
		if (!resume && map.mapUiConnector != null && game.status != Game.EGameStatus.GAME_OVER)
			for (Unit u : map.getAllPlayerUnits(currentPlayer, 0)) {
				com.tellevan.strategylibrary.ai.BasicTaskToPost t = u.isFactoryBuildingNoTC() ? null : u.goToWayPoint(true);
				if (t != null) map.mapUiConnector.basicTaskExecution(t);
			}
		if (currentObservingPlayer != null && !currentObservingPlayer.isNeutral()) currentObservingPlayer.refreshVisibility(true, true);
		if (map.mapUiConnector == null || game.status == Game.EGameStatus.GAME_OVER || GameForm.isModifyMode) return;
		map.mapUiConnector.labelRelevantStateChanged();
		if (currentPlayer.isAiControlled() && isPlayedOnThisDevice(currentPlayer) && (gameForm == null || !gameForm.isReadonlyModeEmulateOtherMultiPlayer()))
			map.mapUiConnector.startAiForCurrentPlayer();
		else
			map.mapUiConnector.showAiIsNotPlaying();
	}

	/**
	 * A new turn gives the seat's units their movement and actions back, runs down effects and
	 * production (finished units appear, finished techs are granted) and checks the turn triggers.
	 */
	public void startCurrentPlayerTurnCore(boolean resume, boolean unused) {
		if (!resume) {
			ActionListManager.addAction(game, Action.EActionTypes.START_TURN);
			Player p = currentPlayer;
			for (Unit u : map.getAllPlayerUnits(p, 0)) {
				u.remainingMovement = u.isSetDisabled ? 0 : u.getMovementRange();
				u.remainingActionCount = u.isSetDisabled ? 0 : u.maxActionCount;
				u.revokeOnNextTurn = false;
				if (u.weaponEffectAffects != null)
					for (Unit.EffectAffect a : new ArrayList<Unit.EffectAffect>(u.weaponEffectAffects))
						if (a.turnsLeft > 0 && --a.turnsLeft == 0) EffectManager.removeEffect(u, a, false);
				if (u.isCurrentlyBuilding()) runProduction(p, u);
				if (map.mapUiConnector != null) map.mapUiConnector.updateUiUnitRemainingToDo(u);
			}
			p.setUnitListUpToDate(false);
		}
		if (!resume && map.mapUiConnector != null) EventHandler.eventPlayerTurnStarted(game, currentPlayer);
		else {
			TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_PLAYER_TURN_NR_STARTED);
			TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_PLAYER_TURN_COUNTDOWN);
		}
	}

	/** One turn of a factory's production; a finished item appears (unit) or is granted (tech). */
	private void runProduction(Player p, Unit builder) {
		Unit.ParamToBuild pb = builder.currentlyBuilding;
		if (pb.turnsLeft > 0) pb.turnsLeft -= 1;
		if (pb.turnsLeft > 0) return;
		int type = pb.getCreateUnitType();
		Unit sample = UnitSamples.getSample(type);
		if (sample == null) { builder.currentlyBuildingCancel(true); return; }
		if (sample.isTechnology) {
			p.addTech(type);
			if (map.mapUiConnector != null) map.mapUiConnector.notifyNewTech(type, true, builder);
			TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_TECH_INVENTED);
		} else {
			if (Unit.hasSpecUnitAction(type, Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_UNIQUE) && map.getUniqueOrLegendaryUnitOnMap(type, p) != null) {
				if (map.mapUiConnector != null) map.mapUiConnector.notifyUniqueOrLegendaryStoppedProduction(sample, builder);
				builder.currentlyBuildingCancel(true);
				return;
			}
			int pop = p.getUnitCountForPopLimit(map);
			if (pop >= game.maxPop) {
				if (map.mapUiConnector != null) map.mapUiConnector.notifyPopLimitReached(builder, pop);
				return;
			}
			if (map.mapUiConnector == null) return;
			Unit made = map.mapUiConnector.addUnitToGameCall(type, p, builder, pb.targetLocation);
			if (made == null) return;
			// a factory's waypoint is where its products go
			if (builder.wayPoint != null && made.getSafeRow() >= 0) made.setWayPoint(builder.wayPoint);
			EventHandler.eventUnitOrTechProduced(game, p, made, builder);
		}
		if (sample.isTechnology) EventHandler.eventUnitOrTechProduced(game, p, sample, builder);
		builder.currentlyBuildingCancel(true);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_TECH_IN_PROGRESS);
	}

	/** A network seat that let its time run out is handed to the AI, which then plays its turn. */
	public void kickCurrentPlayer() {
		Player p = currentPlayer;
		if (p == null || p.isAiControlled() || p.isNeutral()) return;
		if (!Player.isKickedHumanGlobalID(p.globalID)) {
			String old = p.globalID;
			p.globalID = Player.KICKED_PREFIX + old;
			for (Player o : game.players)
				if (o.allyGlobalIDs != null && o.allyGlobalIDs.remove(old)) o.allyGlobalIDs.add(p.globalID);
		}
		p.controller = Defines.EController.AI1;
		if (gameForm != null) gameForm.setReadonlyModeTemporary(false);
		startCurrentPlayerTurn(true, false);
	}
}
