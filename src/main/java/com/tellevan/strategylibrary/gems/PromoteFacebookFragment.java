/*
 * Offers a button that shares a fixed link through the Facebook ShareDialog and, on a reported
 * success, grants gems at most once per 24 hours. onCreate initializes the SDK and builds the
 * callback manager and the ShareDialog. onCreateView, which the fragment lifecycle runs after
 * onCreate, registers the share callback on that manager. The manager is kept in a static field
 * plus a per-instance copy. onDestroy uses the copy to replace the static field only if it still
 * belongs to this fragment. Success, cancel and error results are each shown on the UI thread as a
 * dialog or toast.
 */
package com.tellevan.strategylibrary.gems;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.files.FileManager;

public class PromoteFacebookFragment extends Fragment {
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    /**
     * Created in onCreate from the activity; the share button shows it, and onCreateView registers
     * the result callback on it.
     */
    ShareDialog shareDialog;
    /**
     * Static and replaced on every onCreate, so it holds the manager of the most recently created
     * fragment until that fragment is destroyed.
     */
    static CallbackManager callbackManager;
    /**
     * Lets onDestroy tell whether the static callbackManager still points to the manager this
     * instance created.
     */
    private CallbackManager ownCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the ShareDialog is constructed a few lines below.
        FacebookSdk.sdkInitialize(getLifecycleActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        ownCallbackManager = callbackManager;
        shareDialog = new ShareDialog(getLifecycleActivity());
    }

    @Override
    public void onDestroy() {
        // Resets the field only if no newer fragment has replaced it; for example, if A is
        // created, then B, then A is destroyed, the field holds B's manager, the comparison fails
        // and B's manager stays in place.
        if (callbackManager == ownCallbackManager)
            callbackManager = CallbackManager.Factory.create();
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.promote_facebook, container, false);
        TextView txPromoteSubtext = (TextView) v.findViewById(R.id.txPromoteSubtext);
        // The subtext and the button label both receive GEM_REWARD_FACEBOOK_SHARE, the same
        // constant that onSuccess grants.
        txPromoteSubtext.setText(ZTSPacket.repStr(getLifecycleActivity(), R.string.promote_subtext_1027, Defines.GEM_REWARD_FACEBOOK_SHARE));
        final Button btFbShare = (Button) v.findViewById(R.id.btFbShare);
        btFbShare.setText(ZTSPacket.repStr(getLifecycleActivity(), R.string.promote_facebook_button_1027, Defines.GEM_REWARD_FACEBOOK_SHARE));
        btFbShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no share dialog can display link content, the click does nothing and shows
                // no message.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(Defines.URL_FACEBOOK_LINK));
                    builder.setImageUrl(Uri.parse(Defines.URL_FACEBOOK_IMAGE_LINK));
                    shareDialog.show(builder.build());
                }
            }
        });
        Button btCancel = (Button) v.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getLifecycleActivity().finish();
            }
        });

        Log.e("facebook", "init");
        // Registers on the static manager, which at this point is the one this fragment's onCreate
        // just stored.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onCancel() {
                        Log.v("facebook", "share cancel");
                        // Every callback reaches the activity inside run(), so a result that
                        // arrives after the fragment detaches finds a null activity.
                        getLifecycleActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getLifecycleActivity(), R.string.facebook_share_cancel, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.v("facebook", "share exception");
                        getLifecycleActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getLifecycleActivity(), R.string.facebook_share_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.v("facebook", "share success?" + result.getPostId());
                        getLifecycleActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int msg = R.string.facebook_share_no_gems;
                                AccountDataHandler handler = new AccountDataHandler(getLifecycleActivity());
                                // The stored time is a boxed Long, so the null test in the
                                // condition below must come before the subtraction, which unboxes
                                // it.
                                Long time = handler.getAccountData().rateTimeFacebook;
                                // the share reward is granted at most once per day
                                if (time == null || time == 0 || System.currentTimeMillis() - time > 86400000) {
                                    handler.getAccountData().gemAdd(Defines.GEM_REWARD_FACEBOOK_SHARE, GemIncome.EGemSources.FB);
                                    // The time is updated only when gems are granted, so shares
                                    // inside the window do not push it forward.
                                    handler.getAccountData().rateTimeFacebook = System.currentTimeMillis();
                                    handler.saveAccountData();
                                    msg = R.string.facebook_share_gems;
                                }
                                final VisualPack.ArtDialog resultDialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                                resultDialog.txtTitle.setText(R.string.ZTS_Information);
                                resultDialog.txtMsg.setText(msg);
                                // The result dialog offers only OK, which just closes it.
                                resultDialog.btCancel.setVisibility(View.GONE);
                                resultDialog.btOK.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        resultDialog.cancel();
                                    }
                                });
                                resultDialog.show();
                            }
                        });
                    }
                }
        );

        Typeface t = FileManager.typefaceCreate(getLifecycleActivity().getAssets(), Defines.FONT_MENU);
        final Button[] bts = {btFbShare, btCancel};
        for (Button bt : bts)
            bt.setTypeface(t);
        return v;
    }
}
