/*
 * Declares the calls that game logic makes toward the map's user interface: units appearing,
 * changing and being removed, text spots and debug overlays on tiles and units, messages and
 * dialogs, camera centering, AI start and game end. The three nested enums choose the variant for
 * showAiIsPlaying, for the spot and debug methods, and for updateUiUnitImage. Methods pass game
 * objects such as Unit, Player and TileLocation, and getGame exposes the Game to the caller.
 */
package com.tellevan.strategylibrary;

import android.view.View;

import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Game.EAnimSkip;
import com.tellevan.strategylibrary.Unit.EIsUnitVisibile;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.map.terrain.Terrain;

/**
 * Interface is to have Logic and UI relation loose
 *
 */
public interface IMapUiConnector
{
	/**
	 * Selects the variant passed to showAiIsPlaying; showAiIsNotPlaying takes no option.
	 */
	static enum EShowAiIsPlayingOptions{NORMAL,SAVE,UPLOAD};
	/**
	 * Category passed as the first argument to unitSpot and to every tileSpot and unitSpot debug
	 * method.
	 */
	static enum ETextType{MISS, DAMAGE_TARGET, DAMAGE_COUNTER,HEAL,MSG};
	/**
	 * Cause passed to updateUiUnitImage; ALL is one of its values next to the single causes.
	 */
	static enum EUnitImageChangeReason{HP_LOSS,HP_GAIN,OBJ_CREATED,OBJ_NEIGHBOR_CREATED,OCCUPACY_CHANGED,ALL};
	
	public boolean isUserHaveShopItem(int shopItemId);
	public void startStopUserNoNeedsAnimations(EAnimSkip animSkip);
	
	public boolean isMapEditMode();
	
	public void setPlayerEmulationToWaiting();
	public boolean isReadonlyModeEmulateOtherMultiPlayer();
	public void setReadonlyEmulateOtherPalyer();
	public void onScoreChanged(Player player);
	
	public void notifyAgeReached(Unit unitAutogenerateInfoWhichComesAge,Player player);
	
	public void showMessagesActivity();

	public void unitSpot(ETextType type, String info, Unit unit);
	public void tileSpotLineDebug(ETextType type, String info, TileLocation fromTl,TileLocation toTl, int color,int arrowSize);

	public void tileSpotGridBoxDebug(ETextType type, String info, TileLocation fromTl, TileLocation toTl, int lineWidth, float txtScale);
	public void unitSpotDebug(ETextType type, String info, Unit unit, TileLocation diffTo, int color); 
	public void tileSpotBoxDebug(ETextType type, String info, TileLocation tl, int width, int height); 
	
	public void showMsgHotseatPlayer(Player player);
	public void showMessage(String strTitle,String msg, boolean checkUserSettings);
	public void showMessage(Integer txtNotSelectedPlayerId,int iconId,boolean checkUserSettings);
	public void showMessageEx(Integer txtNotSelectedPlayerId,Integer txtIfOnline,Integer txtIfOffline,View.OnClickListener clickJumpOnline);	
	
	public Unit getHighLightedUnit();
		
	/**
	 * Gives the user's outcome, ids and a serialized string for the player who is observing when
	 * the game ends.
	 */
	public void gameOverForObservingPlayer(boolean hasUserWon,int DDEuserId, int castleId, String serialized);
	
	/**
	 * Two AI entry points exist side by side, startAiForCurrentPlayer and
	 * startAiForCurrentPlayerNG, with basicTaskExecution taking a single posted AI task.
	 */
	public void startAiForCurrentPlayer();
	public void basicTaskExecution(BasicTaskToPost basicTask);
	public void startAiForCurrentPlayerNG();

	/**
	 * Removing, hiding and showing a unit's on-screen form are separate calls.
	 */
	public void destroyUiUnit(Unit unit);
	public void hideUiUnit(Unit unit);
	public void showUiUnit(Unit unit);

	public void fireFromTo(Unit attacker, Unit target);
	public void notifyPopLimitReached(Unit tc,int currPop);
	public void notifyNewTech(int astral, boolean techNew, Unit unit);
	public void notifyUniqueOrLegendaryStoppedProduction(Unit buildPlannedUnit, Unit unitBuilding);
	
	/**
	 * Both creation calls return the created Unit; addUnitToGameCall takes a TileLocation and a
	 * cohort unit, while buildStructureCore takes x and y coordinates.
	 */
	public <T> Unit addUnitToGameCall(int unitId, Player owner, Unit cohort, TileLocation tl);
	public Unit buildStructureCore(int unitId, Player owner, int x, int y);
	public void centerOnUnit(Unit mustBeUnit2);
	public void centerOnTile(int x,int y);
	public void faceToDirection(Unit unit, TileLocation tl);
	
	public Game getGame();

	public boolean isLastAIRun();

	public void finishGame();

	public void refreshUnitUi(Unit unit);
	
	public void refreshUnitUiSkin(Unit unit);
	public void refreshVisibility(Player player);
    public void refreshAllUnitsPositionAndVisibility();
	public void showHideWaypointLine(Unit unit,final GameForm gameForm,final boolean show);

	public void showUiUnitWhichIsAttackedInATownCenter(Unit defender);

	public void showAiIsPlaying(EShowAiIsPlayingOptions option);

	public void showAiIsNotPlaying();

	public void labelRelevantStateChanged();

	public void showMessageFadingStatus(String strOutput);

	public void showMessageFadingFrontal(String msg);

	public void tileSpotDebug(ETextType type, String info, TileLocation targetTl, int color);

	/**
	 * Starts an effect from a caster between two tiles after a tick delay; the boolean result
	 * tells the caller whether it started, and the listener is a GameForm build callback.
	 */
	public boolean startFloating(int power, EffectDef effectDef, Unit casterUnit,	TileLocation srcTl, TileLocation targetTl, int ticksDelay,GameForm.OnBuildListener onBuildFlagListener, boolean isTile);

	/**
	 * The boolean result reports the outcome of the image update; ignoreAge is a separate flag.
	 */
	public boolean updateUiUnitImage(Unit unit, EUnitImageChangeReason reason, boolean ignoreAge);
	
	public void showHideLayers(boolean show);
	
	public void spotShowTextBottomRight(String string);
	
	/**
	 * effect indicator of a unit
	 */
	public void updateUiUnitEffectIndicator(Unit unit);
	/**
	 * remaining to do on a unit
	 * @param unit
	 */
	public void updateUiUnitRemainingToDo(Unit unit);
	/**
	 * indicators how the unit/building state
	 */
	public void updateUiUnitStatusIndicators(Unit unit, EIsUnitVisibile visibility, boolean isLive);
	/**
	 * The tooltip is anchored at a tile and takes two strings and two nullable Integers.
	 */
	public void showMessageTooltip(TileLocation tl, String string, String string2, Integer Integer, Integer j);
	
	public void terrainDecorSet(int indexTl, int decorTerrainId, int decorId);
	
	/**
	 * removes a terrain decoration
	 */
	public void terrainDecorTileErase(Terrain terrain, int decorId, int index);
	
	/**
	 * re-arrange order of units on screen
	 * @param unit
	 * @param position
	 */
	public void setUnitZIndex(Unit unit,final int position);

}
