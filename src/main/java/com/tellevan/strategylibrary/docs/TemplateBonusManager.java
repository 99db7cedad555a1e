/*
 * Turns a unit type's bonus list into rows of template parameters for a unit stat sheet.
 * templateBonuses passes the unit's own power, and templateBonusesInner takes the bonus list from
 * the sample of the unit's type. Each bonus with a unit list becomes one table holding percentage,
 * value and target text. The target text comes from WorkClassTemplateBonuses, which reads the
 * category tokens in order as a small command language (NOT, AND( and )) and then appends unit
 * type names. Without a bonus list, DocHandler's non-JSON version builds the rows.
 */
package com.tellevan.strategylibrary.docs;

import com.library.HTML.Template;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Lang;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TemplateBonusManager {

    /**
     * Padded HTML entities put before each entry when getBonusText lists more than one target.
     */
    final static String bulletPoint = " &#8226; ";
    final static String nbspace = " &#160; ";

    /**
     * Both keys are always filled, and a zero modifier adds nothing, so an empty string means
     * there is no such bonus; with both modifiers nonzero the parts are joined as +a+b.
     */
    public static Hashtable<String, String> handleWorkDisplay(Unit.Bonus bonus, WorkClassTemplateBonuses templateBonuses, float power) {
        String templateDisplay = "";
        String unitResult = "";

        if (bonus.modifier != 0) {
            templateDisplay += "+" + DocHandler.getFormattedPercent(bonus.modifier);
            // The percent bonus is shown for this unit in whole points of its power: power 50 and
            // modifier 0.2 give floor(10.0) = 10, so "+10".
            unitResult += "+" + Math.round(Math.floor(power * bonus.modifier));
        }

        if (bonus.modifierValue != 0) {
            templateDisplay += "+" + DocHandler.fmt(bonus.modifierValue);
            unitResult += "+" + DocHandler.fmt(bonus.modifierValue);
        }

        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put("up_bonus_percentage", templateDisplay);
        hash.put("up_bonus_value", unitResult);
        hash.put("up_bonus_against", templateBonuses.getBonusText("<br>"));
        return hash;
    }

    static public void templateBonuses(Unit unit, Template t) {
        t.setParam("up_bonus", templateBonusesInner(unit, unit.power));
    }

    public static Vector<Hashtable<String, String>> templateBonusesInner(Unit unit, float power) {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        Vector<Hashtable<String, String>> up_bonus;
        Unit.Bonus[] bonuslist = UnitSamples.getSample(unit.type).trnBonuslistGet();

        if (bonuslist != null)
            up_bonus = templateBonusesJsonedInner(unit, bonuslist, hash, power);
        else
            up_bonus = DocHandler.templateBonusesNonJsonedUnitVersion(unit);

        return up_bonus;
    }

    /**
     * One table is added per array slot, so the vector keeps bonuslist's length; a slot that is
     * null or has no unit list adds the last table built again, or the caller's hash if none has
     * been built yet.
     */
    public static Vector<Hashtable<String, String>> templateBonusesJsonedInner(Unit unit, Unit.Bonus[] bonuslist, Hashtable<String, String> hash, float power) {
        Vector<Hashtable<String, String>> up_bonus = new Vector<>();

        for (Unit.Bonus bonus : bonuslist) {

            if (bonus != null && bonus.unitList != null) {
                WorkClassTemplateBonuses templateBonuses = new WorkClassTemplateBonuses(bonus.unitList);
                hash = handleWorkDisplay(bonus, templateBonuses, power);
            }

            up_bonus.addElement(hash);
        }

        return up_bonus;
    }

    /**
     * The constructor does all the parsing, so afterwards an instance is only read through
     * getBonusText.
     */
    static public class WorkClassTemplateBonuses {

        String excludedCategories = "";
        String andConditionCategories = "";
        String andExcludedCategories = "";
        ArrayList<String> regularBonuses = new ArrayList<String>();
        boolean isAndConditionStarted = false;
        /**
         * Set by a NOT token and cleared by the next category name, so it negates exactly that
         * name.
         */
        boolean isNegated = false;

        public WorkClassTemplateBonuses(Unit.UnitList unitList) {
            handleCategoriesAndCommands(unitList);
            handleUnitTypes(unitList);
        }

        /**
         * Ends an AND group as one regular entry: AND( A NOT B C ) gives "[A][C], " plus the
         * localized except text plus "[B]"; group names are joined with no separator.
         */
        public void commandAndClose() {
            isAndConditionStarted = false;

            String compositeCategory = andConditionCategories;
            if (andExcludedCategories.length() > 1)
                compositeCategory += ", " + Lang.getString(R.string.template_unist_statsheet_bonus_except) + andExcludedCategories;
            regularBonuses.add(compositeCategory);
        }

        public void commandAndOpen() {
            isAndConditionStarted = true;
            andConditionCategories = "";
            andExcludedCategories = "";
        }

        public void commandCategoryName(String category) {
            String cat = DocHandler.getFormattedNiceCategoryName(category);

            if (isAndConditionStarted) {
                if (isNegated) {
                    isNegated = false;
                    // length() > 1 serves as the not-empty test, so a comma goes only between
                    // entries.
                    if (andExcludedCategories.length() > 1)
                        andExcludedCategories += ", ";
                    andExcludedCategories += "[" + cat + "]";
                } else
                    andConditionCategories += "[" + cat + "]";
            } else {
                if (isNegated) {
                    isNegated = false;
                    if (excludedCategories.length() > 1)
                        excludedCategories += ", ";
                    excludedCategories += Lang.getString(R.string.template_unist_statsheet_bonus_negated) + "-[" + cat + "]";
                } else {
                    // Names starting with DOC_ are left out of the plain list but still appear
                    // when negated or inside a group.
                    if (!category.startsWith("DOC_"))
                        regularBonuses.add("[" + cat + "]");
                }
            }
        }

        public String getBonusText(String newline) {
            String bonusText = "";

            // Exclusions come first, followed by a colon and line break only when targets follow.
            if (excludedCategories.length() > 1) {
                bonusText += excludedCategories;

                if (regularBonuses.size() > 0)
                    bonusText += ":" + newline;
            }

            // Two or more targets become indented bullet lines and a single one is indented by two
            // spaces; every entry ends with newline.
            if (regularBonuses.size() > 1)
                for (String bonus : regularBonuses)
                    bonusText += " " + nbspace + bulletPoint + bonus + newline;
            else
                for (String bonus : regularBonuses)
                    bonusText += "  " + bonus + newline;

            return bonusText;
        }

        /**
         * Names inside AND( ... ) reach regularBonuses only when ) is read, and a NOT stays
         * pending until the next plain name.
         */
        public void handleCategoriesAndCommands(Unit.UnitList unitList) {
            if (unitList.categories != null && unitList.categories.length > 0)
                for (String category : unitList.categories)
                    switch (category) {
                        case "NOT":
                            isNegated = true;
                            // continue goes on to the next token, just as break would here, since
                            // nothing follows the switch.
                            continue;
                        case "AND(":
                            commandAndOpen();
                            break;
                        case ")":
                            commandAndClose();
                            break;
                        default:
                            commandCategoryName(category);
                            break;
                    }
        }

        public void handleUnitTypes(Unit.UnitList unitList) {
            if (unitList.unitTypes != null && unitList.unitTypes.length > 0) {
                String bonus = "";

                for (String unitType : unitList.unitTypes) {
                    // All unit types form one entry, each name followed by ", ", so it ends with a
                    // trailing comma; it runs after the categories, so this entry comes last.
                    bonus += UnitSamples.getSample(Unit.translateUnit(unitType)).name() + ", ";
                }

                regularBonuses.add(bonus);
            }
        }

    }

}
