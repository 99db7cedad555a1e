/*
 * Holds the numeric ids for techs, effects and unit types of one game, and implements IUnits so
 * the strategy library can query build orders, tech checks, army ratio limits and per-unit setup.
 * Unit bonus tables are written onto a Unit as two parallel arrays by bonus or bonusG, using Ub
 * and Gb for overrides and a, am and ar to build the int arrays passed in. The build-order lists,
 * allUnitTypes, the TMX relation map and the Android context are static, so every instance shares
 * them.
 */
package com.tellevan.ageofmodernwars;

import android.content.Context;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.IUnits;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Units  implements IUnits
{	
	/**
	 * Checked by both hasTechSeeAllyLOS and isTechSeeAllyLOS, so the two stay in step only while
	 * both use this constant.
	 */
	public static final int TECH_WRITING = 1000;
	public static final int TECH_LOYALTY = 1001;
	public static final int TECH_HEAVY_TANKS = 1002;
	/**
	 * Tech ids from TECH_PROPERTY_CHANGE_FIRST to TECH_PROPERTY_CHANGE_LAST are collected by hasTechPropertyChange.
	 */
	public static final int TECH_PROPERTY_CHANGE_FIRST = 2000;
	public static final int TECH_PROPERTY_CHANGE_LAST = 2999;
	/**
	 * Lies inside the 2000..2999 property-change range, so a player holding it also gets it back
	 * from hasTechPropertyChange.
	 */
	public static final int TECH_STEAL = 2005;
	
	/**
	 * Effect ids start at 10000, above every tech id (1000..2999) and unit id (100..705) declared
	 * here, so the ranges don't collide.
	 */
	public static final int EFFECT_AFFECT_TORPEDO_DAMAGE = 10000;
	public static final int EFFECT_AFFECT_FLAMETHROWER = 10001;
	
	/**
	 * Unit ids are grouped in numeric blocks by name prefix: US from 100, German from 301, Russian
	 * from 501, neutral at 600, Japanese from 700; some blocks have gaps, e.g. Russian 536 to 538.
	 */
	public static final int UNIT_TC = 100;
	public static final int UNIT_US_SHERMAN = 101;
	public static final int UNIT_US_FLETCHER = 102;
	public static final int UNIT_US_TANK_HELLCAT = 103;
	public static final int UNIT_US_SHIP_SUMNER_DESTROYER = 104;
	public static final int UNIT_US_INF_INFANTRY = 105;
	public static final int UNIT_US_PLANE_CORSAIR = 106;
	public static final int UNIT_US_PLANE_B17 = 107;
	public static final int UNIT_US_SHIP_CRUISER_NORTHHAMPTON = 108;
	public static final int UNIT_US_SHIP_SUB_GATO = 109;
	public static final int UNIT_US_SHIP_SUB_GATO_SUBMERGE = 110;
	public static final int UNIT_US_AAA_BOFORS40 = 111;
	public static final int UNIT_US_ARTILLERY_M101_HOWITZER = 112;
	public static final int UNIT_US_VEHICLE_TRANSPORT_JIMMY = 113;
	public static final int UNIT_US_PLANE_WILDCAT = 114;
	public static final int UNIT_US_INF_MACHINEGUN = 115;
	public static final int UNIT_US_INF_AT_RIFLE = 116;
	public static final int UNIT_US_BLD_SANDBAG_BUNKER = 117;
	public static final int UNIT_US_TANK_M26_PERSHING = 118;
	public static final int UNIT_US_TANK_M3_STUART = 119;
	public static final int UNIT_US_BLD_CALTROPS = 120;
	public static final int UNIT_US_SHIP_BATTLESHIP_WYOMING = 121;
	public static final int UNIT_US_BLD_AIRPORT = 122;
	public static final int UNIT_US_BLD_TANK_FACTORY = 123;
	public static final int UNIT_US_VEHICLE_JEEP = 124;
	public static final int UNIT_US_AA_M16 = 125;
	public static final int UNIT_US_SHIP_TRANSPORT_HIGGINS = 126;
	public static final int UNIT_US_SHIP_AIRCRAFT_CARRIER_LEXINGTON = 127;
	public static final int UNIT_US_ARTILLERY_SPG_M12 = 128;
	public static final int UNIT_US_BLD_CONCRETE_ARTILLERY = 129;
	public static final int UNIT_US_ARTILLERY_M7 = 130;
	public static final int UNIT_US_INF_FLAME = 131;
	public static final int UNIT_US_BLD_CONCRETE_AA = 132;
	public static final int UNIT_US_BLD_SHIPYARD = 133;
	public static final int UNIT_US_INF_MORTAR = 134;
	public static final int UNIT_US_INF_BAZOOKA = 135;
	public static final int UNIT_US_VEHICLE_M3_HALF_TRACK = 136;
	public static final int UNIT_US_BLD_BARRACKS = 137;

	public static final int UNIT_RU_T34 = 501;
	public static final int UNIT_RU_FLETCHER = 502;
	public static final int UNIT_RU_SPG_SU_76_SUCHKA = 503;
	public static final int UNIT_RU_SHIP_SUMNER_DESTROYER = 504;
	public static final int UNIT_RU_INF_INFANTRY = 505;
	public static final int UNIT_RU_PLANE_IL2 = 506;
	public static final int UNIT_RU_PLANE_TU_SB2 = 507;
	public static final int UNIT_RU_SHIP_CRUISER_NORTHHAMPTON = 508;
	public static final int UNIT_RU_SHIP_SUB_GATO = 509;
	public static final int UNIT_RU_SHIP_SUB_GATO_SUBMERGE = 510;
	public static final int UNIT_RU_AA_76MM_M1938 = 511;
	public static final int UNIT_RU_ARTILLERY_122MM_HOWITZER = 512;
	public static final int UNIT_RU_VEHICLE_TRANSPORT = 513;
	public static final int UNIT_RU_PLANE_YAK1 = 514;
	public static final int UNIT_RU_INF_MACHINEGUN = 515;
	public static final int UNIT_RU_INF_AT_RIFLE = 516;
	public static final int UNIT_RU_BLD_SANDBAG_BUNKER = 517;
	public static final int UNIT_RU_TANK_KV1 = 518;
	public static final int UNIT_RU_TANK_BT7 = 519;
	public static final int UNIT_RU_BLD_CALTROPS = 520;
	public static final int UNIT_RU_SHIP_BATTLESHIP_WYOMING = 521;
	public static final int UNIT_RU_BLD_AIRPORT = 522;
	public static final int UNIT_RU_BLD_TANK_FACTORY = 523;
	public static final int UNIT_RU_VEHICLE_BA_64 = 524;
	public static final int UNIT_RU_AA_GAZ = 525;
	public static final int UNIT_RU_SHIP_TRANSPORT = 526;
	public static final int UNIT_RU_SHIP_AIRCRAFT_CARRIER_LEXINGTON = 527;
	public static final int UNIT_RU_ARTILLERY_SPG_M12 = 528;
	public static final int UNIT_RU_BLD_CONCRETE_ARTILLERY = 529;
	public static final int UNIT_RU_ARTILLERY_KATYUSHA_BM13 = 530;
	public static final int UNIT_RU_AA_76MM_M1938_AT = 531;
	public static final int UNIT_RU_INF_FLAME = 532;
	public static final int UNIT_RU_BLD_CONCRETE_AA = 533;
	public static final int UNIT_RU_BLD_SHIPYARD = 534;
	public static final int UNIT_RU_INF_MORTAR = 535;
	public static final int UNIT_RU_BLD_BARRACKS = 539;
	
	public static final int UNIT_JP_INF_INFANTRY = 700;
	public static final int UNIT_JP_INF_OFFICER = 701;
	public static final int UNIT_JP_ARTILLERY_TYPE91_HOWITZER = 702;
	public static final int UNIT_JP_INF_MACHINEGUN = 703;
	public static final int UNIT_JP_INF_AT_RIFLE = 704;
	public static final int UNIT_JP_TANK_T95_HA_GO = 705;
	
	public static final int UNIT_GER_PANZER_III = 301;
	public static final int UNIT_GER_FLETCHER = 302;
	public static final int UNIT_GER_TANK_MARDER_II = 303;
	public static final int UNIT_GER_SHIP_SUMNER_DESTROYER = 304;
	public static final int UNIT_GER_INF_INFANTRY = 305;
	public static final int UNIT_GER_PLANE_FOCKEWULF_FW_190 = 306;
	public static final int UNIT_GER_PLANE_JU88 = 307;
	public static final int UNIT_GER_SHIP_CRUISER_DEUTSCHLAND = 308;
	public static final int UNIT_GER_SHIP_SUB_GATO = 309;
	public static final int UNIT_GER_SHIP_SUB_GATO_SUBMERGE = 310;
	public static final int UNIT_GER_AAA_FLAK_88 = 311;
	public static final int UNIT_GER_ARTILLERY_LEFH18_HOWITZER = 312;
	public static final int UNIT_GER_VEHICLE_TRANSPORT = 313;
	public static final int UNIT_GER_PLANE_MESSERSCHMITT_BF109 = 314;
	public static final int UNIT_GER_INF_MACHINEGUN = 315;
	public static final int UNIT_GER_INF_AT_RIFLE = 316;
	public static final int UNIT_GER_BLD_SANDBAG_BUNKER = 317;
	public static final int UNIT_GER_TANK_PANTHER = 318;
	public static final int UNIT_GER_PANZER_II = 319;
	public static final int UNIT_GER_BLD_CALTROPS = 320;
	public static final int UNIT_GER_SHIP_BATTLESHIP_BISMARCK = 321;
	public static final int UNIT_GER_BLD_AIRPORT = 322;
	public static final int UNIT_GER_BLD_TANK_FACTORY = 323;
	public static final int UNIT_GER_VEHICLE_KUBELWAGEN = 324;
	public static final int UNIT_GER_AA_FLAKPANZER_IV = 325;
	public static final int UNIT_GER_TANK_TIGER_I = 326;
	public static final int UNIT_GER_AAA_FLAK_88_AT = 327;
	public static final int UNIT_GER_SHIP_TRANSPORT_HIGGINS = 328;
	public static final int UNIT_GER_SHIP_AIRCRAFT_CARRIER_LEXINGTON = 329;
	public static final int UNIT_GER_ARTILLERY_SPG_HUMMEL = 330;
	public static final int UNIT_GER_BLD_CONCRETE_ARTILLERY = 331;
	public static final int UNIT_GER_BLD_WALL = 332;
	public static final int UNIT_GER_BLD_BRIDGE = 333;
	public static final int UNIT_GER_BLD_LAND_MINES = 334;
	public static final int UNIT_GER_BLD_WATER_MINES = 335;
	public static final int UNIT_GER_INF_FLAME = 336;
	public static final int UNIT_GER_BLD_CONCRETE_AA = 337;
	public static final int UNIT_GER_BLD_SHIPYARD = 338;
	public static final int UNIT_GER_INF_MORTAR = 339;
	public static final int UNIT_GER_INF_PANZERSCHRECK = 340;
	public static final int UNIT_GER_BLD_GUN_FACTORY = 341;
	public static final int UNIT_GER_AT_PAK_38_AT = 342;
	public static final int UNIT_GER_TANK_PANZER_I = 343;
	public static final int UNIT_GER_BLD_BARRACKS = 349;
	
	public static final int UNIT_NEUTRAL_WRECK_TANK1 = 600;

	/**
	 * Returned as is by getMaxUnitValue.
	 */
	public static final float MAXIMAL_UNIT_VALUE = 60;

	/**
	 * The getters return these arrays themselves, not copies, so a caller that writes into one
	 * changes it for every user.
	 */
	private static int[] buildOrderUnits =
	{
	};
	private static int[] buildOrderTechs =
	{
		};
	private static int[] buildOrderNotListeds =
		{
		};	
	private static int[] allUnitTypes = {};
	/**
	 * Runs once when the class loads, after the field initializers above it, so the three lists
	 * are already set; with all three empty the merged result is an empty array.
	 */
	static
	{
		allUnitTypes = ZTSPacket.arrayMergeSafe(allUnitTypes, buildOrderUnits);
		allUnitTypes = ZTSPacket.arrayMergeSafe(allUnitTypes, buildOrderTechs);
		allUnitTypes = ZTSPacket.arrayMergeSafe(allUnitTypes, buildOrderNotListeds);
		// Sorted ascending so the order of allUnitTypes doesn't depend on which of the three lists
		// an id came from.
		Arrays.sort(allUnitTypes);
	}
	/**
	 * Shared by all instances and handed out by getArrTMXPropertyUnitTypeRelation; nothing in this
	 * class puts entries into it.
	 */
	public static HashMap<String, Integer> arrTMXPropertyUnitTypeRelation = new HashMap<String, Integer>();
	
	/**
	 * Finalizes a unit's arrays after it has been created or copied from a sample; does nothing here.
	 */
	public void finalizeArrays(Unit unit)
	{

	}

	/** assign bonus value field against unit types */
	public static void bonus(Unit unit, int[] arrUnitTypes, float arrUnitTypesDefaultValue, Ub... arrUnitTypeBonus)
	{
		// The unit keeps a reference to the caller's array, so later writes to arrUnitTypes change
		// this unit's bonus list too.
		unit.haveBonusAgainst = arrUnitTypes;
		// haveBonusValueAgainst is kept parallel to haveBonusAgainst: slot i holds the bonus
		// against the type at slot i, and every slot starts at the default.
		unit.haveBonusValueAgainst = new float[unit.haveBonusAgainst.length];
		Arrays.fill(unit.haveBonusValueAgainst, arrUnitTypesDefaultValue);

		// Example: types {101, 301}, default 1, Ub(301, 2) gives values {1, 2}; if two Ub name the
		// same type, the later one wins.
		if (arrUnitTypeBonus != null && arrUnitTypeBonus.length > 0)
		{
			for (Ub bonus : arrUnitTypeBonus)
			{
				int i = ZTSPacket.arrayFind(unit.haveBonusAgainst, bonus.unitType);
				// A -1 from arrayFind is treated as not found; every override must name a type
				// already in arrUnitTypes.
				if (i == -1)
				{
					// By now the unit's arrays are already replaced and earlier overrides applied,
					// so the unit is left half set up when this throws.
					throw new RuntimeException("Unit bonus setup error: NOTFOUND: unit type:" + unit.type + " bonustype:" + bonus.unitType);
				} else
				{
					unit.haveBonusValueAgainst[i] = bonus.bonusValue;
				}
			}
		}

	}

	/**
	 * assign against a group with one value
	 */
	public static void bonusG(Unit unit, int[] arrUnitTypes, float arrUnitTypesDefaultValue, Gb... arrUnitTypeGroupBonus)
	{
		unit.haveBonusAgainst = arrUnitTypes;
		unit.haveBonusValueAgainst = new float[unit.haveBonusAgainst.length];
		Arrays.fill(unit.haveBonusValueAgainst, arrUnitTypesDefaultValue);

		if (arrUnitTypeGroupBonus != null && arrUnitTypeGroupBonus.length > 0)
		{
			for (Gb bonus : arrUnitTypeGroupBonus)
			{
				// Every member of a group gets the same value; when groups overlap, the later Gb
				// overwrites the earlier one. Example: types {101, 102, 103}, default 1, Gb({101,
				// 102}, 3) then Gb({102}, 5) gives {3, 5, 1}.
				for (int singleUnitType : bonus.unitGroup)
				{
					int i = ZTSPacket.arrayFind(unit.haveBonusAgainst, singleUnitType);
					if (i == -1)
					{
						// Throws on the first member not in arrUnitTypes; members handled before
						// it keep their new values.
						throw new RuntimeException("Unit bonus setup error: NOTFOUND: unit type:" + unit.type + " bonustype:" + singleUnitType);
					} else
					{
						unit.haveBonusValueAgainst[i] = bonus.bonusValue;
					}
				}
			}
		}

	}

	/**
	 * One override pairing a single unit type with its bonus value, read by bonus.
	 */
	static class Ub
	{
		int unitType;
		float bonusValue;

		public Ub(int unitType, float bonusValue)
		{
			this.unitType = unitType;
			this.bonusValue = bonusValue;
		}
	}

	/**
	 * A set of unit types that share one bonus value, read by bonusG; the group array is held by
	 * reference.
	 */
	static class Gb
	{
		int[] unitGroup;
		float bonusValue;

		public Gb(int[] unitGroup, float bonusValue)
		{
			this.unitGroup = unitGroup;
			this.bonusValue = bonusValue;
		}
	}

	@Override
	public int getHealthyArmyRatioMaxValue(Unit.EUnitArmyType armyType)
	{
		// Army types without a case fall through to 0; a null armyType makes the switch throw a
		// NullPointerException.
		switch (armyType)
		{
		case ARMY:
			return 90;
		case CARRIER:
			return 10;
		case HEALER:
			return 10;
		case MENDER:
			return 10;

		case SIEGE:
			return 30;
		}

		return 0;
	}

	@Override
	public int getHealthyArmyRatioMinValue(Unit.EUnitArmyType armyType)
	{
		// SIEGE has no case here, so its minimum is 0 while its maximum is 30.
		switch (armyType)
		{
		case ARMY:
			return 70;
		case CARRIER:
			return 2;
		case HEALER:
			return 5;
		case MENDER:
			return 5;
		}
		return 0;
	}

	@Override
	public boolean hasTechSeeAllyLOS(Player player)
	{
		return player.hasTech(TECH_WRITING);
	}

	@Override
	public int[] getAllUnitTypes()
	{
		return allUnitTypes;
	}

	@Override
	public int[] getBuildOrderUnits()
	{
		return buildOrderUnits;
	}

	@Override
	public int[] getBuildOrderTechs()
	{
		return buildOrderTechs;
	}

	@Override
	public int[] getBuildOrderNotListeds()
	{
		return buildOrderNotListeds;
	}

	@Override
	public HashMap<String, Integer> getArrTMXPropertyUnitTypeRelation()
	{
		return arrTMXPropertyUnitTypeRelation;
	}

	@Override
	public float getMaxUnitValue()
	{
		return MAXIMAL_UNIT_VALUE;
	}

	/**
	 * Hard-coded false, so no player ever has this tech in this game; hasTechBoneSight and
	 * hasTechStealingDefense work the same way.
	 */
	@Override
	public boolean hasTechNatureCall(Player player)
	{
		return false;
	}

	@Override
	public int getNoUnitTypeID()
	{
		return -1;
	}

	@Override
	public boolean hasTechBoneSight(Player player)
	{
		return false;
	}

	@Override
	public boolean hasTechLoyalty(Player player)
	{
		return player.hasTech(Units.TECH_LOYALTY);
	}

	@Override
	public boolean hasTechStealing(Player player)
	{
		return player.hasTech(Units.TECH_STEAL);
	}
	
	@Override
	public boolean hasTechStealingDefense(Player player)
	{
		return false;
	}

	@Override
	public boolean isTechSeeAllyLOS(int tech)
	{
		return tech == Units.TECH_WRITING;
	}

	/**
	 * Shared by every instance; setContext always overwrites it, while setContextIfNull only sets
	 * it the first time. Marking a static field transient has no effect on Java serialization,
	 * since static fields are not serialized.
	 */
	public static transient Context context; 
	@Override
	public void setContext(Context context)
	{
		Units.context=context;
	}

	@Override
	public void initUnitProperties(Unit unit)
	{
		ZTSApplication.getContext();
		// Runs this class's per-unit hook, which is empty here, before the unit's own
		// initFinalize.
		finalizeArrays(unit);
		unit.initFinalize();
	}

	@Override
	public String getTypeText(int unitType)
	{
		return "TYPE? :" + unitType;
	}

	@Override
	public void setContextIfNull(Context context)
	{
		if(Units.context==null)Units.context=context;
	}

	@Override
	public void finalizeArrays()
	{
		// Walks the samples by index, turns each index into its key with keyAt and passes each
		// sample unit to the per-unit hook.
		for (int i = 0; i < UnitSamples.samples.size(); i++)
		{
			int key = UnitSamples.samples.keyAt(i);
			Unit unit = UnitSamples.samples.get(key);
			finalizeArrays(UnitSamples.samples.get(key));
		}
	}
	
	@Override
	public ArrayList<Integer> hasTechPropertyChange(Player player)
	{
		// Returns null, not an empty list, when techs is null or none match, so callers must check
		// for null.
		ArrayList<Integer> res = null;
		if(player.techs!=null){
			for (Integer techType : player.techs)
			{
				// Both bounds are inclusive. Example: techs {1000, 2005, 2999, 3000} gives [2005,
				// 2999]; a tech listed twice is added twice.
				if(techType>=TECH_PROPERTY_CHANGE_FIRST && techType<=TECH_PROPERTY_CHANGE_LAST)
				{
					if(res==null)res = new ArrayList<Integer>();
					res.add(techType);
				}			
			}
		}
		return res;
	}
	
	/** appends the given values to the first array */
	public static int[] a(int[] first, int... rest) {
		// Example: a({1, 2}, 3, 4) gives {1, 2, 3, 4}; a null first array is skipped, giving {3,
		// 4}.
		return am(first, rest);
	}	
	/** concatenates the arrays, skipping null ones */
	public static int[] am(int[]... arrays) {
		  // The first pass sizes the result exactly, with null arrays counted as length 0; the
		  // second pass copies values in argument order. Called with no arguments it returns an
		  // empty array.
		  int totalLength = 0;
		  for (int[] array : arrays) {
		    if(array!=null) totalLength += array.length;
		  }
		  int[] result = new int[totalLength];
		  int currentIndex = 0;
		  for (int[] array : arrays) {
			  if(array!=null){
				  for(int value: array) {
					  result[currentIndex] = value;
					  currentIndex++;
				  }
			  }
		  }
		  return result;
		}

	public static int[] ar(int... values)
	{
	   // Returns the varargs array itself, so callers can write ar(101, 301) inline where an int[]
	   // is expected, such as the type list for bonus.
	   return values;
	}

}
