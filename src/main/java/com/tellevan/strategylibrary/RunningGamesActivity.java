package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * An activity representing a list of running games. In two-pane mode the
 * list and the game setup are shown side-by-side; otherwise selecting an item
 * starts a {@link GameSetupActivity}.
 * <p>
 * The list of items is a {@link RunningGamesFragment} and the item details
 * (if present) is a {@link GameSetupFragment}.
 * <p>
 * This activity also implements the required {@link RunningGamesFragment.Callbacks} interface to
 * listen for item selections.
 */
public class RunningGamesActivity extends FragmentActivityLocalized implements RunningGamesFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	/**
	 * When true, onPause leaves the music playing. onResume clears it, so each later pause
	 * defaults to pausing.
	 */
	boolean continueMusic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_running_games_list);
		
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

		if (findViewById(R.id.running_games_detail_container) != null) {
			// The detail container view is present only in the two-pane
			// layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((RunningGamesFragment) getSupportFragmentManager()
					.findFragmentById(R.id.running_games_list))
					.setActivateOnItemClick(true);
		}
	}

	/**
	 * Callback method from {@link RunningGamesFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(final String id, final LocalSaveManager.GameListData gd) {
		// The static parameters are reset on every selection, so values from an earlier launch
		// never carry over.
		GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null,0);
		// Map design drafts open straight from the local save and skip the turn dialog.
		if (gd!=null && gd.isMapDesignDraft){
			GameSetupFragment.launchLocalSavedGame(this, gd.globalID,true);
		}else{
			
			// A game shown as the player's turn, past the first turn, offers two choices: OK
			// downloads the latest state, and neutral opens the setup to replay.
			if (gd!=null && gd.showAsItWereCurrentPlayerTurn && gd.turnCount>1){
				final VisualPack.ArtDialog jumpDialog = VisualPack.ArtDialog.makeArtDialog(RunningGamesActivity.this);
				jumpDialog.txtTitle.setText(R.string.ZTS_Confirmation);
				jumpDialog.txtMsg.setText(R.string.runnning_games_multiplayer_jump_to_your_turn);
				// Cancel is hidden, so the user must pick one of the two actions.
				jumpDialog.btCancel.setVisibility(View.GONE);
				jumpDialog.btOK.setText(R.string.runnning_games_multiplayer_jump_to_your_turn_my_turn);
				jumpDialog.btOK.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Downloading needs a connection; without one, an error dialog is shown
						// instead. The jump dialog closes in both cases.
						if (ZTSPacket.isInternetConnected(false)){
							ServiceNetRefreshGames.downloadOneGame(gd.globalID,null);
						}else{
							VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(RunningGamesActivity.this);
							artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
							artDialog.txtMsg.setText(R.string.account_fail_net_precheck_error);
							artDialog.btOK.setVisibility(View.GONE);
							artDialog.btCancel.setText(R.string.ZTS_Ok);
							artDialog.show();
						}
						jumpDialog.cancel();
					}});
				jumpDialog.btNeutral.setText(R.string.runnning_games_multiplayer_jump_to_your_turn_replay);
				jumpDialog.btNeutral.setVisibility(View.VISIBLE);
				jumpDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						launchGameSetup(id);
						jumpDialog.cancel();
					}
				});
				jumpDialog.show();
				
				
			}else{
				launchGameSetup(id);
				
			}
		}
	}
	
	public void launchGameSetup(String id){
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			// Both panes pass the same keys, ld_game and list_type, so the setup screen reads
			// identical arguments either way.
			arguments.putString("ld_game", id);
			arguments.putSerializable("list_type", PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME); 
			GameSetupFragment fragment = new GameSetupFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.running_games_detail_container, fragment)
			.commit();
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this,
					GameSetupActivity.class);
			detailIntent.putExtra("ld_game", id);
			detailIntent.putExtra("list_type", PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME); 
			// Reuses an existing GameSetupActivity on the back stack instead of stacking another
			// one.
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(detailIntent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!continueMusic)
			MusicManager.pause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		continueMusic=false;
		MusicManager.start(this,MusicManager.MUSIC_MENU);

		// Refreshes the list on every resume, so returning from a game shows its current state.
		RunningGamesFragment.refreshListsWithBroadcast(this,null,RunningGamesFragment.isNetworkMode);
		Log.v("BroadcastRcvRefresh","INITIATING ONRESUME REFRESH");
	}
}
