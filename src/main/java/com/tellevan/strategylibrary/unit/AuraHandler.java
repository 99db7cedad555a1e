/*
 * Keeps aura effects on the units within range of their owners, using a grid that holds one
 * aura-to-owner map per tile. Creating an aura records it on every tile within its radius and
 * applies its related effect to the unit standing there and to the units that unit carries.
 * auraAffectedUnits remembers which units received each aura, so that removal can undo exactly
 * those. On a move, spawn or death, receivers are updated first by comparing the relations of the
 * tile left with those of the tile entered, and then the moved owners' auras are rebuilt. When
 * IS_AURA_HANDLER2 is set, auraBeforeVanish, auraUnitSpawnedOrMovedOrDies and
 * generateAurasOnGameLoadOrGenerate forward to AuraHandler2NotUsed instead.
 */
package com.tellevan.strategylibrary.unit;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Const.EeffectBehaviours;
import com.tellevan.strategylibrary.Const.EeffectTargets;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.EffectAffect;
import com.tellevan.strategylibrary.Unit.PropChgModifiers;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.WorldMap.TileLocation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * aura start: apply effect
 * aura ends: remove effect
 */
public class AuraHandler {
    /**
     * Static and mutable, so it switches every handler at once; the two handlers keep separate
     * maps, so auras built by one are not seen by the other.
     */
    public static  boolean IS_AURA_HANDLER2 =false;
    WorldMap map;
    /**
     * Built in the constructor so it is ready whenever the switch is on; it shares the map but
     * none of this class's aura state.
     */
    AuraHandler2NotUsed auraHandler2;
   /**
    * Wrapper for one tile's map, so a grid cell can stay null until an aura first reaches it.
    */
   class ListOfAuraOwnerRelation {
        /**
         * the auras covering this tile, each with the unit owning it
         */
        HashMap<EffectAffect, Unit> effectOwnerUnit;
    }
    /**
     * per tile the auras covering it; each tile has its own relation
     */
    transient ListOfAuraOwnerRelation[][] auraTiles ;
    /**
     * Maps each aura to the units that actually received its related effect; a unit is added only
     * when applyEffect succeeds. Like auraTiles this field is transient, so it is left out of
     * serialized state and has to be rebuilt, for example through
     * generateAurasOnGameLoadOrGenerate.
     */
    transient  HashMap<EffectAffect, ArrayList<Unit>> auraAffectedUnits;

    public AuraHandler(WorldMap map) {
        this.map = map;
        auraHandler2 = new AuraHandler2NotUsed(map);
        // The grid is indexed [row][column] with the map's dimensions, and unit and tile positions
        // are used as indices directly.
        if (auraTiles == null) auraTiles = new ListOfAuraOwnerRelation[map.mapSizeRows][map.mapSizeColumns];
        if (auraAffectedUnits == null) auraAffectedUnits = new HashMap<>();
    }
    /**
     * Scans rows row-radius-sizeRow to row+radius and columns col-radius to col+radius+sizeCol,
     * then keeps only the tiles within radius of the reference unit. For row 10, col 5, radius 2
     * and a 2x2 reference unit, that scans rows 6..12 and columns 3..9 and keeps the tiles at
     * distance at most 2.
     */
    private void auraCreated(EffectAffect eff, Unit owner, boolean beforeDie){
        int row  = owner.getSafeRowLATER(); int col = owner.getSafeColLATER();
        int auraRadius = eff.getEffectDef().auraRadius;
        int ownerSizeRow = owner.unitSizeRow;
        int ownerSizeCol = owner.unitSizeCol;
        // When getBiggestCarrier returns a unit, its size sets the scan box and it is the unit
        // measured from; otherwise the owner itself is the reference.
        Unit bigRefUnit = owner.getBiggestCarrier();
        if (bigRefUnit != null ){
            ownerSizeRow = bigRefUnit.unitSizeRow;
            ownerSizeCol = bigRefUnit.unitSizeCol;
        } else {
            bigRefUnit = owner;
        }
        for (int i = row - auraRadius - ownerSizeRow; i <= row + auraRadius; i++) {
            for (int j = col - auraRadius; j <= col + auraRadius +ownerSizeCol; j++) {
                // isTileInMap keeps scan positions that fall off the map edge out of the grid
                // index.
                if (map.isTileInMap(i, j)&&  WorldMap.getTileDistance(bigRefUnit, i, j) <= auraRadius){
                    auraCreatedDoAffectThisTile(eff, owner, beforeDie, i, j);
                }
            }
        }
    }

    /**
     * Called once for each tile in range, so a multi-tile unit can be reached from several of its
     * tiles; auraUnitAdd's contains check makes sure it gets the effect only once.
     */
    private void auraCreatedDoAffectThisTile(EffectAffect eff, Unit owner, boolean beforeDie, int i, int j) {
        ListOfAuraOwnerRelation o = auraTiles[i][j];
        // The aura is recorded on all tiles of a multi-tile unit only when this tile gets its
        // first relation. Every tile keeps its own relation.
        if (o == null) {
            o = new ListOfAuraOwnerRelation();
            o.effectOwnerUnit = new HashMap<>();
            auraTiles[i][j] = o;
            // Holds the unit occupying each tile, and is null for an empty tile.
            Unit unit1 = map.getTileUnits()[i][j];
            if (unit1 != null) {
                if (!unit1.isSingleTiled()) {
                    // Copies the aura onto every tile the unit covers, so the relation is found
                    // whichever of its tiles is later looked up.
                    for (TileLocation tl : unit1.getUnitTiles()) {
                        ListOfAuraOwnerRelation t = auraTiles[tl.row][tl.column];
                        if (t == null) {
                            t = new ListOfAuraOwnerRelation();
                            t.effectOwnerUnit = new HashMap<>();
                            auraTiles[tl.row][tl.column] = t;
                        }
                        t.effectOwnerUnit.put(eff, owner);
                    }
                }
            }
        }
        // put replaces the owner for an aura that is already present, so recording the same aura
        // twice leaves one entry.
        o.effectOwnerUnit.put(eff, owner);

        Unit unit =  map.getTileUnits()[i][j];
        if (unit != null) {
            // An inside-only aura starts from its owner, so it reaches the units the owner carries
            // rather than the unit standing on the tile.
            if (eff.getEffectDef().hasSpec(Const.ESpec.IS_AURA_AFFECTS_ONLY_INSIDE)){
                auraUnitAddHierarchical(eff, owner, owner, beforeDie, 0);
            } else {
                auraUnitAddHierarchical(eff, unit, owner, beforeDie, 0);
            }
        }
    }

    /**
     * the aura vanishes and is created again at the owner's new place
     * @param eff
     */
    private void auraMovedTo(EffectAffect eff, Unit owner) {
        // Every receiver loses the effect and every tile forgets the aura; then auraCreated redoes
        // both from the owner's current position.
        auraBeforeVanish(eff);
        auraCreated(eff, owner, false);
    }

    /**
     * handles the auras the owner carries: created when there is no target tile,
     * moved when there is one, removed when the owner dies
     * @param owner
     * @param to
     * @param dyingUnit
     */
    private void auraMovement(Unit owner, TileLocation to, boolean dyingUnit) {
        // A null from hasEffectAura means the owner has no aura, so nothing is touched.
        if (EffectManager.hasEffectAura(owner)==null) return;
        // Iterates over a copy, so the loop is unaffected if the owner's effect list changes while
        // effects are applied or removed.
        ArrayList<EffectAffect> clone = (ArrayList<EffectAffect>) owner.weaponEffectAffects.clone();
        for (EffectAffect eff : clone) {
            if (eff.getEffectDef().effectBehaviour== EeffectBehaviours.AURA_EFFECT) {
                // A dying owner only tears its auras down. A living owner rebuilds them, and a
                // null target means a fresh spawn that has nothing to remove yet.
                if (!dyingUnit) {
                    if (to != null) {
                        auraMovedTo(eff, owner);
                    } else {
                        auraCreated(eff, owner, false);
                    }
                } else {
                    auraBeforeVanish(eff);
                }
            }
        }
    }

    /**
     * applies the aura's related effect on the target unit, unless the aura excludes its owner
     */
    private void auraUnitAdd (EffectAffect aura, Unit targetUnit, Unit auraOwner, boolean beforeDie) {
        boolean okToAdd = true;
        // With the NOT_ME targets the owner itself is skipped, for example when it stands on a
        // tile of its own aura.
        if (       aura.getEffectDef().effectTargets ==  EeffectTargets.ENEMY_OR_FRIENDLY_BUT_NOT_ME
                || aura.getEffectDef().effectTargets ==  EeffectTargets.FRIENDLY_BUT_NOT_ME ){
            if (   targetUnit == auraOwner){
                okToAdd = false;
            }
        }
        if(okToAdd){
        ArrayList<Unit> auraUnits = auraAffectedUnits.get(aura);
        // A new list is stored in the map only after a successful apply, so an aura that reached
        // nobody has no entry.
        if (auraUnits == null) auraUnits = new ArrayList<Unit>();
        // A unit already holding this aura's effect is not given it again.
        if (!auraUnits.contains(targetUnit)) {
            Const.EffectDef def = aura.getEffectDef();
            if (def.effectBehaviour != EeffectBehaviours.AURA_EFFECT){
                throw new RuntimeException("PROGRAMMING or CONFIG ERROR!: aura put called on a non aura effect");
            } else {
                // Applies the aura's related effect definition, not the aura itself, with the
                // owner as source. On a false result the unit stays unrecorded, so a later removal
                // skips it.
                boolean added =
                        EffectManager.applyEffect(targetUnit, def.effectDefIDRelated, auraOwner, 0, beforeDie,
                                new PropChgModifiers(1.0F));
                if (added) {
                    auraUnits.add(targetUnit);
                    auraAffectedUnits.put(aura, auraUnits);
                }
            }
        }
        }
    }

    /**
     * removes the aura's related effect from the unit, unless another aura still gives the same effect
     * @param auraEffect
     * @param targetUnit
     */
    private void auraUnitRemove (EffectAffect auraEffect, Unit targetUnit){
        ArrayList<Unit> auraUnits = auraAffectedUnits.get(auraEffect);
        // A unit that was never recorded for this aura is ignored, so removing the same pair twice
        // does nothing the second time.
        if (auraUnits != null && auraUnits.contains(targetUnit)) {
            if (targetUnit.weaponEffectAffects != null) {
                Const.EffectDef auraDef = auraEffect.getEffectDef();
                EffectAffect unitEffectToRemove = null;
                // Takes the first effect whose definition id equals the aura's related id; if the
                // unit has several such effects, only that first one is considered.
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
            // The unit leaves this aura's list even when the effect stays because another aura
            // gives it; removing that other aura later then takes the effect off.
            auraUnits.remove(targetUnit);
        }
    }
    /**
     * removes the aura from the unit and from the units carried inside it;
     * the level stops the recursion
     */
    private void auraUnitRemoveHierarchical (EffectAffect eff, Unit targetUnit, int level){
        auraUnitRemove(eff, targetUnit);
        if (targetUnit.canCarry()&& targetUnit.isCarryingCurrently()){
            ArrayList<Unit> allCarriedUnits = targetUnit.getCarriedUnitsClone();
            for (Unit u : allCarriedUnits) {
                // Past depth 50 the carried units at that level are handled directly, and their
                // own cargo is not visited.
                if (level> 50){ auraUnitRemove(eff, u);} else{
                    auraUnitRemoveHierarchical(eff, u, level+1 );
                }
            }
        }
    }

    /**
     * Linear scan over all auras, collecting each aura whose receiver list contains the unit.
     */
    private ArrayList<EffectAffect> getAurasAffectingMe(Unit unit){
        ArrayList<EffectAffect> arr = new ArrayList<>();
        for (EffectAffect e : auraAffectedUnits.keySet()) {
            if (auraAffectedUnits.get(e).contains(unit)){
                arr.add(e);
            }
        }
        return arr;
    }
    /**
     * A multipliable effect is never kept for another aura, so each aura removes its own copy. For
     * example, auras A and B both grant non-multipliable effect 7 to a unit; when A goes, B is
     * found, so effect 7 stays.
     */
    private boolean hasOtherAuraWithSameEffect(Unit myUnitRelated, EffectAffect myEffect, EffectAffect myAuraEffectAffect){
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
        if (!hasOtherAuraWithSameEffect(unit, myEffect, myAuraEffectAffect))
           EffectManager.removeEffect(unit, myEffect, true);
    }

    /**
     * Applies the aura to the target and then, recursively, to every unit it currently carries.
     * Below depth 50 the recursion goes on, and after that the carried units get the aura
     * directly.
     */
    private void auraUnitAddHierarchical(EffectAffect eff, Unit targetUnit, Unit auraOwner, boolean beforeDie, int levelTooHigh) {
        // an aura affecting only inside skips its own owner
        if (!eff.getEffectDef().hasSpec(Const.ESpec.IS_AURA_AFFECTS_ONLY_INSIDE) || targetUnit != auraOwner){
            auraUnitAdd(eff, targetUnit, auraOwner, beforeDie);
        }
        if (targetUnit.canCarry() && targetUnit.isCarryingCurrently()){
            ArrayList<Unit> allCarriedUnits = targetUnit.getCarriedUnitsClone();
            for (Unit u : allCarriedUnits) {
                if (levelTooHigh > 50) {
                    auraUnitAdd(eff, u, auraOwner, beforeDie);
                } else {
                    auraUnitAddHierarchical(eff, u, auraOwner, beforeDie, levelTooHigh + 1);
                }
            }
        }
    }

    /**
     * @param eff
     */
    public void auraBeforeVanish(EffectAffect eff) {
        if (IS_AURA_HANDLER2) {
            auraHandler2.auraBeforeVanish(eff);
        } else {
            auraBeforeVanishNOU(eff);
        }
    }

    private void auraBeforeVanishNOU(EffectAffect eff) {
        ArrayList<Unit> affUnits = auraAffectedUnits.get(eff);
        if (affUnits != null) {
            // The copy is needed because auraUnitRemove removes each unit from affUnits while this
            // loop runs.
            ArrayList<Unit> exAffUnits = (ArrayList<Unit >) affUnits.clone();
            for (Unit u  : exAffUnits) {
                auraUnitRemove(eff, u);
            }
        }
        auraAffectedUnits.remove(eff);
        // Scans the whole grid, rows times columns, because the tiles an aura covered are not
        // stored per aura.
        for (int i = 0; i < auraTiles.length; i++) {
            for (int j = 0; j < auraTiles[i].length; j++) {
                ListOfAuraOwnerRelation o = auraTiles[i][j];
                if (o != null) {
                    o.effectOwnerUnit.remove(eff);
                }
            }
        }
    }
    public void auraUnitSpawnedOrMovedOrDies(Unit unit, TileLocation to, boolean beforeDie) {
        if (IS_AURA_HANDLER2){
            // beforeDie is checked before to, so a dying unit is never treated as moved.
            if (beforeDie){
                auraHandler2.unitBeforeDie(unit);
            } else {
                if (to != null){
                    auraHandler2.unitMoved(unit,to);
                } else {
                    auraHandler2.unitCreated(unit);
                }
            }
        } else {
        auraUnitSpawnedOrMovedOrDiesNOU(unit, to, beforeDie);
        }
    }
    private void auraUnitSpawnedOrMovedOrDiesNOU(Unit unit, TileLocation to, boolean beforeDie) {
        if (unit.isUnderConstruction) {
            // units under construction are skipped
            return;
        }
        // The unit and all the units it carries at any depth are updated together.
        ArrayList<Unit> affectedUnits = unit.getCarriedUnitsHierarchical();
        affectedUnits.add(unit);
        ArrayList<Unit> withAuras = new ArrayList<>();
        ArrayList<Unit> withoutAuras = new ArrayList<>();
        for (Unit carried : affectedUnits){
            if (carried.hasAura()){ withAuras.add(carried);
            } else {
                withoutAuras.add(carried);
            }
        }

        // Units without auras update first, then aura owners update as receivers, and only after
        // that are the owners' auras rebuilt. This way every receiver update reads the tile
        // relations as they stood before this group's auras moved.
        for (Unit u : withoutAuras){
            unitMovement(u, to, beforeDie);
        }
        for (Unit u : withAuras){
                unitMovement(u, to, beforeDie);
        }
        for (Unit u : withAuras){
            auraMovement(u, to, beforeDie);
        }

    }

    public void generateAurasOnGameLoadOrGenerate(boolean beforeDie) {
        if (IS_AURA_HANDLER2){
            auraHandler2.generateAurasOnGameLoadOrGenerate(beforeDie);
        } else {
            generateAurasOnGameLoadOrGenerateNOU(beforeDie);
        }
    }

    /**
     * creates the auras of all finished units
     * @param beforeDie
     */
    private void generateAurasOnGameLoadOrGenerateNOU(boolean beforeDie) {
        // Units under construction are skipped, as on the spawn and move path.
        ArrayList<Unit> arr = map.getAllPlayerUnits(null, 0 );
        for (Unit u : arr){
            if(!u.isUnderConstruction){
                if (u.weaponEffectAffects!= null && u.weaponEffectAffects.size()>0){
                    for (EffectAffect e : u.getWeaponEffectsListClone()) {
                        if (e.getEffectDef().effectBehaviour==EeffectBehaviours.AURA_EFFECT) {
                            auraCreated(e, u, beforeDie);
                        }
                    }
                }
            }
        }
    }

    /**
     * removes the auras of the left tile and adds the auras of the current tile
     * that the unit did not have already
     * @param unit
     * @param to
     * @param beforeDie
     */
    public void unitMovement(Unit unit, TileLocation to, boolean beforeDie){

        HashMap<EffectAffect, Unit> affectRemoves = null;
        HashMap<EffectAffect, Unit> addAffects = null;
        ListOfAuraOwnerRelation oldRelations = null;
        ListOfAuraOwnerRelation toRelation = null;
        // The tile given by to supplies the old relations, and the unit's current position
        // supplies the new ones.
        if (to!= null) {
            oldRelations = auraTiles[to.row][to.column];
        }

        int newRow = unit.getSafeRowLATER();
        int newCol = unit.getSafeColLATER();
        if (newRow > -1 && newCol > -1) {   // the unit may be off the map
            if (!beforeDie) {
                toRelation= auraTiles[newRow][newCol]  ;
            } else {
                toRelation = null;
                oldRelations = auraTiles[newRow][newCol]; // dying: remove the auras of the current tile
            }
        }
        // When both sides are non-empty, each side is reduced by the other's auras, so only the
        // differences act. For example, old {A, B} and new {B, C} removes A, adds C and leaves B
        // untouched.
        if (oldRelations != null && oldRelations.effectOwnerUnit.size() > 0 && toRelation != null && toRelation.effectOwnerUnit.size() > 0) {
            affectRemoves = (HashMap<EffectAffect, Unit>) oldRelations.effectOwnerUnit.clone();
            addAffects = (HashMap<EffectAffect, Unit>) toRelation.effectOwnerUnit.clone();
            for (EffectAffect eff : oldRelations.effectOwnerUnit.keySet()) {
                addAffects.remove(eff);
            }
            for (EffectAffect eff : toRelation.effectOwnerUnit.keySet()) {
                affectRemoves.remove(eff);
            }
        } else if (oldRelations != null && oldRelations.effectOwnerUnit.size() > 0) {
            // No auras on the new tile, which includes the dying case where toRelation is null, so
            // every old aura is removed.
            affectRemoves = (HashMap<EffectAffect, Unit>) oldRelations.effectOwnerUnit.clone();
        } else if (toRelation != null && toRelation.effectOwnerUnit.size() > 0) {
            addAffects = (HashMap<EffectAffect, Unit>) toRelation.effectOwnerUnit.clone();
        }

        if (affectRemoves != null) {
            for (EffectAffect eff : affectRemoves.keySet()) {
                // auraUnitRemove does nothing for an aura the unit never received.
                auraUnitRemove(eff, unit);
            }
        }

        if (addAffects != null) {
            for (EffectAffect eff : addAffects.keySet()) {
                boolean doEffect = true;
                    boolean auraOnly = eff.getEffectDef().hasSpec(Const.ESpec.IS_AURA_AFFECTS_ONLY_INSIDE);
                if (auraOnly){    // must be carried by the aura owner
                    // The owner recorded on the tile is the carrier to test; if no owner is
                    // recorded, the effect is still applied.
                    Unit carrierAuraOwner = addAffects.get(eff);
                    if (carrierAuraOwner != null && !unit.isCarriedByThisCarrier(carrierAuraOwner)){
                        doEffect = false;
                    }
                }
                if (doEffect) {
                    // auraUnitAdd still applies its own NOT_ME and duplicate checks, with the
                    // owner recorded on the tile as source.
                    auraUnitAdd(eff, unit, addAffects.get(eff), beforeDie);
                }
            }
        }
    }
}
