/*
 * Builds a screen where the player picks which list of network games to open, with a global chat
 * shown below the picker. The search button turns the checked radio button into a
 * PredefMapsFragment.EListType. It hands that type to NetworkGamesActivity both as the "list_type"
 * intent extra and through the static NetworkGamesFragment.listType. The chat is loaded on
 * creation and reloaded on refresh, on a moderation toggle and after sending a message. Every load
 * passes the same one-player PlayersData built for the logged-in user and the static
 * showModeration flag.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.messaging.Chat;

import java.util.HashMap;

public class NetworkGamesSelectorFragment extends Fragment {
	/**
	 * Returns the hosting activity, so it is null whenever getActivity is, for example while the
	 * fragment is detached.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Static, so the moderation view choice is shared by all instances and survives the fragment's
     * view being recreated; only the btModerate click changes it.
     */
    static boolean showModeration = false;

    public NetworkGamesSelectorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.network_games_selector, container, false);
        rootView.setBackgroundColor(getResources().getColor(android.R.color.black));

        final RadioButton rbSelectOthersGames = (RadioButton) rootView.findViewById(R.id.rbSelectOthersGames);

        // Admin-only choices, made visible below only when the user is an admin.
        final RadioButton rbAdminSelectAll = (RadioButton) rootView.findViewById(R.id.rbAdminSelectAll);
        final RadioButton rbAdminSelectLongWaiting = (RadioButton) rootView.findViewById(R.id.rbAdminSelectLongWaiting);
        final RadioButton rbSelectOwnGamesActive = (RadioButton) rootView.findViewById(R.id.rbSelectOwnGamesActive);

        if (AccountFragment.isUserAdmin(getLifecycleActivity())) {
            rbAdminSelectAll.setVisibility(View.VISIBLE);
            rbAdminSelectLongWaiting.setVisibility(View.VISIBLE);
        }


        Button btNext = (Button) rootView.findViewById(R.id.btSearch);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getLifecycleActivity(), NetworkGamesActivity.class);

                // Checks run in this order and the first checked button wins; with none checked
                // the result is NETWORK_OWN. Example: with rbAdminSelectLongWaiting checked, the
                // first two tests fail and the type becomes ADMIN_NETWORK_LONG_WAITING.
                PredefMapsFragment.EListType listType = PredefMapsFragment.EListType.NETWORK_OWN;
                if (rbSelectOthersGames.isChecked()) {
                    listType = PredefMapsFragment.EListType.NETWORK_JOIN;
                } else if (rbAdminSelectAll.isChecked()) {
                    listType = PredefMapsFragment.EListType.ADMIN_NETWORK_RUNNING;
                } else if (rbAdminSelectLongWaiting.isChecked()) {
                    listType = PredefMapsFragment.EListType.ADMIN_NETWORK_LONG_WAITING;
                } else if (rbSelectOwnGamesActive.isChecked()) {
                    listType = PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE;
                } else {
                    listType = PredefMapsFragment.EListType.NETWORK_OWN;
                }
                intent.putExtra("list_type", listType);
                // The type is also stored in the static field, so NetworkGamesFragment can read it
                // without going through the intent.
                NetworkGamesFragment.listType=listType;

                // If NetworkGamesActivity is already in the task, the activities above it are
                // closed instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


        rootView.setBackgroundColor(getLifecycleActivity().getResources().getColor(android.R.color.black));

        final ListView lvChat = (ListView) rootView.findViewById(R.id.lvChat);
        final ImageButton btRefreshView = (ImageButton) rootView.findViewById(R.id.btRefreshView);
        final ImageButton btAddChat = (ImageButton) rootView.findViewById(R.id.btAddChat);
        final ImageButton btModerate = (ImageButton) rootView.findViewById(R.id.btModerate);


        // The global ID is both the key of the single chat player and the sender ID when a message
        // is posted.
        final String loggedUser = AccountFragment.getLoggedPlayerGlobalID(ZTSApplication.getContext());

        // One-entry player table for the logged-in user: name, value 1 and blue colour. All chat
        // loads and sends below reuse this object.
        final GameSetupFragment.PlayersData players = new GameSetupFragment.PlayersData();
        players.playerDataMap = new HashMap<>();
        GameSetupFragment.PlayerData playerData = new GameSetupFragment.PlayerData(loggedUser, AccountFragment.getLoggedPlayerName(getLifecycleActivity()), 1, Defines.EColors.BLUE);
        players.playerDataMap.put(loggedUser, playerData);

        Chat.loadChatToListView(getLifecycleActivity(), null, lvChat, players, true, showModeration);

        btRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chat.loadChatToListView(getLifecycleActivity(), null, lvChat, players, true, showModeration);
            }
        });

        // The moderation button is shown and wired only for chat moderators; for others
        // showModeration keeps whatever value it already holds.
        if (AccountFragment.isUserChatModerator()) {

            btModerate.setVisibility(View.VISIBLE);
            btModerate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped before reloading, so the list redraws in the new mode at
                    // once.
                    showModeration = !showModeration;
                    Chat.loadChatToListView(getLifecycleActivity(), null, lvChat, players, true, showModeration);
                }
            });
        }

        btAddChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity() , R.layout.dialog_dialog_chat_global);
                final EditText txtMessage = (EditText) ad.visibleLayout.findViewById(R.id.edMessage);
                ad.txtTitle.setText(R.string.dialog_game_setup_chat_new_title);
                ad.txtMsg.setVisibility(View.GONE);

// setup a dialog window

                ad.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String message = txtMessage.getText().toString();
                        // When the profanity check returns true, nothing is sent and the dialog
                        // stays open with the text for editing.
                        if (!Defines.isProfaneTextAndWarn(getLifecycleActivity(), message)) {
                            Chat.sendChatMessageListBased(getLifecycleActivity(), null, message, Chat.ETargetType.ALL_PLAYERS, lvChat, players, loggedUser, true,
                                    showModeration
                            );
                            // The dialog closes only after the send call has been made.
                            ad.cancel();
                        }
                    }
                });


                WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                // Copying the current attributes first means only the width differs when they are
                // set back.
                lWindowParams.copyFrom(ad.getWindow().getAttributes());
                lWindowParams.width = WindowManager.LayoutParams.FILL_PARENT;
                ad.show();
                // The full-width attributes are applied to the dialog's window after it is shown.
                ad.getWindow().setAttributes(lWindowParams);
            }
        });

        return rootView;
    }
}
