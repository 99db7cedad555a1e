/*
 * Scores how worthwhile it is for one unit, or a factory producing one, to take one AI task, and
 * stores the result on the possible assignment. genPossibleAssignmentScore chooses a raw score by
 * the task's numeric type, using the tile distance from doer to target, the target's state and the
 * doer's abilities. For some types it also sets the task's execution order. It then passes the raw
 * score and the distance to alterScoreOnDistance, which adds the task priority and divides
 * positive totals by a distance-based divisor, so nearer doers rank higher.
 */
package com.tellevan.strategylibrary.ai;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.unit.DamageManager;

class AiScoring {

    /**
     * Adds the task's real base priority and priority modifier to the raw score, then divides a
     * positive total by a divisor chosen by type: 2 for types 18 and 8, 100 for 19, the square
     * root of the distance (at least 1) for 10 and 12 to 17, and the distance itself otherwise.
     * Zero or negative totals come back undivided. Example: type 10, distance 9, base 20, modifier
     * 0, raw 10 gives 30 / 3 = 10.
     */
    public static float alterScoreOnDistance(Ai.AiTask aiTask, float score, float distance){
        float distMod = 1;

        if (aiTask.getTaskType()== 18 || aiTask.getTaskType()== 8) distMod = 2;
        else
        if (aiTask.getTaskType()== 19) distMod = 100;
        else
        if (aiTask.getTaskType()== 10 || aiTask.getTaskType()== 13 || aiTask.getTaskType()== 17 ||
                aiTask.getTaskType()== 15 || aiTask.getTaskType()== 14 || aiTask.getTaskType()== 16 ||
                aiTask.getTaskType()== 12)
            distMod = (float)Math.sqrt(Math.max(distance, 1));
        else distMod = distance;

        // A doer on the target tile has distance 0 in the default branch; resetting the divisor to
        // 1 avoids dividing by zero and keeps the full total.
        if (distMod <= 0) distMod = 1;
        score = aiTask.getTaskRealBasePriority() + aiTask.priorityModifier + score;

        if (score>0) score = score/distMod;
        return score;
    }


    public static void genPossibleAssignmentScore(Ai ai, Ai.AiPossAssign possibleAssignment, Ai.InfoLists infoLists, boolean killMode) {

        int taskCanFinishInTurns = 0;
        Unit ufd = possibleAssignment.possibleTaskDoer;
        Ai.AiTask aiTask = possibleAssignment.task;

        float score = 1;

        // Despite its name this holds the tile distance; some branches overwrite it with 1 when
        // the doer can act from where it stands, which also changes the final divisor.
        taskCanFinishInTurns = WorldMap.getTileDistance(ufd, aiTask.getLocationOfAnyTarget());
        Unit targetUnit = aiTask.getTarget();
        // When the target carries units that take damage first, scoring is done against the first
        // of those instead.
        if (targetUnit != null && targetUnit.isCarriedDamagable()) targetUnit = targetUnit.getFirstCarriedUnitToDamage();

        // This unit's bridge scores are multiplied by 100 in types 9, 10 and 15.
        boolean isMasterBridgeBuilder = infoLists.theBridgeWorker != null && infoLists.theBridgeWorker == ufd;


        // Production scores come from the factory routine and are only nudged per type: combat
        // types get +10, minus 40 for a neutral target that cannot attack or is a peaceful animal
        // and minus 60 for a passive one; types 2 and 3 get +10, type 0 gets -20.
        if (possibleAssignment.forProduction) {
            score = ai.genPossibleScoreForFactoryProduction(infoLists, ufd, aiTask, 0f);
            switch (aiTask.getTaskType()) {
                case 1:
                case 4:
                case 6:
                case 7:
                case 11:
                    score = score + 10f;
                    if (null!=targetUnit){

                        if (targetUnit.getPlayer().isNeutral() && (!targetUnit.canAttack() || targetUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_PEACEFUL))) score = score -40f;

                        if (targetUnit.isPassiveUnitForAiTargeting()) score = score - 60f;
                    }
                    break;
                case 2:
                case 3:
                    score = score + 10f;
                    break;
                case 0:
                    score = score - 20;
                    break;
                default:
                    break;
            }

        }
        else

        switch (aiTask.getTaskType()){
            case -1:
                aiTask.setExecOrder(0);
                score = 20f;
                break;

            case 0: {
                // Healers and menders rank -2, carriers -1, and any attacker adds 1, so an
                // attacking healer ends at -1; the score then drops from role + 10 on the tile to
                // +5 if reachable and +1 within 1.5 movement ranges.
                float role = 0;
                if (ufd.canMend()||ufd.canHeal()) role = role - 2;
                else
                if (ufd.canCarry()) role = role - 1;
                if (ufd.canAttack()) role++;

                if (taskCanFinishInTurns == 0) score = role + 10f;
                else
                if (ufd.canMoveToTile(ai.map, aiTask.getTarget(), null, true)) score = role + 5f;
                else
                if (taskCanFinishInTurns < ufd.getMovementRange() * 1.5) score = role + 1f;
                else score = role;
                break;
            }

            case 1:
            case 4:
            case 7:
                if (ufd.canAttack() && targetUnit!=null){
                    boolean canShootToTarget = ufd.canShootToTile(ai.map, targetUnit);
                    // A target already in range counts as one tile away, so the final divisor for
                    // these types becomes 1.
                    if (canShootToTarget) taskCanFinishInTurns = 1;

                    // Simulates one attack; a resulting HP of 0 means the attack would kill.
                    float hpAfterOrder = DamageManager.applyDamageCalculationGetNewHP(ufd, targetUnit, false, 1, true);
                    float hpLoss = targetUnit.hp - hpAfterOrder;
                    float unitValueAssumableCalculator = targetUnit.getUnitValue();
                    // Tiers, best first: a kill from range now, a shot outranging the target's
                    // movement, a kill within movement plus range, then a fallback that penalises
                    // healers, menders and TRANSPORTING_VEIN carriers.
                    if (taskCanFinishInTurns==1 && hpAfterOrder == 0) {
                        score = 10f + (unitValueAssumableCalculator * 10);
                        aiTask.setExecOrder(3);
                    }else
                    if (canShootToTarget && ufd.rangeAttack > targetUnit.getMovementRange()) {
                        score = 3f + (unitValueAssumableCalculator * 2);
                        aiTask.setExecOrder(6);
                    }else
                    if (ufd.rangeAttack + ufd.getMovementRange()>=taskCanFinishInTurns && hpAfterOrder == 0) {
                        score = 2f + (unitValueAssumableCalculator * 1.5f);
                        aiTask.setExecOrder(3);
                    }else{
                    if (ufd.canMend() || ufd.canHeal()) score = -10f;
					else
					if (ufd.canCarry()&&ufd.hasSpecUnitAction(Unit.ESpecUnitAction.TRANSPORTING_VEIN)) score = -100f;
                    else {
                        aiTask.setExecOrder(6);
                        score = 0f;
                    }
                    }

                    // A kill adds twice the unit value; a hit under 5% of max HP subtracts 2 and
                    // adds 1.5 times the value; otherwise the value is scaled by twice the HP
                    // fraction removed. Example: hpMax 100, loss 40, value 5 adds 0.8 * 5 = 4.
                    if (hpAfterOrder == 0)
                        score = score + (unitValueAssumableCalculator * 2f);
                    else
                    if ((hpLoss/targetUnit.hpMax < 0.05)) {
                        score = score - 2f + (unitValueAssumableCalculator * 1.5f);
                    } else
                        score = score + (hpLoss * 2f/targetUnit.hpMax) * unitValueAssumableCalculator;

                    if (targetUnit.isFactory()) score = score + 2.5f;

                    if (ufd.isHaveBonusAgainst(targetUnit.type)) score = score + 2f;

                    if (targetUnit.hasSpecUnitAction(Unit.ESpecUnitAction.CAN_NOT_COUNTERATTACK)) score = score + 0.5f;
                    if (ufd.hasSpecUnitAction(Unit.ESpecUnitAction.TRANSPORTING_VEIN)) score = score - 30f;
                    if (targetUnit.getPlayer().isNeutral()) score = score - 15f;
                    if (targetUnit.isPassiveUnitForAiTargeting()) score = score - 20f;
                }
                else score = 0;
                break;

            case 6:
            case 11:
                if (targetUnit!=null){

                    possibleAssignment.usableWeaponEffectAsSpell = ufd.getBestSpellOnUnit(targetUnit, true, killMode);
                    boolean canConvertOnDeath = ufd.canConvertToTile(ai.map, targetUnit.getSafeRow(), targetUnit.getSafeCol(), 0);

                    score = 0;
                    if (possibleAssignment.usableWeaponEffectAsSpell!=null){
                        // The effect priority is divided by 100, so a priority of 250 scores 2.5;
                        // without a usable spell the score stays 0 before the penalties.
                        score = Const.effectDefs.get(possibleAssignment.usableWeaponEffectAsSpell.intValue()).getPriority().intValue()/100f;
                    }
                    if (targetUnit.getPlayer().isNeutral()) score = score - 15f;
                    if (targetUnit.isPassiveUnitForAiTargeting()) score = score - 20f;

                    // Being able to convert at the target's tile counts as distance 1.
                    if (canConvertOnDeath) taskCanFinishInTurns = 1;
                    aiTask.setExecOrder(2);
                }
                else score = 0;
                break;

            case 2:
            case 3: {
                // Clamped only for the integer ratio below: distance 7 with range 3 gives 2, so
                // the unit scores 19.
                int moveRange = ufd.getMovementRange();
                if (moveRange<=0) moveRange = 1;
                if (ufd.canOccupyBuilding && aiTask.getTarget().isOccupiable()){
                    if (ufd.getMovementRange()>=taskCanFinishInTurns) {
                        //can make it.
                        aiTask.setExecOrder(1);
                        // These types divide by the distance itself, so 60 * d / d leaves 60 plus
                        // the priority share; at distance 0 the score is 0 and the divisor becomes
                        // 1.
                        score = 60*taskCanFinishInTurns;
                    }
                    else
                    if (taskCanFinishInTurns / moveRange <=2 ) {
                        //cannot make it, but can get close to it.
                        score = 19;
                    }
                    else
                    if (ufd.canHeal()||ufd.canMend()){
                        score = -1f;
                    }
                    else {
                        score = 10f;
                    }
                }
                else score = 0;
                // task type 3 gets an extra bonus
                if (aiTask.getTaskType()==3) score = score + 10f;
                break;
            }

            case 8:
                // Otherwise type 8 keeps the starting score of 1; either way alterScoreOnDistance
                // halves it.
                if (ufd.isUnitFatallyInjured()) score = 3f;
                break;

            case 9:
            case 10:
                // Tiers: unfinished target within one tile, unfinished within movement + 1, any
                // unfinished target, then a finished one within one tile or within movement + 1;
                // factories, bridge-like units and others get separate numbers.
                if (taskCanFinishInTurns<=1 && aiTask.getTarget().isUnderConstruction && ufd.isRemainingAction()) {
                    if (aiTask.getTarget().isFactory()) score = 94f;
                    else if (aiTask.getTarget().isBridgeLikeUnitType()) score = 100f;
                    else score = 87f;
                }
                else
                if (aiTask.getTarget().isUnderConstruction && (ufd.getMovementRange() + 1)>=taskCanFinishInTurns && ufd.isRemainingAction()) {
                    if (aiTask.getTarget().isFactory()) score = 43f  +(16*taskCanFinishInTurns);
                    else if (aiTask.getTarget().isBridgeLikeUnitType()) score = 55f + (17*taskCanFinishInTurns);
                    else score = 38f  +(13*taskCanFinishInTurns);

                }
                else
                if (aiTask.getTarget().isUnderConstruction) {
                    if (aiTask.getTarget().isFactory()) score = 34f;
                    else if (aiTask.getTarget().isBridgeLikeUnitType()) score = 85f;
                    else score = 7f;
                }
                else
                if (taskCanFinishInTurns <=1 && ufd.isRemainingAction()) {
                    score = 86f;
                }
                else
                if (taskCanFinishInTurns <= (ufd.getMovementRange() + 1 ) && ufd.isRemainingAction()) {
                    score = 32f + (12*taskCanFinishInTurns);
                }
                else
                    score = 0;

                // The factor 100 applies to every tier, so a score of 0 stays 0.
                if (aiTask.getTarget().isBridgeLikeUnitType() && isMasterBridgeBuilder){
                    Log.e("Bridge", "Master Bridge mender! :" + ufd.logMe());
                    score = score*100;
                }
                break;

            case 12:
            case 14:
            case 16:
                // Each of these needs a remaining action for the two better tiers; everything else
                // gets 11 before the square-root division.
                if (taskCanFinishInTurns<=1 && ufd.isRemainingAction()) score = 50.5f;
                else
                if (taskCanFinishInTurns<=(ufd.getMovementRange() + 1 ) && ufd.isRemainingAction()) score = 38f + (12*taskCanFinishInTurns);
                else
                    score = 11f;
                break;

            case 13:
            case 17:
                if (taskCanFinishInTurns<=1 && ufd.isRemainingAction()) score = 88f;
                else
                if (taskCanFinishInTurns<=(ufd.getMovementRange() + 1 ) && ufd.isRemainingAction()) score = 43f + (16*taskCanFinishInTurns);
                else
                    score = 11f;
                break;

            case 15:
                // Unlike types 12, 13, 14, 16 and 17, an out-of-reach doer here still keeps 38.
                if (taskCanFinishInTurns<=1 && ufd.isRemainingAction()) score = 85f;
                else
                if (taskCanFinishInTurns<=(ufd.getMovementRange() + 1 ) && ufd.isRemainingAction()) score = 48f + (13*taskCanFinishInTurns);
                else
                    score = 38f;
                if (isMasterBridgeBuilder){
                    Log.e("Bridge", "MAster Bridge builder! :" + ufd.logMe());
                    score = score*100;
                }
                break;

            case 19:
                // Being negative, this is never divided unless the added priority makes the total
                // positive, in which case it is divided by 100.
                score = -1f;
                break;

            default:
                score = 0;
                break;
        }

        // The distance passed is the possibly overwritten one, so in-range attackers and
        // converters are divided by 1 rather than their real distance.
        possibleAssignment.score = alterScoreOnDistance(aiTask, score, taskCanFinishInTurns);
    }

}
