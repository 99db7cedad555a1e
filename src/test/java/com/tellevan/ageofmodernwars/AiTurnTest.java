package com.tellevan.ageofmodernwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.files.LoadBuilders;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import standin.server.GameServer;

/** Computer players take their turns on a campaign map opened as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class AiTurnTest {
	static GameServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}


	static GameForm openGame() throws Exception {
		// a fresh campaign map: a save of it that an earlier test left would be continued
		com.tellevan.strategylibrary.LocalSaveManager.getLs(org.robolectric.RuntimeEnvironment.getApplication()).delGamesOfThisMapName("campaign1_1");
		return GameScreens.playCampaignMap(GameScreens.openCampaign(GameScreens.startToMainMenu()), R.id.btCampaign1);
	}

	static Player seat(Game g, boolean ai) {
		for (Player p : g.players) if (!p.isNeutral() && p.isAiControlled() == ai) return p;
		return null;
	}

	static Unit unitOf(Game g, Player p, int type) {
		for (Unit u : g.mWorldMap.getAllPlayerUnits(p, 0)) if (u.type == type) return u;
		return null;
	}

	@Test
	public void aiPlayerMovesAttacksBuildsAndHandsTheTurnOn() throws Exception {
		final GameForm gf = openGame();
		final Game g = gf.game;
		final Player human = seat(g, false), ai = seat(g, true);
		assertEquals(human, g.turnHandler.currentPlayer);
		boolean moved = false, attacked = false, built = false;
		for (int turn = 0; turn < 6 && !(moved && attacked && built); turn++) {
			HashMap<Unit, String> where = new HashMap<>();
			for (Unit u : g.mWorldMap.getAllPlayerUnits(ai, 0)) where.put(u, u.getSafeRow() + "/" + u.getSafeCol());
			int humanHp = 0;
			for (Unit u : g.mWorldMap.getAllPlayerUnits(human, 0)) humanHp += u.hp;
			final int before = g.getTurnNumber();
			gf.gameFormHud.nextTurnButtonPressHandler(null, false);
			assertTrue("the AI hands the turn back", GameScreens.runUntil(new Callable<Boolean>() {
				public Boolean call() { return g.getTurnNumber() > before && g.turnHandler.currentPlayer == human && !gf.ui.isLastAIRun(); }
			}));
			int hpNow = 0;
			for (Unit u : g.mWorldMap.getAllPlayerUnits(human, 0)) hpNow += u.hp;
			attacked |= hpNow < humanHp;
			for (Unit u : g.mWorldMap.getAllPlayerUnits(ai, 0)) {
				String was = where.get(u);
				moved |= was != null && !was.equals(u.getSafeRow() + "/" + u.getSafeCol());
				built |= was == null && u.isStationary();
			}
		}
		assertTrue("moved", moved);
		assertTrue("attacked", attacked);
		assertTrue("built a structure", built);
	}

	@Test
	public void difficultyProductionTargetAndPath() throws Exception {
		GameForm gf = openGame();
		Game g = gf.game;
		WorldMap map = g.mWorldMap;
		Player human = seat(g, false), ai = seat(g, true);

		// difficulty: AI1 (the campaign's enemy) is granted every tech the map grants; AI2 moves only half its path
		assertEquals(Defines.EController.AI1, ai.controller);
		int[] techs = Game.getBuildableTechnologies();
		assertNotNull(techs);
		for (int t : techs) assertTrue("AI1 has tech " + t, ai.hasTech(t) || !g.getMapIdent().hasGrantToBuildable(t));
		assertFalse(AiDifficultyManager.hasAbility(Defines.EController.HUMAN, AiDifficulty.EAblility.GRANT_THE_ALL_TECHS));
		Unit tank = unitOf(g, ai, 301);
		WorldMap.TileLocation[] path = {new WorldMap.TileLocation(8, 5), new WorldMap.TileLocation(8, 4), new WorldMap.TileLocation(8, 3), new WorldMap.TileLocation(8, 2)};
		ai.controller = Defines.EController.AI2;
		ArrayList<WorldMap.TileLocation> walked = new ArrayList<>();
		new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, tank, 8, 2).pathChopTillBlockingUnits(tank, path, walked);
		assertEquals(3, walked.size());
		ai.controller = Defines.EController.AI1;

		// production: the enemy town produces a land unit it may build here; the builder is its infantry, not the town
		Unit tc = unitOf(g, ai, 100), inf = unitOf(g, ai, 305);
		int type = AiProduction.getDefaultProduction(tc);
		assertTrue(tc.isUnitTypeBuildableInThisFactory(type));
		assertTrue(g.getMapIdent().hasGrantToBuildable(type));
		assertTrue(inf.canBuild());
		assertFalse(tc.canBuild());
		assertNotNull(tc.findBuildablePlaceAroundMe(null, true));
		assertTrue(LoadBuilders.getBuildablesThisUnitTypeCanBuild(inf.type).contains(AiProduction.getUnitTypeForBasicTask(inf, BasicTaskToPost.BASIC_TASK_BUILD_FACTORY, map.getTileTerrain()[7][8])));

		// target and path: far off, the tank takes the path toward its target as far as its movement goes; next to it, it attacks
		Unit sherman = unitOf(g, human, 101);
		Ai.AiTask attack = new Ai.AiTask(Ai.TASK_ATTACK_UNIT, sherman, null);
		tank.remainingMovement = tank.getMovementRange();
		tank.remainingActionCount = tank.maxActionCount;
		int far = WorldMap.getUnitDistance(tank, sherman);
		BasicTaskToPost step = tank.getTaskManager().getBasicTaskToPost(attack, tank);
		assertEquals(BasicTaskToPost.BASIC_TASK_MOVE, step.getTaskType());
		assertEquals(tank.getRemainingMovement(), WorldMap.getTileDistance(tank, step.getRow(), step.getColumn()));
		WorldMap.TileLocation[] way = map.pathFindingManager.pathFinding.findPath(tank, sherman.getSafeRow(), sherman.getSafeCol(), 2, -1, false);
		WorldMap.TileLocation end = way[tank.getRemainingMovement() - 1];
		assertEquals(end.row + "/" + end.column, step.getRow() + "/" + step.getColumn());
		assertTrue(WorldMap.getTileDistance(sherman, step.getRow(), step.getColumn()) < far);
		map.moveUnitToLoc(tank, sherman.getSafeRow() + 1, sherman.getSafeCol(), false);
		step = tank.getTaskManager().getBasicTaskToPost(attack, tank);
		assertEquals(BasicTaskToPost.BASIC_TASK_ATTACK, step.getTaskType());
		assertEquals(sherman, map.getTileUnit(step.getRow(), step.getColumn()));
		// the AI's own plan picks the enemy next to its tank as the target
		BasicTaskToPost t, hit = null;
		while (hit == null && (t = gf.ai.nextTask(g, ai)) != null) {
			if (t.getTaskType() == BasicTaskToPost.BASIC_TASK_ATTACK) hit = t;
			else gf.ui.basicTaskExecution(t);
		}
		Unit target = map.getTileUnit(hit.getRow(), hit.getColumn());
		assertEquals(human, target.getPlayer());
		// the attack hurts the target and uses one action of the attacker
		float hp = target.hp;
		int actions = hit.getUnitExecutor().getRemainingActionCount();
		gf.ui.basicTaskExecution(hit);
		assertTrue(target.hp < hp);
		assertEquals(actions - 1, hit.getUnitExecutor().getRemainingActionCount());

		// capture: the infantry next to the player's empty town steps in and takes it
		Unit town = unitOf(g, human, 100);
		map.moveUnitToLoc(inf, town.getSafeRow() + 1, town.getSafeCol(), false);
		inf.remainingMovement = inf.getMovementRange();
		step = inf.getTaskManager().getBasicTaskToPost(new Ai.AiTask(Ai.TASK_TC_OCCUPY_ENEMY, town, null), inf);
		assertEquals(town, map.getTileUnit(step.getRow(), step.getColumn()));
		gf.ui.basicTaskExecution(step);
		assertEquals(ai, town.getPlayer());
		assertEquals(town, inf.carriedBy);
		// a unit inside a town that is destroyed dies with it and is no target any more
		map.deleteUnit(town, null);
		assertFalse(inf.isAlive());
		sherman.remainingMovement = sherman.getMovementRange();
		assertNull(sherman.getTaskManager().getBasicTaskToPost(new Ai.AiTask(Ai.TASK_ATTACK_UNIT, inf, null), sherman));
	}

	@Test
	public void productionWaitingForRoom() throws Exception {
		GameForm gf = openGame();
		Game g = gf.game;
		WorldMap map = g.mWorldMap;
		Player ai = seat(g, true);
		// every tile within three rings of the enemy town holds an own unit, the added ones transports
		// (no fighter, builder or occupier): its due infantry has no room until units step aside
		Unit tc = unitOf(g, ai, 100), inf = UnitSamples.getSample(305);
		for (Unit u : map.getAllPlayerUnits(ai, 0)) u.remainingMovement = 0;
		int transport = Unit.translateUnit("UNIT_GER_VEHICLE_TRANSPORT");
		WorldMap.TileLocation free;
		while ((free = tc.findSteppablePlaceAroundMe(inf, false)) != null) gf.ui.addUnit(transport, ai, free.row, free.column).unit.remainingMovement = 4;
		tc.currentlyBuilding = new Unit.ParamToBuild(0, 0, tc, null, 305, false, null);
		int near = nearTown(map, ai, tc), all = map.getAllPlayerUnits(ai, 0).size();
		BasicTaskToPost t;
		while ((t = gf.ai.nextTask(g, ai)) != null) gf.ui.basicTaskExecution(t);
		// more units than the town's one guard make room; moving through the crowd loses none
		assertTrue(nearTown(map, ai, tc) < near - 1);
		assertNotNull(tc.findSteppablePlaceAroundMe(inf, false));
		assertEquals(all, map.getAllPlayerUnits(ai, 0).size());
	}

	/** Own units on the tiles within three rings of the town (where its product may appear). */
	static int nearTown(WorldMap map, Player p, Unit tc) {
		int n = 0;
		for (Unit u : map.getAllPlayerUnits(p, 0))
			if (u != tc && Math.abs(u.getSafeRow() - tc.getSafeRow()) <= 3 && Math.abs(u.getSafeCol() - tc.getSafeCol()) <= 3) n++;
		return n;
	}
}
