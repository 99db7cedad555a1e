// Stand-in for AndEngine (outside game engine, not available here): string helpers.
package org.andengine.util;

import java.util.ArrayList;

public final class StringUtils {
	/** Splits at every separator; empty parts (also leading and trailing ones) are kept. */
	public static String[] split(final String pString, final char pSeparator) {
		final ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= pString.length(); i++) {
			if (i == pString.length() || pString.charAt(i) == pSeparator) {
				parts.add(pString.substring(start, i));
				start = i + 1;
			}
		}
		return parts.toArray(new String[parts.size()]);
	}
}
