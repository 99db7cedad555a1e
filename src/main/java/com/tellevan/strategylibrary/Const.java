package com.tellevan.strategylibrary;

import android.util.SparseArray;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Loaded game constants: effect definitions, terrain types, transformations, category modifier
 * relations and predefined in-game messages, with their lookups. One instance lives in Game.consts
 * (TerrainType is an inner class created through it).
 */
public class Const {

	public static SparseArray<EffectDef> effectDefs = new SparseArray<>();
	public static SparseArray<TerrainType> terrainTypes = new SparseArray<>();
	public static LoadConsts.TerrainAffects terrainAffects;
	/** Predefined messages by id; negative ids are the game engine's own messages. */
	public static SparseArray<PredefMessage> predefMessages = new SparseArray<>();
	static HashMap<String, Transform> transformations = new HashMap<>();
	/** Category modifier relations (from category -> categories), from the consts file. */
	static HashMap<Integer, HashSet<Integer>> unitModifierRels = new HashMap<>();

	public Const() {
		ensurePredefMessages();
	}

	/** Fills predefMessages once the app context is there. */
	static void ensurePredefMessages() {
		if (predefMessages.size() == 0 && ZTSApplication.getContext() != null) {
			// engine messages (negative ids) and the ones a player may pick; texts by resource name
			addPredef(-103, "predef_msg_player_resigned", false);
			addPredef(-106, "predef_msg_death_touch", false);
			addPredef(1, "predef_msg_attack", false);
			addPredef(2, "predef_msg_defend", false);
			addPredef(3, "predef_msg_help", false);
			addPredef(4, "predef_msg_here", true);
			addPredef(5, "predef_msg_good_game", false);
		}
	}

	private static void addPredef(int id, String resName, boolean alliesOnly) {
		int res = ZTSApplication.getContext().getResources().getIdentifier(resName, "string", ZTSApplication.getContext().getPackageName());
		if (res != 0) predefMessages.put(id, new PredefMessage(id, res, alliesOnly));
	}

	/** The messages a player may send to the given audience. */
	public ArrayList<PredefMessage> predefMessagesGetFilteredList(GameMessages.EMessageTargetType target) {
		ensurePredefMessages();
		ArrayList<PredefMessage> ret = new ArrayList<>();
		for (int i = 0; i < predefMessages.size(); i++) {
			PredefMessage m = predefMessages.valueAt(i);
			if (m.id > 0 && (!m.alliesOnly || target == GameMessages.EMessageTargetType.ALL_ALLIES)) ret.add(m);
		}
		return ret;
	}

	public static void addUnitModifierRel(int fromCat, int toCat) {
		HashSet<Integer> s = unitModifierRels.get(fromCat);
		if (s == null) unitModifierRels.put(fromCat, s = new HashSet<>());
		s.add(toCat);
	}

	/** Whether the buildable belongs to the category (group) directly or through a modifier relation. */
	public static boolean isBuildableInGroup(int buildable, int group) {
		if (inCategory(buildable, group)) return true;
		HashSet<Integer> to = unitModifierRels.get(group);
		if (to != null) for (int c : to) if (inCategory(buildable, c)) return true;
		return false;
	}

	static boolean inCategory(int unitType, int cat) {
		CategoryHandler.CategoryAss ass = CategoryHandler.categoryAsses == null ? null : CategoryHandler.categoryAsses.get(cat);
		ArrayList<Integer> units = ass == null ? null : ass.getCategoryContents(true, 0);
		return units != null && units.contains(unitType);
	}

	/** Terrain type id by its JSON class name (jsonNaming or idString); null when unknown. */
	public static Integer getTerrainIDByTypeName(String name) {
		for (int i = 0; i < terrainTypes.size(); i++) {
			TerrainType t = terrainTypes.valueAt(i);
			if (ZTSPacket.cmpString(t.jsonNaming, name) || ZTSPacket.cmpString(t.idString, name)) return t.id;
		}
		return null;
	}

	public static int translateTerrainTypeIDString(String idString) {
		for (int i = 0; i < terrainTypes.size(); i++)
			if (ZTSPacket.cmpString(terrainTypes.valueAt(i).idString, idString)) return terrainTypes.valueAt(i).id;
		return -1;
	}

	public static int translateEffectDefIDString(String name) {
		for (int i = 0; i < effectDefs.size(); i++)
			if (ZTSPacket.cmpString(effectDefs.valueAt(i).effectNameString, name)) return effectDefs.keyAt(i);
		return -1;
	}

	public static Transform getTransformation(String name) { return transformations.get(name); }

	public enum EEffectTriggers { ON_DAMAGED, ON_DAMAGES, ON_DIED, ON_KILL_ENEMY }

	public enum ESpec { IS_AURA_AFFECTS_ONLY_INSIDE, WEARS_OFF_AFTER_ATTACK }

	public enum EeffectBehaviours { NORMAL_EFFECT, AURA_EFFECT }

	public enum EeffectTargets { ANY, ENEMY, FRIENDLY, ENEMY_OR_FRIENDLY_BUT_NOT_ME, FRIENDLY_BUT_NOT_ME }

	/**
	 * An effect (spell, weapon effect, aura, terrain effect), read by Gson from its JSON file. The
	 * trn* names are translated into the id fields by LoadEffectDefs.
	 */
	public static class EffectDef {
		public int effectDefID;
		public String effectNameString;
		public int effectNameResID;
		/** Groups this effect belongs to (see affectedEffectGroups of other effects). */
		public ArrayList<String> effectGroups;
		public ArrayList<String> affectedEffectGroups;
		public String[] trnAffectedEffectDefs;
		public int[] affectedEffectDefs;
		public EeffectBehaviours effectBehaviour = EeffectBehaviours.NORMAL_EFFECT;
		public EeffectTargets effectTargets = EeffectTargets.ANY;
		/** Turns the effect lasts; 0 or less = until removed. */
		public int duration;
		public int castRange = 1;
		public int auraRadius;
		public boolean isMultipliableEffect;
		/** Positive effects help their target (heal, boost); the AI and triggers tell them apart. */
		public boolean isPositive;
		/** The trigger that runs this effect again while it is on a unit (null = none). */
		public EEffectTriggers runOnTrigger;
		public boolean removeOnTrigger;
		public Integer priority = 100;
		public int effectDefIDRelated, effectDefIDOnFail;
		public String trnEffectDefIDRelated, trnEffectDefIDOnFail;
		public int propertyChangerUnitID = -1, propertyChangerUnitIDForCaster = -1;
		public String trnActionUnitID, trnActionUnitIDForCaster;
		public int systemSpecialEffectID;
		public String trnSystemSpecialEffectID;
		private int indicatorTextureID;
		public int buttonTextureID, actionTextureID, projectileSpriteID, decorSpellcastSpriteID, spotAnimationSpriteID;
		public String trnIndicatorTextureID, trnButtonTextureID, trnActionTextureID, trnProjectileSpriteID,
				trnDecorSpellcastSpriteID, trnSpotAnimationSpriteID;
		public Unit.EWeaponSlotType[] removingWeaponSlotTypes;
		public int[] removingWeaponSlots;
		public ArrayList<String> trnRequires;
		public ArrayList<Integer> requires;
		public Unit.UnitList trnSpecCostTypeList;
		public int[] specCostTypeList;
		public ArrayList<String> trnSpecs;
		public ESpec[] specs;
		public String trnTransformTo;
		public transient Transform transformTo;

		/** Registers the definition under its id (a later one with the same id replaces it). */
		public void init(int id, boolean silent) {
			effectDefID = id;
			effectDefs.put(id, this);
		}

		/** Consistency checks after translation; throws on a definition that can't work. */
		public void initChecks() {
			if (effectBehaviour == EeffectBehaviours.AURA_EFFECT && (auraRadius <= 0 || effectDefIDRelated <= 0))
				throw new RuntimeException("aura effect without radius or related effect: " + effectNameString);
			if (effectDefIDRelated > 0 && effectDefs.get(effectDefIDRelated) == null)
				throw new RuntimeException("related effect missing: " + effectNameString);
		}

		public int getIndicatorTextureID() { return indicatorTextureID; }

		public void setIndicatorTextureID(int id) { indicatorTextureID = id; }

		public Integer getPriority() { return priority == null ? 0 : priority; }

		/** The texture shown on the target of the action: the action texture, else the button texture. */
		public int getSmartActionTextureID() { return actionTextureID != 0 ? actionTextureID : buttonTextureID; }

		public boolean hasSpec(ESpec spec) {
			if (specs != null) for (ESpec s : specs) if (s == spec) return true;
			return false;
		}

		public boolean isInGroup(ArrayList<String> groups) {
			if (effectGroups == null || groups == null) return false;
			for (String g : groups) if (effectGroups.contains(g)) return true;
			return false;
		}

		public boolean isRangedSpell() { return castRange > 1; }
	}

	/** A message of the in-game message log with a fixed text. */
	public static class PredefMessage {
		public int id;
		public int textID;
		public boolean alliesOnly;

		public PredefMessage(int id, int textID, boolean alliesOnly) {
			this.id = id;
			this.textID = textID;
			this.alliesOnly = alliesOnly;
		}
	}

	/** A terrain type (or a group of terrain types); registers itself in terrainTypes. */
	public class TerrainType {
		public int id;
		public String idString, jsonNaming;
		public int rgb;
		public WorldMap.ETileType oldTileTypeForBackwardCompatibility;
		public boolean isWater;
		/** For a group: the terrain types it stands for. */
		public int[] groupedTerrainTypes;

		public TerrainType(int id, String idString, String jsonNaming, int rgb, WorldMap.ETileType tileType) {
			this.id = id;
			this.idString = idString;
			this.jsonNaming = jsonNaming;
			this.rgb = rgb;
			this.oldTileTypeForBackwardCompatibility = tileType;
			terrainTypes.put(id, this);
		}

		public TerrainType(int id, String idString, int[] groupedTerrainTypes) {
			this.id = id;
			this.idString = idString;
			this.groupedTerrainTypes = groupedTerrainTypes;
			terrainTypes.put(id, this);
		}
	}

	/** A named transformation; registers itself for getTransformation. */
	public static class TransformType {
		public String name;
		public Transform transform;

		public TransformType(String name, Transform transform) {
			this.name = name;
			this.transform = transform;
			transformations.put(name, transform);
		}
	}
}
