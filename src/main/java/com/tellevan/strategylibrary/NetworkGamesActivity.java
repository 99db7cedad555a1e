package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

/**
 * An activity representing a list of network games. When the detail container
 * is present in the layout, the activity presents the list of items and item
 * details side-by-side using two panes; otherwise touching an item starts a
 * {@link GameSetupActivity} with the item details.
 * <p>
 * This activity also implements the required
 * {@link NetworkGamesFragment.Callbacks} interface to listen for item
 * selections.
 */
public class NetworkGamesActivity extends FragmentActivityLocalized implements NetworkGamesFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    PredefMapsFragment.EListType listType;
    boolean continueMusic = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView; requesting one
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The list type is kept in a static field on NetworkGamesFragment and is set before
            // setContentView inflates the layout that holds that fragment. Without extras, the
            // value left from an earlier launch stays.
            NetworkGamesFragment.listType = (PredefMapsFragment.EListType) extras.getSerializable("list_type");
        }


        // This copy is taken after the possible overwrite, so item clicks use the same list type
        // the list was opened with.
        listType = NetworkGamesFragment.listType;


        setContentView(R.layout.activity_network_games_list);
        View decorView = getWindow().getDecorView();
        decorView.setBackgroundColor(getResources().getColor(android.R.color.black));
        if (findViewById(R.id.network_games_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((NetworkGamesFragment) getSupportFragmentManager().findFragmentById(R.id.network_games_list))
                    .setActivateOnItemClick(true);
        }



    }

    /**
     * Callback method from {@link NetworkGamesFragment.Callbacks} indicating
     * that the given item was selected.
     */
    @Override
    public void onItemSelected(NetworkGamesFragment.ArrayItem item, WorldMap.Tile[][] tileTerrain) {

        // Template items carry a templatePack. Game items carry a game, which is null until its
        // download finishes.
        if (item.isTemplate) {
            MapIdent map = Maps.getMap(item.templatePack.mapName);
            // GameSetupFragment gets its data through static fields, so they must be set before
            // the fragment or activity below is created.
            GameSetupFragment.tileTerrain = tileTerrain;
            GameSetupFragment.parameterPassMapIdent = map;
            // A fresh ParamPass is made on every selection, so fromTemplate from an earlier pick
            // does not carry over.
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0);
            GameSetupFragment.paramPass.fromTemplate = item.templatePack;


            if (mTwoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                arguments.putString("map_name", map.fileName);
                arguments.putInt("map_s_col", map.sizeColumns);
                arguments.putInt("map_s_row", map.sizeRows);
                // Template items always open the setup screen with the MAPS list type, whatever
                // list this activity shows.
                arguments.putSerializable("list_type", PredefMapsFragment.EListType.MAPS);


                GameSetupFragment fragment = new GameSetupFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.network_games_detail_container, fragment).commit();

            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item.
                Intent detailIntent = new Intent(this, GameSetupActivity.class);
                detailIntent.putExtra("map_name", map.fileName);
                detailIntent.putExtra("map_s_col", map.sizeColumns);
                detailIntent.putExtra("map_s_row", map.sizeRows);
                detailIntent.putExtra("list_type", PredefMapsFragment.EListType.MAPS);
                // CLEAR_TOP reuses a GameSetupActivity already in the task and drops the
                // activities above it, instead of stacking another copy.
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(detailIntent);
            }
        } else {

            // A game entry that has not finished downloading cannot be opened, so the click is
            // ignored.
            if (item.game == null) return;
            // This clears the map ident, so a template chosen earlier is not shown for a game.
            GameSetupFragment.parameterPassMapIdent = null;
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0);
            GameSetupFragment.tileTerrain = tileTerrain;
            GameSetupFragment.gameToShow = item.game;
            GameSetupFragment.gameToShowVersion = item.downloadedGameVersion;
            GameSetupFragment.gameToShowWaitMinutesInfo = item.waitForNextTurnInMinutes;

            // Both admin list types open the setup screen as an own network game. Every other type
            // passes through unchanged.
            PredefMapsFragment.EListType lt = listType;
            if (lt == PredefMapsFragment.EListType.ADMIN_NETWORK_LONG_WAITING) {
                lt = PredefMapsFragment.EListType.NETWORK_OWN; // admin long-waiting list shows the game as an own network game
            } else if (lt == PredefMapsFragment.EListType.ADMIN_NETWORK_RUNNING) {
                lt = PredefMapsFragment.EListType.NETWORK_OWN; // admin running list shows the game as an own network game
            }

            if (mTwoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                arguments.putString("map_name", item.game.mWorldMap.mapName);
                arguments.putInt("map_s_col", item.game.mWorldMap.mapSizeColumns);
                arguments.putInt("map_s_row", item.game.mWorldMap.mapSizeRows);
                arguments.putSerializable("list_type", lt);


                GameSetupFragment fragment = new GameSetupFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.network_games_detail_container, fragment).commit();

            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item.
                Intent detailIntent = new Intent(this, GameSetupActivity.class);
                detailIntent.putExtra("map_name", item.game.mWorldMap.mapName);
                detailIntent.putExtra("map_s_col", item.game.mWorldMap.mapSizeColumns);
                detailIntent.putExtra("map_s_row", item.game.mWorldMap.mapSizeRows);
                detailIntent.putExtra("list_type", lt );
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(detailIntent);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Music keeps playing only if continueMusic was set to true after the last resume, because
        // onResume resets it.
        if (!continueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        continueMusic = false;
        MusicManager.start(this, MusicManager.MUSIC_MENU);


    }
}
