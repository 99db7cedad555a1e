/*
 * Shows a list of maps to pick from and lets the user act on them through a long-press menu. The
 * static listType and listID are shared by every instance and decide which layout is inflated and
 * which maps refreshListLoadMapNames puts into mapNames. For the fixed list, the kind toggle
 * filters the maps first and the size toggle second. refreshList then wraps mapNames in a fresh
 * PredefMapsArrayAdapter; it runs on resume, on filter clicks, after deletions and whenever the
 * refresh broadcast arrives. A tap hands the chosen map to the hosting activity through Callbacks,
 * and a long press builds a menu whose entries depend on the listing and the user's account.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentHolderList;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;

import java.util.ArrayList;
import java.util.Map;

public class PredefMapsFragment extends ListFragment {
	/**
	 * Thin wrapper over getActivity(); like it, it returns null while the fragment is not
	 * attached, and the menu and dialog runnables below call it when they run.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    public static final String EXTRA_LIST_TYPE = "list_type";
    public static final String EXTRA_LIST_ID = "list_id";

    /**
     * Static, so one value is shared by every instance and by the static helpers. It must be set
     * before the fragment is created, since onCreateView, refreshListLoadMapNames and the
     * long-press menu all read it.
     */
    public static EListType listType = EListType.MAPS;
    // -100: random maps, -101: custom maps, -102: market maps
    public static int listID = Maps.MAP_LIST_FIX;

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Replaced as a whole by refreshListLoadMapNames rather than edited in place; volatile makes
     * each new reference visible to other threads. onListItemClick indexes into it, so it must be
     * the same list the current adapter shows.
     */
    volatile ArrayList<MapIdentLazy> mapNames = new ArrayList<>();
    /**
     * Never null: it starts as the no-op sDummyCallbacks, becomes the activity in onAttach and
     * goes back to the dummy in onDetach, so a click arriving after detach does nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private LinearLayout llFilters;
    /**
     * btSizes and btKind are only looked up and initialised in onCreateView for the fixed listing.
     * The filter methods read their state keys, so they may only run for that listing.
     */
    private ZTSMultiToggleButton btSizes;
    private ZTSMultiToggleButton btKind;

    /**
     * Only assigned for the non-market layout, and only written by refreshList for the fixed
     * listing.
     */
    private TextView txCount;

    /**
     * No-op receiver used while no activity is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(MapIdent mi, WorldMap.Tile[][] tileGrid) {
        }
    };

    public enum EListType{
        CAMPAIGN,
        MAPS,
        NETWORK_JOIN,
        NETWORK_OWN,
        NETWORK_OWN_ACTIVE,
        LAUNCH_LOCAL_SAVED_RUNNING_GAME,
        ADMIN_NETWORK_RUNNING,
        ADMIN_NETWORK_LONG_WAITING
    }

    public interface Callbacks {
        void onItemSelected(MapIdent mi, WorldMap.Tile[][] tileGrid);
    }

    public static boolean isCustomMapListing() {
        return listID == Maps.MAP_LIST_CUSTOM;
    }

    public static boolean isMarketMapListing() {
        return listID == Maps.MAP_LIST_MARKET_SKIRMISH;
    }
    public static boolean isMarketMapOrCustomListing() {
        return isMarketMapListing() || isCustomMapListing();
    }

    /**
     * The fixed list is the only listing that gets the kind and size filter bar and the map count.
     */
    public static boolean isRandomMapListing() {
        return listID == Maps.MAP_LIST_FIX;
    }

    /**
     * Sends BROADCAST_REFRESH_ACTION through the application context. Every instance whose view is
     * alive has broadcastReceiver registered for it and reloads its maps, so any code can refresh
     * open lists without holding a reference to them.
     */
    public static void refreshListsWithBroadcast() {

        Intent broadcastIntent = new Intent(BROADCAST_REFRESH_ACTION);
        ZTSApplication.getContext().sendBroadcast(broadcastIntent);

    }

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it only fires while the
     * list view exists. It always reloads map names before rebuilding the adapter.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refreshList(true);
        }
    };

    public final static String BROADCAST_REFRESH_ACTION = "com.tellevan.ageofstrategy.refreshpredefs";

    /**
     * For INVALID_POSITION it unchecks the previously activated row rather than the given one;
     * otherwise it checks the new row. The position is remembered for onSaveInstanceState.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }


    /**
     * Each name is also the state key of a size toggle item, so ESizes.valueOf on the button's
     * current key must find a match or it throws IllegalArgumentException.
     */
    enum ESizes{
        ALL,
        SMALL,
        MED,
        BIG,
        HUGE
    }

    /**
     * Names double as kind toggle state keys, read back with EKind.valueOf in
     * getFilteredListByKind.
     */
    enum EKind{
        ALL,
        RANDOM,
        PRESET_TC,
        MULTIPLAYER,
        CUSTOM
    }

    /**
     * Reads all stored map idents of the given type, wraps each in a MapIdentLazy and registers it
     * in Maps.maps under the key from MapPersistHandler.toMapKey. Every stored map is registered,
     * even those not returned. Only maps whose random flag equals isRandom go into the result: the
     * CUSTOM kind filter asks for random ones, and the custom and market campaign listings ask for
     * non-random ones. A null holder list gives an empty list.
     */
    public ArrayList<MapIdentLazy> getCustomDesignedMaps(boolean isRandom, MapPersistHandler.EMapidentType type){
        MapIdentHolderList custommap = MapPersistHandler.listMapIdents(type);

        ArrayList<MapIdentLazy> acc = new ArrayList<>();
        if (custommap!=null) {
            for(Map.Entry<String, MapIdentHolder> entry : custommap.entrySet()) {
                String mapKey = entry.getKey();
                MapIdentHolder mih = custommap.get(mapKey);

                MapIdentLazy mil = new MapIdentLazy(mih, false);

                String mapKeyRetrieve = MapPersistHandler.toMapKey(mapKey);

                Maps.maps.put(mapKeyRetrieve, mil);
                Log.e("LOADMAPS", "User/market map:" + mapKey + " type:" + type.name());
                if (isRandom == mih.getMapIdent().isRandomMap() || !isRandom == !mih.getMapIdent().isRandomMap()){
                    acc.add(mil);
                }
            }
        }

        return acc;
    }

    /**
     * Applies the kind filter first and then the size filter to its output, so a map appears only
     * if it passes both. With the CUSTOM kind, the input is replaced by the user-designed random
     * maps, which are still filtered by size.
     */
    public ArrayList<MapIdentLazy> getFilteredList(ArrayList<MapIdentLazy> list) {
        ArrayList<MapIdentLazy> filteredKind = getFilteredListByKind(list);
        ArrayList<MapIdentLazy> filteredKindSize = getFilteredListBySize(filteredKind);
        return filteredKindSize;
    }

    /**
     * Classifies each map by scanning only what the selected kind needs. A map is multiplayer if
     * any starter player has the MULTIPLAYER controller. It is true combat if, not being
     * multiplayer, any tile unit carries a 2, 4 or 6 player spawn point action. MULTIPLAYER keeps
     * the first group, PRESET_TC the second, RANDOM keeps maps in neither, and ALL keeps
     * everything without scanning. For example, under RANDOM a map with a spawn point unit but no
     * multiplayer starter is true combat and is dropped.
     */
    public ArrayList<MapIdentLazy> getFilteredListByKind(ArrayList<MapIdentLazy> list) {
        EKind e = EKind.valueOf(btKind.getCurrentStateKey());

        ArrayList<MapIdentLazy> acc = new ArrayList<>();

        if (e == EKind.CUSTOM){
            //add the user designed maps
            acc = getCustomDesignedMaps(true, MapPersistHandler.EMapidentType.USER);
        } else {
            for(MapIdentLazy mil : list) {
                MapIdent mi = mil.getMapIdent();

                boolean isMutiplayer = false;
                // The starter player scan is skipped for PRESET_TC and ALL, leaving isMutiplayer
                // false there.
                if (e == EKind.MULTIPLAYER || e == EKind.RANDOM) {
                    if (mi.starterPlayer != null && mi.starterPlayer.length > 0) {
                        for (Maps.StarterPlayer sPlayer : mi.starterPlayer) {
                            if (sPlayer.controllerType == Defines.EController.MULTIPLAYER) {
                                isMutiplayer = true;
                                break;
                            }
                        }
                    }
                }

                boolean isTrueCombat = false;
                // A multiplayer map is never scanned for spawn points, so under RANDOM it is
                // already excluded without walking the tiles.
                if (!isMutiplayer  && (e == EKind.PRESET_TC || e == EKind.RANDOM)) {
                    if (mi.tileUnits != null) {
                        boolean isFound = false;

                        for (int i = 0; i < mi.tileUnits.length; i++) {
                            for (int j = 0; j < mi.tileUnits[i].length; j++) {
                                Unit u = mi.tileUnits[i][j];
                                if (u != null) {
                                    if (u.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER)
                                            || u.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER)
                                            || u.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER)) {
                                        isFound = true;
                                        break;
                                    }
                                }

                            }
                            // The inner break only leaves the column loop; this one also stops the
                            // row loop once a spawn point is found.
                            if (isFound) {
                                break;
                            }
                        }
                        if (isFound) {
                            isTrueCombat = true;
                        }

                    }
                }

                // ALL matches any map, and RANDOM is the only branch that needs both flags to be
                // false.
                if (   (isMutiplayer && e == EKind.MULTIPLAYER)
                        || (isTrueCombat && e == EKind.PRESET_TC)
                        || (!isMutiplayer && !isTrueCombat && e == EKind.RANDOM)
                        || e == EKind.ALL) {
                    acc.add(mil);
                }
            }
        }

        return acc;
    }

    /**
     * Buckets each map by its cell count: below 400 (20x20) is SMALL, below 900 (30x30) is MED,
     * below 2401 (49x49) is BIG, and anything larger is HUGE. A 25x25 map has 625 cells and falls
     * into MED; a 49x49 map has 2401 and is HUGE. With ALL selected no bucket matches, and the
     * check below adds each map exactly once.
     */
    public ArrayList<MapIdentLazy> getFilteredListBySize(ArrayList<MapIdentLazy> list) {
        ArrayList<MapIdentLazy> acc = new ArrayList<>();

        for(MapIdentLazy mil : list) {
            MapIdent mi = mil.getMapIdent();

            ESizes e = ESizes.valueOf(btSizes.getCurrentStateKey());

            if (mi.sizeRows * mi.sizeColumns < 20*20) {
                if (e == ESizes.SMALL) {
                    acc.add(mil);
                }
            } else if (mi.sizeRows * mi.sizeColumns < 30*30) {
                if (e == ESizes.MED) {
                    acc.add(mil);
                }
            } else if (mi.sizeRows * mi.sizeColumns < 49*49) {
                if (e == ESizes.BIG) {
                    acc.add(mil);
                }
            } else {
                if (e == ESizes.HUGE) {
                    acc.add(mil);
                }
            }

            if (e == ESizes.ALL) {
                acc.add(mil);
            }

        }
        return acc;
    }


    /**
     * Only in the market listing. After a confirmation dialog, it deletes every market map held by
     * the current adapter's data list, i.e. the rows on screen. It then flushes and reloads the
     * maps through the reinitializer before refreshing.
     */
    public void initButtonDeleteAllMarketMaps(ArrayList<ZTSAlertDialogItems.Item> itm){
        if (PredefMapsFragment.isMarketMapListing()) {
            itm.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.predef_maps_menu_del_all_market_skirmish_map), new Runnable() {
                @Override
                public void run() {

                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());

                    dialog.txtTitle.setText(R.string.ZTS_Confirmation);

                    dialog.txtMsg.setText(R.string.predef_maps_menu_confirm_del_all_market_skirmish_map);

                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter is read at click time, so the rows deleted are those
                            // shown when OK is pressed.
                            for (MapIdentLazy mi : ((PredefMapsArrayAdapter)getListView().getAdapter()).dataList) {
                                MapPersistHandler.deleteMapIdent(MapPersistHandler.EMapidentType.MARKET, mi.mapKey);
                            }

                            //flush and reload the maps
                            Game.callReinitializer(getLifecycleActivity(), Game.EReinitializeType.MAPS_FLUSH, true);

                            refreshList(true);

                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
            }));
        }

    }

    /**
     * Added only when isAdd is true, which the long-press handler sets for TMX-free map keys that
     * the account lists as user-designed. Unlike the market deletions it asks for no confirmation.
     * Instead of a full flush, it drops the key from the current listID's list in Maps before
     * reloading.
     */
    public void initButtonDeleteCustomMap(MapIdent mi, boolean isAdd, ArrayList<ZTSAlertDialogItems.Item> itm){
        if (isAdd) {
            itm.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_del_custom_map), new Runnable() {
                @Override
                public void run() {
                    MapPersistHandler.deleteMapIdent(MapPersistHandler.EMapidentType.USER, mi.mapKey);

                    //immediate refresh
                    Maps.removeMapFromList(mi.mapKey, PredefMapsFragment.listID);
                    refreshList(true);
                }
            }));
        }

    }

    /**
     * Shown only in the market listing. After confirmation it deletes this one market map, flushes
     * and reloads the maps, and refreshes the list.
     */
    public void initButtonDeleteMarketMap(MapIdent mi, ArrayList<ZTSAlertDialogItems.Item> itm){


        if (PredefMapsFragment.isMarketMapListing()) {
            itm.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.predef_maps_menu_del_market_skirmish_map), new Runnable() {
                @Override
                public void run() {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());

                    dialog.txtTitle.setText(R.string.ZTS_Confirmation);

                    dialog.txtMsg.setText(R.string.predef_maps_menu_confirm_del_market_skirmish_map);

                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            MapPersistHandler.deleteMapIdent(MapPersistHandler.EMapidentType.MARKET, mi.mapKey);

                            //flush and reload the maps
                            Game.callReinitializer(getLifecycleActivity(), Game.EReinitializeType.MAPS_FLUSH, true);


                            refreshList(true);

                            dialog.cancel();
                        }
                    });

                    dialog.show();


                }
            }));
        }

    }


    /**
     * Always added, for every listing and map; the runnable starts a random game setup based on
     * mi.
     */
    public void initButtonMakeDraftRandomMap(MapIdent mi, ArrayList<ZTSAlertDialogItems.Item> itm){
        itm.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_create_random_map), new Runnable() {
            @Override
            public void run() {
                MapEditTypeSetupFragment.startRandomGameBasedOnRandomMap(getLifecycleActivity(), mi);
            }
        }));
    }


    /**
     * Added only when a saved game exists for the map. The game is loaded when the menu is built,
     * not when the entry is tapped, and the tap changes that same object. Its global id gets the
     * DRAFT_CLONE prefix when isAdd is false, or DRAFT otherwise; it is then marked as a map
     * design draft and saved.
     */
    public void initButtonMakeDraftSkirmishMap(MapIdent mi, String globalID, boolean isAdd, ArrayList<ZTSAlertDialogItems.Item> itm){
        if (globalID != null) {


            // isNameChange is true when isAdd is false, and those drafts also get a new map key
            // and file name.
            final boolean isNameChange = !isAdd;
            final Game game = LocalSaveManager.getLs(getLifecycleActivity()).loadGameFromPhone(globalID, null);

            String desc = Lang.getString(R.string.map_edit_make_draft_skirmish_from_game);
            Runnable runAdd = new Runnable() {
                @Override
                public void run() {


                    if (isNameChange) {
                        game.globalGameID = "DRAFT_CLONE" + game.globalGameID;
                    } else {
                        game.globalGameID = "DRAFT" + game.globalGameID;
                    }
                    game.isMapDesignDraft = true;

                    //serial deserial
                    Gson gson = new Gson();

                    // A Gson round trip gives the game its own MapIdent object, so renaming the
                    // key and file name below leaves mi and the listed map untouched.
                    String ser =  gson.toJson(mi);
                    MapIdent miNew = gson.fromJson(ser, MapIdent.class);
                    game.modifiedMapIdent = miNew;

                    if (isNameChange) {
                        // The clone key is built from a fresh custom map id and used as both
                        // mapKey and fileName, so the draft does not reuse the source map's key.
                        String newMapKey = Maps.getCustomMapID() + "Clone";
                        game.modifiedMapIdent.mapKey = newMapKey;
                        game.modifiedMapIdent.fileName = newMapKey;
                    }
                    // The copy starts unpublished whatever the source map's flag was.
                    game.modifiedMapIdent.isPublishedOnDeviceDesignedMap = false;

                    LocalSaveManager.saveGameSyncedWithOptions(getLifecycleActivity(), LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);

                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());

                    dialog.txtTitle.setText(R.string.ZTS_Confirmation);

                    dialog.txtMsg.setText(R.string.map_edit_make_draft_from_game_succ);
                    // Informational dialog: only OK is shown, and it just closes.
                    dialog.btCancel.setVisibility(View.GONE);

                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();



                }
            };

            itm.add(new ZTSAlertDialogItems.Item(desc, runAdd));
        }

    }

    /**
     * Admin-only entry that sends an email whose subject and body name the map key.
     */
    public void initButtonSendGameNameToDev(MapIdent mi, ArrayList<ZTSAlertDialogItems.Item> itm){
        if (AccountFragment.isUserAdmin(getLifecycleActivity())) {
            itm.add(new ZTSAlertDialogItems.Item("DEV game name send", new Runnable() {
                @Override
                public void run() {

                    ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX + "-Dev mapname info:" + mi.mapKey, "The " + mi.mapKey + " map is: ", null, ZTSPacket.ESendAnyEmailTypes.Message);
                }
            }));

        }

    }

    /**
     * Added when a saved game exists. At tap time the game is loaded and serialized to JSON with
     * Gson, and the JSON is attached as sndgame.game to a message whose subject carries the global
     * id.
     */
    public void initButtonSendGameToDev(String globalID, ArrayList<ZTSAlertDialogItems.Item> itm){
        if (globalID != null) {
            itm.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_send_game_to_dev), new Runnable() {
                @Override
                public void run() {

                    final Game game = LocalSaveManager.getLs(getLifecycleActivity()).loadGameFromPhone(globalID, null);

                    Gson gson = new Gson();
                    String mapJsonString = gson.toJson(game);
                    String desc = "Attached" +  globalID;

                    ZTSPacket.EmailAttachments emailAttachments = new ZTSPacket.EmailAttachments("sndgame.game", mapJsonString);
                    ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX + "-ForInvestigation:" + globalID, desc, emailAttachments, ZTSPacket.ESendAnyEmailTypes.Message);


                }
            }));

        }

    }

    /**
     * Rejects any host activity that does not implement Callbacks, so mCallbacks can be called
     * without a type check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }


    /**
     * Runs the MAPS reinitializer before the view and list are built. When the fragment is
     * restored from saved state, user-created maps are also loaded through LoadMaps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Game.callReinitializer(getLifecycleActivity(), Game.EReinitializeType.MAPS);
        if (savedInstanceState!= null){
            LoadMaps.loadMapsUserCreated(getLifecycleActivity(), null);
        }

    }

    /**
     * Picks the layout from listID. The market listing gets its own layout, with buy, own and
     * revise buttons and no filter bar or count view. The others share one layout whose filter bar
     * is visible only for the fixed list; its toggles start on ALL and any press reloads the list.
     * The first load of map names happens here, after the toggles exist, because the filters read
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =null;
        if (isMarketMapListing()){
            view = inflater.inflate(R.layout.market_map_listing_as_predef_maps, container, false);
        } else {
            view = inflater.inflate(R.layout.predef_maps_list_fragment, container, false);

            llFilters = view.findViewById(R.id.llFilters);
            txCount = view.findViewById(R.id.txCount);

            if (isRandomMapListing()) {
                llFilters.setVisibility(View.VISIBLE);

                btSizes = view.findViewById(R.id.btSize);
                btKind = view.findViewById(R.id.btKind);

                txCount = view.findViewById(R.id.txCount);

                ZTSMultiToggleButton.StateItem[] stateSet;
                int initialPos = 0;

                stateSet = new ZTSMultiToggleButton.StateItem[5];
                stateSet[0] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_all), null, EKind.ALL.name());
                stateSet[1] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_random), null, EKind.RANDOM.name());
                stateSet[2] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_preset), null, EKind.PRESET_TC.name());
                stateSet[3] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_multi), null, EKind.MULTIPLAYER.name());
                stateSet[4] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_own), null, EKind.CUSTOM.name());

                btKind.initButton(stateSet, initialPos);

                initialPos = 0;

                stateSet = new ZTSMultiToggleButton.StateItem[5];
                stateSet[0] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_all), null, ESizes.ALL.name());
                stateSet[1] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_small), null, ESizes.SMALL.name());
                stateSet[2] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_med), null, ESizes.MED.name());
                stateSet[3] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_big), null, ESizes.BIG.name());
                stateSet[4] = new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_huge), null, ESizes.HUGE.name());

                btSizes.initButton(stateSet, initialPos);

                View.OnClickListener onClickListenerButtonFilter = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshList(true);
                    }
                };
                btSizes.setOnClickListener(onClickListenerButtonFilter);
                btKind.setOnClickListener(onClickListenerButtonFilter);

            } else{
                llFilters.setVisibility(View.GONE);

            }




        }

        // Any exception while loading the map names ends the app run through GameForm instead of
        // showing a partial list.
        try {


            refreshListLoadMapNames();

        } catch (Exception e){
            Log.e("Terminate:", "exc:" + Log.getStackTraceString(e));
            GameForm.terminateAppRun(getLifecycleActivity());
        }
        return view;
    }

    /**
     * Undoes the receiver registration from onViewCreated and stops the adapter's dm thread so it
     * does not outlive the view.
     */
    @Override
    public void onDestroyView() {
        getLifecycleActivity().unregisterReceiver(broadcastReceiver);
        if (getListAdapter() instanceof PredefMapsArrayAdapter)
            ((PredefMapsArrayAdapter) getListAdapter()).dm.stopThread();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
    }

    /**
     * Looks up the map in mapNames by position, which lines up with the rows because refreshList
     * builds the adapter from mapNames. No tile grid is passed.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        mCallbacks.onItemSelected(mapNames.get(position).getMapIdent(), null);
    }

    /**
     * Passes false, so the adapter is rebuilt from the names already loaded rather than reloading
     * them.
     */
    @Override
    public void onResume() {
        GameForm.quitIfNoResources(getLifecycleActivity());

        refreshList(false);
        super.onResume();
    }

    /**
     * Stores the activated position only when one is set; onViewCreated restores it only if the
     * key is present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GameForm.quitIfNoResources(getLifecycleActivity());

        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }

        // A long press builds a menu of actions for that map. The global id of the map's saved
        // game, if any, decides whether the send-to-dev and draft entries appear. isAdd is true
        // only for TMX-free map keys that the account marks as user-designed. Items are added in
        // call order, which is the order shown, and a choice runs the matching item's runnable.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads from the adapter rather than from mapNames.
                MapIdentLazy milLazy =  (MapIdentLazy) getListView().getAdapter().getItem(i);
                MapIdent mi = milLazy.getMapIdent();

                LocalSaveManager ls = LocalSaveManager.getLs(getLifecycleActivity());
                final String globalID = ls.getGlobalIDForMapName(mi.mapKey, false);
                boolean isAdd = false;
                if  (Maps.isTMXFreeMapID(mi.mapKey)) {
                    AccountDataHandler ach = new AccountDataHandler(getLifecycleActivity());
                    isAdd = ach.getAccountData().isUserDesignedMap(mi.mapKey);
                }


                final ArrayList<ZTSAlertDialogItems.Item> itm = new ArrayList<ZTSAlertDialogItems.Item>();
                initButtonSendGameToDev(globalID, itm);
                initButtonSendGameNameToDev(mi, itm);
                initButtonMakeDraftRandomMap(mi, itm);
                initButtonDeleteMarketMap(mi, itm);
                initButtonDeleteAllMarketMaps(itm);
                initButtonDeleteCustomMap(mi, isAdd, itm);

                initButtonMakeDraftSkirmishMap(mi, globalID, isAdd, itm);

                final ZTSAlertDialogItems dialogItems = new ZTSAlertDialogItems(itm);

                new AlertDialog.Builder(getLifecycleActivity()).setItems(dialogItems.getNameList(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogItems.run(which);
                    }
                }).setTitle(R.string.ZTS_Select).show();

                return true;
            }
        });

        // Market listing only. Each of the three buttons sets the static
        // MarketListFragment.paramPassingMode before starting MarketListActivity, since the mode
        // travels through that field rather than the intent. CLEAR_TOP clears activities above an
        // existing MarketListActivity instead of stacking a new one on top.
        if (isMarketMapListing()){
            Button btBuy = view.findViewById(R.id.btBuy);

            btBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarketListFragment.paramPassingMode = Marketplace.EMarketListMode.PUBLIC;
                    Intent intent = new Intent(getLifecycleActivity(), MarketListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            Button btOwn = view.findViewById(R.id.btOwn);

            btOwn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarketListFragment.paramPassingMode = Marketplace.EMarketListMode.OWN;
                    Intent intent = new Intent(getLifecycleActivity(), MarketListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            Button btRevise = view.findViewById(R.id.btRevise);

            // The revise button is wired only for market moderators and hidden for everyone else.
            if (AccountFragment.isUserTesterMarketModerator()) {
                btRevise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MarketListFragment.paramPassingMode = Marketplace.EMarketListMode.TO_REVISE;
                        Intent intent = new Intent(getLifecycleActivity(), MarketListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            } else {
                btRevise.setVisibility(View.GONE);
            }
        }

        // Registered last and paired with the unregister in onDestroyView.
        getLifecycleActivity().registerReceiver(broadcastReceiver, new IntentFilter(PredefMapsFragment.BROADCAST_REFRESH_ACTION));
    }

    /**
     * Reloads mapNames only when the flag is true, then always builds a new adapter over mapNames.
     * The count is shown only in the fixed listing, where txCount exists. The old adapter's dm
     * thread is stopped before the adapter is swapped, so it does not keep running for a list no
     * longer shown.
     */
    public void refreshList(boolean isPostProcessLimitMapsList){
        if (isPostProcessLimitMapsList) {
            refreshListLoadMapNames();
        }
            if (isRandomMapListing() && mapNames != null) {
                txCount.setText("(" + mapNames.size() + ")");
            }
            PredefMapsArrayAdapter predef_maps_arrayadapter = new PredefMapsArrayAdapter(getLifecycleActivity(),
                    R.layout.predef_maps_item, android.R.id.text1, mapNames);

            if (getListAdapter() instanceof PredefMapsArrayAdapter)
                ((PredefMapsArrayAdapter) getListAdapter()).dm.stopThread();
            setListAdapter(predef_maps_arrayadapter);
            predef_maps_arrayadapter.notifyDataSetChanged();
    }

    /**
     * For MAPS, takes the fixed map list and filters it by kind and size in the fixed listing;
     * otherwise it uses the list unfiltered. For CAMPAIGN, the custom and market listings read the
     * non-random stored maps of that type, and any other listID asks Maps for that list. Other
     * list types leave mapNames as it was.
     */
    public void refreshListLoadMapNames(){
        if (listType == EListType.MAPS) {
            ArrayList<MapIdentLazy> maps_names_all = Maps.getMapList(getLifecycleActivity(), Maps.MAP_LIST_FIX);
            if (isRandomMapListing()) {
                mapNames = getFilteredList(maps_names_all);
            } else {
                mapNames = maps_names_all;
            }
        } else if (listType == EListType.CAMPAIGN) {
            if (listID == Maps.MAP_LIST_CUSTOM) {
                mapNames = getCustomDesignedMaps(false, MapPersistHandler.EMapidentType.USER);
            } else if (listID == Maps.MAP_LIST_MARKET_SKIRMISH) {
                mapNames = getCustomDesignedMaps(false, MapPersistHandler.EMapidentType.MARKET);
            } else {
                mapNames = Maps.getMapList(getLifecycleActivity(), PredefMapsFragment.listID);
            }
        }
    }

    /**
     * Single choice mode keeps the tapped row checked; NONE turns checking off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

}
