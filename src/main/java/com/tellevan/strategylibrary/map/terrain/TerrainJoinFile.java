package com.tellevan.strategylibrary.map.terrain;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadTerrain;

import java.util.ArrayList;

public class TerrainJoinFile {
	public Block[] inputBlocks;
	public MasterTile[] masterTiles;
	public SparseArrayToGson<Block> blocks;
	public SparseArrayToGson<AlternativeTiles> tileAlternatives;
	public String[] tileIsBasically;
	public SparseArrayToGson<String> tileIsBasicallyIndexed;//aggregated from tileIsBasically
	public SparseArrayToGson<SecondaryData> tileIsSecondarilyIndexed;
	public String[] tileGroups;
	public String[] tileAlternativesString;


	public static final String DECORATION_LAYER_TILE_TYPE_INDICATOR = "void";

	/**
	 * Returns 1 when tileID is a block key, -1 when it is only an item of some block, 0 otherwise.
	 * Keys are checked first, so a key that is also an item gives 1.
	 */
	public int isInBlock(int tileID){
		for (int i=0; i<blocks.size();i++) {
			Block b = blocks.valueAt(i);
			int key = blocks.keyAt(i);
			if(key == tileID){
				return 1;
			}
		}
		for (int i=0; i<blocks.size();i++) {
			BlockItem[] blkItems = blocks.valueAt(i).blockItems;
			for(BlockItem itm : blkItems){
				if(itm.tileId==tileID)
					return -1;
			}
		}

		return 0;
	}

	
	
	enum EMatchStrength {
		   BASICAL, SECONDARY
		}
	
	public class TerrainTypeMatch{
		String terrainType;
		EMatchStrength matchStrength;
		
		public TerrainTypeMatch(String tt){
			terrainType = tt;
			matchStrength = EMatchStrength.BASICAL;
		}

		public boolean isSame(String compareTo) {			
			return ZTSPacket.cmpString(terrainType, compareTo);
		}

		public boolean isSame(TerrainTypeMatch compareTo) {			
			return isSame(compareTo.terrainType);
		}

		public boolean isBasical() {
			return matchStrength == EMatchStrength.BASICAL;
		}
		
		public boolean isSecondary() {
			return matchStrength == EMatchStrength.SECONDARY;
		}

		public void setSecondary(String mTerrainType) {
			terrainType = mTerrainType;
			matchStrength = EMatchStrength.SECONDARY;
			
		}
		
	}

	String getTerrainWhereThisTileTransitionsTo(int tileID){
		// Reads the file held by LoadTerrain, not this instance's fields; hasAlternatives and
		// getAlternative do the same.
		SecondaryData dat = LoadTerrain.getTerrainJoinFile().tileIsSecondarilyIndexed.get(tileID);
		if(dat!=null){
			  return dat.tileIsSecondarily;
		}		
		return null;
	}
	/**
		returns the basic terrain of the tile; if the master tile can not transition to that terrain,
		the terrain this tile transitions to is used instead (as a secondary match), when there is one
	 */
	TerrainTypeMatch getBasicalOrSecondaryTerrainThatConnectsToThisMaster(int tileID, MasterTile masterTile, String mainTerrainName/*in case we have ones that connects to mainTerrainName*/){
		TerrainTypeMatch val = new TerrainTypeMatch(tileIsBasicallyIndexed.get(tileID));
		// A tile whose basic terrain is the main terrain keeps its basic match. The secondary swap
		// happens only when the master cannot transition to the basic terrain.
		if(masterTile !=null && !ZTSPacket.cmpString(mainTerrainName, val.terrainType)){
			//if this terrain can transition to
			if(!masterTile.hasTransitionToTerrain(val.terrainType)){//i myself do not transition to
				
			  String secondaryTerrain = getTerrainWhereThisTileTransitionsTo(tileID);
			  if(secondaryTerrain!=null){
				  val.setSecondary(secondaryTerrain);
			  }
			}
		}
		return val;
	}
	

	/**
	 * get the terrain that surrounds the tile the most and that the master tile can transition to
	 * 
	 * @param surroundingTileTypeID ids of the surrounding tiles, null where there is no tile
	 * @return the terrain name, or null if none was found
	 */
	public String getMostlySurroundedTerrain(Integer[] surroundingTileTypeID
			, String mainGroundTerrainName,
			MasterTile masterTile) {
		if(Defines.isL()) Defines.logv("tilejoin", "21");
		String mostlyUsedName = null;
		int mostlyUsedNameCount = -1;
		for (int i=0; i<surroundingTileTypeID.length ; i++) {
			Integer id = surroundingTileTypeID[i];
			if(Defines.isL()) Log.v("tilejoin", "22 i:"+i+" id:"+id+"mostlyusedname:"+mostlyUsedName);
			if (id != null){
				TerrainTypeMatch observed = getBasicalOrSecondaryTerrainThatConnectsToThisMaster(id, masterTile, mainGroundTerrainName);
				if(observed!=null){
				if(Defines.isL()) Log.v("tilejoin", "23 i:"+i+" id:"+id+"observed:"+observed.terrainType);
				
				
				int repetitionPoints = 0;//higher is better
				
				for (int j=0; j<surroundingTileTypeID.length; j++){	
					if(surroundingTileTypeID[j]!=null){
						TerrainTypeMatch other = getBasicalOrSecondaryTerrainThatConnectsToThisMaster(surroundingTileTypeID[j], masterTile, mainGroundTerrainName);
						if(observed.isSame(other)){//found
							float pointWeight = 1;//common terrain name
							if(!WorldMap.isCornerInValidAdjacentTiles8(j)){
								pointWeight = 5;//this name occurs at most in connected tiles, gets x5 more points
							}
							if(other.isBasical()){
								pointWeight += 4;//gets +4 points if tile is non-decoration tile
							}
							if(observed.isSame(mainGroundTerrainName)){
								pointWeight*=0.01f;//gets 0 points if tile is same as main terrainName, we want one with onlyone tile of original tile
							}
							// The float weight is added into an int, so each hit is truncated: 9
							// for a basic tile on a non-corner side (5+4), 5 for a basic corner
							// tile (1+4), 5 for a secondary non-corner tile, 1 for a secondary
							// corner tile. A main-terrain hit adds at most 0.09 and is dropped, so
							// the main terrain scores 0.
							repetitionPoints+=pointWeight;
						}
					}
				}
				// only transition tile can be transferred to our terrain
				
				if(repetitionPoints>mostlyUsedNameCount && masterTile!=null && masterTile.hasTransitionToTerrain(observed.terrainType)){
					mostlyUsedNameCount = repetitionPoints;
					mostlyUsedName = observed.terrainType;
				}
				}//found
			}
		}
		
		// The count starts at -1, so a zero-score candidate can be stored, but it is rejected
		// here. A terrain present only as the main terrain is never returned.
		if(mostlyUsedName!=null&&mostlyUsedNameCount>0){
			return mostlyUsedName;
		}
		return null;
	}
	
	/**figures, what terrain this tile represents
	 */
	public String getObservedTileTypeName(Integer surroundingTileID,String masterTerrainType, ETargetedLayers layer){
		String observed;
		observed = layer==ETargetedLayers.TERRAIN_DECOR?DECORATION_LAYER_TILE_TYPE_INDICATOR:masterTerrainType;
		// A missing neighbour counts as the master terrain, or as the decoration indicator on the
		// decor layer. A known id uses its basic terrain, which is null if it is not indexed.
		if(surroundingTileID  != null ){//if we specify tile id
			 observed = tileIsBasicallyIndexed.get(surroundingTileID);
		}
		return observed;
	}
	
	public boolean getSideTileIsMasterType(Integer surroundingTileID,String masterTerrainType, boolean defaultValue){
		if(surroundingTileID  != null ){//if we specify tile id
			// This can only turn a side into a match, never clear one.
			if(isTileATransitionToThisTerrainType(surroundingTileID,masterTerrainType)){//if observed is lake_transition, thenNOT defaultValue=true;
				return true;
			}
		}
		return defaultValue;
	}

	public  String generateBitStr(Integer[] surroundingTileTypeID,String masterTerrainTypeName
			,MasterTile masterTile, String terrainTypeName,ETargetedLayers layer){
		String surroundingBitStr="";

		for (int i=0; i<surroundingTileTypeID.length ; i++) {
			String observed = getObservedTileTypeName(surroundingTileTypeID[i],masterTerrainTypeName,layer);
			boolean sameName = ZTSPacket.cmpString(observed, masterTerrainTypeName);//if terrain is the same master terrain
			sameName = getSideTileIsMasterType(surroundingTileTypeID[i],masterTerrainTypeName,sameName);
			if(sameName){
				// Bits are prepended, so the last neighbour ends up leftmost. Neighbours A,B,C,D
				// where only A and C match give "0101".
				surroundingBitStr=	1+surroundingBitStr;//left++
			}
			else{
				surroundingBitStr=	0+surroundingBitStr;//left++
			}
		}
			
		return surroundingBitStr;
	}
	
	
	public ArrayList<Integer> getSurroundingTileIDsToSearchFor(Integer[] surroundingTileTypeID
			,String masterTerrainTypeName,MasterTile masterTile, String terrainTypeName,ETargetedLayers layer){		
		ArrayList<Integer> surroundingTileIDsToSearchFor = new ArrayList<Integer>();
		for (int i=0; i<surroundingTileTypeID.length ; i++) {
			String observed = getObservedTileTypeName(surroundingTileTypeID[i],masterTerrainTypeName,layer);
			boolean sameName = ZTSPacket.cmpString(observed, masterTerrainTypeName);//if terrain is the same master terrain
			if(Defines.isL()) Defines.logv("tilejoin",
					"25 surr:"+terrainTypeName
					+" master:"+masterTerrainTypeName
					+" mt null?:"+(masterTile==null)
					+" observ:"+observed);
			sameName = getSideTileIsMasterType(surroundingTileTypeID[i],masterTerrainTypeName,sameName);
			if(sameName){//if terrain is same as master ground OR able to transition to master tile
				if(surroundingTileTypeID[i]!=null){
					// Prepending keeps this list in the same reversed order as the bit string and
					// the reversed neighbour list built in getReplacementTile, so index i lines up
					// with position i of a byte key.
					surroundingTileIDsToSearchFor.add(0,surroundingTileTypeID[i]);
				}
				else{//if this side has no tile, then just give it master tile because it is able to transition
					// The caller only reaches here with a non-null masterTile.
					surroundingTileIDsToSearchFor.add(0,masterTile.id);
				}
			}
			else{
				// A zero is read as "no tile" by the '0' and '1' checks in
				// findMatchingByteTileRelTileID.
				surroundingTileIDsToSearchFor.add(0,0);
				//when searching for representation on disk, no tile is a TEXT 0.
			}
		}
		return surroundingTileIDsToSearchFor;
	}
	public MasterTile getMasterTile(int tileID) {
		for (MasterTile mt : masterTiles){
			if(mt.id==tileID){
				return mt;
			}
		}
		return null;
	}
	
	/**
	 * master of the tile, if the tile transitions to the given terrain
	 * @param tileID
	 * @param withWhatTerrainName -if null then return any
	 */
	MasterTile getMasterWhereTileATransitionToThisTerrainType(int tileID, String withWhatTerrainName){
		SecondaryData dat = LoadTerrain.getTerrainJoinFile().tileIsSecondarilyIndexed.get(tileID);
		if(dat!=null && 
			(withWhatTerrainName==null || ZTSPacket.cmpString(dat.tileIsSecondarily, withWhatTerrainName))
			)
		{
			return dat.masterTile;
		}		
		return null;
	}
	
	public Block getBlock(int blockID) {
		return blocks.get(blockID);
	}
	
	public MasterTile getMasterTileFromNonMasterTile(int tileID) {
		return getMasterWhereTileATransitionToThisTerrainType(tileID, null);
	}
	
	/**
	 * Master tiles take precedence over transition data for the same id.
	 */
	public MasterTile getMasterTileSmart(int tileID) {
		for (MasterTile mt : masterTiles){
			if(mt.id==tileID){
				return mt;
			}
		}
		return getMasterTileFromNonMasterTile(tileID);
	}
	
	
	public boolean hasAlternatives(int tileID) {
		if(LoadTerrain.getTerrainJoinFile().tileAlternatives!=null){
			AlternativeTiles 
			rel = LoadTerrain.getTerrainJoinFile().tileAlternatives.get(tileID);
			if(rel!=null){
				return true;
			}
		}
		return false;
	}
	
	public int getAlternative(int tileID) {
		if(LoadTerrain.getTerrainJoinFile().tileAlternatives!=null){
			AlternativeTiles 
			rel = LoadTerrain.getTerrainJoinFile().tileAlternatives.get(tileID);
			double rand =  Math.random();
			if(rel != null)
			{
				ArrayList<Integer> goodAlternatives = new ArrayList<Integer>();
				for(int i=0;i<rel.targetTilePercents.size();i++){
					int key = rel.targetTilePercents.keyAt(i);
					float percentProbability = rel.targetTilePercents.get(key);
					// Each percent is a threshold against one shared draw, not an exclusive share.
					// With {10:0.3, 11:0.8}, a draw of 0.5 gives only 11, 0.2 gives 10 or 11 with
					// equal odds, and 0.9 keeps the original tile.
					if(rand<percentProbability){
						goodAlternatives.add(key);
					}
				}
				if(goodAlternatives.size()>0){
					int randomIndex = ZTSRandomize.getRandomItemOfSize0Based(goodAlternatives.size());
					return goodAlternatives.get(randomIndex);
				}
			}
		}
		return tileID;
	}

	/**
	 * group: one TILE(3) can be in two or more groups, which affect its bit meaning
	 */
	public Integer getReplacementTile(ETargetedLayers layer,
			int tileID, Integer[] surroundingTileTypeID) {
		// get original tile name of given id:
		Integer retVal = tileID;
		String originalTerrainName = tileIsBasicallyIndexed.get(tileID);
		MasterTile masterTile = getMasterTile(tileID);

		if(masterTile==null){
			
			masterTile = getMasterTileFromNonMasterTile(tileID);
		}
		
		// On the decor layer the lookup key is the decoration indicator rather than a surrounding
		// terrain.
		String masterTerrainType = layer==ETargetedLayers.TERRAIN_DECOR?"void":getMostlySurroundedTerrain
				(surroundingTileTypeID
				, originalTerrainName,masterTile);
		if(masterTerrainType!=null && originalTerrainName!=null && masterTile!=null){
		    	ByteTileRel rel = masterTile.insteadofTiles.get(masterTerrainType);
				
				if(rel!=null){
					Integer replacement = -1;
					if(rel.hasGroupNameInBitPlace()){
						ArrayList<Integer> idsToCheck = getSurroundingTileIDsToSearchFor(
								surroundingTileTypeID,originalTerrainName,masterTile, masterTerrainType,layer);
						if(Defines.isL()) Defines.logv("tilejoin"
								,"surroundingTileTypeID:"+Tools.logIntArray(surroundingTileTypeID)
								 +" idsToCheck:"+Tools.logArray(idsToCheck));
						ArrayList<Integer> surroundingTileTypeID1 = new ArrayList<Integer>();
						for (int i=0; i<surroundingTileTypeID.length ; i++) {
							// Reversed to match the order of idsToCheck, so group checks see the
							// real neighbour at each position.
							surroundingTileTypeID1.add(0,surroundingTileTypeID[i]);
						}
						replacement = findMatchingByteTileRelTileID(rel, idsToCheck,surroundingTileTypeID1);
					}
					else{
						String byteTileRelKey = generateBitStr(
								surroundingTileTypeID,originalTerrainName,masterTile, masterTerrainType,layer);
						replacement = rel.byteTileRelIndexed.get(byteTileRelKey);
					}
					// Both null (no matching line or key) and the -1 start value keep the original
					// tile.
					if(replacement!=null && replacement>-1){
						retVal = replacement;
					}
				}
			}
			// Alternatives are applied even when no replacement was found.
			retVal = getAlternative(retVal);
	   return retVal;
	}
	
	/**
	 * return tile that connects sides of this byte <br/>
	 * @return First tile that is found, if byte is 1100 and file has tile to match both 1100 and 0011, then byte 1100 is found first
	 * <br/>
	 * Repeat Property File syntax: <br/>
	 * byteKeys-tileIDTarget [From up-to-down must be clockwise]<br/>
	 * 1 = tile is set, 0 = no tile, x = anything, a group name = the tile has to be in that group
	 */
		public Integer findMatchingByteTileRelTileID(ByteTileRel repeats
				, ArrayList<Integer> toCheck, ArrayList<Integer> original)
		{
			for (String byteKeyLine : repeats.byteTileRel) {
				// A line needs a '-' and a key with no '-' in it, or the split or the index reads
				// below fail. The key must have at least as many entries as toCheck.
				String[] byteKey_tileId = byteKeyLine.split("-");
				String byteKeys = byteKey_tileId[0];
				String tileIdStr = byteKey_tileId[1];
				  ArrayList<String> byteKeysSplitted = splitByteKey(byteKeys);
				  if(Defines.isL()) Defines.loge("tilejoin",
						  "findMatchingByteTileRelTileID: byteKeyLine: "
						  +byteKeyLine+
				          " byteKeys:"+byteKeys+" splitted:"+Tools.logArray(byteKeysSplitted)
				  +" ids:"+Tools.logArray(toCheck));
				  boolean found = true;
				  for(int i=0;i< toCheck.size();i++){
					  Integer tileInTileJoinFile = toCheck.get(i);					  
					  String byteKey = byteKeysSplitted.get(i);					  
					  Integer aroundtile = original.get(i);
					  if(aroundtile==null){aroundtile = 0;}
					  if(Defines.isL()) Defines.loge("tilejoin",
							  "findMatchingByteTileRelTileID: aroundtile: "+aroundtile
							  +"( read as "+tileInTileJoinFile+" ) value in same place:"+byteKey);
					  // '0' and '1' test the mapped ids. A group token tests the raw neighbour id,
					  // and a missing neighbour (0) never belongs to a group.
					  if(ZTSPacket.cmpString(byteKey, "0")){
						  if(tileInTileJoinFile!=0){
				            	found = false;
				            	break;
						  }
				        }
					  else if(ZTSPacket.cmpString(byteKey, "1")){
						  if(tileInTileJoinFile==0){
				            	found = false;
				            	break;
						  }
					  }
					  else if(ZTSPacket.cmpString(byteKey, "x")){
						  //always found since wildcard
					  }
				      else {
				    	  //in case "(x,x,x,x)"
				            if(!(aroundtile!=0 &&  isTileInGroup(aroundtile,byteKey))){
			                  found = false;
			                  break;
				            }
				          }
				  }
				  if(!found){
					  continue;
				  }
				
				Integer retVal = 0;
				try{
				// A bad target id only throws once its key has matched; earlier matching lines
				// win.
				retVal = Integer.valueOf(tileIdStr);
				}
				catch(Exception e){
					throw new RuntimeException("findMatchingByteTileRelTileID: Tile ID can not be converted to integer:"+tileIdStr+" in line:"+byteKeyLine);
				}
				if(Defines.isL()) Defines.loge("tilejoin",
				              "findMatchingByteTileRelTileID: MATCH found! :"+byteKeys+" resultingTileID:"+retVal);
				return retVal;
			}
			return null;
		}

	public boolean isTileInGroup(Integer idOrNull,
			String groupNameAtSpecifiedSideOfOriginalTile) {
		if(Defines.isL()) Defines.loge("tilejoin",
				"isTileInGroup: tileID: "+idOrNull+" groupName:"+groupNameAtSpecifiedSideOfOriginalTile);
		for (String iGroup : tileGroups) {
			// Each entry reads "name-id,id,from..to". Every entry with the requested name is
			// scanned.
			String[] gTiles = iGroup.split("-");
			String groupName = gTiles[0];
			if(Defines.isL()) Defines.loge("tilejoin",
			"isTileInGroup: tileID: "+idOrNull
			+" groupName:"+groupNameAtSpecifiedSideOfOriginalTile+" tileGroup:"+iGroup
			+" definedGroupName:"+groupName
					);
			if(ZTSPacket.cmpString(groupName, groupNameAtSpecifiedSideOfOriginalTile)){
				String[] tiles = gTiles[1].split(",");
				for (String id : tiles) {
					if(Defines.isL()) Defines.loge("tilejoin",
					"id:"+id+" vs tileID:"+idOrNull);
					if(id.contains("..")){//is a passage of numbers:
						String from_to[] = id.split("\\.\\.");
						Integer from = Integer.valueOf(from_to[0]);
						Integer to = Integer.valueOf(from_to[1]);
						// Ranges are inclusive. The comparison unboxes idOrNull, so it must not be
						// null once a range entry is reached.
						for(int i=from;i<=to;i++){
							if(Defines.isL()) Defines.loge("tilejoin",
									"id:"+i+" vs tileID:"+idOrNull);
							if(i==idOrNull){
								return true;
							}
						}
					}
					else{
						if(Defines.isL()) Defines.loge("tilejoin",
								"id:"+id+" vs tileID:"+idOrNull);
						if(ZTSPacket.cmpString(id, String.valueOf(idOrNull))){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public boolean isMasterTile(int tileID) {
		MasterTile masterTile = getMasterTile(tileID);
		if(masterTile!=null)
		{
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * true if both tiles basically represent the same terrain
	 */
	   public boolean isSimilarTile(int tile1, int tile2){
		   // Two tiles without a basic terrain are not treated as similar.
		   if(tileIsBasicallyIndexed.get(tile1)!=null &&
				ZTSPacket.cmpString(tileIsBasicallyIndexed.get(tile1),
						tileIsBasicallyIndexed.get(tile2))
				)
		   {
			   return true;
		   }
			return false;
	   }

	public boolean isTileATransitionToThisTerrainType(int tileID, String terrainType) {
	  if(getMasterWhereTileATransitionToThisTerrainType(tileID, terrainType)!=null){
		  return true;
	  }
		return false;
	}
	
	/**
	 * Every 'x', '1' or '0' outside parentheses is its own token. A "(...)" run is one token with
	 * its parentheses, which are kept for the group-name compare. "1(g1)x0" gives [1, (g1), x, 0].
	 */
	public ArrayList<String> splitByteKey(String line){
	   ArrayList<String> retVal = new ArrayList<String>();
       String value = "";
       int storing = 0;//0 - i dont know, 1 - a group name
		for(int i=0;i<line.length();i++){
		   char c = line.charAt(i);
	       if(storing==0 && (c =='x' || c =='1' || c =='0')){
	    	   if(!ZTSPacket.isStrEmpty(value)){
		    	   splitByteKeyAdd(retVal, value);
		    	   value = "";
	    	   }
	    	   splitByteKeyAdd(retVal, String.valueOf(c));
	       }
	       else if(c=='('){
		       value+=c;
	    	   storing = 1;
	       }
	       else if(storing!=0 && c==')'){
	    	   value+=c;
	    	   splitByteKeyAdd(retVal, value);
	    	   value="";
	    	   storing = 0;
	       }
	       else{
		       value+=c;	    	   
	       }
	    }
	    if(!ZTSPacket.isStrEmpty(value)){
	    	 splitByteKeyAdd(retVal, value);
		}
		return retVal;
		
	}

	public void splitByteKeyAdd(ArrayList<String> retVal, String value) {
		retVal.add(value);
	}
}
