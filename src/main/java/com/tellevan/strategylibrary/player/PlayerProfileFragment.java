/*
 * Shows a player's profile in a dialog, either from a pack already in hand or after querying the
 * server through PlayerInfo. showMe stores the pack in the static playerInfoPack and creates the
 * fragment. onCreateView later reads that same static field to fill in the name, XP, dates,
 * friendship icon and win statistics, so the field must be set before the fragment's view is
 * built. When querying, the fragment is added only if the server found the player and the activity
 * is not finishing.
 */
package com.tellevan.strategylibrary.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.account.friends.FriendsListFragment;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileManager;

/**
 * Dialog fragment showing a player's profile. The player info is queried from the server first, if not given.
 *
 */
public class PlayerProfileFragment extends DialogFragment {
	

	/**
	 * Shared by showMe and the fragment instance. Each showMe call overwrites it, and it is null
	 * while a server query is pending.
	 */
	public static PlayerInfo.PlayerInfoPack playerInfoPack;
	
	/** Shows the PlayerProfileFragment dialog with player info or request query to find for the player.
	 * 
	 * @param activity
	 * @param usernameToQuery	username to query, if playerInfo is not null, then this is ignored
	 * @param playerInfoToShow	either null, if player should be queried, or a player info, if it already exists
	 */
	public static void showMe(final Activity activity, final String usernameToQuery, PlayerInfo.PlayerInfoPack playerInfoToShow) {
		playerInfoPack=playerInfoToShow;

		if (playerInfoToShow==null) {
			PlayerInfo.getPlayerInfoPack(activity, usernameToQuery, new PlayerInfo.OnPlayerInfoQueryListener() {				
				@Override
				public void onPlayerInfoQuery(PlayerInfo.PlayerInfoPack pack, boolean found) {
					
					// If the player is not found, the fragment is never shown; PlayerInfo shows
					// the no-such-player dialog for a non-OK reply.
					if (found && !activity.isFinishing()) {
						playerInfoPack=pack;
						/////////////////////////////////////////////////////////////////
						// Show fragment
						/////////////////////////////////////////////////////////////////

						PlayerProfileFragment myFragment = new PlayerProfileFragment();
						// Retaining the instance keeps the fragment across configuration changes
						// such as rotation.
						myFragment.setRetainInstance(true);
						// The reply arrives asynchronously, so commitAllowingStateLoss lets the
						// add go through even if the activity has already saved its state.
						activity.getFragmentManager().beginTransaction().add(myFragment, "tag").commitAllowingStateLoss();
						
					}				
				}
			});
			
		} else {
			/////////////////////////////////////////////////////////////////
			// Show fragment
			/////////////////////////////////////////////////////////////////

			PlayerProfileFragment myFragment = new PlayerProfileFragment();
			myFragment.setRetainInstance(true);
			myFragment.show(activity.getFragmentManager(), "tag");						
		}
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// DialogFragment later replaces this content with the view returned by onCreateView, which
		// inflates the same layout.
		Dialog dialog=new Dialog(getActivity(),R.style.Theme_Transparent_Light);
		View v=getActivity().getLayoutInflater().inflate(R.layout.player_profile, null);
    	dialog.getWindow().setContentView(v);

		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		final View v=inflater.inflate(R.layout.player_profile, container);
		
		ImageView btClose = (ImageView)  v.findViewById(R.id.btClose);
		
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDialog().cancel();
			}

		});

		// Without a pack, only the close button is wired and the rest of the layout keeps its
		// default contents.
		if (playerInfoPack==null) {			
			return v;
		}		
				
		// Must run after the null check, because it reads playerInfoPack fields directly.
		initSectionStats(v);
		TextView txProfileTitle = (TextView) v.findViewById(R.id.txProfileTitle); 
		TextView txPlayerSelfNote = (TextView) v.findViewById(R.id.txPlayerSelfNote);
		TextView txTsAccountCreated = (TextView) v.findViewById(R.id.txTsAccountCreated);
		TextView txTsLastOnline = (TextView) v.findViewById(R.id.txTsLastOnline);
		TextView txFriends = (TextView) v.findViewById(R.id.txFriends);
		TextView txWins = (TextView) v.findViewById(R.id.txWins);		
		TextView txKD = (TextView) v.findViewById(R.id.txKD);		
		TextView txLoses = (TextView) v.findViewById(R.id.txLoses);
		ImageButton btChatFriends = (ImageButton) v.findViewById(R.id.btChatFriends);
		ImageButton btFriendship = (ImageButton) v.findViewById(R.id.btFriendship);
		ProgressBar pbWinLose = (ProgressBar) v.findViewById(R.id.pbWinLose);
		
		Tools.setButtonOrTextFontAndColor(txProfileTitle);
		if (Tools.isStrEmpty(playerInfoPack.playerSelfNote)) {
			txPlayerSelfNote.setText(Tools.tx("player_info_self_note_default"));
		} else {
			txPlayerSelfNote.setText(playerInfoPack.playerSelfNote);
		}
		
		txTsAccountCreated.setText(playerInfoPack.getTsDate(playerInfoPack.tsAccountCreated));
		// A timestamp that fails to parse is shown as 1000 seconds ago.
		txTsLastOnline.setText(Defines.getTimeDiffString(playerInfoPack.getTsLastOnlineElapsedSeconds()));
		txFriends.setText(Tools.tx("player_info_friends_button")+"\n"+playerInfoPack.nrOfFriends);
		txWins.setText(Tools.tx("player_info_game_stats_wins")+" "+playerInfoPack.statMultiplayerWins);
		txLoses.setText(Tools.tx("player_info_game_stats_loses")+" "+playerInfoPack.statMultiplayerLoses);
		
		// The friends button is set up and then hidden, so it takes no space in the layout.
		FriendsManager.setupFriendsButton(getActivity(), btChatFriends);
		btChatFriends.setVisibility(View.GONE);
		
		Button btFriendBan = (Button) v.findViewById(R.id.btFriendBan);		
		btFriendBan.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Reads the static pack when clicked. The ban button and the friendship icon both
				// open the same action prompt for the shown player's name.
				FriendsManager.askAction(getActivity(), playerInfoPack.playerName, true);
			}
		});
		
		// Default icon; it stays for any friendlyToAsker value other than BAN, FRIEND or
		// TOBEFRIEND, including null.
		String iconResourcePath=Defines.IMG_IC_FRIENDS;
		
		if (playerInfoPack.friendlyToAsker==FriendsListFragment.EListType.BAN) iconResourcePath=Defines.IMG_IC_FRIENDS_BAN; 
		if (playerInfoPack.friendlyToAsker==FriendsListFragment.EListType.FRIEND) iconResourcePath=Defines.IMG_IC_FRIENDS_FRIEND;
		if (playerInfoPack.friendlyToAsker==FriendsListFragment.EListType.TOBEFRIEND) iconResourcePath=Defines.IMG_IC_FRIENDS_ASK;


		btFriendship.setBackground(FileManager.getDrawable(getActivity().getAssets(), Defines.basePath+iconResourcePath));
		btFriendship.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				FriendsManager.askAction(getActivity(), playerInfoPack.playerName, true);
			}
		});
		
		// The win rate is wins*100/(wins+loses): 3 wins and 1 loss give 75%, and the bar gets max
		// 4 with progress 3. The outer check keeps the divisor above zero.
		if (playerInfoPack.statMultiplayerWins+playerInfoPack.statMultiplayerLoses>0) {
			float fkd=0f;
			
			if (playerInfoPack.statMultiplayerWins==0) {
				fkd=0f;
			} else {
				fkd=playerInfoPack.statMultiplayerWins*100f/(float)(playerInfoPack.statMultiplayerWins+playerInfoPack.statMultiplayerLoses);
			}
			txKD.setText(DocHandler.fmt(fkd)+"%");
			
			pbWinLose.setMax(playerInfoPack.statMultiplayerWins+playerInfoPack.statMultiplayerLoses);
			pbWinLose.setProgress(playerInfoPack.statMultiplayerWins);	
		} else {
			// With no games played, the rate shows "-" and the bar is set full at 100 of 100.
			txKD.setText("-");
			
			pbWinLose.setMax(100);
			pbWinLose.setProgress(100);	
		}
		
		pbWinLose.setEnabled(false);	// disable to prevent user interaction
		
		return v;

	}
	
	// ===============================================================================================
	
	public void initSectionStats(View v) {

		// Fills in the name, level and XP header; onCreateView calls it only after checking
		// playerInfoPack for null.
		TextView txPlayerName = (TextView) v.findViewById(R.id.txPlayerName); 

		TextView txLevel = (TextView) v.findViewById(R.id.txLevel); 
		TextView txXp = (TextView) v.findViewById(R.id.txXp); 
		ProgressBar pbXp = (ProgressBar) v.findViewById(R.id.pbXp); 
		
		
		 txPlayerName.setText(playerInfoPack.playerName);
		 
		 txLevel.setText(String.valueOf(playerInfoPack.xpLevel));
		 txXp.setText(String.valueOf(playerInfoPack.getLevelXpPerTotalXP()));
		 
		 // The bar's max is the XP that Xp reports for the current level, and its progress is the
		 // XP earned within that level, matching the "x/y" text above.
		 pbXp.setMax(Xp.getXPNeedForNextLevel(playerInfoPack.xpLevel));
		 pbXp.setProgress(playerInfoPack.xpLevelXp);
	
		 
	}
}
