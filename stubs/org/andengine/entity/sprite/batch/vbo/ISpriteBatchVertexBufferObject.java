// Stand-in for AndEngine (outside game engine, not available here): the vertex buffer of a sprite batch.
package org.andengine.entity.sprite.batch.vbo;

public interface ISpriteBatchVertexBufferObject {
	void draw(int pPrimitiveType, int pOffset, int pCount);
}
