package com.tellevan.strategylibrary;

import android.content.Intent;

import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;
import com.tellevan.strategylibrary.messaging.GameMessagesActivity;
import com.tellevan.strategylibrary.messaging.GameMessagesFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The "tap a tile" modes of the game screen: the next map tap sets a waypoint (one unit or the
 * selected group), reveals an area (shop item), marks a message's spot, picks a location for
 * the trigger editor, or applies the map editor's tool.
 */
public class WaypointModeHandler {
	public static enum EWaypointModeHandlerModes {NONE, SINGLE, MULTI, REVEALER, MESSAGESPOT, MAP_EDITOR_XY, MAP_EDITOR_UNIT_PUT}

	static final int REVEAL_RADIUS = 3;
	final GameForm mf;
	public EWaypointModeHandlerModes waypointMode = EWaypointModeHandlerModes.NONE;
	Unit unit;

	public WaypointModeHandler(GameForm mf) {
		this.mf = mf;
	}

	public boolean isWayPointMode() {
		return waypointMode != EWaypointModeHandlerModes.NONE;
	}

	public void setWaypointMode(EWaypointModeHandlerModes mode, Unit unit) {
		waypointMode = mode;
		this.unit = unit;
	}

	/** Handles a map tap at scene (x, y); false when no mode is on (the tap selects as usual). */
	public boolean waypointClick(float x, float y) {
		if (!isWayPointMode()) return false;
		int row = mf.ui.screenToTile(y), col = mf.ui.screenToTile(x);
		WorldMap map = mf.game.mWorldMap;
		if (!map.isTileInMapNoTileCheck(row, col)) return true;
		switch (waypointMode) {
			case SINGLE:
				mf.ui.waypointManager.setWaypoint(unit, null, map.getTileLocation(row, col));
				break;
			case MULTI:
				mf.ui.waypointManager.setWaypoint(row, col, null);
				break;
			case REVEALER:
				reveal(row, col);
				break;
			case MESSAGESPOT:
				GameMessagesFragment.mf = mf;
				Intent i = new Intent(mf, GameMessagesActivity.class);
				i.putExtra(GameMessagesFragment.EXTRA_MODE, GameMessagesFragment.EMode.INSERT_WITH_LOCATION);
				i.putExtra(GameMessagesFragment.EXTRA_ROW, row);
				i.putExtra(GameMessagesFragment.EXTRA_COL, col);
				mf.startActivity(i);
				break;
			case MAP_EDITOR_XY:
				MapEditTriggersFragment.queryXYResultRow = row;
				MapEditTriggersFragment.queryXYResultCol = col;
				MapEditActivity.setMf(mf);
				mf.startActivity(new Intent(mf, MapEditActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case MAP_EDITOR_UNIT_PUT:
				mapEditorTool(row, col);
				return true;
			default:
		}
		setWaypointMode(EWaypointModeHandlerModes.NONE, null);
		return true;
	}

	/** The shop's reveal: the observing player sees the tiles around the tap. */
	void reveal(int row, int col) {
		Player p = mf.game.turnHandler.currentObservingPlayer;
		ShopItems.ShopItem item = ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_REVEAL);
		if (item == null || !p.canUseUpgradeConsumable()) return;
		for (int r = row - REVEAL_RADIUS; r <= row + REVEAL_RADIUS; r++)
			for (int c = col - REVEAL_RADIUS; c <= col + REVEAL_RADIUS; c++)
				if (mf.game.mWorldMap.isTileInMapNoTileCheck(r, c)) p.tileVisible[r][c] = 1;
		mf.consumeShopItemInGame(item.id, p);
		mf.ui.refreshVisibility(p);
	}

	/** The map editor's tool on one tile (stamp, fill, erase, pick) for the chosen unit or terrain tile. */
	void mapEditorTool(int row, int col) {
		WorldMap map = mf.game.mWorldMap;
		Terrain terrain = mf.game.modifiedMapIdent.terrain;
		TerrainTileDefinition td = GameForm.modifyTerrainModeSelectedTerrainDefinition;
		Unit there = map.getTileUnit(row, col);
		switch (mf.modifyMapTool) {
			case ERASE_UNIT:
				if (there != null) map.deleteUnit(there, null);
				break;
			case ERASE_DECOR:
				mf.ui.terrainDecorTileErase(terrain, row, col);
				break;
			case PICK:
				if (there != null) {
					GameForm.modifyUnitsModeSelectedUnitType = there.type;
					GameForm.modifyUnitsModeSelectedPlayer = there.getPlayer();
					GameForm.modifyTerrainMode = false;
					mf.gameFormHud.setHudButtonMapEditUnit();
				} else if (terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN) != null) {
					GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get(terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN));
					GameForm.modifyTerrainMode = true;
					mf.gameFormHud.setHudButtonMapEditTerrain();
				}
				mf.gameFormHud.setTool(GameForm.EModifyMapTool.STAMP);
				break;
			case FILL:
				if (GameForm.modifyTerrainMode && td != null) fill(terrain, td, row, col);
				break;
			default:
				if (GameForm.modifyTerrainMode) {
					if (td != null) mf.ui.terrainTilePutSafe(terrain, td.id, td.layer, row, col, mf.modifyMapAutotileing, false);
				} else if (there == null && GameForm.modifyUnitsModeSelectedUnitType != 0) {
					Player p = GameForm.modifyUnitsModeSelectedPlayer != null ? GameForm.modifyUnitsModeSelectedPlayer : mf.game.playerNeutral;
					mf.ui.addUnit(GameForm.modifyUnitsModeSelectedUnitType, p, row, col);
				}
		}
	}

	/** Replaces the connected area of the tapped tile's base tile by the chosen tile. */
	void fill(Terrain terrain, TerrainTileDefinition td, int row, int col) {
		PreparedSprites.ETargetedLayers layer = td.layer;
		Integer from = terrain.get(row, col, layer);
		if (from != null && from == td.id) return;
		WorldMap map = mf.game.mWorldMap;
		boolean[][] seen = new boolean[map.mapSizeRows][map.mapSizeColumns];
		ArrayDeque<int[]> todo = new ArrayDeque<int[]>();
		todo.add(new int[]{row, col});
		seen[row][col] = true;
		ArrayList<int[]> area = new ArrayList<int[]>();
		while (!todo.isEmpty()) {
			int[] t = todo.poll();
			area.add(t);
			for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
				int r = t[0] + d[0], c = t[1] + d[1];
				if (!map.isTileInMapNoTileCheck(r, c) || seen[r][c]) continue;
				Integer id = terrain.get(r, c, layer);
				if (id == null ? from == null : id.equals(from)) {
					seen[r][c] = true;
					todo.add(new int[]{r, c});
				}
			}
		}
		// put after the search, as the stamp puts it (autotiling the neighbours would end the search at them)
		for (int[] t : area) mf.ui.terrainTilePutSafe(terrain, td.id, layer, t[0], t[1], mf.modifyMapAutotileing, false);
	}
}
