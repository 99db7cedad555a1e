/*
 * Keeps a game's message log and turns its entries into text for display. Each MessageLogItem
 * registers itself. Both constructors end in fillFields, which stamps the time, player IDs and
 * turn numbers and then appends the item to the enclosing log, so creating an item is how a
 * message gets posted. getMessagesFiltered then picks, in log order, the entries an observing
 * player may see. getMessageText resolves an entry's text either from custom text or from a
 * localized predefined pattern filled with up to three replacement strings.
 */
package com.tellevan.strategylibrary.messaging;

import android.content.Context;
import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;

import java.util.ArrayList;

/**
 * Messages shown to user (can be predefined, custom, signal types, or officially from game itself)
 * 
 */
public class GameMessages {

	/**
	 * Created lazily by getMessages and null until that first call, so read it through that
	 * method.
	 */
	ArrayList<MessageLogItem> messages;

	/**
	 * Wraps the unit type name in brackets; getMessageText recognises bracketed entries in
	 * replaceStrs and swaps them for the unit's display name.
	 */
	public static String getReplaceStrForUnitType(Unit u) {
		return "[" + u.unitTypeName + "]";
	}

	public ArrayList<MessageLogItem> getMessages() {
		if (messages == null) {
			messages = new ArrayList<MessageLogItem>();
		}
		return messages;
	}

	/**
	 * A message passes if p is null, if p sent it, if it goes to all players, if it goes to allies
	 * and its sender is allied with p, or if p is its single target. Items with a null sender can
	 * only pass through the all-players or single-target rules.
	 */
	public ArrayList<MessageLogItem> getMessagesFiltered(Player p) {
		ArrayList<MessageLogItem> filteredMessages = new ArrayList<MessageLogItem>();
		for (MessageLogItem item : getMessages()) {
			// without an observing player every message is shown
			boolean ok = p == null;
			if (ok == false && p != null && item.senderPlayer != null && item.senderPlayer == p)
				ok = true;
			if (ok == false && item.messageTargetType == EMessageTargetType.ALL_PLAYERS)
				ok = true;
			if (ok == false && item.messageTargetType == EMessageTargetType.ALL_ALLIES && item.senderPlayer != null && item.senderPlayer.isAlly(p))
				ok = true;
			if (ok == false && item.messageTargetType == EMessageTargetType.SINGLE_PLAYER && item.targetPlayer != null && item.targetPlayer == p)
				ok = true;
			if (ok)
				filteredMessages.add(item);
		}

		return filteredMessages;

	}

	public enum EMessageTargetType {
		/** Message goes to all players. If sender is null, it is the game engine itself */
		ALL_PLAYERS,
		/** Message goes to the players allied with the sender */
		ALL_ALLIES,
		/**
		 * Message goes only to one specific player. If sender is null, it is the game engine itself
		 */
		SINGLE_PLAYER
	}

	/**
	 * A single message of the log. Either a custom text (messageText) or a predefined message (predefMessageID) whose text is
	 * looked up in the current language, optionally filled with replaceStrs.
	 */
	public class MessageLogItem {

		EMessageTargetType messageTargetType;
		/**
		 * The player references are transient, so serialization that honours the keyword skips
		 * them; the global ID strings filled in fillFields are what is kept of sender and target.
		 */
		public transient Player senderPlayer;
		public transient Player targetPlayer;
		public String targetPlayerGlobalID;
		public String senderPlayerGlobalID;
		public int globallyCalculatedTurnNr = 0;
		int turnNr;
		long ts;
		WorldMap.TileLocation signalPosition;
		String messageText;
		int predefMessageID;
		int PredefMessageIndicatorID;
		String[] replaceStrs;

		/**
		 * Serves custom or predefined messages. Because it ends in fillFields, the new item is
		 * already in the log when construction returns.
		 */
		public MessageLogItem(Game mForm, Player senderPlayer, EMessageTargetType messageTargetType, Player targetPlayer, WorldMap.TileLocation signalPosition, String messageText,
				int predefMessageID, int PredefMessageIndicatorID) {
			super();
			this.senderPlayer = senderPlayer;
			this.messageTargetType = messageTargetType;
			this.targetPlayer = targetPlayer;
			this.signalPosition = signalPosition;
			this.messageText = messageText;
			this.predefMessageID = predefMessageID;
			this.PredefMessageIndicatorID = PredefMessageIndicatorID;
			fillFields(mForm);
		}

		/**
		 * The sender stays null, which marks the game engine as sender. replaceStrs fills the
		 * predefined pattern and may hold at most three entries.
		 */
		public MessageLogItem(Game mForm, EMessageTargetType messageTargetType, Player targetPlayer, WorldMap.TileLocation signalPosition, int predefMessageID, String... replaceStrs) {
			super();
			this.messageTargetType = messageTargetType;
			this.targetPlayer = targetPlayer;
			this.signalPosition = signalPosition;
			this.predefMessageID = predefMessageID;
			this.replaceStrs = replaceStrs;
			fillFields(mForm);
		}

		/**
		 * Requires a current observing player, since it is dereferenced here; turnNr comes from
		 * that player, not from the sender. The append comes last so the item joins the log only
		 * once all its fields are set.
		 */
		public void fillFields(Game game) {
			this.ts = System.currentTimeMillis();
			if (senderPlayer != null)
				senderPlayerGlobalID = senderPlayer.globalID;
			if (targetPlayer != null)
				targetPlayerGlobalID = targetPlayer.globalID;
			Player p = game.turnHandler.currentObservingPlayer;
			turnNr = p.getPlayerIsInTurn();
			globallyCalculatedTurnNr = getCalculateGlobalTurnNr(game, p);
			Log.v("GameForm", "global turn nr:" + globallyCalculatedTurnNr);
			getMessages().add(GameMessages.MessageLogItem.this);
		}

		/**
		 * Takes p's position in game.players, subtracts the index of the last human or multiplayer
		 * player, wraps a negative result by adding the player count, then adds one full round per
		 * next-turn press. Example: 4 players, human at index 1, p at index 0, 2 presses gives 0 -
		 * 1 = -1, then +4 = 3, then +4*2 = 11. If p is not in the array, its position counts as
		 * the array length.
		 */
		public int getCalculateGlobalTurnNr(Game game, Player p) {
			// Calculate global turn nr out of all the player items:
			int turnNr = 0;
			for (Player pi : game.players) {
				if (pi == p)
					break;
				turnNr++;
			}
			int indexOfHumanPlayer = 0;
			int humanPlayerIndex = 0;
			for (Player pi : game.players) {
				if (pi.controller == Defines.EController.HUMAN || pi.controller == Defines.EController.MULTIPLAYER) {
					indexOfHumanPlayer = humanPlayerIndex;
				}
				humanPlayerIndex++;
			}
			turnNr = turnNr - indexOfHumanPlayer;
			if (turnNr < 0)
				turnNr += game.players.length;
			turnNr += game.players.length * p.cntNextTurnPresses;
			return turnNr;
		}

		/**
		 * Custom text wins over any predefined ID, and an unknown ID yields a fixed notice. A null
		 * or empty replaceStrs returns the pattern unchanged; one to three entries are formatted
		 * into it, and more than three throw.
		 */
		public String getMessageText(Context ctx) {
			if (messageText != null)
				return messageText;
			Const.PredefMessage predefMessage = Const.predefMessages.get(predefMessageID);
			if (predefMessage == null)
				return "System error: Install latest app version to see the message!";

			String messagePattern = null;
			if (replaceStrs != null && replaceStrs.length > 0) {
				// replace "[unitTypeName]" placeholders by the unit's display name
				for (int i = 0; i < replaceStrs.length; i++) {
					// Bracketed entries are resolved in place, so the stored array holds display
					// names afterwards. An id of 0 or less leaves the entry unchanged.
					if (replaceStrs[i].contains("[") && replaceStrs[i].contains("]")) {
						int unitTypeIndex = FileHandling.translateUnitTypeNameToId(replaceStrs[i].replace("]", "").replace("[", ""));
						if (unitTypeIndex > 0) {
							Unit u = UnitSamples.getSample(unitTypeIndex);
							replaceStrs[i] = u.name();
						}
					}
				}
				if (replaceStrs.length == 1) {
					messagePattern = Lang.getString(predefMessage.textID);
					return Tools.stringFormat(messagePattern, replaceStrs[0]);
				} else if (replaceStrs.length == 2) {
					messagePattern = Lang.getString(predefMessage.textID);
					return Tools.stringFormat(messagePattern, replaceStrs[0], replaceStrs[1]);
				} else if (replaceStrs.length == 3) {
					messagePattern = Lang.getString(predefMessage.textID);
					return Tools.stringFormat(messagePattern, replaceStrs[0], replaceStrs[1], replaceStrs[2]);
				} else if (replaceStrs.length > 3) {
					throw new RuntimeException("Messaging: you must use maximum 3 replaceStr parameters!");
				}
			} else {
				messagePattern = Lang.getString(predefMessage.textID);
			}

			return messagePattern;
		}

		/**
		 * With showShortName, names longer than 10 characters are cut to their first 10.
		 */
		public String getSenderString(Context ctx, boolean showShortName) {
			if (senderPlayer != null) {
				String name = senderPlayer.name;
				if (showShortName == true && name.length() > 10)
					name = (String) name.subSequence(0, 10);
				return name;
			} else {
				return Lang.getString(R.string.game_messages_sender_game_engine);
			}
		}
	}

}
