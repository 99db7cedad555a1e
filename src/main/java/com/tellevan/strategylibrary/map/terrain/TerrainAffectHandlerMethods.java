/*
 * Keeps a unit's terrain-based effects in line with the tile it stands on. applyToUnit first
 * strips every effect whose origin is 3. It then reads the unit's tile and, if that tile has a
 * terrain type, applies the effects of each terrain affect that matches the type, the unit's type
 * and the player's tech requirement.
 */
package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;

public class TerrainAffectHandlerMethods {

	private static void addAffects(Unit unit, int terrainID) {
		ArrayList<LoadConsts.TerrainAffect> affects = new ArrayList<LoadConsts.TerrainAffect>();
		if (Const.terrainAffects.affectList != null) {
			for (LoadConsts.TerrainAffect affect : Const.terrainAffects.affectList) {
				// Affects with no terrain type list never apply.
				if (affect.terrainTypeIds == null) {
					continue; // next affect check
				}
				boolean terrainRule = affect.hasTerrainTypeID(terrainID);
				boolean terrainUnitRule = affect.hasAffectedUnitType(unit.type);
				// The tech requirement counts as met when hasTechToRequirement returns null.
				boolean terrainPlayerRule = (unit.getPlayer().hasTechToRequirement(affect.requires, false, true) == null);
				if (terrainPlayerRule && terrainRule && terrainUnitRule) {
					affects.add(affect);
				}
			}
			// Matching affects are gathered first and applied afterwards, each effect id with
			// origin 3 and a modifier of 1f.
			for (LoadConsts.TerrainAffect terrainAffect : affects) {
				for (int effectID : terrainAffect.effects) {
					// origin 3: effect comes from the terrain
					EffectManager.applyEffectAttachAndRun(unit, null, 3,
							Const.effectDefs.get(effectID), false, null, new Unit.PropChgModifiers(1f));
				}
			}
		}
	}

	public static void applyToUnit(Unit unit) {
		if (Const.terrainAffects.hasTerrainAffects()) {
			// Removing before adding stops effects from an earlier tile from staying on, and stops
			// them stacking when the unit stays on the same terrain.
			removeAffects(unit);
			WorldMap.Tile tile = unit.map.getTileTerrain()[unit.getSafeRow()][unit.getSafeCol()];
			if (tile.hasTerrainTypeID()) {
				addAffects(unit, tile.terrainTypeID);
			}
		}
	}

	private static void removeAffects(Unit unit) {
		if (unit.weaponEffectAffects != null) {
			for (Unit.EffectAffect effectAffect : unit.getWeaponEffectsListClone()) {
				// origin 3: effect comes from the terrain
				if (effectAffect.origin == 3) {
					EffectManager.removeEffect(unit, effectAffect, true);
				}
			}
		}
	}
}
