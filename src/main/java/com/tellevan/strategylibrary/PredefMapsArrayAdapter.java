/*
 * List adapter that turns MapIdentLazy entries into rows showing map name, size and a preview
 * image. Campaign and tutorial maps also show stars and a score, or a "running" line. Preview
 * images come from a ZTSDrawableManager: its action listener chooses a lock icon or the map's
 * intro image, and its show listener puts the result into the row's ImageView. Rows are recycled
 * through a ViewHolder kept as the view's tag. One AccountDataHandler supplies both lock state and
 * scores.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSDrawableManager;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;

import java.util.List;

// we pass the array from the source
public class PredefMapsArrayAdapter extends ArrayAdapter<MapIdentLazy> {
    Context context;
    /**
     * The list given to the constructor; getView indexes it by position.
     */
    List<MapIdentLazy> dataList;
    AccountDataHandler adh;
    ZTSDrawableManager dm;

    public PredefMapsArrayAdapter(Context c, final int textViewResourceId, int itemId, List<MapIdentLazy> objects) {
        super(c, textViewResourceId, itemId, objects);
        context = c;
        dataList = objects;
        adh = new AccountDataHandler(c);
        LocalSaveManager.getLs(context).getGameList();
        dm = new ZTSDrawableManager();
        dm.setOnPerformActionListener(new ZTSDrawableManager.OnPerformActionListener() {
            @Override
            public Drawable onPerformAction(Context context, String fragmentId, Object param1) {
                // param1 is the MapIdent that getView hands to fetchDrawableOnThreadForAnyView.
                MapIdent mapItem = (MapIdent) param1;
                boolean locked = false;
                // Market and custom listings skip the lock check, so they always get the intro
                // image.
                if (!PredefMapsFragment.isMarketMapOrCustomListing()) {
                    locked = adh.getAccountData().getIsLockedMap(mapItem.mapKey, context);
                }
                if (locked) {
                    return context.getResources().getDrawable(android.R.drawable.ic_lock_lock);
                } else {
                    return Maps.getMapIntroImage(context, mapItem);
                }
            }
        });

        dm.setOnShowImageListener(new ZTSDrawableManager.OnShowImageListener() {
            @Override
            public Drawable onShowImage(final Context c, final Drawable d, final View loadedImage, Object param1) {

                // loadedImage is the row's img1 passed in getView.
                ImageView iv = (ImageView) loadedImage;
                iv.setImageDrawable(d);
                return null;
            }
        });

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder viewHolder;
        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            // Inflated without a parent; the holder is stored as the tag so a recycled row can
            // skip the view lookups.
            v = inflater.inflate(R.layout.predef_maps_item, null, false);
            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Set some meta data for drawable manager
        viewHolder.img1.setTag(position);

        MapIdent mapIdent = dataList.get(position).getMapIdent();
        // the map ident may be missing if loading it failed
        if (mapIdent != null) {
            // and load it
            boolean networkImageLoadScheduled = dm.fetchDrawableOnThreadForAnyView(mapIdent.mapKey, viewHolder.img1, position, (Object) mapIdent);
            if (!networkImageLoadScheduled) {
                // clear the image left over in a recycled view
                viewHolder.img1.setImageDrawable(null);
            }

            // Defaults used when the map has no positive score and no saved game: zero stars and
            // an empty third line.
            int starCount = 0;
            String text3 = "";
            if (mapIdent.mapType == Maps.EMapTypes.CAMPAIGN || mapIdent.mapType == Maps.EMapTypes.TUTO) {
                // A non-null global ID means a saved game exists for this map, which is shown as
                // currently running.
                final String globalID = LocalSaveManager.getLs(context).getGlobalIDForMapName(mapIdent.mapKey, false);
                boolean isCurrRunning = false;
                if (globalID != null) {
                    isCurrRunning = true;
                }
                Log.v("PredefMapsArrayAdapter", "Game started?:" + isCurrRunning);
                AccountDataHandler.AccountMapData amd = adh.getAccountData().getMapDataSafe(mapIdent.mapKey);
                Log.v("PredefMapsArrayAdapter", "map:" + mapIdent.mapKey + " amd is null?" + (amd == null));
                if (amd != null) Log.v("PredefMapsArrayAdapter", "map:" + mapIdent.mapKey + " amd turns:" + amd.turns + " amd stars:" + amd.stars + " amd score:" + amd.score);
                // A score is shown only when it is above zero. Example: score 12345 with 20 turns
                // gives the predef_score text with the score formatted by %,d, followed by "(20)".
                if (amd != null && amd.score > 0) {
                    starCount = amd.stars;
                    text3 = ZTSPacket.repStr(context, R.string.predef_score, ZTSPacket.strFormat("%,d", amd.score)) + "(" + amd.turns + ")";
                } else if (isCurrRunning) {
                    text3 = Lang.getString(R.string.predef_curr_running);
                }

                // Made visible again because a recycled row may come from the other branch, where
                // it was set to GONE.
                viewHolder.txt3.setVisibility(View.VISIBLE);
                VisualPack.setStarStates(viewHolder.stars, null, starCount);
            } else {// non local ex market
                // Map types other than campaign and tutorial hide all star slots and the score
                // line.
                for (int i = 0; i < viewHolder.stars.length; i++) viewHolder.stars[i].setVisibility(View.GONE);
                viewHolder.txt3.setVisibility(View.GONE);
            }


            viewHolder.txt1.setText(mapIdent.niceName);
            viewHolder.txt2.setText(mapIdent.sizeColumns + "/" + mapIdent.sizeRows);
            viewHolder.txt3.setText(text3);
        } else {
            // Rows whose map ident failed to load get fixed placeholder texts.
            viewHolder.txt1.setText("Error loading map");
            viewHolder.txt2.setText("Please contact dev.");
            viewHolder.txt3.setText("-");
        }
        return v;
    }


    /**
     * Caches a row's child views, found once per inflated row.
     */
    class ViewHolder {
        View convertView;
        TextView txt1;
        TextView txt2;
        TextView txt3;
        ImageView img1;
        ImageView[] stars;


        public ViewHolder(View v) {
            convertView = v;
            txt1 = (TextView) convertView.findViewById(R.id.text1);
            txt2 = (TextView) convertView.findViewById(R.id.text2);
            txt3 = (TextView) convertView.findViewById(R.id.text3);
            img1 = (ImageView) convertView.findViewById(R.id.image1);

            // Three star slots, s1 to s3, handed to VisualPack.setStarStates.
            stars = new ImageView[3];
            stars[0] = (ImageView) convertView.findViewById(R.id.s1);
            stars[1] = (ImageView) convertView.findViewById(R.id.s2);
            stars[2] = (ImageView) convertView.findViewById(R.id.s3);
        }
    }
}
