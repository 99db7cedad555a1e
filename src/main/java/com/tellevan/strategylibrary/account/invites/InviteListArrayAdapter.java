/*
 * Binds each row of the invite list from an invite's prize and status. The prize type and count
 * choose the icon and the label. The status chooses the action button and the row styling. getView
 * reuses rows through a ViewHolder kept as the row's tag, so every call first resets the enabled
 * state and background, then applies the status-specific changes. A Collect click goes to
 * InvitesManager.netInviteCollect. For shop-item prizes it first checks how many random shop items
 * are available, and if too few it shows a warning dialog whose OK still collects. An Invite click
 * goes to InvitesManager.sendInviteEmail.
 */
package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.core.Lang;

import java.util.List;

public class InviteListArrayAdapter extends ArrayAdapter<InviteListFragment.ArrayItem>
{

    /**
     * This is the same list object handed to the superclass, so a position indexes both in the
     * same way.
     */
    List<InviteListFragment.ArrayItem> dataList;
    /**
     * Host activity for the dialogs and network calls started from button clicks; the adapter
     * itself is built on the application context.
     */
    Activity activity;

    public InviteListArrayAdapter(int resource, int textViewResourceId, List<InviteListFragment.ArrayItem> objects, Activity _activity )
    {
        // Uses the application context rather than the activity, so any UI that needs an activity
        // goes through the activity field instead.
        super(ZTSApplication.getContext(), resource, textViewResourceId, objects);
        dataList=objects;
        activity = _activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater vi = LayoutInflater.from(ZTSApplication.getContext());
        ViewHolder vh = null;

        if (convertView == null)
        {
            // Inflated without a parent, so a new ViewHolder is created once per inflated row and
            // cached as its tag for later reuse.
            convertView = vi.inflate(R.layout.invites_list_item, null, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder)convertView.getTag();
        }

        vh.imgItem.setTag(position);
        final InviteListFragment.ArrayItem item = dataList.get(position);

        {
            // The drawable is chosen for every prize type, even the fallback branch that hides the
            // image.
            int drawableID = Gifts.getProperDrawable(item.invite.prizeType, item.invite.prizeCount);
            vh.imgItem.setImageResource(drawableID);

            // Order matters: wallpaper and skin are tested before the general cosmetic check, so a
            // type matching both gets the more specific label. Example: GEM with prizeCount 3
            // shows "3 " followed by the gems string.
            if ( item.invite.prizeType == Gifts.EPrizeType.GEM )
            {
                vh.imgItem.setVisibility(View.VISIBLE);
                vh.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_gems) );
            }
            else if ( item.invite.prizeType == Gifts.EPrizeType.RND_SHOP_UNLOCK )
            {
                vh.imgItem.setVisibility(View.VISIBLE);
                vh.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_upgr) );
            }
            else if ( item.invite.prizeType == Gifts.EPrizeType.RND_CONSUMABLE )
            {
                vh.imgItem.setVisibility(View.VISIBLE);
                vh.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cons_upgr) );
            }
            else if ( Gifts.isItemCosmeticWallpaper(item.invite.prizeType))
            {
                vh.imgItem.setVisibility(View.VISIBLE);
                vh.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cosm_wallpaper) );
            } else if ( Gifts.isItemCosmeticSkin(item.invite.prizeType))
            {
                vh.imgItem.setVisibility(View.VISIBLE);
                vh.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cosm_skin) );
            } else if ( Gifts.isItemCosmetic(item.invite.prizeType))
            {
                vh.imgItem.setVisibility(View.VISIBLE);
                vh.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cosm) );
            }
            else
            {
                // Unrecognised types hide the image and clear the text, so a recycled row does not
                // keep the previous prize.
                vh.imgItem.setVisibility(View.GONE);
                vh.txMain.setText("");
            }
        }

        // Rows are recycled, so anything a COLLECTED row disabled or tinted must be restored here
        // before this row's status is applied.
        vh.btAction.setEnabled(true);
        vh.txSeq.setEnabled(true);
        vh.txName.setEnabled(true);
        vh.convertView.setBackgroundColor(Color.TRANSPARENT);

        // Non-empty slots show the invited player's name. TO_COLLECT adds an active Collect
        // button, and COLLECTED adds a disabled Done button.
        if ( item.invite.status!= Invite.EInviteStatus.EMPTY )
        {
            vh.txName.setVisibility(View.VISIBLE);
            vh.txName.setText( item.invite.invitedPlayerName );
            if ( item.invite.status == Invite.EInviteStatus.TO_COLLECT )
            {
                vh.btAction.setVisibility(View.VISIBLE);
                vh.btAction.setText( R.string.inviterow_collect );
                vh.btAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Cleared only when a shop prize cannot be fully granted; the collect then
                        // happens from the dialog instead of directly.
                        boolean invitesContinue = true;

                        //need to check if player has space before collect
                        if ( item.invite.isShopItem() )
                        {
                            AccountDataHandler adh = new AccountDataHandler();
                            // The list holds the shop items that could be granted. Example: with
                            // prizeCount 2 and only one item returned, 1 < 2, so the warning
                            // dialog appears.
                            List<?> avItems = Gifts.getRandomShopItem(adh,item.invite.prizeType, item.invite.prizeCount );
                            if ( avItems.size() < item.invite.prizeCount )
                            {
                                invitesContinue = false;

                                VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                                dialog.txtTitle.setText(R.string.ZTS_Information);
                                dialog.txtMsg.setText(R.string.invite_do_not_collect);
                                // Not cancelable, so the only way out is OK, which still sends the
                                // collect request.
                                dialog.setCancelable(false);
                                dialog.btOK.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        InvitesManager.netInviteCollect(activity,true,item.invite);
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            }
                        }

                        if ( invitesContinue )
                        {
                            // The true flag asks netInviteCollect to show its result dialog even
                            // on success.
                            InvitesManager.netInviteCollect(activity,true,item.invite);
                        }
                    }
                });
            }

            if ( item.invite.status == Invite.EInviteStatus.COLLECTED )
            {
                vh.btAction.setVisibility(View.VISIBLE);
                vh.btAction.setText( R.string.inviterow_done );
                vh.btAction.setEnabled(false);
                vh.txSeq.setEnabled(false);
                vh.txName.setEnabled(false);
                // A translucent green tint (ARGB with alpha 0x3F) marks the slot as already
                // collected, alongside the disabled texts and button.
                vh.convertView.setBackgroundColor(0x3F006600);
            }
        }
        else
        {
            // Empty slot: no name. Only the item the fragment flagged with showInviteButton gets
            // an Invite button.
            vh.txName.setVisibility(View.GONE);
            if ( item.showInviteButton )
            {
                vh.btAction.setVisibility(View.VISIBLE);
                vh.btAction.setText( R.string.inviterow_invite );
                vh.btAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        InvitesManager.sendInviteEmail(activity);
                    }
                });
            }
            else
            {
                // INVISIBLE rather than GONE keeps the button's space, so the other empty rows
                // stay aligned with the first.
                vh.btAction.setVisibility(View.INVISIBLE);
            }
        }

        // Shows the slot order, for example orderSeq 4 becomes "#4".
        vh.txSeq.setText("#" + String.valueOf(item.invite.orderSeq)  );

        return convertView;
    }

    /**
     * Caches the row's child views, so findViewById runs only when a row is first inflated.
     */
    class ViewHolder
    {
        View convertView;
        TextView txSeq;
        TextView txMain;
        TextView txName;
        Button btAction;
        ImageView imgItem;
        LinearLayout llBet;

        public ViewHolder(View convertView)
        {
            this.convertView = convertView;
            this.txSeq = (TextView) convertView.findViewById(R.id.txSeq);
            this.txMain = (TextView) convertView.findViewById(R.id.txMain);
            this.txName = (TextView) convertView.findViewById(R.id.txName);
            this.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);
            this.btAction = (Button) convertView.findViewById(R.id.btAction);
        }
    }
}
