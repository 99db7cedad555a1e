/*
 * Stores games on the device as a key-value preference holding a "GZIP:"-prefixed, zipped Base64
 * JSON save. It also keeps one game list of summary records per game and uploads saves to, or
 * downloads them from, a game server. Saving collapses mega units, serializes the game, writes it
 * under "SAVEGAME:"+id, refreshes the game's GameListData and rewrites the whole list. Loading
 * streams the save through Gson, then relinks object references: players, carriers, effect
 * casters, message senders and triggers. The static saveGameSyncedWithOptions is the shared entry
 * point: the upload and download AsyncTasks call it to take or release the download flag, clear
 * the sync flag and store wait minutes. One shared instance is kept in ls, and the list stays
 * cached in gameList until clearCache or invalidateLS.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instance methods marked synchronized lock this manager, while the static
 * saveGameSyncedWithOptions locks the class object, so the two are separate locks.
 */
public class LocalSaveManager {
	/**
	 * Preference key under which the whole GameList is stored as one JSON string by saveGameList.
	 */
	public static final String GAME_LIST = "gl";
	/**
	 * Shared instance: getLs creates it when it is null or has no context, and invalidateLS clears
	 * it.
	 */
	public static LocalSaveManager ls;
	Context context;
	
	/**
	 * In-memory cache of the stored list; null means the next getGameList call reads it again from
	 * preferences.
	 */
	volatile GameList gameList;
	Gson gson;
	
	public static LocalSaveManager getLs() {
		return getLs(ZTSApplication.getContext());
	}
	
	/**
	 * When an instance with a context already exists, the passed context is ignored and the first
	 * instance, with its caches, is returned.
	 */
	public static LocalSaveManager getLs(Context po_Context) {
		boolean mb_is_context_null;
		try {
			mb_is_context_null = ls == null || ls.context == null;
		} catch (Exception po_e) {
			mb_is_context_null = true;
		}
		if (mb_is_context_null)	{
			ls = new LocalSaveManager(po_Context);
			Log.v("AOS", "LocalSaveManager: new LS");
		}
		return ls;
	}
	
	public LocalSaveManager(Context po_Context) {
		context = po_Context;
	}
	
	/**
	 * Preference key of a single save, for example id "abc" gives "SAVEGAME:abc"; saveGameToPhone,
	 * delGame and loadGameFromPhone all build keys through this method.
	 */
	public static String getGameNameInPref(String globalGameID) {
		return "SAVEGAME:" + globalGameID;
	}
	
	/**
	 * Drops the cached list so getGameList reloads it from preferences; changes made after the
	 * last saveGameList are lost.
	 */
	public synchronized void clearCache() {
		gameList = null;
	}
	
	/**
	 * Maps a download result to a string resource; OK has no case of its own and falls to the
	 * default.
	 */
	public static int getNiceTextForENetGameListResult(ENetGameListResult result) {
		switch (result) {
		case CONNECT_PROBLEM:
			return R.string.network_list_result_CONNECT_PROBLEM;
		case NO_GAMES_FOUND:
			return R.string.network_list_result_NO_GAMES_FOUND;
		case JSON_PROBLEM:
			return R.string.network_list_result_JSON_PROBLEM;
		case NO_NETWORK:
			return R.string.network_list_result_NO_NETWORK;
		case NO_NEW_VERSION_NO_UNPACK_OCCURED:
			return R.string.network_list_result_NO_NEW_VERSION_NO_UNPACK_OCCURED;
		default:
			return R.string.ZTS_Ok;
		}
	}
	
	//-------getting a save back from preferences
	public static final String PREFIX_GZIP = "GZIP:";
	
	public static final boolean C_IS_JSON_STREAM_READ = true;
	
	/**
	 * With bReturnAsItIs the caller gets the still-zipped Base64 payload without the prefix, as
	 * the upload needs; otherwise it gets unzipped JSON. If unzipping gives an empty string, the
	 * stored value is returned unchanged, prefix included. For example, "GZIP:xyz" with
	 * bReturnAsItIs true returns "xyz".
	 */
	private synchronized String getSave(String psKey, boolean bReturnAsItIs) {
		String msSaved = Prefs.getString(context, psKey, null);
		
		String msSaveJson;
		// indexOf returning 0 means the stored string starts with the prefix.
		if (msSaved.indexOf(PREFIX_GZIP) == 0) //gzipped saves carry a prefix
		{
			String msSavedZipped = msSaved.substring(PREFIX_GZIP.length(), msSaved.length());
			if (bReturnAsItIs)	return msSavedZipped;
			
			msSaveJson = getJsonFromB64zip(msSavedZipped);
			if (!ZTSPacket.isStrEmpty(msSaveJson))
				return msSaveJson;
		}
		return msSaved;
	}
	
	/**
	 * Streams decompressed JSON straight into Gson instead of building the full string; used for
	 * save content received from the server.
	 */
	private synchronized Game loadGameFromB64Zip(String saveB64Zip) {
		Log.v("STREAMREAD", "netgames STREAMREAD!!");
		return loadGameFromJson(null, getJsonStreamFromB64zip(saveB64Zip));
	}
	
	private synchronized String getJsonFromB64zip(String saveB64Zip) {
		return ZTSPacket.Serializing.getStringUnzipped(saveB64Zip);
	}
	/**
	 * Decodes with Base64 flag 0 and wraps the bytes in a decompressing stream; if decompression
	 * throws an IOException, the method returns null.
	 */
	private InputStream getJsonStreamFromB64zip(String saveB64Zip) {
		byte[] input = Base64.decode(saveB64Zip, 0);
		try {
			return ZTSPacket.Zip.decompressStream(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//---------
	public static final String C_MSG_OLD_APP_VERSION = "ERROR: UnitType is unknown (OLD app version?) type: ";
	
	/**
	 * One lazily created Gson is reused for all saves and for the game list.
	 */
	private synchronized Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}
	
	/**
	 * The next getLs call then builds a new manager with the given context and empty caches.
	 */
	public static void invalidateLS() {
		ls = null;
	}
	
	/**
	 * Runs after Gson has built a game. Each unit's type is checked: obsolete types are removed
	 * from the map and skipped, and any other unknown type aborts the load with a
	 * RuntimeException. Known units then get their carrier, player and effect-caster references
	 * rebuilt. A null list makes the method collect all player units from the map itself.
	 */
	public static void jsonToGameInitUnits(Game game, ArrayList<Unit> joundUnits) {
		ArrayList<Unit> curUnits;
		if (joundUnits == null)
			curUnits = game.mWorldMap.getAllPlayerUnits(null, 0);
		else
			curUnits = joundUnits;
		
		for (Unit u : curUnits) {
			if (!FileHandling.isUnitExistsInGame(u.type)) {
				if (Defines.obsoleteUnitTypes != null && Defines.obsoleteUnitTypes.contains(u.type)) {
					game.mWorldMap.deleteUnitTypeFromMap(u.type);
				} else {
					throw new RuntimeException("ERROR: UnitType is unknown (OLD app version?) type: " + u.type + " typename:" + u.unitTypeName );	
				}
				continue;
			}
			
			// Rebuilds the back-reference from each carried unit to its carrier.
			if (u.canCarry()) {
				if (u.isCarryingCurrently()) {
					for (Unit c : u.getCarriedUnitsForReading()) c.carriedBy = u;
				}
			}
			
			// The player is found by global ID first, then by stored index, then becomes the
			// neutral player when the index is out of range. For example, playerIndex 7 in a
			// 4-player game resolves to playerNeutral.
			Player up = game.getPlayerByID(u.playerGlobalID);
			
			if (up == null) {
				try {
					up = game.players[u.playerIndex];
				} catch (ArrayIndexOutOfBoundsException e) {
					up = game.playerNeutral;
				}
			}
			
			if (up != null) {
				u.setPlayer(up);
				// A player without a colour is given ORANGE.
				if (up.getColor() == null)
					up.setColor(Defines.EColors.ORANGE);
			}

			//restoring effecter unit's object references
			if (u.weaponEffectAffects != null) {
				for (Unit.EffectAffect a : u.weaponEffectAffects) {
					// A null or 0 caster ID means the effect has no caster unit to link.
					if ((a.effectCasterUnitID == null) || (a.effectCasterUnitID == 0))
						continue;
					
					a.effectCasterUnit = game.mWorldMap.getUnitByID(a.effectCasterUnitID, curUnits);
				}
			}
		}
	}
	
	/**
	 * Produces the value stored in preferences: "GZIP:" plus the zipped JSON. If serialization
	 * throws, the method waits one second, replaces infinite bonusHealing values with 1.01 and
	 * tries once more. A second failure is rethrown as a RuntimeException carrying the stack
	 * trace.
	 */
	private synchronized String genSave(Game po_Game) {
		String s;
		
		try {
			s = getGson().toJson(po_Game);
		} catch (Exception e) {
			try {
				SystemClock.sleep(1000);
				// infinite values can't be serialized, reset them and try once more
				ArrayList<Unit> al = po_Game.mWorldMap.getAllPlayerUnits(null, 0);
				for (Unit u : al)
					if (Float.isInfinite(u.bonusHealing)) { u.bonusHealing = 1.01f; }
				s = getGson().toJson(po_Game);
			} catch (Exception e1) {
				throw new RuntimeException("genSave 2nd Try:" + Log.getStackTraceString(e1));
			}
		}
		
		return PREFIX_GZIP + ZTSPacket.Serializing.getStringZipped(s);
	}
	
	/**
	 * Only prefixed values give a stream; an unprefixed stored value gives null.
	 */
	private InputStream getSaveJsonStream(String key) {
		String msSavedZipped = Prefs.getString(context, key, null);
		
		if (msSavedZipped.indexOf(PREFIX_GZIP) == 0) //gzipped saves carry a prefix
		{
			msSavedZipped = msSavedZipped.substring(PREFIX_GZIP.length(), msSavedZipped.length());
			return getJsonStreamFromB64zip(msSavedZipped);

		}
		else
			return null;
	}
	
	//from json, only for Game.class
	public synchronized Game loadGameFromJson(String jsonUnzipped, InputStream is) {
		Game ret = null;
		if (jsonUnzipped!=null) {
			ret = getGson().fromJson(jsonUnzipped, Game.class);
		} else {
			if (is != null) {
				ret = getGson().fromJson(new JsonReader(new InputStreamReader(is)), Game.class);
				try {
					is.close();
				} catch (Exception po_e) { }
			}
		}
		
		// Unit samples are initialized once here, with the context set only if none is set yet.
		if (UnitSamples.isSamplesUnInitialized()) {
			Game.units.setContextIfNull(context);
			UnitSamples.initSamplesNOT_USED(null, false);
		}
		
		//trim long player names and link neutral players
		int j=0;
		Player[] players = ret.players;
		for (Player pl : players) {
			if (pl.name.length() > 50) { pl.name = pl.name.substring(0, 50); }
			
			if (pl.isNeutral()) {
				ret.players[j] = ret.playerNeutral;
				ret.players[j].playerIndex = j;
			}
			j++;
		}
		
		// The same list goes to jsonToGameInitUnits and to TriggerManager, so both resolve units
		// against one set.
		ArrayList<Unit> allPlayerUnitsLoadedFromJson = ret.mWorldMap.getAllPlayerUnits(null, 0);
		LocalSaveManager.jsonToGameInitUnits(ret, allPlayerUnitsLoadedFromJson);
		
		//generate INTERNAL units:
		ret.mWorldMap.generateMegaUnitsToExpanded();
		
		//relink currentPlayer to the loaded player objects
		ret.turnHandler.currentPlayer = ret.players[ret.turnHandler.currentPlayerIndex];
		
		// Messages keep player global IDs; the player objects are looked up again, and entries
		// whose ID is null are left unlinked.
		for (GameMessages.MessageLogItem mli : ret.getGameMessages().getMessages()) {
			if (mli.senderPlayerGlobalID != null)
				mli.senderPlayer = ret.getPlayerByID(mli.senderPlayerGlobalID);
			if (mli.targetPlayerGlobalID != null)
				mli.targetPlayer = ret.getPlayerByID(mli.targetPlayerGlobalID);
		}
		
		//reattach trigger references
		TriggerManager.updateTriggerReferences(ret, allPlayerUnitsLoadedFromJson);
		
		return ret;
	}
	
	/**
	 * An explicit key overrides the default "SAVEGAME:"+id key.
	 */
	public synchronized Game loadGameFromPhone(String globalGameID, String xKey_optional) {
		String key = xKey_optional == null ? getGameNameInPref(globalGameID) : xKey_optional;
		
		Log.v("STREAMREAD", "loadfrom phone STREAMREAD!!");
		return loadGameFromJson(null, getSaveJsonStream(key));
	}
	
	/**
	 * WRITE OPERATION, use CAREFULLY!!
	 */
	private synchronized void saveGameToPhone(Game game) {
		if (Defines.isL()) Defines.loge("SAVE", "staart");
		game.mWorldMap.generateMegaUnitsToSingular();
		if (Defines.isL()) Defines.loge("SAVE", "generateMegaUnitsToSingular");
		
		// The device's stored push registration ID, or "" by default, is written into the logged
		// player. It then goes into the save and, through refreshFromGame, into onCreatePlayers.
		Game.cacheLoggedUser(context);
		Player p = game.getLoggedPlayer();
		if (p != null)
			p.gcmRegID = Prefs.getString(context, "gcm_reg_id", "");
		
		if (Defines.isL()) Defines.loge("SAVE", "prefs, logged");
		
		final String saveValue = genSave(game);
		
		if (Defines.isL()) Defines.loge("SAVE", "genSave");
		
		game.mWorldMap.generateMegaUnitsToExpanded();
		if (Defines.isL()) Defines.loge("SAVE", "generateMegaUnitsToExpanded");
		
		// The save is written before the list refresh, so the list entry describes a save that is
		// already stored.
		String g = getGameNameInPref(game.globalGameID);
		Prefs.setString(context, g, saveValue);
		if (Defines.isL()) Defines.loge("SAVE", "getGameNameInPref . setString");
		
		saveGameRefreshGameList(game);
	}
	
	public synchronized void delGame(String globalGameID) {
		delGame(globalGameID, true);
	}
	
	/**
	 * Acts only when the ID was in globalIDs; the gameListDataMap entry is left in place.
	 * getGameList runs first so that the gameList field is loaded before it is used directly. The
	 * save preference and the account's collected-XP registration are removed afterwards.
	 */
	public synchronized void delGame(String globalGameID, boolean saveList) {
		getGameList();
		if (gameList.globalIDs.remove(globalGameID)) {
			if (saveList) {
				saveGameList();
			}
			String key = getGameNameInPref(globalGameID);
			if (Prefs.getString(context, key, null) != null) {
				Prefs.remove(context, key);
			}
			AccountDataHandler handler = new AccountDataHandler();
			if (handler.getAccountData().getXp().unregisterGameAsCollected(globalGameID)) {
				handler.saveAccountData();
			}
		}
	}
	
	/**
	 * Iterates the separate list returned by getGlobalIDsForMapName, so the removals inside
	 * delGame do not change the loop. Drafts match only through their "tmx/" name.
	 */
	public synchronized void delGamesOfThisMapName(String mapName) {
		for (String hash : getGlobalIDsForMapName(mapName, false)) {
			delGame(hash);
		}
	}
	
	/**
	 * Two passes keep games where the logged player is to move ahead of the rest. The first pass
	 * takes FIX or MP_SCENARIO games in the requested network mode where the logged player is
	 * current and the status is WAIT_PLAYER_TURN. The second pass adds the remaining matches that
	 * are not already listed. Both passes require the draft flag to equal giveDrafts.
	 */
	public synchronized ArrayList<String> getFileteredGameList(boolean isNetworkMode, Boolean isMyTurnFilter, boolean giveDrafts) {
		GameList gl = getGameList();
		if (isMyTurnFilter == null) {
			isMyTurnFilter = false;
		}
		ArrayList<String> ret = new ArrayList<String>();
		String loggedPlayerGlobalID = AccountFragment.getLoggedPlayerGlobalID(context);
		
		//games where the logged player is to move come first
		for (String hash : gl.globalIDs) {
			GameListData data = gl.gameListDataMap.get(hash);
			MapIdent map = Maps.getMap(data.mapName);
			if (map != null && (map.mapType == Maps.EMapTypes.FIX || map.mapType == Maps.EMapTypes.MP_SCENARIO)) {
				boolean isMyTurn = ZTSPacket.cmpString(loggedPlayerGlobalID, data.currentPlayerGlobalID)
						&& data.gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN;
				if (data.isNetworkGame == isNetworkMode && isMyTurn && giveDrafts == data.isMapDesignDraft) {
					ret.add(hash);
				}
			}
		}
		
		for (String hash : gl.globalIDs) {
			GameListData data = gl.gameListDataMap.get(hash);
			MapIdent map = Maps.getMap(data.mapName);
			if (map != null) {
				Log.e("MAP LISTED:", "netmode:" + isNetworkMode + " give drafts:" + giveDrafts + " type:" + map.mapType
						+ " name:" + data.mapName + " is draft:" + data.isMapDesignDraft);
			}
			// && binds tighter than ||, so the condition reads (known FIX or MP_SCENARIO map) or
			// draft; drafts pass even when Maps.getMap finds no map.
			if (map != null && (map.mapType == Maps.EMapTypes.FIX || map.mapType == Maps.EMapTypes.MP_SCENARIO)
					|| data.isMapDesignDraft) {
				boolean isMyTurn = ZTSPacket.cmpString(loggedPlayerGlobalID, data.currentPlayerGlobalID)
						&& data.gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN;
				Log.e("MAP LISTED:", "gld isnetworkgame:" + data.isNetworkGame);
				// This reads ((same mode and not my turn) or giveDrafts) and draft flag equals
				// giveDrafts. For example, with giveDrafts true a draft in the other network mode
				// is still added. With giveDrafts false, a game where it is my turn is never added
				// in this pass.
				if ((data.isNetworkGame == isNetworkMode && !isMyTurn || giveDrafts) && giveDrafts == data.isMapDesignDraft && !ret.contains(hash)) {
					Log.e("MAP LISTED:", "now added");
					ret.add(hash);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Summary of one game kept in the game list and serialized with it, so lists can be shown
	 * without loading full saves. refreshFromGame fills it from a game; the option setters change
	 * its sync, download and wait fields.
	 */
	public static class GameListData {
		///for GUI
		public String currentPlayerGlobalID;
		String currentPlayerName;
		Integer bet;
		public Defines.EController currentPlayerController;
		int turnCount;
		
		ArrayList<Game.EGameSpecOption> gameSpecOptions;
		String mapName;
		WorldMap.EMapVisibility mapVisibility;
		WorldMap.EMapStartingUnits mapStartingUnits;
		WorldMap.EMapTCs numberOfTCs;
		WorldMap.EMapTechs mapTechs;
		WorldMap.EMapUpgrades mapUpgrades;
		int maxPop;
		int mapSizeRows, mapSizeColumns;
		/**
		 * PNG of the intro image, Base64 encoded by refreshFromGame and decoded by
		 * getIntroImageDrawable.
		 */
		String introImageB64PNG;
		
		GameForm.MapCreateParamPlayer[] onCreatePlayers;
		
		boolean needsCollectButton;
		
		/**
		 * Base game
		 */
		String globalID;
		String password;
		public Game.EGameStatus gameStatus = Game.EGameStatus.WAIT_PLAYER_TURN;
		public int numberOfHumanPlayers;
		/**
		 * Minute count
		 */
		int waitNextTurnMinutes = 0;
		/**
		 * A value of 0 is read as the default by getMaxWaitMinutesToTakeTurn.
		 */
		int maxWaitMinutesToTakeTurn = Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN;
		
		Integer reliabilityFilter;
		
		public boolean showAsItWereCurrentPlayerTurn = false;
		
		/**
		 * The absolute number of remaining minutes is converted to seconds for getTimeDiffString,
		 * and a skip label is added when the limit has passed. For example, max 1440 and waited
		 * 2342 gives -902 minutes, which is 54120 seconds, shown as 15h 2m with the skip label.
		 */
		public String getWaitTimeRemainingString(Context context) {
			int waitTimeRemainingMinutes = getWaitTimeRemainingMinutes();
			String waitTime = Defines.getTimeDiffString(((long) (waitTimeRemainingMinutes < 0 ? waitTimeRemainingMinutes * -1 : waitTimeRemainingMinutes)) * 60);
			if (waitTimeRemainingMinutes < 0) //string: "(15h 2m skip)"
				waitTime = "(" + waitTime + " " + Lang.getString(R.string.running_games_list_txt_skip) + ")";
			else
				waitTime = "(" + waitTime + ")";
			return waitTime;
		}
		
		public int getWaitTimeRemainingMinutes() {
			// Positive values are minutes left; negative values are minutes past the limit.
			return getMaxWaitMinutesToTakeTurn() - (waitNextTurnMinutes);
		}
		
		public int getMaxWaitMinutesToTakeTurn() {
			if (maxWaitMinutesToTakeTurn == 0) {
				return Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN; 
			} else {
				return maxWaitMinutesToTakeTurn;
			}
		}
		
		/**
		 * Negative values are clamped to -1 so callers see a single "timed out" value.
		 */
		public int getWaitTimeRemainingMinutesChopped() {
			int waitTimeRemainingMinutes = getWaitTimeRemainingMinutes();
			if (waitTimeRemainingMinutes < 0)
				waitTimeRemainingMinutes = -1;
			return waitTimeRemainingMinutes;
		}
		
		/**
		 * -43200 minutes is 30 days past the limit (43200 / 1440 = 30), counted only when it is
		 * not the logged player's turn.
		 */
		public boolean isLongWaitingForSomeoneElseTurn() {
			return getWaitTimeRemainingMinutes() < -43200 && !isLoggedPlayerTurn();
		}
		
		/**
		 * Non-network games never qualify, because isWaitingToTakeTurn returns true for them.
		 */
		public boolean isTimeoutedToBeSkippable() {
			if (gameStatus != Game.EGameStatus.WAIT_PLAYER_TURN) return false;
			return !isWaitingToTakeTurn();
		}
		
		public boolean isWaitingToTakeTurn() {
			return !isNetworkGame || getWaitTimeRemainingMinutesChopped() >= 0;
		}
		
		/**
		 * Filled on refreshFromGame, may be null
		 */
		String loggedPlayerGlobalID = null;
		Integer loggedPlayerStatus = null;
		
		public String gameName = null;
		
		/**
		 * the fix online uploaded drafts are not properly named, so this field specifies their names
		 */
		boolean isMapDesignDraft = false;
		String mapDesignDraftNiceName = null;
		
		public boolean isLoggedPlayerInPlayersList() {
			return loggedPlayerStatus != null;
		}
		
		/**
		 * A null status is read as -1, so with an ID but no status the player counts as alive.
		 * Kicked-human IDs and positive statuses count as not alive.
		 */
		public boolean isLoggedPlayerAlive() {
			if (loggedPlayerGlobalID == null)
				return false;
			
			return (!Player.isKickedHumanGlobalID(loggedPlayerGlobalID)) && (loggedPlayerStatus != null ? loggedPlayerStatus : -1) <= 0;
		}
		
		/**
		 * Decodes the stored Base64 PNG and builds a drawable from the bytes.
		 */
		public Drawable getIntroImageDrawable() {
			byte[] cur64 = Base64.decode(introImageB64PNG, 0);
			InputStream is = new ByteArrayInputStream(cur64);
			return Drawable.createFromStream(is, "articleImage");
		}
		
		/**
		 * Linear search of onCreatePlayers for the current player's ID; returns null when none
		 * matches.
		 */
		public GameForm.MapCreateParamPlayer getCurrentPlayerInfo() {
			for (int i=0; i<onCreatePlayers.length; i++) {
				if (ZTSPacket.cmpString(onCreatePlayers[i].playerGlobalID, currentPlayerGlobalID))
					return onCreatePlayers[i];
			}
			return null;
		}
		
		/**
		 * Entries with a null ID are skipped; returns -1 when no entry matches.
		 */
		public int getPlayerIndexByID(String s) {
			for (int i=0; i<onCreatePlayers.length; i++) {
				if (onCreatePlayers[i].playerGlobalID == null) continue;
				if (onCreatePlayers[i].playerGlobalID.equals(s))
					return i;
			}
			return -1;
		}
		
		/**
		 * Network downloaded,etc features
		 */
		public boolean needSendToServer = false;
		/**
		 * Set while the game is being downloaded from the server
		 */
		boolean isUnderDownload = false;
		
		public int uploadVersion;
		/**
		 * Last version number that was notified
		 */
		public int lastNewTurnVersionAlreadyNotified;
		
		/**
		 * Only a non-null bet greater than zero makes a bet game.
		 */
		public boolean isBetGame() { return bet != null && bet > 0; }
		int maxTurnLimit = 0;
		
		public boolean isLoggedPlayerTurn() {
			return ZTSPacket.cmpString(currentPlayerGlobalID, loggedPlayerGlobalID); 
		}
		
		public boolean hasSpecOption(Game.EGameSpecOption desiredSpecOption) {
			return gameSpecOptions != null && gameSpecOptions.contains(desiredSpecOption);
		}
		public static int getMaxWaitMinutesForBeingPassworded() {
			return Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_FOR_BEING_PASSWORDED;
		}
		
		/**
		 * Uses the default password window: remaining = default max minus minutes, clamped to -1.
		 * For example, minutes equal to the max gives 0, which still counts as waiting; one more
		 * minute gives -1, which counts as opened.
		 */
		public static boolean isWaitingForBeingPassworded(int minutes) {
			return getPasswordTimeRemainingMinutes(minutes) >= 0;
		}
		public static boolean isOpened(int minutes) {
			return !isWaitingForBeingPassworded(minutes);
		}
		public static int getPasswordTimeRemainingMinutes(int minutes) {
			int ret = getMaxWaitMinutesForBeingPassworded() - minutes;
			if (ret < 0)
				return -1;
			return ret;
		}
		

		/**
		 * Constructor
		 */
		public GameListData(String pglobalID, boolean pIsNetGame, boolean pToSyncNeeded) {
			globalID = pglobalID;
			isNetworkGame = pIsNetGame;
			needSendToServer = pToSyncNeeded;
		}
		
		/**
		 * Field initializers run before the constructor body whatever their position in the class,
		 * so the constructor's assignment is the value that stands.
		 */
		boolean isNetworkGame = false;
		
		/**
		 * Copies the summary out of a game. It reads turnHandler.currentPlayer, so that reference
		 * must already be linked, as loadGameFromJson does.
		 */
		public void refreshFromGame(Game g) {
			showAsItWereCurrentPlayerTurn = false;
			
			gameStatus = g.status;
			
			mapName = g.mWorldMap.mapName;
			password = g.password;
			
			this.mapSizeRows = g.mWorldMap.mapSizeRows;
			this.mapSizeColumns = g.mWorldMap.mapSizeColumns;
			
			
			this.currentPlayerGlobalID = g.turnHandler.currentPlayer.globalID;
			this.currentPlayerName = g.turnHandler.currentPlayer.name;
			this.currentPlayerController = g.turnHandler.currentPlayer.controller;
			this.numberOfHumanPlayers = g.getLivingHumanPlayerCount();
			
			this.turnCount = g.getTurnNumber();
			maxWaitMinutesToTakeTurn = g.maxWaitMinutesToTakeTurn;
			isMapDesignDraft = g.isMapDesignDraft;
			if (isMapDesignDraft) {
				mapDesignDraftNiceName = g.modifiedMapIdent.niceName;
			}
			
			
			Player loggedP = g.getLoggedPlayer();
			if (loggedP != null) {
				loggedPlayerStatus = loggedP.getStatus();
				loggedPlayerGlobalID = Game.getLoggedPlayerGlobalID();
				// The collect button needs an XP collect to be due, and also either initialized XP
				// map data for the player or a bet game.
				needsCollectButton = Xp.needsXpCollect(loggedP, g)
						&& (loggedP.getXpPlayerMapData().isInitialized()
						|| g.isBetGame());
			} else {
				loggedPlayerGlobalID = null;
				loggedPlayerStatus = null;
				needsCollectButton = false;
			}
			
			// The intro image is cast to BitmapDrawable and compressed as PNG; the quality value
			// 100 makes no difference to lossless PNG.
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			BitmapDrawable introImage = (BitmapDrawable) g.mWorldMap.generateIntroImage(g);
			introImage.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outstr);
			introImageB64PNG = Base64.encodeToString(outstr.toByteArray(), 0);
			
			bet = g.bet;
			reliabilityFilter = g.reliabilityFilter;
			gameName = g.gameName;
			mapVisibility = g.mWorldMap.mapVisiblity;
			this.mapStartingUnits = g.onCreateMapStartingUnits;
			numberOfTCs = g.onCreateNumberOfTCs;
			mapTechs = g.onCreateMapTechs;
			this.mapUpgrades = g.onCreateMapUpgrades;
			maxWaitMinutesToTakeTurn = g.maxWaitMinutesToTakeTurn;
			maxPop = g.maxPop;
			gameSpecOptions = g.gameSpecOptions;
			maxTurnLimit = g.maxTurnLimit;
			
			// The array has one slot per non-neutral player, filled in order, so its indices can
			// differ from game.players. For example, players [neutral, A, B] give [A, B], and B's
			// index here is 1.
			this.onCreatePlayers = new GameForm.MapCreateParamPlayer[g.getNonNeutralPlayerCount()];
			int passedPlayers=0;
			for (Player p : g.players) {
				if (p.isNeutral()) continue;
				
				this.onCreatePlayers[passedPlayers++] = new GameForm.MapCreateParamPlayer(p.name, p.raceOfPlayer, p.getTeamNumber(), p.controller, p.getColor(), p.globalID, p.gcmRegID);
			}
		
		}
	}
	
	/**
	 * globalIDs keeps the order of the games and gameListDataMap holds the summaries by ID; both
	 * are stored as one JSON value.
	 */
	public class GameList {
		public volatile HashMap<String, GameListData> gameListDataMap;
		volatile ArrayList<String> globalIDs;
		
		public GameListData getGameListData(String globalGameID) {
			return gameListDataMap.get(globalGameID);
		}
	}
	

	/**
	 * Can be called from any thread
	 */
	public static synchronized void saveGameSyncedWithOptions(Context context, Game game, String xgameGlobalID, boolean setDownloadStatus,int waitnextminutestotaketurn, ESaveGameOptions...options) {
		LocalSaveManager ls = LocalSaveManager.getLs(context);
		
		String interest_globalGameID = null;
		Boolean interest_nmode = null;
		
		for (ESaveGameOptions op : options) {
			if (op == null) continue;
			switch (op) {
			case SAVE:
				ls.saveGameToPhone(game);
				
				interest_globalGameID = game.globalGameID;
				interest_nmode = game.isNetworkGame;
				
				break;
			case DL_STATUS:
				ls.setGameDownloadStatus(xgameGlobalID, setDownloadStatus);
				
				interest_nmode = true;
				interest_globalGameID = xgameGlobalID;
				
				break;
			case LASTNEWTURN:
				ls.setLastNewTurnVersionAlreadyNotified(xgameGlobalID);
				break;
			case SYNC_STATUS:
				Log.v("playerSaidNextTurn", "Sync status set:" + setDownloadStatus);
				ls.setGameSyncStatus(xgameGlobalID, setDownloadStatus);
				break;
			case MULTI_WAIT_MINUTES:
				ls.setGameWaitNextTurnMinutes(xgameGlobalID, waitnextminutestotaketurn);
				break;
			default:
				break;
			}
		}
		
		if (interest_nmode != null) {
			RunningGamesFragment.refreshListsWithBroadcast(context, interest_globalGameID, interest_nmode);
		}
	}
	
	/**
	 * Can be called from any thread
	 */
	public static void saveGameSyncedWithOptions(Context context, ESaveGameOptions firstOpt, ESaveGameOptions secondOpt, Game game,
			String gid, boolean setDownloadStatus, int waitNextTurnM) {
		if (secondOpt != null) {
			saveGameSyncedWithOptions(context, game, gid, setDownloadStatus, waitNextTurnM, firstOpt, secondOpt);
		} else {
			saveGameSyncedWithOptions(context, game, gid, setDownloadStatus, waitNextTurnM, firstOpt);
		}
	}
	
	/**
	 * Changes only the cached record; the flag reaches preferences only when a later saveGameList
	 * writes the list.
	 */
	private synchronized void setGameDownloadStatus(String globalGameID, boolean status) {
		GameListData d = getGameListData(globalGameID);
		if (d != null) {
			d.isUnderDownload = status;
		}
	}
	
	
	/**
	 * Unlike the download flag, the sync flag is written to preferences at once.
	 */
	private synchronized void setGameSyncStatus(String globalGameID, boolean status) {
		GameListData d = getGameListData(globalGameID);
		if (d == null) return;
		d.needSendToServer = status;
		
		saveGameList();
	}
	
	private synchronized void setGameWaitNextTurnMinutes(String globalGameID, int nextsendtime) {
		GameListData d = getGameListData(globalGameID);
		if (d == null) return;
		d.waitNextTurnMinutes = nextsendtime;
		
		saveGameList();
	}
	
	/**
	 * Marks the current upload version as notified; nothing is written to preferences here.
	 */
	private synchronized void setLastNewTurnVersionAlreadyNotified(String globalGameID) {
		GameListData d = getGameListData(globalGameID);
		if (d == null) return;
		d.lastNewTurnVersionAlreadyNotified = d.uploadVersion;
	}
	
	/**
	 * A new ID is appended to globalIDs, given a fresh summary and stored. A known ID only has its
	 * summary refreshed. Both paths rewrite the whole list.
	 */
	public void saveGameRefreshGameList(Game game) {
		String hash = game.globalGameID;
		
		if (!isInGameList(hash)) {
			getGameList().globalIDs.add(hash);
			GameListData gld = new GameListData(hash,  game.isNetworkGame, game.isNetworkGame);
			if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame pre");
			gld.refreshFromGame(game);
			if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame");
			getGameList().gameListDataMap.put(hash, gld);
			saveGameList();
			if (Defines.isL()) Defines.loge("SAVE", "saveGameList");
		} else {
			GameListData gld = getGameList().gameListDataMap.get(hash);
			if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame pre 1");
			gld.refreshFromGame(game);
			if (Defines.isL()) Defines.loge("SAVE", "refreshFromGame 1");
			saveGameList();
			if (Defines.isL()) Defines.loge("SAVE", "saveGameList 1");
		}
	}
	
	public boolean isInGameList(String globalGameID) {
		return getGameList().globalIDs.contains(globalGameID);
	}
	
	//--------------------------------------------
	//the gamelist object itself
	public synchronized GameList getGameList() {
		if (gameList == null) {		
			String savedList = Prefs.getString(context, GAME_LIST, null);
			if (savedList != null) {
				gameList = getGson().fromJson(savedList, GameList.class);
			}
			
			if (gameList == null) {
				gameList = new GameList();
				gameList.globalIDs = new ArrayList<String>();
			}
		}
		
		if (gameList.gameListDataMap == null) gameList.gameListDataMap = new HashMap<String, GameListData>();
		
		return gameList;
	}
	
	public synchronized void saveGameList() {
		if (gameList == null) return;
		String st =getGson().toJson(gameList);
		Prefs.setString(context, GAME_LIST, st);
	}
	
	/**
	 * Uses the cached list when present and otherwise loads it through getGameList.
	 */
	public GameListData getGameListData(String globalGameID) {
		if (gameList != null) return gameList.gameListDataMap.get(globalGameID);
		return getGameList().gameListDataMap.get(globalGameID);
	}
	
	/**
	 * Single-letter server status codes map to game statuses; any other code gives null.
	 */
	public Game.EGameStatus getGameStatusFromNetFormat(String netStatus) {
		if (ZTSPacket.cmpString(netStatus, "O")) {
			return Game.EGameStatus.GAME_OVER;
		}
		if (ZTSPacket.cmpString(netStatus, "W")) {
			return Game.EGameStatus.WAIT_JOINER;
		}
		if (ZTSPacket.cmpString(netStatus, "P")) {
			return Game.EGameStatus.WAIT_PLAYER_TURN;
		}
		return null;
	}
	
	/**
	 * Inverse of getGameStatusFromNetFormat; used for the status parameter of the upload URL.
	 */
	public String getGameStatusNetFormat(Game.EGameStatus status) {
		switch (status) {
		case GAME_OVER:
			return "O";
		case WAIT_JOINER:
			return "W";
		case WAIT_PLAYER_TURN:
			return "P";
		default:
			return null;
		}
	}
	
	public static enum ESaveGameOptions {
		SAVE, LASTNEWTURN,
		//WARNING: this sync status will give the game back on the next tick for play,
		//be careful using this, probably it should only be used when game server upload fails
		SYNC_STATUS,
		/**
		 * The logical "downloading game from server" lock value
		 */
		DL_STATUS,
		MULTI_WAIT_MINUTES,
	}
	
	public enum ENetSendGameToServerAttempt {
		OK, VERSION_DIFF_DO_REFRESH, CONTENT_IS_NULL, BANNED, NULLRESULT
	}
	
	enum ENetGameListResult {
		OK, NO_NETWORK, CONNECT_PROBLEM, JSON_PROBLEM, NO_GAMES_FOUND, NO_NEW_VERSION_NO_UNPACK_OCCURED
	}
	
	public void netSendGameToServerIfNeeded(Context context, String globalGameID, boolean p_setDownloadStatus) {
		netSendGameToServerIfNeeded(context, globalGameID, null, p_setDownloadStatus, false);
	}
	
	/**
	 * @return true if an upload was attempted, false if it was not needed
	 */
	public synchronized boolean netSendGameToServerIfNeeded(Context context, String globalGameID, OnNetSendGameToServerAttemptListener onNetSendGameToServerAttempt, boolean p_setDownloadStatus, boolean isAutoSendMultiplayerTurn) {
		if (ZTSPacket.isStrEmpty(AccountDataHandler.getLoggedPlayerGlobalID(context))) {
			return false;
		}
		
		GameListData glData = getGameList().gameListDataMap.get(globalGameID);
		if (!glData.needSendToServer)
			return false;
		
		String nextPlayerID = glData.currentPlayerGlobalID;
		
		GameForm.MapCreateParamPlayer mcp = glData.getCurrentPlayerInfo();
		String knownOppoGcmRegID = mcp != null && !ZTSPacket.cmpString(glData.currentPlayerGlobalID, glData.loggedPlayerGlobalID)
				? mcp.playerGcmRegID : "";

		byte[] dataToSend;

		String saveGameContentBASE64 = getSave(getGameNameInPref(globalGameID), true);
		dataToSend = saveGameContentBASE64.getBytes();
		
		int knownGameVersion = glData.uploadVersion;
		
		netSendGameToServer netSender = new netSendGameToServer(context, dataToSend, globalGameID,
				glData.gameStatus, nextPlayerID, onNetSendGameToServerAttempt, p_setDownloadStatus, knownOppoGcmRegID, knownGameVersion, isAutoSendMultiplayerTurn, Maps.isTMXFreeMapID(glData.mapName), glData.reliabilityFilter);
		netSender.execute(); //async task
		return true;
	}
	
	/**
	 * Returns the first ID whose map name equals the name or "tmx/"+name. For example, "island"
	 * matches "island" and "tmx/island". Drafts are skipped entirely unless the flag is set.
	 */
	public String getGlobalIDForMapName(String mapName, boolean bAddTMXDirPrefix) {
		String mapTMXName = "tmx/" + mapName;
		ArrayList<String> globalIDs = getGameList().globalIDs;
		for (String hash : globalIDs) {
			GameListData data = getGameListData(hash);
			if (!bAddTMXDirPrefix && data.isMapDesignDraft) continue;
			if (ZTSPacket.cmpString(data.mapName, mapName) || ZTSPacket.cmpString(data.mapName, mapTMXName)) {
				return hash;
			}
		}
		return null;		
	}
	/**
	 * Unlike getGlobalIDForMapName, the draft skip applies only to the plain-name match. A draft
	 * stored as "tmx/island" is included even when the flag is false.
	 */
	public ArrayList<String> getGlobalIDsForMapName(String mapName, boolean bAddTMXDirPrefix) {
		ArrayList<String> ret = new ArrayList<String>();
		String mapTMXName = "tmx/" + mapName;
		ArrayList<String> globalIDs = getGameList().globalIDs;
		for (String hash : globalIDs) {
			GameListData data = getGameListData(hash);
			boolean isNameMatch = !(!bAddTMXDirPrefix && data.isMapDesignDraft) && ZTSPacket.cmpString(data.mapName, mapName);
			if (isNameMatch || ZTSPacket.cmpString(data.mapName, mapTMXName)) {
				ret.add(hash);
			}
		}
		return ret;		
	}
	
	
	
	class ResultData {
		ENetSendGameToServerAttempt result;
		int id = -1;
	}
	
	
	/**
	 * A reply starting with "OK" gives OK, the three exact error strings give their own values,
	 * and anything else gives NULLRESULT. For an OK reply, the part after the first "-" becomes
	 * the id. For example, "OK-42" gives id 42, while "OK" or "OK-x" gives -1.
	 */
	private ResultData translateSendGameResult(String jsonOrRaw) {
		ResultData ret = new ResultData();
		
		Log.e("GAME-SENT", "result:" + jsonOrRaw);
		ret.result = ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH;
		if (jsonOrRaw != null && jsonOrRaw.startsWith("OK")) {
			ret.result = ENetSendGameToServerAttempt.OK;
		} else if (ZTSPacket.cmpString(jsonOrRaw, "VERSION_DIFF_DO_REFRESH")) {
			ret.result = ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH;
		} else if (ZTSPacket.cmpString(jsonOrRaw, "CONTENT_IS_NULL")) {
			ret.result = ENetSendGameToServerAttempt.CONTENT_IS_NULL;
		} else if (ZTSPacket.cmpString(jsonOrRaw, "BANNED")) {
			ret.result = ENetSendGameToServerAttempt.BANNED;
		} else {
			ret.result = ENetSendGameToServerAttempt.NULLRESULT;
		}
		
		if (ret.result == ENetSendGameToServerAttempt.OK && jsonOrRaw != null && jsonOrRaw.contains("-")) {
			String[] rgx = jsonOrRaw.split("-");
			ret.id = Tools.stringToInt(rgx[1], -1);
		}
		Log.e("GAME-SENT", "result analyzed:" + ret.result + " id:" + ret.id);	
		return ret;
	}
	
	public interface OnNetSendGameToServerAttemptListener {
		void OnNetSendGameToServerAttempt(ENetSendGameToServerAttempt result);
	}
	
	
	/**
	 * Uploads the zipped save as a multipart POST
	 */
	//network thread
	class netSendGameToServer extends AsyncTask<String, Void, String> {
		byte[] zipped;
		Context context;
		String globalID;
		Game.EGameStatus gameStatus;
		OnNetSendGameToServerAttemptListener onNetSendGameToServerAttemptListener;
		boolean needDlStatusSwitching;
		String nextPlayerID;
		boolean shortTimeoutWithRetries, isNonTMXMap;
		String gcmNotifyThisPlayerGcmRegIDOnNextTurn;

		int knownGameVersion;
		Integer reliabilityFilter;
		
		/**
		 * A null reliability filter becomes NO_FILTER, so the URL carries a real value.
		 */
		public netSendGameToServer(Context co, byte[] apl, String globalGameID, Game.EGameStatus p_gameStatus,
				String p_nexPlayerID, OnNetSendGameToServerAttemptListener onNetSendGameToServerAttemptListener,
				boolean p_needDLStatusSwitching, String p_gcmNotifyNextPersonOnNextTurn_OR_EMPTYSTR, int p_knownGameVersion, boolean p_shortTimeoutWithRetries, boolean p_isNonTMXMap, Integer reliabilityFilter) {
			context = co;
			zipped = apl;
			globalID = globalGameID;
			gameStatus = p_gameStatus;
			this.reliabilityFilter = reliabilityFilter;
			if (reliabilityFilter == null) {
				this.reliabilityFilter = Defines.PlayerFilterType.NO_FILTER;
			}
			nextPlayerID = p_nexPlayerID;
			this.onNetSendGameToServerAttemptListener = onNetSendGameToServerAttemptListener;
			needDlStatusSwitching = p_needDLStatusSwitching;
			gcmNotifyThisPlayerGcmRegIDOnNextTurn = p_gcmNotifyNextPersonOnNextTurn_OR_EMPTYSTR;
			knownGameVersion = p_knownGameVersion;
			shortTimeoutWithRetries = p_shortTimeoutWithRetries;
			isNonTMXMap = p_isNonTMXMap;
		}
		
		@Override
		protected String doInBackground(String... gameId) {
			Log.v("GAME-SENT", "START: id:" + globalID);
			boolean result = false;
			String serverReply = null;
			if (ZTSPacket.isInternetConnected(context, false)) {
				if (needDlStatusSwitching) { saveGameSyncedWithOptions(context, ESaveGameOptions.DL_STATUS, null, null, globalID, true, 0); }

				Log.v("GAME-SENT","Milestone1: START: id:" + globalID);
				String url = ZTSHttp.safeHttpsUrl(Defines.URL_SAVE_GAME);
			
				DataOutputStream wr;
				HttpURLConnection httpConn = null;

				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary =  "*****";
				
				try {
					String encodedgameid = URLEncoder.encode(globalID, "UTF-8");
					String encodedPlayer = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(context), "UTF-8");
					String encodedProject = Defines.APP_PREFIX;
					
					// The id and user values are URL-encoded; the other parameters are appended as
					// they are.
					url = url + "?project="
							+ encodedProject + "&id="
							+ encodedgameid + "&status="
							+ (getGameStatusNetFormat(gameStatus)) + "&user="
							+ encodedPlayer + "&nextplayer="
							+ nextPlayerID + "&ver="
							+ knownGameVersion
							+ "&appver=" + Application.getCurrentAppVersionCodeFromManifest()
									+ "&nontmx=" + (isNonTMXMap ? "Y" : "N")
									+ "&filter=" + reliabilityFilter
							+ "&h=" + GameUploadManager.getH();
					
					Log.v("GAME-SENT","Milestone111: START: id:" + globalID);
					
					httpConn = (HttpURLConnection) new URL(url).openConnection();
					Log.v("GAME-SENT","Milestone222: START: id:" + globalID);
					httpConn.setUseCaches(false);
					httpConn.setDoOutput(true);
					
					httpConn.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);

					// The connect timeout comes from Defines; the read timeout is fixed at 10
					// seconds.
					httpConn.setReadTimeout(10000);
					httpConn.setRequestMethod("POST");
					httpConn.setRequestProperty("Connection", "Keep-Alive");
					httpConn.setRequestProperty("Cache-Control", "no-cache");
					httpConn.setRequestProperty(
										"Content-Type", "multipart/form-data;boundary=" + boundary);
					
					wr = new DataOutputStream(httpConn.getOutputStream());
					Log.v("GAME-SENT","Milestone222.1: ouput opened: id:" + globalID);
	 
					String forcedGameNameForSaveAtServer = "map.map";					
					
					// Multipart body: boundary line, a disposition naming the file "map.map", a
					// blank line, the raw save bytes, then CRLF and the closing "--*****--"
					// boundary.
					wr.writeBytes(twoHyphens + boundary + lineEnd);
					wr.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\""
							+ ";filename=\"" + forcedGameNameForSaveAtServer + "\"" + lineEnd);
					wr.writeBytes(lineEnd);
					
					wr.write(zipped);
					
					// send multipart form data necessary after file data
					wr.writeBytes(lineEnd);
					wr.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					wr.flush();
					wr.close();
						
					Log.v("GAME-SENT","Milestone3: START: id (with set readtimeout):" + globalID);
	 
					BufferedInputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
					Log.v("GAME-SENT","Milestone3.1: response stream fetched:" + globalID);
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					Log.v("GAME-SENT","Milestone3.1: response stream reader ready:" + globalID);
					
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops line breaks, so a reply of several lines is joined into one
					// string before it is parsed.
					while ((line = reader.readLine()) != null) {
					  sb.append(line);
					}
					Log.v("GAME-SENT","Milestone321: START: id:" + globalID);
					reader.close();
					Log.v("GAME-SENT","Milestone32: START: id:" + globalID);
					String returnedValue = sb.toString();
					serverReply = returnedValue;
					inputStream.close();
					Log.v("GAME-SENT","Milestone33: START: id:" + globalID);
					httpConn.disconnect();
					Log.v("GAME-SENT","Milestone333: START: id:" + globalID + " response:" + returnedValue);
					
					ResultData r = translateSendGameResult(returnedValue);
					// After a successful upload, the returned version is stored and persisted
					// first. A single call then clears the sync flag and sets the wait minutes to
					// 0.
					if (r.result == ENetSendGameToServerAttempt.OK) {
						if ((r.id > -1)) {
							LocalSaveManager lsm = LocalSaveManager.getLs(context);
							GameListData dataOfTheGame = lsm.getGameListData(globalID);
								dataOfTheGame.uploadVersion = r.id;
								lsm.saveGameList();
						}
						
						saveGameSyncedWithOptions(context, ESaveGameOptions.SYNC_STATUS, ESaveGameOptions.MULTI_WAIT_MINUTES, null, globalID, false, 0);
						
						result = true;
					} else if (r.result == ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH) {
						Log.e("GAME-SENT","VERSION_DIFF_DO_REFRESH Milestone3331: START: id:" + globalID);
						saveGameSyncedWithOptions(context, ESaveGameOptions.SYNC_STATUS, null, null, globalID, false, 0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (httpConn != null) {
						httpConn.disconnect();
					}
				}
				
				Log.v("GAME-SENT","Milestone2: START: id:" + globalID);
	
				//release the download lock
				if (needDlStatusSwitching) {
					saveGameSyncedWithOptions(context, ESaveGameOptions.DL_STATUS, null, null, globalID, false, 0);
					Log.v("GAME-SENT","Milestone save1:" + globalID);
				}
			}
			
			// Covers every result other than OK, including the case with no connectivity.
			if (!result) {
				saveGameSyncedWithOptions(context, ESaveGameOptions.MULTI_WAIT_MINUTES, null, null, globalID, false, 0);
				Log.v("GAME-SENT","Milestone save2:" + globalID);
			}
			
			Log.v("GAME-SENT","Milestone XX FULLEND:" + globalID);
			return serverReply;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.v("GAME-SENT","Milestone post exec, result:" + result);
			
			if (Defines.needGoogleCloudMessaging() && !ZTSPacket.isStrEmpty(gcmNotifyThisPlayerGcmRegIDOnNextTurn)) {
				Log.v("GAME-SENT","Milestone GCM start");
				Google.callGCMSendMessageYourTurn(context, gcmNotifyThisPlayerGcmRegIDOnNextTurn, globalID);
				Log.v("GAME-SENT","Milestone GCM end");
			}
			
			ResultData r = translateSendGameResult(result);
			if (onNetSendGameToServerAttemptListener != null) {
				Log.v("GAME-SENT","Milestone listener call");
				onNetSendGameToServerAttemptListener.OnNetSendGameToServerAttempt(r.result);
				Log.v("GAME-SENT","Milestone listener call end");
			}

			Log.v("GAME-SENT","Milestone onpostexec end");
		}
	}
	
	
	
	/**
	 * Called on the background thread inside doInBackground; returning true means the caller takes
	 * over, and the task then skips releasing the download flag.
	 */
	static public interface OnNetDownloadGameAsyncTaskLastStepListener {
		boolean OnNetDownloadGameAsyncTaskLastStep(NetGameResult netResult);
	}
	/**
	 * Called from onPostExecute, on the UI thread.
	 */
	static public interface OnNetDownloadGameAsyncTaskFinishedListener {
		void OnNetDownloadGameAsyncTaskFinished(NetGameResult netResult);
	}
	
	/**
	 * Outcome of a download; the game and image are set only when the content was parsed.
	 */
	public class NetGameResult {
		ENetGameListResult result;
		public Game game;
		public Drawable drawableIntroImage;
		String gameGlobalID;
		public int newVersion;
		public String currentPlayerHavingTheTurn;
		/**
		 * friendliness is the server's text value, compared with "BAN" and "FRIEND".
		 */
		public boolean isBanned() {
			return ZTSPacket.cmpString(friendliness, "BAN");
		}
		public boolean isFriend() {
			return ZTSPacket.cmpString(friendliness, "FRIEND");
		}
		String friendliness;
		int waitForNextTurnInMinutes;
	}
	
	/**
	 * A non-null version enables the precheck request, which can skip the full download.
	 */
	public void startNetDownloadGame(Context context, String gameGlobalID, String url, String urlForPrecheck, OnNetDownloadGameAsyncTaskLastStepListener onNetDownloadGameAsyncTaskLastStepListener,
			OnNetDownloadGameAsyncTaskFinishedListener onNetDownloadGameAsyncTaskFinishedListener, Integer onlyIfNewerThenThisVersion) {
		NetDownloadGameAsyncTask genericDownload = new NetDownloadGameAsyncTask(gameGlobalID, context, this, url, urlForPrecheck, onNetDownloadGameAsyncTaskLastStepListener, onNetDownloadGameAsyncTaskFinishedListener, onlyIfNewerThenThisVersion);
		new WeakReference<NetDownloadGameAsyncTask>(genericDownload);
		genericDownload.execute();
	}
	
	/**
	 * Static nested class holding the context only through a weak reference.
	 */
	private static class NetDownloadGameAsyncTask extends AsyncTask<Void, Void, NetGameResult> {
		private WeakReference<Context> contextWeakRef;
		String url, urlForPrecheck;
		LocalSaveManager localSaveManager;
		String gameGlobalID;
		OnNetDownloadGameAsyncTaskLastStepListener onNetDownloadGameAsyncTaskLastStepListener;
		OnNetDownloadGameAsyncTaskFinishedListener onNetDownloadGameAsyncTaskFinishedListener;
		Integer onlyIfNewerThenThisVersion;
		private NetDownloadGameAsyncTask(String gameGlobalID, Context context, LocalSaveManager localSaveManager, String url, String urlForPrecheck, OnNetDownloadGameAsyncTaskLastStepListener onNetDownloadGameAsyncTaskLastStepListener,
				OnNetDownloadGameAsyncTaskFinishedListener onNetDownloadGameAsyncTaskFinishedListener, Integer onlyIfNewerThenThisVersion) {
			contextWeakRef = new WeakReference<Context>(context);
			this.gameGlobalID = gameGlobalID;
			this.localSaveManager = localSaveManager;
			this.url = ZTSHttp.safeHttpsUrl(url);
			this.onlyIfNewerThenThisVersion = onlyIfNewerThenThisVersion;
			this.onNetDownloadGameAsyncTaskFinishedListener = onNetDownloadGameAsyncTaskFinishedListener;
			this.onNetDownloadGameAsyncTaskLastStepListener = onNetDownloadGameAsyncTaskLastStepListener;
			this.urlForPrecheck = ZTSHttp.safeHttpsUrl(urlForPrecheck);
		}
		
		/**
		 * JSON shape of the server reply; numeric values arrive as strings and are parsed
		 * afterwards.
		 */
		class ResultingGame {
			String content;
			String currplayer;
			String friendliness;
			String gamuploadversion;
			String gamwaitminutes;
			String id;
			String netstatus;
		}

		@Override
		protected NetGameResult doInBackground(Void... dummyavoider) {
			ResultingGame r = null;
			NetGameResult ret = localSaveManager.new NetGameResult();
			if (!ZTSPacket.isInternetConnected(contextWeakRef.get(), false))
			{
				ret.result = ENetGameListResult.NO_NETWORK;
				return ret;
			}
			
			// The download flag is taken before any request and released at the end unless the
			// last-step listener returns true.
			saveGameSyncedWithOptions(contextWeakRef.get(), ESaveGameOptions.DL_STATUS, null, null, gameGlobalID, true, 0);
			
			HttpURLConnection con = null;
			BufferedReader bufferedReader = null;
			try {
				String bufferedData = "";
				int version = 0;
				
				// The precheck runs only when both the version threshold and the precheck URL are
				// given.
				if (onlyIfNewerThenThisVersion != null && urlForPrecheck != null) {
					con = (HttpURLConnection)new URL(urlForPrecheck).openConnection();					
					con.setRequestMethod("GET");
		            con.setDoOutput(false);
		            con.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
		            
		            con.connect();
		            bufferedReader =
		              new BufferedReader(new InputStreamReader(con.getInputStream()));
		            String precheckData = "";
		            String line;
					
					while ((line = bufferedReader.readLine()) != null) {
						precheckData += line;
					}
					
					Log.v("NET_GAMELIST", "Precheck return:" + precheckData);
					Gson gsn = new Gson();
					r = gsn.fromJson(precheckData, ResultingGame.class);
					// A missing or non-numeric version becomes 0; the NullPointerException case
					// covers a reply that Gson parsed to null.
					try {
						version = Integer.valueOf(r.gamuploadversion);
					} catch (NumberFormatException e) {
						Log.e("NET_GAMELIST", "Precheck ERROR converting VERSION to integer!: " + r.gamuploadversion);
						version = 0;
					} catch (NullPointerException e) {
						Log.e("NET_GAMELIST", "Precheck ERROR no GSON DATA! r not exists: ");
						version = 0;
					}
					con.disconnect();
				}
				
				//download the full game only if the precheck did not show it is up to date
				if (onlyIfNewerThenThisVersion == null || version == 0 || version > onlyIfNewerThenThisVersion) {
					con = (HttpURLConnection)new URL(url).openConnection();
		            con.setRequestMethod("GET");
		            con.setDoOutput(false);
		            con.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
		            
		            con.connect();
		            bufferedReader =
		              new BufferedReader(new InputStreamReader(con.getInputStream()));
		            String line;
					
					while ((line = bufferedReader.readLine()) != null) {
						bufferedData += line;
					}
					
					Log.v("NET_GAMELIST", "return:" + bufferedData);
					Gson gsn = new Gson();
					r = gsn.fromJson(bufferedData, ResultingGame.class);
					try {
						version = Integer.valueOf(r.gamuploadversion);
					} catch (NumberFormatException e) {
						Log.e("NET_GAMELIST", "ERROR converting VERSION to integer!: " + r.gamuploadversion);
						version = 0;
					} catch (NullPointerException e) {
						Log.e("NET_GAMELIST", "Precheck ERROR no GSON DATA! r not exists: ");
						version = 0;
					}
				}
				
				// When the download was skipped, r is the precheck reply, so the wait minutes and
				// friendliness come from it. A null r is turned into JSON_PROBLEM.
				if (r != null) {
					ret.waitForNextTurnInMinutes = 0;
					try {
						ret.waitForNextTurnInMinutes = Integer.valueOf(r.gamwaitminutes);
					} catch (Exception e) {
						
					}
					ret.friendliness = r.friendliness;
					Log.v("NET_GAMELIST", "Wait time for next turn:" + ret.waitForNextTurnInMinutes);
					// Repeats the comparison that skipped the download, so that case reports
					// NO_NEW_VERSION_NO_UNPACK_OCCURED.
					if (onlyIfNewerThenThisVersion != null && version != 0 && version <= onlyIfNewerThenThisVersion) {
						Log.v("NET_GAMELIST", "NO NEED TO REFRESH version old:" + onlyIfNewerThenThisVersion + " new:" + version);
						ret.result = ENetGameListResult.NO_NEW_VERSION_NO_UNPACK_OCCURED;
					} else {
						Log.v("NET_GAMELIST", "NEED REFRESH version old:" + onlyIfNewerThenThisVersion + " new:" + version);
						
						if (r.content == null || r.content.length() == 0)
						{
							ret.result = ENetGameListResult.JSON_PROBLEM;
						} else {							
							ret.newVersion = version;
							ret.currentPlayerHavingTheTurn = r.currplayer;
							// The game is parsed only once resources are loaded; otherwise the
							// result is OK with no game. A parse failure also gives OK, with a
							// null game and a placeholder image.
							if (GameForm.isResourcesLoadSequenceFinished) {
								try {
									ret.game = localSaveManager.loadGameFromB64Zip(r.content);
									
									ret.drawableIntroImage = ret.game.mWorldMap.generateIntroImage(ret.game);
								} catch (Exception e) {
									ret.game = null;
									ret.drawableIntroImage = ZTSApplication.getContext().getResources().getDrawable(R.drawable.ic_action_search);
									Log.e("AO*: GAME LOAD ERROR", "badgame:" + gameGlobalID +
											" e:" + Log.getStackTraceString(e));
								}
							}
							ret.result = ENetGameListResult.OK;
							
						}
					}
				} else {
					throw new JsonSyntaxException("The resulting game r is null");
				}
			} catch (SocketTimeoutException e) {
				ret.result = ENetGameListResult.CONNECT_PROBLEM;
				e.printStackTrace();
			} catch (IOException e) {
				ret.result = ENetGameListResult.CONNECT_PROBLEM;
	            e.printStackTrace();
			} catch (JsonSyntaxException e) {
				ret.result = ENetGameListResult.JSON_PROBLEM;
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try { bufferedReader.close(); } catch (IOException e) { }
				}
				
				if (con != null) {
					try { con.disconnect(); } catch (Exception e) { }
				}
			}
			
			boolean success = false;
			
			if (onNetDownloadGameAsyncTaskLastStepListener != null) {
				success = onNetDownloadGameAsyncTaskLastStepListener.OnNetDownloadGameAsyncTaskLastStep(ret);
			}
			
			//release the download lock and store the wait time
			if (!success) {
				
				// Releases the download flag and stores the server's wait minutes, or 0 if they
				// could not be read, in one call.
				LocalSaveManager.saveGameSyncedWithOptions(contextWeakRef.get(), ESaveGameOptions.DL_STATUS, ESaveGameOptions.MULTI_WAIT_MINUTES, 
						null, gameGlobalID, false, ret.waitForNextTurnInMinutes);
			}
		    return ret;
		}

		@Override
		protected void onPostExecute(NetGameResult result) {
			super.onPostExecute(result);
			
			if (onNetDownloadGameAsyncTaskFinishedListener != null)
				onNetDownloadGameAsyncTaskFinishedListener.OnNetDownloadGameAsyncTaskFinished(result);
		}
	}
	
}
