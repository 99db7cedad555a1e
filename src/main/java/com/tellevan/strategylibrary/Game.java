package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionList;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.trash.EngineX;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One game: its players, world map, turn handler, settings chosen at creation and the network
 * game state. Saved whole by Gson (LocalSaveManager), so the field names are the save format.
 */
public class Game {
	public static enum EAnimSkip {START, STOP}
	public static enum EGameSpecOption {FRIENDS_ONLY}
	public static enum EGameStatus {WAIT_JOINER, WAIT_PLAYER_TURN, GAME_OVER}
	public static enum EReinitializeType {DEFINES, MAPS, MAPS_FLUSH, FULL}

	/** The game's unit rules (the game module's Units), set by the launcher. */
	public static IUnits units;
	public static Const consts = new Const();
	public static UiUnits uiUnits = new UiUnits();
	private static String loggedPlayerGlobalID;

	public String globalGameID;
	public String gameName;
	public String password;
	public Integer bet;
	public Integer reliabilityFilter;
	public boolean isNetworkGame;
	public boolean isMapDesignDraft;
	public EGameStatus status = EGameStatus.WAIT_PLAYER_TURN;
	public Defines.EController difficulty;

	public Player[] players;
	public Player playerNeutral;
	public WorldMap mWorldMap;
	public TurnHandler turnHandler;
	public MapIdent modifiedMapIdent;

	public WorldMap.EMapStartingUnits onCreateMapStartingUnits;
	public WorldMap.EMapTechs onCreateMapTechs;
	public WorldMap.EMapUpgrades onCreateMapUpgrades;
	public WorldMap.EMapTCs onCreateNumberOfTCs;
	public ArrayList<EGameSpecOption> gameSpecOptions;
	public int maxPop = 200;
	public int maxTurnLimit;
	public int maxUsableUpgrades;
	public int maxWaitMinutesToTakeTurn = Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN;

	/** Counts every next-turn press of any player; the action log is keyed by it. */
	public int turnGlobalCounter;
	private int turnActionSeq;
	public ArrayList<ActionList> actionListsArr = new ArrayList<ActionList>();
	public Integer actionListLatestLoggedTurn;

	private GameMessages gameMessages;
	private TriggerManager.Trigger[] triggers;

	/**
	 * The per-unit UI class lists of the older, class-based unit definitions. Units now come from
	 * the data files (LoadUnitDefinitions), so the lists hold only classes registered here.
	 */
	public static class UiUnits {
		public ArrayList<Class<?>> buildableUnits = new ArrayList<Class<?>>(), nonBuildableUnits = new ArrayList<Class<?>>(), technologies = new ArrayList<Class<?>>();

		public Class<?>[] getBuildableUnits() { return buildableUnits.toArray(new Class<?>[0]); }
		public Class<?>[] getNonBuildableUnits() { return nonBuildableUnits.toArray(new Class<?>[0]); }
		public Class<?>[] getBuildableTechnologies() { return technologies.toArray(new Class<?>[0]); }

		/** Instantiates each registered class once so its textures get loaded into the engine. */
		public void initUiUnitTextures(Activity activity, EngineX engine) {
			for (ArrayList<Class<?>> l : new ArrayList[]{buildableUnits, nonBuildableUnits, technologies})
				for (Class<?> c : l) {
					try {
						Ui.UiUnit u = (Ui.UiUnit) c.newInstance();
						u.unit = u.getNewUnitInstance(null);
					} catch (Exception e) {
						throw new RuntimeException("initUiUnitTextures: " + c.getName(), e);
					}
				}
		}
	}

	public static int[] getBuildableUnits() { return Unit.buildOrderUnitsLoaded; }
	public static int[] getNonBuildableUnits() { return Unit.buildNotOrderUnitsLoaded; }
	public static int[] getBuildableTechnologies() { return Unit.buildOrderTechsLoaded; }

	/**
	 * DEFINES: what a background run needs (context of the unit rules, constants). MAPS: loads the
	 * map lists when absent. MAPS_FLUSH: drops and reloads them. FULL: fresh constants and the rest.
	 */
	public static void callReinitializer(ContextWrapper context, EReinitializeType type) {
		callReinitializer(context, type, false);
	}

	public static synchronized void callReinitializer(ContextWrapper context, EReinitializeType type, boolean withUserMaps) {
		if (type == EReinitializeType.FULL) {
			consts = new Const();
			Maps.cacheMapsDirectory(context.getAssets(), "tmx_free_random_maps/");
			Maps.cacheMapsDirectory(context.getAssets(), "tmx_free_campaign_maps/");
			LoadShopItems.loadShopConfig();
		}
		if (consts == null) consts = new Const();
		if (units != null) units.setContextIfNull(context);
		if (type == EReinitializeType.MAPS_FLUSH) Maps.flushMaps();
		if (type == EReinitializeType.MAPS || type == EReinitializeType.MAPS_FLUSH) {
			if (Maps.mapLists == null || Maps.mapLists.size() == 0) {
				LoadMaps.loadMapsFromJson();
				withUserMaps = true;
			}
			if (withUserMaps) LoadMaps.loadMapsUserCreated(context, null);
		}
	}

	public static void cacheLoggedUser(Context context) {
		loggedPlayerGlobalID = AccountFragment.getLoggedPlayerGlobalID(context);
	}

	public static String getLoggedPlayerGlobalID() {
		return loggedPlayerGlobalID;
	}

	/** The logged account's player in this game, by the cached ID; null if not playing here. */
	public Player getLoggedPlayer() {
		return loggedPlayerGlobalID == null ? null : getPlayerByID(loggedPlayerGlobalID);
	}

	public Player getLoggedPlayer(Context context) {
		cacheLoggedUser(context);
		return getLoggedPlayer();
	}

	/** True when the game waits for a turn and the current seat is the logged account's. */
	public static boolean isLoggedPlayerTurn(String currentPlayerGlobalID, EGameStatus status, Defines.EController controller) {
		return status == EGameStatus.WAIT_PLAYER_TURN && controller != null && !Defines.isControllerAi(controller)
				&& currentPlayerGlobalID != null && ZTSPacket.cmpString(currentPlayerGlobalID, loggedPlayerGlobalID);
	}

	public boolean isLoggedPlayerTurn() {
		Player p = turnHandler == null ? null : turnHandler.currentPlayer;
		return p != null && isLoggedPlayerTurn(p.globalID, status, p.controller);
	}

	/** True when the turn before the current one was followed through the live action log. */
	public boolean isLatestTurnWasLogged() {
		return actionListLatestLoggedTurn != null && actionListLatestLoggedTurn >= turnGlobalCounter - 1;
	}

	public void generateGameID(GameForm gameForm) {
		String owner = getLoggedPlayerGlobalID();
		globalGameID = (owner == null ? "L" : owner) + "_" + UUID.randomUUID().toString();
	}

	public Player getPlayerByID(String globalID) {
		if (globalID == null || players == null) return null;
		for (Player p : players)
			if (p != null && globalID.equals(p.globalID)) return p;
		if (playerNeutral != null && globalID.equals(playerNeutral.globalID)) return playerNeutral;
		return null;
	}

	public Player getPlayerByPlayerIndex(int playerIndex) {
		if (players == null || playerIndex < 0 || playerIndex >= players.length) return playerNeutral;
		return players[playerIndex];
	}

	public int getNonNeutralPlayerCount() {
		int c = 0;
		for (Player p : players) if (!p.isNeutral()) c++;
		return c;
	}

	public int getLivingHumanPlayerCount() {
		int c = 0;
		for (Player p : players)
			if (!p.isNeutral() && !p.isAiControlled() && p.getStatus() <= Player.STATUS_PLAYING) c++;
		return c;
	}

	/** Free multiplayer seats and all seats, as "free/total". */
	public String getPlayerMultiplayerCountJoinables() {
		int free = 0;
		for (Player p : players)
			if (!p.isNeutral() && p.controller == Defines.EController.MULTIPLAYER && p.getStatus() == Player.STATUS_WAITING_JOIN) free++;
		return free + "/" + getNonNeutralPlayerCount();
	}

	public int getTurnNumber() {
		return turnHandler == null || turnHandler.currentPlayer == null ? 1 : turnHandler.currentPlayer.getPlayerIsInTurn();
	}

	public int getTurnActionSeq() { return turnActionSeq; }
	public void setTurnActionSeq(int seq) { turnActionSeq = seq; }
	public int getTurnActionNextSeq() { return ++turnActionSeq; }

	public GameMessages getGameMessages() {
		if (gameMessages == null) gameMessages = new GameMessages();
		return gameMessages;
	}

	public TriggerManager.Trigger[] getTriggers() { return triggers; }

	/** The game keeps its own copy, so trigger state changes stay in this game. */
	public void setTriggers(TriggerManager.Trigger[] trs) {
		triggers = trs == null ? null : (TriggerManager.Trigger[]) ZTSPacket.Serializing.safeCopy(trs);
	}

	public MapIdent getMapIdent() {
		return modifiedMapIdent != null ? modifiedMapIdent : Maps.getMap(mWorldMap.mapName);
	}

	/** A game played on a map designed on this device (a custom map id), not a published one. */
	public boolean isMapDesignRunnedMap() {
		return isMapDesignDraft || (mWorldMap != null && mWorldMap.mapName != null && mWorldMap.mapName.startsWith(Maps.C_CUSTOM_MAP_PREFIX)
				&& (modifiedMapIdent == null || !modifiedMapIdent.isPublishedOnDeviceDesignedMap));
	}

	public boolean isBetGame() { return bet != null && bet > 0; }
	public boolean isPrivateGame() { return !ZTSPacket.isStrEmpty(password); }
	public boolean isFriendsOnlyGame() { return gameSpecOptions != null && gameSpecOptions.contains(EGameSpecOption.FRIENDS_ONLY); }

	/** Two or more human seats on one device. */
	public boolean isHotseatGame() {
		if (isNetworkGame) return false;
		int humans = 0;
		for (Player p : players) if (p.controller == Defines.EController.HUMAN) humans++;
		return humans > 1;
	}

	public boolean canUseUpgrades() { return onCreateMapUpgrades != null && onCreateMapUpgrades != WorldMap.EMapUpgrades.NO; }
	public boolean canUseFunUpgradeUnits() { return canUseUpgrades(); }
	public boolean canUseFunUpgrades() { return canUseUpgrades() && onCreateMapUpgrades != WorldMap.EMapUpgrades.ONLY_UNITS; }

	/** False when a unit or a tech of the save is unknown to this app version. */
	public boolean isGameContainsOnlyKnownUnitsAndTechs() {
		for (Unit u : mWorldMap.getAllPlayerUnits(null, 0))
			if (!FileHandling.isUnitExistsInGame(u.type)) return false;
		for (Player p : players)
			if (p.techs != null) for (Integer t : p.techs) if (!FileHandling.isUnitExistsInGame(t)) return false;
		return true;
	}

	/** Links each player with the players of the same team (team 0 = alone). */
	public void setPlayerAllyRelationsBasedOnTeamNr() {
		for (Player p : players) {
			p.allyGlobalIDs = new ArrayList<String>();
			for (Player o : players)
				if (o == p || (p.getTeamNumber() != 0 && p.getTeamNumber() == o.getTeamNumber() && !o.isNeutral()))
					p.allyGlobalIDs.add(o.globalID);
		}
	}

	public boolean isPlayerAWinner(Player p) {
		return p != null && p.getStatus() == Player.STATUS_WON;
	}

	public void setPlayerStatusLost(Player p) {
		p.setStatus(Player.STATUS_LOST);
	}

	/** A defeated player gets back in the game (a trigger hands it units). */
	public void setPlayerStatusRevivePlayerIfNeeded(Player p) {
		if (p.getStatus() == Player.STATUS_LOST) {
			p.setStatus(Player.STATUS_PLAYING);
			if (status == EGameStatus.GAME_OVER) status = EGameStatus.WAIT_PLAYER_TURN;
		}
	}

	/**
	 * Ends the game when the players still in it are all allies: they become winners. Kept
	 * idempotent so it can run after every status change.
	 */
	public void gameOverStatusFix() {
		if (status == EGameStatus.WAIT_JOINER) return;
		Player first = null;
		for (Player p : players) {
			if (p.isNeutral() || p.getStatus() == Player.STATUS_LOST) continue;
			if (first == null) first = p;
			else if (!first.isAlly(p)) return;
		}
		status = EGameStatus.GAME_OVER;
		for (Player p : players)
			if (first != null && !p.isNeutral() && p.getStatus() != Player.STATUS_LOST && first.isAlly(p)) p.setStatus(Player.STATUS_WON);
	}

	/** After a loss of units or ownership: a player without units is out, then the end of the game is checked. */
	public void gameOverCheck(Player p, Object unused) {
		if (status == EGameStatus.GAME_OVER || GameForm.isModifyMode) return;
		if (p != null && !p.isNeutral() && p.getStatus() == Player.STATUS_PLAYING && p.getOwnedUnitsCount() == 0) {
			setPlayerStatusLost(p);
			if (mWorldMap.mapUiConnector != null && p == turnHandler.currentObservingPlayer) gameOverCall(true, p.getScore(), null);
		}
		gameOverStatusFix();
		if (status == EGameStatus.GAME_OVER) {
			Player o = turnHandler.currentObservingPlayer;
			if (o != null && isPlayerAWinner(o)) gameOverCall(true, o.getScore(), null);
			if (isNetworkGame) ActionListManager.addAction(this, Action.EActionTypes.GAME_OVER);
		}
	}

	/** A trigger declares the winner: its team wins, everybody else loses. */
	public void gameOverPlayerVictor(Player winner, String message) {
		for (Player p : players) {
			if (p.isNeutral()) continue;
			p.setStatus(winner.isAlly(p) ? Player.STATUS_WON : Player.STATUS_LOST);
		}
		status = EGameStatus.GAME_OVER;
		if (mWorldMap.mapUiConnector == null) return;
		if (!ZTSPacket.isStrEmpty(message)) mWorldMap.mapUiConnector.showMessage(Lang.getString(R.string.ZTS_Confirmation), message, false);
		Player o = turnHandler.currentObservingPlayer;
		if (o != null) gameOverCall(true, o.getScore(), null);
	}

	/** Shows the end-of-game evaluation to the observing player (if showIt). */
	public void gameOverCall(boolean showIt, int score, Object serialized) {
		if (!showIt || mWorldMap.mapUiConnector == null) return;
		Player o = turnHandler.currentObservingPlayer;
		mWorldMap.mapUiConnector.gameOverForObservingPlayer(isPlayerAWinner(o), score, o == null ? -1 : o.playerIndex, serialized == null ? null : serialized.toString());
	}

	/** Mails a saved game (its JSON attached) to the developer, from the running games menu. */
	public static void sendGameEmailRunningGame(Context context, String globalGameID) {
		Game g = LocalSaveManager.getLs(context).loadGameFromPhone(globalGameID, null);
		g.mWorldMap.generateMegaUnitsToSingular();
		ZTSPacket.EmailAttachments att = new ZTSPacket.EmailAttachments(globalGameID + ".json", new com.google.gson.Gson().toJson(g));
		ZTSPacket.sendAnyEmail(context, new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX + ":GAME_SND:" + globalGameID,
				"Saved game attached: " + globalGameID, att, ZTSPacket.ESendAnyEmailTypes.Message);
	}

	/** Saves the game and, for a network game, queues it for upload. */
	public void saveAndSendGame(boolean setSyncStatus) {
		Context c = com.library.zts.ZTSApplication.getContext();
		LocalSaveManager.saveGameSyncedWithOptions(c, LocalSaveManager.ESaveGameOptions.SAVE,
				isNetworkGame ? LocalSaveManager.ESaveGameOptions.SYNC_STATUS : null, this, globalGameID, true, 0);
		if (isNetworkGame) LocalSaveManager.getLs(c).netSendGameToServerIfNeeded(c, globalGameID, setSyncStatus);
	}
}
