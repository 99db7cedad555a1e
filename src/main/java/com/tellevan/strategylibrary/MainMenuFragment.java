/*
 * Builds the main menu screen from the main_menu layout and switches it between two button sets:
 * the default set and the play submenu. onCreateView inflates the layout and wires each button,
 * most of which start another activity. It collects the buttons into viewsDefault and viewsPlay,
 * then calls setMenuMode(DEFAULT), so only the default set, the music button and the stats panel
 * show. onViewCreated then asks for the next notification message or a gem reminder, the unit
 * injection result and a crash report offer. The daily gift image stays hidden until an
 * asynchronous check answers, and onResume refreshes the stats and the music icon.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.GemSources;
import com.tellevan.strategylibrary.gems.daily.DailyGiftManager;
import com.tellevan.strategylibrary.menu.CamapaignHandler;
import com.tellevan.strategylibrary.messaging.GemAvailableNotifManager;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;

import java.util.ArrayList;

public class MainMenuFragment extends Fragment {
	/**
	 * Every path in this class reaches the host activity through this accessor; it returns
	 * whatever getActivity() returns, which is null while the fragment is not attached.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }

    public static final String ARG_ITEM_ID = "item_id";

    /* menu mode can be default or "Play" which shows the play submenu views */
    enum EMenuMode{
        DEFAULT,
        PLAY
    }
    /**
     * Only setMenuMode writes this and only getVisibilityForMode reads it, so assigning it
     * directly changes no view.
     */
    EMenuMode mode = EMenuMode.DEFAULT;

    /**
     * Filled once in onCreateView with the default-mode buttons; setMenuMode sets the visibility
     * of every entry.
     */
    ArrayList<View> viewsDefault = new ArrayList<>();
    /**
     * Play submenu views; the campaign tutorial view is collected here for visibility only, with
     * no click handler set on it in this class.
     */
    ArrayList<View> viewsPlay = new ArrayList<>();
    /**
     * Kept so onCreateView can performClick on it when the fragment is opened in network mode.
     */
    Button btMulti;
    ImageView imgDailyGift;
    /**
     * Inflated layout; initSectionStats and setMenuMode find their views through it, so both need
     * onCreateView to have run first.
     */
    ViewGroup rootView;
    /**
     * Read by onResume and setMenuMode, so it must be assigned in onCreateView before either runs.
     */
    ImageButton btMusic;

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public MainMenuFragment(){}

    /**
     * Shows the neutral button of the dialog as a link to the market page of the game.
     */
    public static void addDialogMarketLinkButton(final Activity callerActivity, final VisualPack.ArtDialog artDialog){
        // The click handler opens the market URL through the captured activity and then cancels
        // the dialog; the caller must still call show().
        artDialog.btNeutral.setVisibility(View.VISIBLE);
        artDialog.btNeutral.setText(Lang.getString(R.string.dialog_any_link_to_market_for_version));
        artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showWebUrl(callerActivity, Defines.URL_MARKET_LINK);
                artDialog.cancel();
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no layout space; for example, in PLAY
     * mode a request for DEFAULT returns GONE.
     */
    private int getVisibilityForMode(EMenuMode checkforThisMode)
    {
        if (mode == checkforThisMode)
            return View.VISIBLE;
        else return View.GONE;
    }

    /**
     * checks for a previous crash and offers to send a report
     */
    private void handleErrorReports() {
        // The dialog appears only when ErrorReporter's Init returns true. Yes sends the debug mail
        // and No clears the stored crash data; either choice closes the dialog.
        if (ZTSPacket.ErrorReporter.getInstance().Init(getLifecycleActivity(),true))
        {
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());

            artDialog.txtTitle.setText(R.string.ZTS_Information);
            artDialog.txtMsg.setText(R.string.ZTS_There_was_a_crash_on);
            artDialog.btCancel.setText(R.string.ZTS_No);
            artDialog.btOK.setText(R.string.ZTS_Yes);

            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZTSPacket.sendDebugMail(getLifecycleActivity(), true);
                    artDialog.cancel();
                }
            });

            artDialog.btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZTSPacket.clearCrashData(getLifecycleActivity());
                    artDialog.cancel();
                }
            });

            artDialog.show();
        }
    }

    /**
     * Shows the result of the unit injection in a dialog, if there is one
     */
    private void handleInjection() {
        // Ui.unitInjectionResult is static and is reset to null once shown, so each result is
        // shown once, not on every view creation.
        if (Ui.unitInjectionResult != null)
        {
            VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());

            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(Ui.unitInjectionResult);
            // No OK button is offered; the dialog only shows the message.
            dialog.btOK.setVisibility(View.GONE);

            dialog.show();
            Ui.unitInjectionResult = null;
        }
    }

    /**
     * Static so any screen with a btMusic view can reuse it; when the preference is unset, music
     * counts as on.
     */
    public static ImageButton initButtonMusic(final Context context, View rootView)
    {
        final ImageButton btMusic = (ImageButton) rootView.findViewById(R.id.btMusic);
        if (Prefs.getBool(context, SettingsFragment.PREF_KEY_MUSIC, true))
        {
            btMusic.setImageResource(R.drawable.button_music_on_small);
        }
        else btMusic.setImageResource(R.drawable.button_music_off_small);
        btMusic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new state is the inverse of the stored preference rather than of the icon,
                // and it is saved before MusicManager is told to refresh the menu music.
                boolean isOn = !Prefs.getBool(context, SettingsFragment.PREF_KEY_MUSIC, true);
                Prefs.setBool(context, SettingsFragment.PREF_KEY_MUSIC, isOn);

                MusicManager.refreshPrefChanged(context, MusicManager.MUSIC_MENU);

                if(isOn) btMusic.setImageResource(R.drawable.button_music_on_small);
                else btMusic.setImageResource(R.drawable.button_music_off_small);

            }
        });

        return btMusic;
    }

    private void initDailyGift(View root)
    {
        // The pulse starts before the image is hidden; showHideDailyGift clears it if the gift
        // turns out to be collected already.
        imgDailyGift = (ImageView) root.findViewById(R.id.imgDailyGift);
        initDailyGiftAnimation(imgDailyGift);
        imgDailyGift.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // DailyGiftManager calls back through this listener, which reruns the network
                // check so the image matches the new gift state.
                DailyGiftManager.showDailyDialogCaller(getLifecycleActivity(), new DailyGiftManager.OnRefreshGiftButtonNeedListener() {
                    @Override
                    public void onRefreshGiftButtonNeed() {
                        refreshDailyGift();
                    }
                });
            }
        });

        // Hidden until refreshDailyGift's asynchronous answer arrives, so the image shows only
        // after a not-yet-collected result.
        imgDailyGift.setVisibility(View.GONE);
        refreshDailyGift();
    }

    private void initDailyGiftAnimation(ImageView dailyGiftButton)
    {
        // Pulses around its own centre between 100% and 80% size. Each leg takes 250 ms, and
        // REVERSE with INFINITE repeat gives 1.0 → 0.8 → 1.0 every 500 ms for as long as the
        // animation runs.
        final float animationFrom = 1.0f;
        final float animationTo = 0.8f;
        final int animationDurationMs = 250;

        ScaleAnimation anm1 = new ScaleAnimation(
                /* xfrom*/ animationFrom,
                /* xto  */ animationTo,
                /* yfrom*/ animationFrom,
                /* yto*/   animationTo,
                /* pivotx */ ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                /* pivoty */ ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );



        anm1.setDuration(animationDurationMs);
        anm1.setRepeatCount(ScaleAnimation.INFINITE);
        anm1.setRepeatMode(ScaleAnimation.REVERSE);
        anm1.setInterpolator(new LinearInterpolator());

        AnimationSet as = new AnimationSet(true);
        as.addAnimation(anm1);
        as.setRepeatCount(ScaleAnimation.INFINITE);

        dailyGiftButton.startAnimation(as);
    }

    private void refreshDailyGift()
    {
        // The answer comes through a callback, so the image may change after onCreateView has
        // returned.
        DailyGiftManager.netNotYetCollectedToday(new DailyGiftManager.OnNetNotYetCollectedTodayFinishedListener() {
            @Override
            public void OnNetNotYetCollectedTodayFinished(boolean notYetCollected) {
                // If imgDailyGift is null when the answer arrives, a "No button" toast appears
                // instead of a visibility change.
                if (imgDailyGift != null)
                {
                    showHideDailyGift(notYetCollected);
                }
                else
                {
                    Toast.makeText(ZTSApplication.getContext(), "No button", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showHideDailyGift(boolean visible)
    {
        // Only initDailyGift starts the pulse, so after it is cleared here, a later visible result
        // shows the image without animation.
        if (!visible) imgDailyGift.clearAnimation();
        imgDailyGift.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Built fresh on each call: default buttons first, then play buttons.
     */
    ArrayList<Button> getAllButtons() {
        ArrayList btList = new ArrayList<>();
        btList.addAll(viewsDefault);
        btList.addAll(viewsPlay);

        return btList;
    }

    public Button initButtonAccount(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btAccount);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getLifecycleActivity(), AccountActivity.class);
                // With CLEAR_TOP, an existing AccountActivity in the task is brought forward and
                // the activities above it are closed, rather than a second copy being stacked; the
                // other menu buttons use the same flag.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        return bt;
    }

    public Button initButtonCampaign(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btCampaign);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A true result means MainMenu dealt with the click itself, so no campaign screen
                // opens.
                if (!MainMenu.handleAndAskBStatus(getLifecycleActivity()))
                {
                    Intent i = new Intent(getLifecycleActivity(), CampaignSub.class);
                    i.putExtra("modes", 100);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });
        return bt;
    }

    public Button initButtonDocs(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btDocs);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getLifecycleActivity(), DocsSub.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        return bt;
    }

    public Button initButtonGemSources(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btGemSources);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getLifecycleActivity(), GemSources.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        return bt;
    }


    public Button initButtonMulti(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btMulti);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!MainMenu.handleAndAskBStatus(getLifecycleActivity()))
                {
                    // Multiplayer needs a valid account, an unmodded install and a current app
                    // version; otherwise a warning names the first failing check, in that order.
                    boolean validAccount = AccountDataHandler.hasAccount();
                    boolean isModded = FileManager.isModded();
                    Application.VersionInfo versionInfo = Application.hasOldAppVersion();
                    if (validAccount && !isModded && !versionInfo.hasOldAppVersion)
                    {
                        // The static flags on RunningGamesFragment are set before the activity
                        // starts, in addition to the matching intent extra.
                        RunningGamesFragment.isNetworkMode = true;
                        RunningGamesFragment.isDraftGameList = false;
                        Intent i = new Intent(getLifecycleActivity(), RunningGamesActivity.class);
                        i.putExtra("isnetworkmode", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else
                    {
                        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());

                        artDialog.txtTitle.setText(R.string.ZTS_Warning);

                        // Only the outdated-version case adds the market link button.
                        boolean setMarketLinkButton = false;
                        if (!validAccount)
                        {
                            artDialog.txtMsg.setText(AccountDataHandler.getAccountProblemMsg());
                        }
                        else if (isModded)
                        {
                            artDialog.txtMsg.setText("Modded version should not go multiplayer");

                        } else if (versionInfo.hasOldAppVersion) {
                            artDialog.txtMsg.setText(Lang.getString(R.string.dialog_game_multiplayer_not_avail_wrong_version));
                            setMarketLinkButton = true;
                        }
                        else
                        {
                            artDialog.txtMsg.setText("You can not access Multiplayer for reason: 14");
                        }

                        // Cancel is hidden, so OK, which only closes the dialog, is the single way
                        // out.
                        artDialog.btCancel.setVisibility(View.GONE);

                        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                artDialog.cancel();
                            }
                        });

                        if (setMarketLinkButton) {
                            addDialogMarketLinkButton(getLifecycleActivity(), artDialog);
                        }
                        artDialog.show();

                    }

                }
            }
        });
        return bt;
    }

    public Button initButtonRunning(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btRunning);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!MainMenu.handleAndAskBStatus(getLifecycleActivity()))
                {
                    // Same launch as multiplayer, but with network mode off and no account, mod or
                    // version checks.
                    RunningGamesFragment.isNetworkMode = false;
                    RunningGamesFragment.isDraftGameList = false;
                    Intent i = new Intent(getLifecycleActivity(), RunningGamesActivity.class);
                    i.putExtra("isnetworkmode", false);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });
        return bt;
    }

    public Button initButtonSubmenuPlay(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btPlay);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only switches which buttons are visible; no activity starts.
                setMenuMode(EMenuMode.PLAY);
            }
        });
        return bt;
    }

    public Button initButtonUpgrades(View rootview)
    {
        Button bt = (Button) rootview.findViewById(R.id.btUpgrades);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getLifecycleActivity(), ShopActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        return bt;
    }

    public void initLabelModded(View rootview)
    {
        // This class only ever makes the label visible; nothing here hides it again.
        if (FileManager.isModded())
        {
            TextView txt = (TextView) rootview.findViewById(R.id.txModded);
            txt.setVisibility(View.VISIBLE);
        }
    }

    public void initSectionStats()
    {

        // Account data is read again on each call, so onResume shows XP earned on other screens.
        AccountDataHandler.AccountData accountData = new AccountDataHandler().getAccountData();

        TextView txtPlayerName = (TextView) rootView.findViewById(R.id.txPlayerName);
        if (AccountDataHandler.hasAccount()) txtPlayerName.setText(AccountDataHandler.getLoggedPlayerName());
        else txtPlayerName.setText(R.string.main_menu_stats_not_logged);

        ((TextView) rootView.findViewById(R.id.txLevel)).setText(String.valueOf(accountData.getXp().getLevel()));
        ((TextView) rootView.findViewById(R.id.txXp)).setText(String.valueOf(accountData.getXp().getLevelXpPerTotalXP()));

        ProgressBar pbXp = (ProgressBar) rootView.findViewById(R.id.pbXp);
        // The bar's max is the XP needed for the next level and its progress is getLevelXp(); for
        // example, 100 and 40 fill 40% of the bar.
        pbXp.setMax(accountData.getXp().getXPNeedForNextLevel());
        pbXp.setProgress(accountData.getXp().getLevelXp());

    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        Log.v(Defines.APP_PREFIX, "mmfrag onCreate");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(Defines.APP_PREFIX, "mmfrag onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.main_menu, container, false);
        rootView.setBackgroundColor(getLifecycleActivity().getResources().getColor(android.R.color.black));

        initLabelModded(rootView);

        initDailyGift(rootView);

        /* initialize button lists */
        viewsPlay.add(initButtonRunning(rootView));
        // The assignment keeps the multiplayer button for the performClick below.
        viewsPlay.add(btMulti = initButtonMulti(rootView));
        viewsPlay.add(initButtonCampaign(rootView));
        viewsPlay.add(rootView.findViewById(R.id.btCampaignTutorial));

        viewsDefault.add(initButtonSubmenuPlay(rootView));
        viewsDefault.add(initButtonAccount(rootView));
        viewsDefault.add(initButtonUpgrades(rootView));
        viewsDefault.add(initButtonGemSources(rootView));
        viewsDefault.add(initButtonDocs(rootView));

        btMusic = initButtonMusic(getLifecycleActivity(), rootView);

        // Must run after both lists are filled, because it styles exactly what getAllButtons
        // returns.
        setButtonFonts();

        Bundle extras = getArguments();
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle; when isnetworkmode is true, the multiplayer click runs at once, checks
        // included.
        if (extras.containsKey("isnetworkmode") && extras.getBoolean("isnetworkmode")) {
            btMulti.performClick();
        }
        Log.v(Defines.APP_PREFIX, "mmfrag onCreateView end");

        // Runs after btMusic is assigned, because setMenuMode also sets its visibility; the
        // visibility of every listed button is overridden here.
        setMenuMode(EMenuMode.DEFAULT);
        initSectionStats();
        CamapaignHandler.initMapListButtons(rootView, getLifecycleActivity());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume() {
        // rootView is null until onCreateView has run, but btMusic is used without a check; its
        // icon is reread so a preference changed on another screen shows here.
        if (rootView != null) initSectionStats();
        if(Prefs.getBool(getLifecycleActivity(), SettingsFragment.PREF_KEY_MUSIC, true)) btMusic.setImageResource(R.drawable.button_music_on_small);
        else btMusic.setImageResource(R.drawable.button_music_off_small);

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v(Defines.APP_PREFIX, "mmfrag onViewCreated");

        // quitIfNoResources runs only when MainMenu has no pending load exception.
        if (!MainMenu.hasLoadExceptionToThrow()) {
            GameForm.quitIfNoResources(getLifecycleActivity());
        }
        // The queue state is read before showNextMessage runs, so the gem reminder decision uses
        // the state from before any message is shown.
        boolean queued = new AccountDataHandler().getAccountData().hasNotifMessageToShow();
        NotifMessageHandler.showNextMessage(getLifecycleActivity(), null, true);
        // With no message waiting, the gem-source reminder (at most one, each once in 5 days).
        if (!queued) GemAvailableNotifManager.showGemAvailableNotifs(getLifecycleActivity(), null);

        // The injection result dialog is set up before the crash report dialog.
        handleInjection();
        handleErrorReports();

        super.onViewCreated(view, savedInstanceState);
    }

    public void setButtonFonts()
    {
        Tools.setButtonFontsAndColor(getAllButtons());
    }
    public void setMenuMode(EMenuMode newMode)
    {
        // beginDelayedTransition must come before the visibility changes below, so the layout
        // change that follows in this call is animated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            TransitionManager.beginDelayedTransition(rootView);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Slide slideTransition = new Slide(Gravity.RIGHT);
            TransitionManager.beginDelayedTransition(rootView, slideTransition);
        }
        // Set before the loops, since getVisibilityForMode compares against it.
        mode = newMode;
        for (View v : viewsPlay)
        {
            v.setVisibility(getVisibilityForMode(EMenuMode.PLAY));
        }

        for (View v : viewsDefault)
        {
            v.setVisibility(getVisibilityForMode(EMenuMode.DEFAULT));
        }

        // The music button and the stats panel follow the default set, so both are GONE in PLAY
        // mode.
        btMusic.setVisibility(getVisibilityForMode(EMenuMode.DEFAULT));
        rootView.findViewById(R.id.layoutStats).setVisibility(getVisibilityForMode(EMenuMode.DEFAULT));
    }

}
