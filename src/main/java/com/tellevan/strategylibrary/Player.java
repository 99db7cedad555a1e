package com.tellevan.strategylibrary;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.account.xp.XpPlayerMapData;
import com.tellevan.strategylibrary.achievements.CounterValues;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * A seat of the game (human, AI, network player or the neutral owner): its units' owner, techs,
 * team, score, counters and what it sees of the map (tileVisible). Saved by Gson with the game;
 * map and the unit list are rebuilt after loading.
 */
public class Player {
	public static final int STATUS_WAITING_JOIN = -1, STATUS_PLAYING = 0, STATUS_LOST = 1, STATUS_WON = 2;
	/** Network seats taken over by the AI after a kick get this prefix on their global ID. */
	public static final String KICKED_PREFIX = "KICKED_";
	public static final String NEUTRAL_ID = "NEUTRAL";
	/** Factories (and mega buildings) a player may own per town centre. */
	public static final int FACTORIES_PER_TC = 3, MEGAS_PER_TC = 1;
	/** Radius of the spot the reveal shop item uncovers. */
	public static final int REVEAL_RADIUS = 3;

	public String globalID;
	public String name;
	private Defines.EColors color;
	public Defines.EController controller;
	public int raceOfPlayer;
	private int teamNumber;
	public String gcmRegID;
	public int playerIndex;
	private int status = STATUS_PLAYING;

	public ArrayList<Integer> techs = new ArrayList<Integer>();
	public ArrayList<String> allyGlobalIDs;
	/** Unit types this player may build; null = the defaults. */
	public HashSet<Integer> buildableUnits;
	public int cntNextTurnPresses;
	public int cntNextTurnSkipped;
	private int score;
	private int usedUpgradeConsumables;
	private float xp;
	/** Per tile: 1 visible now, -1 seen before, 0 never seen. */
	public int[][] tileVisible;
	private CounterValues counterValues;
	private XpPlayerMapData xpPlayerMapData;

	public transient WorldMap map;
	/** Tiles next to own units, where enemy stealth units are seen. */
	private transient boolean[][] stealthDetect;
	private transient ArrayList<Unit> unitList;

	public static class BuildingsStats {
		public int factories, totalBuildableFactories, megas, totalBuildableMegas;
	}

	public Player(String globalID, WorldMap map, String name, Defines.EColors color, Defines.EController controller, int race, int team, String gcmRegID, int playerIndex) {
		this.globalID = globalID;
		this.map = map;
		this.name = name;
		this.color = color;
		this.controller = controller;
		this.raceOfPlayer = race;
		this.teamNumber = team;
		this.gcmRegID = gcmRegID;
		this.playerIndex = playerIndex;
	}

	public static String logMeSafe(Player p) {
		return p == null ? "null" : p.playerIndex + ":" + p.name + "(" + p.globalID + ")";
	}

	public static boolean isKickedHumanGlobalID(String id) {
		return id != null && id.startsWith(KICKED_PREFIX);
	}

	public Defines.EColors getColor() { return color; }
	public void setColor(Defines.EColors c) { color = c; }
	public int getTeamNumber() { return teamNumber; }
	public void setTeamNumber(int t) { teamNumber = t; }
	public int getStatus() { return status; }
	public void setStatus(int s) { status = s; }
	public int getScore() { return score; }

	public String getStatusText() {
		switch (status) {
		case STATUS_WAITING_JOIN: return "waiting to join";
		case STATUS_LOST: return "lost";
		case STATUS_WON: return "won";
		default: return "playing";
		}
	}

	public boolean isNeutral() { return NEUTRAL_ID.equals(globalID); }
	public boolean isAiControlled() { return Defines.isControllerAi(controller); }
	public boolean isHumanControlled() { return !isNeutral() && !isAiControlled(); }
	public boolean isPlaying() { return status == STATUS_PLAYING; }
	public boolean isDefeated() { return status == STATUS_LOST; }

	/** The player's own turn number, starting at 1. */
	public int getPlayerIsInTurn() { return cntNextTurnPresses + 1; }

	public boolean isAlly(Player p) {
		if (p == null) return false;
		if (p == this) return true;
		return allyGlobalIDs != null && allyGlobalIDs.contains(p.globalID);
	}

	public ArrayList<Player> getAllies(boolean withMe) {
		ArrayList<Player> r = new ArrayList<Player>();
		for (Player p : map.game.players)
			if (!p.isNeutral() && isAlly(p) && (withMe || p != this)) r.add(p);
		return r;
	}

	public ArrayList<Player> getEnemies() {
		ArrayList<Player> r = new ArrayList<Player>();
		for (Player p : map.game.players)
			if (!p.isNeutral() && !isAlly(p)) r.add(p);
		return r;
	}

	/** True when every other player still in the game and allied to this one is AI controlled. */
	public boolean isAllAllyAI() {
		for (Player p : getAllies(false))
			if (p.isHumanControlled() && p.isPlaying()) return false;
		return true;
	}

	public CounterValues getCounterValues() {
		if (counterValues == null) counterValues = new CounterValues(map == null ? null : map.game);
		return counterValues;
	}

	public XpPlayerMapData getXpPlayerMapData() {
		if (xpPlayerMapData == null) xpPlayerMapData = new XpPlayerMapData();
		return xpPlayerMapData;
	}

	/**
	 * The account XP: read from the account for the logged player, else the last value saved with
	 * the game. At least 1, so the XP ratios of a game (XpPlayerMapData.getModXp) stay defined
	 * when new players and the AI all have none.
	 */
	public float getXp() {
		if (globalID != null && globalID.equals(Game.getLoggedPlayerGlobalID()))
			xp = new AccountDataHandler(ZTSApplication.getContext()).getAccountData().getXp().getTotal();
		return Math.max(1, xp);
	}

	// ---- techs

	public boolean hasTech(int tech) { return techs != null && techs.contains(tech); }

	public void addTech(int tech) {
		if (techs == null) techs = new ArrayList<Integer>();
		if (!techs.contains(tech)) techs.add(tech);
	}

	/** ALL: every technology of the build list is granted at start; NO: none. */
	public void addDefaultTechs(WorldMap.EMapTechs mapTechs) {
		if (mapTechs != WorldMap.EMapTechs.ALL || Game.getBuildableTechnologies() == null) return;
		for (int t : Game.getBuildableTechnologies())
			if (FileHandling.isRaceInUnitOrRaceless(t, raceOfPlayer)) addTech(t);
	}

	/** Null when every listed tech is owned, else the missing ones. */
	public ArrayList<Integer> hasTechToRequirement(ArrayList<Integer> requires, boolean withUpgradeTechs, boolean unused) {
		ArrayList<Integer> missing = null;
		if (requires != null)
			for (Integer t : requires) {
				if (t == null || hasTech(t)) continue;
				if (missing == null) missing = new ArrayList<Integer>();
				missing.add(t);
			}
		return missing;
	}

	/**
	 * Techs still missing to build this type: null when it can be built. withUpgradeTechs also
	 * counts the upgrade techs that grant this type over its ancestor.
	 */
	public ArrayList<Integer> hasTechToBuild(int unitType, boolean checkRequires, boolean withUpgradeTechs) {
		if (!checkRequires) return null;
		ArrayList<Integer> req = UnitRelations.getRequiresForUnitType(unitType);
		if (!withUpgradeTechs)
			for (int i = req.size() - 1; i >= 0; i--)
				if (Unit.isTechUnitUpgradeTechForThisUnit(req.get(i), unitType)) req.remove(i);
		return hasTechToRequirement(req, withUpgradeTechs, false);
	}

	/** Follows the upgrade line of the type as far as this player owns the granting techs. */
	public int getTopLevelOwnedUpgradeOfUnit(int unitType) {
		int t = unitType;
		for (int guard = 0; guard < 50; guard++) {
			int next = UnitRelations.getSuccessorForUnitType(t);
			if (next == 0 || next == t || hasTechToRequirement(UnitRelations.getRequiresForUnitType(next), true, false) != null) break;
			t = next;
		}
		return t;
	}

	/** Techs of this player that the thief does not own yet. */
	public ArrayList<Integer> techsThatPlayerCanStealFromYou(Player thief, Object unused) {
		ArrayList<Integer> r = new ArrayList<Integer>();
		if (techs != null)
			for (Integer t : techs)
				if (!thief.hasTech(t) && !Unit.isAgeTechnology(t)) r.add(t);
		return r;
	}

	/** The default buildable unit types of this player's race. */
	public HashSet<Integer> getPlayerBuildableUnitTypes() {
		HashSet<Integer> r = new HashSet<Integer>();
		if (Game.getBuildableUnits() != null)
			for (int t : Game.getBuildableUnits())
				if (FileHandling.isRaceInUnitOrRaceless(t, raceOfPlayer)) r.add(t);
		return r;
	}

	/** For a select/random race seat: picks one of the active races (random only when asked or set to random). */
	public void randomizeRaceIfSelectOrRandomType(boolean evenIfSelect) {
		if (!Races.isRaceRandomOrSelect(raceOfPlayer) || (raceOfPlayer == Races.RACE_SELECT && !evenIfSelect)) return;
		ArrayList<Races.RaceHolder> active = Races.getActiveRaces();
		raceOfPlayer = active.isEmpty() ? Races.RACE_NO_RACE : active.get(new Random().nextInt(active.size())).raceID;
	}

	// ---- units

	public ArrayList<Unit> getUnitList() {
		if (unitList == null) unitList = map.getAllPlayerUnits(this, 0);
		return unitList;
	}

	public void addUnitToUnitList(Unit u) {
		if (unitList == null) unitList = map.getAllPlayerUnits(this, 0);
		if (!unitList.contains(u)) unitList.add(u);
	}

	/** False drops the cached list, so it is collected again from the map. */
	public void setUnitListUpToDate(boolean upToDate) {
		if (!upToDate) unitList = null;
		else if (unitList == null) unitList = new ArrayList<Unit>();
	}

	public int getOwnedUnitsCount() {
		int c = 0;
		for (Unit u : map.getAllPlayerUnits(this, 0))
			if (!u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY)) c++;
		return c;
	}

	/** Production cost (turns) of the owned units and techs. */
	public float getOwnedThingsCost() {
		float c = 0;
		for (Unit u : map.getAllPlayerUnits(this, 0)) c += u.costTurn;
		if (techs != null) for (Integer t : techs) { Unit s = UnitSamples.getSample(t); if (s != null) c += s.costTurn; }
		return c;
	}

	/** Units that count against the population limit: everything that is no building. */
	public int getUnitCountForPopLimit(WorldMap wm) {
		int c = 0;
		for (Unit u : wm.getAllPlayerUnits(this, 0))
			if (!u.isFactory() && !u.isStationary() && !u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY)) c++;
		return c;
	}

	public BuildingsStats countBuildings(int unused) {
		BuildingsStats bs = new BuildingsStats();
		int tcs = 0;
		for (Unit u : map.getAllPlayerUnits(this, 0)) {
			if (u.isTC()) tcs++;
			else if (u.isFactory()) { if (u.isSingleTiled()) bs.factories++; else bs.megas++; }
		}
		bs.totalBuildableFactories = tcs * FACTORIES_PER_TC;
		bs.totalBuildableMegas = tcs * MEGAS_PER_TC;
		return bs;
	}

	/** A factory type needs a free factory (or mega building) slot; other types are always allowed. */
	public boolean canBuildThisFactory(int unitType) {
		Unit s = UnitSamples.getSample(unitType);
		if (s == null || !s.isFactory() || s.isTC()) return true;
		BuildingsStats bs = countBuildings(0);
		return s.isSingleTiled() ? bs.factories < bs.totalBuildableFactories : bs.megas < bs.totalBuildableMegas;
	}

	public Unit findBuildingThatIsBuildingThis(int unitType) {
		return findBuildingThatIsBuildingThis(unitType, true);
	}

	/** A unit of this player producing this type now (or queued next, if withNext). */
	public Unit findBuildingThatIsBuildingThis(int unitType, boolean withNext) {
		for (Unit u : map.getAllPlayerUnits(this, 0)) {
			if (u.currentlyBuilding != null && u.currentlyBuilding.getCreateUnitType() == unitType) return u;
			if (withNext && u.currentlyBuildingNextProduct != null && u.currentlyBuildingNextProduct.getCreateUnitType() == unitType) return u;
		}
		return null;
	}

	/** When a player leaves, its units go to the first ally still playing (if any). */
	public void migratePlayerPosessionsToAnAlly() {
		Player heir = null;
		for (Player p : getAllies(false)) if (p.isPlaying()) { heir = p; break; }
		if (heir == null) return;
		for (Unit u : map.getAllPlayerUnits(this, 0)) {
			u.setPlayer(heir);
			if (map.mapUiConnector != null) map.mapUiConnector.refreshUnitUi(u);
		}
		setUnitListUpToDate(false);
		heir.setUnitListUpToDate(false);
	}

	// ---- upgrades

	public boolean canUseUpgradeConsumable() {
		Game g = map.game;
		return g.onCreateMapUpgrades == WorldMap.EMapUpgrades.UNLIMITED || usedUpgradeConsumables < g.maxUsableUpgrades;
	}

	public void useUpgradeConsumable() { usedUpgradeConsumables++; }

	// ---- score

	private void addScore(int points) {
		score += points;
		if (map != null && map.mapUiConnector != null) map.mapUiConnector.onScoreChanged(this);
	}

	public void addScoreKillOrConvert(Unit u) { addScore(Math.max(1, Math.round(u.costTurn * 10))); }
	public void addScoreOccupyEnemy(Unit u) { addScore(Math.max(50, Math.round(u.costTurn * 20))); }
	public void addScoreOccupyNeutral(Unit u) { addScore(Math.max(25, Math.round(u.costTurn * 10))); }

	/** The score plus a bonus for each turn left under the map's 3-star turn count. */
	public int getScoreEndGame() {
		MapIdent mi = map.game.getMapIdent();
		int par = mi == null ? 0 : mi.maxTurnsFor3Star;
		return score + Math.max(0, par - cntNextTurnPresses) * 100;
	}

	// ---- visibility

	private boolean isRevealed() { return map.isRevealedMap() || GameForm.isModifyMode; }

	public boolean isTileVisibleToPlayer(int row, int col) {
		if (isRevealed()) return true;
		return tileVisible != null && map.isTileInMap(row, col) && tileVisible[row][col] == 1;
	}

	/** A unit is seen when its tile is, and a foreign stealth unit only next to own units. */
	public boolean isTileVisibleToPlayer(Unit u) {
		int r = u.getSafeRow(), c = u.getSafeCol();
		if (!isTileVisibleToPlayer(r, c)) return false;
		if (!u.isStealthUnit() || isAlly(u.getPlayer())) return true;
		return stealthDetect != null && map.isTileInMap(r, c) && stealthDetect[r][c];
	}

	public void refreshVisibilityInitUnitsStealthOnFieldArrays() {
		stealthDetect = new boolean[map.mapSizeRows][map.mapSizeColumns];
	}

	public void refreshVisibility(boolean forgetCurrent, boolean refreshUi) {
		refreshVisibility(forgetCurrent, refreshUi, true);
	}

	/**
	 * Recomputes what this player sees from its units' sight (and its allies' with the shared
	 * sight tech). forgetCurrent turns tiles seen now into seen-before first; skipDisabled leaves
	 * out units disabled by a trigger.
	 */
	public void refreshVisibility(boolean forgetCurrent, boolean refreshUi, boolean skipDisabled) {
		int rows = map.mapSizeRows, cols = map.mapSizeColumns;
		if (tileVisible == null || tileVisible.length != rows || (rows > 0 && tileVisible[0].length != cols)) {
			tileVisible = new int[rows][cols];
			if (map.mapVisiblity == WorldMap.EMapVisibility.TERRAIN)
				for (int[] line : tileVisible) java.util.Arrays.fill(line, -1);
		}
		if (stealthDetect == null || stealthDetect.length != rows) refreshVisibilityInitUnitsStealthOnFieldArrays();
		else for (boolean[] line : stealthDetect) java.util.Arrays.fill(line, false);
		if (isRevealed()) {
			for (int[] line : tileVisible) java.util.Arrays.fill(line, 1);
		} else {
			if (forgetCurrent)
				for (int[] line : tileVisible) for (int c = 0; c < cols; c++) if (line[c] == 1) line[c] = -1;
			boolean withAllies = Game.units != null && Game.units.hasTechSeeAllyLOS(this);
			for (Unit u : map.getAllPlayerUnits(null, 0)) {
				Player owner = u.getPlayer();
				if (owner == null || u.isCarriedCurrently() || (skipDisabled && u.isSetDisabled)) continue;
				if (owner != this && !(withAllies && isAlly(owner))) continue;
				for (WorldMap.TileLocation tl : map.getUnitFootprint(u)) {
					for (int r = tl.row - u.sight; r <= tl.row + u.sight; r++)
						for (int c = tl.column - u.sight; c <= tl.column + u.sight; c++)
							if (map.isTileInMap(r, c) && WorldMap.getTileDistance(r, c, tl.row, tl.column) <= u.sight) tileVisible[r][c] = 1;
					if (owner == this)
						for (int r = tl.row - 1; r <= tl.row + 1; r++)
							for (int c = tl.column - 1; c <= tl.column + 1; c++)
								if (map.isTileInMap(r, c)) stealthDetect[r][c] = true;
				}
			}
		}
		if (refreshUi && map.mapUiConnector != null) map.mapUiConnector.refreshVisibility(this);
	}

	/** The reveal item uncovers the spot around (row, col) for this player. */
	public void shopItemRevealerExecute(int row, int col) {
		if (tileVisible == null) refreshVisibility(false, false);
		for (int r = row - REVEAL_RADIUS; r <= row + REVEAL_RADIUS; r++)
			for (int c = col - REVEAL_RADIUS; c <= col + REVEAL_RADIUS; c++)
				if (map.isTileInMap(r, c) && WorldMap.getTileDistance(r, c, row, col) <= REVEAL_RADIUS) tileVisible[r][c] = 1;
		if (map.mapUiConnector != null) map.mapUiConnector.refreshVisibility(this);
	}
}
