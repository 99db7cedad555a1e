/*
 * Stores an int-to-int map as two parallel lists, keys ascending, so binary search finds a key and
 * keyAt/valueAt walk entries in key order; every change touches both lists at one index.
 */
package com.tellevan.strategylibrary.core.Sparse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An int-to-int map with android.util.SparseIntArray's API (sorted keys, index access) kept in
 * plain lists so that Gson saves and loads it.
 */
public class SparseIntArrayToGson {
	private ArrayList<Integer> keys = new ArrayList<>();
	private ArrayList<Integer> values = new ArrayList<>();

	public int indexOfKey(int key) {
		int i = Collections.binarySearch(keys, key);
		return i < 0 ? -1 : i;
	}

	/**
	 * A missing key reads as 0, the same as a stored 0.
	 */
	public int get(int key) { return get(key, 0); }

	public int get(int key, int valueIfKeyNotFound) {
		int i = indexOfKey(key);
		return i < 0 ? valueIfKeyNotFound : values.get(i);
	}

	public void put(int key, int value) {
		int i = Collections.binarySearch(keys, key);
		if (i >= 0) values.set(i, value);
		else {
			// A miss returns -(insertion point)-1; with keys [2, 5], putting 4 gives -2, so both
			// lists insert at index 1.
			keys.add(-i - 1, key);
			values.add(-i - 1, value);
		}
	}

	public void append(int key, int value) { put(key, value); }

	public void delete(int key) {
		int i = indexOfKey(key);
		if (i >= 0) {
			keys.remove(i);
			values.remove(i);
		}
	}

	public void clear() {
		keys.clear();
		values.clear();
	}

	public int size() { return keys.size(); }

	public int keyAt(int index) { return keys.get(index); }

	public int valueAt(int index) { return values.get(index); }
}
