/*
 * Builds each row of the buildable list from a BuildableListDataContainer. Terrain tiles show
 * their class name, id and cropped tile image; other entries show the unit's name, its turn cost
 * and a unit image in the player's colour. Images are loaded once per key and held in a shared
 * LruCache. getAndSetNeedDisable decides both the faded look and the text explaining why an entry
 * cannot be built.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.List;

/**
 * Rows (list or grid item layout) of the buildable list: the unit, technology or terrain tile with
 * its image and name; entries that cannot be built now are drawn faded.
 */
public class BuildableListArrayAdapter extends ArrayAdapter<BuildableListFragment.BuildableListDataContainer> {
	/** Row images by unit type and colour (or terrain tile); dropped when the game screen closes. */
	public static LruCache<String, Bitmap> imageCache;
	final int resource;
	/**
	 * May be null, as may its player; rows then use the red colour.
	 */
	final BuildableListFragment.BuildParams b;
	final GameForm mf;

	public BuildableListArrayAdapter(Context context, int resource, int textViewResourceId, List<BuildableListFragment.BuildableListDataContainer> items,
			BuildableListFragment.BuildParams b, GameForm mf) {
		super(context, resource, textViewResourceId, items);
		this.resource = resource;
		this.b = b;
		this.mf = mf;
	}

	/** Why an entry cannot be built. */
	public static class NeedDisable {
		public boolean isDisabled;
		public String errorMsg = "";
	}

	/**
	 * isDisabled comes straight from the container. The message follows the first reason that
	 * holds, in this order: missing technologies, too few factories, an existing legendary or
	 * unique unit, then the technology already running elsewhere. With none of them the message
	 * stays empty.
	 */
	public static NeedDisable getAndSetNeedDisable(GameForm mf, BuildableListFragment.BuildableListDataContainer d) {
		NeedDisable r = new NeedDisable();
		r.isDisabled = d.isDisabled();
		if (d.missingRequiredTechs != null) {
			StringBuilder s = new StringBuilder(Lang.getString(R.string.dialog_buildables_tech)).append(":");
			// Each missing technology goes on its own line under the heading.
			for (Integer t : d.missingRequiredTechs) s.append("\n").append(FileHandling.getUnitNiceName(t));
			r.errorMsg = s.toString();
		} else if (d.needsMoreTC) {
			r.errorMsg = Lang.getString(R.string.dialog_buildables_warn_cannot_build_factory);
		} else if (d.isLegendaryOrUniqueExists) {
			r.errorMsg = Lang.getString(Unit.hasSpecUnitAction(d.clazz, Unit.ESpecUnitAction.IS_LEGENDARY) ? R.string.dialog_buildables_warn_cannot_build_legendary : R.string.dialog_buildables_warn_cannot_build_unique);
		} else if (d.techAlreadyRunningInOtherTC) {
			r.errorMsg = FileHandling.getUnitNiceName(d.clazz);
		}
		return r;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row view when the list offers one.
		View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
		BuildableListFragment.BuildableListDataContainer d = getItem(position);
		TextView txt = (TextView) v.findViewById(android.R.id.text1);
		ImageView img = (ImageView) v.findViewById(android.R.id.icon);
		if (d.terrainTileID != null) {
			TerrainTileDefinition td = Maps.terrainTileDefinitions.get(d.terrainTileID);
			txt.setText(td == null ? String.valueOf(d.terrainTileID) : td.terrainClassName + " " + td.id);
			img.setImageBitmap(td == null ? null : getImage("T" + td.id, td, null));
		} else {
			Unit sample = UnitSamples.getSample(d.clazz);
			// A turn cost is appended only when a sample exists and costs turns, e.g. costTurn 3
			// gives "Name (3)".
			txt.setText(FileHandling.getUnitNiceName(d.clazz) + (sample == null || sample.costTurn == 0 ? "" : " (" + sample.costTurn + ")"));
			Defines.EColors color = b != null && b.mPlayer != null ? b.mPlayer.getColor() : Defines.EColors.RED;
			// The key joins type and colour, e.g. type 12 in RED gives "12:RED"; getImage parses
			// the 12 back from the part before the colon.
			img.setImageBitmap(getImage(d.clazz + ":" + color, null, color));
		}
		v.setAlpha(getAndSetNeedDisable(mf, d).isDisabled ? 0.4f : 1f);
		return v;
	}

	Bitmap getImage(String key, TerrainTileDefinition td, Defines.EColors color) {
		// Created on first use and shared by every adapter.
		if (imageCache == null) imageCache = new LruCache<String, Bitmap>(Defines.CACHE_MAX_IMAGE_COUNT_IN_CACHE);
		Bitmap bm = imageCache.get(key);
		if (bm == null) {
			try {
				if (td != null) {
					bm = BitmapHandler.getBitmap(ZTSApplication.getContext(), td.imgName);
					// With a crop rectangle only that part of the source image is kept and cached.
					if (td.imgCropToRect != null) bm = Bitmap.createBitmap(bm, td.imgCropToRect.left, td.imgCropToRect.top, td.imgCropToRect.width(), td.imgCropToRect.height());
				} else {
					bm = BitmapHandler.getUiUnitBitmap(Integer.parseInt(key.substring(0, key.indexOf(':'))), color, getContext().getAssets(), true);
				}
				imageCache.put(key, bm);
			} catch (Exception e) {
				return null;
			}
		}
		return bm;
	}
}
