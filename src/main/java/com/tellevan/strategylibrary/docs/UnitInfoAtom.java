package com.tellevan.strategylibrary.docs;

/**
 * Holds one titled line of a unit info table, its value made of a sign and a DocHandler formatting
 * of current against base.
 */
public class UnitInfoAtom {
    public String title;
    public String value;

    public UnitInfoAtom(String title, float current, float base, boolean doDoubleSigned) {
        this.title = title;
        value = "";

        value += DocHandler.getSign(current, doDoubleSigned);
        value += DocHandler.getFormattedValueInDifferenceFormat(current, base);
    }

    /**
     * Same as the float constructor, for integer stats.
     */
    public UnitInfoAtom(String title, int current, int base, boolean doDoubleSigned) {

        this.title = title;
        value = "";

        value += DocHandler.getSign(current, doDoubleSigned);
        value += DocHandler.getFormattedValueInDifferenceFormat(current, base);
    }

    /**
     * Takes finished value text, with no sign or base formatting.
     */
    public UnitInfoAtom(String title, String valueText) {
        this.title = title;
        value = valueText;
    }
}
