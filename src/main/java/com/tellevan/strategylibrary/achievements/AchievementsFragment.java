/*
 * Builds a read-only text list from the loaded achievement definitions. Reached status and account
 * counters come from a freshly read AccountData. The static mode and playerOfThisGame must be set
 * by the caller before the view is created. Reached rows come first with a check mark, then the
 * open ones with their progress. The title counts reached against total.
 */
package com.tellevan.strategylibrary.achievements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.files.LoadAchievements;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the achievements: reached ones first (marked), then the others with their counter against
 * the goal. OUT_GAME counts the account's counters; IN_GAME (from the in-game menu) also shows the
 * current game's counters of playerOfThisGame.
 */
public class AchievementsFragment extends Fragment {
	public enum EMode {OUT_GAME, IN_GAME}

	/**
	 * Static, so it keeps its last value across openings until a caller sets it again.
	 */
	public static EMode mode = EMode.OUT_GAME;
	public static Player playerOfThisGame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_achievements, container, false);
		root.findViewById(R.id.btAchievementsClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		AccountDataHandler.AccountData d = new AccountDataHandler(getActivity()).getAccountData();
		CounterValues gameValues = mode == EMode.IN_GAME && playerOfThisGame != null ? playerOfThisGame.getCounterValues() : null;
		ArrayList<String> reached = new ArrayList<>(), open = new ArrayList<>();
		// loadedAchievements must already be loaded when the view is built.
		for (Map.Entry<String, AchievementHandler.AchievementDefinition> e : LoadAchievements.loadedAchievements.entrySet()) {
			AchievementHandler.AchievementDefinition ad = e.getValue();
			// Texts are filled once on the cached definition, so later openings skip this.
			if (ad.niceName == null) ad.fillTexts();
			if (d.getAchievements().isAchieved(e.getKey())) {
				reached.add("\u2714 " + ad.niceName);
				continue;
			}
			// For example, an account count of 3 plus a game count of 2 against an amount of 10
			// shows "   5/10".
			int value = d.getCounterValues().getValue(e.getKey()) + (gameValues != null ? gameValues.getValue(e.getKey()) : 0);
			open.add(ad.niceName + (ad.anyWhats && ad.amount != null ? "   " + value + "/" + ad.amount : ""));
		}
		// After this, reached holds every row, so its size minus open's size is the reached count.
		// For example, 2 reached and 5 open give "2/7".
		reached.addAll(open);
		((TextView) root.findViewById(R.id.txAchievementsTitle)).setText(getString(R.string.msg_title_achievement_reached) + ": " + (reached.size() - open.size()) + "/" + reached.size());
		((ListView) root.findViewById(android.R.id.list)).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, reached));
		return root;
	}
}
