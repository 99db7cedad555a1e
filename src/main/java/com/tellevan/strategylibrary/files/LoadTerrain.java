/*
 * Loads terrain tile definitions and the tile join table from JSON assets into shared static
 * state. Tile definitions go into Maps.terrainTileDefinitions. On the way, position ranges are
 * expanded, definitions without an image are filled from the previous one, and each gets a crop
 * rectangle and a prepared texture slot. The join table comes from Maps.jsonContent when that is
 * not empty, or else from terrain_join.json. Gson parses it, its string encodings are unpacked
 * into indexed maps, and the result is cached in terrainJoinFile. For admin users every referenced
 * tile id is checked against Maps.terrainTileDefinitions, so tile definitions must be loaded
 * before the join table.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.AlternativeTiles;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.BlockItem;
import com.tellevan.strategylibrary.map.terrain.ByteTileRel;
import com.tellevan.strategylibrary.map.terrain.SecondaryData;
import com.tellevan.strategylibrary.map.terrain.TerrainJoinFile;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinitionFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LoadTerrain {

    /**
     * Cached result of loadTileJoinDefinitions; it is assigned only as the last step, so it stays
     * null until a load finishes without throwing.
     */
    private static TerrainJoinFile terrainJoinFile;

    /**
     * Loads the join table lazily on first access, using the application context's assets.
     */
    public static TerrainJoinFile getTerrainJoinFile() {
        if (terrainJoinFile == null)
            loadTileJoinDefinitions(ZTSApplication.getContext(), ZTSApplication.getContext().getAssets());

        return terrainJoinFile;
    }

    public static String getTileDefinitionJson(AssetManager assetManager, String definitionname) {
        String json = FileManager.readAssetTextFile(assetManager, Defines.terrainPath + definitionname);
        if (json == null)
            throw new RuntimeException("TILE load IO problem!:" + definitionname);
        return json;
    }

    public static boolean isTerrainJoinFileLoaded() {
        // This goes through getTerrainJoinFile, so calling it triggers the load rather than only
        // checking the cache.
        return getTerrainJoinFile() != null;
    }

    public static void loadTileDefinition(AssetManager assetManager, TerrainTileDefinitionFile tdf) {
        Gson gson = new Gson();

        // Set before any of the PreparedTextures.add calls below, so it is in place while this
        // loop registers textures.
        PreparedTextures.loadToAtlas = "TERRAIN";
        // Last registered definition, including those produced by range unpacking; a definition
        // with no imgName is filled from it by Maps.inheritPrevTiledefinition.
        TerrainTileDefinition tdPrev = null;
        for (TerrainTileDefinition td : tdf.TerrainTileDefinitionList) {
            if (td.imgName == null) //inherit
                Maps.inheritPrevTiledefinition(gson, tdPrev, td);
            // Inheritance runs before this check, but skipped definitions never become tdPrev, so
            // the next definition inherits from the last registered one.
            if (td.skipMe || (td.skipMeWhenPublic && !Defines.FORUM_VERSION))
                continue;
            // Returns rather than continues, so in minimal debug loading everything from the first
            // non-default definition onward is dropped.
            if (Ui.IS_DEBUG_MINIMAL_TEXTURE_LOAD && !td.isDefault)
                return;

            // A position range yields the definition itself plus one copy per extra consecutive
            // tileset position.
            TerrainTileDefinition[] tdArray = td.imgTilesetPositionRange == null ? new TerrainTileDefinition[]{td} : unPackPostitionRange(gson, td);

            for (TerrainTileDefinition td2 : tdArray) {
                tdPrev = td2;
                if (td2.imgTilesetPosition != null) {
                    // Turns a linear tileset index into a grid cell: position 7 with 3 columns and
                    // 32-pixel tiles gives row 2 and column 1, so the rect is (32,64)-(64,96).
                    float row = Float.valueOf(td2.imgTilesetPosition) / Float.valueOf(td2.imgTilesetColumnCount);
                    int urow = (int) Math.floor(row);
                    int ucolumn = td2.imgTilesetPosition - td2.imgTilesetColumnCount * urow;
                    td2.imgCropToRect = new Rect(ucolumn * td2.imgTilesetTileSize, urow * td2.imgTilesetTileSize,
                            (ucolumn + 1) * td2.imgTilesetTileSize, (urow + 1) * td2.imgTilesetTileSize);
                }

                // A class name with no terrain ID is accepted only if it is "decoration", which
                // leaves terrainClassID unset here; any other unknown name aborts the load.
                Integer terrainClassID = Const.getTerrainIDByTypeName(td2.terrainClassName);
                if (terrainClassID != null) td2.terrainClassID = terrainClassID;
                else if (!ZTSPacket.cmpString(td2.terrainClassName, "decoration"))
                    throw new RuntimeException("Unknown terrain classname: " + td2.terrainClassName);

                // Keyed by tile id; the join table's missing-definition checks look ids up here.
                Maps.terrainTileDefinitions.append(td2.id, td2);

                // Each registered definition gets its own prepared texture id, cropped from its
                // tileset image, and its animation timing is copied onto the holder.
                td2.imgPrepTextureID = PreparedTextures.nextID();
                PreparedTextures.PreparedTextureHolder ptg;
                ptg = PreparedTextures.add(td2.imgPrepTextureID, td2.imgName, td2.imgColumns, false, td2.imgCropToRect, null, null);
                ptg.animFrameDuration = td2.animFrameDuration;
                ptg.animFrameDurations = td2.animFrameDurations;
                ptg.animFramePreDelayRandom = td2.animFramePreDelayRandom;
                ptg.animLoopCount = td2.animLoopCount;
            }
        }
    }

    public static void loadTileDefinition(AssetManager assetManager, String file) {
        String json = getTileDefinitionJson(assetManager, file);
        Gson gson = new Gson();
        TerrainTileDefinitionFile tdf = gson.fromJson(json, TerrainTileDefinitionFile.class);
        loadTileDefinition(assetManager, tdf);
    }

    public static void loadTileDefinitions(AssetManager assetManager) {
        loadTileDefinition(assetManager, "all_terrain.json");
    }

    public static String loadTileJoinDefinitionFileAsJson(Context c, AssetManager assetManager) {
        // Content in Maps.jsonContent takes priority over the bundled asset; all whitespace is
        // stripped from it, including any inside JSON string values.
        String json = Maps.jsonContent;
        if (!ZTSPacket.isStrEmpty(json)) {
            json = json.replace("\n", "");
            json = json.replaceAll("\\s+", "");
            if (Defines.isL())
                Defines.logv("loadTileJoinDefFileAsJson", "LOADED FROM PREFS!:" + json);
        } else {
            json = FileManager.readAssetTextFile(assetManager, Defines.terrainPath + "terrain_join.json");
            // An unreadable asset aborts the load.
            if (json == null)
                throw new RuntimeException("TILE load IO problem!:" + "terrain_join.json");
            if (Defines.isL())
                Defines.logv("loadTileJoinDefFileAsJson", "LOADED FROM ASSET!");
        }
        return json;
    }

    public static void loadTileJoinDefinitions(Context c, AssetManager assetManager) {
        // Only admin users get the missing-definition check, which can abort the whole load at the
        // end.
        boolean bCheckUnloadedFiles = AccountFragment.isUserAdmin(c);

        String json = loadTileJoinDefinitionFileAsJson(c, assetManager);
        Gson gson = new Gson();
        TerrainJoinFile tjf = gson.fromJson(json, TerrainJoinFile.class);
        // Stays null until the first missing id is appended, so a non-null value at the end means
        // at least one reference had no tile definition.
        String notFound = null;


        tjf.tileIsBasicallyIndexed = new SparseArrayToGson<>();
        // Builds the id-to-name map from tileIsBasically; notFound is passed in and returned with
        // any additions.
        notFound = processNameAndIDList(tjf.tileIsBasically, tjf.tileIsBasicallyIndexed, notFound, bCheckUnloadedFiles);
        if (tjf.tileAlternativesString != null) {
            tjf.tileAlternatives = new SparseArrayToGson<>();
            for (String replaceAs : tjf.tileAlternativesString) {
                // Each entry reads source-percent-targets: "12-0.25-40,41" gives tile 12 the
                // alternatives 40 and 41, each at 0.25. Hyphens separate the fields, so no field
                // can contain one.
                String[] processAs = replaceAs.split("-");
                String sourceString = processAs[0];
                String percentString = processAs[1];
                String[] destString = processAs[2].split(",");
                int sourcetileID;
                float percent;
                try {
                    sourcetileID = Integer.valueOf(sourceString);
                    percent = Float.parseFloat(percentString);
                } catch (Exception e) {
                    throw new RuntimeException("Terrain load: invalid number at percent or sourcetile " + tjf.tileAlternativesString
                            + " - " + Log.getStackTraceString(e));
                }

                SparseArrayToGson<Float> alternativeTiles = new SparseArrayToGson<>();
                int destTileID;
                for (String dest : destString) {
                    try {
                        destTileID = Integer.valueOf(dest);
                        alternativeTiles.append(destTileID, percent);
                        if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(destTileID) == null) notFound += "missing: " + destTileID + "\n";
                    } catch (Exception e) {
                        throw new RuntimeException("Terrain load: invalid number at " + tjf.tileAlternativesString + " - " + Log.getStackTraceString(e));
                    }
                }

                AlternativeTiles v = tjf.tileAlternatives.get(sourcetileID);
                // A source tile listed in more than one entry has the new targets merged into its
                // existing AlternativeTiles; the source itself is checked for a definition only
                // when it is first created.
                if (v != null) {
                    for (int i1=0; i1<alternativeTiles.size(); i1++) {
                        int i = alternativeTiles.keyAt(i1);
                        float p = alternativeTiles.get(i);
                        v.targetTilePercents.append(i, p);
                        if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(i) == null) notFound += "missing: " + i +"\n";
                    }
                }
                else {
                    v = new AlternativeTiles(sourcetileID, alternativeTiles);
                    tjf.tileAlternatives.append(sourcetileID, v);
                    if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(sourcetileID) == null) notFound += "missing: " + sourcetileID +"\n";
                }
            }
        }


        //deserialize blocks
        if (tjf.inputBlocks != null) {
            tjf.blocks = new SparseArrayToGson<>();
            for (Block block : tjf.inputBlocks) {
                //deserialization
                block.blockItems = new BlockItem[block.blockItemDefs.length];
                tjf.blocks.append(block.master, block);
                int index=0;
                for (String itemDef : block.blockItemDefs) {
                    int x;
                    int y;
                    int id;
                    try {
                        String[] split = itemDef.split(",");
                        x = Integer.valueOf(split[0]);
                        y = Integer.valueOf(split[1]);
                        id = Integer.valueOf(split[2]);
                    } catch (Exception e) {
                        throw new RuntimeException("Terrain load: invalid number at " +
                                "Splitting inputBlocks: " + itemDef);
                    }
                    block.blockItems[index++] = new BlockItem(x, y, id);
                    if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(id) == null) notFound += "missing: " + id +"\n";
                }
            }
        }

        int t, insteadOfIndex;
        // For each master tile, every ByteTileRel's "pattern-destID" strings become a
        // pattern-to-tile map in byteTileRelIndexed.
        for (t=0; t<tjf.masterTiles.length; t++) {
            Object[] insteadOfArray = tjf.masterTiles[t].insteadofTiles.keySet().toArray();
            for (insteadOfIndex=0; insteadOfIndex<insteadOfArray.length; insteadOfIndex++) {
                String insteadofStrKey = (String)insteadOfArray[insteadOfIndex];

                //Deserialize strings to int:id rel table
                ByteTileRel btr = tjf.masterTiles[t].insteadofTiles.get(insteadofStrKey);
                btr.byteTileRelIndexed = new HashMap<>();

                for (String anInsteadofDef : btr.byteTileRel) {
                    String[] splitted = anInsteadofDef.split("-");
                    String snum = splitted[0];
                    // Unlike the sections above, a bad destination id here surfaces as a plain
                    // NumberFormatException, without a terrain-load message.
                    int destID = Integer.valueOf(splitted[1]);

                    //check for xs
                    if (snum.contains("x")) {
                        StringBuffer shownum = new StringBuffer(snum);
                        ArrayList<Integer> xInds = new ArrayList<>();
                        int nx;
                        for (nx=0; nx<snum.length(); nx++) {
                            if (snum.charAt(nx) == 'x') {
                                xInds.add(nx);
                            }
                        }
                        // every 0/1 combination of the x positions
                        int replaced = 1 << xInds.size();
                        for (int i=0; i<replaced; i++) {
                            String binStrNum = paddingString(Integer.toBinaryString(i), xInds.size(), '0', true);
                            String toStr = shownum.toString();
                            int i2=0;
                            for (Integer xind : xInds) {
                                toStr = toStr.replaceFirst("x", String.valueOf(binStrNum.charAt(i2)));
                                i2++;
                            }
                            // A pattern produced again later in the same list overwrites the
                            // earlier entry, so the later definition wins.
                            btr.byteTileRelIndexed.put(toStr, destID);
                            if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(destID) == null) notFound += "missing: " + destID +"\n";
                        }
                    }
                    else {
                        btr.byteTileRelIndexed.put(snum, destID);
                        if (btr.hasGroupNameInBitPlace()) Log.e("tilejoin", "unpacked: " + snum + " tileid:" + destID);
                        if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(destID) == null) notFound += "missing: " + destID +"\n";
                    }
                }
            }
        }




        ///unzip bitcodes to a separate table
        tjf.tileIsSecondarilyIndexed = new SparseArrayToGson<>();
        // Reverse index from each destination tile to the master tile and key that produce it. It
        // needs byteTileRelIndexed already built, and a tile reached from several keys keeps
        // whichever is visited last.
        for (t=0; t<tjf.masterTiles.length; t++) {
            Object[] insteadOfArray = tjf.masterTiles[t].insteadofTiles.keySet().toArray();
            for (insteadOfIndex=0; insteadOfIndex<insteadOfArray.length; insteadOfIndex++) {
                String insteadofStrKey = (String)insteadOfArray[insteadOfIndex];
                ByteTileRel btr = tjf.masterTiles[t].insteadofTiles.get(insteadofStrKey);
                for (Integer id : btr.byteTileRelIndexed.values()) {
                    tjf.tileIsSecondarilyIndexed.put(id, new SecondaryData(tjf.masterTiles[t], insteadofStrKey));
                    if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(id) == null) notFound += "missing: " + id +"\n";
                }
            }
        }

        // Thrown before the assignment below, so a failed check leaves the cache null and
        // getTerrainJoinFile tries again on its next call.
        if (bCheckUnloadedFiles && notFound != null)
            throw new RuntimeException("Missing tiledefinition in all_terrain json!: \n" + notFound);


        terrainJoinFile = tjf;
    }

    /**
     * Pads s with c up to length n, on the left or the right: ("1", 3, '0', true) gives "001".
     * Null comes back as null, and strings already n long or longer are returned unchanged.
     */
    public static String paddingString(String s, int n, char c, boolean paddingLeft) {
        if (s == null) {
            return s;
        }
        int add = n - s.length(); // may overflow int size... should not be a practical issue though
        if(add <= 0) {
            return s;
        }
        StringBuffer str = new StringBuffer(s);
        char[] ch = new char[add];
        Arrays.fill(ch, c);
        if(paddingLeft) {
            str.insert(0, ch);
        } else {
            str.append(ch);
        }
        return str.toString();
    }

    /**
     * Parses name-ids entries, where ids are comma-separated single ids or inclusive a..b ranges:
     * "water-1,5..7" maps ids 1, 5, 6 and 7 to "water". A range whose start exceeds its end adds
     * nothing. For each id lacking a definition, the raw token (such as "5..7") is appended to
     * notFound, which is then returned.
     */
    public static String processNameAndIDList(String[] splitAs, SparseArrayToGson<String> isBasically, String notFound, boolean bCheckUnloadedFiles) {
        for(String replaceAs : splitAs) {
            String[] processAs = replaceAs.split("-");
            String replaceWithName = processAs[0];
            String[] destString = processAs[1].split(",");
            int xx, destTileID, destTileIDto;
            for (String dest : destString) {
                if (dest.contains("..")) {
                    String[] range = dest.split("\\.\\.");
                    destTileID = Integer.valueOf(range[0]);
                    destTileIDto = Integer.valueOf(range[1]);
                } else {
                    destTileID = Integer.valueOf(dest);
                    destTileIDto = destTileID;
                }
                for (xx=destTileID; xx<=destTileIDto; xx++) {
                    isBasically.put(xx, replaceWithName);
                    if (bCheckUnloadedFiles && Maps.terrainTileDefinitions.get(xx) == null) notFound += "missing: " + dest +"\n";
                }

            }
        }
        return notFound;
    }

    /**
     * Expands a "+n" range into n+1 definitions: the original plus n copies with consecutive ids
     * and tileset positions. For id 100, position 8 and "+2", ids 101 and 102 are added at
     * positions 9 and 10, and each is then filled from the original by
     * Maps.inheritPrevTiledefinition.
     */
    public static TerrainTileDefinition[] unPackPostitionRange(Gson gson, TerrainTileDefinition td) {
        int n;
        String s = td.imgTilesetPositionRange.replace("+", "");
        try {
            n = Integer.valueOf(s);
        } catch (Exception e) {
            throw new RuntimeException("Invalid imgTilesetPositionRange:" + s + " td:" + td.id);
        }
        TerrainTileDefinition[] result = new TerrainTileDefinition[n+1];
        result[0] = td;
        for (int i = 1; i < result.length; i++) {
            result[i] = new TerrainTileDefinition();
            result[i].id = td.id + i;
            result[i].imgTilesetPosition = td.imgTilesetPosition + i;
            result[i].terrainClassName = td.terrainClassName;
            result[i].obsolete = td.obsolete;
            Maps.inheritPrevTiledefinition(gson, td, result[i]);
        }
        return result;
    }

}
