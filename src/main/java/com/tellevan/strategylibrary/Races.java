/*
 * Holds a static registry of races, keyed by race id in a SparseArrayToGson, with lookups by id,
 * filters for active races and translation from a race's string id to its numeric id. Each
 * RaceHolder decides its own availability: a race marked UNFINISHED is hidden except from
 * semi-testers, and an ACTIVE_FOR_PROS race also needs the player's level to reach
 * activeAboveLevel. The list builders walk the registry in key order and keep the entries that
 * pass these checks.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

import java.util.ArrayList;

public class Races {
	public final static int RACE_NO_RACE = 0;
	public final static int RACE_SELECT = -100;
	public final static int RACE_RANDOM = -101;
	public final static String RACE_NO_RACE_NAME = "RACE_NO_RACE";
	public static class RaceHolder{
		public enum ERaceStatus {ACTIVE,UNFINISHED,ACTIVE_FOR_PROS};


		public String name; //name as displayed to user
		public String raceIDString;
		public int raceID;
		String assetIconName;
		public ERaceStatus raceStatus = ERaceStatus.ACTIVE;
		public int activeAboveLevel;

		public RaceHolder(String iname, int iraceID, String iraceIDString, String iassetIconName){
			name = iname;
			raceID = iraceID;
			assetIconName = iassetIconName;
			raceIDString = iraceIDString;
		}
		/**
		 * returns true for semi-testers, or when the race is not marked as unfinished
		 */
		public boolean isActive(){
			if (AccountFragment.isUserTesterSemi()) return true;
			// A null status counts as active; only UNFINISHED hides a race from users who are not
			// semi-testers.
			if (raceStatus==null || raceStatus!=ERaceStatus.UNFINISHED) return true;
			return false;
		}

		public boolean isActive(int levelOfCurrentPlayer){
			Log.e("racestatus","start");

			// A level of -1 skips the level rule and uses only the status check.
			if (levelOfCurrentPlayer==-1) return isActive();
			Log.e("racestatus","start 1");
			if (isActive()){
				// For ACTIVE_FOR_PROS races, the level must be at least activeAboveLevel; with a
				// limit of 10, level 10 passes and level 9 does not.
				if (raceStatus==ERaceStatus.ACTIVE_FOR_PROS){
					if (levelOfCurrentPlayer>=activeAboveLevel) {
						Log.e("racestatus","signalled inactive:"+raceStatus+" levels player/limit:"+levelOfCurrentPlayer+"/"+activeAboveLevel);
						return true;
					}else 
						return false;
				}else
					return true;
			}else{
				Log.e("racestatus","start x");
				return false;
			}
		}

	}

	public static SparseArrayToGson<RaceHolder> races = new SparseArrayToGson<RaceHolder>();


	public static void loadAll(GameForm mf){
	}

	public static boolean isRaceRandomOrSelect(int race){
		return race==RACE_SELECT|| race==RACE_RANDOM;
	}

	public static boolean isMultiRaceGame(){
		// A null or empty registry means the game is not multi-race.
		if (races!=null && races.size()>0)
			return true;
		else
			return false;

	}
	
	public static RaceHolder get(int raceID){
		return races.get(raceID);
	}
	public static ArrayList<RaceHolder> getActiveRaces(){
		RaceHolder r;
		ArrayList<RaceHolder> list = new ArrayList<Races.RaceHolder>();
		for(int i=0;i<races.size();i++){
			// Reads each value through its key at index i, so the result keeps the registry's key
			// order.
			r = races.get(races.keyAt(i));
			if (r.isActive()){
				list.add(r);
			}
		}
		return list;
	}	
	public static ArrayList<RaceHolder> getActiveRacesForLevel(int level){
		RaceHolder r;
		ArrayList<RaceHolder> list = new ArrayList<Races.RaceHolder>();
		for(int i=0;i<races.size();i++){
			r = races.get(races.keyAt(i));
			if (r.isActive(level)){
				list.add(r);
			}
		}
		return list;
	}
	/**
	 * Translate the raceIDString into the race identifier, or -1 if not found.
	 */
	public static int translateRaceIDString(String raceIDString){
		// The no-race name is checked before the registry and maps to RACE_NO_RACE even when no
		// holder lists it.
		if (ZTSPacket.cmpString(raceIDString,RACE_NO_RACE_NAME))
			return RACE_NO_RACE;
		if (races!=null){
			for(int i=0;i<races.size();i++){
				RaceHolder raceHolder = races.valueAt(i);
				if (ZTSPacket.cmpString(raceHolder.raceIDString, raceIDString)){
					return raceHolder.raceID;
				}
			}
			// A name that no holder matches returns -1, the same as a null registry.
			return -1;
		}else
		return -1;
	}

}
