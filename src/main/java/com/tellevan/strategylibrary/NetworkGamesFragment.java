/*
 * Fetches the ids of network games for the current list type from a server and shows them in a
 * list, with stored map templates placed before them. onViewCreated sets a "searching" empty text,
 * starts LoadGameListAsyncTask and registers the refresh receiver, which onDestroyView
 * unregisters. The task's doInBackground builds the request and parses the reply into a
 * NetGameListResult. Its onPostExecute then picks an error message, rebuilds arrayItems and calls
 * refreshList, which adds the templates, sets a new adapter and attaches the long-press menu. The
 * static listType is shared by every instance and decides both the layout and the request.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.TemplatesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkGamesFragment extends ListFragment {
	/**
	 * Returns getActivity(), which is null while the fragment is detached; the background task
	 * checks for that before using it.
	 */
	public FragmentActivity getLifecycleActivity() { return getActivity(); }

    public static final String EXTRA_LIST_TYPE = "list_type";
    /**
     * Static, so one value serves every instance; the background task reads it when building the
     * request URL and again when deciding how to fill the list.
     */
    public static PredefMapsFragment.EListType listType = PredefMapsFragment.EListType.NETWORK_JOIN;

    public static final String BROADCAST_REFRESH_NETW_ACTION = "com.tellevan.ageofstrategy.refresh_netw";
    /**
     * Sends a broadcast carrying the game id; the receiver registered in onViewCreated redraws the
     * matching row only if that row is visible at the time.
     */
    public static void refreshListsWithBroadcast(Context context, String gameGlobalID) {
        final Intent intent = new Intent(BROADCAST_REFRESH_NETW_ACTION);
        intent.putExtra(EXTRA_BROADCAST_REFRESH_NETW_ACTION_GAME_ID, gameGlobalID);
        context.sendBroadcast(intent);
        Log.v("NETBroadcastRVRefresh", "Broadcast for::" + gameGlobalID);
    }
    public static final String EXTRA_BROADCAST_REFRESH_NETW_ACTION_GAME_ID = "GameID";
    /**
     * Holds the list's rows in display order, with templates first, then network entries; list
     * positions index straight into it for clicks and long presses.
     */
    ArrayList<ArrayItem> arrayItems = new ArrayList<>();

    /**
     * Redraws one visible row in place instead of rebuilding the adapter. When the id is missing,
     * or no visible row matches it, nothing is redrawn and only a log line is written.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String thisGameGlobalID = null;
        if (bundle != null) {
            thisGameGlobalID = bundle.getString(EXTRA_BROADCAST_REFRESH_NETW_ACTION_GAME_ID);
        }
        Log.v("NETBroadcastRVRefresh", "REFRESHING  LIST thisgame:" + thisGameGlobalID);
        if (thisGameGlobalID != null) {
            ListView listview = NetworkGamesFragment.this.getListView();
            final int firstPositionPlusOne = listview.getFirstVisiblePosition();
            final int lastPosition = listview.getLastVisiblePosition();
            boolean rowsFoundAndRefreshed = false;
            // only the visible rows are redrawn
            for (int iPosition = firstPositionPlusOne; iPosition<=lastPosition; iPosition++){
                ArrayItem arrayItemEntry = (ArrayItem) listview.getItemAtPosition(iPosition);
                Log.v("NETBroadcastRVRefresh", "REFRESHING  LIST, row refresh, position check:" + arrayItemEntry.gameGlobalID);
                if (ZTSPacket.cmpString(thisGameGlobalID, arrayItemEntry.gameGlobalID)) {
                    rowsFoundAndRefreshed = true;
                    // getChildAt counts only the visible children, so the adapter position is
                    // shifted by the first visible position; for example, a first visible position
                    // of 5 and a match at 7 gives child 2.
                    View view2 = listview.getChildAt(iPosition - firstPositionPlusOne);
                    // Passing the existing child view as the convert view makes the adapter rebind
                    // that same view with current data; its return value is not needed.
                    listview.getAdapter().getView(iPosition, view2, listview);
                    break;
                }
            }
            if (!rowsFoundAndRefreshed) {
                Log.v("NETBroadcastRVRefresh", "NOTFOUND - request FULL refresh!");
            }
        }
    }
};


    /**
     * Must run after arrayItems has been refilled, because it adds the templates to the front and
     * then wraps the same list in a new adapter.
     */
    private void refreshList() {
        refreshListAddTemplateLines();
        setListAdapter(new NetworkGamesArrayAdapter(this, R.layout.network_games_item, android.R.id.text1, arrayItems));
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                final ArrayItem ai = arrayItems.get(position);
                // Template rows return true, which consumes the press without opening a menu.
                if (ai.isTemplate) return true;
                ArrayList<ZTSAlertDialogItems.Item> itemList = new ArrayList<>();
                initButtonSendToDev(ai.gameGlobalID, itemList, ai);
                initButtonGameOverForTheGame(ai.gameGlobalID, itemList, ai);
                // The dialog shows the names of the collected items, and a tap runs the action at
                // the same index; the admin-only entry may be absent, so there can be one or two
                // entries.
                final ZTSAlertDialogItems adil = new ZTSAlertDialogItems(itemList);
                AlertDialog alert = new AlertDialog.Builder(getLifecycleActivity()).setItems(adil.getNameList(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adil.run(which);
                    }
                }).setTitle(R.string.ZTS_Select).show();
                return true;
            }
        });
    }

    /**
     * Inserts at a growing index so templates keep their stored order ahead of existing entries;
     * for example, templates T1 and T2 with entries A and B give T1, T2, A, B.
     */
    private void refreshListAddTemplateLines() {
        if (TemplatesManager.hasTemplates()) {
            int i = 0;
            for (GameForm.MapCreateParam mcp : TemplatesManager.gameTemplates.templates) {
                ArrayItem ai = new ArrayItem(mcp);
                arrayItems.add(i, ai);
                i++;
            }
        }
    }

    /**
     * A list row is either a network game, known only by its id, or a template, known only by its
     * templatePack with a null id; isTemplate tells them apart.
     */
    class ArrayItem {

        /**
         * The loaded game, if any; both long-press menu builders read it and fall back or hide
         * their entry when it is null.
         */
        Game game;
        String gameGlobalID;
        Game.EGameStatus status;
        int downloadedGameVersion;
        Drawable drawableIntroImage;
        LocalSaveManager.NetGameResult netGameResult;
        int waitForNextTurnInMinutes;
        boolean isTemplate = false;
        public boolean isThreadRunningForIt = false;
        GameForm.MapCreateParam templatePack;

        public ArrayItem(String gameGlobalID) {
            this.gameGlobalID = gameGlobalID;
        }

        public ArrayItem(GameForm.MapCreateParam templatePack) {
            this.isTemplate = true;
            this.templatePack = templatePack;
        }
    }


    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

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
     * Adds a menu entry that emails the game's details together with the app, user and device info
     * block; when no game is loaded, only the global id is sent.
     */
    public void initButtonSendToDev(final String globalID, ArrayList<ZTSAlertDialogItems.Item> itemList, final ArrayItem ai) {

        itemList.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_send_game_id_to_dev), new Runnable() {
            @Override
            public void run() {
                String txt = (ai.game != null) ?
                        (
                                "Game name:" + ai.game.gameName +
                                 "\nGame global id:" + ai.game.globalGameID +
                                 "\nGame Status:" + ai.game.status +
                                 "\nmapname:" + ai.game.mWorldMap.mapName +
                                 "\nCurr Player id:" + ai.game.turnHandler.currentPlayer.globalID +
                                 "\nCurr Player name:" + ai.game.turnHandler.currentPlayer.name +
                                 "\nCurr Player controller:" + ai.game.turnHandler.currentPlayer.controller +
                                 "\nTurn count:" + ai.game.turnGlobalCounter +
                                 "\nIsNetwork game:" + ai.game.isNetworkGame +
                                "\n")
                : "globalid:" + ai.gameGlobalID + "\n";
                ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, "Game we discussed (from network games list)", "Hello dev! This was the game we discussed:" + globalID + ":\n\n" +txt +"\n\n" + ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(getLifecycleActivity()));
            }
        }));

    }

    /**
     * The entry is added only when the game is loaded and the user is an admin. After a Yes
     * confirmation, it sets the status to GAME_OVER and saves the game with the SAVE and
     * SYNC_STATUS options.
     */
    public void initButtonGameOverForTheGame(final String globalID, ArrayList<ZTSAlertDialogItems.Item> itemList, final ArrayItem ai) {
        final Game game = ai.game;
        if (game != null && AccountFragment.isUserAdmin(getLifecycleActivity())) {
            itemList.add(new ZTSAlertDialogItems.Item("GAME Over for the game", new Runnable() {
                public void run() {
                    AlertDialog ad = new AlertDialog.Builder(getLifecycleActivity()).setTitle(R.string.ZTS_Confirmation).setTitle("GAME over?").setNegativeButton(R.string.ZTS_No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.ZTS_Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            game.status = Game.EGameStatus.GAME_OVER;
                            LocalSaveManager.saveGameSyncedWithOptions(getLifecycleActivity(),
                                    LocalSaveManager.ESaveGameOptions.SAVE, LocalSaveManager.ESaveGameOptions.SYNC_STATUS,
                                    game, globalID, true, 0);
                        }
                    }).show();
                }
            }));
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(ArrayItem ai, WorldMap.Tile[][] retGame);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(ArrayItem ai, WorldMap.Tile[][] retGame) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NetworkGamesFragment() {
    }

    /**
     * Throws if the host activity does not implement Callbacks, so mCallbacks is always either the
     * host or the no-op dummy.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Game.cacheLoggedUser(getLifecycleActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // NETWORK_JOIN gets the layout that includes chat; every other list type uses the plain
        // list layout.
        int layout_page = R.layout.any_list;
        if (listType == PredefMapsFragment.EListType.NETWORK_JOIN) {
            layout_page = R.layout.network_list_with_chat;
        }
        return inflater.inflate(layout_page, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated; each created view registers once and each
        // destroyed view unregisters once.
        getLifecycleActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(arrayItems.get(position), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public TextView emptyText;
    /**
     * The task keeps only a weak reference back to this fragment, so a running request does not
     * keep a destroyed fragment in memory.
     */
    private WeakReference<LoadGameListAsyncTask> asyncTaskWeakRef;

    /**
     * Each call creates a fresh task, because an AsyncTask can be executed only once.
     */
    private void startNewAsyncTask() {
        LoadGameListAsyncTask loadGameListAsyncTask = new LoadGameListAsyncTask(this);
        asyncTaskWeakRef = new WeakReference<>(loadGameListAsyncTask);
        loadGameListAsyncTask.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        emptyText = new TextView(getLifecycleActivity());
        getListView().setEmptyView(emptyText);
        emptyText.setText(R.string.network_list_emptytext_searching);

        // Keeps this instance across configuration changes, but the view is still recreated, so
        // each new view starts another load and registers the receiver again.
        setRetainInstance(true);
        startNewAsyncTask();

        getLifecycleActivity().registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_NETW_ACTION));

        }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION clears the check on the previously stored position; any other value checks
     * that row. The new value is then stored either way.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

    private static class LoadGameListAsyncTask extends AsyncTask <Void, Void, NetGameListResult> {

        private WeakReference<NetworkGamesFragment> fragmentWeakRef;
        private LoadGameListAsyncTask(NetworkGamesFragment ngActivity) {
            super();
            fragmentWeakRef = new WeakReference<>(ngActivity);
        }

        /**
         * Returns null if the fragment has been collected, is detached, or its activity is
         * finishing or destroyed; doInBackground then returns null, which onPostExecute ignores.
         */
        private FragmentActivity getSafeFragmentActivity() {
            if (fragmentWeakRef == null) {
                return null;
            }
            NetworkGamesFragment fragment = fragmentWeakRef.get();
            if (fragment == null) return null;
            FragmentActivity fragmentActivity = fragment.getLifecycleActivity();
            if (fragmentActivity == null || fragmentActivity.isFinishing() || fragmentActivity.isDestroyed()) return null;
            return fragmentActivity;
        }

        @Override
        protected NetGameListResult doInBackground(Void... params) {
            FragmentActivity fragmentActivity = getSafeFragmentActivity();
            if(fragmentActivity == null) return null;
            NetGameListResult result = new NetGameListResult();
            BufferedReader readerBuffered = null;
            HttpURLConnection conn = null;

            // Without a connection, no request is made and NO_NETWORK leads to its own message.
            if (!ZTSPacket.isInternetConnected(fragmentActivity, false)) {
                result.result = ENetGameListResult.NO_NETWORK;
                return result;
            }

            String user = null;
            try {
                // If encoding fails, user stays null and string concatenation puts the text "null"
                // into the query.
                user = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                user = null;
                e.printStackTrace();
            }
            try {
                // The query carries the app prefix, the list type's enum name and the URL-encoded
                // player id.
                String link = ZTSHttp.safeHttpsUrl(Defines.URL_GET_NETWORK_GAME_LIST) +
                        "?project=" + Defines.APP_PREFIX + "&listtype=" + listType.name() + "&user=" + user;
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                // Connecting and reading have a time limit here. A timeout and any other I/O
                // failure both end as CONNECT_PROBLEM.
                conn.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
                conn.setReadTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
                conn.connect();

                // Lines are joined without separators, which is enough for JSON because line
                // breaks are not significant in it.
                readerBuffered = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String responseString = "";

                while ((line = readerBuffered.readLine()) != null) {
                    responseString += line;
                }

                try {
                    // the server answers with one object: "size" and the ids keyed "0".."size-1"
                    JSONArray jArray = new JSONArray("[" + responseString + "]");
                    JSONObject json_data = new JSONObject();

                    // Starts empty so that a body with no objects ends as NO_GAMES_FOUND; each
                    // object that is parsed replaces the array, so only the last object's ids
                    // remain.
                    result.gameGlobalIDs = new String[0];
                    for (int i = 0; i < jArray.length(); i++) {
                        json_data = jArray.getJSONObject(i);
                        int size = Integer.valueOf(json_data.getString("size"));
                        result.gameGlobalIDs = new String[size];
                        Log.v("NET_GAMELIST", "cnt:" + size);
                        for (int j = 0; j<size; j++) {
                            String data = json_data.getString(String.valueOf(j));
                            Log.v("NET_GAMELIST", "data:"+ data);
                            result.gameGlobalIDs[j] = data;
                        }
                    }
                    // Only OK guarantees a non-null, non-empty gameGlobalIDs; every other result
                    // leaves it null or empty, and onPostExecute reads it only when it has chosen
                    // no error message.
                    if (result.gameGlobalIDs.length > 0) {
                        result.result = ENetGameListResult.OK;
                    } else {
                        result.result = ENetGameListResult.NO_GAMES_FOUND;
                    }
                } catch (JSONException e ) {
                    result.result = ENetGameListResult.JSON_PROBLEM;
                    e.printStackTrace();
                }

            } catch (SocketTimeoutException e) {
                result.result = ENetGameListResult.CONNECT_PROBLEM;
                e.printStackTrace();
            } catch (IOException e) {
                result.result = ENetGameListResult.CONNECT_PROBLEM;
                e.printStackTrace();
            }

            finally {
                // Closes the reader and then disconnects; a failure during cleanup is ignored so
                // it cannot replace the result already set.
                if (readerBuffered != null) {
                    try {
                        readerBuffered.close();
                    } catch (IOException ignored) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(NetGameListResult result) {
            super.onPostExecute(result);
            // Returns without doing anything when the fragment is gone, it has no activity, or
            // doInBackground returned null.
            if (fragmentWeakRef==null) return;
            NetworkGamesFragment currentFragment = fragmentWeakRef.get();
            if (currentFragment==null) return;
            Context ctx = currentFragment.getLifecycleActivity();
            if (ctx==null || result==null) return;
            int errDescriptionStringRes = 0;
            // Maps each failure to a message string; OK falls to the default and gives 0, which
            // means no error.
            switch (result.result) {
                case CONNECT_PROBLEM:
                    errDescriptionStringRes = R.string.network_list_emptytext_server_down; break;
                case NO_GAMES_FOUND:
                    errDescriptionStringRes = R.string.network_list_emptytext_notfound; break;
                case NO_NETWORK:
                    errDescriptionStringRes = R.string.network_list_emptytext_no_network; break;
                case JSON_PROBLEM:
                    errDescriptionStringRes = R.string.network_list_emptytext_server_json_error; break;
                default:
                    errDescriptionStringRes = 0;
            }
            boolean showFurtherGameCreateButtonAfterErrorDescription = errDescriptionStringRes!=0;

            final FragmentActivity activity = currentFragment!=null ? currentFragment.getLifecycleActivity() : null;
            // On error, the message goes both to the empty view and to a dialog whose neutral
            // button opens PredefMapsActivity with the MAPS list type and CLEAR_TOP set, so the
            // user can create a game instead.
            if (showFurtherGameCreateButtonAfterErrorDescription && activity!=null) {
                final VisualPack.ArtDialog ownDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                currentFragment.emptyText.setText(errDescriptionStringRes);
                ownDialog.txtTitle.setText(R.string.ZTS_Information);
                ownDialog.txtMsg.setText(errDescriptionStringRes);
                ownDialog.btOK.setVisibility(View.GONE);
                ownDialog.btNeutral.setText(R.string.network_list_emptytext_create_game);
                ownDialog.btNeutral.setVisibility(View.VISIBLE);
                ownDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent i = new Intent(ctx, PredefMapsActivity.class);
                        i.putExtra(EXTRA_LIST_TYPE, PredefMapsFragment.EListType.MAPS);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ctx.startActivity(i);
                    }
                });
                ownDialog.show();
            }


            if (currentFragment==null) return;
            String copyPasteGameKeyFromClipboardForChecking = null;
            try {
                // Reads the clipboard so that a pasted game id can be shown at the top of the
                // list; any failure leaves the value null and no id matches it.
                ClipboardManager manager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                copyPasteGameKeyFromClipboardForChecking = String.valueOf(manager.getText());
            } catch (Exception e) {
            }
            // Cleared even on error, so after a failure the list shows only the templates that
            // refreshList adds.
            currentFragment.arrayItems.clear();
            if (!showFurtherGameCreateButtonAfterErrorDescription) {
                for(int i = 0; i<result.gameGlobalIDs.length; i++) {
                    String globalID = result.gameGlobalIDs[i];
                    // Own-game lists skip ids that are already in the local saved-game list, so
                    // they show only games that are not stored locally.
                    if (listType == PredefMapsFragment.EListType.NETWORK_OWN || listType == PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE) {
                        if (!LocalSaveManager.getLs(currentFragment.getLifecycleActivity()).getGameList().globalIDs.contains(globalID)) {
                            currentFragment.arrayItems.add(currentFragment.new ArrayItem(globalID));
                        }
                    } else {
                        // the game whose id is in the clipboard is also shown on top
                        if (ZTSPacket.cmpString(globalID, copyPasteGameKeyFromClipboardForChecking)) {
                            // The matching id is also added again in its normal place below, so it
                            // appears twice in the list.
                            currentFragment.arrayItems.add(0, currentFragment.new ArrayItem(globalID));
                        }
                        currentFragment.arrayItems.add(currentFragment.new ArrayItem(globalID));
                    }
                }
                // Runs after the filtering above. For example, if the server returns three ids and
                // all three are saved locally, the list ends up empty and this information dialog
                // is shown.
                if ((listType == PredefMapsFragment.EListType.NETWORK_OWN || listType == PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE) &&
                        currentFragment.arrayItems.size()==0 && activity != null) {
                    final VisualPack.ArtDialog ownDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                    ownDialog.txtTitle.setText(R.string.ZTS_Information);
                    ownDialog.txtMsg.setText(R.string.network_list_emptytext_own_games_empty);
                    ownDialog.btCancel.setVisibility(View.GONE);
                    ownDialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            ownDialog.cancel();
                        }
                    });
                    ownDialog.show();
                }
            }
            // The activity is checked again because refreshList needs it for the adapter and the
            // list view.
            if (currentFragment.getLifecycleActivity() != null) {
                currentFragment.refreshList();
            }
        }
    }
    /**
     * Set by doInBackground and read only by onPostExecute; gameGlobalIDs is filled only when the
     * reply parsed as JSON.
     */
    static class NetGameListResult {
        String[] gameGlobalIDs;
        ENetGameListResult result;
    }
    /**
     * OK is the only value with no message; each of the other four leads to its own empty-list
     * text and dialog.
     */
    enum ENetGameListResult {
        OK, NO_NETWORK, CONNECT_PROBLEM, JSON_PROBLEM, NO_GAMES_FOUND
    }

}
