/*
 * Takes the next queued notification from the account data, builds a title, text and image for its
 * type and shows it in an ArtDialog. When more messages are waiting, the OK button becomes a
 * "next" button whose click calls showNextMessage again, so the queue is shown one dialog at a
 * time. The return value tells whether messages are still queued after the one just taken.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.achievements.AchievementHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadAchievements;

public class NotifMessageHandler {

	/**
	 * Same as the four-argument form with a null last argument.
	 */
	public static boolean showNextMessage(final Activity activity, AccountDataHandler accDataHndl, final boolean saveIntermediateData) {
		return showNextMessage(activity, accDataHndl, saveIntermediateData, null);
	}
	
	public static boolean showNextMessage(final Activity activity, AccountDataHandler accDataHndl, final boolean saveIntermediateData, final NotifMessage.ENotifMessageType optionalFilterGemsAvailMessage) {
		if (accDataHndl == null) {
			// A null handler is replaced by a new one built from the activity.
			accDataHndl = new AccountDataHandler(activity);
		}
		final NotifMessage nextMessage = accDataHndl.getAccountData().removeNotifMessage();
		if (nextMessage != null){
			// Saving right after removeNotifMessage stores the queue without this message, before
			// any dialog is built.
			if (saveIntermediateData) {
				accDataHndl.saveAccountData();
			}
			// REGULAR MESSAGES
			String title = Lang.getString(R.string.msg_title_netgame_lose);
			String text = Tools.stringFormat(Lang.getString(R.string.msg_netgame_lose), nextMessage.gameName);
			Drawable imgDrawable = null;
			if (nextMessage.type == NotifMessage.ENotifMessageType.NETGAME_LOST) {
				imgDrawable = FileManager.getDrawable(activity.getAssets(), Defines.basePath + "art_game_lose.png");
			} else if ( ( nextMessage.type == NotifMessage.ENotifMessageType.NETGAME_WON || nextMessage.type == NotifMessage.ENotifMessageType.NETGAME_WON_INV_BET )&& nextMessage.gemsToCollect == null) {
				title = Lang.getString(R.string.msg_title_netgame_won);
				text = Tools.stringFormat(Lang.getString(R.string.msg_netgame_won), nextMessage.gameName);
				imgDrawable = FileManager.getDrawable(activity.getAssets(), Defines.basePath + "art_game_won.png");
			} else if (  nextMessage.type == NotifMessage.ENotifMessageType.NETGAME_WON && nextMessage.gemsToCollect != null) {
				title = Lang.getString(R.string.msg_title_netgame_won);
				text = Tools.stringFormat(Lang.getString(R.string.msg_netgame_won_with_bet), nextMessage.gameName, nextMessage.gemsToCollect);
				imgDrawable = FileManager.getDrawable(activity.getAssets(), Defines.basePath + "art_game_won.png");
			} else if ( nextMessage.type == NotifMessage.ENotifMessageType.NETGAME_WON_INV_BET && nextMessage.gemsToCollect != null) {
				title = Lang.getString(R.string.msg_title_netgame_won);
				text = Tools.stringFormat(Lang.getString(R.string.msg_netgame_won_with_bet_illegimite), nextMessage.gameName, nextMessage.gemsToCollect);
				imgDrawable = FileManager.getDrawable(activity.getAssets(), Defines.basePath + "art_game_won.png");
			} else if ( nextMessage.type == NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED ) {
				// Looked up by id in the loaded achievements; if the id is not found, a default
				// image and fixed text are used instead.
				final AchievementHandler.AchievementDefinition achievement = LoadAchievements.loadedAchievements.get(nextMessage.achID);
				title = Lang.getString(R.string.msg_title_achievement_reached);
				if (achievement != null) {
					text = Tools.stringFormat(Lang.getString(R.string.msg_achievement_reached), achievement.niceName);

					imgDrawable = FileManager.getDrawable(activity.getAssets(), Defines.gfxAchievementPath + achievement.imgName);
				} else {
					imgDrawable =  FileManager.getDrawable(activity.getAssets(), Defines.gfxAchievementPath + "default.png");
					text = "Achievement was removed";
				}
			}

			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
			dialog.txtTitle.setText(title);
			dialog.txtMsg.setText(text);
			// Checked after removal, so true means another message waits behind this one;
			// otherwise OK is hidden and only the Cancel button, labelled Ok, remains.
			if (accDataHndl.getAccountData().hasNotifMessageToShow()) {
				dialog.btOK.setVisibility(View.VISIBLE);
				dialog.btOK.setText(R.string.msg_next_button);
				// accDataHndl is reassigned above, so the anonymous listener needs this final
				// copy.
				final AccountDataHandler nextHandler = accDataHndl;
				final boolean doSave = saveIntermediateData;
				dialog.btOK.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The next dialog is built and shown before this one is dismissed.
						showNextMessage(activity, nextHandler, doSave, optionalFilterGemsAvailMessage);
						dialog.dismiss();
					}
				});
			} else {
				dialog.btOK.setVisibility(View.GONE);
			}
			dialog.btCancel.setText(R.string.ZTS_Ok);
			// The image view is added only when a drawable was picked.
			if (imgDrawable != null) {
				final ImageView imgMessage = new ImageView(activity);
				dialog.llInject.addView(imgMessage);
				imgMessage.setImageDrawable(imgDrawable);
				imgMessage.setMinimumHeight(200);
			}
			dialog.show();
		}
		
		return accDataHndl.getAccountData().hasNotifMessageToShow();
	}

}
