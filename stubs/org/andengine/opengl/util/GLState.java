// Stand-in for AndEngine (outside game engine, not available here): GL state holder; empty, nothing is drawn.
package org.andengine.opengl.util;

public class GLState {
}
