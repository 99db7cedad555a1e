package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.ai.TaskManager;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * A unit, building or technology on the map (or a sample of one type in UnitSamples). Its
 * definition fields come from the unit's JSON file and Units; its state fields (position, hp,
 * actions, production, carried units, effects) are saved with the game by Gson. Back-references
 * (map, player, carrier, UI) are transient and rebuilt after loading (initUnit, setPlayer,
 * LocalSaveManager.jsonToGameInitUnits).
 */
public class Unit extends Buildable {

	// ---------------- loaded lists (LoadBuildables) ----------------
	public static int[] buildOrderUnitsLoaded, buildOrderTechsLoaded, buildNotOrderUnitsLoaded;
	public static LoadBuildables.BuildTarget[] buildTargets;
	public static LoadBuildables.OtherSettings otherSettings;
	public static StringBuilder translateAllJsonNamingsErrors = new StringBuilder();
	/** Last unit id given out; raised by initUnit so loaded units keep theirs. */
	static int lastUnitID;
	private static final Random RND = new Random();

	// ---------------- definition ----------------
	public String unitTypeName;
	public int hpMax, power, powerBaseModifier, powerRange, armorNormal, armorPierce;
	public float powerRangePowerDrop, powerRangePenaltyPercent = 0.5f;
	public int rangeAttack = 1, rangeWalk, sight = 2, maxActionCount = 1, carryCapacity;
	public int dodgeClose, dodgeCounter, dodgeRanged;
	public float bonusHealing, costTurn;
	public int bonusMendingWhenConstructing;
	public int unitSizeRow = 1, unitSizeCol = 1;
	public boolean isFactory, isTechnology, isNeedMapGrant, canBeCarried, canOccupyBuilding, isOccupiable, isSpy;
	public boolean isFlying, attackHitsFlyers, attackHitsPierceArmor, attackHitsArmor = true, carriedDamagable;
	public boolean deathTouch, deathTouchKillsMe, isTransportWater;
	/** Hp healed or mended per action (0 = can't). */
	public int healPower, mendPower;
	/** Effect definition ids of the weapon slots WP1, WP2, HEAL (-1), MEND (-2), SPELLCAST (-3); 0 = none. */
	public int effectWP1, effectWP2, effectHeal, effectMend, effectSpell;
	public Unit.EUnitArmyType armyType = EUnitArmyType.ARMY;
	/** Unit types this one may attack (null = any). */
	public int[] validTargets;
	/** Unit types this one may carry (null = any that can be carried). */
	public int[] carriableTypes;
	public int[] builders, grantorShopItems, haveBonusAgainst, revokerTechs;
	public float[] haveBonusValueAgainst;
	public ArrayList<Integer> requires;
	public int upgradeAncestor;
	public Bonus[] trnBonuslist;
	public ArrayList<TerrainAffinity> terrainAffinities;
	/** Effects (names) every unit of the type starts with, e.g. its aura. */
	public String[] trnEffectsBornWith;

	// ---------------- state (saved) ----------------
	public int id, row = -1, column = -1, playerIndex, hp, cosmeticID;
	public String playerGlobalID, name;
	public int remainingMovement, remainingActionCount;
	public boolean isUnderConstruction, isSetDisabled, revokeOnNextTurn;
	public ParamToBuild currentlyBuilding, currentlyBuildingNextProduct;
	public ArrayList<Unit> carriedUnits;
	public ArrayList<EffectAffect> weaponEffectAffects;
	public ArrayList<ESpecUnitAction> specUnitActions;
	public EUnitStance stance = EUnitStance.NORMAL;
	public WorldMap.TileLocation wayPoint;
	public String debugProduction;
	public WorldMap.TileLocation debugProductionTargetLocation;

	// ---------------- rebuilt after loading ----------------
	public transient WorldMap map;
	transient Player player;
	public transient Unit carriedBy;
	/** The Ui.UiUnit showing this unit. */
	public transient Object uiReference;
	transient TaskManager taskManager;
	transient AiCallCarrier aiCallCarrier;

	/** Fields a unit keeps when its definition is copied again from the sample. */
	private static final HashSet<String> STATE = new HashSet<>(Arrays.asList("id", "row", "column", "playerIndex", "hp", "cosmeticID",
			"playerGlobalID", "name", "remainingMovement", "remainingActionCount", "isUnderConstruction", "isSetDisabled", "revokeOnNextTurn",
			"currentlyBuilding", "currentlyBuildingNextProduct", "carriedUnits", "weaponEffectAffects", "specUnitActions", "stance", "wayPoint",
			"debugProduction", "debugProductionTargetLocation"));

	public Unit() {
	}

	/** A new unit of the type (a copy of its sample) owned by player on map, full hp, ready next turn. */
	public static Unit newFromSample(int type, Player player, WorldMap map) {
		Unit s = UnitSamples.getSample(type);
		if (s == null) throw new RuntimeException("Unit type has no sample: " + type);
		Unit u = new Unit();
		u.type = type;
		s.copyDefinitionTo(u);
		u.specUnitActions = s.specUnitActions == null ? null : new ArrayList<>(s.specUnitActions);
		u.id = ++lastUnitID;
		u.map = map;
		if (player != null) u.setPlayer(player);
		if (Game.units != null) Game.units.initUnitProperties(u);
		u.hp = u.hpMax;
		u.remainingMovement = u.rangeWalk;
		u.remainingActionCount = u.maxActionCount;
		if (u.trnEffectsBornWith != null)
			for (String n : u.trnEffectsBornWith) {
				int effect = Const.translateEffectDefIDString(n);
				if (effect > -1) EffectManager.applyEffect(u, effect, null, 4, true, new PropChgModifiers(1f));
			}
		return u;
	}

	private void copyDefinitionTo(Unit u) {
		try {
			for (Field f : Unit.class.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || STATE.contains(f.getName())) continue;
				f.set(u, f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------- init ----------------

	/** Links a unit (and what it carries) to the map after loading or creation. */
	public void initUnit(WorldMap map) {
		this.map = map;
		if (id > lastUnitID) lastUnitID = id;
		for (Unit c : getCarriedUnitsForReading()) {
			c.carriedBy = this;
			c.initUnit(map);
		}
	}

	/**
	 * Copies the definition again from the sample (fromSample), re-applies the running effects'
	 * property changes, refills hp/movement/actions (refill) and lets the game's Units finish.
	 */
	public void initUnitProperties(boolean fromSample, boolean refill) {
		Unit s = UnitSamples.getSample(type);
		if (fromSample && s != null && s != this) {
			s.copyDefinitionTo(this);
			if (weaponEffectAffects != null)
				for (EffectAffect a : weaponEffectAffects) EffectManager.applyPropertyChange(this, a, 1);
		}
		if (refill) {
			hp = hpMax;
			remainingMovement = getMovementRange();
			remainingActionCount = maxActionCount;
		}
		Game.units.initUnitProperties(this);
	}

	/** Last step of the property setup (called by Units.initUnitProperties). */
	public void initFinalize() {
		FileHandling.FileIdentificationUnit fid = FileHandling.fileIdentificationsUnit == null ? null : FileHandling.getFileDataOfUnit(type);
		if (fid != null) {
			if (specUnitActions == null && fid.specUnitActions != null) specUnitActions = new ArrayList<>(fid.specUnitActions);
			isTechnology |= fid.isTechnology;
			isFactory |= fid.isFactory;
			if (costTurn == 0) costTurn = fid.costTurn;
			if (unitTypeName == null) unitTypeName = fid.idString;
		}
		if (terrainAffinities != null)
			for (TerrainAffinity a : terrainAffinities)
				if (a.trnTerrainType != null && a.terrainTypeID == 0) a.terrainTypeID = Const.translateTerrainTypeIDString(a.trnTerrainType);
		if (hp > hpMax) hp = hpMax;
	}

	// ---------------- identity, owner, texts ----------------
	public int getId() { return id; }

	public Player getPlayer() { return player; }

	public int getPlayerIndex() { return player != null ? player.playerIndex : playerIndex; }

	public void setPlayer(Player p) {
		player = p;
		playerIndex = p.playerIndex;
		playerGlobalID = p.globalID;
	}

	public Game getGame() { return map == null ? null : map.game; }

	/** The map's UI connection (null off screen). */
	public IMapUiConnector ui() { return map == null ? null : map.mapUiConnector; }

	public int getRace() { return player == null ? -1 : player.raceOfPlayer; }

	public TaskManager getTaskManager() {
		if (taskManager == null) taskManager = new TaskManager();
		return taskManager;
	}

	/** The display name: a given name, else the unit type's text. */
	public String name() {
		if (!ZTSPacket.isStrEmpty(name)) return name;
		String n = FileHandling.fileIdentificationsUnit == null ? "" : FileHandling.getUnitNiceName(type);
		return ZTSPacket.isStrEmpty(n) ? (unitTypeName != null ? unitTypeName : "unit" + type) : n;
	}

	public String logMe() {
		return "[" + type + ":" + unitTypeName + " id:" + id + " p:" + playerIndex + " " + row + "," + column + " hp:" + hp + "]";
	}

	public static String logMeSafe(Unit u) { return u == null ? "null" : u.logMe(); }

	public static String logMeSafe(int type) {
		Unit s = UnitSamples.getSample(type);
		return s == null ? "type?" + type : s.logMe();
	}

	public static int translateUnit(String name) {
		return name == null ? -1 : FileHandling.translateUnitTypeNameToId(name.trim());
	}

	public static ArrayList<Integer> getAllUnitTypes() {
		ArrayList<Integer> l = new ArrayList<>();
		if (FileHandling.fileIdentificationsUnit != null) l.addAll(FileHandling.fileIdentificationsUnit.keySet());
		java.util.Collections.sort(l);
		return l;
	}

	/** Text id of a unit type's description. */
	public static String getDescriptiveTextFormat(String unitTypeName) { return unitTypeName + "_desc"; }

	/** Unit type names that have no description text. */
	public static ArrayList<String> getNonDescriptiveTextedOnes() {
		ArrayList<String> l = new ArrayList<>();
		for (int t : getAllUnitTypes()) {
			String n = FileHandling.translateUnitTypeIDToName(t);
			if (Tools.getTextID(getDescriptiveTextFormat(n)) <= 0) l.add(n);
		}
		return l;
	}

	public static int getRandomFromList(int[] list) { return ZTSRandomize.arrayGetRandom(list); }

	// ---------------- kinds ----------------
	public boolean hasSpecUnitAction(ESpecUnitAction spec, ESpecUnitAction... orSpecs) {
		if (specUnitActions == null) return false;
		if (specUnitActions.contains(spec)) return true;
		if (orSpecs != null) for (ESpecUnitAction s : orSpecs) if (specUnitActions.contains(s)) return true;
		return false;
	}

	public static boolean hasSpecUnitAction(int type, ESpecUnitAction... specs) {
		Unit s = UnitSamples.getSample(type);
		ArrayList<ESpecUnitAction> l = s != null && s.specUnitActions != null ? s.specUnitActions
				: FileHandling.fileIdentificationsUnit != null ? FileHandling.getFileDataSpecActions(type) : null;
		if (l != null) for (ESpecUnitAction e : specs) if (l.contains(e)) return true;
		return false;
	}

	public void addSpecUnitActions(ESpecUnitAction[] specs) {
		if (specUnitActions == null) specUnitActions = new ArrayList<>();
		for (ESpecUnitAction s : specs) if (!specUnitActions.contains(s)) specUnitActions.add(s);
	}

	public boolean isTC() { return hasSpecUnitAction(ESpecUnitAction.IS_TC); }

	public boolean isFactory() { return isFactory || isTC(); }

	public static boolean isFactory(int type) { return FileHandling.isFactory(type); }

	public static boolean isTechnology(int type) { return FileHandling.isTechnology(type); }

	public boolean isFactoryBuildingNoTC() { return isFactory() && !isTC() && isStationary(); }

	public boolean isLazyFactory() { return isFactory() && !isUnderConstruction && !isProducingCurrently() && isAlive(); }

	public boolean isStationary() { return rangeWalk <= 0; }

	public boolean isOccupiable() { return isOccupiable; }

	public boolean isStealthUnit() {
		return hasSpecUnitAction(ESpecUnitAction.STEALTH_FORCES_STEP_ON, ESpecUnitAction.STEALTH_FORCES_STEP_BLOCKED, ESpecUnitAction.STEALTH_EXPLODES_ON_STEP);
	}

	/** Other units may step onto it (mines, fords). */
	public boolean isSteppable() { return hasSpecUnitAction(ESpecUnitAction.STEALTH_FORCES_STEP_ON, ESpecUnitAction.STEALTH_EXPLODES_ON_STEP); }

	public boolean isBridgeLike() { return hasSpecUnitAction(ESpecUnitAction.TRANSPORTING_VEIN); }

	public boolean isBridgeLikeUnitType() { return hasSpecUnitAction(type, ESpecUnitAction.TRANSPORTING_VEIN); }

	public boolean isInattackable() { return hasSpecUnitAction(ESpecUnitAction.IS_INATTACKABLE); }

	public boolean isCarriedDamagable() { return carriedDamagable; }

	public boolean isTransportWater() { return isTransportWater; }

	public boolean isSingleTiled() { return unitSizeRow <= 1 && unitSizeCol <= 1; }

	/** Has a second kind of action (building or a spell) that a repeat tap or the next-highlight button switches to. */
	public boolean isMultipleActionUnit() { return canBuild() || effectSpell > 0; }

	public boolean isPassiveUnitForAiTargeting() { return !canAttack() && !isFactory() && !canCarry(); }

	public boolean isDeathTouch() { return deathTouch; }

	public boolean isKillingMeDeathTouch() { return deathTouchKillsMe; }

	public boolean canFly() { return isFlying; }

	public boolean isAttackHitsPArmor() { return attackHitsPierceArmor; }

	public boolean isAttackHitsArmor() { return attackHitsArmor; }

	public boolean isAttackHitsFlyers() { return attackHitsFlyers; }

	public boolean isAttackRanged() { return rangeAttack > 1; }

	/** A sample used only as the property change of an effect, not a real unit. */
	public boolean isEffectAffect() {
		for (int i = 0; i < Const.effectDefs.size(); i++) {
			Const.EffectDef d = Const.effectDefs.valueAt(i);
			if (d.propertyChangerUnitID == type || d.propertyChangerUnitIDForCaster == type) return true;
		}
		return false;
	}

	/** A technology whose research changes unit properties. */
	public boolean isPropChanger() { return isTechnology && isEffectAffect(); }

	public static boolean isInCategoryShallow(int unitType, String categoryName) {
		int cat = CategoryHandler.getCat(categoryName);
		if (cat == -1 || CategoryHandler.categoryAsses == null) return false;
		CategoryHandler.CategoryAss a = CategoryHandler.categoryAsses.get(cat);
		return a != null && a.units != null && a.units.contains(unitType);
	}

	/** Technologies of the category AGE_TECHNOLOGY (advance to the next age). */
	public static boolean isAgeTechnology(int type) { return isInCategoryShallow(type, "AGE_TECHNOLOGY"); }

	/** Technologies of the category LEVELUP_TECHNOLOGY (may run in several factories at once). */
	public static boolean isLevelUpTechnology(int type) { return isInCategoryShallow(type, "LEVELUP_TECHNOLOGY"); }

	public static boolean isRaceAssigned(int type, int race) { return FileHandling.isRaceInUnitOrRaceless(type, race); }

	// ---------------- requirements, upgrades, shop ----------------
	public boolean hasRequires(int tech) { return requires != null && requires.contains(tech); }

	public boolean hasRevokerTech(int tech) { return revokerTechs != null && ZTSPacket.arrayFind(revokerTechs, tech) > -1; }

	/** tech is a requirement of this type; with onlyTech it must also be a technology. */
	public boolean isRequirementTechOnly(int tech, boolean onlyTech) { return hasRequires(tech) && (!onlyTech || isTechnology(tech)); }

	public boolean isRevokerTechOnly(int tech, boolean onlyTech) { return hasRevokerTech(tech) && (!onlyTech || isTechnology(tech)); }

	private ArrayList<UnitUpgradeDef> upgradeDefs() { return UnitRelations.upgradeDefs.get(type); }

	/** The upgrade this type takes part in (for a tech: the one it grants). */
	public UnitUpgradeDef getUnitUpgradeDef() {
		ArrayList<UnitUpgradeDef> l = upgradeDefs();
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	public UnitUpgradeDef getUpgradeFirst() { return getUnitUpgradeDef(); }

	public boolean hasExactlyOneUpgraderCacheItem() { return upgradeDefs() != null && upgradeDefs().size() == 1; }

	public boolean isTechUnitUpgradeTech() {
		if (!isTechnology || upgradeDefs() == null) return false;
		for (UnitUpgradeDef d : upgradeDefs()) if (d.getGrantorTech().contains(type)) return true;
		return false;
	}

	public static boolean isTechUnitUpgradeTechForThisUnit(int tech, int unitType) {
		ArrayList<UnitUpgradeDef> l = UnitRelations.upgradeDefs.get(unitType);
		if (l != null) for (UnitUpgradeDef d : l) if (d.grantedUnitType == unitType && d.getGrantorTech().contains(tech)) return true;
		return false;
	}

	public static boolean needShopItemToBuild(int type) {
		Unit s = UnitSamples.getSample(type);
		return s != null && s.grantorShopItems != null && s.grantorShopItems.length > 0;
	}

	public static boolean hasShopItemToBuild(int type, AccountDataHandler adh) {
		Unit s = UnitSamples.getSample(type);
		if (s == null || s.grantorShopItems == null || s.grantorShopItems.length == 0) return true;
		for (int item : s.grantorShopItems) if (adh != null && adh.hasShopItem(item)) return true;
		return false;
	}

	public static boolean isDefaultUnitNonShopUnit(int type) { return !needShopItemToBuild(type); }

	/** null when the type may be listed for building; else the reason. */
	public String isListableToBuild(AccountDataHandler adh, MapIdent ident, int unitType) {
		if (UnitSamples.getSample(unitType) == null) return "unknown unit type";
		if (ident != null && !ident.hasGrantToBuildable(unitType)) return "no map grant";
		if (getPlayer() != null && !isRaceAssigned(unitType, getRace())) return "other race";
		// a tech is researched once; a type whose revoking (upgrade) tech the player owns is replaced
		if (getPlayer() != null && isTechnology(unitType) && getPlayer().hasTech(unitType)) return "tech known";
		int[] revokers = UnitSamples.getSample(unitType).revokerTechs;
		if (getPlayer() != null && revokers != null) for (int t : revokers) if (getPlayer().hasTech(t)) return "revoked";
		return null;
	}

	public boolean isUnitTypeBuildableInThisFactory(int unitType) {
		ArrayList<Integer> l = LoadBuilders.getBuildablesThisUnitTypeCanBuild(type);
		return l != null && l.contains(unitType);
	}

	/** A unit built here must find a tile it can stand on next to the factory. */
	public boolean isFactoryCanBuildUnitTypeSurroundingTerrainCheck(int unitType, Object unused) {
		Unit s = UnitSamples.getSample(unitType);
		if (s == null) return false;
		if (s.isTechnology || map == null) return true;
		for (int r = getSafeRow() - unitSizeRow; r <= getSafeRow() + 1; r++)
			for (int c = getSafeCol() - 1; c <= getSafeCol() + unitSizeCol; c++)
				if (map.isTileInMap(r, c) && s.canStepTileSafe(map.getTileTerrain()[r][c])) return true;
		return false;
	}

	/** What this factory can produce now: its buildables minus known and running techs. */
	public ArrayList<Integer> getProducableUnitTypesFilteredByRunningTechsAndEasterEggs() {
		ArrayList<Integer> ret = new ArrayList<>();
		ArrayList<Integer> l = LoadBuilders.getBuildablesThisUnitTypeCanBuild(type);
		if (l == null) return ret;
		for (int t : l) {
			Unit s = UnitSamples.getSample(t);
			if (s == null || !isRaceAssigned(t, getRace())) continue;
			if (s.isTechnology && (player.hasTech(t) || player.findBuildingThatIsBuildingThis(t) != null)) continue;
			ArrayList<Integer> missing = player.hasTechToBuild(t, true, false);
			if (missing == null || missing.isEmpty()) ret.add(t);
		}
		return ret;
	}

	/**
	 * The type a production of sample becomes for player: the latest upgrade whose techs the player
	 * has, then a weighted "instead of" replacement of the scope (EOvr.ALL does both).
	 */
	public static int getProductionOverride(Unit sample, Object unused, Player player, UnitRelations.ERndProdScope scope, EOvr ovr) {
		int t = sample.type;
		for (int guard = 0; guard < 50; guard++) {
			int succ = UnitRelations.getSuccessorForUnitType(t);
			if (succ <= 0) break;
			boolean has = true;
			for (UnitUpgradeDef d : UnitRelations.upgradeDefs.get(t))
				if (d.revokedUnitType == t) for (int tech : d.getGrantorTech()) has &= player != null && player.hasTech(tech);
			if (!has) break;
			t = succ;
		}
		ArrayList<UnitRelations.InsteadOfUnit> l = UnitRelations.unitsInsteadOf.get(t);
		if (l != null) {
			int sum = 0;
			for (UnitRelations.InsteadOfUnit i : l) if (i.isInScope(scope)) sum += i.weight;
			if (sum > 0) {
				int roll = RND.nextInt(sum);
				for (UnitRelations.InsteadOfUnit i : l)
					if (i.isInScope(scope) && (roll -= i.weight) < 0) return i.unitTypeTo;
			}
		}
		return t;
	}

	// ---------------- hp, actions, movement ----------------
	public boolean isAlive() { return hp > 0; }

	public void killMe() { hp = 0; }

	public void applyHp(float newHp) { hp = Math.max(0, Math.min(hpMax, Math.round(newHp))); }

	public int getHpPercentStatus() { return hpMax <= 0 ? 100 : hp * 100 / hpMax; }

	public boolean isUnitFatallyInjured() { return hp * 4 <= hpMax; }

	public float getUnitValue() {
		float v = (power + armorNormal + armorPierce + rangeAttack) * (hpMax <= 0 ? 1f : (float) hp / hpMax) + costTurn;
		return Math.min(v, Game.units.getMaxUnitValue());
	}

	public float getPowerRangePenaltyPercent() { return powerRangePenaltyPercent; }

	public int getMovementRange() { return rangeWalk; }

	public int getRemainingMovement() { return remainingMovement; }

	/** Movement left; with forCarrier a carried unit answers for its carrier. */
	public int getRemainingMovement(boolean forCarrier) { return forCarrier && carriedBy != null ? carriedBy.remainingMovement : remainingMovement; }

	public void setRemainingMovement(int movement, boolean alsoCarried) {
		remainingMovement = movement;
		if (alsoCarried) for (Unit c : getCarriedUnitsForReading()) c.remainingMovement = Math.min(c.remainingMovement, movement);
		if (getGame() != null) EventHandler.eventUnitRemainMovementChanged(getGame(), this);
	}

	public int getRemainingActionCount() { return remainingActionCount; }

	public boolean isRemainingAction() { return remainingActionCount > 0 && !isUnderConstruction && !isSetDisabled; }

	public boolean hasRemainingAction() { return isRemainingAction(); }

	/** Uses one action; with all, every action and the movement too. */
	public void remainingActionConsume(boolean all) {
		remainingActionCount = all ? 0 : Math.max(0, remainingActionCount - 1);
		if (all || (remainingActionCount == 0 && maxActionCount <= 1)) remainingMovement = 0;
		if (ui() != null) ui().updateUiUnitRemainingToDo(this);
		// the map's triggers on "no action / no movement remained"
		if (getGame() != null) {
			EventHandler.eventUnitRemainActionChanged(getGame(), this);
			EventHandler.eventUnitRemainMovementChanged(getGame(), this);
		}
	}

	public boolean hasRemainingToDo() { return isAlive() && (isRemainingAction() || remainingMovement > 0); }

	public boolean hasRemainingToDoForUnusedUnits() { return hasRemainingToDo() && !isFactoryBuildingNoTC(); }

	public boolean isStance(EUnitStance s) { return stance == s; }

	public void stanceToNormal() { stance = EUnitStance.NORMAL; }

	public void revokeUnitOnNextTurn() { revokeOnNextTurn = true; }

	public void setWayPoint(WorldMap.TileLocation tl) {
		wayPoint = tl;
		stance = tl == null ? EUnitStance.NORMAL : EUnitStance.WAYPOINT_GO;
		if (uiReference != null && ui() != null) ui().refreshUnitUi(this);
	}

	/** The move toward the waypoint (null when there is none or nothing to do). */
	public BasicTaskToPost goToWayPoint(boolean allowCarry) {
		if (wayPoint == null || remainingMovement <= 0) return null;
		if (wayPoint.row == getSafeRow() && wayPoint.column == getSafeCol()) {
			setWayPoint(null);
			return null;
		}
		return getTaskManager().evaluateGetCloserToBeInRange(wayPoint.row, wayPoint.column, allowCarry, TaskManager.EGetCloser.FOR_WAYPOINT, this);
	}

	// ---------------- position ----------------
	public void setRowColumn(int row, int column) {
		this.row = row;
		this.column = column;
	}

	/** Row on the map; a carried unit is where its carrier is. */
	public int getSafeRow() { return carriedBy != null ? carriedBy.getSafeRow() : row; }

	public int getSafeCol() { return carriedBy != null ? carriedBy.getSafeCol() : column; }

	/** Like getSafeRow, but -1 for a unit not (yet) on the map. */
	public int getSafeRowLATER() { return map == null ? -1 : getSafeRow(); }

	public int getSafeColLATER() { return map == null ? -1 : getSafeCol(); }

	public WorldMap.TileLocation getSafeLocation() { return new WorldMap.TileLocation(getSafeRow(), getSafeCol()); }

	/** The building this unit is in (its outermost carrier), or the unit itself. */
	public Unit getMegaBuildingIAmIn() {
		Unit c = getBiggestCarrier();
		return c != null ? c : this;
	}

	/** The tiles covered: the anchor is the bottom-left tile, the unit spreads up and right. */
	public ArrayList<WorldMap.TileLocation> getUnitTiles() {
		ArrayList<WorldMap.TileLocation> l = new ArrayList<>();
		for (int r = 0; r < Math.max(1, unitSizeRow); r++)
			for (int c = 0; c < Math.max(1, unitSizeCol); c++) l.add(new WorldMap.TileLocation(getSafeRow() - r, getSafeCol() + c));
		return l;
	}

	public WorldMap.TileLocation getTileClosestUnitTileHandleMegaBuilding(int row, int col) {
		Unit u = getMegaBuildingIAmIn();
		WorldMap.TileLocation best = null;
		int bd = Integer.MAX_VALUE;
		for (WorldMap.TileLocation tl : u.getUnitTiles()) {
			int d = WorldMap.getTileDistance(tl.row, tl.column, row, col);
			if (d < bd) {
				bd = d;
				best = tl;
			}
		}
		return best;
	}

	public boolean isInArea(int row1, int col1, int row2, int col2) {
		int r = getSafeRow(), c = getSafeCol();
		return r >= Math.min(row1, row2) && r <= Math.max(row1, row2) && c >= Math.min(col1, col2) && c <= Math.max(col1, col2);
	}

	/** A target is blocked when a terrain entity that can't be stepped on stands on the line between. */
	public static boolean isTargetingBlocked(WorldMap map, WorldMap.TileLocation from, WorldMap.TileLocation to) {
		int n = Math.max(Math.abs(to.row - from.row), Math.abs(to.column - from.column));
		for (int i = 1; i < n; i++) {
			int r = from.row + Math.round((to.row - from.row) * (float) i / n), c = from.column + Math.round((to.column - from.column) * (float) i / n);
			Unit u = map.getTileUnit(r, c);
			if (u != null && u.hasSpecUnitAction(ESpecUnitAction.IS_TERRAIN_ENTITY) && !u.isSteppable()) return true;
		}
		return false;
	}

	// ---------------- terrain ----------------
	public ArrayList<TerrainAffinity> terrainAffGet() { return terrainAffinities; }

	/** The affinity for a terrain type, directly or through a terrain group; null = can't enter. */
	public TerrainAffinity getTerrainAffinity(int terrainTypeID) {
		if (terrainAffinities == null) return null;
		for (TerrainAffinity a : terrainAffinities) {
			if (a.terrainTypeID == terrainTypeID) return a;
			Const.TerrainType g = Const.terrainTypes.get(a.terrainTypeID);
			if (g != null && g.groupedTerrainTypes != null && ZTSPacket.arrayFind(g.groupedTerrainTypes, terrainTypeID) > -1) return a;
		}
		return null;
	}

	public boolean canStepTileSafe(WorldMap.Tile tile) {
		if (terrainAffinities == null) return tile != null && !tile.isWater() || isFlying;
		return tile != null && tile.hasTerrainTypeID() && getTerrainAffinity(tile.terrainTypeID) != null;
	}

	public boolean canStepOnTileTerrainCheck(WorldMap.TileLocation tl) {
		return map != null && map.isTileInMap(tl.row, tl.column) && canStepTileSafe(map.getTileTerrain()[tl.row][tl.column]);
	}

	/**
	 * The unit may stand on the tile: terrain allows it and the tile is free, its own, or holds a
	 * unit it may step onto (withSteppables: a steppable one, or one that takes it in, a carrier
	 * on any terrain or a building to occupy, as a move a player chose ends) or an ally that
	 * carries it (withCarriers).
	 */
	public boolean canStepOnTileReally(WorldMap map, int row, int col, boolean withSteppables, boolean withCarriers) {
		if (!map.isTileInMap(row, col)) return false;
		Unit u = map.getTileUnits()[row][col];
		if (u != null && u != this && (withSteppables || withCarriers) && u.canCarryMe(this, true, true) != null) return true;
		if (!canStepTileSafe(map.getTileTerrain()[row][col])) return false;
		if (u == null || u == this) return true;
		return withSteppables && (u.isSteppable() || map.isOccupiableBy(u, this));
	}

	public boolean canMove() { return getMovementRange() > 0 && !isUnderConstruction && !isSetDisabled; }

	/** Reachable this turn per map.highlightForUnit (2 and 3 are reachable). */
	public boolean canMoveToTile(WorldMap map, int row, int col, int[][] highlight, boolean knownOnly) {
		if (!map.isTileInMap(row, col)) return false;
		if (highlight == null) highlight = map.highlightForUnit(this, 0, false, knownOnly);
		return highlight[row][col] == 2 || highlight[row][col] == 3;
	}

	public boolean canMoveToTile(WorldMap map, Unit target, Object unused, boolean knownOnly) {
		return canMoveToTile(map, target.getSafeRow(), target.getSafeCol(), null, knownOnly);
	}

	public boolean canMoveSomeWhere(WorldMap map, Object unused, boolean knownOnly) {
		if (!canMove() || remainingMovement <= 0) return false;
		int[][] h = map.highlightForUnit(this, 0, false, knownOnly);
		for (int r = 0; r < h.length; r++)
			for (int c = 0; c < h[r].length; c++)
				if ((h[r][c] == 2 || h[r][c] == 3) && !(r == getSafeRow() && c == getSafeCol())) return true;
		return false;
	}

	public boolean canThisGoTruMe(Unit u) { return u.getPlayer() == getPlayer() || getPlayer().isAlly(u.getPlayer()) || isSteppable(); }

	public WorldMap.TileLocation findSteppablePlaceAroundMe(Unit u, boolean withCarriers) {
		for (int d = 1; d <= 3; d++)
			for (int r = getSafeRow() - d; r <= getSafeRow() + d; r++)
				for (int c = getSafeCol() - d; c <= getSafeCol() + d; c++)
					if (u.canStepOnTileReally(map, r, c, false, withCarriers)) return new WorldMap.TileLocation(r, c);
		return null;
	}

	/** A free tile around this unit (up to 3 rings if far) that u can step on; with u null any free tile. */
	public WorldMap.TileLocation findBuildablePlaceAroundMe(Unit u, boolean far) {
		int max = far ? 3 : 1;
		for (int d = 1; d <= max; d++)
			for (int r = getSafeRow() - d; r <= getSafeRow() + d; r++)
				for (int c = getSafeCol() - d; c <= getSafeCol() + d; c++)
					if (u == null ? map.isTileInMap(r, c) && map.getTileUnits()[r][c] == null : map.isTileSteppableByBuildable(r, c, u.type))
						return new WorldMap.TileLocation(r, c);
		return null;
	}

	// ---------------- combat ----------------
	public boolean canAttack() { return power > 0 && maxActionCount > 0 && !isUnderConstruction; }

	public boolean isValidTarget(int targetType) { return validTargets == null || ZTSPacket.arrayFind(validTargets, targetType) > -1; }

	public boolean canCounterAttack(Unit attacker) {
		return canAttack() && !hasSpecUnitAction(ESpecUnitAction.CAN_NOT_COUNTERATTACK) && isValidTarget(attacker.type)
				&& WorldMap.getUnitDistance(this, attacker) <= Math.max(1, rangeAttack);
	}

	/** Range check only: to is within the attack range (plus extra) from from. */
	public boolean canShootFromToRangeCheck(Unit target, int fromRow, int fromCol, int toRow, int toCol, int extraRange) {
		int d = target != null ? WorldMap.getTileDistance(target, fromRow, fromCol) : WorldMap.getTileDistance(fromRow, fromCol, toRow, toCol);
		return d >= 1 && d <= Math.max(1, rangeAttack) + extraRange;
	}

	public boolean canShootToTile(WorldMap map, int row, int col, int extraRange) {
		if (!canAttack() || !map.isTileInMap(row, col)) return false;
		Unit t = map.getTileUnits()[row][col];
		if (t == null || t == this || !t.isAlive() || t.isInattackable() && !t.isCarryingCurrently()) return false;
		if (getPlayer().isAlly(t.getPlayer()) || !isValidTarget(t.type)) return false;
		return canShootFromToRangeCheck(t, getSafeRow(), getSafeCol(), row, col, extraRange);
	}

	public boolean canShootToTile(WorldMap map, Unit target) { return canShootToTile(map, target.getSafeRow(), target.getSafeCol(), 0); }

	/**
	 * Whether the tile can be hit: a unit not allied with this one is on it, within range plus extra
	 * unless noRangeCheck; with convert the spell range counts instead of the attack range.
	 */
	public boolean canShootOrConvertToTile(WorldMap map, int row, int col, int extraRange, boolean areaDamage, boolean convert, boolean noRangeCheck) {
		if (!map.isTileInMap(row, col)) return false;
		Unit t = map.getTileUnits()[row][col];
		if (t == null || t == this || getPlayer().isAlly(t.getPlayer())) return false;
		if (noRangeCheck) return true;
		int range = convert ? getCastRangePLAIN(null) : Math.max(1, rangeAttack);
		return WorldMap.getTileDistance(this, row, col) <= range + extraRange;
	}

	public static boolean isDodgeProbabilitySuccess(Unit attacker, Unit victim, int dodgePercent) { return RND.nextInt(100) >= dodgePercent; }

	public BonusValues getBonusAgainst(int targetType) {
		BonusValues b = null;
		if (haveBonusAgainst != null) {
			int i = ZTSPacket.arrayFind(haveBonusAgainst, targetType);
			if (i > -1) (b = new BonusValues()).bonusPercent = haveBonusValueAgainst[i];
		}
		if (trnBonuslist != null)
			for (Bonus bo : trnBonuslist)
				if (bo != null && ZTSPacket.arrayFind(bo.getUnitTypes(unitTypeName), targetType) > -1) {
					if (b == null) b = new BonusValues();
					b.bonusPercent += bo.modifier;
					b.bonusValue += bo.modifierValue;
				}
		return b;
	}

	public boolean isHaveBonusAgainst(int targetType) { return getBonusAgainst(targetType) != null; }

	public Bonus[] trnBonuslistGet() { return trnBonuslist; }

	// ---------------- heal, mend, spells ----------------
	public int getWeaponEffectID(int slot) {
		switch (slot) {
			case 1: return effectWP1;
			case 2: return effectWP2;
			case -1: return effectHeal;
			case -2: return effectMend;
			case -3: return effectSpell;
		}
		return 0;
	}

	public boolean canHeal() { return (healPower > 0 || effectHeal > 0) && !isUnderConstruction; }

	public boolean canMend() { return (mendPower > 0 || effectMend > 0) && !isUnderConstruction; }

	public boolean canBeHealed(Unit healer) {
		return isAlive() && hp < hpMax && !isStationary() && !isTechnology && (healer.getPlayer() == getPlayer() || healer.getPlayer().isAlly(getPlayer()));
	}

	public boolean canBeMended(Unit mender) {
		return isAlive() && (isUnderConstruction || hp < hpMax) && isStationary() && (mender.getPlayer() == getPlayer() || mender.getPlayer().isAlly(getPlayer()));
	}

	public boolean canHealToTile(WorldMap map, int row, int col) {
		if (!canHeal() || !map.isTileInMap(row, col)) return false;
		Unit t = map.getTileUnits()[row][col];
		Const.EffectDef d = Const.effectDefs.get(effectHeal);
		return t != null && t.canBeHealed(this) && WorldMap.getTileDistance(this, row, col) <= (d != null ? getCastRange(d) : 1);
	}

	public boolean canMendToTile(WorldMap map, Unit target) {
		return canMend() && target != null && target.canBeMended(this) && WorldMap.getUnitDistance(this, target) <= 1;
	}

	public int getCastRange(Const.EffectDef def) { return Math.max(1, def.castRange); }

	/** Cast range of the spell slot; 0 without a spell. */
	public int getCastRangePLAIN(Object unused) {
		Const.EffectDef d = Const.effectDefs.get(effectSpell);
		return d == null ? 0 : getCastRange(d);
	}

	public boolean canConvertToTile(WorldMap map, int row, int col, int extraRange) {
		Const.EffectDef d = Const.effectDefs.get(effectSpell);
		if (d == null || !map.isTileInMap(row, col)) return false;
		Unit t = map.getTileUnits()[row][col];
		return t != null && t != this && t.isAlive() && WorldMap.getTileDistance(this, row, col) <= getCastRange(d) + extraRange;
	}

	public boolean canBeConverted() { return isAlive() && !isTechnology && !hasSpecUnitAction(ESpecUnitAction.IS_INATTACKABLE, ESpecUnitAction.IS_TERRAIN_ENTITY); }

	/** The spell (effect id) to cast on target, or null. */
	public Integer getBestSpellOnUnit(Unit target, boolean checkRange, boolean killMode) {
		if (effectSpell <= 0 || Const.effectDefs.get(effectSpell) == null) return null;
		return EffectManager.canCastSelectedEffectToUnit(this, target) ? effectSpell : null;
	}

	public boolean canSummon(boolean ignoreAction) {
		Const.EffectDef d = Const.effectDefs.get(effectSpell);
		return d != null && (d.systemSpecialEffectID == 103 || d.systemSpecialEffectID == 117) && (ignoreAction || isRemainingAction());
	}

	public boolean hasAura() {
		if (weaponEffectAffects != null)
			for (EffectAffect a : weaponEffectAffects)
				if (a.getEffectDef() != null && a.getEffectDef().effectBehaviour == Const.EeffectBehaviours.AURA_EFFECT) return true;
		return false;
	}

	public ArrayList<EffectAffect> getWeaponEffectsListClone() {
		return weaponEffectAffects == null ? new ArrayList<EffectAffect>() : new ArrayList<>(weaponEffectAffects);
	}

	/** Changes the owner (with everything it carries) and tells the game. */
	public void applyConvert(Player newOwner, boolean silent, Unit converter) {
		Player former = getPlayer();
		setPlayer(newOwner);
		for (Unit c : getCarriedUnitsHierarchical()) c.setPlayer(newOwner);
		if (map != null) {
			EventHandler.eventUnitChangedOwner(getGame(), former, this, converter);
			if (!silent && ui() != null) ui().refreshUnitUi(this);
		}
	}

	/** A spy tries to steal a tech of this unit's player: one in two (one in four against defense). */
	public boolean applySteal(Unit spy, boolean always, Object unused) {
		ArrayList<Integer> techs = getPlayer().techsThatPlayerCanStealFromYou(spy.getPlayer(), null);
		if (techs == null || techs.isEmpty()) return false;
		int chance = Game.units.hasTechStealingDefense(getPlayer()) ? 25 : 50;
		if (!always && RND.nextInt(100) >= chance) return false;
		spy.getPlayer().addTech(techs.get(RND.nextInt(techs.size())));
		return true;
	}

	private Unit findAdjacentSpy(Player p, boolean stealer) {
		if (map == null || p == null) return null;
		for (WorldMap.TileLocation tl : getUnitTiles())
			for (int r = tl.row - 1; r <= tl.row + 1; r++)
				for (int c = tl.column - 1; c <= tl.column + 1; c++) {
					Unit u = map.getTileUnit(r, c);
					if (u != null && u != this && u.isSpy && u.getPlayer() == p && u.isAlive()
							&& (!stealer || Game.units.hasTechStealing(p) && u.isRemainingAction())) return u;
				}
		return null;
	}

	/** A spy of player p next to this unit. */
	public Unit hasSpyNearby(Player p) { return findAdjacentSpy(p, false); }

	/** A spy of p next to this unit that can steal a tech now. */
	public Unit hasSpyTechStealerNearby(Player p) { return findAdjacentSpy(p, true); }

	// ---------------- carrying ----------------
	public boolean canCarry() { return carryCapacity > 0 && !isUnderConstruction; }

	public boolean canCarryIfConstructionReady() { return carryCapacity > 0; }

	public boolean isCarryingCurrently() { return carriedUnits != null && !carriedUnits.isEmpty(); }

	public boolean isCarriedCurrently() { return carriedBy != null; }

	/** Not shown on the map itself: inside a carrier or building (temporary invisibility comes with it). */
	public boolean isUnitHiddenInBuildingOrTemporaryInvisible() { return isCarriedCurrently(); }

	public boolean isCarriedByThisCarrier(Unit carrier) {
		for (Unit c = carriedBy; c != null; c = c.carriedBy) if (c == carrier) return true;
		return false;
	}

	public boolean canCarriedUnitsMendFromMe() { return isFactory() && canCarry(); }

	public ArrayList<Unit> getCarriedUnits() {
		if (carriedUnits == null) carriedUnits = new ArrayList<>();
		return carriedUnits;
	}

	public ArrayList<Unit> getCarriedUnitsForReading() { return carriedUnits == null ? new ArrayList<Unit>() : carriedUnits; }

	public ArrayList<Unit> getCarriedUnitsClone() { return new ArrayList<>(getCarriedUnitsForReading()); }

	/** Everything carried, at any depth (a new list). */
	public ArrayList<Unit> getCarriedUnitsHierarchical() {
		ArrayList<Unit> l = new ArrayList<>();
		for (Unit c : getCarriedUnitsForReading()) {
			l.add(c);
			l.addAll(c.getCarriedUnitsHierarchical());
		}
		return l;
	}

	/** The outermost carrier, or null when not carried. */
	public Unit getBiggestCarrier() {
		Unit c = carriedBy;
		while (c != null && c.carriedBy != null) c = c.carriedBy;
		return c;
	}

	public Unit getCarrier(ECarrierType type) {
		for (Unit c = carriedBy; c != null; c = c.carriedBy)
			if (type == ECarrierType.WAYPOINTED_TRANSPORTER && c.wayPoint != null && !c.isFactory) return c;
		return null;
	}

	public Unit getFirstCarriedUnitToDamage() {
		for (Unit c : getCarriedUnitsForReading()) if (c.isAlive() && !c.isInattackable()) return c;
		return isCarryingCurrently() ? carriedUnits.get(0) : null;
	}

	/**
	 * The carrier that can take unit: this one, or (searchInside) one of the units it carries;
	 * checkSpace also requires a free place.
	 */
	public Unit canCarryMe(Unit unit, boolean searchInside, boolean checkSpace) {
		if (unit == this || unit == null) return null;
		if (canCarry() && unit.canBeCarried && (getPlayer() == unit.getPlayer() || getPlayer().isAlly(unit.getPlayer()))
				&& (carriableTypes == null || ZTSPacket.arrayFind(carriableTypes, unit.type) > -1)
				&& (!checkSpace || getCarriedUnitsForReading().size() < carryCapacity || getCarriedUnitsForReading().contains(unit)))
			return this;
		if (searchInside)
			for (Unit c : getCarriedUnitsForReading()) {
				Unit r = c.canCarryMe(unit, true, checkSpace);
				if (r != null) return r;
			}
		return null;
	}

	public void carryMe(Unit unit, boolean silent) {
		if (!getCarriedUnits().contains(unit)) carriedUnits.add(unit);
		unit.carriedBy = this;
		unit.setRowColumn(-1, -1);
		if (hasSpecUnitAction(ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) unit.remainingMovement = Math.max(0, unit.remainingMovement - 1);
		if (!silent && ui() != null) ui().updateUiUnitStatusIndicators(this, null, false);
	}

	public void carryMeNoMore(Unit unit, boolean silent) {
		if (carriedUnits != null) carriedUnits.remove(unit);
		unit.carriedBy = null;
		if (hasSpecUnitAction(ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) unit.remainingMovement = Math.max(0, unit.remainingMovement - 1);
		if (!silent && ui() != null) ui().updateUiUnitStatusIndicators(this, null, false);
	}

	public AiCallCarrier getAiCallCarrier() { return aiCallCarrier; }

	/** The AI asks for a carrier (kind) to meet at the rendezvous tile on the way to the target. */
	public void registerCallCarrier(int kind, int targetRow, int targetCol, int rendezvousRow, int rendezvousCol) {
		aiCallCarrier = new AiCallCarrier(kind, new WorldMap.TileLocation(targetRow, targetCol), new WorldMap.TileLocation(rendezvousRow, rendezvousCol));
	}

	public void unRegisterCallCarrier() { aiCallCarrier = null; }

	// ---------------- production ----------------
	public boolean isProducingCurrently() { return currentlyBuilding != null; }

	public boolean isCurrentlyBuilding() { return currentlyBuilding != null && !currentlyBuilding.isOnHold(); }

	/** A mobile builder: not a factory, with structures in the builders list (a factory produces instead). */
	public boolean canBuild() {
		ArrayList<Integer> l = isFactory() ? null : LoadBuilders.getBuildablesThisUnitTypeCanBuild(type);
		return l != null && !l.isEmpty() && !isUnderConstruction && isAlive();
	}

	/** Stops the production; with keepNext the queued product takes its place. */
	public void currentlyBuildingCancel(boolean keepNext) {
		currentlyBuilding = keepNext ? currentlyBuildingNextProduct : null;
		currentlyBuildingNextProduct = null;
		if (ui() != null) ui().updateUiUnitStatusIndicators(this, null, false);
	}

	/** One turn less for the running production (a speed-up item); false when nothing to shorten. */
	public boolean decreaseTurnsLeftOnBuild() {
		if (currentlyBuilding == null || currentlyBuilding.turnsLeft <= 1) return false;
		currentlyBuilding.turnsLeft -= 1;
		if (ui() != null) ui().updateUiUnitStatusIndicators(this, null, false);
		return true;
	}

	// ---------------- nested types ----------------

	/** A bonus of the unit JSON: percent (modifier) and flat (modifierValue) against a unit list. */
	public static class Bonus {
		public float modifier;
		public float modifierValue;
		public UnitList unitList;
		transient int[] unitTypes;

		int[] getUnitTypes(String owner) {
			if (unitTypes == null)
				unitTypes = unitList == null ? new int[0] : LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(unitList, "bonus", owner);
			return unitTypes == null ? (unitTypes = new int[0]) : unitTypes;
		}
	}

	public static class BonusValues {
		public float bonusPercent;
		public float bonusValue;
	}

	/** A list of unit types given by type names and categories (JSON). */
	public static class UnitList {
		public String[] categories;
		public String[] unitTypes;
	}

	/** An effect running on a unit (saved); effectCasterUnit is relinked after loading. */
	public static class EffectAffect {
		public int effectDefID;
		public int turnsLeft;
		/** Where it came from: 0 weapon, 1 cast, 2 aura, 3 terrain. */
		public int origin;
		public float multiplier = 1f;
		public Integer effectCasterUnitID;
		public transient Unit effectCasterUnit;

		public EffectAffect(int effectDefID, int turnsLeft, int origin, Unit caster, float multiplier) {
			this.effectDefID = effectDefID;
			this.turnsLeft = turnsLeft;
			this.origin = origin;
			this.effectCasterUnit = caster;
			this.effectCasterUnitID = caster == null ? null : caster.id;
			this.multiplier = multiplier;
		}

		public Const.EffectDef getEffectDef() { return Const.effectDefs.get(effectDefID); }

		public int getEffectDefID() { return effectDefID; }

		public String logAura() {
			Const.EffectDef d = getEffectDef();
			return "[aura " + effectDefID + (d != null ? ":" + d.effectNameString : "") + " left:" + turnsLeft + " caster:" + effectCasterUnitID + "]";
		}
	}

	/** Scales a property change of an effect (1 = as defined). */
	public static class PropChgModifiers {
		public float multiplier;

		public PropChgModifiers(float multiplier) { this.multiplier = multiplier; }
	}

	/** What the UI knows of a product picked for a factory (the product's sample). */
	public static class ParamToBuildClassInfoGrabber {
		public Unit unitSample;
		public Object uiUnitDefinition;

		public ParamToBuildClassInfoGrabber(Unit unitSample, Object uiUnitDefinition) {
			this.unitSample = unitSample;
			this.uiUnitDefinition = uiUnitDefinition;
		}
	}

	/** A production running (or queued) in a factory; saved with the factory. */
	public static class ParamToBuild {
		public int row, column;
		public Integer createUnitType;
		public float turnsLeft;
		public boolean onHold;
		public WorldMap.TileLocation targetLocation;
		public transient Unit unitBuilder;
		transient ParamToBuildClassInfoGrabber info;

		public ParamToBuild(int row, int column, Unit unitBuilder, WorldMap.TileLocation targetLocation, Integer createUnitType, boolean onHold,
				ParamToBuildClassInfoGrabber info) {
			this.row = row;
			this.column = column;
			this.unitBuilder = unitBuilder;
			this.targetLocation = targetLocation;
			this.createUnitType = createUnitType;
			this.onHold = onHold;
			this.info = info;
			Unit s = info != null && info.unitSample != null ? info.unitSample : UnitSamples.getSample(createUnitType);
			turnsLeft = s == null ? 1 : Math.max(1, s.costTurn);
		}

		public int getCreateUnitType() { return createUnitType == null ? -1 : createUnitType; }

		public int getTurnsLeftRounded() { return (int) Math.ceil(turnsLeft); }

		public boolean isOnHold() { return onHold; }
	}

	/** An upgrade line step: the grantor techs turn revokedUnitType into grantedUnitType. */
	public static class UnitUpgradeDef {
		public int revokedUnitType;
		public int grantedUnitType;
		ArrayList<Integer> grantorTechs;

		public UnitUpgradeDef(int revokedUnitType, int grantedUnitType, ArrayList<Integer> grantorTechs) {
			this.revokedUnitType = revokedUnitType;
			this.grantedUnitType = grantedUnitType;
			this.grantorTechs = grantorTechs == null ? new ArrayList<Integer>() : grantorTechs;
		}

		public ArrayList<Integer> getGrantorTech() { return grantorTechs; }
	}

	/** An AI unit's call for a carrier: where to meet it and where to go. */
	public static class AiCallCarrier {
		public int kind;
		public WorldMap.TileLocation target, tileRendezvous;
		Unit assignedCarrier;

		public AiCallCarrier(int kind, WorldMap.TileLocation target, WorldMap.TileLocation tileRendezvous) {
			this.kind = kind;
			this.target = target;
			this.tileRendezvous = tileRendezvous;
		}

		public Unit getAssignedCarrier() { return assignedCarrier; }

		public void setAssignedCarrier(Unit carrier) { assignedCarrier = carrier; }

		public WorldMap.TileLocation getTileRendezvous() { return tileRendezvous; }
	}

	public enum ECarrierType { WAYPOINTED_TRANSPORTER }

	public enum EIsUnitVisibile { VISIBLE, INVISIBLE }

	/** Which overrides getProductionOverride applies. */
	public enum EOvr { ALL }

	public enum EUnitArmyType { ARMY, CARRIER, HEALER, MENDER, SIEGE }

	public enum EUnitStance { NORMAL, STAND_GROUND, WAYPOINT_GO }

	public enum EWeaponSlotType { WP1, WP2, HEAL, MEND, SPELLCAST }

	public enum ESpecUnitAction {
		AI_FACTORY_SINGLE, ATTACK_COUNTER_DOUBLE, ATTACK_COUNTER_NO_BONUS, ATTACK_COUNTER_NO_BONUS_VS_BONUS, ATTACK_COUNTER_QUARTERED,
		ATTACK_COUNTER_QUARTERED_AGAINST_ME, ATTACK_FIRST_STRIKE, ATTACK_FULL_COUNTER, ATTACK_FULL_COUNTER_IF_BONUS, ATTACK_NO_COUNTER_AGAINST_ME,
		ATTACK_NO_COUNTER_BONUS_AGAINST_ME, CAN_HIT_FLYING, CAN_NOT_COUNTERATTACK, IS_DIE_HARD, IS_GAIA_AI_ANIMAL_PEACEFUL, IS_INATTACKABLE,
		IS_LEGENDARY, IS_LOAD_UNLOAD_COST_MOVEMENT, IS_TC, IS_TERRAIN_ENTITY, IS_TOJAS, IS_UNIQUE, NO_PLAYER_CONTROLLED, SPAWNPOINT_2_PLAYER,
		SPAWNPOINT_4_PLAYER, SPAWNPOINT_6_PLAYER, STEALTH_EXPLODES_ON_STEP, STEALTH_FORCES_STEP_BLOCKED, STEALTH_FORCES_STEP_ON, TRANSPORTING_VEIN
	}
}
