package com.tellevan.strategylibrary.messaging;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the in-game message log: "sender: text", with a marker when the message points at a map
 * tile (a tap then centres the camera on it).
 */
public class GameMessagesArrayAdapter extends ArrayAdapter<GameMessages.MessageLogItem> {
	public List<GameMessages.MessageLogItem> dataList;
	int textViewResourceId;

	public GameMessagesArrayAdapter(Context context, int layout, int textViewResourceId, List<GameMessages.MessageLogItem> list) {
		super(context, layout, textViewResourceId, list);
		this.dataList = list;
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		GameMessages.MessageLogItem item = dataList.get(position);
		((TextView) v.findViewById(textViewResourceId)).setText((item.signalPosition != null ? "\u2316 " : "")
				+ item.getSenderString(getContext(), true) + ": " + item.getMessageText(getContext()));
		return v;
	}
}
