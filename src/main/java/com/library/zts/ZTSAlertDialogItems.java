package com.library.zts;

import java.util.ArrayList;

/**
 * The entries of an AlertDialog item list: each entry is a name and the Runnable that its
 * choice runs.
 */
public class ZTSAlertDialogItems {

	public static class Item {
		String name;
		Runnable runnable;

		public Item(String name, Runnable runnable) {
			this.name = name;
			this.runnable = runnable;
		}
	}

	private final ArrayList<Item> items;

	public ZTSAlertDialogItems(ArrayList<Item> items) {
		this.items = items;
	}

	/** The names in list order, for AlertDialog.Builder.setItems. */
	public CharSequence[] getNameList() {
		CharSequence[] names = new CharSequence[items.size()];
		for (int i = 0; i < names.length; i++) names[i] = items.get(i).name;
		return names;
	}

	/** Runs the entry chosen at position which. */
	public void run(int which) {
		items.get(which).runnable.run();
	}
}
