// Stand-in for AndEngine (outside game engine, not available here): horizontal text alignment.
package org.andengine.util;

public enum HorizontalAlign {
	LEFT, CENTER, RIGHT
}
