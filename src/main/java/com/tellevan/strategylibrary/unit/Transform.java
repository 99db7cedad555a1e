package com.tellevan.strategylibrary.unit;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;

import java.util.ArrayList;

/**
 * Holds target unit types plus optional tech-dependent replacements, picked per player by
 * getTransform.
 */
public class Transform {
	public ArrayList<TechAndTransform> techDependentTransform;
	public int[] targetUnitTypes;
	public static enum ESpec {
		KEEP_HP,
		KEEP_HP_VALUE,
		KEEP_NAME,
		KEEP_ENCHANTS,
		TO_GAIA,
		TO_EFFECT_CASTER_PLAYER,
		RESET_ACTION,
		RESET_MOVEMENT,
		RESET_ACTION_MOVEMENT,
		CLEAR_ACTION,
		CLEAR_MOVEMENT,
		CLEAR_ACTION_MOVEMENT,
		DROP_ID,
		TO_LATEST_TYPE
	};
	private ESpec[] specs;
	public class TechAndTransform {
		int tech;
		Transform trn;
		public TechAndTransform( int tech, Transform trn) {
			this.tech = tech;
			this.trn = trn;
		}
	}
	
	public Transform(int[] ids, ESpec[] specs) {
		this.targetUnitTypes = ids;
		this.specs = specs;
	}
	
	public void addTechDependent(int tech, Transform t) {
		if (techDependentTransform == null)
			techDependentTransform = new ArrayList<>();
		techDependentTransform.add(new TechAndTransform(tech, t));
	}
	
	/**
	 * Entries are checked from the last added backwards, so a later entry wins. A null player
	 * matches the last entry; with no match this transform applies.
	 */
	public Transform getTransform(Player forPlayer) {
		if (techDependentTransform == null || techDependentTransform.size() <= 0)
			return this;
		
		// the last tech dependent transform the player has the tech for wins
		for (int i = techDependentTransform.size() - 1; i >= 0; --i) {
			if (forPlayer != null ? forPlayer.hasTech(techDependentTransform.get(i).tech) : true)
				return techDependentTransform.get(i).trn;
		}
		return this;
	}
	
	/**
	 * forcedType replaces the random pick, but TO_LATEST_TYPE still overrides it when a player is
	 * given.
	 */
	public int getTransformTargetUnitType(
			Player forPlayer, Integer forcedType
			){
		// applying transformation of unit to the target type
		int targetUnitType =
				// if forced type is not null use forced type
				(forcedType != null
					? forcedType
					// getting random target type if forced type is null
					: ZTSRandomize.arrayGetRandom(targetUnitTypes)
					);
		
		// if player (may be null as well) has target pushing to latest type spec
		if(forPlayer != null
				&& hasSpec(Transform.ESpec.TO_LATEST_TYPE)
				)
			targetUnitType = Unit.getProductionOverride(
					UnitSamples.getSample(targetUnitType),
					null,
					forPlayer, 
					UnitRelations.ERndProdScope.PRODUCTION,
					Unit.EOvr.ALL);
		
		return targetUnitType;
	}
	
	public boolean hasSpec(ESpec spec) {
		// A transform built without specs has none.
		if (specs == null)
			return false;
		for (ESpec s : specs)
			if (s == spec)
				return true;
		return false;
	}
}
