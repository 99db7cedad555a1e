/*
 * Hosts the marketplace map list and opens the game setup for a chosen map. The setup shows in a
 * side pane when the layout has a detail container, and as a separate GameSetupActivity otherwise.
 * The list fragment reports a selection through onItemSelected, which stores the price and map
 * identity in GameSetupFragment's static fields before showing the setup. Menu music starts on
 * resume and pauses on pause.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.map.MapIdent;

public class MarketListActivity extends FragmentActivityLocalized implements MarketListFragment.Callbacks
{
    private boolean mTwoPane;

    boolean continueMusic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, since Android needs window
        // features set before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = this.getIntent().getExtras();
        PredefMapsFragment.EListType eListType = null;
        if (bundle != null)
        {
            eListType = (PredefMapsFragment.EListType)bundle.getSerializable("list_type");
        }
        setContentView(R.layout.activity_market_list);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

        // Two-pane mode is detected by whether the inflated layout holds the detail container; the
        // list fragment is then told to keep the clicked row activated.
        if (findViewById(R.id.market_list_detail_container) != null)
        {
            mTwoPane = true;
            ((MarketListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.market_list)).setActivateOnItemClick(true);
        }


    }

    @Override
    public void onItemSelected(MarketListFragment.ArrayItem arrayItem, WorldMap.Tile[][] baseTileLand)
    {
        PredefMapsFragment.EListType type = PredefMapsFragment.EListType.CAMPAIGN;
        MapIdent mi = arrayItem.mi;
        // A click on an item whose map identity has not loaded yet does nothing.
        if(mi != null)
        {
            boolean isModePublic = MarketListFragment.isModePublic();
            // The cost is the gem price only in public mode, and it drops to 0 when the account
            // already owns that map key; for example, an owned 50-gem map is passed on with cost
            // 0.
            int cost = 0;
            if (isModePublic)
            {
                cost = arrayItem.marketMapListItem.gemPrice;
                if (new AccountDataHandler().getAccountData().isMarketMapOwned(arrayItem.marketMapListItem.mapKey))
                {
                    cost = 0;
                }
            }
            // These static fields are set before either branch, so they are in place whichever way
            // the setup is shown; the bundle or intent carries only the file name, size and list
            // type.
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(true, false, arrayItem.marketMapListItem.getMupID(), cost, MarketListFragment.isModeRevise());
            GameSetupFragment.parameterPassMapIdent = mi;

            if (mTwoPane)
            {
                Bundle arguments = new Bundle();
                arguments.putString("map_name", mi.fileName);
                arguments.putInt("map_s_col", mi.sizeColumns);
                arguments.putInt("map_s_row", mi.sizeRows);

                arguments.putSerializable("list_type", type);
                GameSetupFragment fragment = new GameSetupFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.market_list_detail_container, fragment)
                        .commit();
            }
            else
            {
                Intent gameSetupIntent = new Intent(this, GameSetupActivity.class);
                gameSetupIntent.putExtra("map_name", mi.fileName);
                gameSetupIntent.putExtra("map_s_col", mi.sizeColumns);
                gameSetupIntent.putExtra("map_s_row", mi.sizeRows);

                gameSetupIntent.putExtra("list_type", type);
                gameSetupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(gameSetupIntent);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The music pauses unless continueMusic was set true after the last onResume, which resets
        // it to false.
        if (continueMusic == false)
            MusicManager.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        continueMusic = false;
        MusicManager.start(this, MusicManager.MUSIC_MENU);
    }
}
