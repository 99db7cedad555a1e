// Stand-in for AndEngine (outside game engine, not available here): vertex array index constants.
package org.andengine.util;

public final class Constants {
	public static final int VERTEX_INDEX_X = 0;
	public static final int VERTEX_INDEX_Y = 1;
}
