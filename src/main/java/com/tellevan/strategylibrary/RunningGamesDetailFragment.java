/*
 * Shows the detail screen for one saved game, whose ID comes from the "ld_game" argument, with a
 * button that launches that game from local storage and closes the hosting activity when the
 * launch succeeds.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class RunningGamesDetailFragment extends Fragment {
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }

    String gameID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate; when the key is absent, gameID stays null and is
        // passed to the launcher as it is.
        if (getArguments().containsKey("ld_game")) {
            String mID = getArguments().getString("ld_game");
            gameID = mID;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_running_games_detail, container, false);
        rootView.setBackgroundColor(getResources().getColor(android.R.color.black));
        Button btLaunch = ((Button)rootView.findViewById(R.id.btLaunch));
        btLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false is the third launcher argument; the activity finishes only on a true
                // result, so a failed launch keeps this screen open.
                boolean result = GameSetupFragment.launchLocalSavedGame(getLifecycleActivity(), gameID, false);
                if (result) {
                    getLifecycleActivity().finish();
                }
            }
        });
        return rootView;
    }
}
