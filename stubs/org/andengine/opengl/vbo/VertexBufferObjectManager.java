// Stand-in for AndEngine (outside game engine, not available here): GL vertex buffer owner; empty, nothing is drawn.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
