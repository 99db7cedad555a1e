package com.tellevan.strategylibrary.files.cache;

import java.util.HashMap;

/**
 * Cache of objects parsed from JSON data files during the resource load sequence, so a file read
 * by several loaders is parsed once. Cleared when the sequence ends.
 */
public class ParsedJsonHandler {
	static final HashMap<String, Object> cache = new HashMap<String, Object>();

	public static synchronized void clearCache() {
		cache.clear();
	}
}
