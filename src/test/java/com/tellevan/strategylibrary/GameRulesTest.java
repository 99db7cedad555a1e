package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.SinglePlayerGameTest.run;
import static com.tellevan.strategylibrary.SinglePlayerGameTest.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.tellevan.ageofmodernwars.Units;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.ai.TaskManager;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.LoadTransformTypes;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.GameServer;

/** The rules a game rests on, played by taps on the lake map (rows 5-10, columns 5-10 are water). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedSpinnerSelection.class)
public class GameRulesTest {
	static GameServer server;
	GameForm form;
	WorldMap map;
	Player me, enemy;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.shared();
	}

	/** A game from the menu with the board emptied; the enemy keeps a town centre in the far corner. */
	@Before
	public void emptyBoard() throws Exception {
		form = SinglePlayerGameTest.startGameFromMenu();
		map = form.game.mWorldMap;
		me = form.game.turnHandler.currentPlayer;
		for (Player p : form.game.players) {
			if (p != me && !p.isNeutral()) enemy = p;
			map.deleteAllPlayerUnits(p);
		}
		put(Units.UNIT_TC, enemy, 15, 15);
	}

	Unit put(int type, Player p, int row, int col) {
		Unit u = form.ui.addUnit(type, p, row, col).unit;
		u.remainingMovement = u.getMovementRange();
		u.remainingActionCount = u.maxActionCount;
		return u;
	}

	/** Select the unit, then tap the target tile (twice for a move: path, then confirm). */
	void order(Unit u, int row, int col, boolean move) throws Exception {
		tapTile(form, u.getSafeRow(), u.getSafeCol());
		assertSame(u, form.ui.highLight.getHighlightedOnlyUnit());
		tapTile(form, row, col);
		if (move) tapTile(form, row, col);
		run(form, 1);
	}

	@Test
	public void damageCounterFlyingAndDying() throws Exception {
		// AT rifle (8, +50% against tanks) hits a Sherman (armour 4): 8*1.5-4 = 8; the Sherman (15) counters at half, less armour 1: 6
		Unit rifle = put(Units.UNIT_US_INF_AT_RIFLE, me, 1, 1);
		Unit sherman = put(Units.UNIT_US_SHERMAN, enemy, 1, 2);
		order(rifle, 1, 2, false);
		assertEquals(52, sherman.hp, 0);
		assertEquals(24, rifle.hp, 0);
		assertFalse(rifle.isRemainingAction());
		// infantry can't hurt a flying Corsair: only the minimum hit of 1
		Unit inf = put(Units.UNIT_US_INF_INFANTRY, me, 3, 1);
		Unit corsair = put(Units.UNIT_US_PLANE_CORSAIR, enemy, 3, 2);
		order(inf, 3, 2, false);
		assertEquals(39, corsair.hp, 0);
		// a unit hit below 1 hp dies: it leaves the map and strikes no counter
		Unit tank = put(Units.UNIT_US_SHERMAN, me, 0, 3);
		Unit weak = put(Units.UNIT_US_INF_INFANTRY, enemy, 0, 4);
		weak.applyHp(5);
		order(tank, 0, 4, false);
		assertNull(map.getTileUnit(0, 4));
		assertFalse(map.getAllPlayerUnits(enemy, 0).contains(weak));
		assertEquals(60, tank.hp, 0);
	}

	@Test
	public void reachAndPathsOnTerrain() throws Exception {
		// a jeep (4 moves) at the lake shore: water is impassable, land within 4 steps reachable
		Unit jeep = put(Units.UNIT_US_VEHICLE_JEEP, me, 4, 7);
		int[][] hl = map.highlightForUnit(jeep, 0, false, false);
		assertEquals(0, hl[5][7]);
		assertTrue(hl[0][7] > 0 && hl[4][11] > 0);
		assertEquals(0, hl[4][12]);
		// an enemy blocks its tile; the path goes around it
		put(Units.UNIT_US_INF_INFANTRY, enemy, 4, 8);
		order(jeep, 4, 9, true);
		assertEquals("4/9", jeep.getSafeLocation().logMe());
		assertEquals(0, jeep.remainingMovement);
		// a ship stays on water; a plane flies over it
		Unit ship = put(Units.UNIT_GER_FLETCHER, me, 7, 7);
		hl = map.highlightForUnit(ship, 0, false, false);
		assertTrue(hl[9][9] > 0);
		assertEquals(0, hl[4][7]);
		Unit plane = put(Units.UNIT_US_PLANE_CORSAIR, me, 4, 5);
		order(plane, 10, 5, true);
		assertEquals("fogged tiles take no taps", "4/5", plane.getSafeLocation().logMe());
		order(plane, 7, 5, true);
		assertEquals("7/5", plane.getSafeLocation().logMe());
	}

	/** Ends the turn with the HUD button (pressed again when the first press showed the unused units) and waits until the AI seat has played and the turn threads have ended. */
	void nextTurn() throws Exception {
		int turn = form.game.turnGlobalCounter;
		com.tellevan.strategylibrary.gui.HudButton next = form.gameFormHud.hudButtonNextTurn;
		SinglePlayerGameTest.tapHud(form, next.getX() + next.getWidth() / 2, next.getY() + next.getHeight() / 2);
		if (form.ui.hudButtonUnitNext.isVisible() && form.game.turnGlobalCounter == turn)
			SinglePlayerGameTest.tapHud(form, next.getX() + next.getWidth() / 2, next.getY() + next.getHeight() / 2);
		for (int i = 0; i < 100 && (form.game.turnGlobalCounter < turn + 2 || form.game.turnHandler.currentPlayer != me || SinglePlayerGameTest.turnThreadAlive()); i++) {
			Thread.sleep(100);
			run(form, 0.2f);
		}
		assertSame(me, form.game.turnHandler.currentPlayer);
	}

	@Test
	public void productionAtATownCentre() throws Exception {
		// a second tap on the town centre opens its dialog; the production image opens the buildable list
		Unit tc = put(Units.UNIT_TC, me, 1, 1);
		tapTile(form, 1, 1);
		tapTile(form, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.iProd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BuildableListFragment list = (BuildableListFragment) form.getFragmentManager().findFragmentByTag("tag");
		AdapterView<?> items = (AdapterView<?>) list.getView().findViewById(android.R.id.list);
		// the category button shows the chosen category's image (infantry, not the last one), also once measured again
		list.btItemType.toStateByKey("101");
		shadowOf(Looper.getMainLooper()).idle();
		list.btItemType.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		list.btItemType.layout(0, 0, list.btItemType.getMeasuredWidth(), list.btItemType.getMeasuredHeight());
		assertSame(list.btItemType.getCurrentStateItem().getBackground(), list.btItemType.getBackground());
		int pos = -1;
		for (int i = 0; i < list.buildableList.size(); i++)
			if (list.buildableList.get(i).clazz == Units.UNIT_US_INF_INFANTRY) pos = i;
		items.performItemClick(null, pos, pos);
		assertEquals(Units.UNIT_US_INF_INFANTRY, tc.currentlyBuilding.getCreateUnitType());
		// after its turns the infantry stands next to the town centre
		int turns = tc.currentlyBuilding.getTurnsLeftRounded();
		for (int i = 0; i < turns; i++) nextTurn();
		ArrayList<Unit> made = map.getAllPlayerUnits(me, 0);
		made.remove(tc);
		assertEquals(1, made.size());
		assertEquals(Units.UNIT_US_INF_INFANTRY, made.get(0).type);
		assertEquals(1, Math.max(Math.abs(made.get(0).getSafeRow() - 1), Math.abs(made.get(0).getSafeCol() - 1)));
	}

	/** Whether a shown sprite of the waypoint layer stands where a factory's callout stands beside it. */
	boolean calloutShownBeside(Unit factory) {
		AnimatedSprite bottom = ((Ui.UiUnit) factory.uiReference).sprites.getBottomSprite();
		boolean shown = false;
		for (int i = 0; i < form.ui.layerWayPoint.getChildCount(); i++) {
			IEntity c = form.ui.layerWayPoint.getChildByIndex(i);
			shown |= c.isVisible() && c.getX() == bottom.getX() + Defines.MAP_TILE_PIXELS / 3 && c.getY() == bottom.getY() - Defines.MAP_TILE_PIXELS / 2;
		}
		return shown;
	}

	@Test
	public void idleFactoryCalloutsAfterTheComputersTurn() throws Exception {
		// in the computer player's turn its tank hits our idle town centre, and its own town centre (in our fog) ends a production and stays idle (population limit)
		Unit tc = put(Units.UNIT_TC, me, 1, 1);
		put(Units.UNIT_US_SHERMAN, enemy, 1, 2);
		Unit theirs = map.getTileUnit(15, 15);
		theirs.currentlyBuilding = new Unit.ParamToBuild(0, 0, theirs, null, Units.UNIT_US_INF_INFANTRY, false, null);
		theirs.currentlyBuilding.turnsLeft = 1;
		form.game.maxPop = 2;
		nextTurn();
		assertTrue(tc.hp < tc.hpMax);
		// in our turn the callouts are ours: our town centre's again, none of theirs
		assertTrue(calloutShownBeside(tc));
		assertFalse(calloutShownBeside(theirs));
	}

	@Test
	public void victoryWhenTheLastEnemyFalls() throws Exception {
		map.deleteAllPlayerUnits(enemy);
		Unit tank = put(Units.UNIT_US_SHERMAN, me, 1, 1);
		Unit last = put(Units.UNIT_US_INF_INFANTRY, enemy, 1, 2);
		last.applyHp(3);
		order(tank, 1, 2, false);
		assertEquals(Player.STATUS_LOST, enemy.getStatus());
		assertEquals(Player.STATUS_WON, me.getStatus());
		assertEquals(Game.EGameStatus.GAME_OVER, form.game.status);
		// the game-over dialog shows the won art
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Presses a HUD button a few pixels into it (its touch area is its image's top-left part). */
	void tapHudButton(com.tellevan.strategylibrary.gui.HudButton b) throws Exception {
		SinglePlayerGameTest.tapHud(form, b.getX() + 10, b.getY() + 10);
	}

	@Test
	public void waypointsLeadUnitsOnEachTurn() throws Exception {
		// a unit's waypoint (HUD button, then the tile): it goes at once as far as its moves reach, then on as each turn starts
		Unit inf = put(Units.UNIT_US_INF_INFANTRY, me, 1, 1);
		tapTile(form, 1, 1);
		tapHudButton(form.ui.hudButtonSetWaypoint);
		tapTile(form, 1, 7);
		assertEquals("1/7", inf.wayPoint.logMe());
		assertEquals("1/3", inf.getSafeLocation().logMe());
		// a town centre's waypoint (its dialog's button, then the tile) is where what it makes goes
		Unit tc = put(Units.UNIT_TC, me, 4, 1);
		tapTile(form, 4, 1);
		tapTile(form, 4, 1);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.iProd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BuildableListFragment list = (BuildableListFragment) form.getFragmentManager().findFragmentByTag("tag");
		AdapterView<?> items = (AdapterView<?>) list.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.buildableList.size(); i++)
			if (list.buildableList.get(i).clazz == Units.UNIT_US_INF_INFANTRY) items.performItemClick(null, i, i);
		d.findViewById(R.id.bWayPoint).performClick();
		tapTile(form, 4, 7);
		assertEquals("4/7", tc.wayPoint.logMe());
		nextTurn();
		assertEquals("1/5", inf.getSafeLocation().logMe());
		Unit made = null;
		for (Unit u : map.getAllPlayerUnits(me, 0)) if (u != inf && u != tc) made = u;
		assertEquals("4/7", made.wayPoint.logMe());
		int far = WorldMap.getTileDistance(made, 4, 7);
		nextTurn();
		assertEquals("1/7", inf.getSafeLocation().logMe());
		assertEquals(far - made.getMovementRange(), WorldMap.getTileDistance(made, 4, 7));
		// there: the waypoint is done, the unit is free again
		nextTurn();
		assertNull(inf.wayPoint);
		assertTrue(inf.isStance(Unit.EUnitStance.NORMAL));
	}

	@Test
	public void aGroupWaypointMovesEveryUnitAtOnce() throws Exception {
		// highlighted units given a waypoint together go at once as far as their moves reach, as a single unit does
		Unit a = put(Units.UNIT_US_INF_INFANTRY, me, 1, 1), b = put(Units.UNIT_US_INF_INFANTRY, me, 2, 1);
		form.ui.waypointManager.setWaypoint(null, new ArrayList<Unit>(java.util.Arrays.asList(a, b)), map.getTileLocation(1, 7));
		assertEquals("1/3", a.getSafeLocation().logMe());
		assertEquals("2/3", b.getSafeLocation().logMe());
	}

	@Test
	public void unloadingATransport() throws Exception {
		// an infantry tapped onto the truck next to it (and another onto a boat from the shore) is aboard;
		// the truck tapped twice shows its carrier dialog, the image of the one inside selects it, and it gets off
		// (the truck's image is made first: the hidden image of the one aboard is no touch area)
		Unit truck = put(Units.UNIT_US_VEHICLE_TRANSPORT_JIMMY, me, 1, 2);
		Unit inf = put(Units.UNIT_US_INF_INFANTRY, me, 1, 1);
		order(inf, 1, 2, true);
		assertSame(truck, inf.carriedBy);
		Unit marine = put(Units.UNIT_US_INF_INFANTRY, me, 4, 5), boat = put(Units.UNIT_US_SHIP_TRANSPORT_HIGGINS, me, 5, 5);
		order(marine, 5, 5, true);
		assertSame(boat, marine.carriedBy);
		// a computer player's unit that called a carrier to cross the lake walks into the one assigned to it
		Unit rider = put(Units.UNIT_US_INF_INFANTRY, me, 5, 4);
		rider.registerCallCarrier(1, 9, 9, 5, 5);
		rider.getAiCallCarrier().setAssignedCarrier(boat);
		form.ui.basicTaskExecution(rider.getTaskManager().evaluateGetCloserToBeInRange(9, 9, true, TaskManager.EGetCloser.FOR_NORMAL, rider));
		assertSame(boat, rider.carriedBy);
		assertNull(map.getTileUnit(1, 1));
		tapTile(form, 1, 2);
		tapTile(form, 1, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.i1).performClick();
		assertSame(inf, form.ui.highLight.getHighlightedOnlyUnit());
		tapTile(form, 0, 2);
		tapTile(form, 0, 2);
		assertFalse(inf.isCarriedCurrently());
		assertEquals("0/2", inf.getSafeLocation().logMe());
		assertSame(truck, map.getTileUnit(1, 2));
		assertTrue(truck.getCarriedUnitsForReading().isEmpty());
	}

	@Test
	public void aBuildingFloatsWithoutABuilder() throws Exception {
		// with no builder the barracks floats on the first green tile around the centre for the observing player; a tap on it builds there
		WorldMap.TileLocation[] to = {null};
		assertTrue(form.buildConfirmationHandler.startFloating(Units.UNIT_US_BLD_BARRACKS, null, null, null, map.getTileLocation(1, 1), 1, t -> to[0] = t, false));
		assertTrue(form.buildConfirmationHandler.isBuildConfirmationMode);
		tapTile(form, 0, 1);
		assertEquals("0/1", to[0].logMe());
	}

	/** Select the unit, tap it again for its second ability (build, spell), then tap the target. */
	void cast(Unit u, int row, int col) throws Exception {
		tapTile(form, u.getSafeRow(), u.getSafeCol());
		tapTile(form, u.getSafeRow(), u.getSafeCol());
		tapTile(form, row, col);
		run(form, 1);
	}

	/** An effect as its JSON file gives it, with its names translated as at the load. */
	static int effect(int id, String json) {
		LoadEffectDefs.loadEffectDefinition(null, "test", "{\"effectDefID\":" + id + ",\"effectNameString\":\"E" + id + "\"," + json + "}");
		LoadEffectDefs.loadEffectDefinitionTranslations();
		return id;
	}

	@Test
	public void healMendAndConvert() throws Exception {
		// a jeep given a heal power heals a hurt ally next to it by that much, with its action
		Unit medic = put(Units.UNIT_US_VEHICLE_JEEP, me, 1, 1);
		medic.healPower = 10;
		Unit hurt = put(Units.UNIT_US_SHERMAN, me, 1, 2);
		hurt.applyHp(20);
		order(medic, 1, 2, false);
		assertEquals(30, hurt.hp);
		assertFalse(medic.isRemainingAction());
		// its "+10" shows (and its shadow) where we see the healed unit; an enemy's heal out of our sight shows none (fog of war)
		int texts = form.ui.layerWayPoint.getChildCount();
		medic.remainingActionCount = 1;
		form.ui.basicTaskExecution(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_HEAL, medic, 1, 2, true));
		assertEquals(texts + 2, form.ui.layerWayPoint.getChildCount());
		Unit nurse = put(Units.UNIT_US_VEHICLE_JEEP, enemy, 15, 13), far = put(Units.UNIT_US_SHERMAN, enemy, 15, 14);
		nurse.healPower = 10;
		far.applyHp(20);
		me.refreshVisibility(true, true);
		form.ui.basicTaskExecution(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_HEAL, nurse, 15, 14, true));
		assertEquals(30, far.hp);
		assertEquals(texts + 2, form.ui.layerWayPoint.getChildCount());
		// infantry (mend 25) mends a tank factory under construction; at full hp it is built
		Unit inf = put(Units.UNIT_US_INF_INFANTRY, me, 3, 1);
		Unit factory = form.ui.buildStructureCore(Units.UNIT_US_BLD_TANK_FACTORY, me, 3, 2);
		order(inf, 3, 2, false);
		assertEquals(40, factory.hp);
		assertTrue(factory.isUnderConstruction);
		factory.applyHp(140);
		inf.remainingActionCount = 1;
		tapTile(form, 1, 1); // another selection first: a repeat tap on the builder would switch it to building
		order(inf, 3, 2, false);
		assertFalse(factory.isUnderConstruction);
		// a convert spell (second ability) takes an enemy next to the caster over
		Unit priest = put(Units.UNIT_US_VEHICLE_JEEP, me, 1, 4);
		priest.effectSpell = effect(20000, "\"trnSystemSpecialEffectID\":\"SYSTEM_SPECIAL_EFFECT_CONVERT\",\"effectTargets\":\"ENEMY\"");
		Unit victim = put(Units.UNIT_US_INF_INFANTRY, enemy, 1, 5);
		cast(priest, 1, 5);
		assertSame(me, victim.getPlayer());
		assertFalse(priest.isRemainingAction());
	}

	@Test
	public void aHurtUnitSeeksAHealerOnTheTopRow() throws Exception {
		// the only healer, a truck given a heal power, stands on row 0: a hurt infantry heads for it
		Unit truck = put(Units.UNIT_US_VEHICLE_TRANSPORT_JIMMY, me, 0, 3);
		truck.healPower = 10;
		Unit hurt = put(Units.UNIT_US_INF_INFANTRY, me, 2, 3);
		hurt.applyHp(1);
		BasicTaskToPost go = hurt.getTaskManager().findClosestHealerToMe(hurt);
		assertNotNull(go);
		assertEquals(1, WorldMap.getTileDistance(truck, go.getRow(), go.getColumn()));
	}

	@Test
	public void aRangedUnitApproachesOnlyIntoRange() throws Exception {
		// a jeep (4 moves) given range 2, six tiles from its target: it stops at the first tile it can shoot from
		Unit jeep = put(Units.UNIT_US_VEHICLE_JEEP, me, 1, 0);
		jeep.rangeAttack = 2;
		BasicTaskToPost go = jeep.getTaskManager().evaluateGetCloserToBeInRange(1, 6, false, TaskManager.EGetCloser.FOR_RANGED, jeep);
		assertEquals("1/4", go.getRow() + "/" + go.getColumn());
	}

	@Test
	public void summonTransformAndReveal() throws Exception {
		// summon: the effect's action unit appears for the caster on the free tile tapped
		Unit caster = put(Units.UNIT_US_VEHICLE_JEEP, me, 1, 1);
		caster.effectSpell = effect(20001, "\"trnSystemSpecialEffectID\":\"SYSTEM_SPECIAL_EFFECT_SUMMON\",\"trnActionUnitID\":\"UNIT_US_INF_INFANTRY\",\"castRange\":2");
		assertTrue(caster.canSummon(false));
		cast(caster, 1, 3);
		Unit summoned = map.getTileUnit(1, 3);
		assertEquals(Units.UNIT_US_INF_INFANTRY, summoned.type);
		assertSame(me, summoned.getPlayer());
		assertFalse(caster.isRemainingAction());
		// transform: an enemy Sherman becomes the caster's Pershing on its tile, keeping its id and hp share
		LoadTransformTypes.TransformTypeLoad capture = new LoadTransformTypes.TransformTypeLoad("CAPTURE", new String[]{"UNIT_US_TANK_M26_PERSHING"},
				new Transform.ESpec[]{Transform.ESpec.TO_EFFECT_CASTER_PLAYER, Transform.ESpec.KEEP_HP, Transform.ESpec.CLEAR_MOVEMENT});
		LoadTransformTypes.loadTransform(true, capture);
		LoadTransformTypes.loadTransform(false, capture);
		Unit wrecker = put(Units.UNIT_US_VEHICLE_JEEP, me, 3, 1);
		wrecker.effectSpell = effect(20002, "\"trnSystemSpecialEffectID\":\"SYSTEM_SPECIAL_EFFECT_TRANSFORM1\",\"trnTransformTo\":\"CAPTURE\",\"effectTargets\":\"ENEMY\"");
		Unit tank = put(Units.UNIT_US_SHERMAN, enemy, 3, 2);
		tank.applyHp(30);
		cast(wrecker, 3, 2);
		Unit now = map.getTileUnit(3, 2);
		assertEquals(Units.UNIT_US_TANK_M26_PERSHING, now.type);
		assertSame(me, now.getPlayer());
		assertEquals(tank.getId(), now.getId());
		assertEquals(40, now.hp);
		assertEquals(0, now.remainingMovement);
		assertFalse(map.getAllPlayerUnits(enemy, 0).contains(tank));
		// reveal: the far corner becomes visible to the caster's player (the task a tap or the AI posts)
		Unit scout = put(Units.UNIT_US_VEHICLE_JEEP, me, 0, 0);
		scout.effectSpell = effect(20003, "\"trnSystemSpecialEffectID\":\"SYSTEM_SPECIAL_EFFECT_REVEAL\",\"castRange\":30");
		assertFalse(me.isTileVisibleToPlayer(15, 14));
		form.ui.postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_SPELLCAST, scout, 15, 14, true), false, true);
		assertTrue(me.isTileVisibleToPlayer(15, 14));
	}

	/** The town centre's buildable list switched to the techs (second tap, production image, the selector). */
	BuildableListFragment techList(Unit tc) throws Exception {
		tapTile(form, tc.getSafeRow(), tc.getSafeCol());
		tapTile(form, tc.getSafeRow(), tc.getSafeCol());
		ShadowDialog.getLatestDialog().findViewById(R.id.iProd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BuildableListFragment list = (BuildableListFragment) form.getFragmentManager().findFragmentByTag("tag");
		list.getView().findViewById(R.id.btSelector).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	int position(BuildableListFragment list, int type) {
		for (int i = 0; i < list.buildableList.size(); i++) if (list.buildableList.get(i).clazz == type) return i;
		return -1;
	}

	@Test
	public void techResearchUnlocksUnits() throws Exception {
		// heavy tanks need their tech; it is researched at the town centre in its turns
		Unit tc = put(Units.UNIT_TC, me, 1, 1);
		assertEquals("[" + Units.TECH_HEAVY_TANKS + "]", String.valueOf(me.hasTechToBuild(Units.UNIT_US_TANK_M26_PERSHING, true, false)));
		BuildableListFragment list = techList(tc);
		int pos = position(list, Units.TECH_HEAVY_TANKS);
		((AdapterView<?>) list.getView().findViewById(android.R.id.list)).performItemClick(null, pos, pos);
		assertEquals(Units.TECH_HEAVY_TANKS, tc.currentlyBuilding.getCreateUnitType());
		int turns = tc.currentlyBuilding.getTurnsLeftRounded();
		for (int i = 0; i < turns; i++) nextTurn();
		assertTrue(me.hasTech(Units.TECH_HEAVY_TANKS));
		assertTrue(me.hasTechToBuild(Units.UNIT_US_TANK_M26_PERSHING, true, false) == null);
		// a known tech is offered no more, the others still are
		list = techList(tc);
		assertEquals(-1, position(list, Units.TECH_HEAVY_TANKS));
		assertTrue(position(list, Units.TECH_WRITING) > -1);
	}

	@Test
	public void neutralTownsBesideAPlacedPlayerTown() throws Exception {
		// the board holds only the enemy's town centre, no neutral one: the generator adds neutral town centres
		assertNull(new GenerateTCHandler(form.game, form.ui).generateTCs(form.game, form.game.onCreateNumberOfTCs, form.game.onCreateMapStartingUnits, GenerateTCHandler.ETCGenMode.CORNER_SURROUNDING));
		assertTrue(map.getAllPlayerUnits(form.game.playerNeutral, 0).stream().anyMatch(Unit::isTC));
	}
}
