/*
 * Static helpers for the invite flow: building the referral ID, collecting an invite prize from
 * the server, and composing the invite email. netInviteCollect asks the server to collect. On OK
 * it grants the prize locally through Gifts.collectAndReturnMsg and broadcasts a refresh, so open
 * invite lists fetch the new statuses. A failure always shows a dialog.
 */
package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.library.zts.Prefs;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

public class InvitesManager
{
    public static String getUserReferralID()
    {
        // With no logged-in player the ID is the placeholder "?".
        String userID = AccountDataHandler.getLoggedPlayerGlobalID();
        if ( userID==null )
        {
            return "?";
        }

        // Encodes the ID's bytes in the platform default charset. The DEFAULT flag adds line
        // breaks to the output, including a trailing newline.
        return  Base64.encodeToString(userID.getBytes(), Base64.DEFAULT);
    }

    public static void netInviteCollect( final Activity activity, final boolean needconfirmMsg, final Invite invite )
    {
        String userID = AccountDataHandler.getLoggedPlayerGlobalID();

        new ZTSHttp.httpGet(Defines.URL_USER_INVITES_COLLECT + "?project=" + Defines.APP_PREFIX + "&user=" + userID + "&ui=" + invite.inviteID, new ZTSHttp.OnHttpFinishedListener()
        {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack responsePack)
            {
                if ( Tools.handleNetTechnicalError(activity,responsePack) )
                {
                    return;
                }


                // Kept only when the result is neither OK nor INVALID_PARAM.
                String msg = "Invite handling : unknown error code:" + responsePack.result;

                boolean eveMsgReceivedOK = ZTSPacket.cmpString(responsePack.result,"OK");

                if ( eveMsgReceivedOK )
                {
                    // The prize is granted locally with FRIEND as the gem source, and the message
                    // becomes the text that Gifts returns.
                    msg =Gifts.collectAndReturnMsg(msg, invite.prizeType, invite.prizeCount, GemIncome.EGemSources.FRIEND, true );
                }
                else if ( ZTSPacket.cmpString(responsePack.result,"INVALID_PARAM") )
                {
                    // For INVALID_PARAM the server's own text is shown.
                    msg = responsePack.resultData;
                }

                // Failures always show a dialog; a success shows one only when the caller asked
                // for confirmation.
                if ( needconfirmMsg || !eveMsgReceivedOK )
                {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(msg);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.setCancelable(false);
                    dialog.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }

                if ( eveMsgReceivedOK )
                {
                    // Only on success, so the list reloads to show the updated slot status.
                    InviteListFragment.refreshListsWithBroadcast(activity, "");
                }
            }
        }
        ).execute("");
    }


    public static void sendInviteEmail(Activity activity)
    {
        // Inviting needs an account; without one an error dialog is shown instead.
        if ( AccountDataHandler.hasAccount() )
        {
            String refID = InvitesManager.getUserReferralID();
            // The AOS build adds the iOS link to the message body.
            if ( ZTSPacket.cmpString(Defines.APP_PREFIX,"AOS") )
            {
                ZTSPacket.sendAnyEmail(activity, null, "Let’s play " + Lang.getString(R.string.app_name),
                        "The best turn based strategy on Android: " + Defines.URL_INVITE_LINK + "\n\n And on iOS: "
                                + Defines.URL_INVITE_LINK_IOS
                                + "\n\n Please use this code as referral ID: " + refID );
            }
            else
            {
                ZTSPacket.sendAnyEmail(activity, null, "Let’s play " + Lang.getString(R.string.app_name),
                        "The best turn based strategy on Android: " + Defines.URL_INVITE_LINK
                                + "\n\n Please use this code as referral ID: " + refID );
            }

            // Stores the time the invite email was sent under this preference key.
            Prefs.set("TS_INVITE_SENT",System.currentTimeMillis());
        }
        else
        {
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(R.string.invite_err_not_logged );
            dialog.btCancel.setVisibility(View.GONE);
            dialog.setCancelable(false);
            dialog.btOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.cancel();
                }
            });
            dialog.show();

        }
    }
}
