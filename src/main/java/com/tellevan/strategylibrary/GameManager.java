package com.tellevan.strategylibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines.EController;
import com.tellevan.strategylibrary.Game.EGameStatus;
import com.tellevan.strategylibrary.Game.EReinitializeType;
import com.tellevan.strategylibrary.GameForm.MapCreateParam;
import com.tellevan.strategylibrary.GameForm.MapCreateParamPlayer;
import com.tellevan.strategylibrary.LocalSaveManager.ESaveGameOptions;
import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.WorldMap.EGetUnitsExtras;
import com.tellevan.strategylibrary.WorldMap.EMapUpgrades;
import com.tellevan.strategylibrary.WorldMap.EMapVisibility;
import com.tellevan.strategylibrary.WorldMap.EUnitListOrderBy;
import com.tellevan.strategylibrary.WorldMap.TileStarterUnit;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.Maps.EMapTypes;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages.MessageLogItem;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

import java.util.ArrayList;

import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.color.ColorUtils;

/**
 * Keeps no state of its own besides the owning form; every method reads and writes through
 * gameForm.game and gameForm.ui, so gameForm.game must already exist before generateGame starts
 * filling it.
 */
public class GameManager {
	
	private GameForm gameForm;
	
	public GameManager(GameForm gameForm) {
		this.gameForm = gameForm;
	}
	
	
	
	/**
	 * Gives every entry of the players array, including the neutral player in the last slot, the
	 * map's default techs, so it must run after generateGameAddPlayers has filled that array.
	 */
	private void addDefaultTechsToPlayers(MapCreateParam mapCreateParam) {
		for (Player player:gameForm.game.players)
			player.addDefaultTechs(mapCreateParam.mapTechs);
	}
	
	/**
	 * A non-null ID with no entry in Maps.terrainTileDefinitions is swapped for
	 * Terrain.getDefaultTile() and written back into the TERRAIN layer, so later scans of the same
	 * terrain see the replacement; a null ID (an empty cell) is returned unchanged.
	 */
	private Integer changeToDefaultTileIfTileIsMissing(Terrain terrain, int row, int col, Integer tileDefID) {
		if (tileDefID != null) {
			TerrainTileDefinition tileDef = Maps.terrainTileDefinitions.get(tileDefID);
			if (tileDef == null) {
				tileDefID = Terrain.getDefaultTile();
				terrain.put(row, col, ETargetedLayers.TERRAIN, tileDefID);
			}
		}
		return tileDefID;
	}
	
	/**
	 * Scans the TERRAIN layer row by row, counting cells equal to tileDefID, and stores each
	 * match's zero-based position within that count in terrainSpriteBatchNavigator. Example:
	 * matches at (0,2) and (1,0) get indexes 0 and 1 and the method returns 2, which becomes the
	 * batch capacity; the navigator array must already be allocated.
	 */
	private int countTerrainTiles(Terrain terrain, Integer tileDefID) {
		int spriteBatchCounter = 0;
		for (int row=0; row<terrain.tileTerrainBase.length; row++) {
			for (int col=0; col<terrain.tileTerrainBase[row].length; col++) {
				Integer currentTile = terrain.get(row, col, ETargetedLayers.TERRAIN);
				if (currentTile != null && currentTile.equals(tileDefID) ) {
					spriteBatchCounter++;
					gameForm.ui.terrainSpriteBatchNavigator[row][col] = (spriteBatchCounter-1);
				} 
			}
		}
		return spriteBatchCounter;
	}
	
	/**
	 * The batch is sized to exactly spriteBatchCounter quads, so the later draw loop must emit at
	 * most as many tiles as countTerrainTiles found; the static Ui flag picks a plain SpriteBatch
	 * or a MapDrawSpriteBatch, which also receives the form and the tile ID.
	 */
	private SpriteBatch createSpriteBatch(Integer tileDefID, int spriteBatchCounter, TiledTextureRegion terrainTextureRegion) {
		SpriteBatch sb;
		if (!Ui.IS_SPRITE_BATCH_TERRAIN_USE_MAP_SPRITEBATCH) {
			sb = new SpriteBatch(terrainTextureRegion.getTexture(), spriteBatchCounter, gameForm.getVertexBufferObjectManager());
		} else
			sb = new MapDrawSpriteBatch(gameForm, tileDefID, terrainTextureRegion.getTexture(), spriteBatchCounter, gameForm.getVertexBufferObjectManager());
		
		// With culling on, the engine may skip drawing the whole batch when its bounds are off
		// screen.
		sb.setCullingEnabled(true);
		if (Defines.isL()) Defines.logv("IS_SPRITE_BATCH_TERRAIN", "batch for:"+tileDefID+ " count:"+spriteBatchCounter);
		return sb;
	}
	
	/**
	 * Adds one tile-sized quad for this cell at the scene position from Ui.toScene, with x taken
	 * from the column and y from the row, and records which batch owns the cell so later code can
	 * find it through terrainSpriteBatchNavigatorSpriteBatch.
	 */
	private void drawSpriteBatch(TiledTextureRegion terrainTextureRegion, SpriteBatch terrainSpriteBatch, int row ,int col) {
		final float red = 1.0f;
		final float green = 1.0f;
		final float blue = 1.0f;
		final float alpha = 1.0f;
		// Opaque white as a packed ABGR float leaves the texture colours untouched; the value is a
		// tint colour, not a separate transparency level.
		final float transparency = ColorUtils.convertRGBAToABGRPackedFloat(red, green, blue, alpha);
		terrainSpriteBatch.draw(terrainTextureRegion, Ui.toScene(col), Ui.toScene(row), Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS, transparency);
		gameForm.ui.terrainSpriteBatchNavigatorSpriteBatch[row][col] = terrainSpriteBatch;
	}
	
	/**
	 * Creates one Player per parameter entry, puts the neutral player in an extra final slot and
	 * builds ally lists by team. Returns the index of the last player whose controller is HUMAN,
	 * or -1 when none is, which generateGame uses to pick the starting player.
	 */
	private int generateGameAddPlayers(MapCreateParam param) {
		// ADD ALL PLAYERS
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x4");
		// One extra slot beyond the parameter players is reserved for the neutral player created
		// after the loop.
		gameForm.game.players = new Player[param.players.length+1];
		gameForm.game.difficulty = param.difficulty;
		int humanPlayerIndex = -1;
		for (int playerIndex = 0; playerIndex < param.players.length; playerIndex++) {
			boolean isAiPlayer = false;
			MapCreateParamPlayer paramPlayer = param.players[playerIndex];
			// ID precedence: an explicit playerGlobalID wins; otherwise a MULTIPLAYER slot gets
			// "MULTI_" plus its index and sets the local isAiPlayer flag, an AI slot gets "AI_"
			// plus its index, and anything else keeps null. So the local flag marks only
			// multiplayer slots without an ID, not ordinary AI players.
			String globalID = null;
			if (paramPlayer.playerGlobalID != null)
				globalID = paramPlayer.playerGlobalID;
			else {
				if (paramPlayer.controllerType == EController.MULTIPLAYER) {
					globalID = "MULTI_"+playerIndex;
					isAiPlayer = true;
				} else if (paramPlayer.isAiPlayer()) {
					globalID = "AI_"+playerIndex;
				}
			}
			
			EController controllerType = paramPlayer.controllerType;
			// Compares the enum names as strings, so the order is alphabetical, not declaration
			// order; an AI controller whose name sorts before the difficulty's name is raised to
			// the difficulty, and one that sorts at or after it is kept.
			if (param.difficulty != null && paramPlayer.isAiPlayer()) {
				if (controllerType.name().compareTo(param.difficulty.name())<0) // get stronger difficulty for AI players
					controllerType = param.difficulty;
			}
			
			// new player create
			gameForm.game.players[playerIndex] = new Player(globalID, gameForm.game.mWorldMap, 
					paramPlayer.name, paramPlayer.color, 
					controllerType, paramPlayer.race, 
					param.players[playerIndex].team, paramPlayer.playerGcmRegID, playerIndex);
			
			// Multiplayer placeholder slots get status -1; isTimeoutedToBeSkippable in this class
			// returns false for a logged player whose status is anything but 0.
			if (isAiPlayer)
				gameForm.game.players[playerIndex].setStatus(-1);
			
			// The back-link lets the ally loop below read each created player's globalID through
			// the parameter array.
			paramPlayer.createdPlayer = gameForm.game.players[playerIndex];
			
			if (gameForm.game.players[playerIndex].controller == EController.HUMAN) {
				humanPlayerIndex = playerIndex;
			}
			// Achievement lists are set up only for human-controlled players that are not
			// multiplayer placeholders.
			if (!isAiPlayer && gameForm.game.players[playerIndex].isHumanControlled()) {
				gameForm.game.players[playerIndex].getCounterValues().initAchList(gameForm.game, gameForm.adh);
			}
		}
		
		// Add a neutral player
		int neutralPlayerIndex = gameForm.game.players.length-1; // replace the last player that is non initialized with the NEUTRAL player
		if (neutralPlayerIndex<0) neutralPlayerIndex=0;
		// The neutral player uses controller AI1, race 0, team 0 and an empty registration ID,
		// with its array index as player index.
		gameForm.game.players[neutralPlayerIndex] = new Player("NEUTRAL", gameForm.game.mWorldMap, 
				"Neutral", Defines.EColors.NO_PLAYER, EController.AI1, 0, 0, "", neutralPlayerIndex);
		
		gameForm.game.playerNeutral = gameForm.game.players[neutralPlayerIndex];
		
		// For each team number from 1 to MAX_TEAMS, every player on that team gets the globalID of
		// every player on the same team, itself included; a pair matches for only one team value,
		// so no ID is added twice. Players on team 0 or above MAX_TEAMS get no ally list here.
		for (int team = 1; team < Defines.MAX_TEAMS+1; team++) {
			for (int playerIndex1 = 0; playerIndex1 < param.players.length; playerIndex1++) {
				for (int playerIndex2 = 0; playerIndex2 < param.players.length; playerIndex2++) {
					if (param.players[playerIndex1].team == team
							&& param.players[playerIndex1].team == param.players[playerIndex2].team) {
						if (param.players[playerIndex1].createdPlayer.allyGlobalIDs == null) {
							param.players[playerIndex1].createdPlayer.allyGlobalIDs = new ArrayList<String>();
						}
						param.players[playerIndex1].createdPlayer.allyGlobalIDs.add( param.players[playerIndex2].createdPlayer.globalID );
						if (Defines.isL()) Log.v("GameCreate", "Allies:"+param.players[playerIndex1].createdPlayer.globalID+" with:"+param.players[playerIndex2].createdPlayer.globalID);
					}
				}				
			}
		}
		
		return humanPlayerIndex;
	}
	
	/**
	 * Town centers are generated when the map type is FIX or the map holds no player units; a FIX
	 * map first has all player units handed to neutral. Otherwise only leftover spawn points are
	 * cleared. A non-null error code from the generator aborts creation with a RuntimeException.
	 */
	private void generateGameGenerateTCs(MapCreateParam param, boolean mapHasUnitsInside) {
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x13");
		
		
		EMapTypes mapType = Maps.getMap(param.mapName).mapType;
		if (mapType == EMapTypes.FIX || !mapHasUnitsInside) {
			turnMapUnitsToNeutral(mapType);
			
			GenerateTCHandler gth = new GenerateTCHandler(gameForm.game, gameForm.ui);
			String errorCode = gth.generateTCs(gameForm.game, param.numberOfTCs, param.mapStartingUnits, GenerateTCHandler.ETCGenMode.CORNER_SURROUNDING);
			if (errorCode != null) throw new RuntimeException(errorCode);
		} else {
			GenerateTCHandler gth = new GenerateTCHandler(gameForm.game, gameForm.ui);
			// map has tc-s inside, so dont generage them, but clear out remaining spawn points
			gth.clearSpawnPoints();
		}
		
		
	}
	
	/**
	 * The world map receives the turn handler before initTurnHandler runs, the reverse of the
	 * order in initLoadedGameTurnHandler.
	 */
	private void generateGameInitTurnHandler() {
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x5");
		gameForm.game.turnHandler = new TurnHandler(gameForm.game, gameForm.game.mWorldMap, gameForm);
		gameForm.game.mWorldMap.turnHandler = gameForm.game.turnHandler;
		gameForm.game.turnHandler.initTurnHandler(gameForm.game, gameForm.game.mWorldMap, gameForm);
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x6");
	}
	
	/**
	 * Copies the creation options into the game and returns the visibility the world map should
	 * use. The static createThisGameModifyMapIdent is moved into the game and cleared, so a later
	 * generation does not pick it up again.
	 */
	private EMapVisibility generateGameInitValues(MapCreateParam param) {
		// the map editor always sees the whole map
		EMapVisibility mapVisibility = param.mapVisibility;
		if (GameForm.isModifyMode) {
			mapVisibility = EMapVisibility.REVEALED;
		}
		if (GameForm.createThisGameModifyMapIdent != null) {
			if (Defines.isL()) Log.v("MAPEDIT", "Modified mapident overwritten with input to edit or to launch");
			gameForm.game.modifiedMapIdent = GameForm.createThisGameModifyMapIdent;
			GameForm.createThisGameModifyMapIdent = null;
		}
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x1");
		gameForm.game.isMapDesignDraft = param.isMapDesignDraft;
		
		gameForm.game.isNetworkGame = param.isMuliplayerGame;
		gameForm.game.gameName = param.gameName;
		
		gameForm.game.password = param.password;
		gameForm.game.bet = param.bet;
		gameForm.game.reliabilityFilter = param.reliabilityFilter;
		
		gameForm.game.onCreateMapStartingUnits = param.mapStartingUnits;
		gameForm.game.onCreateMapTechs = param.mapTechs;
		gameForm.game.onCreateMapUpgrades = param.mapUpgrades;
		gameForm.game.onCreateNumberOfTCs = param.numberOfTCs;
		gameForm.game.gameSpecOptions = param.gameSpecOptions;
		
		// Turn wait and population limits are only overwritten by positive values; zero or
		// negative keeps the game's existing value, while maxTurnLimit is copied as is.
		if (param.maxWaitMinutesToTakeTurn > 0) gameForm.game.maxWaitMinutesToTakeTurn = param.maxWaitMinutesToTakeTurn;
		gameForm.game.maxTurnLimit = param.maxTurnLimit;
		if (param.maxPop > 0) gameForm.game.maxPop = param.maxPop;
		
		// Starts at 0, so any upgrade setting other than the four listed leaves no usable
		// upgrades.
		gameForm.game.maxUsableUpgrades = 0;
		if (param.mapUpgrades == EMapUpgrades.ONLY_UNITS) {
			gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_ONLY_UNITS;
		} else if (param.mapUpgrades == EMapUpgrades.FEW) {
			gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_FEW;
		} else if (param.mapUpgrades == EMapUpgrades.MANY) {
			gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_MANY;
		} else if (param.mapUpgrades == EMapUpgrades.UNLIMITED) {
			gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_UNLIMITED;
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x2");

		return mapVisibility;
	}
	
	/**
	 * A kept game ID from the static field is used once and then cleared; otherwise the game
	 * generates a fresh ID.
	 */
	private void generateGameSetGameID() {
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x3");
		
		if (GameForm.createThisGameKeepThisGameID != null) {
			gameForm.game.globalGameID = GameForm.createThisGameKeepThisGameID;
			GameForm.createThisGameKeepThisGameID = null;
		} else {
			gameForm.game.generateGameID(gameForm);
		}
	}
	
	/**
	 * Loads triggers and draws terrain, preferring the game's modifiedMapIdent over the entry in
	 * Maps. Returns true only when the Maps entry was used, which generateGame takes as the signal
	 * to store a MapIdent of its own. A missing Maps entry triggers one map-list reinitialization
	 * and retry before failing with a RuntimeException.
	 */
	private boolean generateGameLoadTriggersAndTerrain(MapCreateParam param) {
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x8");
		boolean isTMX = true;
		if (gameForm.game.modifiedMapIdent != null) {
			if (Defines.isL()) Defines.loge("MAPEDIT", " GAME started with mapeditor triggers");
			// this object comes from savegames modifiedmapident variable OR from gameform.createThisgame
			gameForm.game.setTriggers(gameForm.game.modifiedMapIdent.triggers);
			initOnDeviceTerrain(gameForm.game.modifiedMapIdent.terrain);
			isTMX=false;
		} else {
			MapIdent mi = Maps.getMap(param.mapName);
			if (Defines.isL()) Log.e("MAPEDIT", " GAME started with original triggers mapname:"+param.mapName+" mi null?:"+(mi==null));
			if (mi == null) {
				Game.callReinitializer(gameForm, EReinitializeType.MAPS);
				mi = Maps.getMap(param.mapName);
			}
			if (mi == null) throw new RuntimeException("Generating game, but still has no mapident to inherit triggers and terrain, mapname:"+param.mapName);
			gameForm.game.setTriggers(mi.triggers);
			initOnDeviceTerrain(mi.terrain);
		}

		// Set terrain to game stored modifiedmapident if we are editing map using mapeditor
		// and map has no initial terrain
		if (GameForm.isModifyMode && Maps.isTMXFreeMapID(gameForm.game.mWorldMap.mapName)) {
			for (int row=0; row<gameForm.game.mWorldMap.getTileTerrain().length; row++) {
				for (int col=0; col<gameForm.game.mWorldMap.getTileTerrain()[row].length; col++) {
					if (gameForm.game.mWorldMap.getTileTerrain()[row][col]==null) {
						if (gameForm.game.modifiedMapIdent != null
								&& gameForm.game.modifiedMapIdent.terrain != null
								&& gameForm.game.modifiedMapIdent.terrain.isNonTMXBased()
								&& gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[row][col]>0) {
							TerrainTileDefinition td = Maps.terrainTileDefinitions.get(gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[row][col]);
							gameForm.ui.terrainTilePut(gameForm.game.modifiedMapIdent.terrain, td.id, td.layer, row, col);
						} else {
							TerrainTileDefinition td = Maps.terrainTileDefinitions.get(Terrain.getDefaultTile());
							gameForm.ui.terrainTilePut(gameForm.game.modifiedMapIdent.terrain, td.id, td.layer, row, col);
						}
					}
				}
			}
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x9");
		
		return isTMX;
	}
	
	/**
	 * Places units from the first available source: the stored modifiedMapIdent units, then the
	 * map file's units, then the TMX starter units. Returns whether the map holds player units,
	 * which decides town-center generation and whether the human player starts. Outside modify
	 * mode the stored array is passed through ZTSPacket.Serializing.safeCopy first; in modify mode
	 * the stored array itself goes to the map.
	 */
	private boolean generateGameLoadUnits(MapCreateParam param) {
		Log.e("LOAD_GAME", "Strating map generateGameLoadUnits:"+param.mapName);
		boolean mapHasUnitsInside = false;
		if (gameForm.game.modifiedMapIdent != null
				&& gameForm.game.modifiedMapIdent.tileUnits != null) {
			Log.e("LOAD_GAME", "We have stored units data in modifiedMapIdent.tileUnits");
			if (GameForm.isModifyMode)
				gameForm.game.mWorldMap.setTileUnitsSafely(gameForm.game.modifiedMapIdent.tileUnits);
			else
				gameForm.game.mWorldMap.setTileUnitsSafely((Unit[][]) ZTSPacket.Serializing.safeCopy(gameForm.game.modifiedMapIdent.tileUnits));
			mapHasUnitsInside = true;
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x10");
		
		boolean mapHasIllegalPlayerUnitsInside = false;

		// Load units created in the map file
		if (!mapHasUnitsInside && param.mapName != null
				&& Maps.getMap(param.mapName).tileUnits != null) {
			Log.e("LOAD_GAME", "We have stored units data in .map file");
			gameForm.game.mWorldMap.setTileUnitsSafely((Unit[][]) ZTSPacket.Serializing.safeCopy(Maps.getMap(param.mapName).tileUnits));
			mapHasUnitsInside = false;
			
			for (Unit unit:gameForm.game.mWorldMap.getAllPlayerUnits(null, 0)) {
				
				boolean isTC = unit.hasSpecUnitAction(ESpecUnitAction.IS_TC);
				
				if (!unit.hasSpecUnitAction(ESpecUnitAction.IS_TERRAIN_ENTITY) && !isTC)
					mapHasUnitsInside = true; // map has units that are neither terrain entities nor TCs
			}
			// Set regardless of what the units are, so units from the map file always get the
			// initialization below.
			mapHasIllegalPlayerUnitsInside = true;
		}
		
		// Units from either stored source go through JSON init, full unit initialization with
		// properties, and then mega-unit regeneration, first to singular and then to expanded
		// form.
		if (mapHasUnitsInside || mapHasIllegalPlayerUnitsInside) {
			LocalSaveManager.jsonToGameInitUnits(gameForm.game, null);
			gameForm.gameManager.initLoadedGameUnits(gameForm.game, true);
			gameForm.game.mWorldMap.generateMegaUnitsToSingular();
			gameForm.game.mWorldMap.generateMegaUnitsToExpanded();
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x11");
		
		// starterUnitPlayer is 1-based, with 0 or below meaning neutral; with two parameter
		// players the array length is 3, so value 3 lands on the neutral slot at index 2 and value
		// 4 is skipped. Any placed unit that is neither a terrain entity nor neutral-owned makes
		// the result true.
		if (!mapHasUnitsInside && !Maps.isTMXFreeMapID(gameForm.game.mWorldMap.mapName)) { // place the starter units of the tmx map
			for (int row = 0; row<gameForm.game.mWorldMap.tileStarterUnits.length; row++) {
				for (int col = 0; col<gameForm.game.mWorldMap.tileStarterUnits[row].length; col++) {
					TileStarterUnit tsu = gameForm.game.mWorldMap.tileStarterUnits[row][col];
					if ( tsu == null
							|| (tsu.starterUnitPlayer>gameForm.game.players.length) ) continue;
					Player player = null;
					if (tsu.starterUnitPlayer > 0) player = gameForm.game.players[tsu.starterUnitPlayer-1];
					else player = gameForm.game.playerNeutral;
					UiUnit unit = gameForm.ui.addUnit(tsu.starterUnitType, player, row, col);
					if (!unit.unit.hasSpecUnitAction(ESpecUnitAction.IS_TERRAIN_ENTITY) && !unit.unit.getPlayer().isNeutral()) {
						mapHasUnitsInside = true;
					}
				}
			}
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x12");
		
		return mapHasUnitsInside;
		
	}
	
	/**
	 * Marks all unit lists current before refreshing visibility for non-neutral players, then
	 * rebuilds water and land tiles, factory water affinity and auras; the aura call passes false
	 * here and true on the load path.
	 */
	private void generateGameMakeCachesAndRefresh() {
		
		for  (Player p:gameForm.game.players) {
			p.setUnitListUpToDate(true);
		}
		
		for  (Player p:gameForm.game.players) {
			if (!p.isNeutral())
				p.refreshVisibility(true, true);
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x14");
		
		gameForm.game.mWorldMap.generateTileWaters();
		
		gameForm.game.mWorldMap.generateTileLands();
		gameForm.game.mWorldMap.generateFactoryWaterAffinity();
		
		gameForm.game.mWorldMap.auras.generateAurasOnGameLoadOrGenerate(false);
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x15");
	}
	
	/**
	 * Only for network games: marks the game as waiting for joiners, saves it locally, sends it to
	 * the server, pays the bet if there is one, then opens the running-games list and finishes
	 * this form, so the game is not played on from here.
	 */
	private void generateGameWhenItIsMutiplayer() {
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x18");
		
		if (gameForm.game.isNetworkGame) { // if a multiplayer game then save game immediately
			
			gameForm.game.status = EGameStatus.WAIT_JOINER;
			LocalSaveManager.saveGameSyncedWithOptions(
					gameForm, 
					ESaveGameOptions.SAVE, 
					null, 
					gameForm.game, 
					null,
					false,
					0);
			LocalSaveManager.getLs(gameForm).netSendGameToServerIfNeeded(
					gameForm,
					gameForm.game.globalGameID,
					false);
			
			if (gameForm.game.isBetGame()) {
				gameForm.adh.getAccountData().payBet(gameForm.game.globalGameID, gameForm.game.bet);
				gameForm.adh.saveAccountData();
			}
			
			RunningGamesFragment.isNetworkMode = true;
			RunningGamesFragment.isDraftGameList = false;
			
			Intent iii = new Intent(gameForm, RunningGamesActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing RunningGamesActivity in the
			// task and close the activities above it.
			iii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			iii.putExtra("isnetworkmode", true);
			gameForm.startActivity(iii);
			gameForm.finish();
			
			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x19");
		}
	}
	
	/**
	 * Rebuilds every player's unit list from the map, including allies' units and auto-fixing
	 * inconsistent ones as the extras request, then marks every list up to date.
	 */
	private void initLoadedGameFillPlayerUnitListsAndFixInconsistencies(Game game) {
		ArrayList<EGetUnitsExtras> mate = new ArrayList<>();
		mate.add(EGetUnitsExtras.WITH_ALL_ALLIES);
		mate.add(EGetUnitsExtras.AUTO_FIX_INCONSISTENT_UNITS);
		
		for (Unit unit:game.mWorldMap.getAllPlayerUnits(null, 0, EUnitListOrderBy.DEFAULT, mate)) {
			unit.getPlayer().addUnitToUnitList(unit);
		}
		
		for (Player player:game.players) {
			player.setUnitListUpToDate(true);
		}
	}
	
	/**
	 * Kick needs the same timeout as skip plus at least one earlier skip of the current player, so
	 * in any given state at most one of kick and skip is offered.
	 */
	public static boolean isEnableKick(GameForm gameForm, Player loggedPlayer) {
		return isTimeoutedToBeSkippable(gameForm, loggedPlayer) && wasSkippedEarlier(gameForm);
	}

	public static boolean isEnableSkip(GameForm gameForm, Player loggedPlayer) {
		return isTimeoutedToBeSkippable(gameForm, loggedPlayer) && !wasSkippedEarlier(gameForm);
	}
	
	/**
	 * A logged player with a status other than 0 is never skippable; a null player goes straight
	 * to the timeout flag in the stored game-list data for this game.
	 */
	public static boolean isTimeoutedToBeSkippable(GameForm gameForm, Player loggedPlayer) {
		if (loggedPlayer != null && loggedPlayer.getStatus() != 0)
			return false;
		return LocalSaveManager.getLs(ZTSApplication.getContext()).getGameListData(gameForm.game.globalGameID).isTimeoutedToBeSkippable();
	}

	/**
	 * Chooses read-only mode, the action-list state and a message for a network game being opened.
	 * The branches are checked in order: no logged player (admin or not), game over, not this
	 * player's turn, this player's turn. A message of -1 means nothing is shown, and alwaysDialog
	 * forces a dialog even when action saving would otherwise use a toast.
	 */
	private void loadGameNetworkGame() {
		boolean enableKick = false;
		boolean enableSkip = false;
		// when true, the message is shown in a dialog even if actions are saved
		boolean alwaysDialog = false;
		
		gameForm.ui.hudButtonMessages.setVisible(true);
		
		Player loggedPlayer = gameForm.game.getLoggedPlayer(ZTSApplication.getContext());
		Log.w("GAME_STATUS_LOG", "logged player:"+loggedPlayer);
		int msg;
		// The admin case sets a message but leaves the read-only setting as it was.
		if (loggedPlayer == null && AccountFragment.isUserAdmin(ZTSApplication.getContext())) {
			msg = R.string.game_in_readonly_mode_but_admin;
			alwaysDialog = true;
		} else if (loggedPlayer == null) {
			
			gameForm.setReadonlyModePermanent(false);
			msg = R.string.game_in_readonly_mode;
			alwaysDialog = true;
			
		} else if (gameForm.game.status == EGameStatus.GAME_OVER) {
			gameForm.setReadonlyModePermanent(false);
			if (gameForm.game.isPlayerAWinner(loggedPlayer))
				msg = R.string.game_in_readonly_mode_won;
			else
				msg = R.string.game_in_readonly_mode_lost;
			alwaysDialog = true;
		} else if (!gameForm.game.isLoggedPlayerTurn()) {
			if (!isTimeoutedToBeSkippable(gameForm, loggedPlayer)) {
				gameForm.setReadonlyModePermanent(false);
				msg = R.string.game_in_readonly_mode;
			} else {
				// Timed out on another player's turn: exactly one of skip or kick applies. With
				// skip, the message is set and alwaysDialog stays false; with kick, the kick block
				// below replaces the message and sets alwaysDialog back to false.
				gameForm.setReadonlyModePermanent(true);
				if (isEnableSkip(gameForm, loggedPlayer)) {
					if (Defines.IS_ACTION_SAVE_ON)
						msg = R.string.game_in_readonly_mode;
					else
						msg = R.string.game_in_readonly_mode_but_can_kick;
					enableSkip = true;
				} else {
					msg = -1;
					alwaysDialog = true;
				}
				if (isEnableKick(gameForm, loggedPlayer)) {
					if (Defines.IS_ACTION_SAVE_ON)
						msg = R.string.game_in_readonly_mode;
					else
						msg = R.string.game_in_readonly_mode_but_can_skip_n_kick2;
					alwaysDialog = false;
					enableKick = true;
				}
			}
			gameForm.getActionListManager().setState(ActionListManager.EStates.WAIT_OTHERS);
		} else {
			// NETWORK GAME MY TURN
			// NO MESSAGE!
			gameForm.getActionListManager().setState(ActionListManager.EStates.MY_TURN);
			msg = -1;
			alwaysDialog = true;
		}
		
		// Overrides any earlier choice, including -1 on this player's own turn, so the version
		// warning always shows.
		if (!gameForm.game.isGameContainsOnlyKnownUnitsAndTechs()) {
			msg = R.string.game_invalid_version2;
		}
		
		if (msg > -1) {
			// Example: an opponent has timed out and skip is offered, but the device is offline;
			// both options are dropped and the online-only message is shown instead.
			if ((enableKick || enableSkip) && !ZTSPacket.isInternetConnected(ZTSApplication.getContext(), false)) {
				enableKick = false;
				enableSkip = false;
				msg = R.string.game_skip_only_when_online;
			}
			
			final int msgFinal = msg;
			// With action saving on and no forced dialog the message is only a toast; every other
			// case builds the dialog with its skip and kick buttons.
			if (Defines.IS_ACTION_SAVE_ON && !alwaysDialog) {
				gameForm.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(gameForm, msgFinal, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				final boolean enableSkipFinal = enableSkip;
				final boolean enableKickFinal = enableKick;
				gameForm.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ArtDialog a = ArtDialog.makeArtDialog(gameForm);
						a.txtTitle.setText(R.string.ZTS_Confirmation);
						a.txtMsg.setText(msgFinal);
						// The cancel button is hidden by default and reused below as the skip
						// button, and the neutral button serves as kick; OK only closes the
						// dialog.
						a.btCancel.setVisibility(View.GONE);
						a.btOK.setOnClickListener(new OnClickListener() {
							public void onClick(View vt) {
								a.cancel();
							}
						});
						if (enableSkipFinal) {
							a.btCancel.setText(R.string.game_in_skip_kick_dialog_skip);
							a.btCancel.setVisibility(View.VISIBLE);
							a.btCancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Passes the dialog to the next-turn handler along with false.
									gameForm.gameFormHud.nextTurnButtonPressHandler(a, false);
								}
							});
						}
						if (enableKickFinal) {
							a.btNeutral.setText(R.string.game_in_skip_kick_dialog_kick);
							a.btNeutral.setVisibility(View.VISIBLE);
							a.btNeutral.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									gameForm.game.turnHandler.kickCurrentPlayer();
									a.cancel();
								}
							});
							
						}
						a.show();
					}
				});
			}
		}
	}
	
	/**
	 * Outside read-only mode, opens the messages screen at most once, for the first filtered
	 * message newer than about one round and not sent by the observing player. Example: if
	 * getCalculateGlobalTurnNr returns 10 and players.length is 3, messages with
	 * globallyCalculatedTurnNr 8 or more qualify.
	 */
	private void loadGamePopupMessages() {
		if (!gameForm.isReadonlyMode()) {
			// show messages that are filtered to the current observing player
			for (MessageLogItem mli : gameForm.game.getGameMessages().getMessagesFiltered(gameForm.game.turnHandler.currentObservingPlayer)) {
				
				if (Defines.isL()) Log.v("GameForm", "Need message show?:"+mli.globallyCalculatedTurnNr+" current:"+mli.getCalculateGlobalTurnNr(gameForm.game, gameForm.game.turnHandler.currentObservingPlayer));
				if ( mli.globallyCalculatedTurnNr > (
						mli.getCalculateGlobalTurnNr(gameForm.game, gameForm.game.turnHandler.currentObservingPlayer)-gameForm.game.players.length)
						&& !(mli.senderPlayer != null && mli.senderPlayer == gameForm.game.turnHandler.currentObservingPlayer)
						) {
					// SHOW SCREEN MESSAGE
					gameForm.ui.showMessagesActivity();
					break;
				}
			}
		}
	}
	
	private void turnMapUnitsToNeutral(EMapTypes mapType) {
		// Give terrain entities, and on FIX maps all player units, to the neutral player
		for (Unit unit:gameForm.game.mWorldMap.getAllPlayerUnits(null, 0)) {
			if (unit.hasSpecUnitAction(ESpecUnitAction.IS_TERRAIN_ENTITY) || (mapType == EMapTypes.FIX && !unit.getPlayer().isNeutral())) {
				// The UI is refreshed for each reassigned unit so it shows the neutral owner.
				unit.setPlayer(gameForm.game.playerNeutral);
				gameForm.game.mWorldMap.mapUiConnector.refreshUnitUi(unit);
			}
		}
	}
	
	/**
	 * True once the current player has had a turn skipped at least once; read by both isEnableSkip
	 * and isEnableKick.
	 */
	public static boolean wasSkippedEarlier(GameForm gameForm) {
		return gameForm.game.turnHandler.currentPlayer.cntNextTurnSkipped>0;
	}

	/**
	 * Walks the full tile-unit grid, deleting each unit and erasing the decor and base terrain
	 * visuals of every cell; it reads game.modifiedMapIdent.terrain, so that ident must be set.
	 */
	public void clearEverythingFromMap() {
		// Clear previous
		for (int row=0; row<gameForm.game.mWorldMap.getTileUnits().length; row++) {
			for (int col=0; col<gameForm.game.mWorldMap.getTileUnits()[row].length; col++) {
				Unit up = gameForm.game.mWorldMap.getTileUnits()[row][col];
				if (up != null)
					gameForm.game.mWorldMap.deleteUnitInternal(up, false, null);
				
				gameForm.ui.terrainDecorTileErase(gameForm.game.modifiedMapIdent.terrain, row, col);
				gameForm.ui.terrainTileDeletevisual(ETargetedLayers.TERRAIN, row, col);
				
			}
		}
	}
	
	/**
	 * Each step needs the ones before it: players need mWorldMap, the turn handler needs players,
	 * and the map file's triggers and units must be loaded before terrain and units are read. In
	 * modify mode generation stops after units and the stored MapIdent, so no town centers, AI
	 * profiles, turn start or network hand-off happen.
	 */
	public void generateGame(MapCreateParam param) {
		
		EMapVisibility mapVisibility = generateGameInitValues(param);

		generateGameSetWorldMap(param, mapVisibility);
		
		generateGameSetGameID();

		gameForm.ui.createWorldMap(gameForm.getEngineCustom(), gameForm.scene);
		
		int humanPlayerIndex = generateGameAddPlayers(param);
		
		generateGameInitTurnHandler();

		if (!Maps.isTMXFreeMapID(param.mapName))
			Maps.getMap(param.mapName).loadTriggersAndUnitsFromMapFile(gameForm, param.mapName);
		
		// Load triggers and terrain
		boolean tmx = generateGameLoadTriggersAndTerrain(param);
		
		boolean mapHasUnitsInside = generateGameLoadUnits(param);
		
		// After a load from the Maps entry, the game's modifiedMapIdent is set to mi.cloneMe(),
		// which later loads and clearEverythingFromMap read terrain from.
		if (tmx) {
			MapIdent mi = Maps.getMap(param.mapName);
			MapIdent miMy = mi.cloneMe();
			gameForm.game.modifiedMapIdent = miMy;
		}
		
		if (!GameForm.isModifyMode) {
			
			generateGameGenerateTCs(param, mapHasUnitsInside);
			
			addDefaultTechsToPlayers(param);

			AiDifficultyManager.storeAiProfiles(gameForm.game, Maps.getMap(param.mapName), param);

			generateGameMakeCachesAndRefresh();
			
			// let the human player start when the map has its own units
			if (mapHasUnitsInside && humanPlayerIndex >= 0)
				gameForm.game.turnHandler.setCurrentPlayerIndex(humanPlayerIndex);
			
			// fill the map trigger references
			String message = TriggerManager.fillTriggerReferences(gameForm.game);
			// A non-null message from reference filling means some trigger reference could not be
			// resolved, and creation is aborted.
			if (message != null) throw new RuntimeException(message);

			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x16");
			
			Game.callReinitializer(gameForm, EReinitializeType.MAPS);
			
			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45x17");
			
			// Generated games start their first turn here; loadGame starts a turn only for a
			// passed-in Game, so the turn is not started twice.
			gameForm.game.turnHandler.startCurrentPlayerTurn(true, false);
			
			XpHandler.loadAllMapAndPlayerData(gameForm.game);
			
			generateGameWhenItIsMutiplayer();
			
		}
	}

	/**
	 * A null or TMX-free map name gives a blank map built from the requested row and column
	 * counts; any other name is turned into a TMX path by prefixing Defines.pathTmx.
	 */
	private void generateGameSetWorldMap(MapCreateParam param, EMapVisibility mapVisibility) {
		if ( param.mapName == null || Maps.isTMXFreeMapID(param.mapName)) {
			if (Defines.isL()) Defines.logv("AOS-generateGame", "THERE IS NO MAP TO GENERATE!");
			
			gameForm.game.mWorldMap = new WorldMap(gameForm, gameForm.game, gameForm.ui, gameForm.ai, param.mapName,
					param.mapSizeRow,
					param.mapSizeColumn, mapVisibility);
		} else {
			// CREATE WORLD MAP
			gameForm.game.mWorldMap = new WorldMap(gameForm, gameForm.game, gameForm.ui, gameForm.ai,
					Defines.pathTmx+param.mapName,
							param.mapSizeRow,
							param.mapSizeColumn, mapVisibility);
		}
	}

   /**
    * Points every player at the game's world map; playerNeutral is also set explicitly in case it
    * is not among the players.
    */
   public void iniLoadedGamePlayerMap(Game game) {
		for (Player p:game.players) {
			p.map = game.mWorldMap;
		}
		game.playerNeutral.map = game.mWorldMap;
	}

	/**
	 * Restores a loaded game in dependency order: map and terrain, turn handler, player maps,
	 * units, achievements, visibility, map caches and auras, unit lists, and last the starter
	 * units for random-race players. When the map was initialized early, only initWorldMap runs
	 * again, skipping the UI world map and terrain drawing.
	 */
	public void initLoadedGame(Game game, boolean isGameInitedEarlyByMapShortGame) {
		
		if (!isGameInitedEarlyByMapShortGame)
			initLoadedGameMap(game);
		else {
			game.mWorldMap.initWorldMap(gameForm, game, gameForm.ui, gameForm.ai, game.mWorldMap.getTileTerrain(), game.mWorldMap.getTileUnits());
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x2");
		
		initLoadedGameTurnHandler(game);

		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x4 ");
		
		iniLoadedGamePlayerMap(game);
		
		gameForm.gameManager.initLoadedGameUnits(game, false);
		
		initLoadedGameAchievements(game);
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x5");
		
		initLoadedGameVisibility(game);

		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x7");

		game.mWorldMap.generateTileWaters();
		
		game.mWorldMap.generateTileLands();
		game.mWorldMap.generateFactoryWaterAffinity();
		

		game.mWorldMap.auras.generateAurasOnGameLoadOrGenerate(true);

		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x8");

		initLoadedGameFillPlayerUnitListsAndFixInconsistencies(game);
		
		if (Defines.isL()) Log.v("setOnBuildableCl", "onCreateScene 43x9 after checking units positions");
		
		initLoadedGameGenStarerUnitsForRandomRacePlayers(game);
	}
	
	public void initLoadedGameAchievements(Game game) {
		for (Player player:game.players) {
			if (player.isHumanControlled()) player.getCounterValues().initAchList(game, gameForm.adh);
		}

	}
	
	/**
	 * Runs only for playable network games with several races, outside map editing and design
	 * drafts. Each non-neutral player who has not pressed next turn yet gets a race, default techs
	 * and, when their only unit is an empty factory that can carry units, the map's starting units
	 * generated inside it.
	 */
	public void initLoadedGameGenStarerUnitsForRandomRacePlayers(Game game) {
		if (!gameForm.isReadonlyMode() && !gameForm.isMapEditMode() && !gameForm.game.isMapDesignDraft && game.isNetworkGame && Races.isMultiRaceGame()) {
			for (Player pcurr : game.players) {
				if (!pcurr.isNeutral() && pcurr.cntNextTurnPresses==0) { // if not nextturnpressed then it is needed to generate starterunits too for players
					pcurr.randomizeRaceIfSelectOrRandomType(true);
					pcurr.addDefaultTechs(game.onCreateMapTechs);
					ArrayList<Unit> allPlayerUnits2 = game.mWorldMap.getAllPlayerUnits(pcurr, 0);
					if (allPlayerUnits2.size() == 1) {
						Unit unit2 = allPlayerUnits2.get(0);
						if (unit2.isFactory && unit2.canCarry() && !unit2.isCarryingCurrently()) {
							GenerateTCHandler.generateInitialUnits(gameForm.ui, game.onCreateMapStartingUnits, unit2);
						}
					}
				}
			}
		}
	}

	/**
	 * Re-initializes the world map with its own terrain and unit arrays, creates the UI map, and
	 * draws terrain from modifiedMapIdent when present or else from the Maps entry after reloading
	 * its map file.
	 */
	public void initLoadedGameMap(Game game) {
		// Generate normal world map
		game.mWorldMap.initWorldMap(gameForm, game, gameForm.ui, gameForm.ai, game.mWorldMap.getTileTerrain(), game.mWorldMap.getTileUnits());
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x1  ");

		// Create visual elements of map
		gameForm.ui.createWorldMap(gameForm.getEngineCustom(), gameForm.scene);
		
		// Load terrain
		if (game.modifiedMapIdent != null) {
			if (Defines.isL()) Defines.logv("setOnBuildableCl", "TERRAIN from mapident - onCreateScene 43x1.1  ");
			initOnDeviceTerrain(game.modifiedMapIdent.terrain);
		} else {
			if (Defines.isL()) Defines.logv("setOnBuildableCl", "TERRAIN from maplist - onCreateScene 43x1.2  ");
			Maps.getMap(game.mWorldMap.mapName).loadTriggersAndUnitsFromMapFile(gameForm, null);
			initOnDeviceTerrain(Maps.getMap(game.mWorldMap.mapName).terrain);
		}
	}

	/**
	 * Here initTurnHandler runs before the map is linked to the handler, the opposite of
	 * generateGameInitTurnHandler.
	 */
	public void initLoadedGameTurnHandler(Game game) {
		game.turnHandler.initTurnHandler(game, game.mWorldMap, gameForm);

		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x3");
		

		game.mWorldMap.turnHandler = game.turnHandler;
	}

	/**
	 * Every unit is initialized, optionally with properties, before any is added to the UI; the
	 * second pass checks unit versions, adds the UI and restores builder back-links. A failing
	 * addUnit is turned by initLoadedGameUnitsMakeException into a RuntimeException carrying unit
	 * details.
	 */
	public void initLoadedGameUnits(Game game, boolean setProperties) {
		ArrayList<Unit> allPlayerUnits = game.mWorldMap.getAllPlayerUnits(null, 0);
		for (Unit unit:allPlayerUnits) {
			unit.initUnit(game.mWorldMap);
			if (setProperties) unit.initUnitProperties(true,false);
		}
		for (Unit unit:allPlayerUnits) {

			// check version against unit playcode
			UnitSamples.unitVersionCheck(unit.type, "UnitCheck");
			
			if (Defines.isL()) Defines.logv("setOnBuildcListener", "Unit add: "+unit.name());
			
			try {
				gameForm.ui.addUnit(unit.type, null, -1, -1, -1, unit, unit.carriedBy, false, false);
			} catch (Exception e) {
				initLoadedGameUnitsMakeException(unit, e);
				break;
			}
			if (unit.isProducingCurrently()) {
				UnitSamples.unitVersionCheck(unit.currentlyBuilding.getCreateUnitType(), "currentlyBuilding Check");
				// Production items point back to the unit building them; both the current and the
				// queued next product get this link.
				unit.currentlyBuilding.unitBuilder = unit;
			}
			if (unit.currentlyBuildingNextProduct != null) {
				UnitSamples.unitVersionCheck(unit.currentlyBuildingNextProduct.getCreateUnitType(), "currentlyBuildingNextProduct Check");
				unit.currentlyBuildingNextProduct.unitBuilder = unit;
			}
		}
	}

	   /**
	    * Builds a description field by field; if reading a field throws, the rest is skipped and
	    * the partial text is kept. It always ends by throwing a RuntimeException that includes the
	    * original stack trace.
	    */
	   public void initLoadedGameUnitsMakeException(Unit unit, Exception e) {
					String debugunit = "";
					try {
						debugunit += " v1 type:"+unit.type;
						debugunit += " name:"+unit.name();
						debugunit += " row:"+unit.getSafeRow();
						debugunit += " col:"+unit.getSafeCol();
						debugunit += " player:"+unit.getPlayer().name;
						debugunit += " playercolor:"+unit.getPlayer().getColor().name();
						debugunit += " hastexture:?";
					} catch (Exception ex) {}
					throw new RuntimeException("Init units exception: unit:"+debugunit+" exc:"+Log.getStackTraceString(e));
	}

	public void initLoadedGameVisibility(Game game) {
		// fill the stealth arrays first, then refresh the visibility
		for  (Player p:game.players)
			if (!p.isNeutral()) p.refreshVisibilityInitUnitsStealthOnFieldArrays();
		
		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43x6");
		
		for  (Player p:game.players)
			if (!p.isNeutral()) p.refreshVisibility(true, true);
	}

	/**
	 * Null terrain does nothing and TMX-based terrain is only logged. Without batching every base
	 * and decor tile is put one by one; with batching each static tile ID is drawn by one sprite
	 * batch covering all its cells, animated tiles are put singly, and decor is put in a later
	 * pass.
	 */
	public void initOnDeviceTerrain(Terrain terrains) {
		if (Defines.isL()) Log.v("setOnBuildableCl","initOnDeviceTerrain : is terrain?:"+(terrains != null));
		if (terrains != null) {
			if (terrains.isNonTMXBased()) {
				if (!Ui.IS_SPRITE_BATCH_TERRAIN) {
					for (int row=0; row<terrains.tileTerrainBase.length; row++) {
						for (int col=0; col<terrains.tileTerrainBase[row].length; col++) {
							Integer tile = terrains.get(row, col, ETargetedLayers.TERRAIN);
							if (tile != null) {
								TerrainTileDefinition terrainTile = Maps.terrainTileDefinitions.get(tile);
								gameForm.ui.terrainTilePut(terrains, terrainTile.id, terrainTile.layer, row, col);
							}
							Integer tileDecor = terrains.get(row, col, ETargetedLayers.TERRAIN_DECOR);
							if (tileDecor != null) {
								TerrainTileDefinition terrainTile = Maps.terrainTileDefinitions.get(tileDecor);
								gameForm.ui.terrainTilePut(terrains, terrainTile.id, terrainTile.layer, row, col);
							}
						}
					}
				} else {
					// The batch map and both navigator arrays are allocated only when missing,
					// sized from the world map, and are reused by later calls.
					if (gameForm.ui.terrainSpriteBatches == null)
						gameForm.ui.terrainSpriteBatches = new SparseArrayToGson<SpriteBatch>();
					if (gameForm.ui.terrainSpriteBatchNavigator == null) {
						gameForm.ui.terrainSpriteBatchNavigator = new int[gameForm.game.mWorldMap.mapSizeRows][gameForm.game.mWorldMap.mapSizeColumns];
					}
					if (gameForm.ui.terrainSpriteBatchNavigatorSpriteBatch == null) {
						gameForm.ui.terrainSpriteBatchNavigatorSpriteBatch = new SpriteBatch[gameForm.game.mWorldMap.mapSizeRows][gameForm.game.mWorldMap.mapSizeColumns];
					}
					
					
					// put animated tiles one by one, draw the other tiles with one sprite batch per tile type
					for (int row=0; row<terrains.tileTerrainBase.length; row++) {
						for (int col=0; col<terrains.tileTerrainBase[row].length; col++) {
							Integer tileDefID = terrains.get(row, col, ETargetedLayers.TERRAIN);
							// The default-tile replacement runs before the definition lookup, so a
							// known-missing ID still yields a definition and gets drawn.
							tileDefID = changeToDefaultTileIfTileIsMissing(terrains, row, col, tileDefID);
							TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileDefID);
							boolean isThisAnimatedTile = false;
							// A definition with more than one image column is animated and cannot
							// share a static batch, so it is put as its own tile.
							if (td != null && td.imgColumns > 1) isThisAnimatedTile = true;
							if (isThisAnimatedTile) {
								gameForm.ui.terrainTilePut(terrains, td.id, td.layer, row, col);
							} else 
							if (tileDefID != null && gameForm.ui.terrainSpriteBatches.get(tileDefID, null) == null) {
								// asset exists, sprite batch does not exist
								
								int spriteBatchCounter = countTerrainTiles(terrains, tileDefID);
								
								// The texture comes from the definition's prepared texture ID; the
								// batch is built from that texture's region.
								TerrainTileDefinition tileDef = Maps.terrainTileDefinitions.get(tileDefID);
								TiledTextureRegion terrainTextureRegion = PreparedTextures.get(ZTSApplication.getContext(),gameForm.getTextureManager(),tileDef.imgPrepTextureID);
								
								SpriteBatch terrainSpriteBatch = createSpriteBatch(tileDefID, spriteBatchCounter, terrainTextureRegion);
								gameForm.ui.terrainSpriteBatches.put(tileDefID, terrainSpriteBatch);
								
								// This second scan visits cells in the same row-major order as
								// countTerrainTiles, so the navigator index stored for each cell
								// matches the order its quad is drawn into the batch. Later cells
								// with the same ID fail the null-batch check above and are
								// skipped.
								for (int row2=0; row2<terrains.tileTerrainBase.length; row2++) {
									for (int col2=0; col2<terrains.tileTerrainBase[row2].length; col2++) {
										Integer currentTile = terrains.get(row2, col2, ETargetedLayers.TERRAIN);
										if (currentTile != null && currentTile.equals(tileDefID) ) {
											drawSpriteBatch(terrainTextureRegion, terrainSpriteBatch, row2, col2);
											terrains.put(row2, col2, ETargetedLayers.TERRAIN, tileDefID);
											gameForm.game.mWorldMap.alterTileTerrainTile(row2, col2, tileDef);
										}
									}
								}
								// submit pushes the drawn quads into the batch's buffer, and
								// attaching it to layerTerrain makes it visible.
								terrainSpriteBatch.submit();
								gameForm.ui.layerTerrain.attachChild(terrainSpriteBatch);
							}
						}
					}
					// Decor is put after every base batch has been attached, in its own full pass.
					for (int row=0; row<terrains.tileTerrainBase.length; row++) {
						for (int col=0; col<terrains.tileTerrainBase[row].length; col++) {
							Integer tileDecor = terrains.get(row, col, ETargetedLayers.TERRAIN_DECOR);
							if (tileDecor != null) {
								TerrainTileDefinition terrainTile = Maps.terrainTileDefinitions.get(tileDecor);
								gameForm.ui.terrainTilePut(terrains, terrainTile.id, terrainTile.layer, row, col);
							}
						}
					}
				}
			} else {
				if (Defines.isL()) Log.v("setOnBuildableCl","initOnDeviceTerrain : no terrainbase array");
			}
		}
	}

	/**
	 * Chooses the game source: a saved game loaded by gameIDToLoad, a passed-in Game, or
	 * GameForm.createThisGame to generate from; when none is present the form finishes. After that
	 * it sets the editor's selected player, and outside modify mode handles network state, popup
	 * messages, the turn start for loaded games and the loaded event.
	 */
	public void loadGame(Game game, boolean isGameInitedEarlyByMapShortGame) {
		// LOAD WORLD MAP
		boolean success = true;
		if (this.gameForm.gameIDToLoad != null && game == null) {
			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 41 ");

			try {
				game = LocalSaveManager.getLs(ZTSApplication.getContext()).loadGameFromPhone(gameForm.gameIDToLoad, null);
			} catch (Exception e) {
				if (Defines.isL()) Log.e("DEBUX_LOADGAME", "exception:"+Log.getStackTraceString(e));
				success = false;

				// Clearing createThisGame sends the code to the nothing-to-load branch, where the
				// failed flag returns early and the dialog's button or cancel finishes the form
				// instead.
				GameForm.createThisGame = null;
				gameForm.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						new AlertDialog.Builder(gameForm)
						.setTitle("Sorry...")
						.setMessage("This saved game is corrupt, please delete it and download it from the server under the 'games you already joined'")
						.setNeutralButton(R.string.ZTS_Ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								gameForm.finish();
							}})

						.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								gameForm.finish();
							}}).show();
					}
				});
			}

			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 42");
		}

		// Progress goes up by 5 after the load attempt and by 20 once the game is set up.
		gameForm.ui.progressBarManager.addProgress(5);

		if (game != null) {
			Log.e("LOAD_GAME", "Starting to load using loadGame Game object");
			gameForm.setGame(game);
			ZTSPacket.CRASH_REPORT_EXTRA_DATA = gameForm.game.mWorldMap.mapName;

			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 43 ");
			initLoadedGame(gameForm.game, isGameInitedEarlyByMapShortGame);
			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 44");
		} else {
			if (GameForm.createThisGame != null) {
				Log.e("LOAD_GAME", "Starting to load using createThisGame object");
				ZTSPacket.CRASH_REPORT_EXTRA_DATA = GameForm.createThisGame.mapName;
				if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 45");
				generateGame(GameForm.createThisGame);
				if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 46");
			} else {
				Log.e("LOAD_GAME", "Nothing to load");
				if (!success) return;
				// Nothing could be loaded, cancel out
				gameForm.finish();
			}
		}

		gameForm.ui.progressBarManager.addProgress(20);

		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 47");

		if (GameForm.isModifyUnitsMode) {
			// In unit-editing mode the first player in the array starts selected.
			GameForm.modifyUnitsModeSelectedPlayer = gameForm.game.players[0];
		}

		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 48");

		// need to dispatch messages, achievements and xp graphics only when
		// not in modeify mode
		if (!GameForm.isModifyMode) {

			Log.w("GAME_STATUS_LOG","isnet:"+gameForm.game.isNetworkGame+" logg:"+gameForm.game.isLoggedPlayerTurn()+" gameid:"+gameForm.game.globalGameID);
			if (gameForm.game.isNetworkGame) {
				loadGameNetworkGame();
			}

			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 49");

			loadGamePopupMessages();

			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 50");

			if (game != null) {
				gameForm.game.turnHandler.startCurrentPlayerTurn(true, false);
			}

			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 51");

			EventHandler.eventGameLoaded(gameForm.game);

			if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 52");

		} else {
			Log.e("LOAD_GAME", "Modify mode, directing units object into modifiedmapident units object");
			// In modify mode the tile units returned by the world map are stored into
			// modifiedMapIdent.tileUnits, which is what the undo snapshots serialize.
			gameForm.game.modifiedMapIdent.tileUnits = gameForm.game.mWorldMap.getTileUnits();
		}

		if (Defines.isL()) Defines.logv("setOnBuildableCl", "onCreateScene 53");

	}

	/**
	 * clearEverythingFromMap runs before the new ident is assigned, so it erases terrain using the
	 * previous ident. The units are then set and initialized the same way generateGameLoadUnits
	 * does for stored units.
	 */
	public void reinitilizeMapBasedOnModifyMapident(MapIdent modifiedMapIdent) {
		clearEverythingFromMap();
		
		gameForm.game.modifiedMapIdent = modifiedMapIdent;
		
		gameForm.game.mWorldMap.setTileUnits(gameForm.game.modifiedMapIdent.tileUnits);
		
		initOnDeviceTerrain(gameForm.game.modifiedMapIdent.terrain);

		LocalSaveManager.jsonToGameInitUnits(gameForm.game, null);
		initLoadedGameUnits(gameForm.game, true);
		gameForm.game.mWorldMap.generateMegaUnitsToSingular();
		gameForm.game.mWorldMap.generateMegaUnitsToExpanded();

		
	}

	public void undoSavepointClear() {
		if (gameForm.undoArray != null && !gameForm.undoArray.isEmpty()) {
			gameForm.undoArray.clear();
		}
		// An alpha of 0.3 is the dimmed look of the undo button while there is nothing to undo;
		// undoSavepointSet restores it to 1.0.
		gameForm.ui.hudButtonMapEditUndo.setAlpha(0.3f);
		
	}

	/**
	 * Pops the newest snapshot (last in, first out), parses it back into a MapIdent with Gson and
	 * diffs it into the live map; the button is dimmed once the stack is empty.
	 */
	public void undoSavepointLoad(Game game) {
		if (Defines.isL()) Defines.logv("undo", "2");
		if (gameForm.undoArray != null && !gameForm.undoArray.isEmpty()) {
			if (Defines.isL()) Defines.logv("undo", "3");
			String json = gameForm.undoArray.remove(gameForm.undoArray.size()-1);
			Gson gs = new Gson();
			if (Defines.isL()) Defines.logv("undo", "4");
			MapIdent mp = gs.fromJson(json, MapIdent.class);
			
			updateGameUsingThisMapident(mp);
			
			if (Defines.isL()) Defines.logv("undo", "7");
		}
		if (gameForm.undoArray == null || gameForm.undoArray.isEmpty()) {
			gameForm.ui.hudButtonMapEditUndo.setAlpha(0.3f);
		}
		
	}

	/**
	 * Serializes the current modifiedMapIdent; if that throws, the undo stack is cleared and
	 * serialization is tried once more, and a second failure propagates.
	 */
	public void undoSavepointSet(Game game) {
		Gson gs = new Gson();
		String json;
		try {
			json = gs.toJson(game.modifiedMapIdent);
		} catch (Exception e) {
			gameForm.gameManager.undoSavepointClear();
			json = gs.toJson(game.modifiedMapIdent);
		}
		if (gameForm.undoArray == null) {
			gameForm.undoArray = new ArrayList<>();
		}
		
		// A snapshot equal to the newest one is not stored again. Otherwise the oldest are dropped
		// until four remain; example: with 5 stored, index 0 goes, then the new one makes 5 again.
		if (gameForm.undoArray.size() == 0 || !ZTSPacket.cmpString(json, gameForm.undoArray.get(gameForm.undoArray.size()-1))) {
			while (gameForm.undoArray.size()>=5) // keep at most 5 undo steps
				gameForm.undoArray.remove(0);
			gameForm.undoArray.add(json);
		}
		// The button is brightened even when a duplicate snapshot was skipped.
		gameForm.ui.hudButtonMapEditUndo.setAlpha(1.0f);
		
		
	}

	/**
	 * Diffs a snapshot into the live map cell by cell, with the grid size taken from the live tile
	 * units. Units are added, removed or replaced only when presence or type differs, so a unit of
	 * the same type is left as it is. Base terrain changes only when both IDs exist and differ
	 * (current null with new 5 stays null), and decor is set when the new ID differs or erased
	 * when the new ID is null.
	 */
	public void updateGameUsingThisMapident(MapIdent mp) {
		if (mp == null) return;
		if (Defines.isL()) Defines.logv("undo", "5");
		for (int row=0; row<gameForm.game.mWorldMap.getTileUnits().length; row++) {
			for (int col=0; col<gameForm.game.mWorldMap.getTileUnits()[row].length; col++) {
				Unit pr = gameForm.game.mWorldMap.getTileUnits()[row][col];
				Unit p = null;
				if (mp.tileUnits != null)
					p = mp.tileUnits[row][col];
				// sync units
				if (pr == null && p != null) {
					// New units take their owner from the snapshot unit's playerIndex.
					gameForm.ui.addUnit(p.type, gameForm.game.getPlayerByPlayerIndex(p.playerIndex), row, col);
					if (Defines.isL()) Defines.logv("undo", "do1");
				} else if (pr != null && p == null) {
					gameForm.game.mWorldMap.deleteUnit(gameForm.game.mWorldMap.getTileUnits()[row][col], null);
					if (Defines.isL()) Defines.logv("undo", "do2");
				} else if (pr != null && p != null) {
					if (p.type != pr.type) {
						gameForm.game.mWorldMap.deleteUnit(gameForm.game.mWorldMap.getTileUnits()[row][col], null);
						gameForm.ui.addUnit(p.type, gameForm.game.getPlayerByPlayerIndex(p.playerIndex), row, col);
						if (Defines.isL()) Defines.logv("undo", "do3");
					}
				}
				// sync terrains
				Integer tiledefinitionCurrentId = gameForm.game.modifiedMapIdent.terrain.get(row, col, ETargetedLayers.TERRAIN);
				Integer tiledefinitionNewId = mp.terrain.get(row, col, ETargetedLayers.TERRAIN);
				if (tiledefinitionNewId != null &&
						(tiledefinitionCurrentId != null && !tiledefinitionCurrentId.equals(tiledefinitionNewId))) {
					gameForm.ui.terrainTilePutSafe(gameForm.game.modifiedMapIdent.terrain, tiledefinitionNewId, ETargetedLayers.TERRAIN, row, col, false, false);
					if (Defines.isL()) Log.v("undo", "do4 : new:"+tiledefinitionNewId+" curr:"+tiledefinitionCurrentId);
				}
				Integer tiledefinitionCurrentDecorId = gameForm.game.modifiedMapIdent.terrain.get(row, col, ETargetedLayers.TERRAIN_DECOR);
				Integer tiledefinitionNewDecorId = mp.terrain.get(row, col, ETargetedLayers.TERRAIN_DECOR);
				if (tiledefinitionNewDecorId != null && !tiledefinitionNewDecorId.equals(tiledefinitionCurrentDecorId)) {
					gameForm.ui.terrainTilePutSafe(gameForm.game.modifiedMapIdent.terrain, tiledefinitionNewDecorId, ETargetedLayers.TERRAIN_DECOR, row, col, false, false);
					if (Defines.isL()) Defines.logv("undo", "do5");
				} else if (tiledefinitionNewDecorId == null && tiledefinitionCurrentDecorId != null) {
					gameForm.ui.terrainDecorTileErase(gameForm.game.modifiedMapIdent.terrain, row, col);
					if (Defines.isL()) Defines.logv("undo", "do6");
				}
			}
		}
		
		if (Defines.isL()) Defines.logv("undo", "6");
		
	}
}
