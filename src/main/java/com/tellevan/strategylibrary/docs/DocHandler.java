package com.tellevan.strategylibrary.docs;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Generator;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The help and the unit information sheets (HTML shown in a web view dialog), and the number
 * formats used in unit texts.
 */
public class DocHandler {
	/** The last generated sheet, for the developers' text report. */
	public static String C_LAST_GENERATED_HTML = "";

	/** Extra data of an effect field, for Generator.kt's effect texts. */
	public static class AdditionalData {
		public boolean isInteger = false;
		public float hpChangerPower = 0f;
	}

	/** Whole numbers without decimals (12), others with one (1.5). */
	public static String fmt(double d) {
		if (d == Math.rint(d)) return String.valueOf((long) d);
		return String.format(Locale.US, "%.1f", d);
	}

	/** 0.35 -> "35%". */
	public static String getFormattedPercent(double modifier) {
		return fmt(Math.round(modifier * 1000) / 10.0) + "%";
	}

	/** "+" before a positive value when both signs are to be shown; negatives carry their own "-". */
	public static String getSign(double current, boolean doDoubleSigned) {
		return doDoubleSigned && current > 0 ? "+" : "";
	}

	/** The value, with its difference from the base in brackets when they differ: "12 (+2)". */
	public static String getFormattedValueInDifferenceFormat(double current, double base) {
		if (current == base) return fmt(current);
		return fmt(current) + " (" + (current > base ? "+" : "") + fmt(current - base) + ")";
	}

	/** The translated category name, or the id made readable ("NAVAL_UNIT" -> "Naval unit"). */
	public static String getFormattedNiceCategoryName(String category) {
		String txt = Tools.getTextFromStringID(category, null);
		if (txt != null) return txt;
		String s = category.replace("DOC_", "").replace('_', ' ').toLowerCase();
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Bonus rows of a unit whose bonuses are set in code (haveBonusAgainst / haveBonusValueAgainst). */
	public static Vector<Hashtable<String, String>> templateBonusesNonJsonedUnitVersion(Unit unit) {
		Vector<Hashtable<String, String>> rows = new Vector<>();
		if (unit.haveBonusAgainst == null) return rows;
		for (int i = 0; i < unit.haveBonusAgainst.length; i++) {
			float b = unit.haveBonusValueAgainst[i];
			if (b == 0) continue;
			Hashtable<String, String> h = new Hashtable<>();
			h.put("up_bonus_percentage", "+" + getFormattedPercent(b));
			h.put("up_bonus_value", "+" + Math.round(Math.floor(unit.power * b)));
			h.put("up_bonus_against", UnitSamples.getSample(unit.haveBonusAgainst[i]).name());
			rows.addElement(h);
		}
		return rows;
	}

	public static void showHelp(Activity activity) {
		if (Defines.IS_HELP_FILE_GENERATED_TYPE) showUnitsStatsHTMLForAllUnits(activity);
		else ZTSPacket.showHelpDialog(activity, 0, ZTSConstants.ASSET_FILE_HELP, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
	}

	/** The sheet of one unit type; unit (may be null) is a unit in play, shown against its type's base values. */
	public static void showUnitStatsHTML(Activity activity, int unitType, Unit unit) {
		showHtml(activity, "<html><body style='background:#000;color:#fff'>" + getUnitStatsHtml(UnitSamples.getSample(unitType), unit) + "</body></html>");
	}

	public static void showUnitsStatsHTMLForAllUnits(Activity activity) {
		StringBuilder sb = new StringBuilder("<html><body style='background:#000;color:#fff'>");
		for (int[] types : new int[][]{Game.getBuildableUnits(), Game.getNonBuildableUnits(), Game.getBuildableTechnologies()})
			if (types != null) for (int t : types) sb.append(getUnitStatsHtml(UnitSamples.getSample(t), null)).append("<hr>");
		showHtml(activity, sb.append("</body></html>").toString());
	}

	static String getUnitStatsHtml(Unit base, Unit unit) {
		Unit u = unit != null ? unit : base;
		StringBuilder sb = new StringBuilder();
		sb.append("<h3><img src='").append(Defines.basePath).append(Ui.getImgName(base)).append("'> ").append(base.name()).append("</h3><p>")
				.append(Tools.getTextFromStringID(Unit.getDescriptiveTextFormat(base.unitTypeName), "")).append("</p>");
		if (!base.isTechnology) {
			ArrayList<UnitInfoAtom> atoms = new ArrayList<>();
			atoms.add(new UnitInfoAtom("HP", u.hpMax, base.hpMax, false));
			atoms.add(new UnitInfoAtom("Power", u.power, base.power, false));
			atoms.add(new UnitInfoAtom("Armor", u.armorNormal, base.armorNormal, false));
			atoms.add(new UnitInfoAtom("Pierce armor", u.armorPierce, base.armorPierce, false));
			atoms.add(new UnitInfoAtom("Attack range", u.rangeAttack, base.rangeAttack, false));
			atoms.add(new UnitInfoAtom("Movement", u.rangeWalk, base.rangeWalk, false));
			atoms.add(new UnitInfoAtom("Sight", u.sight, base.sight, false));
			atoms.add(new UnitInfoAtom("Build turns", u.costTurn, base.costTurn, false));
			sb.append("<table>");
			for (UnitInfoAtom a : atoms) sb.append("<tr><td>").append(a.title).append("</td><td>").append(a.value).append("</td></tr>");
			for (Hashtable<String, String> b : TemplateBonusManager.templateBonusesInner(u, u.power))
				if (b.containsKey("up_bonus_against"))
					sb.append("<tr><td>").append(b.get("up_bonus_percentage")).append(" (").append(b.get("up_bonus_value")).append(")</td><td>").append(b.get("up_bonus_against")).append("</td></tr>");
			// the effects of its weapons and skills, with the attributes they change (Generator.kt)
			for (int id : new int[]{u.effectWP1, u.effectWP2, u.effectHeal, u.effectMend, u.effectSpell}) {
				Const.EffectDef ef = id == 0 ? null : Const.effectDefs.get(id);
				if (ef == null) continue;
				Unit changer = ef.propertyChangerUnitID >= 0 ? UnitSamples.getSample(ef.propertyChangerUnitID) : null;
				sb.append("<tr><td>").append(Tools.getTextFromStringID(ef.effectNameString, ef.effectNameString)).append("</td><td>")
						.append(Generator.INSTANCE.generateDocChangingAttribs(changer, ef, u, new AdditionalData()))
						.append(ef.duration > 0 ? " (" + ef.duration + " turns)" : "").append("</td></tr>");
			}
			sb.append("</table>");
		}
		C_LAST_GENERATED_HTML = sb.toString();
		return C_LAST_GENERATED_HTML;
	}

	static void showHtml(Activity activity, String html) {
		Dialog dialog = new Dialog(activity, R.style.Theme_Transparent_Light);
		WebView wv = new WebView(activity);
		wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		dialog.setContentView(wv);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
