package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.map.MapIdent;

/**
 * An activity representing a list of Pes. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link GameSetupActivity} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link PredefMapsFragment} and the item details (if present) is a
 * {@link GameSetupFragment}.
 * <p>
 * This activity also implements the required
 * {@link PredefMapsFragment.Callbacks} interface to listen for item selections.
 */
public class PredefMapsActivity extends FragmentActivityLocalized implements PredefMapsFragment.Callbacks {

    /**
     * Comes from the static PredefMapsFragment.listType. It is forwarded to the setup screen in
     * both pane modes.
     */
    PredefMapsFragment.EListType listType;
    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    boolean continueMusic=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras;
        extras = getIntent().getExtras();
        // Extras overwrite the static fields. Without extras, values from an earlier launch stay
        // in place. A missing "list_id" reads as 0.
        if (extras != null) {
            PredefMapsFragment.EListType listType = (PredefMapsFragment.EListType) extras.getSerializable("list_type");
            final int num = extras.getInt("list_id");
            PredefMapsFragment.listType = listType;
            PredefMapsFragment.listID = num;
        }
        listType = PredefMapsFragment.listType;

        setContentView(R.layout.activity_predef_maps_list);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

        if (findViewById(R.id.predef_maps_detail_container) != null) {
            // The detail container view is present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((PredefMapsFragment) getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).setActivateOnItemClick(true);
        }
    }

    /**
     * Callback method from {@link PredefMapsFragment.Callbacks} indicating that
     * the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(MapIdent parameterPassMapIdent, WorldMap.Tile[][] tileTerrain) {
        // The selection reaches GameSetupFragment through static fields, set before either pane is
        // created. The tile array is not put in the bundle or intent.
        GameSetupFragment.tileTerrain = tileTerrain;
        GameSetupFragment.parameterPassMapIdent = parameterPassMapIdent;
        GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, PredefMapsFragment.isMarketMapListing(), null, 0);


        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putString("map_name", parameterPassMapIdent.fileName);
            arguments.putInt("map_s_col", parameterPassMapIdent.sizeColumns);
            arguments.putInt("map_s_row", parameterPassMapIdent.sizeRows);
            arguments.putSerializable("list_type", listType);
            GameSetupFragment fragment = new GameSetupFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.predef_maps_detail_container, fragment).commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item.
            Intent detailIntent = new Intent(this, GameSetupActivity.class);
            detailIntent.putExtra("map_name", parameterPassMapIdent.fileName);
            detailIntent.putExtra("map_s_col", parameterPassMapIdent.sizeColumns);
            detailIntent.putExtra("map_s_row", parameterPassMapIdent.sizeRows);
            detailIntent.putExtra("list_type", listType);
            // CLEAR_TOP reuses an existing GameSetupActivity in the back stack instead of stacking
            // another.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(detailIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music keeps playing across the pause only when continueMusic was set true beforehand.
        // onResume resets it each time.
        if(!continueMusic) {
            MusicManager.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        continueMusic=false;
        // Music restarts on every resume, matching the pause above.
        MusicManager.start(this,MusicManager.MUSIC_MENU);

    }
}
