/*
 * Shows the saved games of one list mode (network games, local random games or map drafts) and
 * lets the user open, manage or create them. The static flags isNetworkMode and isDraftGameList
 * are shared by every instance. They decide which games are loaded, which buttons and title
 * appear, and which refresh broadcasts are handled. The host activity must implement Callbacks, or
 * onAttach throws. onViewCreated wires the views, fills the list and registers the refresh
 * receiver; onDestroyView unregisters it and stops the adapter's dm thread. Refresh broadcasts
 * rebuild either one visible row or the whole list. A click or long press on a game opens a menu
 * whose items depend on that game's state.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.library.zts.Prefs;
import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.BadgeHandler;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Permissions;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;

import java.util.ArrayList;

/**
 * A list fragment representing the list of running, network or draft games.
 * This fragment also supports giving list items an 'activated' state upon
 * selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class RunningGamesFragment extends ListFragment {
	/**
	 * Returns the hosting activity as given by getActivity; the activity access in the rest of the
	 * class goes through this method.
	 */
	public FragmentActivity getLifecycleActivity() { return getActivity(); }
    /**
     * Extra key for the game id of a refresh broadcast; when it is absent or null, the receiver
     * treats the broadcast as a full refresh request.
     */
    public static final String EXTRA_BROADCAST_REFRESH_ACTION_GAME_ID = "GameID";
    /**
     * Extra key for the boolean list mode a refresh targets; the receiver ignores the broadcast
     * unless this value equals isNetworkMode, and it reads true when the extra is missing.
     */
    public static final String EXTRA_BROADCAST_REFRESH_ACTION_NETWORK_GAMES = "refr_local_game";
    /**
     * onCreateView reads the fragment arguments first and the activity extras second, so an extra
     * in the intent overrides the argument.
     */
    public static final String EXTRA_IS_NETWORK_MODE = "isnetworkmode";//passed via fragment arguments or activity intent extras

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Action matched by the IntentFilter registered in onViewCreated and sent by
     * refreshListsWithBroadcast.
     */
    public static final String BROADCAST_REFRESH_ACTION = "com.tellevan.ageofstrategy.refresh";
    /**
     * Static, so the value set by one instance carries over to the next instance unless the new
     * arguments or extras supply the key again.
     */
    public static boolean isNetworkMode = false;
    /**
     * When true, the list shows drafts: the create-draft button appears, tapping a row opens the
     * popup menu, and a row that is not visible triggers a full refresh.
     */
    public static boolean isDraftGameList = false;
    /**
     * Set in onPause and cleared in onResume; refreshList returns early while it is set unless
     * called with forceRefresh.
     */
    boolean isPaused = false;//when is paused, list MUST NOT refresh unless required
    /**
     * Assigned in onViewCreated before refreshTopInfoBar runs; the gem count is written here only
     * in network mode.
     */
    TextView txtGemCount;
    /**
     * Hidden by refreshTopInfoBar outside network mode; it is set INVISIBLE, so its space stays in
     * the layout.
     */
    LinearLayout llTopInfo;
    /**
     * Updated from the asynchronous badge callbacks, so it must be assigned before
     * refreshTopInfoBar starts the background request.
     */
    ImageView imgBadge;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Receives BROADCAST_REFRESH_ACTION while the view exists and either rebinds the matching
     * visible row in place or reloads the whole game list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            String gameID = null;
            // The default is true, so a broadcast without extras is handled only by a network-mode
            // list.
            boolean requestedMode = true;
            if (b != null) {
                gameID = b.getString(EXTRA_BROADCAST_REFRESH_ACTION_GAME_ID);
                requestedMode = b.getBoolean(EXTRA_BROADCAST_REFRESH_ACTION_NETWORK_GAMES, true);
            }
            if (Defines.isL())
                Log.v("BroadcReceivRefr", "REFRESHING  LIST?: isnetwork:" + RunningGamesFragment.isNetworkMode + " req_mode_net:" + requestedMode + ", game id:" + gameID);

            // For example, a broadcast sent with false reaching a list whose isNetworkMode is true
            // returns here without touching the list.
            if (RunningGamesFragment.isNetworkMode != requestedMode)
                return;

            if (Defines.isL())
                Log.v("BroadcReceivRefr", "REFRESHING  LIST, game id:" + gameID);


            // A null game id asks for a full refresh; a non-null id first tries a single-row
            // update below.
            boolean isFullRefresh = gameID == null;

            if (gameID != null) {
                ListView alv = getListView();
                boolean found = false;
                // Only the rows currently on screen are searched, because only they have child
                // views that can be rebound.
                int visibleItemsFirst = alv.getFirstVisiblePosition();
                int visibleItemsLast = alv.getLastVisiblePosition();
                for (int i = visibleItemsFirst; i <= visibleItemsLast; i++) {
                    // Adapter items are game id strings, which is why the item is cast to String
                    // and compared with the broadcast id.
                    String c = (String) alv.getItemAtPosition(i);
                    if (Defines.isL())
                        Log.v("BroadcReceivRefr", "REFRESHING  LIST, row refresh, position check:" + c);
                    if ((ZTSPacket.cmpString(gameID, c))) {
                        // Child views are indexed from the first visible row: with first visible 5
                        // and a match at position 7, the child index is 2.
                        View v = alv.getChildAt(i - visibleItemsFirst);
                        // Passing the existing row view as convertView makes the adapter rebind
                        // that view with fresh data, without replacing the adapter.
                        alv.getAdapter().getView(i, v, alv);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (Defines.isL())
                        Log.v("BroadcReceivRefr", "NOTFOUND - request FULL refresh!");
                    // When the game is not on screen, only the draft list falls back to a full
                    // refresh; network and random lists leave the list unchanged.
                    isFullRefresh = isDraftGameList;//only if is drafts, refresh all; if random or multi, nothing is done!
                }
            }

            if (isFullRefresh) {
                if (Defines.isL())
                    Defines.logv("BroadcReceivRefr", "REFRESHING  LIST FULL!");
                // The cache is cleared and then getGameList is called so that the data is rebuilt
                // before refreshList reads the filtered list.
                LocalSaveManager.getLs(context).clearCache();
                LocalSaveManager.getLs(context).getGameList();//THIS force a re-cache of all the datas
                // Forced, so the list is rebuilt even when the fragment is paused.
                refreshList(true);
            }
        }
    };

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Receives the game id of the clicked row and its GameListData; onListItemClick calls it
         * for rows that are not map drafts.
         */
        void onItemSelected(String id, LocalSaveManager.GameListData g);
    }

    /**
     * Broadcasts a refresh to every registered list: pass null as gameid for a full refresh, and
     * pass the list mode to target as currentGameRefreshType, since lists in the other mode ignore
     * it.
     */
    public static void refreshListsWithBroadcast(Context cont, String gameid, boolean currentGameRefreshType) {
        Intent intent = new Intent(RunningGamesFragment.BROADCAST_REFRESH_ACTION);
        intent.putExtra(RunningGamesFragment.EXTRA_BROADCAST_REFRESH_ACTION_GAME_ID, gameid);
        intent.putExtra(RunningGamesFragment.EXTRA_BROADCAST_REFRESH_ACTION_NETWORK_GAMES, currentGameRefreshType);

        cont.sendBroadcast(intent);
    }

    /**
     * In network mode, fills the gem count at once and loads the player badge in the background;
     * in any other mode, hides the whole top bar.
     */
    private void refreshTopInfoBar() {
        if (isNetworkMode) {
            AccountDataHandler adh = new AccountDataHandler();

            // The gem count comes from the locally held account data, so it shows before the badge
            // request returns.
            txtGemCount.setText(String.valueOf(adh.getAccountData().gemCount));

            // The listener runs when the badge data arrives or fails; both outcomes hide the badge
            // image unless valid data was shown.
            BadgeHandler.getBadgeInfoInBackground(new BadgeHandler.OnBadgeInfoArrivedListener() {
                // Returns true when the server value cannot be used, and onBadgeInfoArrived then
                // hides the badge image.
                private boolean doOnBadgeDataArrive(BadgeHandler.ResponsePackPlayerStats r) {
                    boolean dataError = false;
                    Integer currBadgeInServer = null;
                    try {
                        // Any parse failure, including a null value, leaves currBadgeInServer null
                        // and is reported as a data error.
                        currBadgeInServer = Integer.valueOf(r.analyzedValue);
                    } catch (Exception e) {
                    }
                    if (currBadgeInServer == null) {
                        dataError = true;
                    } else {
                        // Reads the badge stored on the previous run; 0 is used when no badge was
                        // stored yet.
                        Integer prevBadge = Prefs.getInt(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_BADGE, 0);

                        // The server value is used as the key into playerFilterTypes; if no entry
                        // exists, the image is cleared but still made visible.
                        Defines.PlayerFilterType currBadge = Defines.playerFilterTypes.get(currBadgeInServer.intValue());
                        Drawable merdosa = currBadge != null ? FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath + currBadge.assetImageName) : null;
                        imgBadge.setImageDrawable(merdosa);
                        imgBadge.setVisibility(View.VISIBLE);
                        // A changed badge opens a dialog: for example, a stored badge of 2 and a
                        // server value of 3 shows the promote text, while 3 to 2 shows the revoke
                        // text.
                        if (prevBadge != currBadgeInServer) {
                            final FragmentActivity act = getLifecycleActivity();
                            // The response arrives asynchronously, so the dialog is built only if
                            // the activity is still alive.
                            if (Tools.isActivityAlive(act)) {
                                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(act, R.layout.dialog_dialog_badge_chg);

                                dialog.txtMsg.setText((prevBadge < currBadgeInServer) ? R.string.dialog_badge_your_new_badge_promote : R.string.dialog_badge_your_new_badge_revoke);

                                ImageView img = (ImageView) dialog.visibleLayout.findViewById(R.id.imgBadge);
                                img.setImageDrawable(merdosa);

                                // The dialog offers only OK, which simply closes it.
                                dialog.btCancel.setVisibility(View.GONE);
                                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            }
                        }

                        // Storing the server value after the comparison means the change dialog is
                        // not shown again until the badge changes once more.
                        Prefs.setInt(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_BADGE, currBadgeInServer);
                    }
                    return dataError;
                }

                @Override
                public void onBadgeInfoArrived(BadgeHandler.ResponsePackPlayerStats r) {
                    if (doOnBadgeDataArrive(r)) {
                        imgBadge.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onBadgeInfoFail(ZTSHttp.ResponsePack r) {
                    // A failed request only hides the badge image; the gem count stays as set.
                    if (r == null) r = new ZTSHttp.ResponsePack();
                    imgBadge.setVisibility(View.INVISIBLE);
                }
            }, false);
        } else {
            // Outside network mode, the gem count and badge are not requested at all.
            llTopInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        // Does nothing, so clicks made while the fragment is detached are dropped.
        @Override
        public void onItemSelected(String id, LocalSaveManager.GameListData g) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RunningGamesFragment() {
    }

    /**
     * Fails fast with IllegalStateException when the activity does not implement Callbacks;
     * otherwise, stores the activity as the click target until onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Caches the logged user when the fragment is created, before the view is built.
        Game.cacheLoggedUser(ZTSApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The mode is taken from the arguments only when the key is present; otherwise, the static
        // value stays as it was.
        if (getArguments() != null) {
            if (getArguments().containsKey(EXTRA_IS_NETWORK_MODE)) {
                RunningGamesFragment.isNetworkMode = getArguments().getBoolean(EXTRA_IS_NETWORK_MODE);
            }
        }
        // Activity intent extras are read after the arguments, so for the same key the intent
        // value is the one that remains.
        Bundle b = getLifecycleActivity().getIntent().getExtras();
        if (b != null) {

            if (b.containsKey(EXTRA_IS_NETWORK_MODE)) {
                RunningGamesFragment.isNetworkMode = b.getBoolean(EXTRA_IS_NETWORK_MODE);
            }
        }

        // The layout must contain the list and the top bar and buttons that onViewCreated looks up
        // by id.
        return inflater.inflate(R.layout.fragment_running_games_list, container, false);
    }

    @Override
    public void onDestroyView() {
        // Matches the registerReceiver call at the end of onViewCreated, so each view lifetime
        // registers and unregisters once.
        getLifecycleActivity().unregisterReceiver(broadcastReceiver);
        // Stops the background thread of the current adapter so that it does not outlive the list
        // view.
        if (getListAdapter() instanceof RunningGamesArrayAdapter)
            ((RunningGamesArrayAdapter) getListAdapter()).dm.stopThread();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // After detaching, clicks go to the no-op dummy instead of the old activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // The adapter item at the position is the game id used to look up its list data.
        final String mapID = (String) getListView().getAdapter().getItem(position);
        LocalSaveManager.GameListData gd = LocalSaveManager.getLs().getGameListData(mapID);

        // Drafts are not opened directly; a tap shows the same action menu as a long press.
        if (gd.isMapDesignDraft) {
            popupMenu(gd, mapID, position);
        } else {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mCallbacks.onItemSelected((String) listView.getAdapter().getItem(position), gd);
        }
    }

    @Override
    public void onPause() {
        // From here on, non-forced list refreshes are skipped.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume, so later non-forced refreshes run again.
        isPaused = false;
        super.onResume();

        // In network mode, each resume asks for the next pending notification message to be shown.
        if (isNetworkMode) {
            Log.e("RunningGameCreate", "NOTIFY Notifying about possible messages");
            NotifMessageHandler.showNextMessage(getLifecycleActivity(), null, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real position is saved, so a restore never checks INVALID_POSITION.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called before any view setup in this method.
        GameForm.quitIfNoResources(getLifecycleActivity());
        if (isNetworkMode) {
            getLifecycleActivity().setTitle(R.string.running_games_network_mode_title);
        } else {
            getLifecycleActivity().setTitle(R.string.running_games_runnings_mode_title);
        }

        boolean restoreActivatedPosition = false;
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restores the checked row saved by onSaveInstanceState.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
            restoreActivatedPosition = true;
        }
        // The battery optimization prompt is shown only on a fresh creation, not when state is
        // being restored.
        if (isNetworkMode && !restoreActivatedPosition)
            Permissions.checkAndAskForBatteryOptimization(getLifecycleActivity());

        if (isNetworkMode) {
            // Entering the network list removes the refresh notification and starts an immediate
            // heavy background refresh of the games.
            ServiceNetRefreshGames.removeNotification(ZTSApplication.getContext());
            RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.HEAVY_NOW);
        }

        llTopInfo = (LinearLayout) view.findViewById(R.id.llTopInfo);

        TextView txtBadge = (TextView) view.findViewById(R.id.txtBadge);
        imgBadge = (ImageView) view.findViewById(R.id.imgBadge);
        // One listener is shared by the badge label and the badge image, so both open the same
        // badge info dialog.
        View.OnClickListener badgeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BadgeHandler.showBadgeInfoDialog(getLifecycleActivity());
            }
        };
        txtBadge.setOnClickListener(badgeClickListener);
        imgBadge.setOnClickListener(badgeClickListener);

        txtGemCount = (TextView) view.findViewById(R.id.txtGemCount);

        // Runs only after llTopInfo, imgBadge and txtGemCount are assigned, since it and its
        // callbacks use them.
        refreshTopInfoBar();

        // Find the Join button
        Button btJoinAGame = (Button) view.findViewById(R.id.btJoinAGame);
        btJoinAGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CLEAR_TOP brings an existing NetworkGamesSelector to the front instead of
                // stacking a second one.
                Intent intent = new Intent(getLifecycleActivity(), NetworkGamesSelector.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        });

        // Find the Create button or Create as Fix
        Button btCreateFixGame = (Button) view.findViewById(R.id.btCreateFixGame);
        Button btCreate = (Button) view.findViewById(R.id.btCreate);
        // Shared by btCreate (network mode) and btCreateFixGame (random list); both open the fixed
        // map list in PredefMapsActivity.
        View.OnClickListener create_onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getLifecycleActivity(), PredefMapsActivity.class);
                intent.putExtra("list_type", PredefMapsFragment.EListType.MAPS);
                intent.putExtra("list_id", Maps.MAP_LIST_FIX);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        };

        btCreate.setOnClickListener(create_onClickListener);
        btCreateFixGame.setOnClickListener(create_onClickListener);


        Button btCreateDraft = (Button) view.findViewById(R.id.btCreateDraft);
        btCreateDraft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The draft setup dialog keeps its instance across configuration changes and is
                // shown through the activity's framework fragment manager.
                MapEditTypeSetupFragment macDial = new MapEditTypeSetupFragment();
                macDial.setRetainInstance(true);
                macDial.show(getLifecycleActivity().getFragmentManager(), "tag");
            }
        });


        ImageButton btRefresh = (ImageButton) view.findViewById(R.id.btRefresh);
        btRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a connection, the user is warned, but the background refresh is still
                // started.
                if (!ZTSPacket.isInternetConnected(ZTSApplication.getContext(), false)) {
                    Toast.makeText(ZTSApplication.getContext(), R.string.warning_no_internet, Toast.LENGTH_LONG).show();
                }
                RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.HEAVY_NOW);
            }
        });


        // Network mode shows join, create and refresh; a random list shows only create-fix; a
        // draft list shows create-draft.
        btJoinAGame.setVisibility((RunningGamesFragment.isNetworkMode) ? View.VISIBLE : View.GONE);
        btCreate.setVisibility((RunningGamesFragment.isNetworkMode) ? View.VISIBLE : View.GONE);
        btRefresh.setVisibility((RunningGamesFragment.isNetworkMode) ? View.VISIBLE : View.GONE);
        // The create-fix button needs both flags false, which is exactly the random list case
        // tested by isRandomGamesList.
        btCreateFixGame.setVisibility(!RunningGamesFragment.isNetworkMode && !RunningGamesFragment.isDraftGameList ? View.VISIBLE : View.GONE);
        btCreateDraft.setVisibility((RunningGamesFragment.isDraftGameList) ? View.VISIBLE : View.GONE);

        // A long press opens the action menu for any row, not only for drafts.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row at index i is the game id whose list data decides which menu items
                // appear.
                final String mapID = (String) getListView().getAdapter().getItem(i);
                LocalSaveManager.GameListData gd = LocalSaveManager.getLs().getGameListData(mapID);

                popupMenu(gd, mapID, i);

                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        // Non-forced, so it does nothing while isPaused is set; it also stops any previous
        // adapter's thread before setting a new adapter.
        refreshList(false);

        // The receiver is registered after the adapter is set, so a broadcast always finds a
        // populated list to search.
        getLifecycleActivity().registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_ACTION));
    }

    /**
     * Each init helper adds zero or more items depending on the game's state; their call order is
     * the order the menu shows.
     */
    public void popupMenu(LocalSaveManager.GameListData gd, final String mapID, final int gameIndex) {
        // Builds a text of the form upload version, slash, last notified new-turn version, such as
        // "12/11", which is included in the email sent to the developer.
        String debugLastVersions = String.valueOf(LocalSaveManager.getLs().getGameListData(mapID).uploadVersion) + "/" + String.valueOf(LocalSaveManager.getLs().getGameListData(mapID).lastNewTurnVersionAlreadyNotified);

        ArrayList<ZTSAlertDialogItems.Item> list = new ArrayList<ZTSAlertDialogItems.Item>();
        initButtonEditMap(gd, mapID, list);
        initButtonSendToOwnMaps(mapID, gd, list);
        initButtonRemindPlayer(gd, list);
        initButtonDeleteGame(mapID, gd, list);
        initButtonSendToDev(mapID, debugLastVersions, gd, list);
        initButtonGameOverForTheGame(mapID, gd, list);
        initButonDeleteAllGames(list);
        final ZTSAlertDialogItems adil = new ZTSAlertDialogItems(list);

        //prepare the menu
        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity())
                .setItems(adil.getNameList(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped name, and adil runs the Runnable of the
                        // item at that index.
                        adil.run(which);
                    }
                }).setTitle(R.string.ZTS_Select);
        builder.show();
    }

    public void initButonDeleteAllGames(ArrayList<ZTSAlertDialogItems.Item> list) {
        // Delete-all is offered only in the random games list.
        if (isRandomGamesList()) {
            ZTSAlertDialogItems.Item deleteMenuItem = new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_delete_all_games), new Runnable() {
                public void run() {
                    //the actual "delete" action
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                    dialog.txtMsg.setText(R.string.running_games_delete_ask_confirm_all_games);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes every game id held by the current adapter, meaning exactly
                            // the games listed, and then reloads the list.
                            RunningGamesArrayAdapter adapter = (RunningGamesArrayAdapter) getListView().getAdapter();
                            LocalSaveManager ls = LocalSaveManager.getLs();
                            for (String id : adapter.gameIDList) {
                                ls.delGame(id);
                            }
                            refreshList(false);
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            });
            list.add(deleteMenuItem);
        }

    }

    public void initButtonDeleteGame(final String gid, final LocalSaveManager.GameListData g, ArrayList<ZTSAlertDialogItems.Item> list) {
        // A game counts as deletable when it is over, a draft, a local game, or the logged player
        // is dead or not among its players.
        final boolean isGameDeletable = (g.gameStatus == Game.EGameStatus.GAME_OVER) || (g.isMapDesignDraft) || (!g.isNetworkGame) || (!g.isLoggedPlayerAlive()) || (!g.isLoggedPlayerInPlayersList());
        // Games still waiting to be sent to the server get no delete item at all.
        final boolean canDelete = !g.needSendToServer;
        if (canDelete) {
            //MENU - delete
            ZTSAlertDialogItems.Item deleteMenuItem = new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_delete), new Runnable() {
                public void run() {
                    // The full game is loaded from the phone at click time to check whether the
                    // logged player is one of its players.
                    Game gg = LocalSaveManager.getLs().loadGameFromPhone(gid, null);
                    boolean isLoggedPlayerNotPartOfGame = gg.getPlayerByID(AccountDataHandler.getLoggedPlayerGlobalID()) == null;
                    boolean isUserAnAdmin = AccountFragment.isUserAdmin(ZTSApplication.getContext());
                    // Deletion is refused only when the game is not deletable, the player is part
                    // of it and the user is not an admin; if any one of these is false, deletion
                    // is confirmed.
                    if ((!isGameDeletable) && (!isLoggedPlayerNotPartOfGame) && (!isUserAnAdmin)) {
                        //just sure can't erase!!!
                        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                        dialog.txtTitle.setText(R.string.ZTS_Warning);
                        dialog.txtMsg.setText(R.string.running_games_delete_warn_can_not);
                        dialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    } else {
                        // Message precedence: the not-a-player text wins over the deletable text,
                        // which wins over the default text, and either override drops the admin
                        // details added to the default text.
                        String askMsg = Lang.getString(R.string.running_games_delete_ask_confirm);
                        if (isUserAnAdmin)
                            askMsg += "\nADMIN: deleteable:" + isGameDeletable + " playernotingame:" + isLoggedPlayerNotPartOfGame;
                        if (isGameDeletable) {
                            askMsg = Lang.getString(R.string.running_games_delete_ask_confirm_can_delete);
                        }
                        if (isLoggedPlayerNotPartOfGame) {
                            askMsg = Lang.getString(R.string.running_games_delete_ask_confirm_no_part);
                        }
                        //the actual "delete" action
                        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                        dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                        dialog.txtMsg.setText(askMsg);
                        dialog.btOK.setText(R.string.ZTS_Yes);
                        dialog.btCancel.setText(R.string.ZTS_No);
                        dialog.btCancel.setVisibility(View.VISIBLE);
                        dialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the saved game, then reloads the list with a non-forced
                                // refresh.
                                LocalSaveManager.getLs().delGame(gid);

                                refreshList(false);
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    }
                }
            });
            list.add(deleteMenuItem);
        }
    }

    public void initButtonEditMap(final LocalSaveManager.GameListData g, final String gid, ArrayList<ZTSAlertDialogItems.Item> list) {
        // Editing is offered only for map drafts; it reopens the saved draft through
        // GameSetupFragment.
        if (g.isMapDesignDraft) {
            //MENU - edit MAP (for drafts)
            String itemName = Lang.getString(R.string.map_edit_edit_map);
            ZTSAlertDialogItems.Item editMapItem = new ZTSAlertDialogItems.Item(itemName, new Runnable() {
                public void run() {
                    GameSetupFragment.launchLocalSavedGame(getLifecycleActivity(), gid, true);
                }
            });
            list.add(editMapItem);
        }
    }

    public void initButtonGameOverForTheGame(final String gid, final LocalSaveManager.GameListData g, ArrayList<ZTSAlertDialogItems.Item> list) {
        // Setting game over is offered for non-draft games, and only to an admin or when the game
        // has waited long for another player's turn.
        if (!g.isMapDesignDraft)//obviousely is ONLY for running games lists
            if (AccountFragment.isUserAdmin() || g.isLongWaitingForSomeoneElseTurn()) {
                //MENU - set game to GAME OVER
                ZTSAlertDialogItems.Item setGameOverMenuItem = new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_network_mode_set_gameover), new Runnable() {
                    public void run() {
                        //ask before setting the game over
                        AlertDialog show = new AlertDialog.Builder(getLifecycleActivity())
                                .setTitle(R.string.ZTS_Confirmation)
                                .setMessage(R.string.running_games_network_mode_set_gameover_q)
                                .setNegativeButton(R.string.ZTS_No, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setPositiveButton(R.string.ZTS_Yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Loads the game, marks it GAME_OVER, then saves it and
                                        // syncs the status, so the change also goes to the server.
                                        Game game = LocalSaveManager.getLs().loadGameFromPhone(gid, null);
                                        game.status = Game.EGameStatus.GAME_OVER;
                                        LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(), LocalSaveManager.ESaveGameOptions.SAVE, LocalSaveManager.ESaveGameOptions.SYNC_STATUS, game, gid, true, 0);     //save and sync the game status
                                    }
                                }).show();
                    }
                });
                list.add(setGameOverMenuItem);

            }
    }

    public void initButtonRemindPlayer(final LocalSaveManager.GameListData g, ArrayList<ZTSAlertDialogItems.Item> list) {
        // A reminder makes sense only for a network game that waits for a player turn that belongs
        // to someone other than the logged player.
        if (!g.isMapDesignDraft && (g.isNetworkGame) && (g.gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN) && (!g.isLoggedPlayerTurn())) {
            //MENU - remind the player
            ZTSAlertDialogItems.Item remindPlayerItem = new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_remind_player), new Runnable() {
                public void run() {
                    // The reminder is sent with the game's global id.
                    Google.remindOtherPlayer(getLifecycleActivity(), g.globalID);
                }
            });
            list.add(remindPlayerItem);
        }
    }

    public void initButtonSendToDev(final String gid, final String debugLastVersions, final LocalSaveManager.GameListData g, ArrayList<ZTSAlertDialogItems.Item> list) {
        // Both developer items are offered for every game that is not a draft.
        if (!g.isMapDesignDraft) {
            //MENU - Send game ID to developer AND send game data to developer
            ZTSAlertDialogItems.Item sendGameToDev = new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_send_game_id_to_dev), new Runnable() {
                public void run() {
                    // Builds one line per player with name, team, controller, and status; any
                    // exception replaces the whole player text with its message.
                    String desc;
                    try {
                        Game gg = LocalSaveManager.getLs().loadGameFromPhone(g.globalID, null);
                        desc = "gamedata:\n";
                        if ((gg != null) && (gg.players != null))
                            for (Player pp : gg.players) {
                                desc += "player:" + pp.name + " team:" + pp.getTeamNumber() + " type:" + pp.controller.name() + " status:" + pp.getStatusText() + "\n";
                            }
                    } catch (Exception e) {
                        desc = "gamedata:" + e.getMessage();
                    }
                    String emailText = "Game name:" + g.gameName + "\nGame Status:" + g.gameStatus + "\nmapname:" + g.mapName +
                            "\nCurr Player id:" + g.currentPlayerGlobalID + "\nCurr Player name:" + g.currentPlayerName + "\nCurr Player controller:" + g.currentPlayerController +
                            "\nLogged Player id:" + g.loggedPlayerGlobalID +
                            "\nLogged Player status:" + g.loggedPlayerStatus +
                            "\nlast version:" + g.lastNewTurnVersionAlreadyNotified +
                            "\nUpload version:" + g.uploadVersion +
                            "\nWait take turn:" + g.waitNextTurnMinutes +
                            "\nTurn count:" + g.turnCount +
                            "\nIs under dowload:" + g.isUnderDownload +
                            "\nNeed Send to server:" + g.needSendToServer +
                            "\nIsNetwork game:" + g.isNetworkGame +
                            "\n" + desc;
                    // Opens an email to the developer address with the game id, the version text,
                    // the list data, the player lines, and app and phone info.
                    ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, "Game we discussed", "Hello dev! This was the game we discussed:" + gid + ":" + debugLastVersions + "\n\n" + emailText + "\n\n" + ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(ZTSApplication.getContext()));
                }
            });
            list.add(sendGameToDev);

            ZTSAlertDialogItems.Item sendGameDataToDev = new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_send_game_to_dev), new Runnable() {
                public void run() {
                    // The game data is sent only when write permission is granted; otherwise, the
                    // check asks for it and nothing is sent.
                    if (Permissions.checkAndAskForWriteSDPermission(getLifecycleActivity())) {
                        Game.sendGameEmailRunningGame(getLifecycleActivity(), gid);
                    }
                }
            });
            list.add(sendGameDataToDev);
        }
    }

    public void initButtonSendToOwnMaps(final String gid, final LocalSaveManager.GameListData g, ArrayList<ZTSAlertDialogItems.Item> list) {
        // The draft is loaded to read its map type: a FIX draft is saved as a custom random map,
        // and any other type as an own map.
        if ((g.isMapDesignDraft)) {
            Game gg = LocalSaveManager.getLs().loadGameFromPhone(gid, null);
            int resStringID = (gg.modifiedMapIdent.mapType == Maps.EMapTypes.FIX) ? R.string.map_edit_add_to_custom_random_map : R.string.map_edit_add_to_custom_own_map;

            ZTSAlertDialogItems.Item saveDraftMapMenuItem = new ZTSAlertDialogItems.Item(Lang.getString(resStringID), new Runnable() {
                public void run() {
                    saveDraft(gid);
                }
            });
            list.add(saveDraftMapMenuItem);
            // Save-and-run is offered only for non-FIX drafts.
            if (gg.modifiedMapIdent.mapType != Maps.EMapTypes.FIX) {
                String itemName = Lang.getString(R.string.map_edit_add_to_custom_own_map_run);
                ZTSAlertDialogItems.Item saveDraftAndPlayMapMenuItem = new ZTSAlertDialogItems.Item(itemName, new Runnable() {
                    public void run() {
                        sendToOwnMapsAndRun(gid);
                    }
                });
                list.add(saveDraftAndPlayMapMenuItem);
            }
        }
    }

    /**
     * The random list is the mode where neither the network flag nor the draft flag is set.
     */
    public boolean isRandomGamesList() {
        return !isNetworkMode && !isDraftGameList;
    }

    /**
     * Reloads the filtered game ids for the current mode and installs a new adapter each time,
     * rather than updating the existing one.
     */
    public void refreshList(boolean forceRefresh) {
        if (isPaused && !forceRefresh) return;//while paused the list is refreshed only when forced
        Boolean press = false;
        ArrayList<String> arrayList = LocalSaveManager.getLs().getFileteredGameList(isNetworkMode, press, isDraftGameList);
        if (!press)
            ServiceNetRefreshGames.removeNotification(ZTSApplication.getContext());
        // The old adapter's thread is stopped before it is replaced, so only the new adapter's
        // thread keeps running.
        if (getListAdapter() instanceof RunningGamesArrayAdapter)
            ((RunningGamesArrayAdapter) getListAdapter()).dm.stopThread();
        setListAdapter(new RunningGamesArrayAdapter(getLifecycleActivity(), R.layout.running_games_item, android.R.id.text1, arrayList));
    }

    /**
     * Saves the draft to the account, shows the result message in a dialog with only OK, and
     * returns whether the save succeeded.
     */
    public boolean saveDraft(String gid) {
        AccountDataHandler.SaveMapDesignDraftResult r = AccountDataHandler.saveMapDesignDraftToAccount(ZTSApplication.getContext(), gid);

        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
        dialog.txtTitle.setText(R.string.ZTS_Confirmation);
        dialog.txtMsg.setText(r.msg);
        dialog.btCancel.setVisibility(View.GONE);
        dialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

        return r.wasSave;
    }

    /**
     * Runs the map only after a successful save; the saved user map is looked up by the draft's
     * map key.
     */
    public void sendToOwnMapsAndRun(String gid) {
        if (saveDraft(gid)) {
            Game gg = LocalSaveManager.getLs().loadGameFromPhone(gid, null);
            MapIdent mi = Maps.getMapMaybeCustomOrMarketMap(MapPersistHandler.EMapidentType.USER, gg.modifiedMapIdent.mapKey);

            //prepare all the data to pass to the game
            GameSetupFragment.tileTerrain = mi.tileTerrain;
            // GameSetupFragment reads these static fields, so they are all set before the activity
            // is started; forceMapidentReset makes it use the passed map ident.
            GameSetupFragment.parameterPassMapIdent = mi;
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, Integer.valueOf(0));
            GameSetupFragment.paramPass.forceMapidentReset = true;
            final Intent intent = new Intent(ZTSApplication.getContext(), GameSetupActivity.class);
            // The map file name and size are passed as extras alongside the static parameters,
            // with the list type set to CAMPAIGN.
            intent.putExtra("map_name", mi.fileName);
            intent.putExtra("map_s_col", mi.sizeColumns);
            intent.putExtra("map_s_row", mi.sizeRows);
            intent.putExtra("list_type", PredefMapsFragment.EListType.CAMPAIGN);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row; any other value checks that row
     * instead.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        // Stored so onSaveInstanceState can save it and a later INVALID_POSITION call knows which
        // row to uncheck.
        mActivatedPosition = position;
    }
}
