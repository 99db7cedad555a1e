/*
 * Shows a dialog listing what can be picked: the units or technologies a unit can build during a
 * game, or, for the map editor and other browsing modes, units, technologies, cosmetic units or
 * terrain tiles, and reports the picked entry to an OnBuildableClickListener. Callers fill the
 * static slots staticB, staticMf and staticOnBuildableClickListener before the dialog is shown;
 * onCreateView moves them into instance fields through readStaticParams and wires the controls,
 * and onViewCreated runs the first refreshList. refreshList rebuilds buildableList through
 * getBuildableList, which picks its sources by BuildParams.listMode and runs candidates through
 * buildableListAddableByFilters (shop item, fixed map, race, category and search text). The list
 * is then handed to a new BuildableListArrayAdapter on whichever of the list and grid views is
 * active. The last picked category, race, unit, tile and terrain class are kept in static fields,
 * so a later dialog can restore them.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.library.zts.Prefs;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BuildableListFragment extends DialogFragment {

    /**
     * Bundle key under which onSaveInstanceState stores mActivatedPosition and onCreateView reads
     * it back after the fragment is recreated.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * State key value of the "All" entry of the category button; while btItemType holds it,
     * buildableListAddableByFilters applies no category filter.
     */
    public static int C_UNITS_FILTER_ID_ALL = -1000;
    /**
     * First entry of the terrain class spinner; when it is selected, tiles of every terrain class
     * pass the terrain filter in MAPEDIT_TERRAIN mode.
     */
    public static String C_TERRAIN_SELECTOR_ALL = "*ALL*";

    /**
     * Static, so the last picked unit type, tile and terrain class outlive the dialog;
     * positionToLatestPosition and positionSpTerrainType use them to restore the scroll position
     * and spinner choice when a new dialog opens.
     */
    static LastSelected lastSelected = new LastSelected();

    /**
     * Only fills a static slot; readStaticParams moves it into mOnBuildableClickListener and
     * clears the slot, so it must be set before the dialog's view is created and serves a single
     * dialog.
     */
    public static void setOnBuildableClickListener(OnBuildableClickListener l) {
        staticOnBuildableClickListener = l;
    }

    /**
     * Backing data of the adapter; click handlers index it directly with the clicked position, so
     * it must stay the same list that refreshList handed to the current adapter.
     */
    ArrayList<BuildableListDataContainer> buildableList = new ArrayList<>();
    LinearLayout llSearch;
    EditText edSearch;
    ImageView btStopSearch;
    ImageView btStartSearch;
    ZTSMultiToggleButton btRace;
    ZTSMultiToggleButton btItemType;
    ZTSMultiToggleButton btPlayer;
    ImageButton btViewSwitch;
    ViewSwitcher viewSwitcher;
    Spinner spTerrainType;
    Button btSelector;
    public OnBuildableClickListener mOnBuildableClickListener;
    /**
     * Build parameters taken from staticB; when they are null, onCreateView and onViewCreated
     * finish the hosting activity instead of building a list.
     */
    public BuildParams b;
    public GameForm mf;
    /**
     * Handoff slot for mf, read and cleared by readStaticParams like staticB.
     */
    public static GameForm staticMf;
    /** pass static params through to {@link #readStaticParams()}. (static) */
    public static BuildParams staticB;
    /**
     * True lists units, false lists technologies; only switchMode flips it, and refreshList may
     * flip it on the first in-game refresh.
     */
    private boolean isUnitMode = true;
    /**
     * Makes the category button get built once per dialog; in IN_GAME mode that first build is
     * limited to the categories of the items currently listable.
     */
    private boolean isCategoryFilterInitialized = false;
    /**
     * Lazily loaded copy of the filter categories, used only by isUnitNotFitsCategoryFilter for
     * the "others" check.
     */
    private ArrayList<CategoryHandler.Category> filterCategories;
    private AbsListView lv;
    private AbsListView grid;
    public static OnBuildableClickListener staticOnBuildableClickListener;
    /**
     * Position restored from the saved state; INVALID_POSITION means no item is activated.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Static but reset to true in every onCreateView; onViewCreated then switches to the grid if
     * the stored preference or terrain mode asks for it.
     */
    public static boolean isListActive = true;
    /**
     * -1 means nothing picked yet; initCategoryItemTypeFilter and setCategoryToLatest then use the
     * infantry category.
     */
    public static int lastSelectedCategory = -1;
    /**
     * Values of 0 or below make addMapeditFilterRace start on the "All" race state, whose key is
     * 0.
     */
    public static int lastSelectedRace = -1;

    /**
     * Hides the cancel-production label unless the params ask for it; otherwise a click opens a
     * confirmation dialog whose OK calls the listener with a null container and cancelProduction
     * set, and the list closes only when the listener returns true.
     */
    private void addCancelProduction(View v) {
        final View txtCancelProduction = v.findViewById(R.id.txtCancelProduction);

        if (txtCancelProduction != null) {
            if (b == null || !b.showCancelProduction) {
                txtCancelProduction.setVisibility(View.GONE);
            } else {
                txtCancelProduction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(BuildableListFragment.this.getActivity());

                        ad.txtTitle.setText(R.string.ZTS_Information);
                        ad.txtMsg.setText(R.string.dialog_buildables_cancel_production_confirm);
                        ad.btOK.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // A null container with cancelProduction true asks the listener to
                                // cancel the running production rather than pick an item.
                                boolean res = mOnBuildableClickListener.onBuildableClick(null, false, true);

                                ad.cancel();
                                if (res) {
                                    dismiss();
                                }
                            }
                        });
                        ad.show();
                    }
                });
            }
        }
    }

    private void addCloseButton(View v) {
        final View btClose = v.findViewById(R.id.btClose);

        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }
    }

    /**
     * Wires the search row; typing is debounced so the list is rebuilt only once typing pauses,
     * and opening or closing the search row rebuilds it at once.
     */
    private void addSearchControls(View v) {
        llSearch = (LinearLayout) v.findViewById(R.id.llSearch);
        edSearch = (EditText) v.findViewById(R.id.edSearch);
        btStopSearch = (ImageView) v.findViewById(R.id.btStopSearch);
        btStartSearch = (ImageView) v.findViewById(R.id.btStartSearch);

        // Closing the search restores the last chosen category before refreshing, since opening
        // the search had reset the category button to "All".
        btStopSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchVisibility(false);
                setCategoryToLatest();
                refreshList(false);
            }
        });

        edSearch.addTextChangedListener(new TextWatcher() {
            private Timer timer = new Timer();
            private final long DELAY = 1000;

            @Override
            public void afterTextChanged(Editable sEditable) {
                // A cancelled java.util.Timer cannot schedule again, so each keystroke drops the
                // pending run and creates a new Timer; the refresh fires only 1000 ms after the
                // last change.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the timer's own thread, so the refresh is
                            // posted to the UI thread, and skipped when the activity is gone.
                            Activity a = getActivity();

                            if (Tools.isActivityAlive(a)) {
                                a.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Search results span all categories, so the category
                                        // filter is set to "All" before the refresh.
                                        unselectAllCategoryButtons(null);
                                        refreshList(false);
                                    }
                                });
                            }
                        }
                    },
                    DELAY
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchVisibility(true);
                refreshList(false);
            }
        });


    }

    /**
     * Returns null when the item may be listed, or a short reason tag. Checks run in order and the
     * first failure wins: the builder's tile must suit the item (skipped when the builder is a
     * factory), no unit-upgrade tech may still be pending, and Unit.isListableToBuild must report
     * no error, whose text is appended after "isListableToBuild:".
     */
    private String checkIfItemListable(Unit u, AccountDataHandler adh, Player p1, MapIdent ident, int worker_row, int worker_col, int unitType) {
        String err = null;
        boolean ifWorkerSpotTerrainFitItem = u.isFactory() || u.map.isTileSteppableByBuildable(worker_row, worker_col, unitType);

        if (err == null && !ifWorkerSpotTerrainFitItem) {
            err = "ifWorkerSpotTerrainFit";
        }

        if (err == null && isStillRequiresLevelUpTech(p1, unitType)) {
            err = "isStillRequiresLevelUpTech";
        }

        if (err == null) {
            String generalErr = u.isListableToBuild(adh, ident, unitType);

            if (generalErr != null) {
                err = "isListableToBuild:" + generalErr;
            }
        }
        if (err != null) {
            return err;
        } else {
            return null;
        }
    }

    /**
     * True only when the builder is a factory, the item is a technology that is not a level-up
     * technology or is unique or legendary, and another building of the player is already building
     * it. The && inside the parentheses binds tighter than the ||, so a unique unit qualifies even
     * if it is not a technology.
     */
    private static boolean getAlreadyRunningElsewhere(Player p1, int unitType, boolean isFabric) {
        boolean isUniqueOrLegendary = Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_UNIQUE);
        boolean isTechAlreadyRunningInOtherTC = (Unit.isTechnology(unitType) && !Unit.isLevelUpTechnology(unitType)
            || isUniqueOrLegendary) && isFabric
            && p1.findBuildingThatIsBuildingThis(unitType) != null;

        return isTechAlreadyRunningInOtherTC;
    }

    /**
     * In IN_GAME mode keeps only the categories holding at least one listable item; an empty
     * listable list and all other modes keep every category. Each listable moves at most one
     * category, the first still unmatched one it belongs to, into the matched set. Example:
     * categories [A, B, C] with x in A and y in C give [A, C].
     */
    private ArrayList<CategoryHandler.Category> getFilteredCategories(ArrayList<CategoryHandler.Category> filterCategories, ArrayList<Integer> listableToBuild) {
        ArrayList<CategoryHandler.Category> filteredCategories;

        if (b.listMode == EListModes.IN_GAME) {
            if (listableToBuild.size() == 0) {
                filteredCategories = filterCategories;
            } else {
                ArrayList<CategoryHandler.Category> filteredSmallerCategories = new ArrayList<>(filterCategories);
                ArrayList<CategoryHandler.Category> filteredByBuildLIstCategories = new ArrayList<>();

                // The labelled break leaves both loops as soon as every category is matched, since
                // further listables cannot add any.
                loop: for (int listable : listableToBuild) {
                    for (CategoryHandler.Category catHolder : filteredSmallerCategories) {
                        if (Unit.isInCategoryShallow(listable, catHolder.categoryName)) {
                            filteredByBuildLIstCategories.add(catHolder);
                            filteredSmallerCategories.remove(catHolder);

                            if (filteredSmallerCategories.size() == 0) {
                                break loop;
                            }
                            break;
                        }
                    }
                }

                // The result is rebuilt in the order of filterCategories, so the button states
                // keep a fixed order whatever order the listables came in.
                filteredCategories = new ArrayList<>();
                for (CategoryHandler.Category catHolder : filterCategories) {
                    if (filteredByBuildLIstCategories.contains(catHolder)) {
                        filteredCategories.add(catHolder);
                    }
                }
            }
        } else {
            filteredCategories = filterCategories;
        }
        return filteredCategories;
    }

    private AbsListView getThisListView() {
        return isListActive
            ? lv
            : grid;
    }

    /**
     * Builds the category button states: "All" first and then one state per filtered category with
     * its texture. If no filter categories are defined it falls back to four fixed states (ship,
     * infantry, archer, building) with no "All" entry. The button starts on the last picked
     * category, or infantry when none was picked.
     */
    private void initCategoryItemTypeFilter(AssetManager am, ArrayList<Integer> listableToBuild) {
        int initialCategoryID = lastSelectedCategory == -1
            ? CategoryHandler.CAT_INFANTRY
            : lastSelectedCategory;
        ZTSMultiToggleButton.StateItem[] siList;
        ArrayList<CategoryHandler.Category> filterCategories = CategoryHandler.getFilterCategories();

        Log.e("BUILDLIST", "init cat filter iteam start");
        if (!filterCategories.isEmpty()) {
            ArrayList<CategoryHandler.Category> filteredCategories = getFilteredCategories(filterCategories, listableToBuild);

            // One slot more than the categories, for the "All" state at index 0.
            siList = new ZTSMultiToggleButton.StateItem[filteredCategories.size() + 1];
            int i = 0;
            siList[i++] = new ZTSMultiToggleButton.StateItem("All", null, String.valueOf(C_UNITS_FILTER_ID_ALL));

            for (CategoryHandler.Category catHolder : filteredCategories) {
                siList[i++] = new ZTSMultiToggleButton.StateItem(catHolder.getNiceName(), FileManager.getDrawable(am, Defines.basePath + PreparedTextures.getHolderByIDString(catHolder.
                        textureID).imgName), String.valueOf(catHolder.id));
            }
        } else {
            siList = new ZTSMultiToggleButton.StateItem[4];
            CategoryHandler.Category catHolder = CategoryHandler.categories.get(CategoryHandler.CAT_SHIP);

            siList[0] = new ZTSMultiToggleButton.StateItem(catHolder.getNiceName(), FileManager.getDrawable(am, Defines.basePath + catHolder.imageOn), String.valueOf(catHolder.
                    id));
            catHolder = CategoryHandler.categories.get(CategoryHandler.CAT_INFANTRY);
            siList[1] = new ZTSMultiToggleButton.StateItem(catHolder.getNiceName(), FileManager.getDrawable(am, Defines.basePath + catHolder.imageOn), String.valueOf(catHolder.
                    id));
            catHolder = CategoryHandler.categories.get(CategoryHandler.CAT_ARCHER);
            siList[2] = new ZTSMultiToggleButton.StateItem(catHolder.getNiceName(), FileManager.getDrawable(am, Defines.basePath + catHolder.imageOn), String.valueOf(catHolder.
                    id));
            catHolder = CategoryHandler.categories.get(CategoryHandler.CAT_BUILDING);
            siList[3] = new ZTSMultiToggleButton.StateItem(catHolder.getNiceName(), FileManager.getDrawable(am, Defines.basePath + catHolder.imageOn), String.valueOf(catHolder.
                    id));
        }
        btItemType.initButton(siList, String.valueOf(initialCategoryID));
    }

    /**
     * The button starts in the ON state only when its category is the one last picked.
     */
    private void initFilterButton(int categoryID, AssetManager am, ZTSMultiToggleButton btFilter) {
        initFilterButton(categoryID, am, btFilter, lastSelectedCategory == categoryID);
    }

    /**
     * Builds a two-state ON/OFF toggle for one category; the category ID goes into the view tag so
     * the shared click handler can read it back. A click forces ON, records the category as last
     * picked, sets btItemType to "All" and refreshes.
     */
    private void initFilterButton(final int categoryID, AssetManager am, ZTSMultiToggleButton btFilter, boolean initToOn) {
        ZTSMultiToggleButton.StateItem[] siList = new ZTSMultiToggleButton.StateItem[2];
        CategoryHandler.Category catHolder = CategoryHandler.categories.get(categoryID);

        btFilter.setTag(categoryID);
        Drawable imgOn = FileManager.getDrawable(am, Defines.basePath + catHolder.imageOn);
        Drawable imgOff = FileManager.getDrawable(am, Defines.basePath + catHolder.imageOff);

        siList[0] = new ZTSMultiToggleButton.StateItem("", imgOn, "ON");
        siList[1] = new ZTSMultiToggleButton.StateItem("", imgOff, "OFF");


        btFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ZTSMultiToggleButton btFilter = (ZTSMultiToggleButton) v;

                btFilter.toStateByKey("ON");
                Integer categoryID = (Integer) btFilter.getTag();

                if (categoryID != null) {
                    lastSelectedCategory = categoryID;
                }
                unselectAllCategoryButtons(v);
                refreshList(false);
            }
        });

        String onOrOff = !initToOn
            ? "OFF"
            : "ON";

        btFilter.initButton(siList, onOrOff);
    }

    /**
     * True when any technology in the list is an age technology; a null list gives false.
     */
    private static boolean isAgeTechRequested(ArrayList<Integer> techs) {
        boolean isAgeTechAdded = false;

        if (techs != null) {
            for (Integer tech : techs) {
                if (Unit.isAgeTechnology(tech)) {
                    isAgeTechAdded = true;
                    break;
                }
            }
        }
        return isAgeTechAdded;
    }

    /**
     * True when the item is unique or legendary and the map already holds such a unit for this
     * player.
     */
    private static boolean isLegendaryOrUniqueExists(Unit u, Player p1, int unitType) {
        boolean isUniqueOrLegendary = Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_UNIQUE);

        return isUniqueOrLegendary && u.map.getUniqueOrLegendaryUnitOnMap(unitType, p1) != null;
    }

    /**
     * The search counts as active exactly while the text field is visible; isPassesStringFilter
     * relies on this.
     */
    private boolean isSearchVisibile() {
        return edSearch.getVisibility() == View.VISIBLE;
    }

    /**
     * Asks the player which techs are still needed for this item and returns true if any of them
     * is an upgrade technology for this unit type; a null answer gives false.
     */
    private static boolean isStillRequiresLevelUpTech(Player p1, int unitType) {
        boolean cannotBuildAlreadyBuilt = false;
        ArrayList<Integer> techs = p1.hasTechToBuild(unitType, true, true);

        if (techs != null) {
            for (Integer tech : techs) {
                if (Unit.isTechUnitUpgradeTechForThisUnit(tech, unitType)) {
                    cannotBuildAlreadyBuilt = true;
                    break;
                }
            }
        }
        return cannotBuildAlreadyBuilt;
    }

    /**
     * INVALID_POSITION unchecks the previously activated item; any other value checks the new one.
     * The position is remembered either way for onSaveInstanceState.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getThisListView().setItemChecked(mActivatedPosition, false);
        } else {
            getThisListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

    /**
     * The start and stop icons are shown opposite to the search field. Showing the search resets
     * the category to "All" so matches from every category appear.
     */
    private void setSearchVisibility(boolean visible) {
        btStartSearch.setVisibility(visible ? View.GONE : View.VISIBLE);
        btStopSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
        edSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            unselectAllCategoryButtons(null);
        }
        edSearch.requestFocus();
    }

    /**
     * isListActive must flip before refreshList, because both the target view and the item layout
     * are chosen from it; refreshing sets a new adapter on the view just shown. The choice is
     * stored in the preferences except in cosmetics mode, and the icon shows the mode a further
     * tap would switch to.
     */
    private void swichGridOrList(boolean isFirstRefresh) {
        isListActive = !isListActive;
        viewSwitcher.showNext();
        refreshList(isFirstRefresh);
        if (b.listMode != EListModes.COSMETICS) {
            Prefs.setBool(getActivity(), SettingsFragment.PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST, isListActive);
        }
        btViewSwitch.setImageResource(isListActive ? R.drawable.ic_buildablelist_gridview : R.drawable.ic_buildablelist_listview);
    }

    public void addGridsNBottomButtons(View v) {
        lv = (AbsListView) v.findViewById(android.R.id.list);
        grid = (AbsListView) v.findViewById(R.id.gridView);
        viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewswitcher);

        btViewSwitch = (ImageButton) v.findViewById(R.id.btViewSwitch);
        btViewSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user switch is never the first refresh, so the in-game fallbacks of
                // refreshList do not run.
                swichGridOrList(false);
            }
        });
        btSelector = (Button) v.findViewById(R.id.btSelector);
        btSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // switchMode must run before refreshList so the list is rebuilt for the new unit
                // or technology mode.
                switchMode();
                refreshList(false);
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in cosmetics mode, so the bottom row
        // keeps its layout.
        btSelector.setVisibility(b == null || b.listMode != EListModes.COSMETICS
            ? View.VISIBLE
            : View.INVISIBLE);
        Button btHelp = (Button) v.findViewById(R.id.btHelp);

        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocHandler.showHelp(getActivity());
            }
        });
    }

    /**
     * The current state key of the category button is parsed as a category ID, stored as the last
     * pick and the list is refreshed; the am parameter is not read here.
     */
    public void addMapeditFilterItemType(View v, AssetManager am) {
        btItemType = (ZTSMultiToggleButton) v.findViewById(R.id.btItemType);
        btItemType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lastSelectedCategory = Integer.valueOf(btItemType.getCurrentStateKey());
                refreshList(false);
            }
        });
    }

    /**
     * The player picker appears only in MAPEDIT_UNITS mode. Each state's key is the player's
     * playerIndex; the button starts on the player stored in
     * GameForm.modifyUnitsModeSelectedPlayer, else on key "0".
     */
    public void addMapeditFilterPlayer(View v) {
        btPlayer = (ZTSMultiToggleButton) v.findViewById(R.id.btPlayer);
        if (b.listMode == EListModes.MAPEDIT_UNITS) {
            final Player[] players = mf.game.players;
            ZTSMultiToggleButton.StateItem[] siList = new ZTSMultiToggleButton.StateItem[players.length];
            String initialPlayer = String.valueOf(0);

            for (int i = 0; i < players.length; i++) {
                Drawable icon = BitmapHandler.getPlayerColorChooserDrawable(players[i].getColor());

                siList[i] = new ZTSMultiToggleButton.StateItem(players[i].name, icon, String.valueOf(players[i].playerIndex));
                if (GameForm.modifyUnitsModeSelectedPlayer != null && GameForm.modifyUnitsModeSelectedPlayer == players[i]) {
                    initialPlayer = String.valueOf(players[i].playerIndex);
                }
            }
            btPlayer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // siList was built in the same order as players, so the state index found for
                    // the current key is also the index into players.
                    b.mPlayer = players[btPlayer.getStateIndexByKey(btPlayer.getCurrentStateKey())];
                    GameForm.modifyUnitsModeSelectedPlayer = b.mPlayer;
                    refreshList(false);
                }
            });
            btPlayer.initButton(siList, initialPlayer);
            btPlayer.setVisibility(View.VISIBLE);
        } else {
            btPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * The race filter appears only in a multi-race game outside IN_GAME mode. It has one state per
     * race keyed by raceID and a final "All" state keyed 0, and starts on lastSelectedRace when
     * that is above 0.
     */
    public void addMapeditFilterRace(View v, AssetManager am) {
        btRace = (ZTSMultiToggleButton) v.findViewById(R.id.btRace);
        boolean isMultiRaceGame = Races.isMultiRaceGame() && !b.isInGameCase();

        btRace.setVisibility(isMultiRaceGame
            ? View.VISIBLE
            : View.GONE);
        if (b.isInGameCase()) {
            return;
        }

        if (Races.isMultiRaceGame()) {
            ZTSMultiToggleButton.StateItem[] siList = new ZTSMultiToggleButton.StateItem[Races.races.size() + 1];

            for (int i = 0; i < Races.races.size(); i++) {
                int raceID = Races.races.keyAt(i);
                Races.RaceHolder rh = Races.races.get(raceID);
                Drawable icon = FileManager.getDrawable(am, Defines.basePath + rh.assetIconName);

                siList[i] = new ZTSMultiToggleButton.StateItem(rh.name, icon, String.valueOf(rh.raceID));
            }
            int i = siList.length - 1;

            // race 0 stands for all races
            siList[i] = new ZTSMultiToggleButton.StateItem("All", null, String.valueOf(0));
            int initialRaceID = lastSelectedRace > 0
                ? lastSelectedRace
                : 0;

            btRace.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    lastSelectedRace = Integer.valueOf(btRace.getCurrentStateKey());
                    refreshList(false);
                }
            });
            btRace.initButton(siList, String.valueOf(initialRaceID));
        }
    }

    /**
     * Outside terrain mode, hides the mode selector for map-editor unit lists and for non-factory
     * builders, and installs the long click that opens the unit stats page. The short click is
     * installed in every mode; the players row is always hidden.
     */
    public void addMapeditTerrainControls(View v) {
        spTerrainType = (Spinner) v.findViewById(R.id.spTerrainType);
        EListModes listMode = b.listMode;

        if (listMode != BuildableListFragment.EListModes.MAPEDIT_TERRAIN) {
            if (listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS || b.builderUnit != null && !b.builderUnit.isFactory()) {
                btSelector.setVisibility(View.GONE);
            }

            AdapterView.OnItemLongClickListener aiLong = getOnItemLongClickListener();

            lv.setOnItemLongClickListener(aiLong);
            grid.setOnItemLongClickListener(aiLong);
        }

        AdapterView.OnItemClickListener aiShort = getOnItemClickListener();

        lv.setOnItemClickListener(aiShort);
        grid.setOnItemClickListener(aiShort);
        {
            LinearLayout llPlayers = (LinearLayout) v.findViewById(R.id.llPlayers);

            llPlayers.setVisibility(View.GONE);
        }
    }

    /**
     * In terrain mode fills the spinner with "*ALL*" followed by every terrain type name; a
     * selection is remembered in lastSelected and rebuilds the list. positionSpTerrainType then
     * restores the previous choice.
     */
    public void addMapeditTerrainControls2() {
        if (b.listMode == BuildableListFragment.EListModes.MAPEDIT_TERRAIN) {
            btSelector.setVisibility(View.GONE);
            spTerrainType.setVisibility(View.VISIBLE);
            ArrayList<String> terrainNames = new ArrayList<String>();

            terrainNames.add(C_TERRAIN_SELECTOR_ALL);
            Maps.getAllTerrainTypeNames(terrainNames);
            final ArrayAdapter<String> spTerrainTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, terrainNames);

            spTerrainTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTerrainType.setAdapter(spTerrainTypeAdapter);

            spTerrainType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    lastSelected.terrainTypeChooser = (String) spTerrainType.getAdapter().getItem(i);
                    refreshList(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            positionSpTerrainType();
        }
    }

    /**
     * The filter row is shown whenever b.isNeedCategoryFilter is true, which holds for every mode
     * except MAPEDIT_TERRAIN.
     */
    public void addMapeditUnitsControls(View v) {
        LinearLayout llFilters = (LinearLayout) v.findViewById(R.id.llFilters);

        if (b.isNeedCategoryFilter()) {
            llFilters.setVisibility(View.VISIBLE);
            AssetManager am = getActivity().getAssets();

            addMapeditFilterRace(v, am);
            addMapeditFilterItemType(v, am);

            addMapeditFilterPlayer(v);
        } else {
            llFilters.setVisibility(View.GONE);
        }
    }

    /**
     * Skips the item, returning "isAgeTechRequested", when an age technology is still missing;
     * otherwise it always adds the item and returns "OK". Blocking conditions are stored in the
     * container, so the item stays listed but isDisabled reports true and a click shows the reason
     * instead of picking it.
     */
    public String buildableListAddIfItemShowAble(Unit u, ArrayList<BuildableListDataContainer> buildableList, AccountDataHandler adh, Player p1,
        MapIdent ident, int worker_row, int worker_col, int unitType) {
        String showErrReason = "OK";
        // A non-null list of missing techs is enough on its own to mark the entry disabled.
        ArrayList<Integer> techsThatStillMustBeResearchedToBuildThis = p1.hasTechToBuild(unitType, true, false);
        boolean isThisAgeUpgradeAndWeNeedToProgressAnAge = BuildableListFragment.isAgeTechRequested(techsThatStillMustBeResearchedToBuildThis);

        if (isThisAgeUpgradeAndWeNeedToProgressAnAge) {
            return "isAgeTechRequested";
        }

        boolean isFabric = u.isFactory();
        boolean needsMoreTC = !p1.canBuildThisFactory(unitType);
        boolean techAlreadyRunningInOtherTC = BuildableListFragment.getAlreadyRunningElsewhere(p1, unitType, isFabric);
        boolean isLegendaryOrUniqueExists = isLegendaryOrUniqueExists(u, p1, unitType);

        buildableList.add(new BuildableListDataContainer(unitType, techsThatStillMustBeResearchedToBuildThis, needsMoreTC, techAlreadyRunningInOtherTC, isLegendaryOrUniqueExists,
            null));
        return showErrReason;
    }

    /**
     * Returns whether an item passes the current filters, in this order: a required shop item must
     * be owned, fixed maps outside a game allow only TC units and non-factory terrain entities,
     * the race must match unless "All" (0) is chosen, in unit mode the category filter applies,
     * and the search text must match.
     */
    public boolean buildableListAddableByFilters(int unitType, MapIdent ident, AccountDataHandler adh) {
        if (Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.IS_TOJAS)) {
            if (Unit.needShopItemToBuild(unitType) && !Unit.hasShopItemToBuild(unitType, adh)) {
                return false;
            }
        }

        // Example: on a FIX map in the editor a factory is rejected unless it is a TC, while a
        // non-factory terrain entity passes on to the later filters.
        if (!b.isInGameCase() && ident != null && ident.mapType == Maps.EMapTypes.FIX && (!Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.IS_TERRAIN_ENTITY) || Unit.isFactory(unitType))
                && !Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.IS_TC)) {
            return false;
        }


        try {
            if (Races.isMultiRaceGame() && !b.isInGameCase()) {
                int selectedRace = Integer.valueOf(btRace.getCurrentStateKey());

                if (selectedRace != 0 && !Unit.isRaceAssigned(unitType, selectedRace)) {
                    return false;
                }
            }


            // button states
            if (isUnitMode) {
                String stateKey = btItemType.getCurrentStateKey();

                // The category filter only applies when a specific category is chosen and that
                // category carries the SHOW_AS_FILTER spec.
                if (Integer.valueOf(stateKey) != C_UNITS_FILTER_ID_ALL) {
                    CategoryHandler.Category catObject = CategoryHandler.getCatObject(Integer.valueOf(stateKey));
                    LoadConsts.CategoryLoad.ECategorySpecs showNotNormal = LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER;

                    if (catObject.hasSpec(showNotNormal) && isUnitNotFitsCategoryFilter(unitType, catObject)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading the button states is reported and the remaining checks still
            // run, so the item is then judged by the search filter alone.
            Tools.runtimeCrashHandler(mf, getActivity(), "Asking button states (LOC643)", e);
        }

        //search term:
        if (!isPassesStringFilter(unitType)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh list for the given unit: it looks up the MapIdent by the world map's name and
     * uses the unit's safe row and column as the build spot before delegating to the overload
     * below.
     */
    public ArrayList<BuildableListDataContainer> getBuildableList(boolean isForUnitsCategory, Context ctx, Unit u, Player p1, Game game) {
        ArrayList<BuildableListDataContainer> buildableList;
        int worker_row = u.getSafeRow();
        int worker_col = u.getSafeCol();

        {
            buildableList = new ArrayList<>();
            MapIdent ident = Maps.getMap(game.mWorldMap.mapName);

            if (ident == null && Defines.isL()) {
                Defines.loge("BuildblefrBuildableList", "NO mapident! for this:" + game.mWorldMap.mapName);
            }
            AccountDataHandler adh = new AccountDataHandler(ctx);

            getBuildableList(isForUnitsCategory, u, buildableList, adh, p1, ident, worker_row, worker_col);
        }
        return buildableList;
    }

    /**
     * Appends the entries for b.listMode to buildableList. In IN_GAME mode the candidates are the
     * global units or technologies that the builder's type can build, whose race matches the
     * builder or that have no race, and that pass checkIfItemListable; the other modes append
     * their own sources below.
     */
    public void getBuildableList(boolean isForUnitsCategory, Unit u, ArrayList<BuildableListDataContainer> buildableList, AccountDataHandler adh, Player p1, MapIdent ident,
        int worker_row, int worker_col) {
        if (b.listMode == BuildableListFragment.EListModes.IN_GAME) {
            ArrayList<Integer> listableToBuild = new ArrayList<>();
            ArrayList<Integer> thisUnitTypeCanBuild = LoadBuilders.getBuildablesThisUnitTypeCanBuild(u.type);
            int[] buildableList1 = isForUnitsCategory
                ? Game.getBuildableUnits()
                : Game.getBuildableTechnologies();

            for (int listable : buildableList1) {
                if (thisUnitTypeCanBuild.contains(listable) && (FileHandling.isRaceInUnitOrRaceless(listable, u.getRace())
                ) && checkIfItemListable(u, adh, p1, ident, worker_row, worker_col, listable) == null) {
                    listableToBuild.add(listable);
                }
            }
            if (!isCategoryFilterInitialized) {
                // The first in-game build of the category button sees the full listable set of
                // both kinds, so only categories with something buildable get a state.
                initCategoryItemTypeFilter(getActivity().getAssets(), listableToBuild);
                isCategoryFilterInitialized = true;
            }
            for (Integer listables : listableToBuild) {
                boolean isTechjaha = Unit.isTechnology(listables);

                // Keeps only technologies in technology mode and only non-technologies in unit
                // mode.
                if (isTechjaha && !isForUnitsCategory || !isTechjaha && isForUnitsCategory) {
                    boolean isPassesFiltersEtc = buildableListAddableByFilters(listables, ident, adh);

                    if (isTechjaha || isPassesFiltersEtc) { //technologies are listed regardless of the filters
                        buildableListAddIfItemShowAble(u, buildableList, adh, p1, ident, worker_row, worker_col, listables);
                    }
                }
            }
        }
        // Modes other than IN_GAME that use the category filter build the button from all filter
        // categories, since no listable set is passed.
        if (!isCategoryFilterInitialized && b.isNeedCategoryFilter()) {
            initCategoryItemTypeFilter(getActivity().getAssets(), null);
            isCategoryFilterInitialized = true;
        }

        // Map-editor units list both buildable and non-buildable units.
        if (b.listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS) {
            getBuildableListInner(buildableList, adh, ident, Game.getBuildableUnits());
            getBuildableListInner(buildableList, adh, ident, Game.getNonBuildableUnits());
        }
        if (b.listMode == BuildableListFragment.EListModes.ALL_UNITS_N_TECHS) {
            if (isForUnitsCategory) {
                getBuildableListInner(buildableList, adh, ident, Game.getBuildableUnits());
                getBuildableListInner(buildableList, adh, ident, Game.getNonBuildableUnits());
            } else {
                getBuildableListInner(buildableList, adh, ident, Game.getBuildableTechnologies());
            }
        }
        // Cosmetics mode lists only unit types that have a CosmUnit entry.
        if (b.listMode == BuildableListFragment.EListModes.COSMETICS) {
            SparseArrayToGson<CosmUnit> cosmUnits = CosmUnitHandler.getAll();

            getBuildableListInnerCosmetics(buildableList, adh, ident, cosmUnits, Game.getBuildableUnits());
            getBuildableListInnerCosmetics(buildableList, adh, ident, cosmUnits, Game.getNonBuildableUnits());
        }
        // Terrain is listed in two passes: first non-obsolete master tiles and tiles whose
        // isInBlock value is 1, then the non-master tiles whose isInBlock value is 0. Both passes
        // apply the terrain class chosen in the spinner.
        if (b.listMode == BuildableListFragment.EListModes.MAPEDIT_TERRAIN) {
            for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
                TerrainTileDefinition ttd = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));

                if (!ttd.obsolete && (LoadTerrain.getTerrainJoinFile().isMasterTile(ttd.id) || LoadTerrain.getTerrainJoinFile().isInBlock(ttd.id) == 1)) {
                    boolean isFitFilters = ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), C_TERRAIN_SELECTOR_ALL)
                        || ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), ttd.
                        terrainClassName);

                    if (isFitFilters) {
                        buildableList.add(new BuildableListDataContainer(null, null, false, false, false, ttd.id));
                    }
                }
            }
            for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
                TerrainTileDefinition ttd = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));

                // non-master tiles outside of blocks come after the master tiles
                if (!ttd.obsolete && !LoadTerrain.getTerrainJoinFile().isMasterTile(ttd.id) && LoadTerrain.getTerrainJoinFile().isInBlock(ttd.id) == 0) {
                    boolean isFitFilters = ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), C_TERRAIN_SELECTOR_ALL)
                        || ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), ttd.
                        terrainClassName);
                    // In autotile mode tiles that are a transition to another terrain type are
                    // left out of the second pass.
                    boolean brushModeShouldIncludeSlave = !b.terrainModeAutotileMode
                        || !LoadTerrain.getTerrainJoinFile().isTileATransitionToThisTerrainType(ttd.id, null);

                    if (isFitFilters && brushModeShouldIncludeSlave) {
                        buildableList.add(new BuildableListDataContainer(null, null, false, false, false, ttd.id));
                    }
                }
            }
        }
    }

    /**
     * Adds every unit type of the array that passes buildableListAddableByFilters, with no
     * disabling flags, since these modes only browse.
     */
    public void getBuildableListInner(ArrayList<BuildableListDataContainer> buildableList, AccountDataHandler adh, MapIdent ident, int[] buildableList1) {
        for (int listables : buildableList1) {
            boolean isPassesFiltersEtc = buildableListAddableByFilters(listables, ident, adh);

            if (isPassesFiltersEtc) {
                buildableList.add(new BuildableListDataContainer(listables, null, false, false, false, null));
            }
        }
    }

    /**
     * Looks each unit type up in the cosmetics map; types with no entry are skipped, and the
     * entry's own unitType is what gets listed.
     */
    public void getBuildableListInnerCosmetics(ArrayList<BuildableListDataContainer> buildableList, AccountDataHandler adh, MapIdent ident, SparseArrayToGson<CosmUnit> cosmUnits,
        int[] buildableListInt) {
        for (int listables1 : buildableListInt) {
            CosmUnit holder = cosmUnits.get(listables1);

            if (holder != null) {
                boolean isPassesFiltersEtc = buildableListAddableByFilters(holder.unitType, ident, adh);

                if (isPassesFiltersEtc) {
                    buildableList.add(new BuildableListDataContainer(holder.unitType, null, false, false, false, null));
                }
            }
        }
    }

    /**
     * Enabled entries go to the listener, whose return value decides whether the dialog closes (it
     * closes when there is no listener), and their unit type and tile are remembered so the next
     * dialog scrolls back to them. Disabled entries open an info dialog with the reason instead.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BuildableListDataContainer bldc = buildableList.get(position);

                if (!bldc.isDisabled()) {
                    boolean closeDialog = true;

                    if (mOnBuildableClickListener != null) {
                        closeDialog = mOnBuildableClickListener.onBuildableClick(bldc, false, false); //tell gameForm we selected this thing
                    }

                    lastSelected.unitType = bldc.clazz;
                    lastSelected.tileID = bldc.terrainTileID;
                    if (closeDialog) {
                        dismiss();
                    }
                } else {
                    final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(BuildableListFragment.this.getActivity());

                    ad.txtTitle.setText(R.string.ZTS_Information);
                    // The reason text comes from the adapter's own disabling check, so it matches
                    // the state of the entry as drawn.
                    ad.txtMsg.setText(BuildableListArrayAdapter.getAndSetNeedDisable(mf, bldc).errorMsg);
                    ad.btCancel.setVisibility(View.GONE);
                    ad.btOK.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ad.cancel();
                        }
                    });
                    ad.show();
                }
            }
        };
    }

    /**
     * Opens the stats page of the entry's unit type and tells the listener with longClicked set;
     * returning true consumes the event so no short click follows. It is only installed outside
     * terrain mode, where every entry has a non-null clazz.
     */
    public AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BuildableListDataContainer bldc = buildableList.get(position);
                int unitType = bldc.clazz;

                DocHandler.showUnitStatsHTML(BuildableListFragment.this.getActivity(), unitType, null);
                if (mOnBuildableClickListener != null) {
                    mOnBuildableClickListener.onBuildableClick(bldc, true, false);
                }
                return true;
            }
        };
    }

    public boolean isAnyCategorySelected() {
        return true;
    }

    /**
     * Case-insensitive substring match of the unit's nice name against the search text; everything
     * passes while the search field is hidden. Example: "arc" matches "Archer".
     */
    public boolean isPassesStringFilter(int unitType) {
        boolean isSearchVisibile = isSearchVisibile();
        String s = FileHandling.getUnitNiceName(unitType);
        String search = edSearch.getText().toString();
        boolean isPassesFilterText = !isSearchVisibile
            || s.toUpperCase().contains(search.toUpperCase());

        return isPassesFilterText;
    }

    /**
     * Returns true when the unit must be hidden under this category. A category with the
     * SHOW_AS_FILTER_N_OTHERS spec also accepts units that belong to none of the filter
     * categories, acting as an "others" bucket.
     */
    public boolean isUnitNotFitsCategoryFilter(int unitType, CategoryHandler.Category catObject) {
        boolean isUnitInCategory = Unit.isInCategoryShallow(unitType, catObject.categoryName);

        if (!isUnitInCategory) {
            if (catObject.hasSpec(LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER_N_OTHERS)) { //combiffy "others"
                if (filterCategories == null) {
                    filterCategories = CategoryHandler.getFilterCategories();
                }
                boolean isUnitInsSomeCategory = false;

                for (CategoryHandler.Category catOther : filterCategories) {
                    if (Unit.isInCategoryShallow(unitType, catOther.categoryName)) {
                        isUnitInsSomeCategory = true;
                    }
                }
                if (!isUnitInsSomeCategory) {
                    isUnitInCategory = true;
                }
            }
        }

        boolean isPassesFiltersEtc = isUnitInCategory;

        return !isPassesFiltersEtc;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a borderless dialog with a transparent theme, dimmed by black at alpha 130 of 255,
     * sized to its content, centred, and closed by a touch outside it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_buildables_list, null);
        Drawable bg = new ColorDrawable(0xff000000);

        bg.setAlpha(130); //0-255
        dialog.getWindow().setBackgroundDrawable(bg);
        dialog.getWindow().setContentView(v);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //onCreateView==AFTER constructor called, but PRIOR onActivityCreated()
        View v = null;

        isListActive = true;

        // readStaticParams must run before anything that reads b, mf or the listener; the controls
        // that do not need b are wired before the null check below.
        v = inflater.inflate(R.layout.fragment_buildables_list, container);
        readStaticParams();

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        addGridsNBottomButtons(v);
        addCloseButton(v);
        addCancelProduction(v);
        addSearchControls(v);
        // With no params the hosting activity is finished and the bare view returned without the
        // mode-specific controls.
        if (b == null) { //no params received, just close
            Tools.finishActivity(getActivity());
            return v;
        }
        // Order matters: addMapeditTerrainControls looks up spTerrainType and the click listeners,
        // addMapeditUnitsControls builds the filters, and addMapeditTerrainControls2 then fills
        // the spinner.
        addMapeditTerrainControls(v);
        addMapeditUnitsControls(v);
        addMapeditTerrainControls2();

        Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);

        viewSwitcher.setInAnimation(in);
        viewSwitcher.setOutAnimation(out);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real position is saved, so onCreateView restores nothing when no item was
        // activated.
        if (mActivatedPosition != ListView.INVALID_POSITION) { //Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    //called after  oncreateview and ready to have content inserted!
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b != null) {
            // Terrain mode always starts in the grid, other modes except cosmetics switch to the
            // grid when the stored preference says list view is off, and cosmetics stays in the
            // list. swichGridOrList refreshes on its own, so exactly one first refresh runs either
            // way.
            if (b.listMode != EListModes.COSMETICS && (!Prefs.getBool(getActivity(), SettingsFragment.PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST, true) || b.listMode == EListModes.MAPEDIT_TERRAIN)) {
                swichGridOrList(true);
            } else {
                refreshList(true);
            }
        } else { //no params received, just close
            Tools.finishActivity(getActivity());
        }
    }

    /**
     * Selects the spinner entry equal to the last chosen terrain class, or entry 0 ("*ALL*") when
     * none was chosen or it is no longer present.
     */
    public void positionSpTerrainType() {
        int position = 0;

        if (lastSelected.terrainTypeChooser != null) {
            for (int i = 0; i < spTerrainType.getAdapter().getCount(); i++) {
                String terrain = (String) spTerrainType.getAdapter().getItem(i);

                if (ZTSPacket.cmpString(lastSelected.terrainTypeChooser, terrain)) {
                    position = i;
                    break;
                }
            }
        }
        spTerrainType.setSelection(position);
    }

    /**
     * Finds the index of the last picked tile in terrain mode, or of the last picked unit type in
     * map-editor unit and in-game modes; with no break the last match wins. Index 0 needs no
     * scroll, since a new adapter starts at the top.
     */
    public void positionToLatestPosition() {
        int position = 0;
        int index = 0;

        if (b.listMode == BuildableListFragment.EListModes.MAPEDIT_TERRAIN && lastSelected.tileID != null) {
            for (BuildableListDataContainer bldc : buildableList) {
                if (bldc.terrainTileID != null && bldc.terrainTileID.equals(lastSelected.tileID)) {
                    position = index;
                }
                index++;
            }
        }
        if ((b.listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS || b.listMode == BuildableListFragment.EListModes.IN_GAME) && lastSelected.unitType != null) {
            index = 0;
            for (BuildableListDataContainer bldc : buildableList) {
                if (bldc.clazz != null && bldc.clazz.equals(lastSelected.unitType)) {
                    position = index;
                }
                index++;
            }
        }
        if (position > 0) {
            // scroll delayed, after the list got its adapter
            timerDelayRunForScroll(200, position);
        }
    }

    /**
     * Moves each non-null static slot into its instance field and clears the slot; a null slot
     * leaves the instance field as it was.
     */
    public void readStaticParams() {
        if (staticB != null) {
            b = staticB;
            staticB = null;
        }
        if (staticOnBuildableClickListener != null) {
            mOnBuildableClickListener = staticOnBuildableClickListener;
            staticOnBuildableClickListener = null;
        }
        if (staticMf != null) {
            mf = staticMf;
            staticMf = null;
        }
    }

    /**
     * Clears and rebuilds the list. On the first in-game refresh in unit mode, an empty chosen
     * category falls back to "All", and a factory that still has no units to list switches to
     * technology mode so its technologies show instead. A new adapter is set each time, using the
     * row or grid item layout.
     */
    public void refreshList(boolean isCreate) {
        // The exception is only created to capture the call stack for the timing log; it is never
        // thrown.
        Tools.logElapsedTimeSinceLastCall("refresh start, isOncreate:" + isCreate + " trace:" + Log.getStackTraceString(new RuntimeException()));
        buildableList.clear();

        {
            AccountDataHandler adh = new AccountDataHandler(getActivity());
            boolean pickByLatestAndUserCount = b.isInGameCase() && isUnitMode && isCreate;

            if (isUnitMode) {
                getBuildableList(isUnitMode, b.builderUnit, buildableList, adh, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol);
                if (b.isNeedCategoryFilter() && pickByLatestAndUserCount && buildableList.size() == 0) { //nothing in the selected category: fall back to all
                    btItemType.toStateByKey(String.valueOf(C_UNITS_FILTER_ID_ALL));
                    // The list is still empty here, so the second call cannot duplicate entries.
                    getBuildableList(isUnitMode, b.builderUnit, buildableList, adh, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol);
                }
            }

            // This branch dereferences b.builderUnit, so in-game params must carry a builder unit.
            if (pickByLatestAndUserCount && b.builderUnit.isFactory() && buildableList.size() == 0) { // nothing buildable as units -> switch to technologies
                switchMode();
            }
            if (!isUnitMode) {
                getBuildableList(isUnitMode, b.builderUnit, buildableList, adh, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol);
            }
        }

        int listGridItemDef = isListActive
            ? R.layout.buildable_list_item
            : R.layout.buildable_list_grid_item;

        BuildableListArrayAdapter adapter = new BuildableListArrayAdapter(getActivity(), listGridItemDef, android.R.id.text1, buildableList, b, mf);

        getThisListView().setAdapter(adapter);
        positionToLatestPosition();
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) { //When setting CHOICE_MODE_SINGLE, ListView will automatically give items the 'activated' state when
        // touched.
        getThisListView().setChoiceMode((activateOnItemClick)
            ? ListView.CHOICE_MODE_SINGLE
            : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Stores infantry as the last pick when none was made, then moves the category button to the
     * last pick.
     */
    public void setCategoryToLatest() {
        if (btItemType != null) {
            if (lastSelectedCategory == -1) {
                lastSelectedCategory = CategoryHandler.CAT_INFANTRY;
            }
            btItemType.toStateByKey(String.valueOf(lastSelectedCategory));
        }
    }

    /**
     * The label is set to the mode being left, so the button always names the mode a further tap
     * returns to. Callers must refresh the list afterwards.
     */
    public void switchMode() {
        if (isUnitMode) {
            btSelector.setText(R.string.dialog_buildables_units);
        } else {
            btSelector.setText(R.string.dialog_buildables_tech);
        }
        isUnitMode = !isUnitMode;

    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from the UI thread;
     * exceptions are ignored because the view may be gone by the time the delay ends.
     */
    public void timerDelayRunForScroll(long delay, final int pos) {
        new Handler().postDelayed(
            new Runnable() {
                public void run() {
                    try {
                        //Maybe listview gone blank ... or dismissed, but easiest is to ignore exceptions..
                        getThisListView().setSelection(pos);
                    } catch (Exception e) {
                    }
                }
            },
            delay);
    }

    /**
     * Moves the category button back to the "All" state, which turns off the category filter.
     */
    public void unselectAllCategoryButtons(View skipMe) {
        if (btItemType != null) {
            btItemType.toStateByKey(String.valueOf(C_UNITS_FILTER_ID_ALL));
        }
    }

    /**
     * Selects what the dialog lists: IN_GAME what a builder can make, MAPEDIT_UNITS all units for
     * placing, MAPEDIT_TERRAIN terrain tiles, ALL_UNITS_N_TECHS all units or technologies,
     * COSMETICS units with cosmetics.
     */
    public enum EListModes {
        IN_GAME,
        MAPEDIT_UNITS,
        MAPEDIT_TERRAIN,
        ALL_UNITS_N_TECHS,
        COSMETICS
    }

    /**
     * Receives picks: a normal click passes the entry, a long click sets longClicked, and cancel
     * production passes a null container. For normal clicks and cancels a true result closes the
     * dialog; the result of a long click is ignored.
     */
    public static interface OnBuildableClickListener {

        public boolean onBuildableClick(BuildableListDataContainer container, boolean longClicked, boolean cancelProduction);
    }

    /**
     * One list entry: unit entries carry clazz with a null terrainTileID, terrain entries carry
     * terrainTileID with a null clazz. The remaining fields are only set in IN_GAME mode and
     * decide whether the entry is disabled.
     */
    public static class BuildableListDataContainer {

        ArrayList<Integer> missingRequiredTechs;
        public Integer clazz;
        boolean needsMoreTC;
        boolean techAlreadyRunningInOtherTC;
        boolean isLegendaryOrUniqueExists;
        Integer terrainTileID;

        public BuildableListDataContainer(Integer clazz, ArrayList<Integer> missingRequiredTechs, boolean needsMoreTC, boolean techAlreadyRunningInOtherTC, boolean
            isLegendaryOrUniqueExists, Integer id) {
            this.clazz = clazz;
            this.missingRequiredTechs = missingRequiredTechs;
            this.needsMoreTC = needsMoreTC;
            this.terrainTileID = id;
            this.techAlreadyRunningInOtherTC = techAlreadyRunningInOtherTC;
            this.isLegendaryOrUniqueExists = isLegendaryOrUniqueExists;
        }

        /**
         * Any blocking reason disables the entry: techs still missing, more TCs needed, the tech
         * already running elsewhere, or the unique or legendary unit already on the map.
         */
        public boolean isDisabled() {
            return (this.missingRequiredTechs != null || this.needsMoreTC || this.techAlreadyRunningInOtherTC || isLegendaryOrUniqueExists);
        }
    }

    /**
     * Parameters passed through staticB that select the list mode and give the player, builder,
     * build spot and map the entries are checked against.
     */
    public static class BuildParams {

        /**
         * Shows the cancel-production label when set; addCancelProduction reads it.
         */
        public boolean showCancelProduction = false;
        Player mPlayer;
        boolean isNetworkGameGame;
        boolean canUseUpgrades;
        boolean canUseFunUpgrades;
        Unit builderUnit;
        int placeToBuildRow;
        int placeToBuildCol;
        MapIdent mapIdent;
        EListModes listMode;
        PreparedSprites.ETargetedLayers mapEditTerrainLayer;
        /**
         * Read when listing terrain; not set by the constructor, so it stays false unless assigned
         * afterwards.
         */
        boolean terrainModeAutotileMode;

        public BuildParams(Player mPlayer, boolean isNetworkGameGame, boolean canUseUpgrades, boolean canUseFunUpgrades, Unit builderUnit, int placeToBuildRow, int placeToBuildCol,
            MapIdent mapIdent, EListModes listMode, PreparedSprites.ETargetedLayers mapEditTerrainLayer) {
            this.mPlayer = mPlayer;
            this.isNetworkGameGame = isNetworkGameGame;
            this.canUseUpgrades = canUseUpgrades;
            this.canUseFunUpgrades = canUseFunUpgrades;
            this.builderUnit = builderUnit;
            this.placeToBuildRow = placeToBuildRow;
            this.placeToBuildCol = placeToBuildCol;
            this.mapIdent = mapIdent;
            this.listMode = listMode;
            this.mapEditTerrainLayer = mapEditTerrainLayer;
        }

        public boolean isInGameCase() {
            return (this.listMode == EListModes.IN_GAME);
        }

        /**
         * True for every mode except MAPEDIT_TERRAIN.
         */
        public boolean isNeedCategoryFilter() {
            return (this.listMode == EListModes.MAPEDIT_UNITS || this.listMode == EListModes.ALL_UNITS_N_TECHS || this.listMode == EListModes.COSMETICS ||
                (this.listMode == EListModes.IN_GAME));
        }
    }

    static class LastSelected {

        Integer unitType;
        Integer tileID;
        String terrainTypeChooser;
    }
}
