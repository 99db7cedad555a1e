package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.plugins.BuildSuggestionCall;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.map.MapIdent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The computer player. Each planning pass it looks at the map (InfoLists), lists what is worth
 * doing (AiTask), scores every own unit and idle factory for every task (AiPossAssign, AiScoring)
 * and gives each task its best doers. TaskManager then turns a unit's task into the same
 * BasicTaskToPost a human's tap makes, one at a time, so each step sees the map as the last one
 * left it. A factory that wins a task gets a fitting production, set as the production dialog
 * sets it; factories still idle at the end of the turn get a default production.
 * <p>
 * Use: playTurn runs the whole turn through the map's IMapUiConnector.basicTaskExecution; or call
 * nextTask after each executed task until it returns null. Ending the turn is the caller's part.
 */
public class Ai {

	// Task types. The numbers are the ones TaskManager and AiScoring switch on.
	public static final int TASK_CARRIER_GO_TO_RENDEZVOUS = -1;
	public static final int TASK_DEFEND_TC = 0;
	public static final int TASK_ATTACK_UNIT = 1;
	public static final int TASK_TC_OCCUPY_NEUTRAL = 2;
	public static final int TASK_TC_OCCUPY_ENEMY = 3;
	public static final int TASK_ATTACK_BUILDING = 4;
	/** Cast the unit's summon spell (task target: the summoner). */
	public static final int TASK_SUMMON = 5;
	public static final int TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT = 6;
	public static final int TASK_ATTACK_NEUTRAL = 7;
	public static final int TASK_GET_HEALED = 8;
	public static final int TASK_HEAL_UNIT = 9;
	public static final int TASK_MEND_UNIT = 10;
	public static final int TASK_SPELL_ON_OWN_UNIT = 11;
	public static final int TASK_TC_BUILD_DEFENSE = 12;
	public static final int TASK_BUILD_FACTORY = 13;
	public static final int TASK_BUILD_WALL = 14;
	public static final int TASK_BUILD_BRIDGE = 15;
	public static final int TASK_BUILD_CASTLE = 16;
	public static final int TASK_BUILD_TECH_CENTER = 17;
	/** Go to a tile in the fog while no enemy is in sight (up to otherSettings.maxExplorers units). */
	public static final int TASK_EXPLORE = 18;
	/** Leave the tiles around a factory whose finished product has no room (task target: the unit). */
	public static final int TASK_STEP_ASIDE = 19;

	/** Base priority per task type, index = type + 1 (types -1 to 19). */
	private static final int[] BASE_PRIORITIES = {30, 4, 10, 20, 25, 8, 8, 8, 3, 6, 10, 12, 4, 6, 15, 3, 20, 3, 5, 2, 2};
	/** Planning passes per turn; a later pass gives units that finished or failed their task a new one. */
	private static final int MAX_PASSES = 3;

	public WorldMap map;

	private Player player;
	private int turn;
	private int pass;
	private final ArrayList<AiPossAssign> queue = new ArrayList<>();
	/** Per unit: its state before its last post, to see whether the post changed anything. */
	private final HashMap<Unit, String> lastState = new HashMap<>();
	/** Unit and task pairs that gave nothing or made no progress this turn. */
	private final HashSet<String> failed = new HashSet<>();
	private ArrayList<WorldMap.TileLocation> bridgePlaces;

	/** One Ai per game screen; the bridge placer's cache starts empty with it. */
	public Ai() {
		PluginBridgePlacer.persistStorage = new PluginBridgePlacer.PersistStorage();
	}

	/** A thing worth doing: its type, its target unit or tile, and how many doers it takes. */
	public static class AiTask {
		int taskType;
		Unit target;
		WorldMap.TileLocation targetLocation;
		public int priorityModifier;
		int execOrder = 5;
		int maxDoers = 1;
		int doers;

		public AiTask(int taskType, Unit target, WorldMap.TileLocation targetLocation) {
			this.taskType = taskType;
			this.target = target;
			this.targetLocation = targetLocation;
			if (taskType == TASK_ATTACK_UNIT || taskType == TASK_ATTACK_BUILDING || taskType == TASK_ATTACK_NEUTRAL
					|| taskType == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT) maxDoers = 3;
			else if (taskType == TASK_MEND_UNIT) maxDoers = 2;
		}

		public int getTaskType() {
			return taskType;
		}

		public Unit getTarget() {
			return target;
		}

		public WorldMap.TileLocation getTargetLocation() {
			return targetLocation;
		}

		public WorldMap.TileLocation getLocationOfAnyTarget() {
			return targetLocation != null ? targetLocation : target.getSafeLocation();
		}

		public int getTaskRealBasePriority() {
			return taskType + 1 < BASE_PRIORITIES.length ? BASE_PRIORITIES[taskType + 1] : 0;
		}

		/** Lower runs first: carrier moves, occupying, spells, kills, then the rest. */
		public void setExecOrder(int execOrder) {
			this.execOrder = execOrder;
		}

		String key() {
			return taskType + ":" + (target != null ? "u" + target.getId() : targetLocation.row + "/" + targetLocation.column);
		}
	}

	/** One unit or factory considered for one task, with its score. */
	public static class AiPossAssign {
		public Unit possibleTaskDoer;
		public AiTask task;
		/** The doer is a factory that would produce a unit for the task. */
		public boolean forProduction;
		public float score;
		/** The effect the doer would cast (task types 6 and 11), set by the scoring. */
		public Integer usableWeaponEffectAsSpell;

		public AiPossAssign(Unit possibleTaskDoer, AiTask task, boolean forProduction) {
			this.possibleTaskDoer = possibleTaskDoer;
			this.task = task;
			this.forProduction = forProduction;
		}
	}

	/** What one planning pass knows about the map. */
	public static class InfoLists {
		/** The builder that builds the current bridge; its bridge scores are multiplied. */
		public Unit theBridgeWorker;
		public ArrayList<Unit> units = new ArrayList<>();
		public ArrayList<Unit> idleFactories = new ArrayList<>();
		public ArrayList<Unit> builders = new ArrayList<>();
		ArrayList<Unit> waterCarriers = new ArrayList<>();
		public ArrayList<AiTask> tasks = new ArrayList<>();
		boolean hasHealer, hasMender;
		/** Unit type a factory would produce for a task type, by factory id and task type; -1 for none. */
		HashMap<String, Integer> productionChoices = new HashMap<>();
	}

	/** Plays the player's whole turn, executing each task through the map's UI connector. */
	public void playTurn(Game game, Player player) {
		startTurn(game, player);
		BasicTaskToPost task;
		while ((task = nextTask(game, player)) != null) {
			game.mWorldMap.mapUiConnector.basicTaskExecution(task);
		}
	}

	public void startTurn(Game game, Player player) {
		this.player = player;
		this.map = game.mWorldMap;
		turn = game.getTurnNumber();
		pass = 0;
		queue.clear();
		lastState.clear();
		failed.clear();
		bridgePlaces = null;
	}

	/**
	 * The next task of the player's turn, or null when the turn has nothing more to do (then idle
	 * factories have got their production). A new player or turn starts a new plan.
	 */
	public BasicTaskToPost nextTask(Game game, Player player) {
		if (player != this.player || game.mWorldMap != map || game.getTurnNumber() != turn) startTurn(game, player);
		while (true) {
			while (!queue.isEmpty()) {
				BasicTaskToPost task = post(queue.get(0));
				if (task != null) return task;
				queue.remove(0);
			}
			if (pass >= MAX_PASSES) break;
			pass++;
			plan();
			if (queue.isEmpty()) pass = MAX_PASSES;
		}
		produceInIdleFactories();
		return null;
	}

	/** The unit's next step for its task, or null when it has none or its last step changed nothing. */
	private BasicTaskToPost post(AiPossAssign a) {
		Unit u = a.possibleTaskDoer;
		String pair = u.getId() + ">" + a.task.key();
		if (!u.isAlive() || u.getPlayer() != player || failed.contains(pair)) return null;
		String state = u.getSafeRow() + "/" + u.getSafeCol() + "/" + u.getRemainingMovement() + "/" + u.getRemainingActionCount();
		BasicTaskToPost task = state.equals(lastState.get(u)) ? null : a.task.taskType == TASK_EXPLORE
				? u.getTaskManager().evaluateGetCloserToBeInRange(a.task.targetLocation, false, u) : u.getTaskManager().getBasicTaskToPost(a.task, u);
		if (task != null && task.getTaskType() == BasicTaskToPost.BASIC_TASK_SPELLCAST && task.effectDefID == null)
			task.effectDefID = a.usableWeaponEffectAsSpell;
		if (task != null && task.unitToBuild == null && isBuildTask(task.getTaskType())) {
			int type = getUnitTypeToBuild(task);
			if (isAllowed(type) && map.isTileSteppableByBuildable(task.getRow(), task.getColumn(), type)) task.unitToBuild = type;
			else task = null;
		}
		if (task == null) {
			failed.add(pair);
			return null;
		}
		lastState.put(u, state);
		return task;
	}

	private static boolean isBuildTask(int basicTaskType) {
		return basicTaskType == BasicTaskToPost.BASIC_TASK_BUILD_TOWER
				|| (basicTaskType >= BasicTaskToPost.BASIC_TASK_BUILD_FACTORY && basicTaskType <= BasicTaskToPost.BASIC_TASK_BUILD_TECH_CENTER);
	}

	private int getUnitTypeToBuild(BasicTaskToPost task) {
		Unit u = task.getUnitExecutor();
		WorldMap.Tile tile = map.getTileTerrain()[task.getRow()][task.getColumn()];
		if (task.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_TOWER) return AiProduction.getTowerType(player, tile, u);
		return AiProduction.getUnitTypeForBasicTask(u, task.getTaskType(), tile);
	}

	/** One planning pass: gather, score every eligible doer for every task, hand out the best ones. */
	private void plan() {
		InfoLists infoLists = gatherInfo();
		ArrayList<AiPossAssign> possible = new ArrayList<>();
		for (AiTask task : infoLists.tasks) {
			for (Unit u : infoLists.units) {
				if (!canDo(u, task) || failed.contains(u.getId() + ">" + task.key())) continue;
				AiPossAssign a = new AiPossAssign(u, task, false);
				AiScoring.genPossibleAssignmentScore(this, a, infoLists, task.taskType == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT);
				boolean spell = task.taskType == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT || task.taskType == TASK_SPELL_ON_OWN_UNIT;
				if (!spell || a.usableWeaponEffectAsSpell != null) possible.add(a);
			}
			for (Unit f : infoLists.idleFactories) {
				AiPossAssign a = new AiPossAssign(f, task, true);
				AiScoring.genPossibleAssignmentScore(this, a, infoLists, false);
				possible.add(a);
			}
		}
		Collections.sort(possible, (a, b) -> Float.compare(b.score, a.score));
		HashSet<Unit> busy = new HashSet<>();
		for (AiPossAssign a : possible) {
			if (a.score <= 0 || busy.contains(a.possibleTaskDoer) || a.task.doers >= a.task.maxDoers) continue;
			busy.add(a.possibleTaskDoer);
			a.task.doers++;
			if (a.forProduction) {
				produce(a.possibleTaskDoer, getProductionForTask(infoLists, a.possibleTaskDoer, a.task), "task " + a.task.taskType, a.task.getLocationOfAnyTarget());
			} else {
				queue.add(a);
			}
		}
		Collections.sort(queue, (a, b) -> Integer.compare(a.task.execOrder, b.task.execOrder));
	}

	/** Whether the unit is of the kind the task needs; AiScoring then says how well it fits. */
	private boolean canDo(Unit u, AiTask task) {
		Unit t = task.target;
		switch (task.taskType) {
			case TASK_CARRIER_GO_TO_RENDEZVOUS:
				return t.getAiCallCarrier().getAssignedCarrier() == u;
			case TASK_DEFEND_TC:
				return u.getMovementRange() > 0 && !u.isFactory() && WorldMap.getUnitDistance(u, t) <= u.getMovementRange() * 2 + 2;
			case TASK_ATTACK_UNIT:
			case TASK_ATTACK_BUILDING:
			case TASK_ATTACK_NEUTRAL:
				return u.canAttack();
			case TASK_TC_OCCUPY_NEUTRAL:
			case TASK_TC_OCCUPY_ENEMY:
				return u.canOccupyBuilding;
			case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
			case TASK_SPELL_ON_OWN_UNIT:
				return u != t;
			case TASK_GET_HEALED:
			case TASK_SUMMON:
			case TASK_STEP_ASIDE:
				return u == t;
			case TASK_EXPLORE:
				return u.getMovementRange() > 0 && u.canAttack() && u.canStepTileSafe(map.getTileTerrain()[task.targetLocation.row][task.targetLocation.column]);
			case TASK_HEAL_UNIT:
				return u != t && u.canHeal() && t.canBeHealed(u);
			case TASK_MEND_UNIT:
				return u != t && u.canMend() && t.canBeMended(u);
			case TASK_TC_BUILD_DEFENSE:
			case TASK_BUILD_FACTORY:
			case TASK_BUILD_WALL:
			case TASK_BUILD_BRIDGE:
			case TASK_BUILD_CASTLE:
			case TASK_BUILD_TECH_CENTER:
				return isBuilder(u);
		}
		return false;
	}

	/** A mobile unit that puts up structures. */
	private static boolean isBuilder(Unit u) {
		return u.getMovementRange() > 0 && u.canBuild();
	}

	/** Reads the map: own units and factories, and the tasks the other units and own towns give. */
	private InfoLists gatherInfo() {
		InfoLists il = new InfoLists();
		ArrayList<Unit> enemiesAndNeutrals = new ArrayList<>();
		ArrayList<Unit> ownTCs = new ArrayList<>();
		for (Unit u : map.getAllPlayerUnits(null, 0)) {
			if (u == null || !u.isAlive()) continue;
			Player owner = u.getPlayer();
			if (owner == player) {
				if (u.isTC()) ownTCs.add(u);
				if (u.isUnderConstruction) {
					il.tasks.add(new AiTask(TASK_MEND_UNIT, u, null));
					continue;
				}
				if (u.isFactory() && !u.isProducingCurrently()) il.idleFactories.add(u);
				if (isBuilder(u)) il.builders.add(u);
				if (u.isTransportWater() && u.canCarry()) il.waterCarriers.add(u);
				il.hasHealer |= u.canHeal();
				il.hasMender |= u.canMend();
				if (!(u.isFactory() && !u.canAttack()) && (u.getRemainingMovement() > 0 || u.isRemainingAction())) il.units.add(u);
				if (u.hp < u.hpMax && u.getMovementRange() > 0) il.tasks.add(new AiTask(TASK_HEAL_UNIT, u, null));
				if (u.hp < u.hpMax) il.tasks.add(new AiTask(TASK_MEND_UNIT, u, null));
				if (u.getMovementRange() > 0) il.tasks.add(new AiTask(TASK_SPELL_ON_OWN_UNIT, u, null));
				if (u.getAiCallCarrier() != null) il.tasks.add(new AiTask(TASK_CARRIER_GO_TO_RENDEZVOUS, u, null));
				if (u.canSummon(true)) il.tasks.add(new AiTask(TASK_SUMMON, u, null));
			} else if (!owner.isAlly(player)) {
				boolean building = u.isFactory() || u.isTC() || u.getMovementRange() <= 0;
				// units in the fog are left alone, as a human would not see them; buildings stay known
				if (!building && !player.isTileVisibleToPlayer(u)) continue;
				enemiesAndNeutrals.add(u);
				boolean neutral = owner.isNeutral();
				if (u.isOccupiable()) il.tasks.add(new AiTask(neutral ? TASK_TC_OCCUPY_NEUTRAL : TASK_TC_OCCUPY_ENEMY, u, null));
				if (u.isInattackable()) continue;
				if (neutral) {
					if (!u.isOccupiable() && u.canAttack() && !u.isPassiveUnitForAiTargeting()) il.tasks.add(new AiTask(TASK_ATTACK_NEUTRAL, u, null));
				} else {
					il.tasks.add(new AiTask(building ? TASK_ATTACK_BUILDING : TASK_ATTACK_UNIT, u, null));
					il.tasks.add(new AiTask(TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT, u, null));
				}
			}
		}
		assignCarriers(il);
		if (il.hasHealer) for (Unit u : il.units) if (u.getMovementRange() > 0 && u.isUnitFatallyInjured()) il.tasks.add(new AiTask(TASK_GET_HEALED, u, null));

		// own towns: guard them while enemies are near; build factories while slots are free
		// (a factory produces a builder if there is none), a tech centre while no building
		// researches, a castle while a mega slot is free, towers and walls where enemies are near
		Player.BuildingsStats stats = player.countBuildings(0);
		boolean factorySlots = stats.totalBuildableFactories - stats.factories > 0;
		boolean megaSlots = stats.totalBuildableMegas - stats.megas > 0;
		boolean researches = false;
		for (Unit u : map.getAllPlayerUnits(player, 0))
			if (u.isFactory() && LoadBuilders.getBuildablesThisUnitTypeCanBuild(u.type) != null)
				for (int t : LoadBuilders.getBuildablesThisUnitTypeCanBuild(u.type)) researches |= FileHandling.isTechnology(t);
		for (Unit tc : ownTCs) {
			AiTask defend = new AiTask(TASK_DEFEND_TC, tc, null);
			for (Unit e : enemiesAndNeutrals)
				if (!e.getPlayer().isNeutral() && e.canAttack() && WorldMap.getUnitDistance(tc, e) <= 6) defend.priorityModifier += 5;
			// a guard steps into its town (AiScoring: being on the spot scores most) and stays there,
			// so towns are guarded only while enemies are near, not with the army in peace
			if (defend.priorityModifier > 0) il.tasks.add(defend);
			if (factorySlots) il.tasks.add(new AiTask(TASK_BUILD_FACTORY, tc, null));
			if (factorySlots && !researches) il.tasks.add(new AiTask(TASK_BUILD_TECH_CENTER, tc, null));
			if (megaSlots) il.tasks.add(new AiTask(TASK_BUILD_CASTLE, tc, null));
			if (defend.priorityModifier > 0 && !il.builders.isEmpty()) {
				il.tasks.add(new AiTask(TASK_TC_BUILD_DEFENSE, tc, null));
				il.tasks.add(new AiTask(TASK_BUILD_WALL, tc, null));
			}
		}
		addStepAsideTasks(il);
		addBridgeTasks(il);
		addExploreTasks(il, enemiesAndNeutrals);
		return il;
	}

	/**
	 * A factory whose product is due has no free tile for it (production waits for room): own
	 * units within the three rings the product may appear in step aside.
	 */
	private void addStepAsideTasks(InfoLists il) {
		for (Unit f : map.getAllPlayerUnits(player, 0)) {
			Unit.ParamToBuild pb = f.currentlyBuilding;
			Unit sample = pb == null || pb.turnsLeft > 1 ? null : UnitSamples.getSample(pb.getCreateUnitType());
			if (sample == null || sample.isTechnology || pb.targetLocation != null || f.findSteppablePlaceAroundMe(sample, false) != null
					|| f.canCarry() && f.canCarryMe(sample, false, true) != null) continue;
			for (Unit u : il.units)
				if (u.getMovementRange() > 0 && WorldMap.getUnitDistance(u, f) <= 3) il.tasks.add(new AiTask(TASK_STEP_ASIDE, u, null));
		}
	}

	/** With no enemy in sight, the mobile fighters (up to maxExplorers) each get the fogged tile nearest to them. */
	private void addExploreTasks(InfoLists il, ArrayList<Unit> enemiesAndNeutrals) {
		for (Unit e : enemiesAndNeutrals) if (!e.getPlayer().isNeutral()) return;
		int explorers = Unit.otherSettings != null ? Unit.otherSettings.maxExplorers : 2;
		for (Unit u : il.units) {
			if (explorers <= 0) break;
			if (u.getMovementRange() <= 0 || !u.canAttack()) continue;
			WorldMap.TileLocation best = null;
			for (int r = 0; r < map.mapSizeRows; r++)
				for (int c = 0; c < map.mapSizeColumns; c++)
					if (!player.isTileVisibleToPlayer(r, c) && u.canStepTileSafe(map.getTileTerrain()[r][c])
							&& (best == null || WorldMap.getTileDistance(u, r, c) < WorldMap.getTileDistance(u, best.row, best.column)))
						best = new WorldMap.TileLocation(r, c);
			if (best == null) continue;
			il.tasks.add(new AiTask(TASK_EXPLORE, null, best));
			explorers--;
		}
	}

	/**
	 * Gives each unit that called for a carrier (TaskManager does when only a sea route leads to
	 * its target) the nearest own water transport not serving another call. A call left without
	 * one makes a factory produce a transport.
	 */
	private void assignCarriers(InfoLists il) {
		HashSet<Unit> taken = new HashSet<>();
		for (AiTask t : il.tasks) {
			if (t.taskType != TASK_CARRIER_GO_TO_RENDEZVOUS) continue;
			Unit c = t.target.getAiCallCarrier().getAssignedCarrier();
			if (c != null && c.isAlive() && c.getPlayer() == player) taken.add(c);
			else t.target.getAiCallCarrier().setAssignedCarrier(null);
		}
		for (AiTask t : il.tasks) {
			if (t.taskType != TASK_CARRIER_GO_TO_RENDEZVOUS || t.target.getAiCallCarrier().getAssignedCarrier() != null) continue;
			Unit best = null;
			for (Unit c : il.waterCarriers)
				if (!taken.contains(c) && (best == null || WorldMap.getUnitDistance(c, t.target) < WorldMap.getUnitDistance(best, t.target))) best = c;
			if (best == null) continue;
			taken.add(best);
			t.target.getAiCallCarrier().setAssignedCarrier(best);
		}
	}

	/**
	 * Asks the bridge placer (once per turn) where bridges would join the towns, and adds a build
	 * task for each unbuilt tile of the lowest level of the best bridge; the builder nearest to it
	 * becomes the bridge worker.
	 */
	private void addBridgeTasks(InfoLists il) {
		if (il.builders.isEmpty()) return;
		int bridgeType = AiProduction.getBridge(il.builders.get(0));
		if (bridgeType == -1) return;
		if (bridgePlaces == null) {
			bridgePlaces = new ArrayList<>();
			// the cached player list holds the relations to the player of the call that built it
			PluginBridgePlacer.persistStorage.players = null;
			PluginBridgePlacer.BuildSuggestions suggestions = BuildSuggestionCall.callIt(map.game, player);
			API.Bridge best = null;
			if (suggestions != null) for (API.Bridge b : suggestions.bridges) if (best == null || b.score > best.score) best = b;
			int level = Integer.MAX_VALUE;
			if (best != null) for (API.BridgeTile t : best.bridgeTiles) if (isBridgeBuildable(t, bridgeType)) level = Math.min(level, t.level);
			if (best != null) for (API.BridgeTile t : best.bridgeTiles) if (t.level == level && isBridgeBuildable(t, bridgeType)) {
				WorldMap.TileLocation loc = new WorldMap.TileLocation(t.row, t.column);
				boolean listed = false;
				for (WorldMap.TileLocation l : bridgePlaces) listed |= l.row == loc.row && l.column == loc.column;
				if (!listed) bridgePlaces.add(loc);
			}
		}
		for (WorldMap.TileLocation loc : bridgePlaces) {
			il.tasks.add(new AiTask(TASK_BUILD_BRIDGE, null, loc));
			for (Unit b : il.builders)
				if (il.theBridgeWorker == null || WorldMap.getTileDistance(b, loc.row, loc.column) < WorldMap.getTileDistance(il.theBridgeWorker, loc.row, loc.column))
					il.theBridgeWorker = b;
		}
	}

	private boolean isBridgeBuildable(API.BridgeTile t, int bridgeType) {
		Unit there = map.getTileUnits()[t.row][t.column];
		return (there == null || !there.isBridgeLike()) && map.isTileSteppableByBuildable(t.row, t.column, bridgeType);
	}

	/**
	 * Score of a factory producing a unit for the task, before AiScoring's per-type bonus and the
	 * distance division: strongly negative when the factory has nothing fitting to produce or the
	 * population limit is reached.
	 */
	public float genPossibleScoreForFactoryProduction(InfoLists infoLists, Unit factory, AiTask task, float score) {
		if (getProductionForTask(infoLists, factory, task) == -1 || isPopLimitReached()) return -1000f;
		return score + 5f;
	}

	/**
	 * The unit type the factory would produce for the task (kept per factory and task type), or
	 * -1. Healers, menders and builders are produced only while the player has none, transports
	 * only for a call no transport serves.
	 */
	private int getProductionForTask(InfoLists il, Unit f, AiTask task) {
		String key = f.getId() + ":" + task.taskType;
		Integer type = il.productionChoices.get(key);
		if (type != null) return type;
		switch (task.taskType) {
			case TASK_DEFEND_TC:
			case TASK_ATTACK_UNIT:
			case TASK_ATTACK_NEUTRAL:
				type = AiProduction.getFieldAttackerCheap(f);
				break;
			case TASK_ATTACK_BUILDING:
				type = AiProduction.getSiegeRangeAttacker(f, false);
				break;
			case TASK_TC_OCCUPY_NEUTRAL:
			case TASK_TC_OCCUPY_ENEMY:
				type = AiProduction.getFastTCOccupier(f);
				break;
			case TASK_CARRIER_GO_TO_RENDEZVOUS:
				type = task.target.getAiCallCarrier().getAssignedCarrier() == null ? AiProduction.getWaterCarrier(f) : -1;
				break;
			case TASK_HEAL_UNIT:
				type = il.hasHealer ? -1 : AiProduction.getHealer(f);
				break;
			case TASK_MEND_UNIT:
				type = il.hasMender ? -1 : AiProduction.getMender(f);
				break;
			case TASK_TC_BUILD_DEFENSE:
			case TASK_BUILD_FACTORY:
			case TASK_BUILD_WALL:
			case TASK_BUILD_BRIDGE:
			case TASK_BUILD_CASTLE:
			case TASK_BUILD_TECH_CENTER:
				type = il.builders.isEmpty() ? AiProduction.getBuilder(f) : -1;
				break;
			default:
				type = -1;
		}
		if (!canProduce(f, type)) type = -1;
		il.productionChoices.put(key, type);
		return type;
	}

	private boolean isPopLimitReached() {
		return map.game.maxPop > 0 && player.getUnitCountForPopLimit(map) >= map.game.maxPop;
	}

	/** The checks the build list makes before it enables an item: techs, factory count, map grants. */
	private boolean isAllowed(int type) {
		if (type < 0) return false;
		ArrayList<Integer> missingTechs = player.hasTechToBuild(type, true, false);
		MapIdent mapIdent = map.game.getMapIdent();
		return (missingTechs == null || missingTechs.isEmpty()) && player.canBuildThisFactory(type)
				&& (mapIdent == null || mapIdent.hasGrantToBuildable(type));
	}

	/** isAllowed plus the checks the production dialog makes for this factory. */
	private boolean canProduce(Unit f, int type) {
		return isAllowed(type) && f.isUnitTypeBuildableInThisFactory(type) && f.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(type, null);
	}

	/** Sets the factory's production as the production dialog does for a factory that builds nothing. */
	private void produce(Unit f, int type, String reason, WorldMap.TileLocation target) {
		if (type == -1 || f.isProducingCurrently()) return;
		f.currentlyBuilding = new Unit.ParamToBuild(0, 0, f, null, type, false, null);
		f.currentlyBuildingNextProduct = null;
		f.debugProduction = reason + ": " + Unit.logMeSafe(type);
		f.debugProductionTargetLocation = target;
		EventHandler.eventPlayerProductionChanged(map.game, player, type);
		map.mapUiConnector.updateUiUnitStatusIndicators(f, null, false);
	}

	/**
	 * End of turn: each factory still idle produces, now and then a tech that upgrades the army (if
	 * the difficulty allows techs), else its default unit, else any allowed product. Over the
	 * population limit only techs are produced.
	 */
	private void produceInIdleFactories() {
		boolean popLimit = isPopLimitReached();
		for (Unit f : map.getAllPlayerUnits(player, 0)) {
			if (!f.isAlive() || !f.isFactory() || f.isUnderConstruction || f.isProducingCurrently()) continue;
			int tech = AiProduction.getProductionBestForArmy(f);
			int type = (tech != -1 && (popLimit || Math.random() < 0.3)) ? tech : AiProduction.getDefaultProduction(f);
			if (!canProduce(f, type)) type = AiProduction.getProductionPossibleRandom(f, -1, false);
			if (!canProduce(f, type) || (popLimit && !FileHandling.isTechnology(type))) continue;
			produce(f, type, type == tech ? "army upgrade" : "default", null);
		}
	}
}
