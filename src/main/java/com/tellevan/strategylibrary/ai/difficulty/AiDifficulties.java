package com.tellevan.strategylibrary.ai.difficulty;

import com.tellevan.strategylibrary.Defines;

import java.util.ArrayList;

/**
 * The set of AI difficulties, one per AI controller type.
 */
public class AiDifficulties {
	public ArrayList<AiDifficulty> items;

	/** The difficulty of that controller, or null. */
	public AiDifficulty get(Defines.EController controller) {
		if (items != null) for (AiDifficulty d : items) if (d.controller == controller) return d;
		return null;
	}
}
