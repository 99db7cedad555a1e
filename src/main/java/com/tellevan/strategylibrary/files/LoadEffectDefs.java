/*
 * Loads effect definitions from JSON, either passed in or read from the effects asset folder, into
 * Const.EffectDef objects with Gson, then resolves their string-named references to unit types,
 * other effects, textures, sprites, specs, weapon slots, special-effect codes and transforms into
 * numeric IDs or objects. Resolution problems are appended to the shared static collector and
 * loading carries on; only a failed asset read or a JSON parse error throws.
 * loadEffectDefinitionTranslations is a second phase that walks Const.effectDefs, so group
 * expansion there only sees definitions present in that collection at that moment. Every
 * definition is translated before any definition's initChecks runs.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.Arrays;

public class LoadEffectDefs {

    /**
     * Static collector shared by every load in this class, so messages from all definitions
     * accumulate in one place until a caller reads them.
     */
    public static ThrowedExceptions throwLoadEffectDefinitionException = new ThrowedExceptions();

    public static String getEffectDefinitionJson(AssetManager assetManager, String filename) {
        if (Defines.isL()) {
            Defines.loge("EFFECT ADDED", "adding");
        }
        // The asset path is the effects folder from Defines with the given filename appended.
        String json = FileManager.readAssetTextFile(assetManager, Defines.effectsPath + filename);

        // A null result from the asset read becomes a RuntimeException that names the file, so a
        // missing file stops the load instead of reaching Gson.
        if (json == null) {
            throw new RuntimeException("EFFECT load IO problem!:" + filename);
        }
        return json;
    }

    /**
     * path is used both as the asset filename when json is empty and as the label in the parse
     * error, so callers that pass JSON directly should still give a meaningful path.
     */
    public static void loadEffectDefinition(AssetManager assetManager, String path, String json) {
        Gson gson = new Gson();
        // Only an empty json argument triggers the asset read; non-empty text is parsed as given.
        if (ZTSPacket.isStrEmpty(json)) {
            json = LoadEffectDefs.getEffectDefinitionJson(assetManager, path);
        }
        Const.EffectDef effectDef = null;
        try {
            effectDef = gson.fromJson(json, Const.EffectDef.class);
        } catch (Exception x) {
            // The exception carries the path, the full stack trace and the raw JSON, so a
            // malformed file can be found and inspected from the log alone.
            throw new RuntimeException("Effect Json ERROR:" + path + " x:" + Log.getStackTraceString(x) + ":" + json);
        }
        // Parsing and registration are split so callers that already hold a built EffectDef can
        // skip the JSON step and call the overload below directly.
        loadEffectDefinition(assetManager, effectDef);


    }

    /**
     * effectNameResID is reset to 0 before init, whatever the JSON held.
     */
    public static void loadEffectDefinition(AssetManager assetManager, Const.EffectDef effectDef) {

        effectDef.effectNameResID = 0;
        // The duplicate check runs before init, so it only sees definitions already in
        // Const.effectDefs, and it reports only when the extended-error mode from FileManager is
        // on; a duplicate is recorded but init still runs.
        if ((Const.effectDefs != null) && (Const.effectDefs.get(effectDef.effectDefID) != null) && FileManager.isNeedExtendedErrorsEgModded()) {

            throwLoadEffectDefinitionException.append("DUPLICATE EFFECT DEF ID:" + effectDef.effectDefID + " name:" + effectDef.effectNameString);
        }
        effectDef.init(effectDef.effectDefID, false);
        if (Defines.isL()) {
            Defines.loge("EFFECT ADDED", "added:" + effectDef.effectNameString);
        }

    }


    /**
     * First pass runs every translator on each definition; the second pass, below, runs
     * initChecks.
     */
    public static void loadEffectDefinitionTranslations() {
        for (int i = 0; i < Const.effectDefs.size(); i++) {
            int key = Const.effectDefs.keyAt(i);
            Const.EffectDef effectDef = Const.effectDefs.get(key);
            transformTrnActionUnitID(effectDef);
            transformTrnEffectDefIDRelated(effectDef);
            transformTrnEffectDefIDOnFail(effectDef);
            translateActionUnitIDForCaster(effectDef);
            translateTrnTransformTo(effectDef);
            translateGraphics(effectDef);
            translateTrnSpecs(effectDef);

            translateTrnAffectedEffects(effectDef);
            translateTrnRequires(effectDef);
            translateTrnSpecCostTypeList(effectDef);
            translateTrnRemovingWeaponSlots(effectDef);
            translateTrnSystemSpecialEffectID(effectDef);

        }
        // initChecks runs only after every definition has been translated
        for (int i = 0; i < Const.effectDefs.size(); i++) {
            int key = Const.effectDefs.keyAt(i);
            Const.EffectDef effectDef = Const.effectDefs.get(key);
            // Each initChecks call is wrapped on its own, so one failing definition appends its
            // stack trace and the remaining definitions are still checked.
            try {
                effectDef.initChecks();
            } catch (Exception x) {
                throwLoadEffectDefinitionException.append("Effect initChecks:: " + Log.getStackTraceString(x));
            }
        }

    }

    /**
     * A null trnActionUnitID leaves propertyChangerUnitID untouched; a non-null one first sets it
     * to -1, so both "NO_UNIT" and an unknown name end at -1, but only the unknown name is
     * reported.
     */
    public static void transformTrnActionUnitID(Const.EffectDef effectDef) {
        if (effectDef.trnActionUnitID != null) {
            effectDef.propertyChangerUnitID = -1;
            if (!ZTSPacket.cmpString("NO_UNIT", effectDef.trnActionUnitID)) {

                // Unit.translateUnit returns -1 for a name it cannot resolve, which is the error
                // case below.
                int unitIDToLoad = Unit.translateUnit(effectDef.trnActionUnitID);

                if (unitIDToLoad == -1) {
                    throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " the action Unit type name string not found: " + effectDef.trnActionUnitID);
                } else {
                    effectDef.propertyChangerUnitID = unitIDToLoad;

                }
            }

        }
    }
    /**
     * Same pattern as the related-effect translator, but the fallback is 0, not -1: an empty
     * string gives 0 silently and an unknown name gives 0 plus an error message.
     */
    public static void transformTrnEffectDefIDOnFail(Const.EffectDef effectDef) {
        if (effectDef.trnEffectDefIDOnFail != null) {
           effectDef. effectDefIDOnFail = 0;
            if (!ZTSPacket.isStrEmpty(effectDef.trnEffectDefIDOnFail)) {

                // Const.translateEffectDefIDString returns -1 for an unknown effect name.
                int translateEffectDefIDString = Const.translateEffectDefIDString(effectDef.trnEffectDefIDOnFail);


                if (translateEffectDefIDString == -1) {
                    throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " trnEffectDefIDOnFail name string can not be identified by trnEffectDefIDOnFail: " + effectDef.trnEffectDefIDOnFail);
                } else {
                    effectDef.effectDefIDOnFail = translateEffectDefIDString;

                }
            }

        }
    }

    /**
     * Resolves the related effect name to an ID; with the string present, effectDefIDRelated
     * defaults to 0, stays 0 for an empty string, and stays 0 with an error for a name that does
     * not resolve.
     */
    public static void transformTrnEffectDefIDRelated(Const.EffectDef effectDef) {
        if (effectDef.trnEffectDefIDRelated != null) {
            effectDef.effectDefIDRelated = 0;
            if (!ZTSPacket.isStrEmpty(effectDef.trnEffectDefIDRelated)) {

                int translateEffectDefIDString = Const.translateEffectDefIDString(effectDef.trnEffectDefIDRelated);


                if (translateEffectDefIDString == -1) {
                    throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " trnEffectDefIDRelated name string can not be identified by translateEffectDefIDString: " + effectDef.trnEffectDefIDRelated);
                } else {
                    effectDef.effectDefIDRelated = translateEffectDefIDString;

                }
            }

        }
    }

    /**
     * Caster-side twin of transformTrnActionUnitID: null leaves propertyChangerUnitIDForCaster as
     * it was, "NO_UNIT" gives -1 quietly, and an unknown unit name gives -1 with an error.
     */
    public static void translateActionUnitIDForCaster(Const.EffectDef effectDef) {
        if (effectDef.trnActionUnitIDForCaster != null) {
            effectDef.propertyChangerUnitIDForCaster = -1;
            if (!ZTSPacket.cmpString("NO_UNIT", effectDef.trnActionUnitIDForCaster)) {

                int unitIDToLoad = Unit.translateUnit(effectDef.trnActionUnitIDForCaster);

                if (unitIDToLoad == -1) {
                    throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " the action for caster Unit type name string not found: " + effectDef.trnActionUnitIDForCaster);
                } else {
                    effectDef.propertyChangerUnitIDForCaster = unitIDToLoad;

                }
            }

        }
    }


    /**
     * Each of the six graphic references follows one rule: null is skipped, a name is looked up,
     * and a lookup result of -1 is reported and replaced with 0.
     */
    public static void translateGraphics(Const.EffectDef effectDef) {

        if (effectDef.trnIndicatorTextureID != null) {
            // The indicator texture goes through a setter and getter while the other five fields
            // are written directly; the -1 check reads back through the getter.
            effectDef.setIndicatorTextureID(PreparedTextures.translateTextureIDString(effectDef.trnIndicatorTextureID));
            if (effectDef.getIndicatorTextureID() == -1) {
                throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " TrnIndicatorTextureID load: texture not found: " + effectDef.trnIndicatorTextureID);
                // 0 is written after the error so later code gets an index of 0 rather than -1.
                effectDef.setIndicatorTextureID(0);
            }

        }
        if (effectDef.trnButtonTextureID != null) {
            effectDef.buttonTextureID = PreparedTextures.translateTextureIDString(effectDef.trnButtonTextureID);
            if (effectDef.buttonTextureID == -1) {
                throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " TrnButtonTextureID load: texture not found: " + effectDef.trnButtonTextureID);
                effectDef.buttonTextureID = 0;
            }

        }
        if (effectDef.trnActionTextureID != null) {
            effectDef.actionTextureID = PreparedTextures.translateTextureIDString(effectDef.trnActionTextureID);
            if (effectDef.actionTextureID == -1) {
                throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " TrnActionTextureID load: texture not found: " + effectDef.trnActionTextureID);
                effectDef.actionTextureID = 0;
            }

        }
        if (effectDef.trnProjectileSpriteID != null) {
            // Sprites are looked up through PreparedSprites, not PreparedTextures, but the -1 to 0
            // fallback is the same.
            effectDef.projectileSpriteID = PreparedSprites.translateSpriteIDString(effectDef.trnProjectileSpriteID);
            if (effectDef.projectileSpriteID == -1) {
                throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " TrnProjectileSpriteID load: sprite not found: " + effectDef.trnProjectileSpriteID);
                effectDef.projectileSpriteID = 0;
            }

        }
        if (effectDef.trnDecorSpellcastSpriteID != null) {
            effectDef.decorSpellcastSpriteID = PreparedSprites.translateSpriteIDString(effectDef.trnDecorSpellcastSpriteID);
            if (effectDef.decorSpellcastSpriteID == -1) {
                throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " trnDecorSpellcastSpriteID load: sprite not found: " + effectDef.trnDecorSpellcastSpriteID);
                effectDef.decorSpellcastSpriteID = 0;
            }

        }
        if (effectDef.trnSpotAnimationSpriteID != null) {
            effectDef.spotAnimationSpriteID = PreparedSprites.translateSpriteIDString(effectDef.trnSpotAnimationSpriteID);
            if (effectDef.spotAnimationSpriteID == -1) {
                throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " trnSpotAnimationSpriteID load: sprite not found: " + effectDef.trnSpotAnimationSpriteID);
                effectDef.spotAnimationSpriteID = 0;
            }

        }
    }

    /**
     * Builds one list of effect names from two sources, every definition in Const.effectDefs whose
     * groups match affectedEffectGroups and then the explicit trnAffectedEffectDefs, and turns it
     * into IDs.
     */
    public static void translateTrnAffectedEffects(Const.EffectDef effectDef) {
        String[] trnAffectedEffectDefs = effectDef.trnAffectedEffectDefs;
        ArrayList<String> trnAffectedEffectDefsIntegal = new ArrayList<>();

        //groups

        if ((effectDef.affectedEffectGroups != null) && (effectDef.affectedEffectGroups.size() > 0)) {

            // This loop reads the whole of Const.effectDefs, so group members include every
            // matching definition loaded so far, possibly this definition itself.
            for (int i = 0; i < Const.effectDefs.size(); i++) {
                Const.EffectDef valueAt = Const.effectDefs.valueAt(i);
                if (valueAt.isInGroup(effectDef.affectedEffectGroups)) {
                    // Group members are added by name and resolved back to IDs later through the
                    // same lookup as the explicit names.
                    trnAffectedEffectDefsIntegal.add(valueAt.effectNameString);

                }

            }

        }


        //individuals
        if (trnAffectedEffectDefs != null) {

            // Explicit names are appended after group matches and duplicates are not removed; a
            // name found both ways appears twice in the result.
            trnAffectedEffectDefsIntegal.addAll(Arrays.asList(trnAffectedEffectDefs));

        }

        // With no groups and no explicit names, affectedEffectDefs keeps its previous value; if
        // names exist but none resolve, it is set to null.
        if (trnAffectedEffectDefsIntegal.size() > 0) {
            effectDef.affectedEffectDefs = translateTrnEffectsToArray(trnAffectedEffectDefsIntegal, "Effect load: affectedEffectDefs ");


        }

    }


    /**
     * Resolves each effect name to its ID, skipping unknown names with an error that starts with
     * errorPrefix; order of the resolved names is kept, and the result is null rather than an
     * empty array when nothing resolves.
     */
    public static int[] translateTrnEffectsToArray(ArrayList<String> trnAffectedEffectDefs, String errorPrefix) {

        ArrayList<Integer> trnAffectedEffectDefsIntegal = new ArrayList<>();
        for (String anAffectedEffectDef : trnAffectedEffectDefs) {
            int enType = Const.translateEffectDefIDString(anAffectedEffectDef);


            if (Defines.isL()) {
                Log.v("Effectdef translation:", "affectedEffectDefs type?" + anAffectedEffectDef + " -> " + enType);
            }

            // Any non-negative ID counts as found; -1 is the not-found value from
            // translateEffectDefIDString.
            if (enType > -1) {
                trnAffectedEffectDefsIntegal.add(enType);

            } else {
                throwLoadEffectDefinitionException.append((errorPrefix) + "name string not found: " + anAffectedEffectDef);

            }

        }
        int[] resultArray = null;
        // Example: names ["A", "missing"] where only A resolves to 5 give [5] and one error; if
        // neither resolves the method returns null.
        if (trnAffectedEffectDefsIntegal.size() > 0) {

            resultArray = ZTSPacket.arrayToIntArray(trnAffectedEffectDefsIntegal);
        }

        return resultArray;
    }

    /**
     * Same as the list overload but takes an array; iterating over a null array throws
     * NullPointerException, so callers must pass a non-null array.
     */
    public static int[] translateTrnEffectsToArray(String[] trnAffectedEffectDefs, String errorPrefix) {

        ArrayList<Integer> trnAffectedEffectDefsIntegal = new ArrayList<>();
        for (String anAffectedEffectDef : trnAffectedEffectDefs) {
            int enType = Const.translateEffectDefIDString(anAffectedEffectDef);


            if (Defines.isL()) {
                Log.v("Effectdef translation:", "affectedEffectDefs type?" + anAffectedEffectDef + " -> " + enType);
            }

            if (enType > -1) {
                trnAffectedEffectDefsIntegal.add(enType);

            } else {
                throwLoadEffectDefinitionException.append((errorPrefix) + "name string not found: " + anAffectedEffectDef);

            }

        }
        int[] resultArray = null;
        if (trnAffectedEffectDefsIntegal.size() > 0) {

            resultArray = ZTSPacket.arrayToIntArray(trnAffectedEffectDefsIntegal);
        }

        return resultArray;
    }

    /**
     * Builds removingWeaponSlots with one entry per entry of removingWeaponSlotTypes, mapping WP1
     * to 1, WP2 to 2, HEAL to -1, MEND to -2 and SPELLCAST to -3.
     */
    public static void translateTrnRemovingWeaponSlots(Const.EffectDef effectDef) {
        if (effectDef.removingWeaponSlotTypes != null) {
            // The new array starts as zeros, so any position that is not mapped below stays 0.
            effectDef.removingWeaponSlots = new int[effectDef.removingWeaponSlotTypes.length];
            int i = 0;
            for (Unit.EWeaponSlotType anElementOfEnType : effectDef.removingWeaponSlotTypes) {

                // A null entry is reported by its index instead of its name, since there is no
                // enum constant to name.
                if (anElementOfEnType != null) {


                    switch (anElementOfEnType) {
                        case WP1:
                            effectDef.removingWeaponSlots[i] = 1;
                            break;
                        case WP2:
                            effectDef.removingWeaponSlots[i] = 2;
                            break;
                        case MEND:
                            effectDef.removingWeaponSlots[i] = -2;
                            break;
                        case HEAL:
                            effectDef.removingWeaponSlots[i] = -1;
                            break;
                        case SPELLCAST:
                            effectDef.removingWeaponSlots[i] = -3;
                            break;

                        // Enum constants without a case here are reported by name and leave their
                        // position at 0.
                        default:
                            throwLoadEffectDefinitionException.append("Effect load: " + effectDef.effectNameString + "  removingWeaponSlotTypes unknown: " + anElementOfEnType.name());


                    }

                } else {
                    throwLoadEffectDefinitionException.append("Effect load: " + effectDef.effectNameString + "  removingWeaponSlotTypes unknown on index: " + i);
                }
                // The index advances for every entry, failed ones included, so positions stay
                // aligned with the input; for example [WP2, null, HEAL] gives [2, 0, -1] and one
                // error.
                i++;
            }


        }

    }

    /**
     * Resolves required unit names to unit IDs; requires is cleared first and set only when at
     * least one name resolves, so a list of unknown names leaves it null.
     */
    public static void translateTrnRequires(Const.EffectDef effectDef) {
        if (effectDef.trnRequires != null) {
            effectDef.requires = null;
            ArrayList<Integer> trnrequiresIntegal = new ArrayList<>();
            for (String anElementOfEnType : effectDef.trnRequires) {
                int enType = Unit.translateUnit(anElementOfEnType);


                if (Defines.isL()) {
                    Log.v("Effectdef requireslist:", " type?" + anElementOfEnType + " -> " + enType);
                }

                if (enType > -1) {
                    trnrequiresIntegal.add(enType);

                } else {
                    throwLoadEffectDefinitionException.append("Effect load: " + effectDef.effectNameString + "  requires name string not found: " + anElementOfEnType);

                }

            }
            if (trnrequiresIntegal.size() > 0) {
                // Unlike the other translators this stores the ArrayList itself, not an int array.
                effectDef.requires = trnrequiresIntegal;
            }

        }


    }

    /**
     * Delegates to the unit-list translator, passing the field label and effect name so its error
     * messages can point at this definition.
     */
    public static void translateTrnSpecCostTypeList(Const.EffectDef effectDef) {
        if (effectDef.trnSpecCostTypeList != null) {

            effectDef.specCostTypeList = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(effectDef.trnSpecCostTypeList, "trnSpecCostTypeList", effectDef.effectNameString);


        }
    }

    /**
     * Turns spec names into Const.ESpec values; specs is cleared first and stays null when no name
     * matches.
     */
    public static void translateTrnSpecs(Const.EffectDef effectDef) {


        if (effectDef.trnSpecs != null) {
            effectDef.specs = null;
            ArrayList<Const.ESpec> specsIntegal = new ArrayList<>();
            for (String anElementOfEnType : effectDef.trnSpecs) {
                Const.ESpec enType;
                try {
                    // Enum.valueOf needs the exact constant name and throws
                    // IllegalArgumentException for any other string and NullPointerException for a
                    // null element; both are caught.
                    enType = Const.ESpec.valueOf(anElementOfEnType);
                } catch (IllegalArgumentException | NullPointerException x) {
                    // unknown names are reported below instead of aborting the load
                    enType = null;
                }


                if (Defines.isL()) {
                    Log.v("Effectdef specs list :", " type?" + anElementOfEnType + " -> " + enType);
                }

                if (enType != null) {
                    specsIntegal.add(enType);

                } else {
                    throwLoadEffectDefinitionException.append("Effect load:" + effectDef.effectNameString + " specs name string not found: " + anElementOfEnType);

                }

            }
            // Matches are copied into a fresh array in input order, so unknown names drop out
            // without leaving gaps.
            if (specsIntegal.size() > 0) {
                effectDef.specs = new Const.ESpec[specsIntegal.size()];
                for (int j = 0; j < specsIntegal.size(); j++) {


                    effectDef.specs[j] = specsIntegal.get(j);
                }
            }

        }


    }

    /**
     * Maps the special-effect name to a fixed numeric code; the codes are not in name order, for
     * example SUMMON_IMMEDIATE is 117 and TRANSFORM2 is 124, so a new name needs its exact code
     * added here.
     */
    public static void translateTrnSystemSpecialEffectID(Const.EffectDef effectDef) {

        if (effectDef.trnSystemSpecialEffectID != null) {

            // Example: "SYSTEM_SPECIAL_EFFECT_HEAL" matches the third branch and sets
            // systemSpecialEffectID to 101.
            if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_DEFAULT")) {
                effectDef.systemSpecialEffectID = 0;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_CONVERT")) {
                effectDef.systemSpecialEffectID = 100;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_HEAL")) {
                effectDef.systemSpecialEffectID = 101;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_DISENCHANT")) {
                effectDef.systemSpecialEffectID = 102;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_SUMMON")) {
                effectDef.systemSpecialEffectID = 103;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE")) {
                effectDef.systemSpecialEffectID = 117;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_REGENERATION")) {
                effectDef.systemSpecialEffectID = 104;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_FORESTWALK")) {
                effectDef.systemSpecialEffectID = 108;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_MOUNTAINWALK")) {
                effectDef.systemSpecialEffectID = 109;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_WATERWALK")) {
                effectDef.systemSpecialEffectID = 110;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_AIRWALK")) {
                effectDef.systemSpecialEffectID = 111;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_TRANSFORM1")) {
                effectDef.systemSpecialEffectID = 112;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_TRANSFORM2")) {
                effectDef.systemSpecialEffectID = 124;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP")) {
                effectDef.systemSpecialEffectID = 125;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_REVEAL")) {
                effectDef.systemSpecialEffectID = 119;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_RELOCATE")) {
                effectDef.systemSpecialEffectID = 118;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD")) {
                effectDef.systemSpecialEffectID = 113;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL")) {
                effectDef.systemSpecialEffectID = 114;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA")) {
                effectDef.systemSpecialEffectID = 123;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_DISABLE")) {
                effectDef.systemSpecialEffectID = 115;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_LASTSTURN_MODIFIER")) {
                effectDef.systemSpecialEffectID = 116;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_PROD_SPEEDUP")) {
                effectDef.systemSpecialEffectID = 120;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_COOLDOWN_MODIFIER")) {
                effectDef.systemSpecialEffectID = 121;
            } else if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID, "SYSTEM_SPECIAL_EFFECT_TERRAIN_DECORATION_SET")) {
                effectDef.systemSpecialEffectID = 122;
            } else {
                // An unmatched name leaves systemSpecialEffectID unchanged, and the message holds
                // only the unmatched string, not the effect name.
                throwLoadEffectDefinitionException.append("Speceffect string unknown: " + effectDef.trnSystemSpecialEffectID);
            }

        }
    }

    /**
     * Looks up the named Transform through Const.getTransformation when trnTransformTo is set.
     */
    public static void translateTrnTransformTo(Const.EffectDef effectDef) {

        if (effectDef.trnTransformTo != null) {

            Transform tf = Const.getTransformation(effectDef.trnTransformTo);

            if (tf == null) {
                throwLoadEffectDefinitionException.append("effect load:" + effectDef.effectNameString + " the transform name string not found: " + effectDef.trnTransformTo);
            }
            // The result is assigned even when it is null, so an unknown transform name clears any
            // previous transformTo besides reporting the error.
            effectDef.transformTo = tf;
        }
    }
}
