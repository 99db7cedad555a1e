package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;

import java.util.ArrayList;

/**
 * Keeps total XP, the current level and the XP gained inside that level.
 */
public class Xp {
	// XP stuff
	int total = 0;
	int level = 1;
	int levelXp = 0;

	public boolean levelUpNeedsNotify = false;
	/**
	 * Read it through getAlreadyCollectedGames, which creates the list on first use.
	 */
	private ArrayList<String> alreadyCollectedGames;

	private ArrayList<String> getAlreadyCollectedGames() {
		if (alreadyCollectedGames == null)
			alreadyCollectedGames = new ArrayList<String>();
		return alreadyCollectedGames;
	}

	/**
	 * The cheap per-game check runs first, so account data is only loaded when the game could
	 * still give XP.
	 */
	public static boolean needsXpCollect(Player player, Game game) {
		boolean needs = player.getXpPlayerMapData().needsXpCollect(game);
		if (!needs)
			return false;
		// ok, it could potentially needed, but already collected?
		AccountDataHandler accountHandler = new AccountDataHandler();
		boolean alreadyCollected = accountHandler.getAccountData().getXp()
				.isGameAlreadyCollected(game);
		needs = needs && !alreadyCollected;
		return needs;
	}

	/**
	 * @return true, if level-up has been necessary
	 */
	public boolean addXp(int xpForTurn) {
		levelXp += xpForTurn;
		total += xpForTurn;
		// Negative additions are allowed while total stays at 0 or above. levelXp is not checked
		// and never causes a level-down.
		if (total < 0)
			throw new RuntimeException("XP fail: XP under 0 after adding: "
					+ "add value:" + xpForTurn + " new total:" + total
					+ " new levelXP:" + levelXp + " curr/prev level:" + level);
		// the added XP may be enough for several levels at once
		boolean levelup = false;
		// Example: level 1, levelXp 0, add 900: 900-200=700 gives level 2, then 700-600=100 gives
		// level 3, and 100 < 1200 stops.
		while (levelXp >= getXPNeedForNextLevel()) {
			// now we have to level up AND calculate the excess-XP we can
			// transfer to the newly begun level (in case they are not zero)
			levelXp = levelXp - getXPNeedForNextLevel();
			level++;
			levelup = true;
		}
		// Overwritten on every call, so a later call without a level-up clears a pending
		// notification.
		levelUpNeedsNotify = levelup;
		return levelup;
	}

	public int getLevel() {
		return level;
	}

	public String getLevelAndLevelXpPerTotalXP() {
		return "Lv " + getLevel() + " (" + getLevelXpPerTotalXP() + ")";
	}

	public int getLevelXp() {
		return levelXp;
	}

	public String getLevelXpPerTotalXP() {
		return getLevelXp() + "/" + getXPNeedForNextLevel();
	}

	public int getTotal() {
		return total;
	}

	/**
	 * Past level 8 each level needs 500 more: level 9 needs 5500, level 18 reaches 10000, and
	 * higher levels stay at 10000.
	 */
	public int getXPNeedForNextLevel() {
		return getXPNeedForNextLevel(level);
	}

	public static int getXPNeedForNextLevel(int level) {
		int curve = 5000;
		if (level == 1)
			return 200;
		if (level == 2)
			return 600;
		if (level == 3)
			return 1200;
		if (level == 4)
			return 2000;
		if (level == 5)
			return 2800;
		if (level == 6)
			return 3600;
		if (level == 7)
			return 4300;
		if (level == 8)
			return 5000;
		// +500 per further level, capped at 10000
		if (curve + (level - 8) * 500 > 10000)
			return 10000;
		return curve + (level - 8) * 500;
	}

	/**
	 * XP is collected only once per network game; other games are never
	 * regarded as collected.
	 */
	public boolean isGameAlreadyCollected(Game game) {
		if (!game.isNetworkGame)
			return false;
		return getAlreadyCollectedGames().contains(game.globalGameID);
	}

	public boolean isGameAlreadyCollected(String gameID) {
		return getAlreadyCollectedGames().contains(gameID);
	}

	/**
	 * register a network game as collected, so its XP is not collected twice
	 */
	public void registerGameAsCollected(Game game) {
		if (!game.isNetworkGame)
			return;
		if (isGameAlreadyCollected(game.globalGameID))
			return;
		getAlreadyCollectedGames().add(game.globalGameID);
	}

	/**
	 * The collected-games list and levelUpNeedsNotify are left as they are.
	 */
	public void reset() {
		total = 0;
		level = 1;
		levelXp = 0;

	}

	/**
	 * removes a game ID from the collected games
	 * 
	 * @return true, if the game ID had been registered
	 */
	public boolean unregisterGameAsCollected(String gameID) {
		if (!isGameAlreadyCollected(gameID))
			return false;
		getAlreadyCollectedGames().remove(gameID);
		return true;
	}

}
