package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition.UiImageDefPart;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition.UiVisual;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Loads the units' UI definitions (Ui.unitDefinitions): units/<file> of each gen_unit_id.txt row
 * (a UnitDefinition JSON). A unit without its file is drawn from the row's image as one tile.
 * Also turns the unit lists of the data files (unit and category names) into unit type ids.
 */
public class LoadUnitDefinitions {
	public static final String UNITS_PATH = "units/";
	public static ThrowedExceptions throwLoadUnitDefinitionException = new ThrowedExceptions();
	/** The loaded definitions as JSON lines (file=definition), made when Defines.CACHE_GENERATE_INCODE_SCRIPTS; sent in the debug mail. */
	public static String CACHE_SCRIPT = "";

	/** Runs in the load sequence; the first run (unit ids not read yet) only drops old definitions. */
	public static void loadUnitDefintionsInit() {
		if (FileHandling.fileIdentificationsUnit == null) {
			// first call of the load sequence: the effect definitions, before any unit needs them
			FileHandling.loadAssetFileNamesForEffects(Defines.effectsPath.replaceAll("/$", ""));
			for (FileHandling.FileIdentification f : FileHandling.fileIdentificationsEffects)
				LoadEffectDefs.loadEffectDefinition(ZTSApplication.getContext().getAssets(), f.filenameWithExtension, null);
			Ui.unitDefinitions = null;
			return;
		}
		loadUnitDefinitions(ZTSApplication.getContext().getAssets(), null);
	}

	public static void loadUnitDefinitions(AssetManager am, GameForm.OnLoadProgressListener notify) {
		throwLoadUnitDefinitionException.clear();
		SparseArrayToGson<UnitDefinition> defs = new SparseArrayToGson<UnitDefinition>();
		Gson gson = new Gson();
		StringBuilder script = new StringBuilder();
		if (FileHandling.fileIdentificationsUnit != null)
			for (Map.Entry<Integer, FileHandling.FileIdentificationUnit> e : FileHandling.fileIdentificationsUnit.entrySet()) {
				FileHandling.FileIdentificationUnit f = e.getValue();
				try {
					String json = FileManager.readAssetTextFile(am, UNITS_PATH + f.filenameWithExtension, true);
					UnitDefinition def = json == null ? null : gson.fromJson(json, UnitDefinition.class);
					if (def == null || def.uiDefinition == null) def = getDefaultDefinition(f, def);
					def.unitType = f.id;
					def.unitTypeName = f.idString;
					loadUnitDefinitionCommon(def);
					defs.put(f.id, def);
					if (Defines.CACHE_GENERATE_INCODE_SCRIPTS) script.append(f.filenameWithExtension).append('=').append(gson.toJson(def)).append('\n');
				} catch (Exception x) {
					throwLoadUnitDefinitionException.append("unit definition " + f.filenameWithExtension + ": " + Log.getStackTraceString(x));
				}
			}
		Ui.unitDefinitions = defs;
		CACHE_SCRIPT = script.toString();
	}

	/** One DEFAULT visual of one tile, from the gen_unit_id.txt row's image. */
	static UnitDefinition getDefaultDefinition(FileHandling.FileIdentificationUnit f, UnitDefinition def) {
		if (def == null) def = new UnitDefinition();
		UiVisual v = new UiVisual();
		v.imgName = f.defaultImageFilenameAndPath;
		v.imgColumns = f.imgColumns;
		v.imageDefShort = UiVisual.EImageDefShort.NORMAL_1x1;
		def.uiDefinition = new UiDefinition();
		def.uiDefinition.visuals = new UiVisual[]{v};
		return def;
	}

	/**
	 * Cuts each visual into its tile parts (from imageDefShort when no parts are given) and
	 * registers each part's image as a player-coloured prepared texture.
	 */
	public static void loadUnitDefinitionCommon(UnitDefinition def) {
		for (UiVisual v : def.uiDefinition.visuals) {
			if (v.imgColumns < 1) v.imgColumns = 1;
			if (v.imageDefParts == null) v.imageDefParts = getParts(v);
			for (UiImageDefPart p : v.imageDefParts) {
				p.preparedTextureID = PreparedTextures.nextID();
				PreparedTextures.add(p.preparedTextureID, v.imgName, v.imgColumns, true, p.cropToRect, null, null);
			}
		}
	}

	/** The parts of a short form: the image is split in halves (rows, columns) per tile. */
	static UiImageDefPart[] getParts(UiVisual v) {
		UiVisual.EImageDefShort s = v.imageDefShort == null ? UiVisual.EImageDefShort.NORMAL_1x1 : v.imageDefShort;
		if (s == UiVisual.EImageDefShort.NORMAL_1x1) return new UiImageDefPart[]{new UiImageDefPart()};
		int[] size = getImageSize(v.imgName);
		int rows = s == UiVisual.EImageDefShort.NORMAL_COL2_2x1 ? 1 : 2, cols = s == UiVisual.EImageDefShort.OVERLAP_1x2 ? 1 : 2;
		int w = size[0] / cols, h = size[1] / rows;
		ArrayList<UiImageDefPart> parts = new ArrayList<UiImageDefPart>();
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				UiImageDefPart p = new UiImageDefPart();
				p.cropToRect = new Rect(c * w, r * h, (c + 1) * w, (r + 1) * h);
				// the image's bottom row stands on the unit's tiles; a row above hangs over the tiles above
				p.shiftRow = r - (rows - 1);
				p.shiftCol = c;
				boolean overlap = p.shiftRow < 0;
				p.layer = overlap ? ETargetedLayers.OVERLAPS : ETargetedLayers.UNITS;
				p.clickable = !overlap;
				parts.add(p);
			}
		return parts.toArray(new UiImageDefPart[0]);
	}

	static int[] getImageSize(String imgName) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream is = FileManager.getFileGfxInputStream(imgName, ZTSApplication.getContext().getAssets());
		BitmapFactory.decodeStream(is, null, o);
		try { is.close(); } catch (IOException e) { }
		return new int[]{o.outWidth, o.outHeight};
	}

	/** The unit types of a data file's unit list: its unit names and the units of its categories. */
	public static int[] translateAllJsonNamingsInAnUnitlist(Unit.UnitList list, String where, String owner) {
		ArrayList<Integer> l = translateAllJsonNamingsInAnUnitlistToArrayListNG(list, where, owner);
		int[] r = new int[l.size()];
		for (int i = 0; i < r.length; i++) r[i] = l.get(i);
		return r;
	}

	public static ArrayList<Integer> translateAllJsonNamingsInAnUnitlistToArrayListNG(Unit.UnitList list, String where, String owner) {
		ArrayList<Integer> r = new ArrayList<Integer>();
		if (list == null) return r;
		if (list.unitTypes != null)
			for (String n : list.unitTypes) {
				int t = Unit.translateUnit(n);
				if (t < 0) throwLoadUnitDefinitionException.append(where + " of " + owner + ": unknown unit " + n);
				else if (!r.contains(t)) r.add(t);
			}
		if (list.categories != null)
			for (String n : list.categories) {
				int cat = CategoryHandler.getCat(n);
				CategoryHandler.CategoryAss ass = cat < 0 ? null : CategoryHandler.categoryAsses.get(cat);
				if (cat < 0) throwLoadUnitDefinitionException.append(where + " of " + owner + ": unknown category " + n);
				else if (ass != null)
					for (Integer t : ass.getCategoryContents(true, 0)) if (!r.contains(t)) r.add(t);
			}
		return r;
	}
}
