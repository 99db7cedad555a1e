// Stand-in for AndEngine (outside game engine, not available here): a shape with an area that can be touched.
package org.andengine.entity.shape;

import org.andengine.entity.scene.ITouchArea;

public interface IAreaShape extends IShape, ITouchArea {
	float getWidth();

	float getHeight();
}
