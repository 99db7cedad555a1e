package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Loads the terrain extra definitions from a JSON asset and picks automatic decorations for
 * terrain tiles. All state is static and filled lazily on first use.
 */
public class LoadTerrainExtra {

	static public ThrowedExceptions throwLoadTerrainExtraException = new ThrowedExceptions();

	/*****************************************************************************************************************************************************/
	/* EXTRA data file, which defines more options to terrain */
	/*****************************************************************************************************************************************************/
	
	
	public static AutoDecoration[] autoDecorationList;
	
	public static class DecorResult {
		public int useThisDecor;
		public boolean isTerrainTileIsDefinedToBeDecorated=false;	// this terrain is defined to have decorations. Finds also if none is randomly generated (eg due to distance from the tile)
	}
	
	/** returns the used decoration. If decoration is defined, but did not randomly give anything, it is returned with "isTerrainTileIsDefinedToBeDecorated" set to true
	 * 
	 * @param rowID
	 * @param columnID
	 * @param map
	 * @param terrain
	 * @return
	 */
	public static DecorResult getDecorOnThis(int rowID, int columnID,WorldMap map, Terrain terrain)
					{
		// get terrain type
		int terrainIdOnThis = terrain.get(rowID, columnID, PreparedSprites.ETargetedLayers.TERRAIN);
		
		// Triggers the asset load on the first call. Afterwards it returns the cached array, which
		// is empty if loading failed.
		AutoDecoration[] list = getAutoDecorations();
		
		DecorResult decorResult= new DecorResult();
		
		// Entries are tried in order, and the first one that yields a decoration returns it. The
		// "defined to be decorated" flag stays true once any entry matched the terrain, even when
		// nothing is chosen.
		for (AutoDecoration ad : list) {
			if (ad==null) continue;

			// if this tile could be decorated
			if ( ad.tileIdsToDecorate.contains(terrainIdOnThis)) {
				decorResult.isTerrainTileIsDefinedToBeDecorated=true;
				
				// probability roll
				boolean putFeature=( Tools.getRandomItemOfSize0Based(99)+1<= ad.probabilityToPut );
				
				if (putFeature) {
					// Sum of the weights of alternatives still allowed after the vicinity checks.
					// Alternatives without a vicinity rule always count.
					int chanceSum=0;
					
					// identify if vicinity corresponds for each feature- alternative in decorations
					for (RandomlyPut itRdm : ad.randomlyPut) {
						chanceSum+=itRdm.probabilityWeight; // sum of chances for this auto decoration
	
						if (itRdm.generateInVicinity!=null) {
							// determine, should this feature be permitted of generation
							boolean isInVicinity=false;
							// from_row/from_column are the upper bounds and to_row the lower one,
							// all clamped to the map. Example: rowID 2, distance 3, 10 rows gives
							// rows 0..5.
							int from_row=Math.min(Math.max(itRdm.generateInVicinity.maximumDistance+rowID, 0),map.mapSizeRows-1);
							int from_column=Math.min(Math.max(itRdm.generateInVicinity.maximumDistance+columnID, 0),map.mapSizeColumns-1);
							int to_row=Math.min(Math.max(rowID-itRdm.generateInVicinity.maximumDistance, 0),map.mapSizeRows-1);
							for (int i=to_row;i<=from_row;i++)
								for (int ii=Math.min(Math.max(columnID-itRdm.generateInVicinity.maximumDistance, 0),map.mapSizeColumns-1); ii<=from_column;ii++) {
									Integer terrainUnderFeature=terrain.get(i, ii, PreparedSprites.ETargetedLayers.TERRAIN);
									// The box is narrowed to a diamond by Manhattan distance. With
									// distance 3, the box corner at (+3,+3) has distance 6 and is
									// excluded.
									if (	Math.abs(i-rowID)+Math.abs(ii-columnID)<=itRdm.generateInVicinity.maximumDistance 
											&& itRdm.generateInVicinity.tileIds.contains(terrainUnderFeature) ) {
										// something is in vicinity, and is not further than maximumDistance
										isInVicinity=true;
										// Pushing i past its bound together with break ends both
										// loops at the first match.
										i=from_row+1;
										break;
									}
								}
							
							if (!isInVicinity) {
								// reduce sum of probabilities, drop out this feature
								chanceSum-=itRdm.probabilityWeight;
								// The flag lives on the shared definition object, so it is
								// recomputed on every call before the selection loop below reads
								// it.
								itRdm.disabled=true;								
							} else {
								itRdm.disabled=false;															
							}
							
						}
					}	
	
					// Zero when every alternative was disabled or all weights are 0. No decoration
					// is then chosen from this entry.
					if (chanceSum>0) {
					
						// determine, which feature will be used?
						int roll= (Tools.getRandomItemOfSize0Based(chanceSum-1))+1;
																		 
						// Weighted pick with roll in 1..chanceSum, subtracting weights in order.
						// Example: weights 30,70 and roll 55 skips the first (55-30=25), then
						// picks the second.
						for (int ir=0;ir<ad.randomlyPut.size();ir++) {
							RandomlyPut itRdm = ad.randomlyPut.get(ir);
							
							if (!itRdm.disabled) {
								if (itRdm.decorationsIds!=null && itRdm.decorationsIds.size()>0) {
									if ( itRdm.probabilityWeight >=roll ) {
										decorResult.useThisDecor= itRdm.decorationsIds.get(Tools.getRandomItemOfSize0Based(itRdm.decorationsIds.size()-1)); 
										return decorResult;
									} else {
										roll-=itRdm.probabilityWeight;

									}
								}
							}
						}
					}
				}
			}			
		}
		// 0 means no decoration. Callers check isTerrainTileIsDefinedToBeDecorated to tell "not
		// decoratable" from "rolled nothing".
		decorResult.useThisDecor=0;
		return decorResult;
							
	}

	
	
	public static HashSet<Integer> autoDecorationTileIDs;
	/**
	 * The id set is built once on the first call and is not rebuilt by a later
	 * loadTerrainExtraFromJson.
	 */
	public static boolean isThisDecorIsAutoDecor(int decorID) {
		if (autoDecorationTileIDs==null) {
			autoDecorationTileIDs = new HashSet<>();
			for (AutoDecoration it : LoadTerrainExtra.getAutoDecorations()) {
				if (it==null) continue;
				for (RandomlyPut itR : it.randomlyPut) {
					for (Integer itT : itR.decorationsIds) {
						autoDecorationTileIDs.add(itT);
					}
				}
			}
		}
		
		return autoDecorationTileIDs.contains(decorID);
	}

	/*****************************************************************************************************************************************************/
	/* SUB-METHODS */
	/*****************************************************************************************************************************************************/
	
	
	private static void unpackAnyRange(String in,ArrayList<Integer> out) {
		// Expands "a..b" items separated by commas. Example: "1..3,7..8" appends 1,2,3,7,8. Single
		// numbers and items whose bounds fail Tools.isNumeric are skipped, from>to adds nothing,
		// and duplicates are kept.
		String[] arr = in.split(",");
		
		String log="";
		for (String item : arr) {
			
			// String.split takes a regex, so the dots must be escaped.
			String[] range=item.split("\\.\\.");
			if (range.length==2) {
				String from = range[0];
				String to = range[1];
				if (Tools.isNumeric(from) && Tools.isNumeric(to)) {
					for (int i=Integer.valueOf(from);i<=Integer.valueOf(to);i++) {
						out.add(i);
						log+=","+i;
					}
					
				}
				
			}
		}
		
		Log.e("TerrainExtra","unpacked: :"+log);
		
		
	}
	
	/*****************************************************************************************************************************************************/
	/* JSON UNPACKING */
	/*****************************************************************************************************************************************************/
	public class TerrainExtraData  {
		public AutoDecoration[] autoDecorations;
	}

	public class AutoDecoration {
		
		/**some text, that will not be used for anything*/
		public String comment;
		/** human readable text of entry*/
		public String description;
		/** extra text field of the entry, not used by the code*/
		public String c;
		/** probability for this auto-decoration to be put*/
		public int probabilityToPut;
		/** terrain tile ids that could be decorated*/
		public String tileIdRangesToDecorate;		// range get unpacked into this:
		public ArrayList<Integer> tileIdsToDecorate = new ArrayList<>();
		
		/** if there is a definition for randomly determined decorations to put (also you could write simply one RandomlyPut
		 * entry to get just one decoration, but there could be also vicinity conditions)*/
		public ArrayList<RandomlyPut> randomlyPut = new ArrayList<>();
		/**
		 * Appends to the list, so calling it twice duplicates ids. The null check covers Gson
		 * creating the object without running field initializers.
		 */
		public void unpackRanges() {
			if (tileIdsToDecorate==null) {
				tileIdsToDecorate = new ArrayList<>();
			}
			if (tileIdRangesToDecorate!=null && tileIdRangesToDecorate!="") {				 
				Log.e("TerrainExtra","unpacking tileIdRangesToDecorate:"+tileIdRangesToDecorate);
				unpackAnyRange(tileIdRangesToDecorate,tileIdsToDecorate);
			}
			
		}
	}
	/**
	 * One weighted alternative of an auto-decoration. Its ids are picked uniformly once this
	 * alternative wins the weighted roll.
	 */
	public class RandomlyPut {
		/** this added auto-enables this decoration if it find tile which is under maximumDistance from this range*/ 
		public GenerateInVicinity generateInVicinity;
		/** set internally*/
		public boolean disabled=false;
		/** decoration id available for this auto-put. This range get unpacked into decorationsIds list*/
		public String decorationsIdRanges;		
		/**
		 * Stays null until unpackRanges runs. The getters rely on loadTerrainExtraFromJson having
		 * done that.
		 */
		public ArrayList<Integer> decorationsIds ;
		/** weight of the probability that this object will be drawn*/
		public int probabilityWeight;
		public String comment;
		public String description;
		public String c;
		
		
		public void unpackRanges() {
			if (decorationsIds==null) {
				decorationsIds = new ArrayList<>();
			}
			if (decorationsIdRanges!=null && decorationsIdRanges!="") {				 
				Log.e("TerrainExtra","unpacking decorationsIdRanges:"+decorationsIdRanges);
				unpackAnyRange(decorationsIdRanges,decorationsIds);
			}

		}		
	}
	/**
	 * Condition that enables an alternative only when one of tileIds lies within maximumDistance,
	 * measured as Manhattan distance from the tile.
	 */
	public class GenerateInVicinity {
		public int maximumDistance;
		/** tile id ranges of those terrains. This range get unpacked into tileIds list*/
		public String tileIdRanges;
		public ArrayList<Integer> tileIds;
		

		public void unpackRanges() {
			if (tileIds==null) {
				tileIds = new ArrayList<>();
			}
			if (tileIdRanges!=null && tileIdRanges!="") {				 
				Log.e("TerrainExtra","unpacking tileIds:"+tileIdRanges);
				unpackAnyRange(tileIdRanges,tileIds);
			}

		}
	}
	
	public static AutoDecoration[] getAutoDecorations() {
		if (autoDecorationList==null) 
			loadTerrainExtraFromJson();
				
		return autoDecorationList;
	}
	

	/**
	 * The list is reset to an empty array first, so a missing file or bad JSON leaves it non-null
	 * and getAutoDecorations does not retry.
	 */
	public static void loadTerrainExtraFromJson() {
		
		throwLoadTerrainExtraException.clear();
		autoDecorationList = new AutoDecoration[0];
		AssetManager asset = ZTSApplication.getContext().getAssets();
		Gson gson =new Gson();
		String rules = FileManager.readAssetTextFile(asset, Defines.fileTerrainExtraDef);			
		
		if (rules!=null) {

			TerrainExtraData tmp;
			try {
				tmp = gson.fromJson(rules,TerrainExtraData.class);
			} catch (Exception x) {
				throwLoadTerrainExtraException.append("TerrainExtra  Json ERROR:"+Defines.fileTerrainExtraDef+" x:"+Log.getStackTraceString(x)+":"+rules);
				Log.e("TerrainExtra","TerrainExtra  Json ERROR:"+Defines.fileTerrainExtraDef+" x:"+Log.getStackTraceString(x)+":"+rules);
				return;
			}								

			if (tmp!=null && tmp.autoDecorations!=null)
				autoDecorationList=tmp.autoDecorations;
			for (AutoDecoration it: autoDecorationList) {
				if (it==null)
					continue;
				it.unpackRanges();
				if (it.randomlyPut==null)
					it.randomlyPut = new ArrayList<>();
				

				// Vicinity ranges are unpacked here as well, because getDecorOnThis reads tileIds
				// directly.
				for (RandomlyPut itR : it.randomlyPut) {
					if (itR!=null) {
						itR.unpackRanges();
						if (itR.generateInVicinity!=null) itR.generateInVicinity.unpackRanges();
					}
				} // for randomlyPut
				
				
			} // for autoDecorationList
						
											
			Log.e("TerrainExtra","TerrainExtra  Loaded properly");
		} else  {
			Log.e("TerrainExtra","TerrainExtra  no file found:"+Defines.fileTerrainExtraDef);
		}

	}

}
