/*
 * Draws a horizontal progress bar on an AndEngine HUD: a gray rectangular outline plus a yellow
 * 10-pixel-thick line whose length follows a percentage counter. The constructor measures the
 * camera, attaches the outline and the line under the engine lock, then draws the starting state.
 * addProgress changes the counter and calls refresh, which re-shows hidden parts and moves the
 * line's end on the UI thread. changePosition rebuilds the outline at mid-screen or near the
 * bottom. release only hides the parts, so a later refresh shows them again.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.gui.GuiTools;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.primitive.Line;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

class ProgressBarManager {

	int currentProgress = 0;
	private Ui.EPositioning positioning = Ui.EPositioning.CENTER;
	private float positionTop = 0;

	Line progressBar;
	Line[] progressBarBorders;
	float cameraHeight,cameraWidth;
	float totalWidth;
	float padWidth;
	GameForm mf;
	HUD hud;
	VertexBufferObjectManager vertexBufferObjectManager;
	
	public ProgressBarManager(HUD inhud, VertexBufferObjectManager ivertexBufferObjectManager,GameForm imf) {
		mf=imf;
		hud=inhud;
		vertexBufferObjectManager=ivertexBufferObjectManager;
		
		cameraHeight = hud.getCamera().getHeight();
		cameraWidth = hud.getCamera().getWidth();

		// Leaves 10% of the width empty on each side; with an 800-wide camera, padWidth is 80 and
		// totalWidth is 640.
		padWidth = cameraWidth*0.1f;
		totalWidth = cameraWidth - (padWidth*2);
		
		positionTop = cameraHeight/2;

		Engine.EngineLock engineLock=mf.getEngineCustom().getEngineLock();
		engineLock.lock();
		try {
			// The outline spans x from padWidth-2 to cameraWidth-padWidth-2 and sits 5 units above
			// and below the bar's centre line.
			progressBarBorders=GuiTools.drawRect(padWidth-2, positionTop - 5, cameraWidth - padWidth-2, positionTop + 5, 2, 0.5f,0.5f,0.5f, null, hud,vertexBufferObjectManager);
		} finally {
			engineLock.unlock();
		}

		// Starts as a zero-length line; refresh sets its real endpoints.
		progressBar=new Line(0,0, 0,0, 10, vertexBufferObjectManager);
		progressBar.setColor(1,1,0, 1);
		engineLock.lock();
		hud.attachChild(progressBar);
		engineLock.unlock();
		// Adding 0 leaves the counter unchanged but runs refresh, so the bar is drawn at its
		// starting length.
		addProgress(0);
	}

	public void addProgress(int amount){
		currentProgress += amount;
		// Once the counter passes 100 percent, it restarts at 10, so the bar cycles instead
		// of stopping.
		if (currentProgress > 100){
			currentProgress = 10;
		}

		refresh();
	}

	public void changePosition(Ui.EPositioning pos){
		// Returns early when the position is unchanged, so the outline is not rebuilt needlessly.
		if (positioning == pos) return;
		positioning = pos;
		if (positioning == Ui.EPositioning.BOTTOM){
			positionTop = cameraHeight - 10;
		}else{
			positionTop = cameraHeight/2;
		}

		Engine.EngineLock engineLock=mf.getEngineCustom().getEngineLock();
		engineLock.lock();
		try {
			// Detaches and disposes the old outline lines before drawing new ones; otherwise both
			// outlines would stay on the HUD.
			for(Line l:progressBarBorders){
				hud.detachChild(l);
				l.dispose();
			}
			progressBarBorders=GuiTools.drawRect(padWidth-2, positionTop - 5, cameraWidth - padWidth-2, positionTop + 5, 2, 0.5f,0.5f,0.5f, null, hud,vertexBufferObjectManager);
		} finally {
			engineLock.unlock();
		}

		refresh();

	}

	public void refresh(){
		// Does nothing until the form and its engine exist.
		if (mf==null || mf.getEngine()==null) return;
		// The parts are hidden only after release, so this branch re-shows them.
		if (!progressBar.isVisible()) {
			Engine.EngineLock engineLock=mf.getEngineCustom().getEngineLock();
			engineLock.lock();
			try {
				progressBar.setVisible(true);
				for(Line l:progressBarBorders){
					l.setVisible(true);
				}
			} finally {
				engineLock.unlock();
			}
		}
		mf.runOnUiThread(new Runnable() {
			public void run() {
				// The end x is padWidth plus the percent of totalWidth; with padWidth 80,
				// totalWidth 640 and progress 50, the line runs from 80 to 400.
				progressBar.setPosition(padWidth, positionTop, padWidth + (((float)currentProgress)/100 * (totalWidth)), positionTop);

			}
		});
	}

	/**
	 * Hides the parts without detaching them and without taking the engine lock.
	 */
	public void release(){
		progressBar.setVisible(false);
		for(Line l:progressBarBorders)
			l.setVisible(false);		
	}


}
