/*
 * Turns an object's fields, read by reflection, into source text that rebuilds the object, and
 * turns a unit's numeric fields into localized description text. generateScript starts the first
 * path: generateObj writes each object as an anonymous `C` block that creates `v`, assigns each
 * kept field through generateFromField, and recurses into nested objects and arrays.
 * generateDocChangingAttribs starts the second path: each numeric field is adjusted by
 * alterValueIfSpecHandled, formatted, and joined into a comma-separated string. Both paths use the
 * same field filters: getIsNeedToHandle, isNotBanned and isValueNeedsLogging. The only state
 * carried between calls is what generateDocFromField writes into the caller's AdditionalData.
 */
package com.tellevan.strategylibrary

import android.graphics.Rect
import android.util.Log

import com.library.zts.ZTSPacket.cmpString
import com.library.zts.ZTSPacket.isStrEmpty
import com.tellevan.strategylibrary.Const.EffectDef
import com.tellevan.strategylibrary.Unit as GameUnit
import com.tellevan.strategylibrary.core.Lang
import com.tellevan.strategylibrary.core.Tools
import com.tellevan.strategylibrary.docs.DocHandler.AdditionalData
import com.tellevan.strategylibrary.files.cache.FileObjPair.EType
import com.tellevan.strategylibrary.unit.EffectManager
import com.tellevan.strategylibrary.unit.EffectManager.Modifiers

import java.lang.reflect.Field

import kotlin.math.roundToInt

object Generator {

    /**
     * When false, which it is here, the Log.e calls for skipped or unhandled fields never run.
     */
    val IS_LOGGED = false

    /**
     * Applies the caster's field modifiers and an amount multiplier to a value. If nothing changes
     * and the amount is at most 1, the original object is returned unchanged. Otherwise it returns
     * a Float computed as (value * m + addendum) * amount. For example, value 10 with m 1.5,
     * addendum 2 and amount 3 gives (15 + 2) * 3 = 51.
     */
    private fun alterValueIfSpecHandled(fname : String, fval: Any, effectAffectSample: GameUnit, ef: EffectDef, caster: GameUnit): Any{

        val modifiers = Modifiers(0f, 1f)
        EffectManager.getFieldModifiers(modifiers, caster, ef)
        var modAmount = 1
        val hasModifiedAmount = EffectManager.getFieldAmountModifier(effectAffectSample, modAmount, ef)
        // The amount passed on to the caster-based lookup is the result of the sample-based
        // lookup, not modAmount.
        modAmount = EffectManager.getFieldAmountModifierByCaster(caster, ef, hasModifiedAmount)
        if(!modifiers.hasChange() && modAmount <= 1) return fval

        // The value is parsed from its string form, so a value that is not numeric throws
        // NumberFormatException here.
        var retVal = fval.toString().toFloat()
        if(modifiers.hasChange()){
            retVal = (retVal * modifiers.m) + modifiers.addendum
        }
        if(modAmount > 1){
            retVal *= modAmount
        }
        return retVal
    }

    /**
     * Produces "\n<prefix><name>=<value>;". Unlike the inline branches in generateFromField, it
     * puts no space after the newline.
     */
    private fun appender(retval: String, prefixing: String, fname: String, toAppend: String): String{
        return retval+"\n"+prefixing+fname+"="+toAppend+";";
    }

    /**
     * Backslashes are doubled first, so the backslashes added later for quotes and line breaks are
     * not doubled again. For example, a"b becomes a\"b.
     */
    private fun escapeStr(s: String): String{
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Emits one assignment line for a field of parentObject, prefixed with "variableName." when a
     * name is given. Returns "" when the field is filtered out or its type is in the excluded
     * list.
     */
    private fun generateFromField(field: Field, parentObject: Any?, variableName: String? ): String{
        var retval: String = "";

        val prefixing = if((variableName) != null) variableName+"." else "";

        if(getIsNeedToHandle(field)) {
            val fval = field.get(parentObject);

            if(isNotBanned(field) &&
                    isValueNeedsLogging(field, fval)) {

                val fname = field.name;
                // The leading space lets " int ", " float " and similar patterns match whole type
                // tokens in a string such as " public int pkg.Cls.hp". The branch order matters:
                // the String[] and int[] checks must come before the generic "[]" check.
                val ftype = " "+field.toGenericString();

                if(isSimple(ftype)){
                    retval += "\n "+prefixing+fname+"="+fval+";";
                }else if(ftype.contains(" java.lang.String ")){
                    retval += "\n "+prefixing+fname+"= \""+escapeStr(fval.toString())+"\";";
                }else if(ftype.contains(" float ")){
                    retval += "\n "+prefixing+fname+"="+fval+"f;";
                }else if(ftype.contains("android.graphics.Rect")){
                    retval = appender(retval, prefixing, fname, genRect(fval as Rect));
                }else if(ftype.contains("java.lang.String[]")){
                    retval = appender(retval, prefixing, fname, genStringArray(fval));
                }else if(ftype.contains("int[]")){
                    retval = appender(retval, prefixing, fname, genIntArray(fval));
                }else if(ftype.contains("[]") && !ftype.contains("ESpecUnitAction")){
                    retval= appender(retval, prefixing, fname, genArray(fval));
                }else if(ftype.contains("EFacingDirection")){
                    retval= appender(retval, prefixing, fname, "EFacingDirection."+fval);
                }else if(ftype.contains("EUiVisualType")){
                    retval += "\n "+prefixing+fname+" = EUiVisualType."+fval+";";
                }else if(ftype.contains("EImageDefShort")){
                    retval= appender(retval, prefixing, fname, "EImageDefShort."+fval);
                }else if(ftype.contains("EUnitSpriteFeatureTypes")){
                    retval= appender(retval, prefixing, fname, "EUnitSpriteFeatureTypes."+fval);
                }else if(ftype.contains("ETargetedLayers")){
                    retval = appender(retval, prefixing, fname, "ETargetedLayers."+fval);
                }else if(ftype.contains("ESoundEvents")){
                    retval = appender(retval, prefixing, fname, "ESoundEvents."+fval);
                }else if(ftype.contains("ESubType")){
                    retval = appender(retval, prefixing, fname, "ESubType."+fval);
                }else if(ftype.contains("ERndProdScope")){
                    retval = appender(retval, prefixing, fname, "ERndProdScope."+fval);
                }else if(!ftype.contains("ArrayList") && !ftype.contains("ESpecUnitAction") && !ftype.contains("SparseIntArray") && !ftype.contains("SparseIntArrayToGson")){
                    retval= appender(retval, prefixing, fname, generateObj(fval));
                }else{
                    if(IS_LOGGED) Log.e("UNHANDLED", prefixing+" "+fname+" = "+ftype+";");
                }
            }
            
        }else{
            if(IS_LOGGED) {
                val fname = field.name;
                val ftype = " " + field.toGenericString();
                Log.e("UNHANDLED NONEED", fname + " = " + ftype + ";");
            }
        }
        return retval;
    }

    /**
     * Returns "" unless the field is numeric, not banned, nonzero, and has a localized label
     * "lb_<name>" (textId != 0). It sets additionalData.isInteger first, so getFormattedVal rounds
     * integer fields to whole numbers.
     */
    private fun generateDocFromField(field: Field, effectAffectSample: GameUnit, ef: EffectDef, caster: GameUnit, additionalData: AdditionalData ): String{
        var retval: String = "";


        if(getIsNeedToHandle(field)) {
            val fval = field.get(effectAffectSample);

            if(isNotBanned(field) && isValueNeedsLogging(field, fval) && isFieldNumeric(field)) {
                additionalData.isInteger = isFieldInteger(field);
                 val fname = field.name;
                 val textId = Tools.getTextID("lb_"+fname);
                 val ftype = " "+field.toGenericString();

                 var plusSign = if(isFieldNumeric(field) && fval.toString().contains("-")) "" else "+";

                 if(textId != 0){
                     val textInLocale = Lang.getString(textId);

                     //handle modifiers
                     val newFval = alterValueIfSpecHandled(fname, fval!!, effectAffectSample, ef, caster);

                     // The adjusted hp value is stored for the caller in
                     // additionalData.hpChangerPower.
                     if(cmpString(fname, "hp")){
                         additionalData.hpChangerPower = newFval.toString().toFloat();
                     }
                     var asStr = getFormattedVal(additionalData, newFval);

                     if(cmpString(fname, "convertPossibility") || cmpString(fname, "convertResistance")){
                         asStr = getFormattedPercent(additionalData, newFval);
                     }

                     // hpMaxPercent is shown as a multiplier above 1. For example, 1.25 gives
                     // (1.25 - 1) * 100 = 25, shown as "25%".
                     if(cmpString(fname, "hpMaxPercent")){
                         asStr = getFormattedVal(additionalData, (newFval.toString().toFloat()-1)*100)+"%";
                     }
                    // These fields hold fractions, so 0.15 is multiplied by 100. The result is
                    // rounded to three decimals and prints as "15%".
                    if(cmpString(fname, "bonusMending") || cmpString(fname, "bonusHealing") || cmpString(fname, "convertPossibilty") || cmpString(fname, "convertResistance") || cmpString(fname, "powerRangePowerDrop")){
                        asStr = getFormattedVal(additionalData, newFval.toString().toFloat() * 100)+"%";
                    }

                     // This value is already in percent units, so only the sign is appended.
                     if(cmpString(fname, "powerRangePenaltyPercent")){
                         asStr += "%";
                     }
                     // The sign is taken from the formatted text. Negative values keep their own
                     // minus sign, and every other value gets "+", for example "+15% Label".
                     plusSign = if(asStr.startsWith("-")) "" else "+";

                     if(isSimple(ftype)){
                         retval = plusSign+asStr+" "+textInLocale;
                     }else if(ftype.contains(" float ")){
                         retval = plusSign+asStr+" "+textInLocale;
                     }else{
                         if(IS_LOGGED) Log.e("DOC UNHANDLED", fname+" = "+ftype+";");
                     }
                 }
            }
        }else{
            if(IS_LOGGED) {
                val fname = field.name;
                val ftype = " " + field.toGenericString();
                Log.e("DOC UNHANDLED NONEED", fname + " = " + ftype + ";");
            }
        }
        return retval;
    }

    /**
     * Replaces '$' with '.' so nested-class names read the way they are written in source.
     */
    private fun classNameFormat(objToProc: String): String{
        return objToProc.replace("$", ".")
    }

    /**
     * A null array becomes the text "null". For example, [1, 2] builds ",1,2", chopComma trims it,
     * and the result is "new int[]{1,2}".
     */
    private fun genIntArray(fval: Any?): String{
        var retVal = fval.toString();
        if(fval != null) {
            var valStr = "";
            for (cX in fval as IntArray) {
                valStr += "," + cX;
            }
            retVal = "new int[]{" + chopComma(valStr) + "}";
        }
        return retVal;
    }

    /**
     * Each element is escaped and quoted. For example, [a, b] becomes new String[]{"a","b"}.
     */
    private fun genStringArray(fval: Any?): String{
        var retVal = fval.toString();
        if(fval != null) {
            var valStr = "";
            for (cX in fval as Array<String>) {
                valStr += ",\"" + escapeStr(cX) + "\"";
            }
            retVal = "new String[]{" + chopComma(valStr) + "}";
        }
        return retVal;
    }

    /**
     * The array class's simpleName already ends in "[]", so an array of Foo gives " new
     * Foo[]{...}". Each element is generated through generateObj, and null elements become "null".
     */
    private fun genArray(fval: Any?): String{
        var retVal = fval.toString();
        if(fval != null) {
            var valStr = "";


            val objType = fval.javaClass.simpleName;
            val objTypeFormatted = classNameFormat(objType);

            for(cX in fval as Array<*>){
                valStr += "," + generateObj(cX);
            }

            retVal = " new " + objTypeFormatted + "{" + chopComma(valStr) + "}";
        }
        return retVal;
    }

    /**
     * Drops the leading comma left by the ",x" concatenation pattern. An empty string is returned
     * unchanged.
     */
    private fun chopComma(bonusesConcat: String): String{
        var conc = bonusesConcat;
        if(conc.length > 0){
            conc = conc.substring(1);
        }
        return conc;
    }

    private fun genRect(rect: Rect): String{
        return "new Rect("+rect.left+", "+rect.top+", "+rect.right+", "+rect.bottom+")";
    }

    /**
     * Null values are always skipped, numeric zeros are skipped, and booleans are kept only when
     * true. Any other non-null value is kept, so default-looking values are left out of both
     * outputs.
     */
    private fun isValueNeedsLogging(field: Field, fval: Any?): Boolean{
        var ret = false;

        if(fval != null) {
            ret = true;

            ret = isNumericNeedsLogging(field, fval, ret);

            ret = isBoolNeedsLogging(field, fval, ret);
        }

        return ret;
    }

    private fun isBoolNeedsLogging(field: Field, fval: Any?, resultIn: Boolean): Boolean {
        var ret = resultIn;
        val fieldType = field.type;
        // Checks both the boxed and the primitive boolean types.
        if (fieldType == Boolean::class.java || fieldType.name == "boolean") {
            ret = fval == true;
        }
        return ret;
    }

    private fun isNumericNeedsLogging(field: Field, fval: Any?, resultIn: Boolean): Boolean{
        var ret1 = resultIn;

        if(isFieldNumeric(field)){
            // The cast is safe only because the caller has already checked that fval is non-null.
            ret1 = (fval as Number).toDouble() != 0.0;
        }
        return ret1;
    }

    /**
     * Only int and long count as integer types, boxed or primitive. Float and double fields are
     * formatted with decimals.
     */
    private fun isFieldInteger(field: Field): Boolean{
        val fieldType = field.type;
        return (fieldType == java.lang.Long::class.java || fieldType.name == "long" || fieldType == Integer::class.java || fieldType.name == "int");
    }

    private fun isFieldNumeric(field: Field): Boolean{
        val fieldType = field.type;
        return (fieldType == java.lang.Long::class.java || fieldType.name == "long" || fieldType == java.lang.Float::class.java || fieldType.name == "float" || fieldType == Integer::class.java || fieldType.name == "int" || fieldType == java.lang.Double::class.java || fieldType.name == "double");
    }

    /**
     * Produces text such as " new C(){public Foo call() {Foo v=new Foo(); v.hp=5; return
     * v;}}.call()". A null object gives "null". Nested values use the same shape, each inside its
     * own anonymous call.
     */
    private fun generateObj(objToProc: Any?): String{
            var retval = "null";

            if(objToProc != null) {

                var body = "";

                val classObj = objToProc.javaClass;

                for (field in Tools.getAllFields(null, classObj)) {
                    body +=  generateFromField(field, objToProc, "v");
                }


                val objType = classObj.simpleName;
                val objTypeFormatted = classNameFormat(objType);

                retval =  " new C(){public  " + objTypeFormatted + "  call() {" + objTypeFormatted + " v=new " + objTypeFormatted + "();" + body + " return v;}}.call()";


            }

            return retval;
    }

    /**
     * Decides by matching modifier words in the field's generic string. Only fields that are not
     * private, transient, final, static or enum constants are processed.
     */
    private fun getIsNeedToHandle(it: Field): Boolean {
        val tostr = it.toGenericString();

        val isTransient = tostr.contains("transient ");
        val isPrivate = tostr.contains("private ");
        val isFinal = tostr.contains("final ");
        val isStatic = tostr.contains("static ");
        val isEnum = it.isEnumConstant;

        val retval = !isPrivate && !isTransient && !isEnum && !isFinal && !isStatic;
        return retval;
    }
    /**
     * Integer fields are rounded to a whole number. Other values are rounded to three decimals,
     * and whole results print without a fraction. For example, 2.5004 becomes "2.5" and 3.0002
     * becomes "3".
     */
    private fun getFormattedVal(additionalData: AdditionalData, fval: Any?): String{

        var asStr = "ERROR";
        if(additionalData.isInteger){
            asStr = fval.toString().toFloat().roundToInt().toString();
        }else {
            val twoDecimals = (Math.round(fval.toString().toFloat() * 1_000).toFloat() / 1_000);
            if (twoDecimals == Math.floor(twoDecimals.toDouble()).toFloat()) {
                asStr = Math.round(twoDecimals).toString();
            } else {
                asStr = twoDecimals.toString();
            }
        }
        return asStr;
    }

    /**
     * For example, 0.2 becomes "20%".
     */
    private fun getFormattedPercent(additionalData: AdditionalData, fval: Any?): String{
        return getFormattedVal(additionalData, fval.toString().toFloat() * 100)+"%";
    }

    /**
     * These types are emitted exactly as their toString() prints them. float is not listed, so
     * float fields reach the branch that appends an "f" suffix.
     */
    private fun isSimple(it: String): Boolean {
        return (it.contains(" java.lang.Integer ") ||
                it.contains(" java.lang.Boolean ") ||
                it.contains(" java.lang.Double ") ||
                it.contains(" int ") ||
                it.contains(" boolean ") ||
                it.contains(" double ") ||
                it.contains(" long "));
    }

    /**
     * Uses a substring test on the whole generic string, so any field whose name or type contains
     * these words is skipped.
     */
    private fun isNotBanned(it: Field): Boolean {
        val tostr = it.toGenericString();
        return (!tostr.contains("transformOnDie") && !tostr.contains("className"));
    }

    /**
     * Wraps the generated object as: fop(EType.<type>, "<path>", <lastmodified>, <object
     * expression>);
     */
    fun generateScript(type: EType, fileNamePath: String, lastmodified: Long, parsedObject: Any): String{
        var retval = generateObj(parsedObject);


        retval = "\n fop(EType."+type+", \""+fileNamePath+"\", "+lastmodified+", "+retval+");";
        return retval;
    }

    /**
     * Joins the non-empty per-field texts with ", ", and a null unit gives "". Fields come from
     * the runtime class, and additionalData is updated as each field is processed.
     */
    fun generateDocChangingAttribs(objToProc: GameUnit?, ef: EffectDef, caster: GameUnit, additionalData: AdditionalData): String{
        var retval = "";

        if(objToProc != null) {
            for (field in Tools.getAllFields(null, objToProc::class.java)) {
                val generatedBit = generateDocFromField(field, objToProc, ef, caster, additionalData);

                if (!isStrEmpty(generatedBit)) {
                    retval = if (isStrEmpty(retval)) generatedBit else retval + ", " + generatedBit;
                }

            }
        }



        return retval;
    }



}
