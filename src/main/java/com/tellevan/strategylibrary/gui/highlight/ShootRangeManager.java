package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Ui;

import java.util.ArrayList;

import org.andengine.entity.primitive.Rectangle;

/**
 * Draws the ring of tiles at a unit's shooting range on ui.layerHighlightShootRange. The tile
 * markers are pooled: start() begins a new ring, setNext() places one marker, finish() hides the
 * markers left over from a larger earlier ring. Callers hold the engine lock.
 */
public class ShootRangeManager {
	private final Ui ui;
	private final ArrayList<Rectangle> markers = new ArrayList<Rectangle>();
	private int used;

	public ShootRangeManager(Ui ui) {
		this.ui = ui;
	}

	public void start() {
		used = 0;
	}

	/** dimmed draws the marker fainter (a tile that is in range but cannot be hit). */
	public void setNext(int row, int col, boolean dimmed) {
		Rectangle r;
		if (used < markers.size()) {
			r = markers.get(used);
		} else {
			r = new Rectangle(0, 0, Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS, ui.getMf().getVertexBufferObjectManager());
			r.setCullingEnabled(true);
			ui.layerHighlightShootRange.attachChild(r);
			markers.add(r);
		}
		r.setColor(1f, 0.2f, 0.2f, dimmed ? 0.1f : 0.25f);
		r.setPosition(Ui.toScene(col), Ui.toScene(row));
		r.setVisible(true);
		used++;
	}

	public void finish() {
		for (int i = used; i < markers.size(); i++) markers.get(i).setVisible(false);
	}
}
