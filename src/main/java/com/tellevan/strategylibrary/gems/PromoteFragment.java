/*
 * Builds a promotion screen whose buttons open web pages, start the PromoteFacebook activity,
 * draft an email to the developer, or claim gem gifts from a server. A gift claim starts in the
 * btDonateGift handler, which checks the connection and login and then runs a netGifts task. The
 * task sends an HTTP GET in the background, parses the JSON reply into ResultingGifts and maps it
 * to a NetGiftsResult. Its onPostExecute then credits any gems to the stored account data and
 * reports the outcome in an ArtDialog. onCreateView wires every button and finally gives all ten
 * of them the menu typeface.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class PromoteFragment extends Fragment {
	/**
	 * Wraps getActivity(), so it returns null once the fragment is detached; onPostExecute checks
	 * for that before building its dialog.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    /**
     * Constant names are matched against the server's "success" string, so renaming a constant
     * changes which replies are recognised.
     */
    enum ENetGiftsResult {
        OK_GOT, OK_CLEARED, BAD_USER, NO_NET_CONNECTION
    }

    /**
     * Scans the constants in order and returns the first one whose name ZTSPacket.cmpString
     * matches. If none matches it returns null, and onPostExecute then treats the reply as
     * BAD_USER. For example, "OK_GOT" gives OK_GOT, while an unknown word gives null.
     */
    public ENetGiftsResult getENetGiftsResultFromString(String strname) {
        for (ENetGiftsResult value : ENetGiftsResult.values()) {
            Log.v("ENUMING", "enumval?:" + value.name() + " ? " + strname);
            if (ZTSPacket.cmpString(value.name(), strname)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Carries the outcome from the background thread to onPostExecute; gems stays 0 unless a
     * numeric value was parsed.
     */
    class NetGiftsResult {
        ENetGiftsResult result;
        String data;
        int gems;
    }

    /**
     * Runs once per gift request, with the player's global ID as its single parameter. The
     * activity is captured at construction, so the gem credit in onPostExecute uses it even if the
     * fragment has detached in the meantime.
     */
    class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
        private Exception exception;
        private PromoteFragment donateFragment;
        private androidx.fragment.app.FragmentActivity activity;

        public netGifts(PromoteFragment promoteFragment) {
            donateFragment = promoteFragment;
            activity = promoteFragment.getLifecycleActivity();
        }


        // Fetches the pending gifts of the given user from the server and clears them there
        @Override
        protected NetGiftsResult doInBackground(String... uid) {
            NetGiftsResult netGiftsResult = new NetGiftsResult();
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            // Only uid[0] is read, so the caller must pass at least one ID; the task, uid and
            // project values go in as query parameters.
            String addr = Defines.URL_ACCOUNT_GIFT_RECEIVE + "?task=GET_AND_CLEAR&uid=" + uid[0]+"&project="+Defines.APP_PREFIX;
            try {
                URL url = new URL(addr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                // The same limit applies to connecting and to reading, and an expired limit raises
                // SocketTimeoutException, which is reported as NO_NET_CONNECTION.
                int timeoutMs = Defines.MAX_TIMEOUT_MS_ON_NET_CALLS;
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.connect();

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder buf = new StringBuilder();
                String line = "";
                // readLine drops line terminators, so a multi-line JSON reply is joined into one
                // string without separators, which the parser accepts.
                while ((line = reader.readLine()) != null) {
                    buf.append(line);
                }
                String sret = buf.toString();
                Log.v("GETGIFT", "return:" + sret);
                Gson gson = new Gson();
                ResultingGifts result = gson.fromJson(sret, ResultingGifts.class);
                // Gson yields null for an empty body, and throwing IOException here sends that
                // case to the network-failure branch below.
                if (result == null) throw new IOException("empty response");
                Log.v("GETGIFT", "return s:" + result.success);
                Log.v("GETGIFT", "return g:" + result.gems);
                netGiftsResult.result = getENetGiftsResultFromString(result.success);
                netGiftsResult.gems = 0;
                if (result.gems != null) {
                    try {
                        // A non-numeric value such as "abc" is ignored and leaves gems at 0, while
                        // "5" gives 5.
                        netGiftsResult.gems = Integer.valueOf(result.gems);
                    } catch (Exception e) {
                    }
                }
                netGiftsResult.data = result.data;
            } catch (JsonParseException e) {
                netGiftsResult.result = ENetGiftsResult.NO_NET_CONNECTION;
            } catch (SocketTimeoutException e) {
                netGiftsResult.result = ENetGiftsResult.NO_NET_CONNECTION;
            } catch (IOException e) {
                netGiftsResult.result = ENetGiftsResult.NO_NET_CONNECTION;
            } finally {
                // The reader and the connection are released separately, so a failed close still
                // lets disconnect run; errors in both are ignored.
                try {
                    if (reader != null) reader.close();
                } catch (IOException ioException) {
                }
                try {
                    if (conn != null) conn.disconnect();
                } catch (Exception ex) {
                }
            }

            return netGiftsResult;
        }

        protected void onPostExecute(NetGiftsResult result) {
            String msg = "";
            // A reply whose success string matched no constant ends up here, and BAD_USER leaves
            // the message empty.
            if (result.result == null) result.result = ENetGiftsResult.BAD_USER;
            switch (result.result) {
                case BAD_USER:
                    break;
                case NO_NET_CONNECTION:
                    msg = Lang.getString(R.string.account_fail_net);
                    break;
                // Both OK results are handled alike. With gems 5, the message is formatted with 5,
                // the account gains 5 gems tagged DEVGIFT, and the account data is saved at once.
                case OK_CLEARED:
                case OK_GOT:
                    if (result.gems > 0) {
                        msg = ZTSPacket.repStr(activity, R.string.donate_gift_got_n_cleared, result.gems);
                        AccountDataHandler handler = new AccountDataHandler(activity);
                        handler.getAccountData().gemAdd(result.gems, GemIncome.EGemSources.DEVGIFT);
                        handler.saveAccountData();
                    } else {
                        msg = Lang.getString(R.string.donate_gift_got_n_cleared_no_gem);
                    }
                    break;
            }
            // This check comes after the account update, so a detached fragment still receives the
            // gems but shows no dialog.
            if (getLifecycleActivity() == null) return;
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(msg);
            dialog.btCancel.setVisibility(View.GONE);
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }

        /**
         * Gson fills these fields by name from the JSON keys success, gems and data. They are all
         * strings, so gems is parsed by hand above.
         */
        class ResultingGifts {
            String success;
            String gems;
            String data;

            ResultingGifts() {
            }
        }
    }

    /**
     * Builds an information dialog with only an OK button, used when the email action finds no
     * logged-in player.
     */
    public void msgNotLogged() {
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
        dialog.txtTitle.setText(R.string.ZTS_Information);
        dialog.txtMsg.setText(R.string.account_logged_none);
        dialog.btCancel.setVisibility(View.GONE);
        dialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int ttf = R.layout.promote;
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View v = inflater.inflate(ttf, container, false);

        Button btMarket = (Button) v.findViewById(R.id.btMarket);
        btMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(getLifecycleActivity(), "http://www.google.com");
            }
        });

        TextView txt = (TextView) v.findViewById(R.id.txPromote_txt1);
        // Both reward amounts from Defines are substituted into the text, and the Facebook amount
        // also appears on the btFb label.
        txt.setText(ZTSPacket.repStr(getLifecycleActivity(), R.string.promote_txt1_1027, Defines.GEM_REWARD_PROMORE_ON_WEB, Defines.GEM_REWARD_FACEBOOK_SHARE));

        final Button btFb = (Button) v.findViewById(R.id.btFb);
        btFb.setText(ZTSPacket.repStr(getLifecycleActivity(), R.string.promote_fb_1027, Defines.GEM_REWARD_FACEBOOK_SHARE));
        btFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getLifecycleActivity(), PromoteFacebook.class);
                // CLEAR_TOP removes any activities above an existing PromoteFacebook instance in
                // the task rather than stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        Button btFrm1 = (Button) v.findViewById(R.id.btForum1);
        btFrm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_PROMO_FORUM1_LINK);
            }
        });
        Button btFrm2 = (Button) v.findViewById(R.id.btForum2);
        btFrm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_PROMO_FORUM2_LINK);
            }
        });
        Button btFrm3 = (Button) v.findViewById(R.id.btForum3);
        btFrm3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_PROMO_FORUM3_LINK);
            }
        });
        Button btFrm4 = (Button) v.findViewById(R.id.btForum4);
        btFrm4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_PROMO_FORUM4_LINK);
            }
        });
        Button btFrm5 = (Button) v.findViewById(R.id.btForum5);
        btFrm5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_PROMO_FORUM5_LINK);
            }
        });
        Button btFrm6 = (Button) v.findViewById(R.id.btForum6);
        btFrm6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_PROMO_FORUM6_LINK);
            }
        });

        Button btDonateEmail = (Button) v.findViewById(R.id.btDonateEmail);
        btDonateEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the global ID decides whether the player counts as logged in. If the name
                // is null, string concatenation writes "null" into the subject.
                final String logged_name = AccountFragment.getLoggedPlayerName(getLifecycleActivity());
                final String logged_gid = AccountFragment.getLoggedPlayerGlobalID(getLifecycleActivity());

                if (logged_gid != null) {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(R.string.promote_be_dev_notif_email);
                    // The Cancel button is not hidden here, unlike the other dialogs; only OK goes
                    // on to draft the email.
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {


                            // The version name is read at click time for the subject, falling back
                            // to "?" if the package lookup fails.
                            final PackageManager pm = getLifecycleActivity().getPackageManager();
                            String ver;
                            try {
                                ver = pm.getPackageInfo(getLifecycleActivity().getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                ver = "?";
                                e.printStackTrace();
                            }

                            // For a player "Bob" with ID "42" on version "1.2", the subject
                            // becomes the prefix followed by " PROMOTION! from  Bob(42) ver:1.2".
                            String subj = Defines.APP_PREFIX + " PROMOTION! from  " + logged_name + "(" + logged_gid + ")" + " ver:" + ver;
                            String msg = "Hello developer! \n\nI have promoted your app:\n\n<Please write here the link to the post>\n\nplease send me the gift for it\n\nThanks!\n";
                            // The email goes to the single address Defines.EMAIL_ZTS, and the
                            // dialog closes right after the send call returns.
                            ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, subj, msg);

                            dialog.cancel();
                        }
                    });

                    dialog.show();

                } else {
                    msgNotLogged();
                }
            }
        });

        Button btDonateGift = (Button) v.findViewById(R.id.btDonateGift);
        btDonateGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int err = 0;
                String uid = AccountFragment.getLoggedPlayerGlobalID(getLifecycleActivity());
                // The connection is checked before login, so an offline player sees the network
                // message even when not logged in.
                if (ZTSPacket.isInternetConnected(getLifecycleActivity(), false) == false)
                    err = R.string.account_fail_net_precheck_error;
                else if (uid == null) {
                    err = R.string.account_logged_none;
                }

                // err holds a string resource ID, and 0 means no precondition failed.
                if (err != 0) {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(err);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else {
                    // A new task is created for each click because an AsyncTask instance can only
                    // be executed once.
                    netGifts ng = new netGifts(PromoteFragment.this);
                    ng.execute(uid);
                }
            }
        });


        // Every button wired above is listed here, so a button added to the layout must also be
        // added to this array to get the font.
        Button[] buts = {btDonateEmail, btDonateGift, btFb, btMarket,

                btFrm1, btFrm2, btFrm3, btFrm4, btFrm5, btFrm6};
        // The typeface is loaded once and shared by all ten buttons.
        Typeface tf1 = FileManager.typefaceCreate(getLifecycleActivity().getAssets(), Defines.FONT_MENU);

        for (Button b : buts)
            b.setTypeface(tf1);

        return v;
    }
}
