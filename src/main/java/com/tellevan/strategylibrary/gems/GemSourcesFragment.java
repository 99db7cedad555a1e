/*
 * Builds the screen listing the ways a player can earn gems, and wires each button in the inflated
 * layout to its action. onCreateView calls one addButton method per button, and each method finds
 * the view, attaches a click handler and returns the button so a shared menu typeface can be
 * applied to all of them. Some handlers credit gems directly: the AppLovin rewarded video adds one
 * gem per verified reward, and the netGifts task fetches server-side gifts and adds the returned
 * count. Both go through AccountDataHandler and then save. onResume refreshes the market and
 * my-apps checkmarks from account state, using the image views captured while the buttons were
 * wired.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.gift.GiftPromoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every callback in this fragment reaches the host through getLifecycleActivity, so the fragment
 * must be attached when a click, timer tick or ad callback runs.
 */
public class GemSourcesFragment extends Fragment {
	/**
	 * Returns getActivity(), which is null before the fragment is attached and after it is
	 * detached.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    /**
     * Each constant's name doubles as the status string the gift server returns, because
     * getENetGiftsResultFromString matches on value.name().
     */
    enum ENetGiftsResult
    {
        OK_GOT,
        OK_CLEARED,
        BAD_USER,
        NO_NET_CONNECTION,
    };
    /**
     * Plain result holder passed from the background gift request to onPostExecute; gems defaults
     * to 0 and data to null when the reply lacks them.
     */
    class NetGiftsResult
    {
        ENetGiftsResult result;
        int gems;
        String data;
    }
    /**
     * Fetches and clears pending gifts for one user id given as the single execute argument, then
     * shows the outcome in a dialog on the UI thread.
     */
    class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
        private Exception exception;
        private GemSourcesFragment donateFragment;
        @SuppressWarnings("WeakerAccess")
        public netGifts(GemSourcesFragment aDonateFragment)
        {
            donateFragment = aDonateFragment;
        }
        protected NetGiftsResult doInBackground(String... urls) {
            // Only the first vararg is read; it is put into the query string as is.
            String uid=urls[0];

            NetGiftsResult res=new NetGiftsResult();
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try
            {
                // GET_AND_CLEAR asks the server to return the pending gifts and clear them in the
                // same call, so a second request normally comes back with no gems to add.
                URL url = new URL(Defines.URL_ACCOUNT_GIFT_RECEIVE + "?task=GET_AND_CLEAR&uid="+uid+"&project="+Defines.APP_PREFIX);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                // The connect and read limits both use the same constant, so a stalled connection
                // or a stalled reply ends in SocketTimeoutException.
                urlConnection.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
                urlConnection.setReadTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
                urlConnection.connect();


                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String returnBuffer="";
                // Lines are joined without separators, which does no harm to a JSON body but drops
                // any newlines inside string values.
                for (String line; (line = reader.readLine()) != null;) {
                    returnBuffer = returnBuffer + line;
                }

                Log.v("GETGIFT", "return:"+returnBuffer);

                // Gson returns null for an empty body, which is treated the same as a network
                // failure below.
                ResultingGifts readBuffer = new Gson().fromJson(returnBuffer, ResultingGifts.class);
                if (readBuffer == null)
                {
                    res.result=ENetGiftsResult.NO_NET_CONNECTION;
                    return res;
                }

                Log.v("GETGIFT", "return s:"+readBuffer.success);
                Log.v("GETGIFT", "return g:"+readBuffer.gems);

                // A success string that matches no enum name yields null, which onPostExecute
                // later maps to NO_NET_CONNECTION.
                res.result= getENetGiftsResultFromString(readBuffer.success);
                res.gems=0;
                // The count arrives as a string: "3" becomes 3, while a missing or unparsable
                // value such as "abc" leaves gems at 0, which reports the no-gem message.
                if (readBuffer.gems!=null)
                {
                    try
                    {
                        res.gems = Integer.valueOf(readBuffer.gems);
                    }
                    catch (Exception ignored)
                    {

                    }
                }
                res.data=readBuffer.data;


                return res;
            }
            catch (SocketTimeoutException ignore)
            {
                res.result=ENetGiftsResult.NO_NET_CONNECTION;
                return res;
            }
            catch (IOException ignored)
            {
                res.result=ENetGiftsResult.NO_NET_CONNECTION;
                return res;
            }
            catch (JsonParseException ignored)
            {
                res.result=ENetGiftsResult.NO_NET_CONNECTION;
                return res;
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Runs on the UI thread, so the account change and the dialog can touch the activity
         * directly.
         */
        protected void onPostExecute(NetGiftsResult result) {
            String msg="";
            // Covers the null that getENetGiftsResultFromString returns for an unknown status, so
            // the switch below never sees null.
            if (result.result == null)
            {
                result.result = ENetGiftsResult.NO_NET_CONNECTION;
            }
            switch (result.result)
            {
                case NO_NET_CONNECTION:
                    msg=Lang.getString(R.string.account_fail_net);
                    break;
                case BAD_USER:
                    msg=Lang.getString(R.string.account_logged_none);
                    break;
                case OK_GOT:
                case OK_CLEARED:
                    // Gems are credited only when the count is positive; both OK statuses share
                    // this branch, and the account is saved right after the add so the gift
                    // persists.
                    if (result.gems>0)
                    {
                        msg=ZTSPacket.repStr(getLifecycleActivity(), R.string.donate_gift_got_n_cleared, result.gems);
                        AccountDataHandler accD = new AccountDataHandler(getLifecycleActivity());
                        accD.getAccountData().gemAdd(result.gems, GemIncome.EGemSources.DEVGIFT);
                        accD.saveAccountData();
                    }
                    else
                    {
                        msg=Lang.getString(R.string.donate_gift_got_n_cleared_no_gem);
                    }
                    break;
            }
            // A single-button information dialog; the cancel button is hidden and OK just closes
            // it.
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(msg);
            dialog.btCancel.setVisibility(View.GONE);
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            dialog.show();


        }

        /**
         * Gson target for the server reply; all fields are strings, and gems is parsed separately
         * in doInBackground.
         */
        class ResultingGifts
        {
            String success;
            String gems;
            String data;
        }


    }



    /**
     * Captured in addButtonMyApps and addButtonMarket during onCreateView, and read later in
     * onResume to show the reward checkmarks.
     */
    ImageView checkBoxApps;
    ImageView checkBoxMarket;

    /**
     * Walks the enum in declaration order and returns the first constant whose name matches; it
     * returns null when none does, for example when the string is null or unknown.
     */
    public ENetGiftsResult getENetGiftsResultFromString(String paStr)
    {
        for (ENetGiftsResult value : ENetGiftsResult.values()) {
            Log.v("ENUMING", "enumval?:"+value.name()+" ? "+paStr);
            if (ZTSPacket.cmpString(value.name(), paStr))
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Shows the not-logged-in notice in the same one-button dialog style as the other notices
     * here.
     */
    public void msgNotLogged()
    {
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
        dialog.txtTitle.setText(R.string.ZTS_Information);
        dialog.txtMsg.setText(R.string.account_logged_none);
        dialog.btCancel.setVisibility(View.GONE);
        dialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    public Button addButtonDonate(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btDonate);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // CLEAR_TOP reuses an existing Donate activity in the task instead of stacking a
                // second one.
                Intent intention=new Intent(getLifecycleActivity(), Donate.class);
                intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intention);
            }
        });

        return res;
    }
    public Button addButtonDonateGP(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btDonateGP);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {

                // The donate link opens only after the user confirms with OK; the dialog closes in
                // the same click.
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                dialog.txtTitle.setText(R.string.gemsources_entrance_bt_donateGP);
                dialog.txtMsg.setText(R.string.gemsources_entrance_bt_donateGP_txt);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_DONATE_GP_LINK);
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        return res;
    }

    public Button addButtonDonateInApp(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btDonateGPInApp);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                GemSourcesInApp dialog=new GemSourcesInApp();
                // Retaining the instance keeps the in-app purchase dialog across configuration
                // changes.
                dialog.setRetainInstance(true);
                dialog.show(getLifecycleActivity().getFragmentManager(), "tag");
            }
        });

        return res;
    }
    public Button addButtonInvite(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btInvites);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                InviteListActivity.startInviteListActivity(getLifecycleActivity());
            }
        });

        return res;
    }
    public Button addButtonPromote(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btPromote);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView)
            {
                Intent intention=new Intent(getLifecycleActivity(), Promote.class);
                intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intention);
            }
        });

        return res;
    }
    public Button addButtonMarket(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btMarket);
        checkBoxMarket = aRoot.findViewById(R.id.checkBoxMarket);

        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // The completion callback refreshes the market checkmark as soon as the review
                // flow reports back, without waiting for the next onResume.
                GemsourceCallManager.callMarketReview(getLifecycleActivity(),
                        new GemsourceCallManager.OnMarketReviewFinishedListener() {
                    @Override
                    public void onMarketReviewFinished() {
                        updateCheckBoxMarket();
                    }
                });
            }
        });

        return res;
    }
    private Button addButtonPollfish(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btPollfish);
        // The button stays visible but can never be clicked.
        res.setEnabled(false);
        return res;
    }
    private Button addButtonPromo(View aRoot)
    {
        Button res=aRoot.findViewById(R.id.btPromo);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                GiftPromoManager.promoClicking(getLifecycleActivity());
            }
        });
        return res;
    }
    /**
     * Posts to the UI thread so it can be called from any thread; the message is shown with a
     * "Pollfish:" prefix.
     */
    private void showPollfishDialog(String aString)
    {
        final String msg = aString;
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                dialog.txtTitle.setText(R.string.ZTS_Information);
                dialog.txtMsg.setText("Pollfish:"+ msg);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
    }
    public Button addButtonVideo(View aView)
    {
        final Button btVideo=(Button)aView.findViewById(R.id.btVideo);
        final String btVideoTxt=btVideo.getText().toString();
        Timer timer = new Timer(); //At this line a new Thread will be created
        // counts the button label down once per second, then restores the original text
        timer.scheduleAtFixedRate(new TimerTask(){
            int CNT=5;
            @Override
            public void run()
            {
                final String str;
                if (CNT==0)
                {
                    str=btVideoTxt;
                    timer.cancel();
                }
                else
                {
                    str=btVideoTxt+"("+CNT+")";
                    CNT--;
                }

                // The timer runs on its own thread, so text changes go through runOnUiThread. If
                // the fragment has been detached by then, getLifecycleActivity() returns null and
                // the exception is swallowed here.
                try
                {
                    getLifecycleActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            btVideo.setText(str);
                        }
                    });
                }
                catch (Exception ignore)
                {

                }
            }
        },0,1000);

        // With AppLovin disabled, the video button and its checkbox and texts are hidden, and no
        // ad is requested.
        if (Defines.needAdAppLovin())
        {
            final AppLovinIncentivizedInterstitial myIncent=AppLovinIncentivizedInterstitial.create(getLifecycleActivity());

            // Preloads one rewarded ad as soon as the screen is built, so it can be ready by the
            // time the countdown on the button ends.
            myIncent.preload(new AppLovinAdLoadListener()
            {
                @Override
                public void adReceived(AppLovinAd ad)
                {
                    Log.e("VIDEO", "received!");
                }

                @Override
                public void failedToReceiveAd(int errorCode)
                {
                    int msg=0;

                    // Two codes get specific messages; any other code shows a generic failure text
                    // with the code appended.
                    if (errorCode==204)
                    {
                        msg=R.string.gemsources_entrance_video_no_more;
                    }
                    else if (errorCode==-1009)
                    {
                        msg=R.string.gemsources_entrance_video_no_net;
                    }

                    // The ad callback can arrive after the user has left the screen, so the toast
                    // is shown only while the activity is still alive.
                    if (Tools.isActivityAlive(getLifecycleActivity()))
                    {
                        if (msg > 0)
                        {
                            Toast.makeText(getLifecycleActivity(), msg, Toast.LENGTH_LONG).show();
                            Log.e("VIDEO", "fail receive code: " + errorCode + " msg:" + Lang.getString(msg));
                        }
                        else
                        {
                            Toast.makeText(getLifecycleActivity(), Lang.getString(R.string.gemsources_entrance_video_fail) + errorCode, Toast.LENGTH_LONG).show();
                            Log.e("VIDEO", "fail receive code: " + errorCode);
                        }
                    }
                }
            });

            btVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView)
                {
                    final com.applovin.sdk.AppLovinAdRewardListener rewardListener = new com.applovin.sdk.AppLovinAdRewardListener()
                    {
                        public void userOverQuota(AppLovinAd ad, Map response)
                        {
                            Log.e("VIDEO", "exceeded quota");
                        }
                        public void userRewardRejected(AppLovinAd ad, Map response)
                        {
                            Log.e("VIDEO", "reward rejected");
                        }

                        // Each verified reward credits exactly one gem tagged as a video source,
                        // saves the account, and then starts the video cooldown for the AppLovin
                        // provider.
                        public void userRewardVerified(AppLovinAd ad, Map response)
                        {
                                AccountDataHandler acc=new AccountDataHandler(getLifecycleActivity());
                                acc.getAccountData().gemAdd(1, GemIncome.EGemSources.VID);
                                acc.saveAccountData();

                                GemSourcesVideoFragment.videoSuccessfulStartTimer(Defines.APP_AD_APPLOVIN_PRODUCT_KEY);

                                Log.e("VIDEO", "gem added!");
                        }

                        public void validationRequestFailed(AppLovinAd ad, int responseCode)
                        {
                            Log.e("VIDEO", "validation falied");
                        }
                    };

                    final com.applovin.sdk.AppLovinAdDisplayListener displayListener = new com.applovin.sdk.AppLovinAdDisplayListener()
                    {
                        public void adDisplayed(AppLovinAd ad)
                        {
                            Log.e("VIDEO", "displaying");
                        }

                        public void adHidden(AppLovinAd ad)
                        {
                            // Each ad can be shown only once, so the next one is loaded as soon as
                            // the current one closes. The null listener means load failures for
                            // later ads are not reported.
                            myIncent.preload(null); // preload the ad for the following call
                            Log.e("VIDEO", "hidden, loading next");
                        }
                    };

                    // Playback needs both a loaded ad and the provider check from
                    // GemSourcesVideoFragment for the AppLovin key; otherwise the user is asked to
                    // wait.
                    if (myIncent.isAdReadyToDisplay() && GemSourcesVideoFragment.getIfVideoProviderCanProvideVideo(Defines.APP_AD_APPLOVIN_PRODUCT_KEY))
                    {
                        myIncent.show(getLifecycleActivity(), rewardListener, null, displayListener);
                    }
                    else
                    {
                        Toast.makeText(getLifecycleActivity(), R.string.gemsources_entrance_video_wait_more1, Toast.LENGTH_LONG).show();

                    }
                }
            });
        }
        else
        {
            btVideo.setVisibility(View.GONE);
            aView.findViewById(R.id.checkBoxVideo).setVisibility(View.GONE);
            aView.findViewById(R.id.txVideo).setVisibility(View.GONE);
            aView.findViewById(R.id.txVideoTitle).setVisibility(View.GONE);
        }
        return btVideo;
    }
    public Button addButtonMyApps(View aView)
    {
        Button btMyApps=(Button)aView.findViewById(R.id.btMyApps);
        checkBoxApps = aView.findViewById(R.id.checkBoxApps);

        // The click handler is attached only when the my-apps source is enabled; otherwise the row
        // is hidden, but checkBoxApps is still captured above.
        if (Defines.hasGemSourceMyApps()) {
            btMyApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    GemSourcesMyApps hg = GemSourcesMyApps.callMyAppsDialog(getLifecycleActivity());
                    // Gives the dialog a reference back to this fragment.
                    hg.gemSourcesFragment = GemSourcesFragment.this;
                }
            });
        }
        else
        {
            btMyApps.setVisibility(View.GONE);
            aView.findViewById(R.id.checkBoxApps).setVisibility(View.GONE);
            aView.findViewById(R.id.txMyApps).setVisibility(View.GONE);
            aView.findViewById(R.id.txMyAppsTitle).setVisibility(View.GONE);
        }
        return btMyApps;
    }
    /**
     * Only ever sets the checked image and never clears it, so a checkmark stays until the view is
     * recreated. It relies on addButtonMarket having captured checkBoxMarket first.
     */
    private void updateCheckBoxMarket()
    {
        AccountDataHandler acc = new AccountDataHandler();
        if (GemsourceCallManager.isMarketReviewRewarded(acc))
        {
            checkBoxMarket.setImageResource(R.drawable.checkmark_check);
        }
    }

    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {


        View rootView=aInflater.inflate(R.layout.gemsources, aContainer, false);
        Button dummyBtCountry = addButtonDonate(rootView);

        Button btDonateGP = addButtonDonateGP(rootView);
        Button btDonateGPInApp = addButtonDonateInApp(rootView);
        // Exactly one of the two Google Play donate buttons is visible, chosen by the
        // DONATE_GP_IN_APP flag; both are still wired and styled.
        if (Defines.DONATE_GP_IN_APP)
        {
            btDonateGP.setVisibility(View.GONE);
            btDonateGPInApp.setVisibility(View.VISIBLE);
        }
        else
        {
            btDonateGP.setVisibility(View.VISIBLE);
            btDonateGPInApp.setVisibility(View.GONE);
        }
        Button dummyBtPromote = addButtonPromote(rootView);
        Button dummyBtInvite = addButtonInvite(rootView);

        Button dummybtVideo = addButtonVideo(rootView);
        Button dummybtMyApps = addButtonMyApps(rootView);
        Button dummybtMarket = addButtonMarket(rootView);

        Button btPollfish = addButtonPollfish(rootView);
        Button btPromo = addButtonPromo(rootView);

        Typeface tf = FileManager.typefaceCreate(getLifecycleActivity().getAssets(), Defines.FONT_MENU);
        // The list must name every button wired above, or that button keeps the default font.
        Button[] allButtons={dummyBtCountry, dummyBtPromote, dummyBtInvite, btDonateGP, btDonateGPInApp, dummybtMarket, dummybtVideo, dummybtMyApps, btPollfish, btPromo};
        for (Button bt:allButtons)
        {
            bt.setTypeface(tf);
        }

        return rootView;
    }

    public void updateCheckBoxApps()
    {
        if (Defines.hasGemSourceMyApps())
        {
            // Like the market checkmark, this only sets the checked state and has no effect while
            // my-apps is disabled.
            if (GemSourcesMyApps.isAllOfMyAppRewarded(null))
            {
                checkBoxApps.setImageResource(R.drawable.checkmark_check);
            }
        }
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so both checkbox fields are set, and it picks up rewards earned
        // in other screens while this one was paused.
        updateCheckBoxMarket();
        updateCheckBoxApps();
    }
}
