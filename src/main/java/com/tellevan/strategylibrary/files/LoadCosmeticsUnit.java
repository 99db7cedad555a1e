/*
 * Builds per-unit-type cosmetic skin definitions from two asset sources: JSON files under the
 * cosmetics units path, and skin pack directories whose image files are matched to units by image
 * file name. Pack directory names and file listings are parsed lazily and kept in static caches.
 * Listing a pack also records which of its images came from the two-tile-high subdirectory, so
 * that listing must happen before is64PxImage is asked about that pack. Every definition, from
 * JSON or emulated from a pack image, passes through loadThisDefinition, and pack definitions are
 * then merged into a CosmUnit per unit type.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition.UiImageDefPart;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition.UiVisual;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticRarity;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.andengine.util.StringUtils;

public class LoadCosmeticsUnit {
    /**
     * Cache keyed by bare pack directory name; the value lists that pack's image files, including
     * those from the two-tile-high subdirectory but not occupied variants.
     */
    static HashMap<String, String[]> cacheDirContents = new HashMap<>();
    /**
     * Keys of the form "packDir/file" for images found in the two-tile-high subdirectory; filled
     * as a side effect of listing a pack directory.
     */
    static ArrayList<String> cacheDirContents64pxOnes = new ArrayList<>();
    /**
     * Null until getSkinPackDirectories first runs; after that it holds the parsed list and is
     * returned as is.
     */
    static ArrayList<SkinPackDirectory> cacheDirs;

    /**
     * Suffix of occupied-state images; such files are left out of listings, and their names are
     * derived from the default image name instead.
     */
    static final String OCCUPIED_IMAGE_POSTFIX = "_occ";

    static final String DIR_NAME_64PX_IMAGES = "OVERLAPPERS";


    /**
     * Parsed form of a pack directory name "<skinSeq>__<packID>__<rarity>", copied onto every
     * definition emulated from that pack.
     */
    static public class SkinPackDirectory {
        String directoryName;
        int skinSeq;
        String skinPackID;
        ECosmeticRarity rarity;

        public SkinPackDirectory(String directoryName, int skinSeq, String skinPackID, ECosmeticRarity rarity) {
            this.directoryName = directoryName;
            this.skinSeq = skinSeq;
            this.skinPackID = skinPackID;
            this.rarity = rarity;
        }
    }

    /**
     * Gets or creates the CosmUnit for def.unitType, then appends def unless a definition with the
     * same cosmeticID is already there, so the first definition loaded for an ID is kept and later
     * ones are dropped.
     */
    private static void addOrUpdateCosmUnit(SparseArrayToGson<CosmUnit> cosms,
                                            UiUnit.UnitDefinition def) {
        CosmUnit cu = cosms.get(def.unitType);
        if (cu == null) {
            cu = new CosmUnit();
            cu.unitTypeName = def.unitTypeName;
            cu.unitType = def.unitType;
            cu.defs = new ArrayList<>();
            cosms.append(def.unitType, cu);
        }

        boolean alreadyExists = false;
        for (UnitDefinition d: cu.defs) {
            if (d.cosmeticID == def.cosmeticID) {
                alreadyExists = true;
            }
        }

        if (alreadyExists == false) {
            cu.defs.add(def);
        }
    }

    /**
     * Linear scan that returns the base definition of the first unit whose image file name
     * (without path) equals imageName, or null when none matches.
     */
    private static UiUnit.UnitDefinition findUnitBasedOnUnitImageFileName(String imageName) {
        for (Map.Entry<Integer, FileHandling.FileIdentificationUnit> e:
             FileHandling.fileIdentificationsUnit.entrySet()) {
            int unitType = e.getKey();
            FileHandling.FileIdentificationUnit fiu = e.getValue();
            if (ZTSPacket.cmpString(fiu.getImageFileNameWithoutPath(), imageName)) {
                return Ui.unitDefinitions.get(unitType);
            }
        }

        return null;
    }

    /**
     * Only the image path and pack metadata are set here; unit type, cosmeticID and the UI, arrow
     * and sound data are filled in later by loadThisDefinition.
     */
    private static UnitDefinition generateEmulatedUnitDefinition(
            String imageName, SkinPackDirectory dir) {
        UnitDefinition emuDef = new UnitDefinition();
        emuDef.cosmeticImageName = imageName;
        emuDef.skinSeq = dir.skinSeq;
        emuDef.skinPackID = dir.skinPackID;
        emuDef.cosmeticRarity = dir.rarity;

        return emuDef;
    }

    /**
     * Returns the text of cosmeticsUnitsPath/fileName, or null when FileManager yields nothing for
     * it.
     */
    public static String getCosmeticsUnitDefinitionJson(AssetManager assetManager, String fileName) {
        String ret;
        ret = FileManager.readAssetTextFile(assetManager,
                        Defines.cosmeticsUnitsPath + "/" + fileName,
                        true);
        if (ret == null) {
            return null;
        }

        return ret;
    }

    private static String getDirectoryFileNameConcat(String packDirName, String fn) {
        return packDirName + "/" + fn;
    }

    /**
     * On the first call, every entry without a dot is treated as a pack directory; for example
     * "12__winter__<rarity>" becomes "12|winter|<rarity>" and gives skinSeq 12 and pack ID
     * "WINTER".
     */
    private static ArrayList<SkinPackDirectory> getSkinPackDirectories() {
        if (cacheDirs != null) {
            return cacheDirs;
        }

        cacheDirs = new ArrayList<>();

        String path = Defines.basePath + Defines.cosmeticsPackImagesPath;
        String [] files = FileManager.listAssetFileNames(
                ZTSApplication.getContext().getAssets(), path);

        // Any malformed name records an error and breaks the loop, so later directories are
        // skipped; the partial list stays cached for all further calls.
        for (String fn: files) {
            if (fn.contains(".")) {
                continue;
            }

            int skinSeq;
            ECosmeticRarity rarity;
            // Directory name format: <skinSeq>__<packID>__<rarity>
            String [] parts = StringUtils.split(fn.replace("__", "|"), '|');
            if (parts.length != 3) {
                LoadUnitDefinitions.throwLoadUnitDefinitionException.append(
                        "Wrong cosmetic PAck directory name, not 3 items: " + fn);
                Log.e("COSM", "Wrong cosmetic PAck directory name, not 3 items: " + fn);
                break;
            }
            try {
                skinSeq = Integer.valueOf(parts[0]);
            } catch (Exception ignore) {
                LoadUnitDefinitions.throwLoadUnitDefinitionException.append(
                        "Cosmetic pack: Wrong cosmetic Pack directory name, packID not integer: " + fn);
                Log.e("COSM", "Cosmetic pack: Wrong cosmetic Pack directory name, packID not integer: " + fn);
                break;
            }
            // Upper-casing makes the pack ID case-insensitive in the directory name, while the
            // rarity must match an enum constant exactly.
            String skinPackID = parts[1].toUpperCase();
            try {
                rarity = ECosmeticRarity.valueOf(parts[2]);
            } catch (IllegalArgumentException ignore) {
                LoadUnitDefinitions.throwLoadUnitDefinitionException.append(
                        "Cosmetic pack: Wrong cosmetic Pack directory name, unknown rarity: " + fn);
                Log.e("COSM", "Cosmetic pack: Wrong cosmetic Pack directory name, unknown rarity: " + fn);
                break;
            }

            cacheDirs.add(new SkinPackDirectory(fn, skinSeq, skinPackID, rarity));
        }

        return cacheDirs;
    }

    /**
     * The first call for a directory lists it recursively and, as a side effect, fills
     * cacheDirContents64pxOnes; later calls return the cached array.
     */
    private static String[] getSkinPackDirectoryContents(String packDirName) {
        if(cacheDirContents.containsKey(packDirName) == false) {
            ArrayList<String> contFilenames = getSkinPackDirectoryContentsSub(
                    Defines.basePath + Defines.cosmeticsPackImagesPath + "/"
                    + packDirName, packDirName);
            String [] ret = contFilenames.toArray(new String[contFilenames.size()]);
            cacheDirContents.put(packDirName, ret);
        }

        return cacheDirContents.get(packDirName);
    }

    /**
     * packDirName is the full asset path being listed, while mainDirectory stays the bare pack
     * name used to build the 64px keys. For example, a pack "5__x__R" holding a.png, a_occ.png and
     * OVERLAPPERS/b.png yields [a.png, b.png] and records "5__x__R/b.png".
     */
    private static ArrayList<String> getSkinPackDirectoryContentsSub(String packDirName,
                                                                     String mainDirectory) {
        String [] contFilenames =
                FileManager.listAssetFileNames(
                        ZTSApplication.getContext().getAssets(), packDirName);

        ArrayList<String> ret = new ArrayList<>();
        ArrayList<String> overlappers = new ArrayList<>();
        for(String fn: contFilenames) {
            if (ZTSPacket.cmpString(fn, DIR_NAME_64PX_IMAGES)) {
                overlappers = getSkinPackDirectoryContentsSub(
                        packDirName + "/" + DIR_NAME_64PX_IMAGES,
                        mainDirectory);
            } else {
                if (fn.endsWith(OCCUPIED_IMAGE_POSTFIX + ".png")) {
                    continue;
                }
                ret.add(fn);
            }
        }

        // Overlapper names are appended after the pack's normal images and recorded under the
        // pack's bare name, without the subdirectory.
        if (overlappers.size() > 0) {
            ret.addAll(overlappers);
            for (String fn: overlappers) {
                String fullFn = getDirectoryFileNameConcat(mainDirectory, fn);
                cacheDirContents64pxOnes.add(fullFn);
            }
        }

        return ret;
    }

    /**
     * Gives true only for files recorded while listing that pack, so getSkinPackDirectoryContents
     * must have run for the directory first.
     */
    public static boolean is64PxImage(String packDirectoryName, String picFileName) {
        String dirAndFileName = getDirectoryFileNameConcat(packDirectoryName, picFileName);
        return cacheDirContents64pxOnes.contains(dirAndFileName);
    }

    public static CosmUnit load(int unitType, String unitTypeName) {
        return load(unitType, unitTypeName, unitTypeName + ".json");
    }

    /**
     * Returns null when the asset cannot be read or fails to parse; a parse failure also records
     * an error containing the start of the stack trace.
     */
    public static CosmUnit load(int unitType, String unitTypeName, String fileName) {
        CosmUnit ret = null;
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        String s = getCosmeticsUnitDefinitionJson(assetManager, fileName);
        if (s != null) {
            Gson g = new Gson();
            try {
                ret = g.fromJson(s, CosmUnit.class);

            } catch (Exception e) {
                LoadUnitDefinitions.throwLoadUnitDefinitionException.append(
                        "Cosmetics Json ERROR: " + fileName + " x:" +
                        Log.getStackTraceString(e).substring(0,40) + "...");
                return ret;
            }

            // The caller's unit type and name override any values the JSON may carry, and each
            // definition is then completed with is64px false.
            ret.unitType = unitType;
            ret.unitTypeName = unitTypeName;

            for (UnitDefinition d : ret.defs) {
                loadThisDefinition(unitType, unitTypeName, g, d, false);
            }
        }
        return ret;
    }

    /**
     * JSON files load first, so the packs add into the CosmUnits they created; when a pack
     * definition has the same cosmeticID as a JSON one, addOrUpdateCosmUnit keeps the JSON one.
     */
    public static void loadAllByDirectory(SparseArrayToGson<CosmUnit> cosms) {
        loadAllFromCosmeticJsons(cosms);
        loadAllFromPackDirectories(cosms);
    }

    /**
     * The unit type is resolved from the file name without ".json"; -1 marks an unknown name and
     * records an error, and types already present in cosms are not reloaded.
     */
    public static void loadAllFromCosmeticJsons(SparseArrayToGson<CosmUnit> cosms) {
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        String [] fileNames = FileManager.listAssetFileNames(assetManager,
                Defines.cosmeticsUnitsPath);

        for (String fileName: fileNames) {
            String unitTypeName = fileName.replace(".json", "");
            int unitType = Unit.translateUnit(unitTypeName);

            String fn = fileName;
            if (unitType == -1) {
                LoadUnitDefinitions.throwLoadUnitDefinitionException.append(
                        "Invalid cosmetics filename: " + unitTypeName);
            } else if (cosms.contains(unitType) == false) {
                CosmUnit cu = load(unitType, unitTypeName, fn);
                cosms.append(unitType, cu);
            }

        }
    }

    /**
     * Each image of each pack is matched to a unit by file name; an unmatched image records an
     * error and is skipped, and one Gson instance serves the whole pass.
     */
    private static void loadAllFromPackDirectories(SparseArrayToGson<CosmUnit> cosms) {
        ArrayList<SkinPackDirectory> dirs = getSkinPackDirectories();
        Gson gson = new Gson();
        for (SkinPackDirectory dir: dirs) {
            String dirName = dir.directoryName;
            String [] images = getSkinPackDirectoryContents(dirName);
            if (images == null) {
                continue;
            }
            for (String s: images) {
                Log.e("COSM", "unit type loading:" + dirName + " - " + s);
                UiUnit.UnitDefinition ud = findUnitBasedOnUnitImageFileName(s);
                if (ud == null) {
                    LoadUnitDefinitions.throwLoadUnitDefinitionException.append(
                            "Cosmetic pack: No unit found based on image Name: " + s
                                    + " directory:" + dirName);
                    continue;
                }
                loadFromPackDirectory(cosms, gson, dir, s, ud.unitType, ud.unitTypeName);

            }
        }
    }


    /**
     * Loads, into the shared CosmUnitHandler.cosmetics4Units, only the pack images whose name
     * equals this unit's image file; passing a null Gson lets loadThisDefinition create one.
     */
    public static void loadForThisUnitFromPackDirectories(Unit u) {
        ArrayList<SkinPackDirectory> dirs = getSkinPackDirectories();
        for (SkinPackDirectory dir: dirs) {
            String dirName = dir.directoryName;
            String [] images = getSkinPackDirectoryContents(dirName);
            if (images == null) {
                continue;
            }
            for (String s: images) {
                String imageFile = FileHandling.getFileDataOfUnit(u.type)
                        .getImageFileNameWithoutPath();
                if (ZTSPacket.cmpString(s, imageFile) == false) {
                    continue;
                }
                loadFromPackDirectory(CosmUnitHandler.cosmetics4Units, null, dir, imageFile,
                        u.type, u.unitTypeName);
            }
        }
    }

    private static void loadFromPackDirectory(SparseArrayToGson<CosmUnit> cosms, Gson g,
                                              SkinPackDirectory dir, String imageFileName,
                                              int unitType, String unitTypeName) {
        boolean is64px = is64PxImage(dir.directoryName, imageFileName);
        String dirPart = (is64px) ? "/" + DIR_NAME_64PX_IMAGES : "";
        UnitDefinition emuDef = generateEmulatedUnitDefinition(
                Defines.cosmeticsPackImagesPath + "/" + dir.directoryName + dirPart + "/"
                        + imageFileName,
                dir);

        // The definition must be completed before merging, because cosmeticID, which
        // addOrUpdateCosmUnit compares, is only set in loadThisDefinition.
        loadThisDefinition(unitType, unitTypeName, g, emuDef, is64px);
        addOrUpdateCosmUnit(cosms, emuDef);
    }

    /**
     * Sets unit type, name and cosmeticID, and when a cosmetic image is set, gives the definition
     * its own copy of the base unit's UI definition with images rewritten and, for 64px images,
     * converted to a two-tile layout. The common definition loading runs in both cases.
     */
    public static void loadThisDefinition(int unitType, String unitTypeName, Gson g,
                                          UnitDefinition def, boolean is64px) {
        def.unitType = unitType;
        def.unitTypeName = unitTypeName;

        // The ID depends only on unit type and skinSeq, so two packs with the same skinSeq for one
        // unit get the same ID and only the first is kept when merged.
        def.cosmeticID = CosmUnitHandler.genCosmeticID(unitType, def.skinSeq);

        if (g == null) {
            g = new Gson();
        }

        if (def.cosmeticImageName != null) {
            // The Gson round trip makes a deep copy, so the image and layout edits below do not
            // change the base unit's UI definition.
            def.uiDefinition = g.fromJson(
                    g.toJson(Ui.unitDefinitions.get(unitType).uiDefinition),
                    UiUnit.UiDefinition.class);
            // Arrow and sound definitions are assigned by reference and stay shared with the base
            // unit.
            def.arrowSpriteDefinition = Ui.unitDefinitions
                    .get(unitType).arrowSpriteDefinition;
            def.soundDefinition = Ui.unitDefinitions
                    .get(unitType).soundDefinition;

            for (UiUnit.UiDefinition.UiVisual v : def.uiDefinition.visuals) {
                if (v.type == UiUnit.UiDefinition.EUiVisualType.DEFAULT) {
                    v.imgName = def.cosmeticImageName;
                }
                if (v.type == UiUnit.UiDefinition.EUiVisualType.OCCUPIED) {
                    // Every ".png" in the name is replaced, so "P/u.png" becomes "P/u_occ.png".
                    v.imgName = def.cosmeticImageName.replace(".png", OCCUPIED_IMAGE_POSTFIX + ".png");
                }

                // Two-tile-high images: the upper part goes to the overlap layer
                if (is64px) {
                    // Only DEFAULT and OCCUPIED visuals get the two-tile layout.
                    if (v.type == UiUnit.UiDefinition.EUiVisualType.DEFAULT
                            || v.type == UiUnit.UiDefinition.EUiVisualType.OCCUPIED) {

                        if (v.imageDefShort != null) {

                            // Short layouts switch to their overlap variant and have their
                            // explicit parts cleared, which also skips the split below; indicators
                            // are moved down by half a tile.
                            if (v.imageDefShort == UiVisual.EImageDefShort.NORMAL_1x1) {
                                v.imageDefShort = UiVisual.EImageDefShort.OVERLAP_1x2;
                                v.imageDefParts = null;
                                v.shiftIndicatorsDown += Defines.MAP_TILE_PIXELS / 2;
                            }
                            if (v.imageDefShort == UiVisual.EImageDefShort.NORMAL_COL2_2x1) {
                                v.imageDefShort = UiVisual.EImageDefShort.OVERLAP_COL2_2x2;
                                v.imageDefParts = null;
                                v.shiftIndicatorsDown += Defines.MAP_TILE_PIXELS / 2;
                            }
                        }

                        // A single explicit part is split in two: the original, now on the
                        // overlaps layer one row up and not clickable, and a new clickable part on
                        // the units layer. With a tile of T pixels, a crop (0, 0, T, T) gives the
                        // new part the crop (0, T, T, 2T).
                        if (v.imageDefParts != null && v.imageDefParts.length == 1) {
                            UiImageDefPart[] parts = new UiImageDefPart[2];
                            // The original part object is changed in place, which touches only
                            // this definition's copy made above.
                            parts[0] = v.imageDefParts[0];
                            parts[0].layer = ETargetedLayers.OVERLAPS;
                            parts[0].shiftRow = -1;
                            parts[0].clickable = false;

                            parts[1] = new UiImageDefPart();
                            parts[1].cropToRect = new Rect(
                                    parts[0].cropToRect.left,
                                    parts[0].cropToRect.top + Defines.MAP_TILE_PIXELS,
                                    parts[0].cropToRect.right,
                                    parts[0].cropToRect.bottom + Defines.MAP_TILE_PIXELS);
                            parts[1].layer = ETargetedLayers.UNITS;
                            parts[1].shiftCol = 0;
                            parts[1].shiftRow = 0; //None, stays in bottom tile
                            parts[1].clickable = true;
                            v.imageDefParts = parts;
                        }
                    }

                }

            }
        }

        // Runs for every definition, including ones without a cosmetic image.
        LoadUnitDefinitions.loadUnitDefinitionCommon(def);

    }
}
