/*
 * Groups HUD buttons that are shown and hidden together; each added button starts hidden, and
 * isListVisible remembers the last state applied to all of them, so invertVisible toggles the
 * whole group.
 */
package com.tellevan.strategylibrary.gui;

import java.util.ArrayList;

public class HudButtonList extends ArrayList<HudButton> {

	private static final long serialVersionUID = 1L;
	boolean isListVisible = false;

	@Override
	public boolean add(HudButton pButton) {
		pButton.setVisible(false);
		return super.add(pButton);
	}

	public void hideAll() {
		setVisibleToAll(false);
	}

	public void invertVisible() {

		setVisibleToAll(!isListVisible);
	}

	public void setVisibleToAll(boolean isVisible) {
		for (HudButton hb : this) {
			hb.setVisible(isVisible);
		}
		isListVisible = isVisible;

	}

	public void showAll() {
		setVisibleToAll(true);
	}

}
