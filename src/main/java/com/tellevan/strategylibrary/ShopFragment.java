/*
 * Shows a paged shop grid in which each page covers four shop lists (columns), and each list's
 * items fill numbered ImageView slots that are looked up by the list's id-name prefix plus the
 * slot number. refreshView reads the account data (gem count, owned amounts, and whether an item
 * was ever had) and builds each slot's bitmap from the item's own asset or from a unit sample. It
 * overlays ownership marks and shows locked items as gem placeholders. Clicking a slot opens an
 * ArtDialog that can offer buying or unit docs. Buying, the debug clear button and paging all
 * redraw through refreshView, which depends on rootView being set by onCreateView first.
 */
package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation") 
public class ShopFragment extends Fragment
{
	/**
	 * All activity access in this class goes through this wrapper, which returns getActivity() and
	 * so is null while the fragment is detached.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
	public static final String ARG_ITEM_ID = "item_id";
	
	/**
	 * Zero-based page index; page N draws lists N*4 to N*4+3, and the next/prev buttons keep it
	 * between 0 and page count minus one.
	 */
	int mPage = 0;
	/**
	 * Set in onCreateView; every view lookup here depends on it.
	 */
	View rootView;
	/**
	 * Highest slot number that disableRestItems clears; slot numbers run from 1 to maxRows.
	 */
	int maxRows = 6;

	/**
	 * Per-item snapshot built by getRefreshViewParams; the click listener captures it, so a dialog
	 * reflects the state as of the last refresh.
	 */
	class RefreshViewParams
	{
		/**
		 * Owned count: 0 means not owned, and values above 1 also draw count pips.
		 */
		int userAlreadyHasIt = 0;
		/**
		 * Whether the user ever had the item; drawFilledSlots uses it to decide whether the next
		 * item in the column is revealed.
		 */
		boolean userHadIt = false;
		/**
		 * Type of the first related unit, or 0 when the item has no unit; a value above 0 is read
		 * throughout as "this item is a unit, structure or tech".
		 */
		int unitTypeToShowDetailedData = 0;
		Unit unitSampleToShowDetailedData = null;
		boolean unitTypeToShowIsAStructure = false;
		boolean unitTypeToShowIsATech = false;
		
		boolean isUnitEasterEgg = false;
		
		boolean isUserAlreadyHasIt()
		{
			return userAlreadyHasIt > 0;
		}
	}
	
	/**
	 * Draws directly onto unitBitmap, so the bitmap must be mutable for the Canvas; nothing is
	 * drawn when nothing is owned.
	 */
	private void addCheckMarkIfAlreadyOwned(Bitmap imgCheckMark, int userAlreadyHasIt, Bitmap unitBitmap)
	{
		if (userAlreadyHasIt > 0)
		{
			Canvas canvas = new Canvas(unitBitmap);
			// Scales the checkmark with the image, e.g. an image twice MAP_TILE_PIXELS tall gets a
			// checkmark twice its file size; the float conversion avoids integer division.
			float scale = Float.valueOf(unitBitmap.getHeight()) / Float.valueOf(Defines.MAP_TILE_PIXELS);
			imgCheckMark = Bitmap.createScaledBitmap(imgCheckMark, Math.round(imgCheckMark.getWidth() * scale),
																	Math.round(imgCheckMark.getHeight() * scale), false);
			// Placed in the top-right corner, shifted one pixel right.
			canvas.drawBitmap(imgCheckMark, unitBitmap.getWidth() - imgCheckMark.getWidth() + 1, 0, null);
			if (userAlreadyHasIt > 1)
			{
				Paint pt = new Paint();
				pt.setColor(0xFF4BD75C);
				// Caps the pips at 7; only this local copy changes, not the owned count.
				if (userAlreadyHasIt > 7)
					userAlreadyHasIt = 7;

				for (int i = 0; i < userAlreadyHasIt; i++)
				{
					// Each pip is a 3x3 square on a 4-pixel pitch at the bottom edge: i=0 starts
					// at x=1 and i=6 at x=25, so 7 pips end at x=28.
					int s = 1 + i * 4;
					canvas.drawRect(s, unitBitmap.getHeight()-4, s + 3, unitBitmap.getHeight() - 1, pt);
				}
			}
		}
	}
	
	/**
	 * Blanks every slot from itemPos to maxRows and removes its listener, so images and clicks
	 * left from a previous page or a longer list do not remain.
	 */
	private void disableRestItems(ShopItems.ShopItemList sl, int itemPos)
	{
		int i = itemPos;
		while (i <= this.maxRows)
		{
			String imageworName = sl.listIdNamePrefixInLayout + i;
			int resID = getResources().getIdentifier(imageworName, "id", this.getLifecycleActivity().getPackageName());

			ImageView iv = (ImageView)rootView.findViewById(resID);
			iv.setImageResource(0);
			iv.setBackgroundDrawable(null);
			iv.setOnClickListener(null);
			i++; 
		}
	}
	
	/**
	 * Returns the next unused slot number. An item is revealed if the user had it or the item
	 * before it was had. For example, with had/not/not, slot 1 and slot 2 show, while slot 3 gets
	 * a placeholder. When no view is found, the item is skipped without advancing position or
	 * previousHasIt, so the next item tries the same slot.
	 */
	private int drawFilledSlots(int userCoins, AccountDataHandler data, AssetManager assets, Bitmap imgCheckMark, ShopItems.ShopItemList sl, ArrayList<ShopItems.ShopItem> items, int position, boolean previousHasIt)
	{
		for (ShopItems.ShopItem item : items)
		{
			ImageView iv = getImageView(sl, position);
			if (iv == null) continue;

			RefreshViewParams rp = getRefreshViewParams(data, item);
			
			boolean isEnabledToShowLikeButton = rp.userHadIt || previousHasIt; //do not show locked item if item is LOCKED and PREVIOUS was NOT owned/visible

			// Updated only after visibility is decided, so it affects the following item and not
			// this one.
			previousHasIt = rp.userHadIt;
			
			Bitmap unitBitmap = getImage(assets, imgCheckMark, item, rp.userAlreadyHasIt, rp);

			showImage(isEnabledToShowLikeButton, iv, rp, unitBitmap);

			setOnClickListener(userCoins, item, isEnabledToShowLikeButton, iv, rp);
			
			position++;
		}
		return position;
	}

	/**
	 * Always throws, so getImageToShow never continues without a bitmap source.
	 */
	private void errorIfNoImageAndNoUnitDefined(ShopItems.ShopItem item)
	{
		//the name can be still not loaded and we have to get some src for the usere
		String name = (item.txtNiceNameStringToPrint != null) ? item.txtNiceNameStringToPrint : "" + item.id;
		throw new RuntimeException("NO Grantor shopitem definition for the new unit?! nice name or shopitemID:"+name+
						"OR! a unit got jsoned and its shopitem is referenced from code! put the sopitem ID into json! anyway: put the reference directly...");
	}

	/**
	 * Decoded once per refresh; the stream is closed in finally, and close failures are ignored.
	 */
	private Bitmap getCheckMarkIcon(AssetManager assets)
	{
		InputStream is = FileManager.getFileGfxInputStream(Defines.IMG_SHOP_CHECKMARK, assets);
		try
		{
			return BitmapFactory.decodeStream(is);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	private Bitmap getImage(AssetManager assets, Bitmap imgCheckMark, ShopItems.ShopItem item, int userAlreadyHasIt, RefreshViewParams rp)
	{
		Bitmap unitBitmap = getImageToShow(assets, item, rp.unitSampleToShowDetailedData);
		
		addCheckMarkIfAlreadyOwned(imgCheckMark, userAlreadyHasIt, unitBitmap);
		
		return unitBitmap;
	}
	
	private Bitmap getImageBasedOnUnit(AssetManager assets, Unit u)
	{
		return BitmapHandler.getUiUnitBitmap(u, Defines.EColors.RED, assets, true);
	}

	/**
	 * Priority: the item's own drawableAsset, then the related unit sample's image; with neither,
	 * an exception is thrown. The result is then squared by sizeImageToFit.
	 */
	private Bitmap getImageToShow(AssetManager assets, ShopItems.ShopItem item, Unit unitSampleToShowDetailedData)
	{
		Bitmap unitBitmap = null;
		if ((item.drawableAsset == null) && (unitSampleToShowDetailedData != null))
		{
			unitBitmap = getImageBasedOnUnit(assets, unitSampleToShowDetailedData);
		}	
		else if (item.drawableAsset == null)
		{
			errorIfNoImageAndNoUnitDefined(item);
		}
		else
		{
			//we got here the shopitem graphic MANUALLY's path
			unitBitmap = BitmapHandler.getUiUnitBitmapInternal(item.drawableAsset, Defines.EColors.RED, assets, true, null);
		}

		unitBitmap = sizeImageToFit(unitBitmap);
		
		return unitBitmap;
	}

	/**
	 * Resolves the view id at runtime from the name "prefix+position"; a layout without that id
	 * shows a config error dialog and returns null for the caller to skip.
	 */
	private ImageView getImageView(ShopItems.ShopItemList sl, int position)
	{
		String imageworName = sl.listIdNamePrefixInLayout + position;
		int resID = getResources().getIdentifier(imageworName, "id", this.getLifecycleActivity().getPackageName());

		ImageView iv = (ImageView)rootView.findViewById(resID);
		if (iv == null)
		{
			VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(this.getLifecycleActivity());
			ad.txtTitle.setText("Shopconfig error");
			ad.btOK.setVisibility(View.GONE);
			ad.txtMsg.setText("Shopconfig error col:" + sl.listId + "pos:"+position);
			ad.show();
		}
		return iv;
	}

	private int getPageCnt() 
	{
		return ShopItems.getNumberOfPages();
	}
	
	/**
	 * Only the first unit related to the item is used for the type, category flags and easter-egg
	 * flag; items without units keep the defaults.
	 */
	private RefreshViewParams getRefreshViewParams(AccountDataHandler data, ShopItems.ShopItem item)
	{
		RefreshViewParams rp = new RefreshViewParams();
		rp.userAlreadyHasIt = data.getShopitemOwnedAmount(item);
		rp.userHadIt = data.hadShopItem(item);
		rp.unitTypeToShowDetailedData = 0;
		rp.unitSampleToShowDetailedData = null;
		rp.unitTypeToShowIsAStructure = false;
		rp.unitTypeToShowIsATech = false;

		ArrayList<Integer> units = ShopItems.shopShopitemUnitRelation.get(item.id);
		if ((units != null) && (units.size() > 0))
		{
			Unit unit = UnitSamples.getSample(units.get(0));
			rp.unitTypeToShowDetailedData = unit.type;
			rp.unitTypeToShowIsAStructure = unit.isStationary();
			rp.unitTypeToShowIsATech = unit.isTechnology;
			rp.unitSampleToShowDetailedData = unit;
			rp.isUnitEasterEgg = unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS);
		}
		return rp;
	}

	/**
	 * Loads unit definitions and samples on demand, since the shop draws unit images and
	 * UnitSamples lookups need them; any failure is rethrown with its stack trace.
	 */
	private void initSamples(AssetManager assets)
	{
		if (Ui.unitDefinitions == null)
			LoadUnitDefinitions.loadUnitDefinitions(assets, null);
		if (UnitSamples.isSamplesUnInitialized())
		{
			try
			{
				Game.units.setContextIfNull(this.getLifecycleActivity());
				UnitSamples.initSamplesNOT_USED(null, false);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Shopfragment refreshView init ... " + Log.getStackTraceString(e));	
			}
		}
	}
	
	/**
	 * Redraws the whole current page; it is called on creation, after a purchase, after the debug
	 * clear and on every page change.
	 */
	private void refreshView()
	{
		TextView gemLabel = (TextView)rootView.findViewById(R.id.textGems);
		// The gem count is read once and passed into every listener, so affordability in the
		// dialogs uses the value from this refresh.
		int userCoins = new AccountDataHandler(this.getLifecycleActivity()).getAccountData().gemCount;
		gemLabel.setText(String.valueOf(userCoins));
		
		AccountDataHandler data = new AccountDataHandler(this.getLifecycleActivity());
		AssetManager assets = this.getLifecycleActivity().getAssets();
		Bitmap imgCheckMark = getCheckMarkIcon(assets);
		
		// Must run before drawing, because getRefreshViewParams and the image code read
		// UnitSamples.
		initSamples(assets);
		
		updatePageTitle();
		
		int columnPos = 0;
		for (ShopItems.ShopItemList sl : ShopItems.getLists())
		{
			// Only lists whose index falls in this page's block of four are drawn; e.g. page 1
			// draws lists 4 to 7.
			if ((columnPos >= (this.mPage * 4)) && (columnPos <= (this.mPage * 4 + 3)))
			{	
				int position = 1; //layout slot ids start with 1

				ArrayList<ShopItems.ShopItem> items = ShopItems.getListOfItems(sl.listId);
				// Starting true means the first item of every column is always revealed.
				boolean previousHasIt = true;

				position = drawFilledSlots(userCoins, data, assets, imgCheckMark, sl, items, position, previousHasIt);

				disableRestItems(sl, position);
			}
			columnPos++;
		}
	}
	
	/**
	 * All arguments are captured at refresh time; the listener only builds and shows a dialog and
	 * changes nothing until buy is pressed.
	 */
	private void setOnClickListener(final int userCoins, final ShopItems.ShopItem si, final boolean isItemRevealed, ImageView iv, final RefreshViewParams rp)
	{
		iv.setOnClickListener(new View.OnClickListener()
		{
			
			// Wires cancel to close the dialog; the OK and neutral buttons are set up by the
			// callers.
			private VisualPack.ArtDialog getDialog(String title, String msg)
			{
				final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(ShopFragment.this.getLifecycleActivity());
				
				ad.txtTitle.setText(title);
				ad.txtMsg.setText(msg);
				
				ad.btCancel.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ad.cancel();
					}
				});
				return ad;
			}
			
			// When buying is allowed, OK records the purchase, redraws the grid to update gems and
			// marks, then closes; otherwise OK is hidden.
			private void setBuyButtonIfNeeded(final ShopItems.ShopItem item, boolean canPorformAction, final VisualPack.ArtDialog dialog)
			{
				if (canPorformAction)
				{
					dialog.btOK.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							AccountDataHandler ah = new AccountDataHandler(ShopFragment.this.getLifecycleActivity());
							ah.shopItemBought(item, false);
							refreshView();
							dialog.cancel();
						}
					});	
				}
				else
				{
					dialog.btOK.setVisibility(View.GONE);
				}
			}

			// Offers docs only for unit-related, revealed items, and hides them for an easter egg
			// the user does not own.
			private void setDetailsButtonIfNeeded(boolean isItemRevealed, final RefreshViewParams rp, final VisualPack.ArtDialog dialog)
			{
				if ((rp.unitTypeToShowDetailedData > 0) && isItemRevealed && !(rp.isUnitEasterEgg && !rp.isUserAlreadyHasIt()))
				{
					dialog.btNeutral.setVisibility(View.VISIBLE);
					dialog.btNeutral.setText(R.string.shop_3rd_button);
					dialog.btNeutral.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							int openUnitDocType = rp.unitTypeToShowDetailedData;
							Unit detailDataBasedOnUnit = UnitSamples.getSample(rp.unitTypeToShowDetailedData);
							// Only a tech that upgrades units and has exactly one upgrader cache
							// item supplies an upgrade definition here; any other unit opens its
							// own docs.
							Unit.UnitUpgradeDef uDef = (detailDataBasedOnUnit.isTechnology && detailDataBasedOnUnit.isTechUnitUpgradeTech() &&
													 detailDataBasedOnUnit.hasExactlyOneUpgraderCacheItem()) ?
									detailDataBasedOnUnit.getUpgradeFirst() : null;
							if ((uDef != null) && (uDef.grantedUnitType != 0)) //a tech upgrading a single unit shows that unit's docs
							{
								openUnitDocType = uDef.grantedUnitType;
							}
							DocHandler.showUnitStatsHTML(ShopFragment.this.getLifecycleActivity(), openUnitDocType, null);
						}
					});	
				}
				
			}

			// Priority: the item's description, then the easter-egg text, then the related unit's
			// descriptive text, then an error text. Two newlines are appended so the purchase
			// status added by onClick starts on its own paragraph.
			private String setMsg(final ShopItems.ShopItem item, final RefreshViewParams rp)
			{
				String message = (!ZTSPacket.isStrEmpty(item.txtDescriptionStringToPrint)) ? item.txtDescriptionStringToPrint : null;
				if (message == null)
				{
					if (rp.isUnitEasterEgg)
					{
						message = Lang.getString(R.string.easter_egg_texting);
					}					
					else if (rp.unitSampleToShowDetailedData != null)
					{
						message = Tools.getTextFromStringID(Unit.getDescriptiveTextFormat(rp.unitSampleToShowDetailedData.unitTypeName), "");	
					}
					else
					{
						message = "Error: invalid description reference";
					}
					
				}
				message += "\n\n";
				return message;
			}

			// Priority: the easter-egg title, then the item's nice name, then the unit's name,
			// then an error text.
			private String setTitle(final ShopItems.ShopItem item, final RefreshViewParams rp)
			{
				String title = (rp.isUnitEasterEgg) ? (Lang.getString(R.string.easter_egg_title)) : 
												(item.txtNiceNameStringToPrint != null) ? item.txtNiceNameStringToPrint : 
																		(rp.unitSampleToShowDetailedData != null) ? rp.unitSampleToShowDetailedData.name() : "Error: invalid name reference";
				return title;
			}
			
			// Categories are checked in the same order as showAsHidden, so a locked slot's title
			// matches its gem placeholder.
			private String setTitleIfNotRevealed(final RefreshViewParams rp)
			{
				String title = (rp.unitTypeToShowIsATech)? Lang.getString(R.string.shop_locked_title_tech) :
								(rp.unitTypeToShowDetailedData > 0) && !(rp.unitTypeToShowIsAStructure) ? Lang.getString(R.string.shop_locked_title_unit) :
								(rp.unitTypeToShowDetailedData > 0) && (rp.unitTypeToShowIsAStructure)  ? Lang.getString(R.string.shop_locked_title_structure) :
									Lang.getString(R.string.shop_locked_title_effect);
				return title;
			}
			
			// Locked items replace the message and title and never allow buying. Easter eggs get
			// no purchase status. Otherwise, owned non-resellable items get a note, unaffordable
			// ones get the cost and shortfall (e.g. cost 50 with 30 gems passes 50 and 20), and
			// only the remaining case enables buying.
			@Override
			public void onClick(View v)
			{
				String title = setTitle(si, rp);
				String msg = setMsg(si, rp);
				boolean canPorformAction = false;
				if (!isItemRevealed)
				{
					msg = Lang.getString(R.string.shop_locked);
					title = setTitleIfNotRevealed(rp);
				}
				else if (!rp.isUnitEasterEgg)
				{
					if (rp.isUserAlreadyHasIt() && !si.reSellable)
					{
						msg += Lang.getString(R.string.shop_already_have_it);
					}
					else if (si.gemCost > userCoins)
					{
						msg += ZTSPacket.repStr(ShopFragment.this.getLifecycleActivity(), R.string.shop_no_money, si.gemCost, si.gemCost - userCoins);
					}
					else
					{
						canPorformAction = true;
						msg += ZTSPacket.repStr(ShopFragment.this.getLifecycleActivity(), R.string.shop_q_buy, si.gemCost);
					}
				}
				final VisualPack.ArtDialog dialog = getDialog(title, msg);
				
				// Easter eggs never set canPorformAction, so OK stays hidden after
				// setBuyButtonIfNeeded as well.
				if (rp.isUnitEasterEgg) dialog.btOK.setVisibility(View.GONE);
				setDetailsButtonIfNeeded(isItemRevealed, rp, dialog);
				setBuyButtonIfNeeded(si, canPorformAction, dialog);
				
				dialog.show();
			}
		});		
	}

	/**
	 * Tech is checked first, so a tech that is also a structure gets the tech gem; items with no
	 * unit get the effect gem. The image is cleared so only the placeholder shows.
	 */
	private void showAsHidden(ImageView iv, RefreshViewParams rp)
	{
		if (rp.unitTypeToShowIsATech)
			iv.setBackgroundResource(R.drawable.gem_big_tech);
		else if ((rp.unitTypeToShowDetailedData > 0) && (rp.unitTypeToShowIsAStructure))
			iv.setBackgroundResource(R.drawable.gem_big_structure);
		else if ((rp.unitTypeToShowDetailedData > 0) && !(rp.unitTypeToShowIsAStructure))
			iv.setBackgroundResource(R.drawable.gem_big_unit);
		else
			iv.setBackgroundResource(R.drawable.gem_big_effect);

		iv.setImageBitmap(null);
	}

	private void showAsRevealed(ImageView iv, Bitmap unitBitmap)
	{
		iv.setBackgroundResource(R.drawable.shop_unit_bg);
		iv.setImageBitmap(unitBitmap);
	}
	
	private void showImage(boolean isShowableNow, ImageView iv, RefreshViewParams rp, Bitmap unitBitmap)
	{
		if (isShowableNow)
		{
			showAsRevealed(iv, unitBitmap);
		}
		else
		{
			showAsHidden(iv, rp);
		}
	}

	/**
	 * Only bitmaps narrower than they are tall are reshaped. Without transparent top rows, the
	 * result is a height-by-height square with the image centred horizontally. Otherwise, the
	 * square is height minus the transparent rows and the image is drawn shifted up to crop them.
	 * For example, 24x40 with 8 transparent rows becomes 32x32, drawn at x=4, y=-8.
	 */
	private Bitmap sizeImageToFit(Bitmap unitBitmap)
	{
		if (unitBitmap.getWidth() < unitBitmap.getHeight())
		{
			int offsetY = ZTSPacket.imgHandle.getTransparentRowCountOnTop(unitBitmap);
			if (offsetY == 0)
			{
				Bitmap sourceBitmap = unitBitmap;
				unitBitmap = Bitmap.createBitmap(sourceBitmap.getHeight(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(unitBitmap);
				canvas.drawBitmap(sourceBitmap, Math.round((unitBitmap.getWidth() - sourceBitmap.getWidth()) / 2), 0, null);
			}
			else
			{
				Bitmap sourceBitmap = unitBitmap;
				int newSize = sourceBitmap.getHeight() - offsetY;
				unitBitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(unitBitmap);
				canvas.drawBitmap(sourceBitmap, Math.round((unitBitmap.getWidth() - sourceBitmap.getWidth()) / 2), -1 * offsetY, null);
			}

		}
		
		return unitBitmap;
	}
	
	/**
	 * Uses the first config title whose pageNr equals mPage; without a match or config, the title
	 * view is hidden.
	 */
	private void updatePageTitle()
	{
		TextView tv = (TextView)rootView.findViewById(R.id.textPageTitle);
		String tit = null;

		if ((LoadShopItems.loadedShopConfigJson != null) && (LoadShopItems.loadedShopConfigJson.shopConfigTitles != null))
		{
			for (LoadShopItems.ShopConfigTitle scf: LoadShopItems.loadedShopConfigJson.shopConfigTitles)
			{
				if ((scf != null) && (this.mPage == scf.pageNr))
				{
					tit = Lang.getString(scf.titleID);
					break;
				}
			}
		}
		
		
		if (tit != null)
		{
			tv.setText(tit);
			tv.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A public no-argument constructor is required so the framework can recreate the fragment.
	 */
	public ShopFragment()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates and stores rootView before wiring the buttons and doing the first refresh, since
	 * refreshView needs it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.shop_fragment, container, false);
		
		Typeface tf = FileManager.typefaceCreate(this.getLifecycleActivity().getAssets(), Defines.FONT_MENU);
		((TextView)rootView.findViewById(R.id.textTitle)).setTypeface(tf);
		((TextView)rootView.findViewById(R.id.textPageTitle)).setTypeface(tf);
		
		Button b = (Button)rootView.findViewById(R.id.btOk);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShopFragment.this.getLifecycleActivity().finish();
			}
		});
		b = (Button)rootView.findViewById(R.id.btClear);
		// Only hidden outside dev debug; the listener is still attached.
		if (!Defines.DEV_DEBUG) b.setVisibility(View.GONE);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AccountDataHandler data = new AccountDataHandler(ShopFragment.this.getLifecycleActivity());
				// Drops all owned items and counts, then saves before the redraw.
				data.getAccountData().ownedShopItemsAndCounts = null;
				data.saveAccountData();
				refreshView();
			}
		});
		b = (Button)rootView.findViewById(R.id.btNext);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPage++;
				// Stepping back when the counter reaches the page count keeps mPage at most count
				// minus one.
				if (getPageCnt() == mPage) mPage--; //stay on the last page
				refreshView();
			}
		});
		b = (Button)rootView.findViewById(R.id.btPrev);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPage--;
				// Mirrors the next button, keeping mPage at zero or above.
				if (mPage < 0) mPage++;
				refreshView();
			}
		});
		
		refreshView();
		
		return rootView;
	}
}
