/*
 * Reads the initial setup JSON asset, writes its values into static fields of Defines, then
 * rebuilds the AI difficulty list. The caller picks a phase. PRE applies the keyed string, integer
 * and boolean settings. AFTERUNITS translates race and unit names into ids for the initial unit
 * setups and the daily gift unit list. Parse and lookup problems go to
 * throwLoadInitialSetupException, which each call clears first, instead of being thrown.
 */
package com.tellevan.strategylibrary.files;

import static com.library.zts.ZTSPacket.cmpString;
import static com.library.zts.ZTSPacket.isStrEmpty;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulties;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.Arrays;

public class LoadInitialSetup {

	/**
	 * The two scopes read disjoint parts of the file, so applying all of it takes one call with
	 * each scope.
	 */
	public enum ELoadScope {PRE,AFTERUNITS}
	public static ThrowedExceptions throwLoadInitialSetupException = new ThrowedExceptions();
	/**
	 * Key/value pairs from defStrings, defIntegers and defBools; keys are matched by exact name in
	 * the translate methods.
	 */
	public class DefString {String key; String val;}
	public class DefInteger {String key; Integer val;}
	public class DefBool {String key; boolean val;}
	public static class InitialSetups {
		InitialUnitSpawning[] initialUnitSpawning;
		String[] trnDailyGiftUnitTypes;
		ArrayList<DefString> defStrings;
		ArrayList<DefInteger> defIntegers;
		ArrayList<DefBool> defBools;
	}
	/**
	 * One starting setup: a race name, the unit type names placed for it and the map starting
	 * mode; all three must resolve or the list stops at this entry.
	 */
	public static class InitialUnitSpawning {
		String trnRaceID;
		String[] trnUnitTypesToPlace;
		WorldMap.EMapStartingUnits mapStartingUnits;
	}
	//########################################################################################
	
  public static void loadInitialSetupFromJson(ELoadScope loadScope) {
	  throwLoadInitialSetupException.clear();
	  AssetManager assets = ZTSApplication.getContext().getAssets();
	  Gson gson = new Gson();
	  String jsonStr = FileManager.readAssetTextFile(assets, Defines.fileInitialUnitSetup);
	  InitialSetups e;
		if (jsonStr != null) {
			try {
				  e = gson.fromJson(jsonStr, InitialSetups.class);
				} catch (Exception ex) {
					throwLoadInitialSetupException.append("fileInitialSetup json Error: "+Log.getStackTraceString(ex)+":"+jsonStr);
					// A parse error returns before the AI difficulties below are built, while a
					// missing file still reaches them.
					return;
				}
			if (e != null) {
				  if (loadScope == ELoadScope.PRE) {
					  translateStrings(e);
					  translateIntegers(e);
					  translateBools(e);
				  }
				  if (loadScope == ELoadScope.AFTERUNITS) {
					  translateInitialUnitSetup( e);
					  translateDailyGiftUnitTypes(e);
				  }
			  } 
		}
		
		// Rebuilt on every call in either scope, replacing the previous list: AI1 gets the four
		// tech and upgrade abilities, AI2 only silly movement.
		AiDifficulties d = new AiDifficulties() ;
		d.items = new ArrayList<AiDifficulty>();
		ArrayList<AiDifficulty.EAblility> overpowered = new ArrayList<AiDifficulty.EAblility>() ;
		overpowered.add(AiDifficulty.EAblility.UPGRADE_TECHS);
		overpowered.add(AiDifficulty.EAblility.GRANT_THE_ALL_TECHS);
		overpowered.add(AiDifficulty.EAblility.PROP_CHG_TECHS);
		overpowered.add(AiDifficulty.EAblility.USE_UPGRADE_UNITS);
		AiDifficulty overpoweredAI = new AiDifficulty(Defines.EController.AI1, overpowered); 
		d.items.add(overpoweredAI);
		
		ArrayList<AiDifficulty.EAblility> silly = new ArrayList<AiDifficulty.EAblility>() ;
		silly.add(AiDifficulty.EAblility.AI_SILLY_MOVEMENT);
		AiDifficulty sillyAI = new AiDifficulty(Defines.EController.AI2, silly);
		d.items.add(sillyAI);
		AiDifficultyManager.aiDifficulties = d;
	}
/**
 * Each known key sets its Defines flag, and a later duplicate overrides an earlier one; a null or
 * empty key is ignored, and any other unknown key is reported without stopping the loop.
 */
private static void translateBools(InitialSetups e) {
	if ( e.defBools != null) {
		  for (DefBool defBool : e.defBools) {
			if (cmpString(defBool.key, "GRAPHICS_MOSTLY_RIGHT")) {
					Defines.GRAPHICS_MOSTLY_RIGHT = defBool.val;
					continue;
			}
			if (cmpString(defBool.key, "IS_BONUS_NEGLECTS_EACH_OTHER")) {
				Defines.IS_BONUS_NEGLECTS_EACH_OTHER = defBool.val;
				continue;
			}
			if (cmpString(defBool.key, "ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM")) {
				Defines.ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM = defBool.val;
				continue;
			}
			if (!isStrEmpty(defBool.key)) {
			   throwLoadInitialSetupException.append("fileInitialSetup json Error: String key is not recognized foor bool:"+defBool.key);
			}
		}
		}		
}
private static void translateIntegers(InitialSetups e) {
if ( e.defIntegers != null) {
		  for (DefInteger defInt : e.defIntegers) {
			if (cmpString(defInt.key, "MAPEDITOR_DEFAULT_UNIT_ID")) {
					Defines.MAPEDITOR_DEFAULT_UNIT_ID = defInt.val;
					continue;
			}
			if (cmpString(defInt.key, "DEFINE_UNIT_BIG_HP_VALUE")) {
				Defines.DEFINE_UNIT_BIG_HP_VALUE = defInt.val;
				continue;
		    }
			if (cmpString(defInt.key, "DEFINE_UNIT_BIG_POWER_VALUE")) {
				Defines.DEFINE_UNIT_BIG_POWER_VALUE = defInt.val;
				continue;
		    }
			if (cmpString(defInt.key, "DEFINE_UNIT_SMALL_HP_VALUE")) {
				Defines.DEFINE_UNIT_SMALL_HP_VALUE = defInt.val;
				continue;
		    }
			if (cmpString(defInt.key, "DEFINE_UNIT_SMALL_POWER_VALUE")) {
				Defines.DEFINE_UNIT_SMALL_POWER_VALUE = defInt.val;
				continue;
		    }
			if (!isStrEmpty(defInt.key)) {
			   throwLoadInitialSetupException.append("fileInitialSetup json Error: String key is not recognized for integer:"+defInt.key);
			}
		}
		}		
}
/**
 * Same matching rules as translateBools; URL_STORE_LINK and APP_PREFIX are listed so they are
 * accepted rather than reported.
 */
private static void translateStrings(InitialSetups e) {
if ( e.defStrings != null) {
		  for (DefString defString : e.defStrings) {
			if (cmpString(defString.key, "IMG_CROSSHAIR")) {
					Defines.IMG_CROSSHAIR = defString.val;
					continue;
			}
			if (cmpString(defString.key, "IMG_BALL")) {
				Defines.IMG_BALL = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_SELECTION")) {
				Defines.IMG_SELECTION = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_HUD_MAPEDIT_RANGED")) {
				Defines.IMG_HUD_MAPEDIT_RANGED = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_HUD_MAPEDIT_BUILDING")) {
				Defines.IMG_HUD_MAPEDIT_BUILDING = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_HUD_MAPEDIT_CLOSECOMBAT")) {
				Defines.IMG_HUD_MAPEDIT_CLOSECOMBAT = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_HUD_MAPEDIT_SHIPS")) {
				Defines.IMG_HUD_MAPEDIT_SHIPS = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_UI_TEAMCOLOR_CHOOSER")) {
				Defines.IMG_UI_TEAMCOLOR_CHOOSER = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_RACE_SELECT")) {
				Defines.IMG_RACE_SELECT = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_RACE_RANDOM")) {
				Defines.IMG_RACE_RANDOM = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "IMG_DEFAULT_LOADING_WALLPAPER")) {
				Defines.IMG_DEFAULT_LOADING_WALLPAPER = defString.val;
				continue;
		    }
			if (cmpString(defString.key, "FOLDER_WALLPAPERS")) {
				Defines.FOLDER_WALLPAPERS = defString.val;
				continue;
		    }	
			if (cmpString(defString.key, "URL_STORE_LINK")) {
				// known key, deliberately not loaded
				continue;
		    }
			if (cmpString(defString.key, "APP_PREFIX")) {
				// known key, deliberately not loaded
				continue;
		    }
			if (isStrEmpty(defString.key)) {
				continue;
		    }

			throwLoadInitialSetupException.append("fileInitialSetup json Error: String key is not recognized for string:"+defString.key);
			}
		}		
}
/**
 * Translates names in order and stops at the first unknown one, keeping only the ids before it;
 * names A, B, X, C with X unknown give a two-id array and one error. A null or empty list leaves
 * Defines.dailyGiftUnitTypes unchanged.
 */
private static void translateDailyGiftUnitTypes(InitialSetups e) {
	if (e.trnDailyGiftUnitTypes != null && e.trnDailyGiftUnitTypes.length>0) {
			int[] unitsalt = new int[e.trnDailyGiftUnitTypes.length];
			int iUn = 0;
			for (String string : e.trnDailyGiftUnitTypes) {
				int unitType = Unit.translateUnit(string);
				if (unitType == -1) {
					throwLoadInitialSetupException.append("trnDailyGiftUnitTypes json no unit type found: "+string);
					break;
				}
				unitsalt[iUn] = unitType;
				iUn++;
			}
			// copyOf trims the unused tail left by an early break.
			Defines.dailyGiftUnitTypes = Arrays.copyOf(unitsalt, iUn);
		}
}
private static void translateInitialUnitSetup(InitialSetups e) {
	if (e.initialUnitSpawning != null && e.initialUnitSpawning.length>0) {
		Defines.InitialUnitSetup[] initialSetups = null;
		try {
			initialSetups = new Defines.InitialUnitSetup[e.initialUnitSpawning.length];
		} catch (Exception ex) {
			throwLoadInitialSetupException.append("fileInitialSetup json malformed json array maybe: initialUnitSpawning?: ");
		}

		// Counts filled slots; null entries are skipped without using a slot, so unused slots stay
		// null at the end of the array.
		int iIniSet = 0;
		for (InitialUnitSpawning initialUnitSpawning : e.initialUnitSpawning) {
			if (initialUnitSpawning == null) continue;
			int raceId = Races.translateRaceIDString(initialUnitSpawning.trnRaceID);
			if (raceId == -1) {
				throwLoadInitialSetupException.append("fileInitialSetup json no race found: "+initialUnitSpawning.trnRaceID);
				// This ends the whole list, not just this entry, yet the partly filled array is
				// still stored below; three entries with an unknown race in the second leave slot
				// 0 set and slots 1 and 2 null.
				break;
			}
			// trnUnitTypesToPlace must be non-null because its length is read directly.
			int[] unitsalt = new int[initialUnitSpawning.trnUnitTypesToPlace.length];
			int iUn = 0;
			for (String string : initialUnitSpawning.trnUnitTypesToPlace) {
				int unitType = Unit.translateUnit(string);
				if (unitType == -1) {
					throwLoadInitialSetupException.append("fileInitialSetup json no unit type found: "+string);
					break;
				}
				unitsalt[iUn] = unitType;
				iUn++;
			}
			// A short count means the inner loop hit an unknown unit type, so the outer list stops
			// here too.
			if (iUn < unitsalt.length) break;
			if (initialUnitSpawning.mapStartingUnits == null) {
				throwLoadInitialSetupException.append("fileInitialSetup json unknown EMapStartingUnits: "+initialUnitSpawning.mapStartingUnits);
				break;
			}
			initialSetups[iIniSet] = new Defines.InitialUnitSetup(raceId, Defines.EInitialUnitSetupType.BUILTIN_CATEGORY_UNITS, initialUnitSpawning.mapStartingUnits, unitsalt);
			iIniSet++;
		}
		// Stored even when the loop stopped early.
		Defines.initialUnitSetups = initialSetups;
	}
}
	
}
