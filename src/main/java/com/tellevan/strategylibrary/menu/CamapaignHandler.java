/*
 * Wires the campaign buttons of a menu layout to their map lists and decorates each button with
 * its lock state and completion progress. initMapListButtons gives every listed button a click
 * handler that opens PredefMapsActivity for that list, then calls updateButtonStates. For locked
 * lists, updateButtonStates replaces that handler with a dialog, and for each list it sets a
 * checkmark drawable chosen from the share of completed maps. Both loops hold the Maps.class lock
 * while walking Maps.mapLists.
 */
package com.tellevan.strategylibrary.menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PredefMapsActivity;
import com.tellevan.strategylibrary.PredefMapsFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.MapList;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;

public class CamapaignHandler {

	public static	void	initMapListButtons(View root, FragmentActivity activity) {
		Typeface	nameType = FileManager.typefaceCreate(activity.getAssets(), Defines.FONT_MENU);

		// The same lock is taken in updateButtonStates, so Maps.mapLists stays unchanged during
		// iteration.
		synchronized(Maps.class) {
			for(int i=0; i < Maps.mapLists.size(); ++i) {
				// Walks by position and turns each position into a key with keyAt.
				final MapList mapList = Maps.mapLists.get(Maps.mapLists.keyAt(i));
				if (mapList.mapListID == Maps.MAP_LIST_FIX)
					continue;
				// A list whose button is not in this layout is skipped.
				Button b = root.findViewById(mapList.buttonResID);
				if (b == null)
					continue;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, PredefMapsActivity.class);
						intent.putExtra("list_type", PredefMapsFragment.EListType.CAMPAIGN);
						intent.putExtra("list_id", mapList.mapListID);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
					}
				});
				b.setTypeface(nameType);
				// Only lists loaded from JSON get their name from a string id; the others keep the
				// text set in the layout.
				if (mapList.isLoadedFromJson)
					b.setText(Tools.getTextFromStringID(mapList.listNameTxtID));
				// The market skirmish button follows the global market flag instead of the list's
				// own isEnabled.
				if (mapList.mapListID == Maps.MAP_LIST_MARKET_SKIRMISH)
					b.setEnabled(Defines.IS_MARKET_ENABLED);
				else
					b.setEnabled(mapList.isEnabled);
			}
		}
		// This call must come after the click listeners are set, because setIfCampaignLocked
		// overwrites the launch listener of locked lists.
		updateButtonStates(activity,root);
	}
	private	static	void	setIfCampaignFinished(MapList mapList, Button b) {
		AccountDataHandler dataAcc = new AccountDataHandler(ZTSApplication.getContext());
		ArrayList<MapIdentLazy> maps = Maps.getMapList(ZTSApplication.getContext(), mapList.mapListID);
		// An empty list gets no drawable, and the button keeps whatever drawable it had.
		if (maps.size() > 0) {
			int completed		= 0;//Completed maps in general
			int completedMax	= 0;//Maps with MAX reached
			for (MapIdentLazy min : maps) {
				AccountDataHandler.EMapComplete complete = dataAcc.getAccountData().isMapCompletedDetailed(min.mapKey);
				// PARTIAL-style results and MAX both count as completed; only FALSE is excluded.
				if (complete != AccountDataHandler.EMapComplete.FALSE) {
					++completed;
				}
				if (complete == AccountDataHandler.EMapComplete.MAX) {
					++completedMax;
				}
			}
			// Example: 7 of 9 maps give 0.777, which rounds to 78 and selects campaign_checkmark6
			// (at least 67, below 80).
			float percent = Float.valueOf(completed).floatValue() / Float.valueOf(maps.size()).floatValue();
			percent = Math.round(percent*100);
			Drawable d = null;
			// At 100 percent, the full checkmark appears only when every completed map also
			// reached MAX.
			if ( percent >= 100) {
				if (completedMax < completed)
					d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark);
				else
					d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark_full);
			} else if ( percent >= 92)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark8);
			else if ( percent >= 80)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark7);
			else if ( percent >= 67)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark6);
			else if ( percent >= 55)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark5);
			else if ( percent >= 45)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark4);
			else if ( percent >= 30)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark3);
			else if ( percent >= 18)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark2);
			else if ( percent >  0)
				d = ZTSApplication.getContext().getResources().getDrawable(R.drawable.campaign_checkmark1);
			// When no map is completed, percent is 0, d stays null, and nothing is drawn.
			if (d != null) {
				int h = d.getIntrinsicHeight();
				// setCompoundDrawablesRelative uses the drawable's existing bounds, so they are
				// set here to the intrinsic size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), h);
				// The checkmark goes in the end slot, which follows the layout direction.
				b.setCompoundDrawablesRelative(null, null, d, null);
			}
		}
	}

	public	static	void	setIfCampaignLocked(final FragmentActivity activity, MapList mapList, Button b) {
		if (mapList.isLockedCampaign()) {
		    // Grey text marks the list as locked; unlocked lists keep their launch listener and
		    // color.
		    b.setTextColor(Color.parseColor("#949494"));
		    // This replaces the listener that opens the map list, so a locked campaign only shows
		    // a notice.
		    b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
					dialog.txtTitle.setText(R.string.ZTS_Confirmation);
					dialog.txtMsg.setText(R.string.campaigns_campaign_locked);
					// It is an information dialog, so only the OK button stays visible.
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});	
		}
	}
	public 	static	void	updateButtonStates(final FragmentActivity activity, View root) {
		synchronized(Maps.class) {
			for(int i=0; i < Maps.mapLists.size(); ++i) {
				final MapList mapList = Maps.mapLists.get(Maps.mapLists.keyAt(i));
				if (mapList.mapListID == Maps.MAP_LIST_FIX)
					continue;
			    Button b = root.findViewById(mapList.buttonResID);
				if (b == null)
					continue;
				setIfCampaignLocked(activity, mapList, b);
				setIfCampaignFinished(mapList, b);
			}
		}
	}
}
