package com.tellevan.strategylibrary.trash;

import org.andengine.engine.Engine;

/**
 * The engine handed to code that loads unit textures outside an activity's own engine (the
 * cached static engine of the load sequence).
 */
public class EngineX {
	public final Engine engine;

	public EngineX(Engine engine) {
		this.engine = engine;
	}
}
