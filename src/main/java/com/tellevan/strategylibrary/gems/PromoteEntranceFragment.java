/*
 * Builds a promotion screen with three buttons, all set in the same menu typeface. The market
 * button runs a chain of three dialogs: an explanation, then a confirmation after the store link
 * is opened, then a result that grants gems the first time. The second button starts the Promote
 * activity, and the cancel button closes the host activity. Every click handler reaches the
 * activity through getLifecycleActivity, so it relies on the fragment being attached when the user
 * clicks.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.files.FileManager;

public class PromoteEntranceFragment extends Fragment {
	/**
	 * Returns getActivity(), which is null while the fragment is detached; every dialog, handler
	 * and intent below is built from this value.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.promote_entrance, container, false);
        final Button btMarket = (Button) v.findViewById(R.id.btMarket);
        btMarket.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stage 1 only explains the offer; its OK button opens the store link and moves on
                // to stage 2.
                final VisualPack.ArtDialog stage1Dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                stage1Dialog.txtTitle.setText(R.string.ZTS_Information);
                stage1Dialog.txtMsg.setText(R.string.promote_market_stage1);
                stage1Dialog.btOK.setText(R.string.promote_market_stage1_button);
                stage1Dialog.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the link and showing stage 2 happen in the same click, and
                        // nothing checks whether the user actually rated before stage 2 asks for
                        // confirmation.
                        ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_MARKET_LINK);
                        final VisualPack.ArtDialog stage2Dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                        stage2Dialog.txtTitle.setText(R.string.ZTS_Information);
                        stage2Dialog.txtMsg.setText(R.string.promote_market_stage2);
                        stage2Dialog.btOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts as the failure message and is replaced only when the
                                // reward branch runs; for example, a stored rateTime of any
                                // nonzero timestamp keeps this message and grants nothing.
                                int info = R.string.promote_market_stage3_fail;
                                AccountDataHandler handler = new AccountDataHandler(getLifecycleActivity());
                                // the rating reward is granted only once
                                if (handler.getAccountData().rateTime == null || handler.getAccountData().rateTime == 0) {
                                    // The timestamp is set before saving, so the gem addition and
                                    // the closed reward gate are written in the same
                                    // saveAccountData call.
                                    handler.getAccountData().rateTime = System.currentTimeMillis();
                                    handler.getAccountData().gemAdd(Defines.GEM_REWARD_GOOGLE_PLAY, GemIncome.EGemSources.RATE);
                                    handler.saveAccountData();
                                    info = R.string.promote_market_stage3;
                                }
                                final VisualPack.ArtDialog resultDialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                                resultDialog.txtTitle.setText(R.string.ZTS_Information);
                                resultDialog.txtMsg.setText(info);
                                // The result dialog offers only OK, which just closes it.
                                resultDialog.btCancel.setVisibility(View.GONE);
                                resultDialog.btOK.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        resultDialog.cancel();
                                    }
                                });
                                resultDialog.show();
                                // Each stage shows its successor before cancelling itself, so one
                                // dialog of the chain is always on screen until the result is
                                // dismissed.
                                stage2Dialog.cancel();
                            }
                        });
                        stage2Dialog.show();
                        // Stage 1 is dismissed only after stage 2 is already showing.
                        stage1Dialog.cancel();
                    }
                });
                stage1Dialog.show();
            }
        });
        final Button btFb = (Button) v.findViewById(R.id.btFbOrOther);
        btFb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getLifecycleActivity(), Promote.class);
                // With CLEAR_TOP, if a Promote instance is already in the task, the activities
                // above it are cleared and no second copy is stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        Button btCancel = (Button) v.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the whole host activity rather than just removing this fragment.
                getLifecycleActivity().finish();
            }
        });
        Typeface t = FileManager.typefaceCreate(getLifecycleActivity().getAssets(), Defines.FONT_MENU);
        final Button[] bts = {btFb, btMarket, btCancel};
        for (Button bt : bts)
            bt.setTypeface(t);
        return v;
    }
}
