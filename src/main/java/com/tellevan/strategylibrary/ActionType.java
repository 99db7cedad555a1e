/*
 * Holds the list of action kinds a unit or action type has and answers yes/no questions about it:
 * whether any kind is corpse animation, summoning, aimed at allies or aimed at enemies. Each query
 * scans the array in order and returns on the first match, and a null array answers false to every
 * query.
 */
package com.tellevan.strategylibrary;

public class ActionType {
    /**
     * isOnAlly and isOnEnemy classify these constants: the E_ ones count as enemy-side and the A_
     * ones as ally-side. SUMMON and ANIMATE_CORPSE are in neither group, so a type can be both
     * onAlly and onEnemy, or neither.
     */
    public enum EAction {
        E_ATTACK_SIEGE,
        E_ATTACK_UNITS,
        E_NEG_HP,
        E_NEG_ARMOR,
        E_NEG_POWER,
        E_NEG_MOVEMENT,
        E_NEG_DISABLE,
        E_ATTACK_AREA_SIEGE,
        E_ATTACK_AREA_UNITS,
        E_CONVERT,
        E_AURA,
        A_HEAL,
        A_POS_HP,
        A_POS_ARMOR,
        A_POS_POWER,
        A_POS_MOVEMENT,
        A_AURA,
        SUMMON,
        ANIMATE_CORPSE,
    }
    /**
     * Holds the array that was passed in, not a copy. It may be null, and every query then treats
     * it as empty.
     */
    public EAction[] actions;

    public ActionType(EAction[] actions) {
        this.actions = actions;
    }

    public boolean animateCorpse() {
        if (actions != null) {
            for(EAction ea:actions) {
                if (ea==EAction.ANIMATE_CORPSE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is this action type/unit inherently on allied units?
     *
     * @return Returns true if any of the action is marked as on ally action
     */
    public boolean onAlly() {
        if (actions != null) {
            for(EAction ea:actions) {
                if (isOnAlly(ea)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is this action type/unit inherently on enemy units?
     * @return Returns true if any of the action is marked as on enemy action
     */
    public boolean onEnemy() {
        if (actions != null) {
            for(EAction ea:actions) {
                if (isOnEnemy(ea)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A constant added to EAction falls to default and counts as not on ally until it is listed
     * here.
     */
    private boolean isOnAlly(EAction ea) {
        switch (ea) {
            case A_AURA:
            case A_HEAL:
            case A_POS_HP:
            case A_POS_ARMOR:
            case A_POS_POWER:
            case A_POS_MOVEMENT:
                return true;
            default:
                return false;
        }
    }

    /**
     * As in isOnAlly, constants not listed here return false, SUMMON and ANIMATE_CORPSE included.
     */
    private boolean isOnEnemy(EAction ea) {
        switch (ea) {
            case E_ATTACK_SIEGE:
            case E_ATTACK_UNITS:
            case E_NEG_HP:
            case E_NEG_ARMOR:
            case E_NEG_POWER:
            case E_NEG_MOVEMENT:
            case E_NEG_DISABLE:
            case E_ATTACK_AREA_SIEGE:
            case E_ATTACK_AREA_UNITS:
            case E_CONVERT:
            case E_AURA:
                return true;
            default:
                return false;
        }
    }

    public boolean summon() {
        if (actions != null) {
            for(EAction ea:actions) {
                if (ea==EAction.SUMMON) {
                    return true;
                }
            }
        }
        return false;
    }
}
