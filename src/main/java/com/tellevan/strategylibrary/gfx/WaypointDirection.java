package com.tellevan.strategylibrary.gfx;

import android.util.Log;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap.TileLocation;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.primitive.Line;
import org.andengine.util.color.ColorUtils;
import org.andengine.util.modifier.IModifier;

/**
 * Line from one tile centre to another with a black contour underneath and an X at the end. The
 * four lines are created on the first show and repositioned on later calls.
 */
public class WaypointDirection {

	static final int CONTOUR_WIDTH = 6;
	static final int MAIN_WIDTH = 4;
	static final int CONTOUR_COLOR = 0xFF000000;
	/**
	 * Same blue as MAIN_COLOR_PRIMARY but semi-transparent (alpha 0x98 instead of 0xFF). The
	 * opaque one is used when a player's transporting unit is involved.
	 */
	final static int MAIN_COLOR = 0x98015FC9;
	final static int MAIN_COLOR_PRIMARY = 0xFF015FC9;

	/** length of each half of each cross to show at end-point.*/
	static final int CROSS_LEN = Defines.MAP_TILE_PIXELS == 64 ? 8 : 4;
	static final float FADEOUT_SECS = 0.5f;
	Line lineMain;
	Line lineContour;
	Line lineCross1;
	Line lineCross2;
	
	public WaypointDirection() {
	}
	
	/** hides all lines, keeping them attached for reuse */
	public void hide() {
		if (lineMain != null) {
			lineMain.setVisible(false);
		}
		if (lineContour != null) {
			lineContour.setVisible(false);		
		}
		if (lineCross1 != null) {
			lineCross1.setVisible(false);		
		}
		if (lineCross2 != null) {
			lineCross2.setVisible(false);		
		}
	}
	
	/** hide, and then destroy so we don't know about this object anymore, if the WaypointDirection that we had is needed again
	 *  then there is a new WaypointDirection.. 
	 *  
	 *  call hide if the same WaypointDirection will be used again after.. */
	public void hideDestroy(final GameForm gameForm) {

		// Requires a prior show, since the lines are dereferenced without null
		// checks. All four are faded and then detached once the fade ends.
		IEntityModifierListener modifierListener = new IEntityModifierListener() {
			@Override public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
			}
			@Override public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
				gameForm.detachAnything(lineMain);
			}
		};
		lineMain.registerEntityModifier(new FadeOutModifier(FADEOUT_SECS, modifierListener));

		lineContour.registerEntityModifier(new FadeOutModifier(FADEOUT_SECS, new IEntityModifierListener() {
			@Override public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
			}
			@Override public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
				gameForm.detachAnything(lineContour);
			}
		}));

		lineCross1.registerEntityModifier(new FadeOutModifier(FADEOUT_SECS, new IEntityModifierListener() {
			@Override public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
			}
			@Override public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
				gameForm.detachAnything(lineCross1);
			}
		}));

		lineCross2.registerEntityModifier(new FadeOutModifier(FADEOUT_SECS, new IEntityModifierListener() {
			@Override public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
			}
			@Override public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
				gameForm.detachAnything(lineCross2);
			}
		}));
		
	}
	
	/**
	 * Synchronized so two show calls on the same object cannot both see a null line and create
	 * duplicates.
	 */
	synchronized public void show(final int startX, final int startY, 
			final int endX, final int endY, final GameForm gameForm, final boolean isPlayerTransportingUnitP) {

		Log.e("WAYPOINT", "showing:");

		// The contour is attached before the main line so the main line draws over it. The width
		// difference (6 vs 4) leaves 1 px of black on each side.
		if (lineContour == null) {
			/** contour */
			lineContour = new Line( startX, startY, endX, endY, CONTOUR_WIDTH,  gameForm.getVertexBufferObjectManager());
			lineContour.setColor(ColorUtils.convertARGBPackedIntToColor(CONTOUR_COLOR));
			/** put into waypoint layer */
			gameForm.ui.layerWayPoint.attachChild(lineContour);
		} else {
			lineContour.setPosition(startX, startY, endX, endY);
		}
		
		// The colour is set after this block on every call because the transporting flag can
		// differ between calls.
		if (lineMain == null) { 
			lineMain = new Line( startX, startY, endX, endY, MAIN_WIDTH,  gameForm.getVertexBufferObjectManager());
			gameForm.ui.layerWayPoint.attachChild(lineMain);
		} else {
			lineMain.setPosition(startX, startY, endX, endY);
		}
		/** MAIN.. */
		lineMain.setColor(ColorUtils.convertARGBPackedIntToColor(isPlayerTransportingUnitP ? MAIN_COLOR_PRIMARY 
				: MAIN_COLOR));
		
		/** crosses are to make it more clear where the end of the line is.. */
		if (lineCross1 == null) { 
			lineCross1 = new Line( endX - CROSS_LEN, endY - CROSS_LEN, endX + CROSS_LEN, endY + CROSS_LEN, CONTOUR_WIDTH,  gameForm.getVertexBufferObjectManager());
			lineCross1.setColor(ColorUtils.convertARGBPackedIntToColor(CONTOUR_COLOR));

			gameForm.ui.layerWayPoint.attachChild(lineCross1);
		} else {
			lineCross1.setPosition( endX - CROSS_LEN, endY - CROSS_LEN, endX + CROSS_LEN, endY + CROSS_LEN);
		}
		/** CROSS 2 SECOND LINE .. */
		if (lineCross2 == null) { 
			lineCross2 = new Line( endX - CROSS_LEN, endY + CROSS_LEN, endX + CROSS_LEN, endY - CROSS_LEN, CONTOUR_WIDTH,  gameForm.getVertexBufferObjectManager());
			lineCross2.setColor(ColorUtils.convertARGBPackedIntToColor(CONTOUR_COLOR));

			gameForm.ui.layerWayPoint.attachChild(lineCross2);
		} else {
			lineCross2.setPosition( endX - CROSS_LEN, endY + CROSS_LEN, endX + CROSS_LEN, endY - CROSS_LEN);
		}
		
		// Needed because hide may have made the reused lines invisible.
		lineMain.setVisible(true);
		lineContour.setVisible(true);
		lineCross1.setVisible(true);
		lineCross2.setVisible(true);
	
	}

	public void show(final TileLocation lastTouched, final TileLocation clicked, 
			final GameForm gameForm, final boolean isPlayerTransportingUnitP) {
		// show a way-line point from a lastTouched to a current clicked location.. 
		
		Log.e("WAYPOINT", "showing:" + lastTouched.logMe() + " ->" + clicked.logMe());
		
		// Reference comparison: distinct TileLocation objects with equal coordinates still draw a
		// zero-length line.
		if (lastTouched != clicked) {
			
			show(Ui.toSceneTileCenter(lastTouched.column), 
					Ui.toSceneTileCenter(lastTouched.row),
					Ui.toSceneTileCenter(clicked.column), Ui.toSceneTileCenter(clicked.row), 
					
					gameForm, isPlayerTransportingUnitP);
			
		}
	}
	
}
