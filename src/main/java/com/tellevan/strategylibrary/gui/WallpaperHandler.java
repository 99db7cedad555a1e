package com.tellevan.strategylibrary.gui;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * The loading-screen wallpapers (a cosmetic). They are the images of Defines.FOLDER_WALLPAPERS,
 * named "<id>_<name>.png"; a name ending in "_default" is owned by everyone, one ending in a
 * rarity ("_RARE") has that rarity (else COMMON).
 */
public class WallpaperHandler {
	static ArrayList<Wallpaper> wallpapers;

	/** One wallpaper image. */
	public static class Wallpaper {
		public int id;
		public String name;
		public String fileName;
		public boolean isDefault;
		public CosmCommon.ECosmeticRarity rarity = CosmCommon.ECosmeticRarity.COMMON;

		/** Path below the graphics folder, as PreparedTextures.getBitmap takes it. */
		public String getAbsoluteFileNamePath() {
			return Defines.FOLDER_WALLPAPERS + fileName;
		}
	}

	public static ArrayList<Wallpaper> getAllWallpapersFromPath() {
		if (wallpapers == null) {
			wallpapers = new ArrayList<Wallpaper>();
			String dir = Defines.basePath + Defines.FOLDER_WALLPAPERS;
			for (String f : FileManager.listAssetFileNames(ZTSApplication.getContext().getAssets(), dir.substring(0, dir.length() - 1))) {
				int us = f.indexOf('_'), dot = f.lastIndexOf('.');
				if (us < 1 || dot < us) continue;
				Wallpaper w = new Wallpaper();
				try {
					w.id = Integer.parseInt(f.substring(0, us));
				} catch (NumberFormatException e) {
					continue;
				}
				w.fileName = f;
				w.name = f.substring(us + 1, dot);
				w.isDefault = w.name.endsWith("_default");
				if (w.isDefault) w.name = w.name.substring(0, w.name.length() - "_default".length());
				for (CosmCommon.ECosmeticRarity r : CosmCommon.ECosmeticRarity.values())
					if (w.name.endsWith("_" + r.name())) {
						w.rarity = r;
						w.name = w.name.substring(0, w.name.length() - r.name().length() - 1);
					}
				wallpapers.add(w);
			}
		}
		return wallpapers;
	}

	public static Wallpaper getWallpaperById(int id) {
		for (Wallpaper w : getAllWallpapersFromPath()) if (w.id == id) return w;
		return null;
	}

	/** With no wallpaper selected yet, all default ones get selected. */
	public static void autoCheckmarkDefaults(AccountDataHandler adh) {
		AccountDataHandler.AccountData ad = adh.getAccountData();
		if (ad.getSelectedCosmeticCount(CosmCommon.ECosmeticType.WALLPAPER) == 0) {
			for (Wallpaper w : getAllWallpapersFromPath()) if (w.isDefault) ad.selectCosmetic(CosmCommon.ECosmeticType.WALLPAPER, w.id);
			adh.saveAccountData();
		}
	}

	/** A random one of the selected wallpapers; the default loading image when none is selected. */
	public static TiledTextureRegion getWallpaperToShow(TextureManager tm) {
		ArrayList<Wallpaper> selected = new ArrayList<Wallpaper>();
		AccountDataHandler.AccountData ad = new AccountDataHandler(ZTSApplication.getContext()).getAccountData();
		for (Wallpaper w : getAllWallpapersFromPath())
			if (ad.isCosmeticSelected(CosmCommon.ECosmeticType.WALLPAPER, w.id)) selected.add(w);
		String img = selected.isEmpty() ? Defines.IMG_DEFAULT_LOADING_WALLPAPER : selected.get(ZTSRandomize.getRandomItemOfSize0Based(selected.size())).getAbsoluteFileNamePath();
		return PreparedTextures.getTiledTextureRegion(ZTSApplication.getContext(), tm, img, 1, null);
	}
}
