package com.tellevan.strategylibrary.unit;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.messaging.GameMessages;

public class DamageManager {
	/**
	 * Here victim is the acting unit: it needs an action left, fires at attracker, and the result
	 * is true only if the acting unit was destroyed.
	 */
	public static boolean actionDamage(Unit attracker,Unit victim,int row,int col){
		
		if(!victim.hasRemainingAction())
			return false;
		
		attracker.map.mapUiConnector.fireFromTo(victim, attracker);
		boolean gotcha = false;
		
		// attracker takes the hit itself unless it is carried-damagable and either carrying or
		// inattackable. When carrying, its first carried unit takes the hit; when empty and
		// inattackable nothing is hit and gotcha stays false.
		if(!attracker.isCarriedDamagable() || (!attracker.isCarryingCurrently() && !attracker.isInattackable()))
			gotcha = applyDamage(attracker,victim,row,col);
		else if(attracker.isCarryingCurrently()){
			Unit carriedUnit = attracker.getFirstCarriedUnitToDamage();
			gotcha = applyDamage(carriedUnit,victim,row,col);
			attracker.map.mapUiConnector.showUiUnitWhichIsAttackedInATownCenter(carriedUnit);
		}
		
		// A destroyed acting unit is skipped, so action use and effects wearing off after attack
		// only touch a unit still on the map.
		if(!gotcha){
			// remaining action consumed only if not gotcha
			victim.remainingActionConsume(false);
			
			if(EffectManager.wearingOffEffects(victim, Const.ESpec.WEARS_OFF_AFTER_ATTACK))
				victim.map.mapUiConnector.updateUiUnitEffectIndicator(victim);
		}
		
		return gotcha;
	}
	
	/**
	 * Minimum hit for a unit with power above 0 is powerBaseModifier + 1. E.g. modifier 2 and hit
	 * 0.6 give 3; with power 0 the hit is left as is.
	 */
	private static float alterDamageByBaseDamage(Unit attacker,float damage) {
		int sum = attacker.powerBaseModifier + 1;
		damage = (damage < sum) && (attacker.power > 0) ? sum : damage;
		return damage;
	}
	
	/**
	 * attacker strikes back at victim. Returns true only if this counter destroyed victim; false
	 * also when no counter happens.
	 */
	public static boolean applyCounterAttack(Unit attacker, Unit victim) {
		boolean hasAttackerSpec_Counter = attacker.canCounterAttack(victim);
		boolean counterVictimDestroyed = false;
		if(hasAttackerSpec_Counter && !victim.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_NO_COUNTER_AGAINST_ME)){
			
			// A successful roll lets the counter go ahead, a failed one cancels it.
			if(victim.dodgeCounter > 0)
				hasAttackerSpec_Counter = Unit.isDodgeProbabilitySuccess(victim, attacker, victim.dodgeCounter);
			
			if(hasAttackerSpec_Counter){
				counterVictimDestroyed = !applyDamageCalculation(attacker, victim,true);
				if(!counterVictimDestroyed)
					// Effects of counter attack should only be applied if counter didn't destroy the victim
					EffectManager.applyEffectsByThisSlot(victim, 1, attacker, true);
			}
		}
		
		return counterVictimDestroyed;
	}
	
	/**
	 * @param attracker - The unit attacked at the target cell.
	 * @param victim - The attacking unit.
	 * @param row - The row of the target.
	 * @param col - The col of the target.
	 * @return true if the attacking unit was destroyed.
	 */
	public static boolean applyDamage(Unit attracker,Unit victim,int row,int col) {
		boolean victimDestroyed = false;
		int aSpecFirstStrike = 0;
		boolean vSpecFirstStrike = victim.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FIRST_STRIKE);// has special first strike
		// ATTACK FIRST STRIKE
		if(attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FIRST_STRIKE) && !vSpecFirstStrike){
			victimDestroyed = applyCounterAttack(attracker, victim);
			// Marks the counter as spent so no second counter follows the main damage.
			aSpecFirstStrike = 1;
		}
		
		// applying main damage if the first strike didn't destroy the attacking unit
		if(!victimDestroyed){
			boolean targetSurvived = applyDamageOnUnitAndNeighbouringCells(attracker,victim,row,col);
			
			// An acting unit with death touch is never countered; instead it may die by its own
			// touch.
			if(!victim.isDeathTouch()){
				// if the target survived the attack and this is not first strike
				if(targetSurvived && (aSpecFirstStrike == 0))
					 return applyCounterAttack(attracker, victim);
			} else {
				// the death touch of the attacking unit may kill the attacking unit itself
				if(victim.isKillingMeDeathTouch()){
					victim.killMe();
					// Passing false deletes the acting unit from the map, with attracker's player
					// given to deleteUnit.
					DamageManager.applyDamageCalculationUpdateUI(false, attracker.getPlayer(), victim);
					
					victimDestroyed = true;
				}
			}
		}
		
		return victimDestroyed;
	}

	/**
	 * @param attacker - The attacker side.
	 * @param victim - The victim.
	 * @param counter - True if counter attack.
	 * @return true if the victim survives.
	 */
	public static boolean applyDamageCalculation(Unit attacker, Unit victim, boolean counter) {
		return applyDamageCalculation(attacker, victim, counter, 1);
	}
		
	/**
	 * @param attacker - The attacker side.
	 * @param victim - The victim.
 	 * @param counter - True if counter attack.
	 * @param damageMult - Damage multiplier, e.g. the falloff of range damage.
	 * @return true if the victim survives.
	 */
	public static boolean applyDamageCalculation(Unit attacker, Unit victim, boolean counter, float damageMult) {
		
		float oldHp = victim.hp;
		float newHp = applyDamageCalculationGetNewHP(attacker, victim, counter, damageMult, false);
		
		// ON_DIED effects run before the new hp is applied
		if(newHp == 0){
			if(Defines.isL())
				Defines.logv("applyDamageCalculation","runEffectAffectsOnTrigger ON_DIED: " + victim.name());
			EffectManager.runEffectAffectsOnTrigger(victim, Const.EEffectTriggers.ON_DIED, 0);
		}
		
		// Survival is read after the ON_DIED effects ran, and the new hp is only applied to a unit
		// still alive then.
		boolean survived = victim.isAlive();
		
		if(victim.isAlive()){
			victim.applyHp(newHp);
			// oldHp now holds the hp lost, e.g. 10 before and 6 after gives 4; this feeds
			// ON_DAMAGED and ON_DAMAGES, floored.
			oldHp -= victim.hp;
			survived = victim.isAlive();
			if(!survived)
				victim.killMe();
		}
		
		if(survived)
			EffectManager.runEffectAffectsOnTrigger(victim, Const.EEffectTriggers.ON_DAMAGED, (int)Math.floor(oldHp));
		else {
			if(Defines.isL()){
				String logString = "applyDamageCalculation";
				Defines.logv(logString,"eventUnitDestroyedByUnit arracker: " 
						+ Unit.logMeSafe(attacker) + " victim:" + Unit.logMeSafe(victim) );
			}
			
			EventHandler.eventUnitDestroyedByUnit(
					victim.getGame(), victim.getPlayer(), victim.type,
					attacker, attacker.getPlayer()
					);
		}
		
		// ON_DAMAGES runs for the attacker whether or not the victim survived.
		EffectManager.runEffectAffectsOnTrigger(attacker, Const.EEffectTriggers.ON_DAMAGES, (int)Math.floor(oldHp));
		applyDamageCalculationUpdateUI(survived, attacker.getPlayer(), victim);
		return survived;
	}
	
	public static float applyDamageCalculationDoArmor(Unit attacker, Unit victim, float hit) {
		// Counter and originating hits is affected by armor

		int armor = 0;
		// Piercing armor wins when the attack hits both kinds; an attack hitting neither ignores
		// armor. The result may go negative and is cut to zero later in
		// applyDamageCalculationGetHitRounded.
		if(attacker.isAttackHitsPArmor())
			armor = victim.armorPierce;
		else if(attacker.isAttackHitsArmor())
			armor = victim.armorNormal;
		
		// Negative armor counts as zero
		armor = armor >= 0 ? armor: 0;
		hit = hit - armor;
		return hit;
	}
	
	/**
	 * Order: percent bonus and range multiplier, flat bonus, counter divider, armor, construction
	 * multiplier, flying, clamp, minimum, floor. E.g. power 10, bonusPercent 0.5, bonusValue 2,
	 * counter divider 2, armor 3: 10*1.5+2 = 17, /2 = 8.5, -3 = 5.5, floored to 5.
	 */
	public static float applyDamageCalculationGetHitRounded(Unit attacker, Unit victim, boolean counter, float damageMult) {
		// the equation
		float hit = attacker.power;
		
		float bonusPercent = 0;
		float bonusValue = 0;
		Unit.BonusValues bonusVals = attacker.getBonusAgainst(victim.type);
		if(bonusVals != null){
			bonusPercent = bonusVals.bonusPercent;
			bonusValue = bonusVals.bonusValue;
		}
		// enableBonusMultiplication only gates the percent; the flat bonusValue is added either
		// way.
		boolean haveBonus = enableBonusMultiplication(counter, attacker, victim);
		float atkMultiplier = 1f;
		if(haveBonus){
			atkMultiplier += bonusPercent;
			if(atkMultiplier==0) atkMultiplier = 1.3f;
		}
				
		// damage mult is a multiplier in case of range damage
		hit = hit * (atkMultiplier * damageMult) + bonusValue;
		
		if(counter){
			float counterDivider = getCounterDivider(attacker, victim);
			hit = hit / counterDivider;
		}
		
		hit = applyDamageCalculationDoArmor(attacker, victim, hit);

		// bonus multiplication if victim is under the mending situation
		if(victim.isUnderConstruction)
			hit = hit * (
					 (victim.bonusMendingWhenConstructing > 1 ? victim.bonusMendingWhenConstructing : 1)
					 );
		
		hit = applyDamageCalculationHandleFlying(attacker, victim, hit);
		
		// Negative hit is cut to zero
		hit = hit < 0 ? 0 : hit;
		
		hit = alterDamageByBaseDamage(attacker, hit);
		
		float hitRounded = Math.round(Math.floor(hit));
		// Die-hard leaves a victim with more than 1 hp at 1 hp; at exactly 1 hp it can still die.
		if(victim.hasSpecUnitAction(Unit.ESpecUnitAction.IS_DIE_HARD)
				&& victim.hp > 1
				&& hitRounded >= victim.hp){
			hitRounded = victim.hp - 1;
		}
		
		return hitRounded;
	}
	
	/**
	 * silentMode computes the same hp but shows no floating text and sends no death-touch message.
	 */
	public static float applyDamageCalculationGetNewHP(
			Unit attacker, Unit victim, boolean counter, float damageMult, boolean silentMode
			) {
		float hitRounded = applyDamageCalculationGetHitRounded(
				attacker, victim, counter, damageMult);
		
		// Show the hit as a moving up text 
		if(!silentMode && hitRounded > 0)
			victim.map.mapUiConnector
				.unitSpot(
					(counter 
							? IMapUiConnector.ETextType.DAMAGE_COUNTER
							: IMapUiConnector.ETextType.DAMAGE_TARGET),
							"-" + DocHandler.fmt(hitRounded), victim);
		
		float newHP = (victim.hp - hitRounded);
		newHP = newHP < 0 ? 0 : newHP;
		
		// Death touch overrides the hit, so hp 0 follows even when die-hard, armor or flying cut
		// the hit down.
		if(attacker.isDeathTouch()){
			newHP = 0;
			if(!silentMode){
				// notify the victim's player about the death touch
				victim.map.game.getGameMessages().new MessageLogItem(
						victim.map.game,
						GameMessages.EMessageTargetType.SINGLE_PLAYER,
						victim.getPlayer(),
						new WorldMap.TileLocation(victim.getSafeRow(), victim.getSafeCol()),
						-106,
						null);
			}
		}
		
		return newHP;
	}
	
	public static float applyDamageCalculationHandleFlying(Unit attacker, Unit victim, float hit) {
		/*
		 * A flying victim takes no damage unless the attacker has CAN_HIT_FLYING,
		 * has bonus against it, can fly itself, or (with IS_GAME_ARROW_HITS_FLYING
		 * enabled) its attack hits flyers
		 */
		if(!attacker.hasSpecUnitAction(Unit.ESpecUnitAction.CAN_HIT_FLYING)
				&& !attacker.isHaveBonusAgainst(victim.type)
				&& victim.canFly()
				&&		(
						(Defines.IS_GAME_ARROW_HITS_FLYING 
								&& !attacker.canFly()
								&& !attacker.isAttackHitsFlyers())
								|| !Defines.IS_GAME_ARROW_HITS_FLYING 
								&& !attacker.canFly()
						)
				) hit = 0;
		return hit;
	}

	/**
	 * A dead victim is removed from the map with activePlayer given to deleteUnit; a survivor only
	 * gets its indicators refreshed.
	 */
	public static void applyDamageCalculationUpdateUI(boolean survived, Player activePlayer, Unit victim) {
		// UI updates.
		if(!survived)
			victim.map.deleteUnit(victim, activePlayer);
		else victim.map.mapUiConnector.updateUiUnitStatusIndicators(victim, null, false);
	}

	/**
	 * Lets a unit with STEALTH_EXPLODES_ON_STEP act on its own tile even when the normal shoot
	 * check refuses it; an attack already allowed stays allowed.
	 */
	public static boolean applyDamageIsLandMineCase(
			Unit attackerRef, int row, int col, boolean attackStatus) {
		if(!attackStatus && applyDamageIsLandMineCaseCheck(attackerRef,
				attackerRef.map.getTileUnit(row, col)))
			attackStatus = true;
		
		return attackStatus;
	}

	public static boolean applyDamageIsLandMineCaseCheck(Unit attRef, Unit tileUnit) {
		return tileUnit != null && tileUnit == attRef
				&&
				attRef.hasSpecUnitAction(Unit.ESpecUnitAction.STEALTH_EXPLODES_ON_STEP);
	}
	
	/**
	 * When the tile unit is the exploding unit itself, the hit is redirected to attRef instead of
	 * the exploding unit.
	 */
	public static Unit applyDamageGetLandMineTarget(Unit attRef, Unit originUnit, Unit victim){
		return (!applyDamageIsLandMineCaseCheck(originUnit,victim)) ? victim : attRef;
	}

	/**
	 * When attacker is ranged, the ranged dodge of the victim is checked,
	 * otherwise the close dodge of the victim is checked.
	 * @param origin
	 * @param attracker
	 * @param victim
	 * @return true if the shot hits the victim
	 */
	public static boolean applyDamageHandleDodge(Unit origin,Unit attracker,Unit victim) {
		// Starts true, so the hit always lands when the relevant dodge value is 0 or less; true
		// means the hit lands.
		boolean victimDodged = true;
		boolean isAttack = attracker.isAttackRanged();
		if(isAttack && victim.dodgeRanged > 0)
			victimDodged = Unit.isDodgeProbabilitySuccess(attracker, victim, victim.dodgeRanged);
		if(!isAttack && victim.dodgeClose > 0)
			victimDodged = Unit.isDodgeProbabilitySuccess(attracker, victim, victim.dodgeClose);
		return victimDodged;
	}

	/**
	 * Damages every unit within the attacker's power range around the target cell.
	 * @return true if the unit attacked at the target cell survived.
	 */
	public static boolean applyDamageOnUnitAndNeighbouringCells(Unit target, Unit attacker, int row, int col) {
		WorldMap map = target.map;
		boolean targetSurvived = true;
		// Scans the square of side 2*powerRange+1 around the target cell; the distance check below
		// keeps only cells within powerRange.
		for (int r = row - attacker.powerRange; r <= attacker.powerRange + row; r++) {
			for (int c = col - attacker.powerRange; c <= attacker.powerRange + col; c++) {
				WorldMap.getTileDistance(attacker, r, c);
				if (applyDamageIsLandMineCase(attacker, r, c,
						attacker.canShootOrConvertToTile(map, r, c, 0, true, false, true))) {
					int distance = WorldMap.getTileDistance(r, c, row, col);
					if (distance <= attacker.powerRange) {
						// damage drops with the distance from the target cell
						float damageMult = 1;
						if (distance > 0) {
							float penaltyPercent = attacker.getPowerRangePenaltyPercent();
							// Distance 0 keeps full damage, distance 1 gets penaltyPercent, and
							// each further step subtracts powerRangePowerDrop capped at 1, never
							// below 0. E.g. penalty 0.5, drop 0.2, distance 3: 0.5 - 0.2*2 = 0.1.
							damageMult = Math.max(penaltyPercent - Math.min(attacker.powerRangePowerDrop, 1f)
									* ((float) distance - 1f), 0f);
							if (Defines.isL())
								Log.v("RangeDamage", "percent: " + penaltyPercent + " drop:"
										+ attacker.powerRangePowerDrop + " dist:" + distance
										+ " modifier:" + damageMult);
						}
						
						Unit tileUnit = map.getTileUnits()[r][c];
						if (tileUnit != null) {
							// The landmine case swaps in target, and a carried-damagable unit
							// passes the hit to its first carried unit.
							Unit hitUnit = applyDamageGetLandMineTarget(target, attacker, tileUnit);
							if (hitUnit.isCarriedDamagable())
								hitUnit = hitUnit.getFirstCarriedUnitToDamage();
							
							if (applyDamageHandleDodge(target, attacker, hitUnit)) {
								boolean survived = applyDamageCalculation(attacker, hitUnit, false, damageMult);
								if (survived)
									EffectManager.applyEffectsByThisSlot(hitUnit, 1, attacker, true);
								// Only a hit on target itself decides the result; if the hit went
								// to a carried unit instead, targetSurvived stays true.
								if (hitUnit == target)
									targetSurvived = survived;
							} else
								map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, hitUnit);
						}
					}
				}
			}
		}
		return targetSurvived;
	}

	/**
	 * Default 2 halves a counter. The full-counter rules set 1, then the quartered specs double
	 * and COUNTER_DOUBLE halves the result, e.g. FULL_COUNTER with QUARTERED on both sides gives
	 * 4.
	 */
	private static float getCounterDivider(Unit attracker,Unit victim) {
		boolean haveBonus = attracker.isHaveBonusAgainst(victim.type);
		boolean victimHasBonusToAttacker = victim.isHaveBonusAgainst(attracker.type);
		
		float counterDivider = 2;
		
		// with bonus neglection, full counter is only given if the bonus is one-sided
		
		if(Defines.IS_BONUS_NEGLECTS_EACH_OTHER){
			if(
					haveBonus && 
					// victim didn't have bonus to original attacker i.e., attracker now
					!victimHasBonusToAttacker
					&& !attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_NO_BONUS)
					&& !victim.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_NO_COUNTER_BONUS_AGAINST_ME)){
				counterDivider = 1;
			}
		} else {
			if(attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FULL_COUNTER_IF_BONUS)
					&& haveBonus){
				counterDivider = 1;
			}
		}
		
		// counter divider can be overwritten : full counter attack
		if(attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FULL_COUNTER))
			counterDivider = 1;
		
		// if the defender has special divider, the newly calculated
		// counter divider is multiplied
		
		if(victim.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_QUARTERED_AGAINST_ME))
			counterDivider *= 2;
		
		// attracker has special counter divider, added upon counterDivider
		
		if(attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_QUARTERED))
			counterDivider *= 2;
		
		if(attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_DOUBLE))
			counterDivider *= .5f;
		
		return counterDivider;
	}

	/**
	 * Outside a counter the bonus applies whenever attracker has one against the victim; on a
	 * counter it can only be lost, never gained.
	 */
	private static boolean enableBonusMultiplication(boolean counter, Unit attracker, Unit victim) {
		boolean haveBonus = attracker.isHaveBonusAgainst(victim.type);
		boolean victimHasBonusToAttacker = victim.isHaveBonusAgainst(attracker.type);
		boolean haveBonusHyperChecked = haveBonus;
		
		if(counter){
			if((attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_NO_BONUS_VS_BONUS)
					||
					Defines.IS_BONUS_NEGLECTS_EACH_OTHER)
					&& victimHasBonusToAttacker)
					// no bonus on counter when the victim has bonus against the attracker
				haveBonusHyperChecked = false;
			else if (attracker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_NO_BONUS))
				haveBonusHyperChecked = false;
			else if (victim.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_NO_COUNTER_BONUS_AGAINST_ME))
				haveBonusHyperChecked = false;
		}
		return haveBonusHyperChecked;
	}

}
