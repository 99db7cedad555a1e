// Stand-in for AndEngine (outside game engine, not available here): something run on every engine update.
package org.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();
}
