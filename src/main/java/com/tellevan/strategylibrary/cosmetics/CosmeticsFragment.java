/*
 * Shows a dialog list of cosmetics, either the skins of one unit type or all wallpapers, and lets
 * the player select owned items or buy others with gems. Callers set listMode and unitTypeForSkins
 * first. onCreateView captures the list view, then onViewCreated calls refreshList, which rebuilds
 * listItems from account data and installs a new CosmeticsArrayAdapter. Item clicks go through
 * clickingOnUnitSkin or clickingOnWallpaper, which change and save the selection or open a
 * purchase dialog. The click listener then rebuilds the whole list or redraws the tapped row, and
 * a confirmed purchase calls refreshList.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.gui.WallpaperHandler;

import java.util.ArrayList;
import java.util.Collections;

public class CosmeticsFragment extends DialogFragment
{
	
	/**
	 * refreshList builds rows only for UNIT_SKINS and WALLPAPERS; with OTHERS it installs an empty
	 * list using the default row layout.
	 */
	public enum EListModes
	{
		UNIT_SKINS,
		WALLPAPERS,
		OTHERS,
	}
	
	/**
	 * Identifies one list row by cosmetic type, cosmetic ID and, for skins, unit type. refreshList
	 * creates new instances on each call, so each lives as long as one adapter.
	 */
	public static class BuildableListDataContainer
	{
		/**
		 * Kept behind synchronized accessors because ImageDownloaderTask clears it on its
		 * background thread while the UI thread sets it.
		 */
		private boolean isImageDownloadingNow = false;
		
		// For unit skins this is the unit type, for wallpapers its unused.
		public int unitType;
		public int cosmeticID;
		public CosmCommon.ECosmeticType cosmType;
		
		public BuildableListDataContainer(CosmCommon.ECosmeticType cosmType, int unitType, int cosmeticID)
		{
			// Any
			this.cosmType = cosmType;
			this.cosmeticID = cosmeticID;
			this.unitType = unitType;
		}
		
		
		/**
		 * Builds the default-skin row; the ID of 0 is what isDefaultUnitSkin tests for.
		 */
		public BuildableListDataContainer(CosmCommon.ECosmeticType cosmType, int unitType)
		{
			// Unit Skins - Default selected
			this.cosmType = cosmType;
			this.cosmeticID = 0;
			this.unitType = unitType;
			
		}

		/**
		 * Meant for UNIT_SKIN rows; a wallpaper row with ID 0 would also return true here.
		 */
		public boolean isDefaultUnitSkin()
		{
			return (cosmeticID == 0);
		}

		public synchronized boolean isImageDownloadingNow()
		{
			return isImageDownloadingNow;
		}

		public synchronized void setImageDownloadingNow(boolean isImageDownloadingNow)
		{
			this.isImageDownloadingNow = isImageDownloadingNow;
		}
	}
	
    /**
     * Bundle key under which the checked list position is kept across recreation.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    private AbsListView lv;

    /**
     * Unit type whose skins are listed in UNIT_SKINS mode; it must be set before the view is
     * created, because onViewCreated builds the list.
     */
    public int unitTypeForSkins;

    public EListModes listMode = EListModes.UNIT_SKINS;
    /**
     * Checked list position, INVALID_POSITION when none; onSaveInstanceState stores it only when
     * valid.
     */
    private int mActivatedPosition = AdapterView.INVALID_POSITION;


    /**
     * Backing list shared with each new adapter; refreshList clears and refills it in place, and
     * the click listener indexes it with the tapped position.
     */
    ArrayList<BuildableListDataContainer> listItems = new ArrayList<BuildableListDataContainer>();
    
	private void addCloseButton(View root)
	{
        View closeButton = root.findViewById(R.id.btClose);

		// Wired only when the inflated layout has a close button.
		if (closeButton != null)
		{
			closeButton.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View v)
					{
						getDialog().dismiss();
					}
				});	
		}
	}

	private AbsListView getThisListView()
	{
		return lv;
	}
	
    /**
     * Passing INVALID_POSITION unchecks the previously activated row instead of checking a new
     * one.
     */
    private void setActivatedPosition(int position)
	{
        if (position == AdapterView.INVALID_POSITION)
		{
            getThisListView().setItemChecked(mActivatedPosition, false);
        }
		else
		{
            getThisListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

    /**
     * Redraws one row in place. The adapter position becomes a child index, for example position
     * 12 with first visible 9 gives child 3, and that child is rebound through getView. For a row
     * off screen getChildAt returns null, so getView inflates a new view that is never shown.
     */
    private void updateItemAtPosition(int position)
	{
        int visibleFirstPosition = getThisListView().getFirstVisiblePosition();
        View convertView = getThisListView().getChildAt(position - visibleFirstPosition);
        getThisListView().getAdapter().getView(position, convertView, getThisListView());
    }
    
	/**
	 * Offers the purchase when the gem count is at least the price, so 100 gems buys a 100-gem
	 * item; otherwise it shows a message with only an OK button. Confirming records the purchase
	 * through a new AccountDataHandler, then calls refreshList so the row shows as owned.
	 */
	public void buyCosmeticClicked(final int cosmeticID, final CosmCommon.ECosmeticType cosmType, AccountDataHandler.AccountData accountData)
	{
		int price = CosmCommon.getPrice(cosmType, cosmeticID);
		if (accountData.gemCount >= price)
		{
			// Can buy
			
			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
			artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
			artDialog.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_cosmetics_buy), String.valueOf(price)));
			artDialog.btCancel.setVisibility(View.VISIBLE);
			artDialog.btOK.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						AccountDataHandler accountDataHandler = new AccountDataHandler();
						accountDataHandler.cosmeticBought(cosmType, cosmeticID, false);
						refreshList();
						artDialog.cancel();
					}
				});
			artDialog.show();
		}
		else
		{
			// Cannot buy
			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
			artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
			artDialog.txtMsg.setText(R.string.dialog_cosmetics_cannot_buy);
			artDialog.btCancel.setVisibility(View.GONE);
			artDialog.btOK.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						artDialog.cancel();
					}
				});
			artDialog.show();
		}
	}
	
	/**
	 * Returns whether the caller should rebuild the list. An owned skin, the default always
	 * counting as owned, becomes the unit type's selection: the unit type's current selection is
	 * cleared, then a non-default skin is selected, and the change is saved. An unowned skin opens
	 * a buy or cannot-buy dialog and returns false, since a confirmed purchase refreshes the list
	 * itself.
	 */
	public boolean clickingOnUnitSkin(final BuildableListDataContainer buildableListDataContainer, AccountDataHandler accountDataHandler)
	{
		boolean callUpdateItemAtPosition = true;
		boolean isAlreadyBought = buildableListDataContainer.isDefaultUnitSkin() || accountDataHandler.getAccountData().hasCosmetic(buildableListDataContainer.cosmType, buildableListDataContainer.cosmeticID);
		
		if (isAlreadyBought == true)
		{
			AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
				
			// Already owned cosmetics
			accountData.unselectCosmeticUnitSelection(buildableListDataContainer.unitType);
			if (!buildableListDataContainer.isDefaultUnitSkin())
			{
				accountData.selectCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, buildableListDataContainer.cosmeticID);	
			}	
			
			accountDataHandler.saveAccountData();
			callUpdateItemAtPosition = true;
		}
		else
		{
			AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
			int price = CosmCommon.getPrice(buildableListDataContainer.cosmType, buildableListDataContainer.cosmeticID);
			if (accountData.gemCount >= price)
			{
				callUpdateItemAtPosition = false;
				
				// Can buy
				final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
				artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
				artDialog.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_cosmetics_buy), String.valueOf(price)));
				artDialog.btCancel.setVisibility(View.VISIBLE);
				artDialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							AccountDataHandler accountDataHandler = new AccountDataHandler();
							accountDataHandler.cosmeticBought(buildableListDataContainer.cosmType, buildableListDataContainer.cosmeticID, false);
							
							refreshList();
							artDialog.cancel();
						}
					});
				artDialog.show();
			}
			else
			{
				// Cannot buy
				final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
				artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
				artDialog.txtMsg.setText(R.string.dialog_cosmetics_cannot_buy);
				artDialog.btCancel.setVisibility(View.GONE);
				artDialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							artDialog.cancel();
						}
					});
				artDialog.show();
				callUpdateItemAtPosition = false;
			}
		}	
		
		return callUpdateItemAtPosition;
	}
	
	/**
	 * Returns whether the tapped row needs redrawing. Owned wallpapers are toggled and each change
	 * is saved; unowned ones go to buyCosmeticClicked and return false.
	 */
	public boolean clickingOnWallpaper(BuildableListDataContainer buildableListDataContainer, AccountDataHandler accountDataHandler)
	{
		boolean isUpdatePositionNeeded = false;
		int cosmeticID = buildableListDataContainer.cosmeticID;
		CosmCommon.ECosmeticType cosmType = buildableListDataContainer.cosmType;
		WallpaperHandler.Wallpaper wallpaper = WallpaperHandler.getWallpaperById(cosmeticID);
		AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
		boolean isAlreadyBought = wallpaper.isDefault || accountData.hasCosmetic(CosmCommon.ECosmeticType.WALLPAPER, wallpaper.id);
		
		if (isAlreadyBought == true)
		{
			boolean isAlreadySelected = accountData.isCosmeticSelected(CosmCommon.ECosmeticType.WALLPAPER, wallpaper.id);

			// Unselecting needs more than one wallpaper selected, so at least one stays selected:
			// with A and B selected, tapping A unselects it, but with only A selected, tapping A
			// changes nothing and returns false.
			if (isAlreadySelected == true && accountData.getSelectedCosmeticCount(CosmCommon.ECosmeticType.WALLPAPER) > 1)
			{
				// Already selected, unselect it
				accountData.unselectCosmetic(CosmCommon.ECosmeticType.WALLPAPER, wallpaper.id);
				accountDataHandler.saveAccountData();
				isUpdatePositionNeeded = true;
			}
			else
			{
				// Already bought, but not yet selected
				if (isAlreadySelected == false)
				{
					accountData.selectCosmetic(CosmCommon.ECosmeticType.WALLPAPER, wallpaper.id);
					accountDataHandler.saveAccountData();
					isUpdatePositionNeeded = true;
				}
			}
		}
		else
		{
			// Has NOT been bought yet
			buyCosmeticClicked(cosmeticID, cosmType, accountData);
		}
	
		return isUpdatePositionNeeded;
	}
	
	// region Interface code
	
	public AdapterView.OnItemClickListener getOnItemClickListener()
	{
		// Skin changes rebuild the whole list because selecting one skin unchecks another row; a
		// wallpaper change affects only the tapped row, so just that row is redrawn.
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int globalPosition, long id)
			{
				boolean isUpdatePositionNeeded = false;
				BuildableListDataContainer buildableListDataContainer = listItems.get(globalPosition);
				AccountDataHandler accountDataHandler = new AccountDataHandler(getActivity());
				
				if (buildableListDataContainer.cosmType == CosmCommon.ECosmeticType.UNIT_SKIN)
				{
					isUpdatePositionNeeded = clickingOnUnitSkin(buildableListDataContainer, accountDataHandler);
				}
				else if (buildableListDataContainer.cosmType == CosmCommon.ECosmeticType.WALLPAPER)
				{
					if (clickingOnWallpaper(buildableListDataContainer, accountDataHandler))
					{
						updateItemAtPosition(globalPosition);
					}
				}
				
				if (isUpdatePositionNeeded)
				{
					refreshList();
				}
			}
		};
	}
	
	public AdapterView.OnItemLongClickListener getOnItemLongClickListener()
	{
		return new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int globalPosition, long id)
			{
				BuildableListDataContainer buildableListDataContainer = listItems.get(globalPosition);
				// Returning true consumes the long press, so no click is delivered for it.
				return true;
			}
		};
	}
	
	// endregion Interface code

    @Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
	}

	// NOTE! This is for the dialog interface only !
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);

        LayoutInflater localInfalator = getActivity().getLayoutInflater();
        View mainContainer = localInfalator.inflate(R.layout.cosmetics_list_fragment, null);
		
		// Black at alpha 130 of 255 gives a roughly half-transparent backdrop, and a tap outside
		// the dialog cancels it.
		ColorDrawable cd = new ColorDrawable(Color.BLACK);
		cd.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(cd);
		dialog.getWindow().setContentView(mainContainer);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View root = null;
		
		root = inflater.inflate(R.layout.cosmetics_list_fragment, container);
		readStaticParams();

		if (savedInstanceState != null
			&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
		{
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

		// lv is assigned here, before onViewCreated calls refreshList, which reaches it through
		// getThisListView.
		lv = (AbsListView)root.findViewById(android.R.id.list);
		addCloseButton(root);
		
		// Add listeners.
		AdapterView.OnItemClickListener itemClickListener = getOnItemClickListener();
		lv.setOnItemClickListener(itemClickListener);

        return root;
    }    
	
    @Override
    public void onDetach()
	{
        super.onDetach();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != AdapterView.INVALID_POSITION)
		{
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
	{
        super.onViewCreated(view, savedInstanceState);
        // Building the list here relies on onCreateView having already captured the list view.
        refreshList();
	}

    public void positionToLatestPosition()
	{}
	
    public void readStaticParams()
	{}
	
    public void refreshList()
	{
		// Cleared and refilled in place; a new adapter is created below for the same list object.
		listItems.clear();
		AccountDataHandler adh = new AccountDataHandler(getActivity());
		
		if (listMode == EListModes.UNIT_SKINS)
		{
			// Add DEFAULT first
			listItems.add(new BuildableListDataContainer(CosmCommon.ECosmeticType.UNIT_SKIN, unitTypeForSkins));
			CosmUnit cu = CosmUnitHandler.getCosmeticUnit(unitTypeForSkins);
			
			// Sorts the unit's definition list in place; the two loops below keep that order
			// within each group. If the sorted order is S1, S2, S3 and only S2 and S3 are owned,
			// the rows become default, S2, S3, S1.
			Collections.sort(cu.defs,
							 Ui.UiUnit.UnitDefinition.ComparatorRarityDesc);
				
			// - Already bought
			for (Ui.UiUnit.UnitDefinition ud : cu.defs)
			{
				if (adh.getAccountData().hasCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, ud.cosmeticID))
				{
					listItems.add(new BuildableListDataContainer(CosmCommon.ECosmeticType.UNIT_SKIN, unitTypeForSkins, ud.cosmeticID));
				}
			}

			// - Not bought yet
			for (Ui.UiUnit.UnitDefinition ud : cu.defs)
			{
				if (adh.getAccountData().hasCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, ud.cosmeticID) == false)
				{
					listItems.add(new BuildableListDataContainer(CosmCommon.ECosmeticType.UNIT_SKIN, unitTypeForSkins, ud.cosmeticID));
				}
			}
		}
		else if (listMode == EListModes.WALLPAPERS)
		{
			// - Default ones first
            WallpaperHandler.autoCheckmarkDefaults(adh);

            ArrayList<WallpaperHandler.Wallpaper> list = WallpaperHandler.getAllWallpapersFromPath();
			// Two passes put default wallpapers first and the rest after, each in the order
			// getAllWallpapersFromPath returns.
			for (WallpaperHandler.Wallpaper wallpaper : list)
			{
				if (wallpaper.isDefault == true)
				{
					listItems.add(new BuildableListDataContainer(CosmCommon.ECosmeticType.WALLPAPER, 0, wallpaper.id));
				}
			}

			for (WallpaperHandler.Wallpaper wallpaper : list)
			{
				if (wallpaper.isDefault == false)
				{
					listItems.add(new BuildableListDataContainer(CosmCommon.ECosmeticType.WALLPAPER, 0, wallpaper.id));
				}
			}
		}

		int itemLayout = R.layout.cosmetics_list_item; // Default
		// Wallpaper rows use their own layout; every other mode uses the default one.
		if (listMode == EListModes.WALLPAPERS)
		{
			itemLayout = R.layout.cosmetics_list_item_wallpaper;
		}

		// The text view id only matters to ArrayAdapter's own view creation, because this
		// adapter's getView binds every row itself.
		CosmeticsArrayAdapter listAdapter = new CosmeticsArrayAdapter(itemLayout, android.R.id.text1, listMode, listItems);
		getThisListView().setAdapter(listAdapter);
		// Empty, so the list keeps whatever scroll position the new adapter gives it.
		positionToLatestPosition();
    }

    /**
     * Single choice mode makes the checked state set by setActivatedPosition visible; NONE turns
     * checking off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
	{
        getThisListView().setChoiceMode(activateOnItemClick
										? AbsListView.CHOICE_MODE_SINGLE
										: AbsListView.CHOICE_MODE_NONE);
    }

    public void timerDelayRunForScroll(long timeMiliSeconds, final int position)
	{
        // new Handler() binds to the looper of the thread calling this method, so the selection
        // runs there after the delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Any exception from setSelection is caught and ignored.
					try
					{
						getThisListView().setSelection(position);
					}
					catch (Exception ex)
					{}
				}
			}, timeMiliSeconds);
	}
}
