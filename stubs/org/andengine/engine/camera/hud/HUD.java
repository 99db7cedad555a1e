// Stand-in for AndEngine (outside game engine, not available here): the heads-up display scene of a camera.
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.CameraScene;

public class HUD extends CameraScene {
	public HUD() {
	}
}
