/*
 * Turns raw scene and area touches into game actions: panning and pinch-zooming the camera,
 * selecting units, acting on highlighted cells, dragging a floating build confirmation, drawing a
 * multiselect box and placing things in the map editor. onSceneTouchEvent sends each event to the
 * pinch detector and, unless a pinch is under way, to the scroll detector, whose callbacks pan the
 * camera through scenePan. onAreaClick handles touches on shapes according to the object stored as
 * the shape's user data. The two paths share state: mapMovingPointer records which pointer dragged
 * the map and blocks taps on release, multiselectBoxOn turns moves into box drawing, and
 * isPinchZooming stops both paths. A TouchHoldManager gets down, move and up events so that a long
 * press can replace a click.
 */
package com.tellevan.strategylibrary.gui;

import android.util.Log;
import android.view.MotionEvent;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.BuildConfirmationHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.settings.Settings;
import com.tellevan.strategylibrary.gui.highlight.HighLightAttack;
import com.tellevan.strategylibrary.gui.highlight.HighLightBuild;
import com.tellevan.strategylibrary.gui.highlight.HighLightCellDataPack;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;
import com.tellevan.strategylibrary.gui.highlight.HighLightConvert;
import com.tellevan.strategylibrary.gui.highlight.HighLightHeal;
import com.tellevan.strategylibrary.gui.highlight.HighLightMend;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.shape.Shape;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.PinchZoomDetector;
import org.andengine.input.touch.detector.ScrollDetector;

public class TouchManager implements PinchZoomDetector.IPinchZoomDetectorListener,
		ScrollDetector.IScrollDetectorListener
{
	GameForm gameForm;
	Ui ui;

	/** manages hold - when press and hold, then it is possible to do special stuff
	 * 
	 */
	TouchHoldManager touchHoldManager;

	/**
	 * Anchor for measuring drag shifts, in raw MotionEvent view pixels rather than scene
	 * coordinates. It is reset on press, after a pinch, and on each move once the map is moving.
	 */
	public float				mTouchX				= 0;
	public float				mTouchY				= 0;
	
	/**
	 * Pointer id of the touch that started moving the map, or -1 while the map is not moving. It
	 * is cleared on every ACTION_DOWN and after a release that no other handler consumed.
	 */
	private int mapMovingPointer = -1;
	/**
	 * Set once the build confirmation has been dragged past the tolerance. It is cleared at the
	 * end of every onSceneTouchEvent call and on an area release in confirmation mode.
	 */
	public boolean isBuildhighlightMoving = false;
	public boolean isPinchZooming = false;
	/**
	 * Camera zoom captured at pinch start. The detector's factor is relative to it.
	 */
	public float mInitialTouchZoomFactor;
	/**
	 * Time in milliseconds of the last press on the build confirmation highlight. With
	 * mTouchBX/mTouchBY it lets isOnClick tell a quick tap from a drag.
	 */
	public long lastDownOnBuildHighlight = 0;
	
	public void onSceneTouchResetXY(float x, float y)
	{
		mTouchX = x;
		mTouchY = y;
	}

	/**
	 * Uses the MotionEvent view coordinates, not the scene coordinates from TouchEvent.getX, so
	 * the anchor uses the same units as the move shifts in onSceneTouchEvent.
	 */
	private void onSceneTouchResetXY(TouchEvent pSceneTouchEvent)
	{
		onSceneTouchResetXY(pSceneTouchEvent.getMotionEvent().getX(),
				pSceneTouchEvent.getMotionEvent().getY());
	}

	/**
	 * Scroll distances arrive in screen pixels, so dividing by the zoom factor converts them to
	 * scene units, and negating them makes the map follow the finger. Example: a 100 px drag right
	 * at zoom 2 offsets the centre by -50.
	 */
	private void scenePan(float pValueX, float pValueY)
	{

		// A locked scroll means moves are used for editor mass placement instead of panning.
		if (gameForm.isScrollLocked())
			return;

		if (multiselectBoxOn)
			return;

		float currentFactor = gameForm.mCamera.getZoomFactor();

		float realMoveX = -pValueX / currentFactor;
		float realMoveY = -pValueY / currentFactor;


		gameForm.mCamera.offsetCenter(realMoveX, realMoveY);

	}

	private void setMapNotMoving()
	{
		mapMovingPointer = -1;
	}

	/**
	 * Only moves from this pointer count as valid map moves afterwards.
	 */
	public void setMapMoving(TouchEvent pSceneTouchEvent)
	{
		mapMovingPointer = pSceneTouchEvent.getPointerID();
	}

	public TouchManager(GameForm gameFormP)
	{
		gameForm = gameFormP;
		ui = gameForm.ui;

		// The tolerance is stored as a string preference. A value that does not parse falls back
		// to the built-in default.
		String settingString = Prefs.getString(ZTSApplication.getContext(),
				"PREF_KEY_SCROLL_TOUCH", String.valueOf(Defines.ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE));
		
		try
		{
			scrollTouchToleranceValue = Integer.valueOf(settingString);
		}
		catch (Exception e)
		{
			scrollTouchToleranceValue = Defines.ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE;
		}

		touchHoldManager = new TouchHoldManager(this);
	}

	/**
	 * Route click, based on object
	 * 
	 * @param pTouchArea
	 * @param pSceneTouchEvent
	 */
	public boolean onAreaClick(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea)
	{
		// Area touches are ignored while loading and during a pinch, so the second finger of a
		// zoom never acts as a tap.
		if (gameForm.isLoadingGameArea || isPinchZooming)
		{
			return false;
		}
		Tools.hideSystemUI(gameForm);

		if (pSceneTouchEvent.isActionUp())
		{

			if (Defines.isL())
				Log.v("DEBUX", "touch waypointmode?:" + gameForm.waypointModeHandler.isWayPointMode());

			// cancel multiselection OR cancel viewing
			if (isMapMoving() == false && stopMultiselectMode(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()))
			{
				return true; // multi set off
			}

			// Normal tap path. It runs only if the map was not dragged, the game accepts input,
			// the area is a Shape, and neither waypoint nor build confirmation mode is active. The
			// unit click runs first, and the same user data then goes to onHighlightedCellClick
			// unless an animation, modify mode or read-only mode blocks it.
			if (isMapMoving() == false && !gameForm.isReadonlyModeButNotOtherHumanWaiting()
					&& (pTouchArea instanceof Shape) && !gameForm.waypointModeHandler.isWayPointMode()
					&& !gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			{
				// a held touch is handled by the hold manager instead of a click
				if (touchHoldManager.onManagedTouchEvent(pSceneTouchEvent) == false)
				{
					Object userData = ((Shape) pTouchArea).getUserData();
					if (userData != null && userData instanceof Ui.UiUnit)
					{
						onUnitClick(((Ui.UiUnit) userData));
					}
					if (gameForm.ui.isUnitAnimationRunning
							|| (GameForm.isModifyMode) || gameForm.isReadonlyMode())
					{
						;
					}
					else
					{
						onHighlightedCellClick(userData);
					}
				}
				// Returns true even when the hold manager took the release, so the tap counts as
				// handled.
				return true;
			}
			else if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			{
				// A release in confirmation mode ends the grab. The build runs only for a quick
				// tap on the confirmation highlight itself, and only while it is green. A release
				// on any other shape cancels the floating build.
				gameForm.buildConfirmationHandler.unGrabbed();
				
				if (Defines.isL())
					Log.e("sisOnClick", " up" + pSceneTouchEvent.getX() + "/" + pSceneTouchEvent.getY());
				Object userData = ((Shape) pTouchArea).getUserData();
				if (userData != null && userData instanceof BuildConfirmationHandler)
				{
					if (isOnClick(lastDownOnBuildHighlight, mTouchBX, mTouchBY, pSceneTouchEvent.getX(), pSceneTouchEvent.getY()) && gameForm.buildConfirmationHandler.isGreen())
					{
						gameForm.buildConfirmationHandler.doBuild();
					}
				}
				else
				{
					gameForm.buildConfirmationHandler.cancelFloatingByUser();
				}
				isBuildhighlightMoving = false;
				
				return true;
			} // end handle build confirmation tap on confirmation power animation
		}
		else if (pSceneTouchEvent.isActionMove())
		{

			// Dragging from the single highlighted unit starts box selection. Later moves draw the
			// box through moveMultiselectTo, and stopMultiselectMode resolves it on release.
			if (gameForm.isReadonlyMode() == false && (pTouchArea instanceof Shape)
					&& !gameForm.waypointModeHandler.isWayPointMode()
					&& !gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			{
				Object userData = ((Shape) pTouchArea).getUserData();
				if (userData != null && userData instanceof Ui.UiUnit)
				{
					userData.getClass().getName();
					Ui.UiUnit unit = (Ui.UiUnit) userData;
					if (gameForm.ui.highLight.getHighlightedOnlyUnit() == unit.unit)
					{
						multiselectBoxOn = true;
						return true;
					}
				}
			}
			// move confirmationbuild
			else if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			{
				// The confirmation only starts following the finger once the finger leaves the
				// tolerance around the press point. Example: with tolerance 20 and a press at x
				// 100, a move to 115 is ignored and a move to 125 drags it.
				if (Math.abs(pSceneTouchEvent.getX() - mTouchBX) > scrollTouchToleranceValue || Math.abs(pSceneTouchEvent.getY() - mTouchBY) > scrollTouchToleranceValue)
				{
					gameForm.buildConfirmationHandler.moveToPosition(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
					isBuildhighlightMoving = true;
				}
				return true;
			}
			
		}
		else if (pSceneTouchEvent.isActionDown())
		{
			// A press on the confirmation highlight grabs it and records the press time and
			// position. Every press in confirmation mode is consumed, including presses elsewhere.
			if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			{

				Object userData = ((Shape) pTouchArea).getUserData();
				if (userData != null && userData instanceof BuildConfirmationHandler)
				{
					gameForm.buildConfirmationHandler.grabbed();
					isBuildhighlightMoving = false;
					mTouchBX = pSceneTouchEvent.getX();
					mTouchBY = pSceneTouchEvent.getY();
					lastDownOnBuildHighlight = System.currentTimeMillis();

					if (Defines.isL())
						Defines.loge("sisOnClick", " down" + mTouchBX+"/"+mTouchBY);
				}
				return true;
			}
			
		}
		return false;
	}

	/**
	 * Dispatches on the highlight object type. Each action happens only when it is the owning
	 * unit's turn. Attack, heal, mend and convert post a task with their own task code for the
	 * tapped row and column.
	 */
	public void onHighlightedCellClick(Object userData)
	{

		if (userData != null && userData instanceof HighLightCellDataPack)
		{
			HighLightCellDataPack dataPack = ((HighLightCellDataPack) userData);
			// Units flagged NO_PLAYER_CONTROLLED cannot be steered by tapping a reachable cell.
			if (gameForm.game.turnHandler.isUnitTurn(dataPack.uiUnit.unit) && !dataPack.uiUnit.unit.hasSpecUnitAction(Unit.ESpecUnitAction.NO_PLAYER_CONTROLLED))
			{
				gameForm.ui.highLightPath.showPath(dataPack.uiUnit, dataPack.row,
						dataPack.column, true); // highlightPath
				
				// With auto-confirm off, the shoot range from the destination tile is also shown
				// so the player can judge the move before confirming it.
				if (Settings.isAutoConfirmMovement() == false)
				{
					gameForm.ui.highLight.showShootRange(dataPack.uiUnit,
							gameForm.game.mWorldMap.getTileLocation(dataPack.row, dataPack.column));
				}
			

				gameForm.waypointToConfirm.hideWayPointToConfirm();
			}
		}
		if (userData != null && userData instanceof HighLightConfirmMove)
		{
			clickMoveConfirm((HighLightConfirmMove) userData);
		}
		if (userData != null && userData instanceof HighLightAttack)
		{
			HighLightAttack dataPack = ((HighLightAttack) userData);
			if (gameForm.game.turnHandler.isUnitTurn(dataPack.uiUnit.unit))
			{
				gameForm.ui.postBasicTask(new BasicTaskToPost(
						2, dataPack.uiUnit.unit, dataPack.row, dataPack.column, true),
						false, true);
			}
		}
		if (userData != null && userData instanceof HighLightHeal)
		{
			HighLightHeal dataPack = ((HighLightHeal) userData);
			if (gameForm.game.turnHandler.isUnitTurn(dataPack.uiUnit.unit))
			{
				gameForm.ui.postBasicTask(new BasicTaskToPost(
						3, dataPack.uiUnit.unit, dataPack.row, dataPack.column, true),
						false, true);
			}
		}
		if (userData != null && userData instanceof HighLightMend)
		{
			HighLightMend dataPack = ((HighLightMend) userData);
			if (gameForm.game.turnHandler.isUnitTurn(dataPack.uiUnit.unit))
			{
				gameForm.ui.postBasicTask(new BasicTaskToPost(
						4, dataPack.uiUnit.unit, dataPack.row, dataPack.column, true),
						false, true);
			}
		}

		if (userData != null && userData instanceof HighLightConvert)
		{
			HighLightConvert dataPack = ((HighLightConvert) userData);
			if (gameForm.game.turnHandler.isUnitTurn(dataPack.uiUnit.unit))
			{
				gameForm.ui.postBasicTask(new BasicTaskToPost(
						6, dataPack.uiUnit.unit, dataPack.row, dataPack.column, true),
						false, true);
			}
		}

		if (userData != null && userData instanceof HighLightBuild)
		{
			HighLightBuild dataPack = ((HighLightBuild) userData);
			if (gameForm.game.turnHandler.isUnitTurn(dataPack.uiUnit.unit))
			{
				// Build cells open the build dialog for that tile instead of posting a task.
				UiDialogs uiDialogs = new UiDialogs(gameForm);
				uiDialogs.showDialogBuild(dataPack.uiUnit.unit, false, dataPack.row, dataPack.column, null);
			}
		}
	}

	public void pinchZoomFire(TouchEvent touchEvent, float zoomFactor)
	{
		// The detector reports zoom relative to the pinch start, so it is multiplied by the zoom
		// captured then. Example: start zoom 1.5 and pinch factor 2 give zoom 3. Re-anchoring
		// stops the first move after the pinch from appearing as a large jump.
		float factor = mInitialTouchZoomFactor * zoomFactor;
		gameForm.gameFormHud.zoomByFactor(factor);
		onSceneTouchResetXY(touchEvent);
	}

	/**
	 * Lines of the selection box. They are passed back into drawRect on each redraw and hidden
	 * when the box closes.
	 */
	public Line[]	multiSelectorRect	          = null;
	public boolean	multiselectBoxOn	          = false;

	static final float	MAX_SCROLL_VALUE	= Defines.MAP_TILE_PIXELS * 8;

	public Line[] drawRect(float left, float top, float toX, float toY, float lineSize, float red,
			float green, float blue, Line[] parent)
	{
		return GuiTools.drawRect(left, top, toX, toY, lineSize, red, green, blue, parent,
				gameForm.scene, gameForm.getVertexBufferObjectManager());

	}

	/**
	 * The box runs from the centre of the highlighted unit's tile to the finger. Example: with
	 * 32-pixel tiles, a unit in column 3 gives left = round(3.5 * 32) = 112.
	 */
	public void moveMultiselectTo(float x, float y)
	{
		if (multiselectBoxOn)
		{
			if (gameForm.ui.highLight != null && gameForm.ui.highLight.isHighlightedSingleUnit())
			{
				Unit unit = gameForm.ui.highLight.getHighlightedOnlyUnit();
				multiSelectorRect = drawRect(
						Math.round((unit.getSafeColLATER() + 0.5F) * Defines.MAP_TILE_PIXELS),
						Math.round((unit.getSafeRowLATER() + 0.5F) * Defines.MAP_TILE_PIXELS), x,
						y,
						2.0F, 1.0F, 1.0F, 1.0F, multiSelectorRect);
			}
		}
	}

	public float getCameraOffsetToApply(float offset)
	{
		gameForm.mCamera.getZoomFactor();
		GameForm.getInitialZoomFactor(gameForm);
		return offset;
	}

	/**
	 * While scroll is locked, every move places through waypointClick. Only the first placement of
	 * a drag sets an undo savepoint, so one undo reverts the whole stroke. ACTION_UP clears the
	 * flag.
	 */
	public void mapeditorMassPlaceWhileScrollLocked(TouchEvent pSceneTouchEvent)
	{
		if (gameForm.isScrollLocked())
		{
			if (gameForm.undoSavepointIsMultiStarted == false)
			{
				gameForm.gameManager.undoSavepointSet(gameForm.game);
				gameForm.undoSavepointIsMultiStarted = true;
			}

			gameForm.waypointModeHandler.waypointClick(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
		}
	}

	/**
	 * Sets an undo savepoint before a single-tap unit placement in the editor.
	 */
	public void mapeditSetSavepoint()
	{
		if (GameForm.isModifyMode
				&& gameForm.waypointModeHandler != null
				&& gameForm.waypointModeHandler.waypointMode == WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT)
		{
			gameForm.gameManager.undoSavepointSet(gameForm.game);
		}
	}

	public boolean isScreenClickOnMap(TouchEvent pSceneTouchEvent)
	{
		// The same conversion is used for both axes, so rows come from y and columns from x.
		int row = gameForm.ui.screenToTile(pSceneTouchEvent.getY());
		int col = gameForm.ui.screenToTile(pSceneTouchEvent.getX());

		if (gameForm.game.mWorldMap.isTileInMapNoTileCheck(row, col))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A move counts as map movement only when the finger shift reaches the tolerance on at least
	 * one axis and the camera centre has moved more than the scroll tolerance. wasDistToLarge is
	 * true when both shifts stay under the tolerance. Example: with tolerance 20, a shift of (5,
	 * 30) passes the first test. Movement also cancels any pending hold.
	 */
	public void getWasMove(TouchEvent pSceneTouchEvent, float cameraBeforeScrollX, float cameraBeforeScrollY, float shiftX, float shiftY)
	{
		boolean wasDistToLarge = Math.abs(shiftX) < scrollTouchToleranceValue
				&& Math.abs(shiftY) < scrollTouchToleranceValue;

		if (!wasDistToLarge
				&& (Math.abs(gameForm.mCamera.getCenterX() - cameraBeforeScrollX) > Defines.ENGINE_SCREEN_SCROLL_TOLERANCE || Math
						.abs(gameForm.mCamera.getCenterY() - cameraBeforeScrollY) > Defines.ENGINE_SCREEN_SCROLL_TOLERANCE))
		{
			setMapMoving(pSceneTouchEvent);
			touchHoldManager.cancelHold();
		}
	}

	/**
	 * A tap needs under 140 ms and under 5 units of shift on each axis. Example: 100 ms with a
	 * shift of (3, 4) is a tap, but the same shift after 150 ms is not.
	 */
	public boolean isOnClick(long downTime, float downX, float downY, float upX, float upY)
	{
		long elapsed = System.currentTimeMillis() - downTime;
		float shiftX = Math.abs(downX - upX);
		float shiftY = Math.abs(downY - upY);
		boolean result;
		if (elapsed < 140L && shiftX < 5.0F && shiftY < 5.0F)
		{
			result = true;
		}
		else
		{
			result = false;
		}
		if (Defines.isL())
			Log.e("sisOnClick", "result:" + result + " time:" + elapsed + "shX:" + shiftX + " shY:" + shiftY);
		return result;
	}

	/**
	 * Default value, replaced in the constructor by the stored preference.
	 */
	public int scrollTouchToleranceValue = Defines.ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE;

	public float mTouchBX = 0, mTouchBY = 0;

	/**
	 * Plays the affirm sound and then posts a move task that carries the confirmed path, only on
	 * the unit's turn.
	 */
	public void clickMoveConfirm(HighLightConfirmMove moveConfirm)
	{
		Ui.UiUnit uiUnit = moveConfirm.uiUnit;

		if (gameForm.game.turnHandler.isUnitTurn(uiUnit.unit))
		{
			Sounds.playSoundFor(gameForm, uiUnit, Ui.UiUnit.ESoundEvents.UNIT_AFFIRM_MOVE);
			gameForm.ui.postBasicTask(new BasicTaskToPost(
					1, uiUnit.unit, moveConfirm.row, moveConfirm.column, moveConfirm.hLightPath, true),
					false, true);
		}
	}

	/**
	 * If a multi-selection is shown and this unit can join it, the click toggles the unit's
	 * membership, and removing the last member clears all highlights. Otherwise the unit is
	 * selected alone if the current user may see its highlight, after first dropping a
	 * multi-selection it cannot join. If the user may not see its highlight, highlights are
	 * hidden.
	 */
	public void onUnitClick(Ui.UiUnit unitToSelect)
	{

		boolean thisUnitIsSelected = gameForm.ui.highLight.isHighlightedMultiUnit()
				&& gameForm.ui.highLight.isUnitMultiselectCapable(unitToSelect.unit);

		if (thisUnitIsSelected)
		{
			if (gameForm.ui.highLight.isUnitSelected(unitToSelect.unit))
			{
				int count = gameForm.ui.highLight.multiSelectRemoveUnit(unitToSelect.unit);
				if (count <= 0)
				{
					gameForm.ui.highLight.clearHighLightedUnits();
					ui.hideHightlightAndPath();
				}
			}
			else
			{
				gameForm.ui.highLight.multiSelectAddUnit(unitToSelect.unit);
			}
		}
		else
		{
			if (gameForm.ui.isUnitHighlightShowableToCurrentUser(unitToSelect))
			{
				if (gameForm.ui.highLight.isHighlightedMultiUnit()
						&& !gameForm.ui.highLight.isUnitMultiselectCapable(unitToSelect.unit))
				{
					// hide multiselect highlight if new unit is not capable to multi highlights
					ui.hideHightlightAndPath();
				}
				Sounds.playSoundFor(gameForm, unitToSelect,
						Ui.UiUnit.ESoundEvents.UNIT_SELECTED);
				gameForm.ui.highLight.showHighlightForUnit(unitToSelect, false, 0);
			}
			else
			{
				ui.hideHightlightAndPath();
			}
		}

	}

	/**
	 * Returns true only outside map edit mode, for an observer-type highlight, and when waypoint
	 * mode is not already on. With no single unit highlighted it returns true. With a unit, it is
	 * true only for an in-map tile other than the unit's location and not occupied by the unit
	 * itself, whose tile shows nothing from the path display.
	 */
	public boolean isWaypointEntryNeeded(float x, float y) {
		if (gameForm.isMapEditMode() == false)
		{
			if (gameForm.ui.getHighLight().isHighlightForObserver())	// no button press, which will interfer to canceling of waypoint
			{
				if (gameForm.waypointModeHandler.isWayPointMode() == false)
				{
					Unit unit = gameForm.ui.getHighLight().getHighlightedOnlyUnit();
					if (unit != null)
					{
						
						int row = gameForm.ui.screenToTile(y);
						int col = gameForm.ui.screenToTile(x);
						
						boolean wayPointMode=false;
						if (gameForm.game.mWorldMap.isTileInMap(row, col)
								&& unit.getSafeLocation() != gameForm.game.mWorldMap.getTileLocation(row, col))
						{
							wayPointMode = true;
							Unit someUnit = gameForm.game.mWorldMap.getTileUnit(row, col);
							if (someUnit!=null && someUnit==unit)
							{
								wayPointMode=false;
							}
						}
						if (wayPointMode)
						{
							if (gameForm.game.mWorldMap.pathFindingManager.isTilePathShowsSomething(row, col, gameForm.game.mWorldMap))
							{
								wayPointMode=false;
							}							
						}
						return wayPointMode;
					}
					return true;
				}
			} 
		}
		return false;
	}

	@Override
	public void onPinchZoom(PinchZoomDetector pinchZoomDetector, TouchEvent touchEvent,
			float zoomFactor)
	{
		Log.e("ZOOM", "pinch zoom value:" + zoomFactor);
		pinchZoomFire(touchEvent, zoomFactor);
	}

	@Override
	public void onPinchZoomFinished(PinchZoomDetector pinchZoomDetector, TouchEvent touchEvent,
			float zoomFactor)
	{
		Log.e("ZOOM", "pinch zoom end, zoom factor:" + zoomFactor);
		pinchZoomFire(touchEvent, zoomFactor);
		onSceneTouchResetXY(touchEvent);
		isPinchZooming = false;
		// The scroll detector is re-enabled here after being disabled at pinch start, so a
		// one-finger scroll does not fight the zoom.
		gameForm.mScrollDetector.setEnabled(true);
	}

	@Override
	public void onPinchZoomStarted(PinchZoomDetector pinchZoomDetector, TouchEvent touchEvent)
	{
		Log.e("ZOOM", "pinch zoom start");
		gameForm.mScrollDetector.setEnabled(false);
		isPinchZooming = true;
		mInitialTouchZoomFactor = gameForm.mCamera.getZoomFactor();
	}

	/**
	 * All three scroll phases pan by their distance, so no part of a drag is lost.
	 */
	@Override
	public void onScroll(ScrollDetector scrollDetector, int pPointerID, float distanceX,
			float distanceY)
	{
		scenePan(distanceX, distanceY);
	}

	@Override
	public void onScrollFinished(ScrollDetector scrollDetector, int pPointerID, float distanceX,
			float distanceY)
	{
		scenePan(distanceX, distanceY);
	}

	@Override
	public void onScrollStarted(ScrollDetector scrollDetector, int pPointerID, float distanceX,
			float distanceY)
	{
		scenePan(distanceX, distanceY);
	}

	private boolean isMapMoving()
	{
		return mapMovingPointer != -1;
	}

	public boolean isValidMove(TouchEvent pSceneTouchEvent)
	{
		// True only for the pointer recorded by setMapMoving. It is false for any pointer while
		// the map is not moving.
		return mapMovingPointer == pSceneTouchEvent.getPointerID();
	}

	public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent)
	{
		if (gameForm.isLoadingGameArea) {
			return false;
		}
		Tools.hideSystemUI(gameForm);
		// The pinch detector sees every event first so that it can set isPinchZooming before the
		// scroll detector and the handlers below run.
		gameForm.pinchZoomDetector.onTouchEvent(pSceneTouchEvent);

		if (isPinchZooming == false)
		{
			gameForm.mScrollDetector.onTouchEvent(pSceneTouchEvent);
		}

		if (isPinchZooming)
		{
			return false;
		}

		// A new press re-anchors and forgets any earlier map movement, so each gesture starts as a
		// possible tap.
		if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchHoldManager.onManagedTouchEvent(pSceneTouchEvent);
			setMapNotMoving();
			onSceneTouchResetXY(pSceneTouchEvent);
		}
		else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			touchHoldManager.onManagedTouchEvent(pSceneTouchEvent);
			// Moves count when the map is not yet moving or come from the pointer that moved it. A
			// move from another pointer re-anchors and makes that pointer the moving one.
			if (isMapMoving() == false || isValidMove(pSceneTouchEvent))
			{

				float x = pSceneTouchEvent.getMotionEvent().getX();
				float y = pSceneTouchEvent.getMotionEvent().getY();
				if (multiselectBoxOn == false)
				{

					// The shift is in raw view pixels since the anchor. Subtracting it from the
					// current centre gives the reference centre that getWasMove compares against.
					float shiftX = x - mTouchX;
					float shiftY = y - mTouchY;
					float cameraBeforeScrollX = gameForm.mCamera.getCenterX() - shiftX;
					float cameraBeforeScrollY = gameForm.mCamera.getCenterY() - shiftY;

					getWasMove(pSceneTouchEvent, cameraBeforeScrollX, cameraBeforeScrollY, shiftX, shiftY);

					// The anchor advances only once the map is moving, so until then each shift
					// is measured since the finger went down.
					if (isMapMoving())
						onSceneTouchResetXY(x, y);
					mapeditorMassPlaceWhileScrollLocked(pSceneTouchEvent);
				}
				else
				{
					moveMultiselectTo(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
				}
			}
			else
			{
				onSceneTouchResetXY(pSceneTouchEvent);
				setMapMoving(pSceneTouchEvent);
			}

		}
		else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP)
		{

			// Lifting the finger closes the editor's multi-placement undo group.
			gameForm.undoSavepointIsMultiStarted = false;
			
			if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			{
				gameForm.buildConfirmationHandler.unGrabbed();
			}
			
			// A release acts as a tap only if it neither ended a box selection nor finished a map
			// drag.
			if (stopMultiselectMode(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()) == false
					&& isMapMoving() == false)
			{
				mapeditSetSavepoint();

				if (gameForm.waypointModeHandler.waypointClick(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()))
				{

				}
				else
				// if it was waypoint mode used to set waypoint in map modification mode (free movement) then it return
				// true and no unit is selected
				{
					if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
					{
						gameForm.buildConfirmationHandler.cancelFloatingByUser();
					}
					else
					{
						// With no waypoint or build confirmation to handle, the hold manager may
						// claim the release. Otherwise a tap on empty map clears the selection
						// highlight.
						final boolean holdHandled = touchHoldManager
								.onManagedTouchEvent(pSceneTouchEvent);
						if (holdHandled == false)
						{
							ui.hideHightlightAndPath();
						}
						setMapNotMoving();
					}
					

				}

			}
		}

		// Cleared on every event, so the drag flag never outlives a single touch event here.
		isBuildhighlightMoving = false;
		
		return true;
	}

	/**
	 * Hides the box lines, converts the release point to a tile, and builds a multi highlight from
	 * the highlighted unit to that tile. It returns that result, and the box is switched off
	 * either way. It returns false if no box was ever drawn or the box was not on.
	 */
	public boolean stopMultiselectMode(float x, float y)
	{
		if (multiselectBoxOn)
		{
			Log.i("DEBUX", "multi OFF at: x:" + x + " y:" + y);
			boolean result = false;
			if (multiSelectorRect != null)
			{
				for (Line p : multiSelectorRect)
				{
					p.setVisible(false);
				}

				int tileIY = ui.screenToTile(y);
				int tileIX = ui.screenToTile(x);

				result = gameForm.ui.highLight.generateMultiHighlight(gameForm.ui.highLight.getHighlightedOnlyUnit(), tileIY, tileIX);
			}
			multiselectBoxOn = false;
			return result;
		}
		return false;
	}
}
