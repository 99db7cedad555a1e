package com.tellevan.strategylibrary.unit;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayList;

/**
 * Puts effects (Const.EffectDef) on units and takes them off: weapon-slot effects after a hit,
 * cast spells, auras, terrain effects and trigger-run effects. A running effect is a
 * Unit.EffectAffect in the unit's weaponEffectAffects; its property changer (a unit sample whose
 * stats are the changes) is added to the unit's stats while it runs.
 * Origins: 0 weapon, 1 cast, 2 aura, 3 terrain, 4 born with the unit.
 */
public class EffectManager {
	public static final int SYSTEM_SPECIAL_EFFECT_CONVERT = 100, SYSTEM_SPECIAL_EFFECT_HEAL = 101, SYSTEM_SPECIAL_EFFECT_DISENCHANT = 102;
	/** The codes LoadEffectDefs gives these system special effects (see translateTrnSystemSpecialEffectID). */
	public static final int SYSTEM_SPECIAL_EFFECT_SUMMON = 103, SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE = 117, SYSTEM_SPECIAL_EFFECT_TRANSFORM1 = 112,
			SYSTEM_SPECIAL_EFFECT_TRANSFORM2 = 124, SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP = 125, SYSTEM_SPECIAL_EFFECT_REVEAL = 119;

	/** Puts effect effectDefID on target; true when the target is (now) under it. */
	public static boolean applyEffect(Unit target, int effectDefID, Unit caster, int origin, boolean beforeDie, Unit.PropChgModifiers mod) {
		Const.EffectDef def = Const.effectDefs.get(effectDefID);
		if (def == null || target == null || !target.isAlive()) return false;
		applyEffectAttachAndRun(target, caster, origin, def, beforeDie, null, mod);
		return true;
	}

	/** Summon and reveal work on a tile (which may be empty); the others on the unit there. */
	public static boolean isTileEffect(Const.EffectDef def) {
		return def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_SUMMON || def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE
				|| def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_REVEAL;
	}

	/**
	 * The caster's spell on a tile: onto the unit there, or a tile effect on the tile itself (a
	 * summon onto an occupied tile comes next to the unit there); true when it took.
	 */
	public static boolean castOnTile(Unit caster, Const.EffectDef def, WorldMap map, int row, int col) {
		Unit target = map.getTileUnit(row, col);
		if (isTileEffect(def)) {
			boolean nextToTarget = target != null && def.systemSpecialEffectID != SYSTEM_SPECIAL_EFFECT_REVEAL;
			applyEffectAttachAndRun(target, caster, 1, def, false, nextToTarget ? null : map.getTileLocation(row, col), null);
			return true;
		}
		return target != null && applyEffect(target, def.effectDefID, caster, 1, false, null);
	}

	/**
	 * Runs the effect's immediate part (heal, convert, disenchant, summon, transform, reveal, the
	 * caster's property change) and attaches it unless it is instant; a non-multipliable effect
	 * already running only gets its timer renewed. Summon and reveal act on tl (target may be null).
	 */
	public static void applyEffectAttachAndRun(Unit target, Unit caster, int origin, Const.EffectDef def, boolean beforeDie,
			WorldMap.TileLocation tl, Unit.PropChgModifiers mod) {
		if (def == null || (target == null && (tl == null || !isTileEffect(def)))) return;
		float m = mod == null ? 1f : mod.multiplier;
		if (isTileEffect(def) || isTransform(def)) {
			if (caster != null && def.propertyChangerUnitIDForCaster > 0)
				changeProperties(caster, UnitSamples.getSample(def.propertyChangerUnitIDForCaster), m);
			runTileOrTransform(target, caster, def, tl);
			return;
		}
		switch (def.systemSpecialEffectID) {
			case SYSTEM_SPECIAL_EFFECT_HEAL:
				target.applyHp(target.hp + Math.max(1, caster != null ? caster.healPower : 1) * m);
				break;
			case SYSTEM_SPECIAL_EFFECT_CONVERT:
				if (caster != null && target.canBeConverted()) target.applyConvert(caster.getPlayer(), false, caster);
				break;
			case SYSTEM_SPECIAL_EFFECT_DISENCHANT:
				for (Unit.EffectAffect a : target.getWeaponEffectsListClone())
					if (def.affectedEffectDefs == null || ZTSPacket.arrayFind(def.affectedEffectDefs, a.effectDefID) > -1)
						removeEffect(target, a, false);
				break;
		}
		if (caster != null && def.propertyChangerUnitIDForCaster > 0)
			changeProperties(caster, UnitSamples.getSample(def.propertyChangerUnitIDForCaster), m);
		boolean instant = def.systemSpecialEffectID >= SYSTEM_SPECIAL_EFFECT_CONVERT && def.systemSpecialEffectID <= SYSTEM_SPECIAL_EFFECT_DISENCHANT
				&& def.propertyChangerUnitID <= 0 && def.duration <= 0;
		if (!instant) {
			if (target.weaponEffectAffects == null) target.weaponEffectAffects = new ArrayList<>();
			Unit.EffectAffect running = null;
			for (Unit.EffectAffect a : target.weaponEffectAffects) if (a.effectDefID == def.effectDefID) running = a;
			if (running != null && !def.isMultipliableEffect) running.turnsLeft = Math.max(running.turnsLeft, def.duration);
			else {
				Unit.EffectAffect a = new Unit.EffectAffect(def.effectDefID, def.duration, origin, caster, m);
				target.weaponEffectAffects.add(a);
				applyPropertyChange(target, a, 1);
			}
		}
		if (!beforeDie && target.ui() != null) target.ui().updateUiUnitEffectIndicator(target);
	}

	static boolean isTransform(Const.EffectDef def) {
		return def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TRANSFORM1 || def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TRANSFORM2
				|| def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP;
	}

	/**
	 * Summon: a unit of the effect's action unit type appears for the caster's player on the tile
	 * (without one, next to the target).
	 * Reveal: the tile's surroundings become visible to the caster's player. Transform: the target
	 * becomes a unit of the type its transformTo picks for the owner.
	 */
	private static void runTileOrTransform(Unit target, Unit caster, Const.EffectDef def, WorldMap.TileLocation tl) {
		Player p = caster != null ? caster.getPlayer() : target != null ? target.getPlayer() : null;
		WorldMap map = caster != null && caster.map != null ? caster.map : target != null ? target.map : null;
		if (p == null || map == null) return;
		if (def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_REVEAL) p.shopItemRevealerExecute(tl != null ? tl.row : target.getSafeRow(), tl != null ? tl.column : target.getSafeCol());
		else if (isTransform(def)) { if (target != null && def.transformTo != null) transform(target, def.transformTo, caster); }
		else if (def.propertyChangerUnitID > 0 && map.mapUiConnector != null && (tl == null || map.getTileUnit(tl) == null))
			map.mapUiConnector.addUnitToGameCall(def.propertyChangerUnitID, p, tl == null ? target : null, tl);
	}

	/**
	 * The unit is replaced on its tile by one of the transform's target type. By the transform's
	 * specs it keeps its hp (share, or value with KEEP_HP_VALUE), name, running effects and (unless
	 * DROP_ID) its id, its owner (or the neutral one, or the caster's), and its remaining action and
	 * movement (reset to full or cleared by the specs).
	 */
	public static Unit transform(Unit u, Transform tf, Unit caster) {
		Player owner = u.getPlayer();
		if (tf.hasSpec(Transform.ESpec.TO_GAIA) && u.getGame() != null) owner = u.getGame().playerNeutral;
		if (tf.hasSpec(Transform.ESpec.TO_EFFECT_CASTER_PLAYER) && caster != null) owner = caster.getPlayer();
		int type = tf.getTransform(owner).getTransformTargetUnitType(owner, null);
		WorldMap map = u.map;
		int row = u.getSafeRow(), col = u.getSafeCol();
		// what it carries goes on in the new unit; a carried unit stays in its carrier
		ArrayList<Unit> cargo = u.carriedUnits;
		u.carriedUnits = null;
		Unit carrier = u.carriedBy;
		map.deleteUnitInternal(u, false, null);
		Unit n = Unit.newFromSample(type, owner, map);
		n.carriedUnits = cargo;
		if (cargo != null) for (Unit c : cargo) c.carriedBy = n;
		if (!tf.hasSpec(Transform.ESpec.DROP_ID)) n.id = u.id;
		if (tf.hasSpec(Transform.ESpec.KEEP_HP_VALUE)) n.applyHp(u.hp);
		else if (tf.hasSpec(Transform.ESpec.KEEP_HP)) n.applyHp(n.hpMax * (float) u.hp / u.hpMax);
		if (tf.hasSpec(Transform.ESpec.KEEP_NAME)) n.name = u.name;
		if (tf.hasSpec(Transform.ESpec.KEEP_ENCHANTS))
			for (Unit.EffectAffect a : u.getWeaponEffectsListClone())
				if (a.origin != 4) {
					if (n.weaponEffectAffects == null) n.weaponEffectAffects = new ArrayList<>();
					n.weaponEffectAffects.add(a);
					applyPropertyChange(n, a, 1);
				}
		boolean resetAll = tf.hasSpec(Transform.ESpec.RESET_ACTION_MOVEMENT), clearAll = tf.hasSpec(Transform.ESpec.CLEAR_ACTION_MOVEMENT);
		n.remainingActionCount = resetAll || tf.hasSpec(Transform.ESpec.RESET_ACTION) ? n.maxActionCount
				: clearAll || tf.hasSpec(Transform.ESpec.CLEAR_ACTION) ? 0 : Math.min(u.remainingActionCount, n.maxActionCount);
		n.remainingMovement = resetAll || tf.hasSpec(Transform.ESpec.RESET_MOVEMENT) ? n.getMovementRange()
				: clearAll || tf.hasSpec(Transform.ESpec.CLEAR_MOVEMENT) ? 0 : Math.min(u.remainingMovement, n.getMovementRange());
		if (carrier != null) carrier.carryMe(n, true);
		else map.moveUnitToLoc(n, row, col, false);
		if (owner != null) owner.setUnitListUpToDate(false);
		if (map.mapUiConnector != null) map.mapUiConnector.refreshUnitUi(n);
		if (map.game != null) EventHandler.eventUnitTransformedToNewId(map.game, n);
		return n;
	}

	/** Adds (sign 1) or takes back (sign -1) the property change of a running effect. */
	public static void applyPropertyChange(Unit u, Unit.EffectAffect a, int sign) {
		Const.EffectDef def = a.getEffectDef();
		if (def != null && def.propertyChangerUnitID > 0) changeProperties(u, UnitSamples.getSample(def.propertyChangerUnitID), a.multiplier * sign);
	}

	private static void changeProperties(Unit u, Unit d, float m) {
		if (d == null) return;
		u.hpMax += (int) (d.hpMax * m);
		u.power += (int) (d.power * m);
		u.armorNormal += (int) (d.armorNormal * m);
		u.armorPierce += (int) (d.armorPierce * m);
		u.rangeAttack += (int) (d.rangeAttack * m);
		u.rangeWalk += (int) (d.rangeWalk * m);
		u.sight += (int) (d.sight * m);
		u.maxActionCount += (int) (d.maxActionCount * m);
		u.powerRange += (int) (d.powerRange * m);
		u.dodgeClose += (int) (d.dodgeClose * m);
		u.dodgeCounter += (int) (d.dodgeCounter * m);
		u.dodgeRanged += (int) (d.dodgeRanged * m);
		if (m > 0 && d.hp != 0) u.applyHp(u.hp + d.hp * m);
		else if (u.hp > u.hpMax) u.hp = u.hpMax;
	}

	/** The attacker's effect of weapon slot (1, 2, -1 heal, -2 mend, -3 spell) goes onto target. */
	public static void applyEffectsByThisSlot(Unit target, int slot, Unit attacker, boolean updateUi) {
		int id = attacker.getWeaponEffectID(slot);
		if (id > 0) applyEffect(target, id, attacker, 0, !updateUi, new Unit.PropChgModifiers(1f));
	}

	public static Const.EffectDef getWeaponEffect(Unit unit, int slot) {
		return Const.effectDefs.get(unit.getWeaponEffectID(slot));
	}

	public static boolean hasWeaponEffect(Unit unit, int slot) {
		return getWeaponEffect(unit, slot) != null;
	}

	/** Whether the caster's spell may go onto target: alive, in range, the right side, techs known. */
	public static boolean canCastSelectedEffectToUnit(Unit caster, Unit target) {
		Const.EffectDef def = getWeaponEffect(caster, -3);
		if (def == null || target == null || !target.isAlive() || !caster.isRemainingAction()) return false;
		if (WorldMap.getUnitDistance(caster, target) > caster.getCastRange(def)) return false;
		boolean ally = caster.getPlayer() == target.getPlayer() || caster.getPlayer().isAlly(target.getPlayer());
		switch (def.effectTargets) {
			case ENEMY: if (ally) return false; break;
			case FRIENDLY: if (!ally) return false; break;
			case FRIENDLY_BUT_NOT_ME: if (!ally || target == caster) return false; break;
			case ENEMY_OR_FRIENDLY_BUT_NOT_ME: if (target == caster) return false; break;
			default:
		}
		if (def.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_CONVERT && (ally || !target.canBeConverted())) return false;
		if (isTileEffect(def) && def.systemSpecialEffectID != SYSTEM_SPECIAL_EFFECT_REVEAL) return false;
		if (def.requires != null)
			for (int t : def.requires) if (Unit.isTechnology(t) && !caster.getPlayer().hasTech(t)) return false;
		return true;
	}

	public static Const.EffectDef hasEffectAura(Unit unit) {
		if (unit.weaponEffectAffects != null)
			for (Unit.EffectAffect a : unit.weaponEffectAffects)
				if (a.getEffectDef() != null && a.getEffectDef().effectBehaviour == Const.EeffectBehaviours.AURA_EFFECT) return a.getEffectDef();
		return null;
	}

	private static Unit.EffectAffect find(Unit unit, int origin, Boolean positive, boolean timed) {
		if (unit.weaponEffectAffects != null)
			for (Unit.EffectAffect a : unit.weaponEffectAffects) {
				Const.EffectDef d = a.getEffectDef();
				if (d == null || (origin >= 0 && a.origin != origin) || (timed && a.turnsLeft <= 0)) continue;
				if (positive == null || d.isPositive == positive) return a;
			}
		return null;
	}

	public static Unit.EffectAffect hasEffectBornWithAndTimer(Unit unit) { return find(unit, 4, null, true); }

	public static Unit.EffectAffect hasEffectNegativeCasted(Unit unit) { return find(unit, 1, false, false); }

	public static Unit.EffectAffect hasEffectPositiveCasted(Unit unit) { return find(unit, 1, true, false); }

	/** The first running effect with an indicator (with auras only when withAuras). */
	public static Unit.EffectAffect hasEffectThatHasIndicator(Unit unit, boolean withAuras) {
		if (unit.weaponEffectAffects != null)
			for (Unit.EffectAffect a : unit.weaponEffectAffects) {
				Const.EffectDef d = a.getEffectDef();
				if (d != null && d.getIndicatorTextureID() != 0 && (withAuras || a.origin != 2)) return a;
			}
		return null;
	}

	/** More than one running effect with an indicator. */
	public static boolean hasMultiEffectThatHasIndicator(Unit unit, boolean withAuras) {
		int n = 0;
		if (unit.weaponEffectAffects != null)
			for (Unit.EffectAffect a : unit.weaponEffectAffects) {
				Const.EffectDef d = a.getEffectDef();
				if (d != null && d.getIndicatorTextureID() != 0 && (withAuras || a.origin != 2)) n++;
			}
		return n > 1;
	}

	public static void removeEffect(Unit unit, Unit.EffectAffect effect, boolean updateUi) {
		if (unit.weaponEffectAffects == null || !unit.weaponEffectAffects.remove(effect)) return;
		applyPropertyChange(unit, effect, -1);
		if (effect.getEffectDef() != null && effect.getEffectDef().effectBehaviour == Const.EeffectBehaviours.AURA_EFFECT && unit.map != null
				&& unit.map.auras != null)
			unit.map.auras.auraBeforeVanish(effect);
		if (updateUi && unit.ui() != null) unit.ui().updateUiUnitEffectIndicator(unit);
	}

	/**
	 * Runs the effects waiting for the trigger: each puts its related effect onto the unit (amount
	 * scales it when given) and is removed when it ends on the trigger.
	 */
	public static void runEffectAffectsOnTrigger(Unit unit, Const.EEffectTriggers trigger, int amount) {
		if (unit.weaponEffectAffects == null) return;
		for (Unit.EffectAffect a : unit.getWeaponEffectsListClone()) {
			Const.EffectDef d = a.getEffectDef();
			if (d == null || d.runOnTrigger != trigger) continue;
			if (d.effectDefIDRelated > 0)
				applyEffect(unit, d.effectDefIDRelated, a.effectCasterUnit, a.origin, trigger == Const.EEffectTriggers.ON_DIED,
						new Unit.PropChgModifiers(amount > 0 ? amount : 1f));
			if (d.removeOnTrigger) removeEffect(unit, a, true);
		}
	}

	/** Removes the effects with the spec; true when one was removed. */
	public static boolean wearingOffEffects(Unit unit, Const.ESpec spec) {
		boolean removed = false;
		for (Unit.EffectAffect a : unit.getWeaponEffectsListClone())
			if (a.getEffectDef() != null && a.getEffectDef().hasSpec(spec)) {
				removeEffect(unit, a, false);
				removed = true;
			}
		return removed;
	}

	/** A change of an effect's strength: value * m + addendum. */
	public static class Modifiers {
		public float addendum, m;

		public Modifiers(float addendum, float m) {
			this.addendum = addendum;
			this.m = m;
		}

		public boolean hasChange() { return addendum != 0 || m != 1; }
	}

	/** The caster's running effects that list ef among their affected effects scale it by their multiplier. */
	public static void getFieldModifiers(Modifiers mod, Unit caster, Const.EffectDef ef) {
		if (caster == null || caster.weaponEffectAffects == null) return;
		for (Unit.EffectAffect a : caster.weaponEffectAffects) {
			Const.EffectDef d = a.getEffectDef();
			if (d != null && d.affectedEffectDefs != null && ZTSPacket.arrayFind(d.affectedEffectDefs, ef.effectDefID) > -1) mod.m *= a.multiplier;
		}
	}

	/** Whether the amount of ef may grow (a multipliable effect stacks). */
	public static boolean getFieldAmountModifier(Unit effectAffectSample, int modAmount, Const.EffectDef ef) { return ef.isMultipliableEffect; }

	/** How many times ef runs on the caster when it stacks (at least 1). */
	public static int getFieldAmountModifierByCaster(Unit caster, Const.EffectDef ef, boolean stacks) {
		int n = 0;
		if (stacks && caster != null && caster.weaponEffectAffects != null)
			for (Unit.EffectAffect a : caster.weaponEffectAffects) if (a.effectDefID == ef.effectDefID) n++;
		return Math.max(1, n);
	}
}
