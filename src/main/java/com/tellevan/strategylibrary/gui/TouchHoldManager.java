/*
 * Turns a long press on the scene into a waypoint request. A DOWN that the touch manager says
 * needs waypoint entry starts tracking that pointer. A repeating 0.1 s timer, driven by this scene
 * update handler, first starts the hold and then on each tick shows progress toward
 * THRESOLD_MS_LONGTAPPED_TO_WAYPOINT. Releasing after that threshold shows a waypoint to confirm
 * on the touched tile. Pinch zooming, a second DOWN or moving the finger beyond the maximum
 * distance stops the hold; mPointerID of -1 marks that no hold is tracked.
 */
package com.tellevan.strategylibrary.gui;

import android.view.MotionEvent;

import com.tellevan.strategylibrary.Defines;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.input.touch.TouchEvent;

public class TouchHoldManager implements IUpdateHandler {
	// ===========================================================
	// Constants
	// ===========================================================

	protected static final long TRIGGER_HOLD_MINIMUM_MILLISECONDS_DEFAULT = 10;
	protected static final float TRIGGER_HOLD_MAXIMUM_DISTANCE_DEFAULT = Defines.MAP_TILE_PIXELS / 2;

	private static final float TIME_BETWEEN_UPDATES_DEFAULT = 0.1f;

	
	/**
	 * Hold time in ms that completes a waypoint; progress is hold time divided by it, so 400 ms
	 * shows 0.5.
	 */
	public static final float THRESOLD_MS_LONGTAPPED_TO_WAYPOINT = 800;
	// ===========================================================
	// Fields
	// ===========================================================

	protected int mPointerID = -1;
	/**
	 * Long.MIN_VALUE until a hold is prepared.
	 */
	protected long mDownTimeMilliseconds = Long.MIN_VALUE;
	protected float mDownX;
	protected float mDownY;
	
	protected float mHoldX;
	protected float mHoldY;

	final long mTriggerHoldMinimumMilliseconds;
	final float mTriggerHoldMaximumDistance;

	protected boolean mTriggering;
	protected boolean mMaximumDistanceExceeded;

	final float mTimeBetweenUpdates;
	private final TimerHandler mTimerHandler;

	// ===========================================================
	// Constructors
	// ===========================================================

	public TouchHoldManager(final TouchManager t) {
		
		mTriggerHoldMinimumMilliseconds = TRIGGER_HOLD_MINIMUM_MILLISECONDS_DEFAULT;
		mTriggerHoldMaximumDistance = TRIGGER_HOLD_MAXIMUM_DISTANCE_DEFAULT;

		mTimeBetweenUpdates = TIME_BETWEEN_UPDATES_DEFAULT;

		touchManager = t;
		
		// Scene updates reach onUpdate, which is what advances the timer.
		t.gameForm.scene.registerUpdateHandler(this);

		this.mTimerHandler = new TimerHandler(TIME_BETWEEN_UPDATES_DEFAULT, true,
				new ITimerCallback() {
					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						TouchHoldManager.this.fireListener();
					}
				});
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void cancelHold() {
		// Leaves mMaximumDistanceExceeded as it is; the next prepareHold clears it.
		mTriggering = false;
		mPointerID = -1;

	
		touchManager.gameForm.waypointEntry.hideWaypointEntry();
		

	}
	
	public boolean finishHold(long pHoldTimeMilliseconds) {
		boolean returnValue = false;

		// Returns true only if the hold had started and onHoldFinished accepted it.
		if (mTriggering) {
			returnValue = this.triggerOnHoldFinished(pHoldTimeMilliseconds);
		}

		// Reset for new Hold
		this.mPointerID = -1;

		return returnValue;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	void fireListener() {
		// Runs on each timer tick: the first tick after the minimum time starts the hold, and
		// later ticks report progress. Since the timer is reset on DOWN, the first tick comes
		// about 100 ms later, past the 10 ms minimum; at 200 ms onHold gets 200.
		if (this.mPointerID != -1) {
			final long holdTimeMilliseconds = System.currentTimeMillis() - this.mDownTimeMilliseconds;
			if (holdTimeMilliseconds >= this.mTriggerHoldMinimumMilliseconds) {
				if (this.mTriggering) {
					this.triggerOnHold(holdTimeMilliseconds);
				} else if (!this.mMaximumDistanceExceeded) {
					this.triggerOnHoldStarted();
				}
			}
		}
	}

	public boolean isHoldManagingNeeded(float pX, float pY) {
		return touchManager.isWaypointEntryNeeded(pX, pY);
	}

	public void onHold(final long pHoldTimeMilliseconds, int pID,
			final float pX, final float pY) {
		// Moving too far after the hold has started ends it here on the next tick.
		if (mMaximumDistanceExceeded || touchManager.isPinchZooming )
		{
			cancelHold();
			return;
		}

		// Y and X are each converted with screenToTile and passed in that order.
		int tile = touchManager.gameForm.ui.screenToTile(pY);
		int ptwc = touchManager.gameForm.ui.screenToTile(pX);
		
				touchManager.gameForm.waypointEntry.showWaypointEntryPercent(tile, ptwc,
				pHoldTimeMilliseconds / (THRESOLD_MS_LONGTAPPED_TO_WAYPOINT));
		
	}

	@SuppressWarnings("unused")
	public boolean onHoldFinished(final long pHoldTimeMilliseconds,
			final int pID, final float pX, final float pY) {

		if (touchManager.isPinchZooming ) {
			cancelHold();
			return false;
		}
		
		// The progress display is hidden on every release that is not during a pinch.
		touchManager.gameForm.waypointEntry.hideWaypointEntry();
		// Held long enough: ask to confirm a waypoint on the touched tile.
		if (pHoldTimeMilliseconds >= THRESOLD_MS_LONGTAPPED_TO_WAYPOINT) {
			int tile = touchManager.gameForm.ui.screenToTile(pY );
			int ptwc = touchManager.gameForm.ui.screenToTile(pX);
			touchManager.gameForm.waypointToConfirm.showWayPointToConfirm(tile, ptwc);
			return true;
		}
		return false;
	
	}

	public void onHoldStarted(final int pID, final float pX,
			final float pY) {
		if (touchManager.isPinchZooming) {
			cancelHold();
		}
	}

	TouchManager touchManager;
	public boolean onManagedTouchEvent(final TouchEvent pSceneTouchEvent) {
		final int pointerID = pSceneTouchEvent.getPointerID();
		final MotionEvent pMotionEvent = pSceneTouchEvent.getMotionEvent();

		switch (pSceneTouchEvent.getAction()) {
		case TouchEvent.ACTION_DOWN:
			
			// Only one pointer is tracked; a DOWN while another hold is active cancels that hold.
			if (mPointerID == -1 && this.isHoldManagingNeeded((pSceneTouchEvent.getX()), (pSceneTouchEvent.getY() ))) {
				this.prepareHold(pSceneTouchEvent);
				// Returning true consumes the DOWN.
				return true;}
			else
				{
				cancelHold();
				return false;
				}
			
		case TouchEvent.ACTION_CANCEL:
		case TouchEvent.ACTION_UP:
			// Events from pointers other than the tracked one are ignored.
			if (this.mPointerID == pointerID) {
				this.mHoldX = (pSceneTouchEvent.getX());
				this.mHoldY = (pSceneTouchEvent.getY());

				return this.finishHold(System.currentTimeMillis()
						- this.mDownTimeMilliseconds);
			}
			break;
		case TouchEvent.ACTION_MOVE:
			if (this.mPointerID == pointerID) {
				this.mHoldX = (pSceneTouchEvent.getX());
				this.mHoldY = (pSceneTouchEvent.getY());
				
				if (!this.mMaximumDistanceExceeded) {
					// Distance is checked per axis on the MotionEvent coordinates, while the
					// reported hold position uses scene coordinates; the flag stays set until
					// prepareHold or reset.
					if (Math.abs(this.mDownX - pMotionEvent.getX()) > this.mTriggerHoldMaximumDistance
							|| Math.abs(this.mDownY - pMotionEvent.getY()) > this.mTriggerHoldMaximumDistance) {
						
						this.mMaximumDistanceExceeded = true;
					}
				}

			}
			break;
		}
		return false;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		this.mTimerHandler.onUpdate(pSecondsElapsed);
	}

	protected void prepareHold(final TouchEvent pSceneTouchEvent) {
		final MotionEvent pMotionEvent = pSceneTouchEvent.getMotionEvent();
		this.mDownTimeMilliseconds = System.currentTimeMillis();
		this.mDownX = pMotionEvent.getX();
		this.mDownY = pMotionEvent.getY();
		this.mMaximumDistanceExceeded = false;

		this.mPointerID = pSceneTouchEvent.getPointerID();
		this.mHoldX = (pSceneTouchEvent.getX());
		this.mHoldY = (pSceneTouchEvent.getY());
		

		// Restarts the timer so ticks are counted from this DOWN.
		this.mTimerHandler.reset();
	}

	@Override
	public void reset() {
		// A hold that has started is finished before the state is cleared.
		if (this.mTriggering) {
			this.triggerOnHoldFinished(System.currentTimeMillis()
					- this.mDownTimeMilliseconds);
		}
		this.mTriggering = false;
		this.mMaximumDistanceExceeded = false;
		this.mDownTimeMilliseconds = Long.MIN_VALUE;
		this.mPointerID = -1;

		this.mTimerHandler.reset();
	}

	protected void triggerOnHold(final long pHoldTimeMilliseconds) {
		if (this.mPointerID != -1) {
			this.onHold(pHoldTimeMilliseconds, this.mPointerID, this.mHoldX,
					this.mHoldY);
		}
	}

	

	protected boolean triggerOnHoldFinished(final long pHoldTimeMilliseconds) {
		// Cleared whether or not a pointer is tracked.
		this.mTriggering = false;
		if (this.mPointerID != -1) {
			return this.onHoldFinished(pHoldTimeMilliseconds, this.mPointerID,
					this.mHoldX, this.mHoldY);
		} else {
			return false;
		}
	}

	protected void triggerOnHoldStarted() {
		// Set before the callback, so the cancelHold that onHoldStarted calls during a pinch can
		// clear it again.
		this.mTriggering = true;
		if (this.mPointerID != -1) {
			this.onHoldStarted(this.mPointerID, this.mHoldX, this.mHoldY);
		}
	}

}
