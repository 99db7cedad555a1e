/*
 * Holds the tuning constants for the per-game XP formula and two static helpers that work on each
 * player's XpPlayerMapData. loadAllMapAndPlayerData fills that data for the players of a game.
 * getXPText then reads it back and appends a readable XP breakdown to a given string, as plain
 * text or HTML. The breakdown is appended only when the player's map data reports itself
 * initialized. Of the constants, only the mod values are printed here, in the debug section.
 */
package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;

public class XpHandler {

	final static float XP_MOD = 2f;

	final static float XP_TURNS_EXP = 0.667f;

	final static float XP_UNIT_DIFF_EXP = 0.3f;

	final static float XP_AI_NUMBER_EXP = 0.6f;
	final static float XP_AI_NUMBER_EXP_SKIRMISH = 1f;

	final static float XP_XP_DIFF_EXP = .75f;

	final static float XP_XP_TEAM_EXP = .6f;

	final static float XP_EFFICIENCY_EXP = 0.333334f;

	final static float XP_DESTRUCT_EXP = 0.666667f;

	final static float XP_BUILDER_EXP = 0.333334f;

	final static float XP_PER_TURNS = 1f;

	final static float XP_PLAYER_NUMBER_EXP = 1f;

	final static float XP_MAP_TILES_EXP = 0.5f;

	final static float XP_NOMINAL_STARTING_UNITS_COST = 5f;

	final static float XP_EFFICIENCY_MOD = 5f, XP_DESTRUCT_MOD = 3f, XP_BUILDER_MOD = 5f;

	final static float XP_GAME_WON_MOD = 50f, XP_GAME_LOST_MOD = 25f, XP_GAME_LOST_SINGLE_MOD = 12f;

	final static int XP_NOMINAL_TILES = 450;

	/**
	 * Appends two lines for one team: the human and AI participant counts, then the summed
	 * starting cost and summed XP. Each line ends with the given line break, and the extended
	 * string is returned.
	 */
	private static String getEnemyAlliedText(XpPlayerMapData.XpTeamData enemies, String text,
			String newLine) {
		text = text + "human cnt:" + enemies.getNrOfHumanPlayers() + " ai cnt:"
				+ enemies.nrAi + newLine;
		text = text + "Sum startCost:" + enemies.startingCost + " Sum xp:"
				+ enemies.xpPlayersTotal + newLine;
		return text;
	}

	public static String getXPText(String text, Player player,
			boolean losing, boolean isHtml, boolean debug) {
		// b and e wrap headings, and ln ends lines. They stay empty and a newline for plain text,
		// and switch to strong tags and <br> for HTML.
		String b = "", e = "", ln = "\n";
		XpPlayerMapData mapXP = player.getXpPlayerMapData();
		// Without initialized map data nothing is appended, so the caller gets its own text back
		// unchanged.
		if (!mapXP.isInitialized())
			return text;
		if (isHtml) {
			ln = "<br>";
			b = "<strong>";
			e = "</strong>";
		}

		// The debug block prints, in order, the modifier constants, the launch values, the
		// collected counts, the ally and enemy totals and the intermediate values. It ends with
		// the label order of the final lines that follow.
		if (debug) {
			text = text + b + "Modifiers:" + e + ln;
			text = text + "xp_destruct_mod: " + XP_DESTRUCT_MOD + ln;
			text = text + "xp_efficiency_mod: " + XP_EFFICIENCY_MOD + ln;
			text = text + "xp_builder_mod: " + XP_BUILDER_MOD + ln;
			text = text + "xp_game_won_mod: " + XP_GAME_WON_MOD + ln;
			text = text + "xp_game_lost_mod: " + XP_GAME_LOST_MOD + ln;
			text = text + "xp_game_lost_single_mod: "
					+ XP_GAME_LOST_SINGLE_MOD + ln;

			text = text + b + "Values on Launch:" + e + ln;
			text = text + "maptiles:" + mapXP.nrMapTiles + " turnsFor3:"
					+ mapXP.nrTurnsFor3Star + " turnsFor2:"
					+ mapXP.nrTurnsFor2Star + ln;
			text = text + "startCostplayer:" + mapXP.startingCostPlayer
					+ " xpPlayer:" + mapXP.xpPlayer + ln;
			text = text + b + "Collected values:" + e + ln;
			text = text + "#turns:" + mapXP.getTurnsTakenToCalcWith() + ln;
			text = text + "killNr:" + mapXP.numberOfUnitsDestroyed + " killCost:"
					+ mapXP.costUnitsDestroyed + ln;
			text = text + "trainNr:" + mapXP.numberOfUnitsProduced + " trainCost:"
					+ mapXP.costUnitsProduced + ln;
			text = text + b + "Allies:" + e + ln;
			text = getEnemyAlliedText(mapXP.allies, text, ln);
			text = text + b + "Enemies:" + e + ln;
			text = getEnemyAlliedText(mapXP.enemies, text, ln);
			text = text + b + "Pre-caluculations:" + e + ln;
			text = text + "getModTiles on " + mapXP.nrMapTiles + " tiles:"
					+ mapXP.getModTiles() + " XP" + ln;
			text = text + "getModParticipants:" + mapXP.getModParticipants()
					+ " XP" + ln;
			text = text + "getModXp:" + mapXP.getModXp() + " XP getXpTurns:"
					+ mapXP.getXpTurns() + ln;
			text = text + "getModUnits:" + mapXP.getModUnits() + " XP" + ln;
			text = text + "getArmySizer:" + mapXP.getArmySizer() + ln;
			text = text + b + "Displayed final lines:" + e + ln;
			text = text + "(getXPTurnsPart/getXPKillsPart/" + ln;
			text = text + "getXPTrainPart/getXpFinal)" + ln;
		}

		// displayed lines, rounded to integers
		text = text
				+ "for "
				+ (losing ? "losing" : "winning")
				+ " in "
				+ Math.round(mapXP.getTurnsTakenToCalcWith())
				+ " turns:"
				+ Math.round(mapXP.getXPTurnsPart())
				+ " XP"
				+ ln
				+ "for training "
				+ mapXP.numberOfUnitsProduced
				+ " units:"
				+ Math.round(mapXP.getXPTrainPart())
				+ " XP"
				+ ln
				+ "for killing "
				+ mapXP.numberOfUnitsDestroyed
				+ " units:"
				+ Math.round(mapXP.getXPKillsPart())
				+ " XP"
				+ ln
				+ "Total:"
				+ Math.round(mapXP.getXpFinal()) + " XP " + ln;
		return text;
	}

	public static void loadAllMapAndPlayerData(Game game) {

		for (Player player : game.players) {
			// Neutral players are skipped, so their map data is not loaded here.
			if (!player.isNeutral()) {
				player.getXpPlayerMapData().loadMapAndPlayerData(game, player);

			}
		}
	}

}
