package com.tellevan.strategylibrary.ai.difficulty;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.MapIdent;

/**
 * Answers what an AI controller may do, from the difficulty set LoadInitialSetup installs, and
 * applies the difficulties to the players of a new game.
 */
public class AiDifficultyManager {
	public static AiDifficulties aiDifficulties;

	/** False for a controller without a difficulty (HUMAN, MULTIPLAYER) or before the set is loaded. */
	public static boolean hasAbility(Defines.EController controller, AiDifficulty.EAblility ability) {
		AiDifficulty d = aiDifficulties == null ? null : aiDifficulties.get(controller);
		return d != null && d.hasAbility(ability);
	}

	/**
	 * Called once when a game is created, after the default techs are given. Each non-neutral AI
	 * player whose difficulty has GRANT_THE_ALL_TECHS gets every technology of its race that the
	 * map grants.
	 */
	public static void storeAiProfiles(Game game, MapIdent mapIdent, GameForm.MapCreateParam param) {
		int[] techs = Game.getBuildableTechnologies();
		if (techs == null) return;
		for (Player p : game.players) {
			if (p == null || p.isNeutral() || !p.isAiControlled() || !hasAbility(p.controller, AiDifficulty.EAblility.GRANT_THE_ALL_TECHS))
				continue;
			for (int tech : techs) {
				if (!p.hasTech(tech) && FileHandling.isRaceInUnitOrRaceless(tech, p.raceOfPlayer)
						&& (mapIdent == null || mapIdent.hasGrantToBuildable(tech)))
					p.addTech(tech);
			}
		}
	}
}
