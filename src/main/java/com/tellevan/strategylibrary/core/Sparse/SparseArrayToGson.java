package com.tellevan.strategylibrary.core.Sparse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An int-keyed map with android.util.SparseArray's API (keys kept sorted, index access by
 * keyAt/valueAt) that Gson can save and load: plain key and value lists, the value type resolved
 * from the declaring field.
 */
public class SparseArrayToGson<E> {
	private ArrayList<Integer> keys = new ArrayList<>();
	private ArrayList<E> values = new ArrayList<>();

	public int indexOfKey(int key) {
		int i = Collections.binarySearch(keys, key);
		return i < 0 ? -1 : i;
	}

	public E get(int key) { return get(key, null); }

	public E get(int key, E valueIfKeyNotFound) {
		int i = indexOfKey(key);
		return i < 0 ? valueIfKeyNotFound : values.get(i);
	}

	public void put(int key, E value) {
		int i = Collections.binarySearch(keys, key);
		if (i >= 0) values.set(i, value);
		else {
			keys.add(-i - 1, key);
			values.add(-i - 1, value);
		}
	}

	public void append(int key, E value) { put(key, value); }

	public boolean contains(int key) { return indexOfKey(key) >= 0; }

	public void delete(int key) {
		int i = indexOfKey(key);
		if (i >= 0) removeAt(i);
	}

	public void remove(int key) { delete(key); }

	public void removeAt(int index) {
		keys.remove(index);
		values.remove(index);
	}

	public void clear() {
		keys.clear();
		values.clear();
	}

	public int size() { return keys.size(); }

	public int keyAt(int index) { return keys.get(index); }

	public E valueAt(int index) { return values.get(index); }

	public void setValueAt(int index, E value) { values.set(index, value); }

	public int indexOfValue(E value) { return values.indexOf(value); }
}
