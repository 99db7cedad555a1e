/*
 * Reads transform types from a JSON asset in one of two passes, chosen by onlyNames. The names
 * pass builds a Transform from each entry's needs and hands it to a Const.TransformType. The other
 * pass looks each transform up by name through Const.getTransformation, resolves its unit names to
 * unit types and wires its tech dependencies, so it relies on the names pass having run first.
 * Problems are collected in throwLoadTransformTypesException instead of being thrown, and that
 * list is cleared at the start of each pass.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.Transform;

public class LoadTransformTypes {
    /**
     * An entry that fails records a message here and is skipped or left partly filled instead of
     * aborting the load.
     */
    public static ThrowedExceptions throwLoadTransformTypesException = new ThrowedExceptions();

    /**
     * Values for the onlyNames argument of loadTransformTypesFromJson.
     */
    public static final boolean LOAD_NAMES = true;
    public static final boolean LOAD_UNITS_TECH_DEPS = false;

    public static void loadTransform(boolean onlyNames, TransformTypeLoad aDef) {
        if (aDef != null) {
            if (aDef.units == null) { throwLoadTransformTypesException.append("transformTypes.units missing: "+aDef.name); return; }
            // Zero-filled. The names pass hands it to the new Transform as is, and the unit pass
            // fills it and sets it as targetUnitTypes.
            int[] unitTypes = new int[aDef.units.length];

            if (!onlyNames)
                loadTransformOnlyUnitTypes(aDef, unitTypes);
            else
                loadTransformOnlyNames(aDef, unitTypes);
        }
    }

    public static void loadTransformOnlyUnitTypes(TransformTypeLoad aDef, int[] unitTypes) {
        Transform tx;

        int idx = 0;
        for (String aName : aDef.units) {
            // A null row, such as one from a stray comma, stops the loop and leaves the remaining
            // slots at 0.
            if (aName == null) { throwLoadTransformTypesException.append("transformTypes.units Empty row - CHECK COMMAS!: "); break; }

            unitTypes[idx++] = Unit.translateUnit(aName);

            // An unknown name is reported, but -1 is still stored in its slot.
            if (unitTypes[idx-1] == -1)
                throwLoadTransformTypesException.append("transformTypes.units Unit name not found: "+aName);
        }

        tx = Const.getTransformation(aDef.name);
        tx.targetUnitTypes = unitTypes;

        loadTechDependencies(aDef, tx);
    }

    public static void loadTechDependencies(TransformTypeLoad aDef, Transform tx) {
        Transform iTx;
        //load techDep
        if (aDef.trnTechDepTrn != null && aDef.trnTechDepTrn.length>0) {
            for (String aTechDep : aDef.trnTechDepTrn) {
                //skip empty "lines"
                if (aTechDep == null)
                    continue;

//                "trnTechDepTrn":[
//                    "TECH_FARMING:TRN_FOREST_TO_PLAINS",
//                    "TECH_GRID:TRN_MOUNTAIN_TO_PLAINS"]

                String[] techDepTrnSplitted = aTechDep.split(":");
                // Each entry reads TECH:TRANSFORM: the tech name is resolved with
                // Unit.translateUnit and the named transformation is added as dependent on it. A
                // missing tech or transformation skips the entry.
                if (techDepTrnSplitted != null && techDepTrnSplitted.length == 2) {
                    String techDepName = techDepTrnSplitted[0];
                    String techDepTrns = techDepTrnSplitted[1];

                    int techDepID = Unit.translateUnit(techDepName);
                    if (techDepID == -1) {
                        throwLoadTransformTypesException.append("transformTypes.trnTechDepTrn Tech name not found: " + techDepName);
                        continue;
                    }
                    iTx = Const.getTransformation(techDepTrns);
                    if (iTx == null) {
                        throwLoadTransformTypesException.append("transformTypes.trnTechDepTrn transformation name not found: " + techDepTrns);
                        continue;
                    }

                    tx.addTechDependent(techDepID, iTx);

                }
                else {
                    throwLoadTransformTypesException.append("transformTypes.trnTechDepTrn wrong format, use this: " +
                            "TECH_XXX:TRN_YYY wrong: "+aTechDep);
                }
            }
        }
    }

    public static void loadTransformOnlyNames(TransformTypeLoad aDef, int[] unitTypes) {
        Transform tx;
        tx = new Transform(unitTypes, aDef.needs);
        // The created TransformType is not kept here; the unit pass later finds the transform by
        // aDef.name through Const.getTransformation.
        new Const.TransformType(aDef.name, tx);
    }

    public static void loadTransformTypesFromJson(boolean onlyNames) {
        throwLoadTransformTypesException.clear();
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
        String json = FileManager.readAssetTextFile(assetManager, Defines.fileTransformTypes);

        // An unreadable asset loads nothing and records no error, while a parse failure records
        // the stack trace along with the whole JSON text.
        if (json != null) {
            TransformTypeLoad[] loadTTypes = null;
            try {
                loadTTypes = gson.fromJson(json, TransformTypeLoad[].class);
                if (loadTTypes == null) return;
            }
            catch (Exception e) {
                throwLoadTransformTypesException.append("TransformTypes Json ERROR:"+ Defines.fileTransformTypes +" x:"+ Log.getStackTraceString(e)+":"+json);
                return;
            }

            for (TransformTypeLoad aType : loadTTypes) {
                loadTransform(onlyNames, aType);
            }
        }
    }

    /**
     * Gson target for one JSON entry, so the field names must match the JSON keys.
     */
    public static class TransformTypeLoad {
        String name;
        String[] units;
        public String[] trnTechDepTrn;
        Transform.ESpec[] needs;

        public TransformTypeLoad(String name, String[] units, Transform.ESpec[] needs) {
            this.name = name;
            this.units = units;
            this.needs = needs;
        }
    }
}
