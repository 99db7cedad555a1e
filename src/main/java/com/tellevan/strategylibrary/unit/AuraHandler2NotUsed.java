/*
 * Tracks auras without a tile grid: auraOwners maps each aura to its owner, and auraAffectedUnits
 * maps it to the units that received its related effect. Creating an aura measures each unit in
 * the given list against the owner's position and applies the effect to those within the radius. A
 * move is handled as a death followed by a creation for the unit and everything it carries, so its
 * auras and received effects are rebuilt. allGameUnits caches the unit list for unitShareAuras and
 * is cleared at the end of unitBeforeDie, unitCreated, unitMoved and
 * generateAurasOnGameLoadOrGenerate. Each step is logged under the AURA tag.
 */
package com.tellevan.strategylibrary.unit;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Const.EeffectBehaviours;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.EffectAffect;
import com.tellevan.strategylibrary.Unit.PropChgModifiers;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.WorldMap.TileLocation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * aura handler that checks the aura radius against all units of the game
 * instead of keeping per tile relations.
 */
public class AuraHandler2NotUsed {
    /**
     * Filled lazily in unitShareAuras and set to null after each unit or load entry point, so the
     * next event fetches a fresh list.
     */
    ArrayList<Unit> allGameUnits;
    WorldMap map;

    /**
     * Holds only the units for which applyEffect succeeded; this is what removal and
     * getAurasAffectingMe read.
     */
    transient  HashMap<EffectAffect, ArrayList<Unit>> auraAffectedUnits;
    /** the owner unit of each aura */
    transient HashMap<EffectAffect, Unit> auraOwners;

    public AuraHandler2NotUsed(WorldMap map) {
        this.map = map;
        if (auraAffectedUnits == null) auraAffectedUnits = new HashMap<>();
        if (auraOwners == null) auraOwners = new HashMap<>();
     }

    /**
     * The owner is recorded first, so a unit created later can test itself against this aura
     * through auraOwners.
     */
    private void auraCreated( EffectAffect eff, Unit owner, boolean beforeDie, ArrayList<Unit> allLocalPlayerUnits1){
        Log.e( "AURA","auraCreated " +owner.logMe()+  eff.logAura());
        int row  = owner.getSafeRowLATER(); int col = owner.getSafeColLATER();
        auraOwners.put(eff, owner);
        for (Unit unit : allLocalPlayerUnits1) {
            effectUnitIfNeeded(eff, owner, beforeDie, row, col, unit);
        }
    }

    private void effectUnitIfNeeded(EffectAffect eff, Unit owner, boolean beforeDie, int row, int col, Unit unit) {
        Log.e( "AURA","effectUnitIfNeeded "+"target"+unit.logMe()+" "+"owner"+owner.logMe()+ eff.logAura());
        Const.EffectDef def2 = eff.getEffectDef();
        // Distance runs from the owner's single position, without its size or carrier, to the
        // target's safe position; a unit exactly at the radius is still inside.
        int tileDiff = WorldMap.getTileDistance(row, col, unit.getSafeRow(), unit.getSafeCol());
        if (tileDiff <= def2.auraRadius) {
            ArrayList<Unit> auraUnits = auraAffectedUnits.get(eff);
            if (auraUnits == null) auraUnits = new ArrayList<>();
            // The related effect is applied with the owner as source, and the unit is added to the
            // list and the list stored only on success.
            boolean added =
                    EffectManager.applyEffect(unit, def2.effectDefIDRelated, owner, 0, beforeDie, new PropChgModifiers(1.0F));
            if (added) {
                Log.e( "AURA","applyEffect DONE "+unit.logMe()+ eff.logAura());
                auraUnits.add(unit);
                auraAffectedUnits.put(eff, auraUnits);

            } else {
                Log.e( "AURA","applyEffect FAIL "+unit.logMe()+ eff.logAura());

            }
        }
    }

    private ArrayList<EffectAffect> getAurasAffectingMe(Unit unit) {
        ArrayList<EffectAffect> arr = new ArrayList<>();
        for (EffectAffect e : auraAffectedUnits.keySet()) {
            if (auraAffectedUnits.get(e).contains(unit)){
                arr.add(e);
            }
        }
        return arr;
    }

    private boolean hasOtherAuraWithSameEffect(Unit myUnitRelated, EffectAffect myEffect, EffectAffect myAuraEffectAffect){
        // Same rule as in AuraHandler: a non-multipliable effect stays while another aura that
        // recorded this unit grants the same related id.
        if (        !myEffect.getEffectDef().isMultipliableEffect){
            for (EffectAffect eff : getAurasAffectingMe(myUnitRelated)) {
                if (eff != myAuraEffectAffect){
                    if (eff.getEffectDef().effectDefIDRelated == myEffect.getEffectDefID())
                        return true;
                }
            }
        }
        return false;
    }

    private void removeAuraEffectIfNeeded(Unit unit, EffectAffect myEffect, EffectAffect myAuraEffectAffect ){
        Log.e( "AURA","removeAuraEffectIfNeeded "+unit.logMe()+ myAuraEffectAffect.logAura());
        if (!hasOtherAuraWithSameEffect(unit, myEffect, myAuraEffectAffect)) {
            Log.e( "AURA","removeAuraEffectIfNeeded - remove "+unit.logMe());
            EffectManager.removeEffect(unit, myEffect, true);
        }
    }

    private void auraUnitRemove (EffectAffect auraEffect, Unit targetUnit){
        Log.e( "AURA","auraUnitRemove "+targetUnit.logMe()+auraEffect.logAura());

        ArrayList<Unit> auraUnits = auraAffectedUnits.get(auraEffect);

        if (auraUnits != null && auraUnits.contains(targetUnit)) {
            if (targetUnit.weaponEffectAffects != null) {
                Const.EffectDef auraDef = auraEffect.getEffectDef();
                EffectAffect unitEffectToRemove = null;
                for (EffectAffect e : targetUnit.weaponEffectAffects) {
                    if (e!=null && auraDef != null && e.getEffectDefID() == auraDef.effectDefIDRelated) {
                        unitEffectToRemove =e;
                        break;
                    }
                }

                if (unitEffectToRemove!= null){
                    removeAuraEffectIfNeeded(targetUnit, unitEffectToRemove, auraEffect);
                }
            }
            // The unit leaves the list even when its effect was kept for another aura.
            auraUnits.remove(targetUnit);
        }
    }

    private void unitBeforeDieInner(Unit unit){
        Log.e( "AURA","unitBeforeDieInner "+unit.logMe());
        // copied to an array, as auraBeforeVanish removes from auraOwners
        for (Object ef : auraOwners.keySet().toArray()) {
            EffectAffect e = (EffectAffect) ef;
            Unit owner = auraOwners.get(e);
            if (owner == unit){
                auraBeforeVanish(e);
            }
        }
        // After its own auras are gone, the unit also drops the effects it receives from every
        // other aura.
        ArrayList<EffectAffect> arr = getAurasAffectingMe(unit);
        for (EffectAffect eff : arr) {
            auraUnitRemove(eff, unit);
        }
    }

    private void unitCreatedInner(Unit unit){
        Log.e( "AURA","unitCreatedInner "+unit.logMe());
        // Spreads the unit's own auras first, then tests the unit against every aura in
        // auraOwners, which now includes the ones just added.
        unitShareAuras(unit, false);
        for (EffectAffect eff : auraOwners.keySet()) {
            Unit owner = auraOwners.get(eff);
            int row  = owner.getSafeRowLATER(); int col = owner.getSafeColLATER();
            effectUnitIfNeeded(eff, owner, false, row, col, unit);
        }
    }

    public void auraBeforeVanish(EffectAffect eff) {
        Log.e( "AURA","auraBeforeVanish "+eff.logAura());
        ArrayList<Unit> affUnits = auraAffectedUnits.get(eff);
        if (affUnits != null) {
            // The copy is needed because auraUnitRemove shrinks affUnits during the loop.
            ArrayList<Unit> exAffUnits = (ArrayList<Unit >) affUnits.clone();
            for (Unit u  : exAffUnits) {
                Log.e( "AURA","auraBeforeVanish "+u.logMe());
                auraUnitRemove(eff, u);
            }
        }
        auraAffectedUnits.remove(eff);
        auraOwners.remove(eff);
    }

    public void generateAurasOnGameLoadOrGenerate(boolean beforeDie) {
        // A single fetch serves the whole load, because unitShareAuras finds the cache set and
        // reuses it.
        allGameUnits = map.getAllPlayerUnits(null, 0 );
        for (Unit unit : allGameUnits) {
            unitShareAuras(unit, beforeDie);
        }

        allGameUnits =null;
    }
    public void unitBeforeDie(Unit unit) {
        Log.e( "AURA","unitBeforeDie "+unit.logMe());
        unitBeforeDieInner(unit);
        allGameUnits =null;
    }
    public void unitCreated(Unit unit) {
        Log.e( "AURA","unitCreated "+unit.logMe());
        unitCreatedInner(unit);
        allGameUnits =null;

    }

    public void unitMoved(Unit unit, TileLocation to) {
        Log.e( "AURA","unitMoved "+unit.logMe());
        // Each unit of the carried group is torn down and rebuilt in turn, so it both shares its
        // own auras and picks up the auras in range of its new position.
        ArrayList<Unit> arr = unit.getCarriedUnitsHierarchical();
        arr.add(unit);
        for (Unit u : arr) {
            unitBeforeDieInner(u);
            unitCreatedInner(u);
        }
        allGameUnits =null;

    }

    public void unitShareAuras(Unit unit, boolean beforeDie) {
        Log.e( "AURA","unitShareAuras "+unit.logMe());

        // Units under construction or without auras contribute nothing, and the cache is filled
        // only when there is work to do.
        if (!unit.isUnderConstruction &&  unit.hasAura()) {
            if (allGameUnits==null){
                allGameUnits = map.getAllPlayerUnits(null, 0 );
            }
            for (EffectAffect e :  unit.weaponEffectAffects) {
                if (e.getEffectDef().effectBehaviour== EeffectBehaviours.AURA_EFFECT) {
                    auraCreated(e, unit, beforeDie,allGameUnits);

                }
            }
        }
    }

}
