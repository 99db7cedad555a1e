/*
 * Builds the rows of the marketplace map list and loads each map's details on demand. getView
 * reuses row views through a ViewHolder kept in the view tag. A row whose item has a MapIdent is
 * filled by fillViewHolder. An item without one shows a loading placeholder and starts a single
 * server request through Marketplace.getMarketMap. When the request returns a map, the item itself
 * is updated and MarketListFragment.refreshListsWithBroadcast is called with it.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.List;

public class MarketListArrayAdapter extends ArrayAdapter<MarketListFragment.ArrayItem>
{
    Context context;
    List<MarketListFragment.ArrayItem> dataList;
    MarketListFragment marketListFragment;

    public MarketListArrayAdapter(MarketListFragment marketListFragment, int resource, int textViewResourceId, List<MarketListFragment.ArrayItem> dataList)
    {
        super(marketListFragment.getLifecycleActivity(), resource, textViewResourceId, dataList);
        this.marketListFragment = marketListFragment;
        this.dataList = dataList;
        this.context = marketListFragment.getLifecycleActivity();
    }

    /**
     * Holds the row's child views, so findViewById runs once per inflated row rather than on every
     * getView.
     */
    class ViewHolder
    {
        View convertView;
        TextView txt1;
        TextView txt2;
        LinearLayout llBet;
        ImageView img1;
        ImageView imgBadge;
        TextView txtBet;

        public ViewHolder(View convertView)
        {
            this.convertView = convertView;
            txt1 = (TextView) convertView.findViewById(R.id.text1);
            txt2 = (TextView) convertView.findViewById(R.id.text2);

            img1 = (ImageView) convertView.findViewById(R.id.image1);
            imgBadge = (ImageView) convertView.findViewById(R.id.imgBadge);
            txtBet = (TextView) convertView.findViewById(R.id.txtBet);
            llBet = (LinearLayout) convertView.findViewById(R.id.llBet);
        }
    }

    /**
     * Example for the first line: a map named Isle with 20 rows and 30 columns shows as "Isle
     * 20/30". The second line is built as HTML and passed through Html.fromHtml, so the star
     * entity shows as a character.
     */
    private void fillViewHolder(ViewHolder viewHolder, MarketListFragment.ArrayItem arrayItem)
    {
        viewHolder.txt1.setText(arrayItem.mi.niceName + " " + arrayItem.mi.sizeRows + "/" + arrayItem.mi.sizeColumns);

        StringBuilder debugStrBuilder = new StringBuilder();
        if (arrayItem.marketMapListItem.downloads > 0)
        {
            debugStrBuilder.append(arrayItem.marketMapListItem.downloads);
            debugStrBuilder.append("dl  ");
        }
        if (arrayItem.marketMapListItem.stars != null)
        {
            // Rounds the rating to one decimal: 4.26 becomes round(42.6) = 43, then 4.3.
            debugStrBuilder.append(((float)Math.round(arrayItem.marketMapListItem.stars * 10f))/10f);
            debugStrBuilder.append("&#9733;");
            debugStrBuilder.append(" ");
        }
        debugStrBuilder.append(arrayItem.marketMapListItem.ownerUserName);
        viewHolder.txt2.setText(Html.fromHtml(debugStrBuilder.toString()), TextView.BufferType.SPANNABLE);

        viewHolder.img1.setImageDrawable(arrayItem.drawableIntroImage);

        // The price row shows only for a price above 0 and is hidden otherwise.
        if (arrayItem.marketMapListItem.gemPrice > 0)
        {
            viewHolder.llBet.setVisibility(View.VISIBLE);
            viewHolder.txtBet.setText(String.valueOf(arrayItem.marketMapListItem.gemPrice));
        }
        else
        {
            viewHolder.llBet.setVisibility(View.GONE);
        }

        // Tint: translucent red for status FIXABLE, otherwise translucent green when the map key
        // is found in the local map list, otherwise transparent. Every branch sets a colour, which
        // matters because a recycled row would otherwise keep the previous item's tint.
        if (ZTSPacket.cmpString(arrayItem.marketMapListItem.mupStatus, "FIXABLE"))
        {
            viewHolder.convertView.setBackgroundColor(0x3F660000);
        }
        else
        {
            if (Maps.getMapListIDOfMapKey(getContext(), arrayItem.marketMapListItem.mapKey) != null)
            {
                viewHolder.convertView.setBackgroundColor(0x3F006600);
            }
            else
            {
                viewHolder.convertView.setBackgroundColor(0x00000000);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        View      rowView;
        LayoutInflater inflater = LayoutInflater.from(context);

        if(convertView == null)
        {
            rowView = inflater.inflate(R.layout.market_list_item,null,false);

            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        }
        else
        {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // The position tag is set on every call, so a recycled row carries its current position.
        viewHolder.img1.setTag(position);
        MarketListFragment.ArrayItem arrayItem = dataList.get(position);

        if (arrayItem.mi != null)
        {
            fillViewHolder(viewHolder, arrayItem);
        }
        else
        {
            // The placeholder resets every field that a recycled row may still show from an
            // earlier item.
            viewHolder.img1.setImageResource(android.R.drawable.ic_popup_sync);
            viewHolder.txt1.setText(R.string.network_list_loading_item);
            viewHolder.txt2.setText("...");
            viewHolder.txtBet.setText("");
            viewHolder.llBet.setVisibility(View.GONE);
            viewHolder.convertView.setBackgroundColor(0x00000000);

            // The flag stops repeated getView calls for the same item from starting a second
            // request while one is in flight. The callback clears it even when no map came back,
            // so a later getView retries.
            if (arrayItem.isThreadRunningForIt == false)
            {
                arrayItem.isThreadRunningForIt = true;

                // Picks the server ID by mode: own mode wins, then revise mode, then public mode,
                // else 0. For example, in revise mode with own mode off, reviseMupId is used
                // whether or not public mode is on.
                final int publicMupId = MarketListFragment.isModePublic() ? arrayItem.marketMapListItem.publicMupId : 0;
                int mupId = MarketListFragment.isModeRevise() ? arrayItem.marketMapListItem.reviseMupId : publicMupId;
                mupId = MarketListFragment.isModeOwn() ? arrayItem.marketMapListItem.getMupID() : mupId;
                Marketplace.getMarketMap(mupId, marketListFragment.getLifecycleActivity(), new Marketplace.OnMapLoadFromServerFinishedListener()
                {
                    @Override
                    public void OnMapLoadFromServerFinished(MapIdent mi, ZTSHttp.ResponsePack responsePack)
                    {
                        // The response goes to the item it was requested for, wherever it is now.
                        MarketListFragment.ArrayItem arrayItemUpdate = arrayItem;
                        // When the load fails, mi is null and the item keeps showing the
                        // placeholder.
                        if (mi != null)
                        {
                            arrayItemUpdate.mi = mi;
                            arrayItemUpdate.drawableIntroImage = Maps.getMapIntroImage(marketListFragment.getLifecycleActivity(), arrayItemUpdate.mi, true);
                            MarketListFragment.refreshListsWithBroadcast(context, mi);
                        }
                        arrayItemUpdate.isThreadRunningForIt = false;
                    }
                });
            }
        }
        return rowView;
    }
}
