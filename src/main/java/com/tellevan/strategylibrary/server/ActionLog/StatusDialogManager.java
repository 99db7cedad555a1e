/*
 * Keeps a players-status dialog in step with the game: one row per player, shown while that player
 * is a human still playing or holds the turn and is not neutral. playerInfoDialogUpdate builds the
 * dialog lazily, then finds each player's row by its globalID tag and creates, refreshes or
 * removes it, keeping the dialog layout and playersDialogRows in step. Tapping a row's name
 * reveals a button strip with friends, skip, kick and close actions. mustNotSkipOrKickAnymore
 * works as a one-way latch: after the first skip or kick press, those buttons are hidden on every
 * row and further presses do nothing.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import android.graphics.Color;
import android.os.Build;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameManager;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.core.Lang;

import java.util.ArrayList;

public class StatusDialogManager{
	
	/**
	 * Created on the first update and reused afterwards; createNewRowIfNeeded adds rows to its
	 * llInject, so the dialog must exist before any row is made.
	 */
	VisualPack.ArtDialog playersDialog = null;
	/**
	 * Rows currently in the dialog, each tagged with its player's globalID; stays null until the
	 * first row is created, which every loop here checks for.
	 */
	ArrayList<ViewGroup> playersDialogRows = null;
	private boolean mustNotSkipOrKickAnymore = false;
	
    /**
     * I informi estratti dall'array di PlayerStatus vengono aggiornati nell'activity androide del dialog giocatori
     * @param p
     * @param actionListManager
     */
    public void playerInfoDialogUpdate(final ArrayList<PlayerStatus> p, final ActionListManager actionListManager) {
    	// Must run first, because new rows are added to playersDialog.llInject, which exists only
    	// after this call.
    	playerInfoDialogCreate(actionListManager);
        for (Player pl : actionListManager.gameForm.game.players) {											
        	// Null when the player has no row yet.
        	ViewGroup vg = findPlayerRow(pl.globalID, actionListManager);
        			
    		// A player that is not human-controlled gets a row only while holding the turn, and
    		// loses it on a later update once the turn has passed.
    		if  ( (pl.isHumanControlled() &&  pl.isPlaying()) || (actionListManager.gameForm.game.turnHandler.currentPlayer == pl && !pl.isNeutral()) ) {
				// ps is null when the status list has no entry for this player, and getInfoOnline
				// then shows the player as offline.
				PlayerStatus ps = getPlayerStatus(pl.globalID, p);
				vg = createNewRowIfNeeded(pl, vg, actionListManager);
				
				final ViewGroup vg_ = vg;
				// These view changes run on the calling thread, unlike show and hide, which are
				// posted to the UI thread.
				TextView txOnline = (TextView) vg.findViewById(R.id.txOnline);
				TextView txName   = (TextView) vg.findViewById(R.id.txName);
				TextView txTask   = (TextView) vg.findViewById(R.id.txTask);
				
				txName.setText(pl.name);							
				getInfoOnline(txOnline, ps);
				txTask.setText(getInfoDoing(pl, actionListManager));
				// Runs on every update; setOnClickListener replaces the earlier listeners instead
				// of adding more.
				setRowCallbacks(pl, vg_, txName, actionListManager);
				
				Log.e("ActionListManager", "Adding row childcount:" + pl.name);
				
					
			}
			else
			if (vg != null) {
				// The row leaves both the layout and the lookup list, so findPlayerRow will not
				// return a detached view.
				playersDialog.llInject.removeView(vg);
				playersDialogRows.remove(vg);					
				Log.e("ActionListManager", "Removing row childcount:" + (String) vg.getTag());
			}
    	}
    }

    

	void playerInfoDialogCreate(final ActionListManager actionListManager) {
		
		// Only the first call builds the dialog; later calls do nothing, and showing it again is
		// left to playerDialogTryToShow.
		if (playersDialog == null) {
			playersDialog = VisualPack.ArtDialog.makeArtDialog(actionListManager.gameForm);
			
			playersDialog.txtTitle.setText(R.string.player_emulation_dlg_title);
			playersDialog.txtMsg.setText(null);
			playersDialog.btNeutral.setText(R.string.player_emulation_dlg_map);
			playersDialog.btNeutral.setVisibility(View.VISIBLE);
			playersDialog.btCancel.setVisibility(View.GONE);
			// Back cannot dismiss the dialog and Cancel is hidden, so the map and quit buttons are
			// the only ways to close it.
			playersDialog.setCancelable(false);							
			playersDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					playersDialog.hide();
					actionListManager.enableAutoDialogPopup = false;					
				}
			});
			playersDialog.btOK.setText(R.string.player_emulation_dlg_quit);
			playersDialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionListManager.gameForm.finish();
					playersDialog.hide();
				}
			});
			
			// The show is posted to the UI thread, so the dialog may appear after this method has
			// returned.
			actionListManager.gameForm.runOnUiThread(new Runnable() {
				@Override
				public void run() {		    		
					playersDialog.show();
				}
			});
			
		}
		
	}

	public boolean playerDialogTryToShow(final ActionListManager actionListManager) {
		// Returns true as soon as a dialog exists, before the posted show has run; false means no
		// update has built it yet.
		if (playersDialog != null) {			
			actionListManager.gameForm.runOnUiThread(new Runnable() {
				@Override
				public void run() {		    		
					playersDialog.show();
				}
			});
			return true;
		}
		return false;
	}

	void playerDialogHide(final ActionListManager actionListManager) {
		if (playersDialog != null)
			actionListManager.gameForm.runOnUiThread(new Runnable() {
				@Override
				public void run() {		    		
					playersDialog.hide();
				}
			});
		
		
	}

	String getInfoDoing(Player p, final ActionListManager actionListManager) {
		String doing = Lang.getString(R.string.player_emulation_dlg_waiting);
		// Compares by reference with the turn handler's current player, so only that same Player
		// object counts as taking its turn.
		if (actionListManager.gameForm.game.turnHandler.currentPlayer == p)
			doing = Lang.getString(R.string.player_emulation_dlg_taking_turn);
		
		return doing;
	}

	void getInfoOnline(TextView txOnline, PlayerStatus ps) {
	 
		String s = Lang.getString(R.string.player_emulation_dlg_online);
		int color = Color.rgb(60, 120, 60);
		
		// A missing status, or lastSeenSecs above the threshold, means offline; a value equal to
		// C_TURN_TO_OFFLINE_AFTER still counts as online.
		if (ps == null || ps.lastSeenSecs > ActionListManager.C_TURN_TO_OFFLINE_AFTER) {
			s = Lang.getString(R.string.player_emulation_dlg_offline);
			color = Color.rgb(120, 60, 60);
		}


		txOnline.setText(s);
		txOnline.setTextColor(color);
		
	}

	PlayerStatus getPlayerStatus(String playerGlobalID, ArrayList<PlayerStatus> p) {
		// Linear search in which the first match wins when IDs repeat; null is returned when
		// nothing matches.
		for (PlayerStatus ps : p) {
			if (ZTSPacket.cmpString(playerGlobalID, ps.globalID))
				return ps;
		}
		return null;
	}

	public void setRowCallbacks(Player pl, final ViewGroup row, TextView txName, final ActionListManager actionListManager) {
		 						
			
		Button btFriends = ((Button) row.findViewById(R.id.btFriends));
		// The name is kept as the button tag and read back at click time for the friends action.
		btFriends.setTag(pl.name);
		btFriends.setOnClickListener(
			new View.OnClickListener() {	
				@Override
				public void onClick(View v) {	
					FriendsManager.askAction(actionListManager.gameForm, (String)btFriends.getTag(), true);
					
				}
			}	
		);
		
		
		txName.setOnClickListener(
			new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					// Closing every strip first means name taps leave at most one row's buttons
					// open.
					hideAllButtonsRows(actionListManager);
					showButtonsRow(row);
						
				}
			});

		Button btSkip = ((Button) row.findViewById(R.id.btSkip));
		btSkip.setOnClickListener(
			new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					// Acts only if the latch is unset and GameManager allows skipping for the
					// logged player; the latch is set after any press, even one that did nothing.
					if (!mustNotSkipOrKickAnymore && GameManager.isEnableSkip(actionListManager.gameForm, actionListManager.gameForm.game.getLoggedPlayer()))
						actionListManager.gameForm.gameFormHud.nextTurnButtonPressHandler(null, false);						
					setMustNotSkipOrKickAnymore(actionListManager);
				
				}
			}
		);

		Button btKick = ((Button) row.findViewById(R.id.btKick));
		btKick.setOnClickListener(
			new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Same gating as skip, using the kick permission; kickCurrentPlayer acts on
					// whoever holds the turn at click time.
					if (!mustNotSkipOrKickAnymore && GameManager.isEnableKick(actionListManager.gameForm, actionListManager.gameForm.game.getLoggedPlayer()))
						actionListManager.gameForm.game.turnHandler.kickCurrentPlayer();
					setMustNotSkipOrKickAnymore(actionListManager);
				}
			}
		);
		
		ImageView btClose = ((ImageView) row.findViewById(R.id.btClose));
		btClose.setOnClickListener(
			new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					hideButtonsRow(row);						
				}
			}
		);

	}
	
	public void setMustNotSkipOrKickAnymore(ActionListManager actionListManager) {
		// Rows are hidden only on the first call; later calls just keep the flag set.
		if (!mustNotSkipOrKickAnymore) {
			if (playersDialogRows != null)
				for (ViewGroup vg : playersDialogRows) {
					hideButtonsRowSkipKick(vg);
				}
		}
		mustNotSkipOrKickAnymore = true;
	}		
	
	void hideAllButtonsRows(ActionListManager actionListManager) {
		if (playersDialogRows != null)
			for (ViewGroup vg : playersDialogRows) {
				hideButtonsRow(vg);
			}
	}
	
	public void showButtonsRow(ViewGroup vg) {				
		LinearLayout llRowButtons = (LinearLayout) vg.findViewById(R.id.llRowButtons);
		// Acts only when the strip is hidden, so repeated calls do not restart the transition; on
		// API 19 and above the change is animated.
		if (llRowButtons.getVisibility() == View.GONE) {
			if (isEnableTransitions() && android.os.Build.VERSION.SDK_INT >= 19) {
				TransitionManager.beginDelayedTransition(vg);
			}
			llRowButtons.setVisibility(View.VISIBLE);
		}		
	}
	
	public void hideButtonsRow(ViewGroup vg) {	
		LinearLayout llRowButtons = (LinearLayout) vg.findViewById(R.id.llRowButtons);
		// Mirror of showButtonsRow: acts only when the strip is visible.
		if (llRowButtons.getVisibility() == View.VISIBLE) {
			if (isEnableTransitions() && android.os.Build.VERSION.SDK_INT >= 19) {
				TransitionManager.beginDelayedTransition(vg);
			}
			else
			if (isEnableTransitions() && android.os.Build.VERSION.SDK_INT >= 21) {
				Slide transition = new Slide();
				transition.setSlideEdge(Gravity.RIGHT);
				TransitionManager.beginDelayedTransition(vg, transition);
			}
			llRowButtons.setVisibility(View.GONE);
		}
	}
	

	
	public void showSkipButtonsIfNeeded(Player pl, ViewGroup vg, ActionListManager actionListManager) {
		// Only the current player's row offers skip and kick. Each button is made visible only if
		// GameManager enables it, and the strip opens if either is shown. Buttons that are already
		// visible are left as they are.
		if (actionListManager.gameForm.game.turnHandler.currentPlayer == pl) {
			Button btSkip = ((Button) vg.findViewById(R.id.btSkip));
			Button btKick = ((Button) vg.findViewById(R.id.btKick));	
			
			boolean bShow = false;
			if (GameManager.isEnableSkip(actionListManager.gameForm, actionListManager.gameForm.game.getLoggedPlayer())) {
				btSkip.setVisibility(View.VISIBLE);
				bShow = true;
			}		
			if (GameManager.isEnableKick(actionListManager.gameForm, actionListManager.gameForm.game.getLoggedPlayer())) { 
				btKick.setVisibility(View.VISIBLE);
				bShow = true;
			}					
			
			if (bShow)
				showButtonsRow(vg);
		}
		
	}

	public void hideButtonsRowSkipKick(ViewGroup vg) {
		Button btSkip = ((Button) vg.findViewById(R.id.btSkip));
		Button btKick = ((Button) vg.findViewById(R.id.btKick));					
		// Used on rows of players who do not hold the turn, and on every row once the latch is
		// set.
		btSkip.setVisibility(View.GONE);
		btKick.setVisibility(View.GONE);
	}

	public ViewGroup findPlayerRow(String playerIdentifier, ActionListManager actionListManager) {
		// Matches the globalID tag set at creation; returns null before any row exists or when no
		// tag matches.
		if (playersDialogRows != null)
			for (ViewGroup vg1 : playersDialogRows) 					
				if (ZTSPacket.cmpString((String)vg1.getTag(), playerIdentifier)) { 								
					return vg1;
				}
		return null;
	}

	/** Se non esiste già crea una nuova riga nella lista player dialog status
	 * 
	 * @param pl
	 * @param vg
	 * @param actionListManager
	 * @return
	 */
	public ViewGroup createNewRowIfNeeded(Player pl, ViewGroup vg, final ActionListManager actionListManager) {
		// A new row is tagged with the player's globalID for findPlayerRow and added to both the
		// layout and playersDialogRows. For an existing row, a player not holding the turn loses
		// skip and kick. The current player's row is checked again only if the latch is unset and
		// both buttons are hidden, as when the turn has just passed to that player.
		if (vg == null) {						
			vg = (ViewGroup) actionListManager.gameForm.getLayoutInflater().inflate(R.layout.actions_player_list_item, null);
			vg.setTag(pl.globalID);
			playersDialog.llInject.addView(vg);
			
			if (playersDialogRows == null)
				playersDialogRows = new ArrayList<ViewGroup>();
			
			playersDialogRows.add(vg);
			
			// Skip and kick visibility is decided when the row is created and again on later
			// updates.
			showSkipButtonsIfNeeded(pl, vg, actionListManager);
			
			
		}
		else if (actionListManager.gameForm.game.turnHandler.currentPlayer != pl)
			hideButtonsRowSkipKick(vg);
		else if (!mustNotSkipOrKickAnymore && vg.findViewById(R.id.btSkip).getVisibility() == View.GONE && vg.findViewById(R.id.btKick).getVisibility() == View.GONE)
			showSkipButtonsIfNeeded(pl, vg, actionListManager);
		return vg;
	}

	private boolean isEnableTransitions() {
		// Always true, so only the API level checks decide whether transitions run.
		return true;
	}
	
}
