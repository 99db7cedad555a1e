/*
 * Shows the message log as a dialog and lets the player post new chat messages. It reads the game
 * form, view mode and signal tile from static fields that must be set before it is shown, and
 * lists the messages visible to the observing player. A compose dialog opens from the New button,
 * or on resume when an insert mode is pending. Clicking a message that has a map position centres
 * the camera on it and closes the log, while a long click copies its text. Sending adds a log
 * item, fires a chat event and closes both dialogs.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.messaging.GameMessages.EMessageTargetType;
import com.tellevan.strategylibrary.messaging.GameMessages.MessageLogItem;

import java.util.ArrayList;

public class GameMessagesFragment extends DialogFragment {

	/**
	 * Static and shared by all instances. onCreateView and the click handlers dereference it, so
	 * it must be set before the fragment builds its view.
	 */
	public static GameForm mf;

	public interface OnBuildableClickListener {
		public void onBuildableClick(GameMessages.MessageLogItem itemView);
	}

	/**
	 * Optional static hook; when set, it receives every clicked list item before the map-position
	 * handling runs.
	 */
	public static OnBuildableClickListener mOnBuildableClickListener;

	public static void setOnBuildableClickListener(OnBuildableClickListener listener) {
		mOnBuildableClickListener = listener;
	}

	private ListView lv;

	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_ROW = "row";
	public static final String EXTRA_COL = "col";
	/**
	 * Tile of a located message, written by the hosting activity and read only when a message is
	 * sent in INSERT_WITH_LOCATION mode.
	 */
	public static int signalToRow;
	public static int signalToCol;
	/**
	 * Static, so a mode set by the activity lasts until onResume consumes it.
	 */
	public static EMode viewMode = EMode.SHOW;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	ArrayList<MessageLogItem> buildableList = new ArrayList<MessageLogItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The window gets a black background at alpha 130 of 255, wraps its content, is centred
		// and closes on a touch outside. DialogFragment installs the view returned by onCreateView
		// into this dialog, replacing the one inflated here.
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
		View view = getActivity().getLayoutInflater().inflate(R.layout.game_messages_fragment, null);

		Drawable draw = new ColorDrawable(Color.BLACK);
		draw.setAlpha(130);
		dialog.getWindow().setBackgroundDrawable(draw);
		dialog.getWindow().setContentView(view);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		wmlp.gravity = Gravity.CENTER;
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_messages_fragment, container);

		lv = (ListView) view.findViewById(android.R.id.list);
		// The listeners go through getThisListView, so they can only be attached after lv has been
		// looked up.
		setOnItemClick();
		setOnItemLongClick();

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}

		View btClose = view.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameMessagesFragment.this.dismiss();
			}
		});
		// Read once, so both buttons keep the read-only state that held when the view was built.
		final boolean isReadonlyMode = mf.isReadonlyMode();

		Button btNew = (Button) view.findViewById(R.id.btNew);
		btNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isReadonlyMode)
					showNewDialog();
			}
		});
		Button btNewAndSignal = (Button) view.findViewById(R.id.btNewAndSignal);
		btNewAndSignal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isReadonlyMode) {
					// let the player pick the map spot for the message
					mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MESSAGESPOT, null);
					GameMessagesFragment.this.dismiss();
				}
			}
		});

		refreshList();
		return view;

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		// Runs on every resume; an insert mode opens the new-message dialog once and then
		// falls back to the show mode.
		if (viewMode == EMode.INSERT || viewMode == EMode.INSERT_WITH_LOCATION) {
			showNewDialog();
			viewMode = EMode.SHOW;
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a real position is stored; without the key, onCreateView activates no row.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Uses the application context, so it needs no attached activity. The clip is labelled "msg"
	 * and a long toast confirms the copy.
	 */
	public static void clip(String text) {
		Context context = ZTSApplication.getContext();
		ClipboardManager clipMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData mClip = ClipData.newPlainText("msg", text);
		clipMan.setPrimaryClip(mClip);

		Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
	}

	private ListView getThisListView() {
		return lv;
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getThisListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	public void setOnItemClick() {
		getThisListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
				if (mOnBuildableClickListener != null) {
					mOnBuildableClickListener.onBuildableClick(((GameMessagesArrayAdapter) getThisListView().getAdapter()).dataList.get(position));
				}
				// Rows without a signal position only reach the listener and leave the log open.
				// Located rows centre the camera on row and column, show sender and text on the
				// map, and close the log.
				MessageLogItem itemView = ((GameMessagesArrayAdapter) getThisListView().getAdapter()).dataList.get(position);
				if (itemView.signalPosition != null) {
					int itemX = itemView.signalPosition.column;
					int itemY = itemView.signalPosition.row;
					mf.gameFormHud.cameraCenterOnTile(itemY, itemX);
					mf.gameFormHud.showMessageAnimation(itemY, itemX, itemView.getSenderString(getActivity(), false) + ": " + itemView.getMessageText(getActivity()));
					GameMessagesFragment.this.dismiss();
				}
			}
		});
	}

	public void setOnItemLongClick() {
		getThisListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
				GameMessagesArrayAdapter aa = (GameMessagesArrayAdapter) getThisListView().getAdapter();
				MessageLogItem itemView = aa.dataList.get(position);
				// Returning true consumes the long press, so the row's normal click does not fire
				// as well.
				clip(itemView.messageText);
				return true;
			}
		});
	}

	/**
	 * Rebuilds the adapter from the filtered log each time. Selecting the last row scrolls to the
	 * newest message, since fillFields appends new items at the end.
	 */
	public void refreshList() {
		buildableList.clear();
		GameMessagesArrayAdapter aaGoals = new GameMessagesArrayAdapter(getActivity(), R.layout.game_messages_item, android.R.id.text1, mf.game.getGameMessages().getMessagesFiltered(
				mf.game.turnHandler.currentObservingPlayer));
		getThisListView().setAdapter(aaGoals);
		getThisListView().setSelection(aaGoals.getCount() - 1);
	}

	/**
	 * Tolerates layouts without a close button. The button closes the given dialog, not this
	 * fragment.
	 */
	private void addCloseButton(final View layout, final Dialog dialog) {
		final View btClose = layout.findViewById(R.id.btClose);
		if (btClose != null) {
			btClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Rebuilds the grid of predefined messages for the chosen audience: allies when rbAllies is
	 * checked, otherwise all players. It runs when the compose dialog opens and on each radio
	 * change, and each time it enables the text field again.
	 */
	public void refreshButtonList(View layout) {
		GridView gvButtons = (GridView) layout.findViewById(R.id.gvButtons);
		RadioButton rbAllies = (RadioButton) layout.findViewById(R.id.rbAllies);
		TextView edMessage = (TextView) layout.findViewById(R.id.edMessage);
		edMessage.setEnabled(true);
		GameMessagesNewDialogAdapter adapterB = new GameMessagesNewDialogAdapter(getActivity(), R.layout.game_messages_item, android.R.id.text1, Game.consts.predefMessagesGetFilteredList(rbAllies
				.isChecked() ? EMessageTargetType.ALL_ALLIES : EMessageTargetType.ALL_PLAYERS), edMessage);
		gvButtons.setAdapter(adapterB);
	}

	public void showNewDialog() {
		final View layout = mf.getLayoutInflater().inflate(R.layout.game_messages_dialog_new, null);
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
		// Captured here because onResume resets viewMode to SHOW right after calling this method,
		// yet Send still needs to know whether a location was requested.
		final EMode mode = viewMode;
		Button btCustom = (Button) layout.findViewById(R.id.btCustom);
		btCustom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
			}
		});
		addCloseButton(layout, dialog);
		final TextView edMessage = (TextView) layout.findViewById(R.id.edMessage);
		final RadioButton rbAllies = (RadioButton) layout.findViewById(R.id.rbAllies);

		refreshButtonList(layout);

		rbAllies.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				refreshButtonList(layout);
			}

		});

		Button btSend = (Button) layout.findViewById(R.id.btSend);
		btSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				final String text = edMessage.getText().toString();
				// Empty text, or text flagged as profane, keeps both dialogs open.
				if (text.length() > 0 && !Defines.isProfaneTextAndWarn(mf, text)) {
					WorldMap.TileLocation msgPosition = null;
					if (mode == EMode.INSERT_WITH_LOCATION) {
						msgPosition = mf.game.mWorldMap.getTileLocation(signalToRow, signalToCol);
					}
					EMessageTargetType target = null;
					if (rbAllies.isChecked()) {
						target = EMessageTargetType.ALL_ALLIES;
					} else {
						target = EMessageTargetType.ALL_PLAYERS;
					}
					// the new item adds itself to the game's message log
					mf.game.getGameMessages().new MessageLogItem(mf.game, mf.game.turnHandler.currentObservingPlayer, target, null, msgPosition, text, 0, 0);
					// The two flags tell the event whether the chat went to allies and whether it
					// carries a map location.
					EventHandler.eventChatPosted(mf.game, mf.game.turnHandler.currentObservingPlayer, target == EMessageTargetType.ALL_ALLIES, mode == EMode.INSERT_WITH_LOCATION);
					dialog.cancel();
					// Dismissing the log also ends GameMessagesActivity through its detach
					// callback.
					GameMessagesFragment.this.dismiss();
				}
			}
		});
		dialog.setContentView(layout);
		dialog.show();

	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other value checks that row.
	 * Either way the position is stored for onSaveInstanceState.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getThisListView().setItemChecked(mActivatedPosition, false);
		} else {
			getThisListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * SHOW only lists messages. INSERT opens the compose dialog on resume, and
	 * INSERT_WITH_LOCATION does the same but attaches the tile at signalToRow and signalToCol to
	 * the sent message.
	 */
	public enum EMode {
		SHOW, INSERT, INSERT_WITH_LOCATION
	}
}
