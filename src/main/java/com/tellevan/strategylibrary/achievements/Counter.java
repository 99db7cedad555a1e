package com.tellevan.strategylibrary.achievements;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Progress of one achievement: a running value (any-of-whats kinds) or the set of "whats" not yet
 * done (all-of-whats kinds). Saved with the player's CounterValues.
 */
public class Counter {
	public int value;
	/** Whats still to do; a set, so remove(gid) drops the what itself. */
	public HashSet<Integer> unprocessedWhats;

	public Counter(int value) {
		this.value = value;
	}

	public Counter(ArrayList<Integer> whats) {
		this.unprocessedWhats = new HashSet<>(whats);
	}

	/** Starts over after the achievement was reached or merged: value 0, every what open again. */
	public void reset(AchievementHandler.AchievementDefinition def) {
		value = 0;
		if (unprocessedWhats != null) {
			unprocessedWhats.clear();
			if (def != null) unprocessedWhats.addAll(def.getWhatsArrayList());
		}
	}
}
