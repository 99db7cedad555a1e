/*
 * Binds cosmetic list rows, either unit skins or wallpapers, to views for the cosmetics dialog.
 * getView reuses row views through a ViewHolder and asks the account data whether each item is
 * owned and selected. It hands text and image filling to showUnitDefault, showUnit or
 * showWallpaper, then sets the lock, checkmark and greyed background from ownership. Wallpaper
 * images load off the UI thread in ImageDownloaderTask, which uses the position stored as the
 * image view's tag to drop results meant for a row that has since been recycled.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gui.WallpaperHandler;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class CosmeticsArrayAdapter extends ArrayAdapter<CosmeticsFragment.BuildableListDataContainer>
{
    /**
     * The same list instance given to the superclass, which supplies the item count; getView
     * indexes into it directly by position.
     */
    List<CosmeticsFragment.BuildableListDataContainer> dataList;
    CosmeticsFragment.EListModes listMode;
    AssetManager am;
    /**
     * Queried in getView for the ownership and selection state of every row.
     */
    AccountDataHandler adh;
    
    public static PreparedTextures.ImageCache imageCache;
    /**
     * Row layout resource, passed to the superclass and used again when getView inflates a new
     * row.
     */
    int itemLayout;

    
    public CosmeticsArrayAdapter(int itemLayout, 
								 int textViewResourceId, 
								 CosmeticsFragment.EListModes listMode, 
								 List<CosmeticsFragment.BuildableListDataContainer> list)
	{
		super(ZTSApplication.getContext(), itemLayout, textViewResourceId, list);
		dataList = list;
		this.listMode = listMode;
		am = ZTSApplication.getContext().getAssets();
		adh = new AccountDataHandler();
		this.itemLayout = itemLayout;
	}

    /**
     * Returning false tells the list that items may differ in being enabled, so it asks isEnabled
     * per position, which is left to ArrayAdapter.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
         return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(ZTSApplication.getContext());
        ViewHolder holder = null;
        CosmeticsFragment.BuildableListDataContainer data = dataList.get(position);

        // Recycled rows carry their ViewHolder as the tag, so the id lookups run only once per
        // inflated row.
        if(convertView == null)
        {
            // Inflated without a parent, so layout parameters declared on the row's root element
            // are not applied.
            convertView = inflater.inflate(itemLayout, null, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        // Must be set before showWallpaper creates its task, whose constructor reads this tag as
        // the position to match when the image arrives.
        holder.img1.setTag(position);

		boolean isOwned = false;
		boolean isChecked = false;
		
		if (data.cosmType == CosmCommon.ECosmeticType.UNIT_SKIN)
		{	
			// A cosmeticID of 0 marks the default skin, which counts as owned for every account;
			// its checkmark comes from the account's default-selection state for this unit type.
			if (data.isDefaultUnitSkin())
			{
				// DEFAULT
				isChecked = adh.getAccountData().isCosmeticDefaultSelected(data.cosmType, data.unitType);	
				isOwned = true;
				showUnitDefault(holder, data);
			}
			else
			{
				// Is Unit Skin
				Ui.UiUnit.UnitDefinition ud = CosmUnitHandler.getSkin(data.cosmeticID);
				
				// A null definition means the ID has no skin, and the row is treated as unowned
				// and unchecked, so it gets the lock below.
				if (ud != null)
				{
					// Unit not empty
					isOwned = adh.getAccountData().hasCosmetic(data.cosmType, data.cosmeticID);
					isChecked = adh.getAccountData().isCosmeticSelected(data.cosmType, data.cosmeticID);
					showUnit(holder,
							 data,
							 isOwned,
							 isChecked,
							 ud);
				}
				else
				{
					// Unit empty
					isOwned = false;
					isChecked = false;
				}
			}
			
		}
		else if (data.cosmType == CosmCommon.ECosmeticType.WALLPAPER)
		{
			WallpaperHandler.Wallpaper wallpaper = WallpaperHandler.getWallpaperById(data.cosmeticID);
			isChecked = adh.getAccountData().isCosmeticSelected(CosmCommon.ECosmeticType.WALLPAPER, wallpaper.id);
			
			// Default wallpapers count as owned without any entry in the account data.
			if (wallpaper.isDefault == true)
			{
				isOwned = true;
			}
			else
			{
				isOwned = adh.getAccountData().hasCosmetic(CosmCommon.ECosmeticType.WALLPAPER, wallpaper.id);
			}
			
			showWallpaper(holder,
						  data,
						  isOwned,
						  isChecked,
						  wallpaper);
		}

		// ARGB colour: alpha 0x3f lays a faint grey over unowned rows, while 0 is fully
		// transparent.
		convertView.setBackgroundColor(isOwned == false ? 0x3f666666 : 0);
		// Lock and checkmark are mutually exclusive: unowned rows show only the lock, owned rows
		// only the checkmark.
		holder.imgLock.setVisibility(isOwned == false ? View.VISIBLE : View.GONE);
		
		holder.imgCheck.setVisibility(isOwned == false ? View.GONE : View.VISIBLE);
		if (isOwned)
		{
			// The checkmark drawable switches to its checked form for the selected item.
			holder.imgCheck.setImageDrawable(ZTSApplication.getContext().getResources().getDrawable(isChecked == false ? R.drawable.cosmetics_checkmark : R.drawable.cosmetics_checkmark_checked));
		}
		
		
        return convertView;        
    }

	/**
	 * Fills a purchasable skin row. The second text shows a price only when the skin is neither
	 * selected nor owned; a price of 50 gives "50" followed by the localized gems text. The third
	 * text is the rarity enum name in lower case, for example COMMON becomes "common". The image
	 * is the skin's first red bitmap over a rarity background.
	 */
	public void showUnit(ViewHolder holder, 
						 CosmeticsFragment.BuildableListDataContainer data,
						 boolean isOwned,
						 boolean isChecked,
						  Ui.UiUnit.UnitDefinition uiUnit)
	{
		int price = CosmCommon.getPrice(data.cosmType, data.cosmeticID);
		holder.txt1.setText(uiUnit.getSkinName());
		
		if (isChecked)
		{
			holder.txt2.setText("");
		}
		else
		{
			if (isOwned)
			{
				holder.txt2.setText("");
			}
			else
			{
				holder.txt2.setText(price + Lang.getString(R.string.dialog_cosmetics_gems));
			}
		}
		
		holder.txt3.setText(uiUnit.cosmeticRarity.toString().toLowerCase());
		
		holder.img1.setBackgroundResource(CosmCommon.getRarityBackgroundResource(uiUnit.cosmeticRarity));
		
		Bitmap bm;
		
		bm = uiUnit.getUnitBitmapFirst(Defines.EColors.RED);
		
		holder.img1.setImageBitmap(bm);
	}
	
	/**
	 * Fills the default-skin row from the unit type's sample unit: no price, the localized default
	 * label, a common-rarity background and a red unit bitmap shrunk for that unit type.
	 */
	public void showUnitDefault(ViewHolder holder, 
						 CosmeticsFragment.BuildableListDataContainer data)
	{
		// DEFAULT
		Unit unit = UnitSamples.getSample(data.unitType);
		
		holder.txt1.setText(unit.name());
		holder.txt2.setText("");
		holder.txt3.setText(R.string.dialog_cosmetics_default);
		holder.img1.setBackgroundResource(CosmCommon.getRarityBackgroundResource(CosmCommon.ECosmeticRarity.COMMON));
		Bitmap bm = BitmapHandler.getUiUnitBitmap(unit, Defines.EColors.RED, true, true);
		bm = BitmapHandler.getUiUnitBitmapShrink(data.unitType, bm);
		holder.img1.setImageBitmap(bm);
	}

	/**
	 * Fills a wallpaper row with name, price (same rule as showUnit) and rarity, then starts an
	 * ImageDownloaderTask for the picture.
	 */
	public void showWallpaper(ViewHolder holder, 
						 CosmeticsFragment.BuildableListDataContainer data,
						 boolean isOwned,
						 boolean isChecked,
						 WallpaperHandler.Wallpaper wallpaper)
	{
		int price = CosmCommon.getPrice(data.cosmType, data.cosmeticID);
		holder.txt1.setText(wallpaper.name);
		
		if (isChecked)
		{
			holder.txt2.setText("");
		}
		else
		{
			if (isOwned)
			{
				holder.txt2.setText("");
			}
			else
			{
				holder.txt2.setText(price + Lang.getString(R.string.dialog_cosmetics_gems));
			}
		}
		
		holder.txt3.setText(wallpaper.rarity.toString().toLowerCase());

		// The image itself is loaded in the background
		holder.img1.setBackground(null);
		ImageDownloaderTask task = new ImageDownloaderTask(holder.img1);
		Log.e("Cosmetics", "Starting wallpaper image thread:" + wallpaper.getAbsoluteFileNamePath());
		// Set before the task starts; doInBackground clears it once the bitmap is loaded, whether
		// or not the result is still shown.
		data.setImageDownloadingNow(true);
		task.execute(data);
	}
	
	/**
	 * Caches a row's child views. getView uses img1, imgLock and imgCheck for every row, so each
	 * item layout passed to this adapter needs those ids.
	 */
	class ViewHolder
	{
		ImageView img1;
		TextView txt1;
		TextView txt2;
		TextView txt3;
        View convertView;
		ImageView imgLock;
		ImageView imgCheck;
		
		public ViewHolder(View convertView)
		{
            this.convertView  = convertView; 
			txt1 = (TextView) convertView.findViewById(R.id.text1);
			txt2 = (TextView) convertView.findViewById(R.id.text2);
            txt3 = (TextView) convertView.findViewById(R.id.text3);
			img1 = (ImageView) convertView.findViewById(R.id.image1);
			imgLock = (ImageView) convertView.findViewById(R.id.imgLock);
			imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
        }
	}
	
	/**
	 * Loads one wallpaper bitmap on a background thread and applies it to the row's image view in
	 * onPostExecute on the UI thread.
	 */
	class ImageDownloaderTask extends AsyncTask<CosmeticsFragment.BuildableListDataContainer, Void, Bitmap>
    {

        /**
         * Weak so a pending load does not stop a row view the list has dropped from being garbage
         * collected.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Integer position = 0;

        public ImageDownloaderTask(ImageView imageView) 
		{
            imageViewReference = new WeakReference<ImageView>(imageView);
            // Position the row showed when the load started; relies on getView having set the tag
            // beforehand.
            this.position = (Integer)imageView.getTag();
        }

        @Override
        protected Bitmap doInBackground(CosmeticsFragment.BuildableListDataContainer... dataContainer) 
		{
			Bitmap temp = null;
			
			CosmeticsFragment.BuildableListDataContainer data = dataContainer[0];
			// Looks the wallpaper up again by ID and loads it from its absolute file path through
			// PreparedTextures.
			WallpaperHandler.Wallpaper wallpaper = WallpaperHandler.getWallpaperById(data.cosmeticID);
			String path = wallpaper.getAbsoluteFileNamePath();
			temp = PreparedTextures.getBitmap(ZTSApplication.getContext(), path);
			
			data.setImageDownloadingNow(false);
			return temp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) 
		{
            // A cancelled task's result is not applied; the image is cleared below instead.
            if (isCancelled()) 
			{
                bitmap = null;
            }

            if (imageViewReference != null)
			{
                ImageView imageView = imageViewReference.get();
                if (imageView != null)
				{
                    // Only set the image if the view still shows the same list position
                    Integer tag = (Integer)imageView.getTag();
                    // For example, a load started for position 3 whose view now shows position 10
                    // finds tag 10 and leaves that row alone.
                    if (tag == null ? position == null : tag.equals(position))
					{
						if (bitmap != null)
						{
							imageView.setImageBitmap(bitmap);	
						}
						else
						{
							// A null bitmap, including after cancellation, clears the image
							// instead of keeping whatever the recycled view showed.
							imageView.setImageDrawable(null);
						}
					}
                }
            }
        }
    }
}
