/*
 * Makes a Spinner act as a toggle with many states. Each StateItem carries a text or a string
 * resource, an optional Drawable and a key, and the selected item is the current state. initButton
 * must run first: it saves the view's background, installs the adapter and selects the starting
 * state, and the state methods then read the states array it stored. When getView builds the row
 * for the selected state, it switches the Spinner's own background to that state's Drawable, or
 * back to the saved one.
 */
package com.library.zts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevan.ztscore.R;

public class ZTSMultiToggleButton extends Spinner {

	View.OnClickListener secondaryListener;
	Drawable originalBackground;
	/**
	 * Color int applied to the background of each dropdown row in getDropDownView.
	 */
	public int dropdownBgColor = -1451832;

	public Drawable dropdownBackground;

	StateArrayAdapter dataAdapter;

	private boolean showToastOnClick = false;
	private boolean showTextOverBackgroundImage = false;

	/**
	 * Stays null until initButton sets it, so getMaxIndex, getStateIndexByKey and toNextState
	 * throw if called earlier.
	 */
	private StateItem[] states;

	public ZTSMultiToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZTSMultiToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZTSMultiToggleButton(Context context) {
		super(context);
	}




	/**
	 * A textId above -1 takes priority over text in both the collapsed view and the dropdown. The
	 * String constructor stores -1, so for those items the text is used.
	 */
	public static class StateItem {
		int textId;
		String text;
		Drawable background;
		String key;

		public StateItem(String text, Drawable background, String key) {
			this(-1, background, key);
			this.text = text;
		}

		public StateItem(int textId, Drawable background, String key) {
			this.textId = textId;
			this.background = background;
			this.key = key;
		}

		public Drawable getBackground() {
			return background;
		}

		public String getKey() {
			return key;
		}

		public String getText() {
			return text;
		}

		public int getTextId() {
			return textId;
		}

		public boolean hasBackgroundToShow() {
			return background != null;
		}

		public void setBackground(Drawable background) {
			this.background = background;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTextId(int textId) {
			this.textId = textId;
		}

	}

	private class StateArrayAdapter extends ArrayAdapter<StateItem> {
		int prevPosition = -1;
		LayoutInflater inflater;

		public StateArrayAdapter(Context context, int resource, StateItem[] objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(ZTSApplication.getContext());
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			View row = inflater.inflate(R.layout.muti_button_dropdown_row, parent, false);

			TextView tv = (TextView) row.findViewById(R.id.txt);
			ImageView img = (ImageView) row.findViewById(R.id.icon);

			// In the dropdown the Drawable appears as an icon. The collapsed view hides the icon
			// and paints the Drawable as the Spinner background instead.
			if(states[position].hasBackgroundToShow()) {
				img.setImageDrawable(states[position].background);
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.GONE);
			}


			if(states[position].textId > -1) {
				tv.setText(states[position].textId);
				tv.setVisibility(View.VISIBLE);
			} else {
				// With neither a resource id nor a non-empty text, the label is hidden and the row
				// shows only its icon.
				if(!ZTSPacket.isStrEmpty(states[position].text)) {
					tv.setText(states[position].text);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			}

			row.setBackgroundColor(dropdownBgColor);


			return row;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = inflater.inflate(R.layout.muti_button, parent, false);

			TextView tv = (TextView) row.findViewById(R.id.txt);
			ImageView img = (ImageView) row.findViewById(R.id.icon);



			// Besides building the row, this changes the Spinner's own background: the state's
			// drawable, or the one saved in initButton. Only for the selected state: the Spinner
			// also builds every other state's row when it measures its width.
			if(position != getSelectedItemPosition()) {
			} else if(states[position].hasBackgroundToShow()) {
				setDrawable(position);
			} else {
				setBackgroundDrawable(originalBackground);

			}

			img.setVisibility(View.GONE);

			// The label is hidden only when the state has a Drawable and
			// showTextOverBackgroundImage is false.
			if(!showTextOverBackgroundImage && states[position].hasBackgroundToShow()) {
				tv.setVisibility(View.GONE);
			} else {

				if(states[position].textId > -1) {
					tv.setText(states[position].textId);
				} else {
					tv.setText(states[position].text);
				}
				tv.setVisibility(View.VISIBLE);
			}


			return row;
		}

	}

	private Drawable setDrawable(int position) {
		StateItem stateItem = states[position];
		Drawable drawable = null;
		if(stateItem.hasBackgroundToShow()) {
			drawable = stateItem.background;
			drawable.setBounds(3,3,3,3);
			// View.setBackground exists from API 16. Older releases use setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= 16) {
				this.setBackground(null);
				this.setBackground(drawable);
			} else {
				this.setBackgroundDrawable(null);
				this.setBackgroundDrawable(drawable);
			}

		}
		return drawable;
	}


	public int getCurrentStateIndex() {
		return this.getSelectedItemPosition();
	}

	public StateItem getCurrentStateItem() {
		return (StateItem)this.getSelectedItem();
	}

	/**
	 * With no selected item, getSelectedItem returns null and this line throws a
	 * NullPointerException.
	 */
	public String getCurrentStateKey() {
		return ((StateItem)this.getSelectedItem()).key;
	}

	public int getMaxIndex() {
		return states.length-1;
	}

	/**
	 * The first matching key wins, and an unknown key maps to 0, the first state.
	 */
	public int getStateIndexByKey(String key) {
		int i = 0;
		for(StateItem item : states) {
			if(ZTSPacket.cmpString(item.key, key)) {
				return i;
			}
			i++;
		}
		return 0;
	}



	public void initButton(StateItem[] states, int initialIndex)
	{

		// AdapterView does not accept setOnClickListener. The override below stores the listener
		// instead, and it is called from here on each item selection.
		this.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				if(secondaryListener != null) {
					secondaryListener.onClick(ZTSMultiToggleButton.this);
				}

				showToastIfNeeded();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		// Saved before any state Drawable is applied, so getView can restore it for states that
		// have none.
		originalBackground =  this.getBackground();

		this.states = states;


		dataAdapter = new StateArrayAdapter(ZTSApplication.getContext(), R.layout.muti_button, states);
		dataAdapter.setDropDownViewResource(R.layout.muti_button_dropdown_row );

		this.setAdapter(dataAdapter);

		this.toState(initialIndex);
		dataAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses the same lookup rule as getStateIndexByKey: the first match, otherwise index 0.
	 */
	public void initButton(StateItem[] states, String initialKey)
	{
		int initialIndex = 0;
		int i = 0;

		for(StateItem item : states) {
			if(ZTSPacket.cmpString(item.key,initialKey)) {
				initialIndex = i;
				break;
			}
			i++;
		}
		initButton(states, initialIndex);
	}

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.secondaryListener = onClickListener;
	}

	public void setShowTextOverBackgroundImage(boolean showTextOverBackgroundImage) {
		this.showTextOverBackgroundImage = showTextOverBackgroundImage;
	}

	public void setShowToastOnClick(boolean showToast) {
		this.showToastOnClick = showToast;
	}

	@Override
	public void setTag(int key, Object tag) {
		super.setTag(key, tag);
	}

	private void showToastIfNeeded() {
	}

	/**
	 * Example: with 3 states, from index 2 this selects 0 and returns true; from index 1 it
	 * selects 2 and returns false.
	 */
	public boolean toNextState() {

		boolean carryOver = false;
		int currentState = this.getSelectedItemPosition();

		if(currentState < (states.length-1)) {
			this.toState(currentState+1);
		} else {
			this.toState(0);
			carryOver = true;
		}
		return carryOver;
	}

	public void toState(int stateIndex) {
		this.setSelection(stateIndex);
	}

	public void toStateByKey(String key) {
		toState(getStateIndexByKey(key));
	}

}
