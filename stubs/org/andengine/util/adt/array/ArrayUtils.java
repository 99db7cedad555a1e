// Stand-in for AndEngine (outside game engine, not available here): array helpers.
package org.andengine.util.adt.array;

public final class ArrayUtils {
	public static boolean contains(final int[] pItems, final int pItem) {
		for (final int item : pItems) {
			if (item == pItem) {
				return true;
			}
		}
		return false;
	}
}
