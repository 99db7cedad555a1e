package com.tellevan.strategylibrary.messaging;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.core.Lang;

import java.util.List;

/**
 * The predefined messages of the new-message dialog; a tap puts the message's text into the edit
 * field, where it can still be changed before sending.
 */
public class GameMessagesNewDialogAdapter extends ArrayAdapter<Const.PredefMessage> {
	int textViewResourceId;
	TextView edMessage;

	public GameMessagesNewDialogAdapter(Context context, int layout, int textViewResourceId, List<Const.PredefMessage> list, TextView edMessage) {
		super(context, layout, textViewResourceId, list);
		this.textViewResourceId = textViewResourceId;
		this.edMessage = edMessage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final String text = Lang.getString(getItem(position).textID);
		((TextView) v.findViewById(textViewResourceId)).setText(text);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edMessage.setText(text);
			}
		});
		return v;
	}
}
