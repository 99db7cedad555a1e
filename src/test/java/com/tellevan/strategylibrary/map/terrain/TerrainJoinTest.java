/*
 * Loads the tile-join definitions from the app assets and asks them what a grass tile becomes for
 * a given ring of eight neighbours. One test lists water placements that turn grass into the coast
 * tiles 3 to 6; the other lists placements that leave it grass.
 */
package com.tellevan.strategylibrary.map.terrain;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.files.LoadTerrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Autotiling by terrain/terrain_join.json: grass (1) beside water (2) becomes the coast tile facing it. */
@RunWith(RobolectricTestRunner.class)
public class TerrainJoinTest {
	static final Integer G = 1, W = 2;

	static Integer join(Integer... neighbours) {
		Context c = RuntimeEnvironment.getApplication();
		// The definitions are loaded on each join call, so every test works without separate
		// setup.
		LoadTerrain.loadTileJoinDefinitions(c, c.getAssets());
		return LoadTerrain.getTerrainJoinFile().getReplacementTile(ETargetedLayers.TERRAIN, 1, neighbours);
	}

	@Test
	public void grassTakesTheCoastFacingTheWaterSide() {
		// neighbours clockwise from the top, corners between the sides
		assertEquals(Integer.valueOf(3), join(W, G, G, G, G, G, G, G));
		assertEquals(Integer.valueOf(4), join(G, W, W, W, G, G, G, G));
		assertEquals(Integer.valueOf(5), join(G, G, G, G, W, G, G, G));
		// The last neighbour is null, which the lookup must accept; water only on the left side
		// gives tile 6.
		assertEquals(Integer.valueOf(6), join(G, G, G, G, G, G, W, null));
	}

	@Test
	public void grassStaysWithoutOneWaterSide() {
		assertEquals(G, join(G, G, G, G, G, G, G, G));
		// Water only on a corner, here top-right, gives no replacement.
		assertEquals(G, join(G, W, G, G, G, G, G, G));
		// Water on two sides at once, top and right, also leaves the tile as grass.
		assertEquals(G, join(W, G, W, G, G, G, G, G));
	}
}
