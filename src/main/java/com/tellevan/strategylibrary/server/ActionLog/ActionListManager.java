/*
 * Records the local player's moves in a network game as per-turn action lists, uploads them to a
 * server, and, while waiting for other players, downloads their actions and replays them on the
 * map. Static methods build and trim the lists kept in game.actionListsArr, and share the class
 * lock. Instance methods run a background loop (threadBody, started through
 * ThreadSendAndReceiveActions). Each pass posts pending actions, then in WAIT_OTHERS either
 * replays one queued action or fetches more, resends the game if it is flagged, checks whether it
 * is the player's turn, and checks whether the wait has run too long. The download callback fills
 * listToEmulate and the loop drains it.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ServiceNetRefreshGames;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ActionListManager
{
	/**
	 * Seconds since lastDataReceived after which checkForTooLongWaiting stops the loop and asks
	 * the player whether to keep waiting.
	 */
	private static final int C_TOO_LONG_WAIT = 60; //seconds
	public static int C_TURN_TO_OFFLINE_AFTER = 30;
	public static boolean IS_ACTION_SAVE_ON_AND_HACK_GAME_DL = true;
	
	/**
	 * Seconds of empty download replies after which serverGetActions tries to show the status
	 * dialog again.
	 */
	public static int C_RE_POPUP_DIALOG = 12;
	/**
	 * getSleepMillis picks among these three pauses: 300 ms while actions are queued, 2000 ms
	 * within 10 s of the last data, else 4000 ms.
	 */
	public static int C_THREAD_SLEEP_MILLIS = 4000;
	public static int C_THREAD_SLEEP_MILLIS_FAST = 2000;
	public static int C_THREAD_SLEEP_MILLIS_IF_MANY_ACTIONS_TO_EMULATE = 300;

	public enum EStates
	{
		WAIT_OTHERS,
		MY_TURN
	}
	
	/**
	 * Replaced as a whole by initEmulationList on each non-empty download, and consumed from the
	 * front by popNextActionToEmulate.
	 */
	ActionList listToEmulate;

	boolean threadIsRunning = false;
	/**
	 * Turn and seq last sent as the starting point of a download query.
	 */
	private int lastDownloadedTurn = 0;
	private int lastDownloadedSeq = 0;
	public EStates state = ActionListManager.EStates.MY_TURN;
	/**
	 * Millisecond timestamp of the last download that carried actions. Zero means no reference
	 * point, so getDeltaSecs returns 0 and the wait timers are reset.
	 */
	long lastDataReceived = 0;
	/**
	 * Tri-state stop flag: null or false lets the loop run, true stops it at its next pass;
	 * threadBody sets it back to null on exit.
	 */
	public Boolean threadStopRequested= null;
	/**
	 * Gates the re-popup of the status dialog on empty replies; setState turns it back on.
	 */
	boolean enableAutoDialogPopup = true;
	public  StatusDialogManager statusDialogManager = new StatusDialogManager();
	GameForm gameForm;

	/**
	 * The game must already be loaded, since the loop and most methods reach through
	 * gameForm.game.
	 */
	public ActionListManager(GameForm gameForm)
	{
		if(gameForm.game == null)
		{
			throw new RuntimeException("Wrong place to call ActionListManager constructor - you have no game yet");
		}
		
		this.gameForm = gameForm;
	
	}
		
	/**
	 * Returns null and logs nothing when saving is off, the game is not networked, or the map is
	 * in read-only emulation mode, so replayed moves are not recorded as the player's own.
	 * Otherwise it appends the action to the list for the current global turn, creating that list
	 * on first use. Being static synchronized, it shares the class lock with getNotUploadedItems
	 * and setItemsUploaded.
	 */
	public static synchronized Action addAction(Game game, Action.EActionTypes type, BasicTaskToPost task)
	{


		if (!Defines.IS_ACTION_SAVE_ON)
		{
			return null;
		}

		if (!game.isNetworkGame)
		{
			return null;
		}

		if (game.mWorldMap.mapUiConnector.isReadonlyModeEmulateOtherMultiPlayer())
		{
			Log.e("ActionListManager", "not adding action as it is readonlymode already:" + type);
			return null;
		}

		int turn = game.turnGlobalCounter;

		ActionList al = getActionListByTurn(game, turn);

		if (al == null)
		{
			al = new ActionList(turn);
			game.actionListsArr.add(al);
			// The latest logged turn only moves upward; it starts as null before any list exists.
			if (game.actionListLatestLoggedTurn == null || turn > game.actionListLatestLoggedTurn)
			{
				game.actionListLatestLoggedTurn = turn;
			}
		}


		Action action;
		// A basic task is stored as a new BasicTaskToPost built from the caller's task, not as the
		// caller's object itself.
		if(type == Action.EActionTypes.BASIC_TASK)
		{
			action = addActionSubBt(task);
		}
		else
		{
			action = new Action(type);
		}

		// Seq comes from the game's running counter, and setItemsUploaded later matches uploaded
		// actions by it.
		action.seq = game.getTurnActionNextSeq();

		al.actions.add(action);

		Log.e("ActionListManager", "added action:" + type + " turn:" + turn + " seq:" + action.seq);
		return action;
	}

	public static void addAction(Game game, BasicTaskToPost task)
	{
		addAction(game, Action.EActionTypes.BASIC_TASK, task);
	}
	
	public static void addAction(Game game, Action.EActionTypes type)
	{
		addAction(game, type, null);
	}
	
	/**
	 * The unit ID is set only when an action was actually logged; a null result leaves nothing to
	 * update.
	 */
	public static void addAction(Game game,Action.EActionTypes type, int unitID)
	{
		Action a = addAction(game, type,null);
		if (a != null)
		{
			a.unitID = unitID;
		}
		
			
		
	}

	public static void addActionBuildStructureOrSummon(Integer unitIDToBuild,WorldMap.TileLocation loc,Unit selectedUnit, Game game)
	{
		// Wraps the build or summon order for the selected unit at loc, with the unit to build
		// attached, and logs it as a basic task.
		BasicTaskToPost task = new BasicTaskToPost(7, selectedUnit, loc.row, loc.column,null,true);
		task.unitToBuild = unitIDToBuild;
		
		addAction(game, task);

	}


	/**
	 * Copies the constructor fields plus effectDefID, unitToBuild and wasActionSuccessful. Any
	 * other field of the source task keeps the value the constructor gives it.
	 */
	public static Action addActionSubBt(BasicTaskToPost task)
	{
		BasicTaskToPost copy = new BasicTaskToPost(task.getTaskType(), task.unitExecutorID,  task.getRow (),  task.getColumn (),  task.gethLightPath (),  task.isManualAction());
		copy.effectDefID = task.effectDefID;
		copy.unitToBuild = task.unitToBuild;
		copy.wasActionSuccessful = task.wasActionSuccessful;
		return new Action(copy);
	}
	
	/**
	 * Removes the list from the game only when it holds no actions.
	 */
	public static void delListIfEmpty(Game game, ActionList actionListLoopTurns)
	{
		if(actionListLoopTurns.actions.size() == 0)
		{
			game.actionListsArr.remove(actionListLoopTurns);
		}

	}


	/**
	 * Linear scan that returns the first list with that turn, or null if there is none.
	 */
	public static ActionList getActionListByTurn(Game game, int turn)
	{
		for(ActionList ar : game.actionListsArr)
		{
			if (ar.turnNr == turn)
			{
				return ar;
			}
		}

		return null;
	}


	/**
	 * Gathers only the first non-empty turn list in array order, never several turns at once. For
	 * example, with turn 4 empty, turn 5 holding two actions and turn 6 holding one, the result is
	 * turn 5 with two actions; turn 6 goes out after turn 5 has been cleared. With nothing
	 * pending, turnNr stays -1. The Action objects are shared with the game's lists.
	 */
	public static synchronized ActionList getNotUploadedItems(Game game)
	{
		ActionList out = new ActionList(-1);
		out.actions = new ArrayList<Action>();

		for(ActionList actionListLoopTurns : game.actionListsArr)
		{
			if(actionListLoopTurns.actions.size() > 0)
			{
				out.turnNr = actionListLoopTurns.turnNr; 
						
				boolean hadAtLeastOne = false;
				for(Action action : actionListLoopTurns.actions)
				{
					out.actions.add(action);
					hadAtLeastOne  = true;
				}
				
				if(hadAtLeastOne)
				{
					break;
				}
				
			}
		}


		if(out.actions.size() > 0)
		{
			Log.e("ActionListManager", "getNotUploadedItems:" + out.actions.size());

		}
		return out;
	}


	/**
	 * Builds the full pending list just to test whether it is empty.
	 */
	public static boolean hasAnythingToUpload(Game game)
	{
		return getNotUploadedItems(game).actions.size() != 0;
	}
	

	/**
	 * Returns true when the asynchronous post was launched, not when it succeeded. It returns
	 * false for an empty list, a failed zip or a launch exception. Until the success reply calls
	 * setItemsUploaded, the actions stay in the game's lists, so getNotUploadedItems still returns
	 * them.
	 */
	public static boolean serverPostTheseActions(final Game game,final ActionList al)
	{
		String globalGameID = game.globalGameID;

		if (al.actions.size() > 0)
		{
			Gson inputGson = new Gson();

			ActionListTransfer alt = new ActionListTransfer(inputGson, al);

			String data = inputGson.toJson(alt);
			// The transfer object is serialized to JSON and then zipped into a string before being
			// sent as the body.
			data = ZTSPacket.Serializing.getStringZipped(data);

			if(data == null)
			{
				return false;
			}
			
			
			String userID =  AccountDataHandler.getLoggedPlayerGlobalID();

			// The request carries its data in the body, so the execute parameter is empty.
			String Param0Internal = ""; //as we will not use get vars, but body
			String gameIdEscaped; 
			
			// The game ID is URL-encoded for the query string; if UTF-8 encoding fails, a fixed
			// placeholder is used.
			try {
				gameIdEscaped = URLEncoder.encode(globalGameID, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				gameIdEscaped = "FAILedgameidencode";
			}

			ZTSHttp.httpPostFileAttachment hp = new ZTSHttp.httpPostFileAttachment(data.getBytes(),
					Defines.URL_ACTION_LOG_POST
					+ "?project=" + Defines.APP_PREFIX + "&gameid=" + gameIdEscaped
					+ "&us=" + userID,
					new ZTSHttp.OnHttpFinishedListener() {
						@Override
						public void OnHttpFinished(ZTSHttp.ResponsePack pack)
						{
							if (pack == null)
							{
								Log.e("ActionListManager", "URL_ACTION_LOG_POST http finish technical error: result is null");
							}
							else if (pack.hasTechnicalError())
							{
								Log.e("ActionListManager", "URL_ACTION_LOG_POST http finish technical error" + pack.resultInternal + " extra:" + pack.resultData);
							}
							else
							{
								Log.e("ActionListManager", "URL_ACTION_LOG_POST http finish ok");

								if(game != null)
								{
									ActionListManager.setItemsUploaded(game, al);
								}

							}
						}
					});


			try
			{
				// From API 11 the thread pool is used, so this request does not queue behind other
				// AsyncTasks such as the long-running loop task started in startThreadInner.
				if (Build.VERSION.SDK_INT >= 11)
				{
					hp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Param0Internal);
				}
				else
				{
					hp.execute(Param0Internal);
				}
				return true;
			}
			catch(Exception e)
			{
				Log.e("ActionListManager", "Postpending failed:" + Log.getStackTraceString(e));
				return false;			
			}
		
		
		}
		
		return false;
	}


	/**
	 * For each uploaded action, finds the local action with the same seq in the same turn, marks
	 * it uploaded and removes it. Actions added after the post was sent remain. For example,
	 * posting seq 3 and 4 while the local list has become 3, 4, 5 leaves only 5. If no match is
	 * found, remove(null) changes nothing.
	 */
	private static synchronized void setItemsUploaded(Game game, ActionList al)
	{
		if (al != null && al.actions.size() > 0)
		{ 
			ActionList localAl = getActionListByTurn(game, al.turnNr);
			if (localAl != null)
			{
				for (Action actionToCheck : al.actions)
				{
					Action foundAction = null;
					for(Action localAction : localAl.actions)
					{
						if(actionToCheck.seq == localAction.seq)
						{
							//found
							localAction.isUploaded = true;
							foundAction = localAction;
							break;
						}
	
					}

					localAl.actions.remove(foundAction);
					
				}

				if (localAl.actions.size() == 0)
				{
					delListIfEmpty(game, localAl);
				}
			}
		}

		// Empty lists are swept from a copy because delListIfEmpty removes from
		// game.actionListsArr while it is being iterated.
		ArrayList<ActionList> arrListTmp = new ArrayList<ActionList>();
		arrListTmp.addAll(game.actionListsArr);

		for (ActionList actionListTrashcleanupTurns : arrListTmp)
		{
			delListIfEmpty(game, actionListTrashcleanupTurns);
		}

	}


	/**
	 * After a far camera move, the calling thread (the loop thread during replay) pauses 500 ms
	 * before replay goes on.
	 */
	public void centerCamera(int row, int column)
	{
		if(gameForm.gameFormHud.cameraCenterOnTileWasFar(row,column))
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Visibility is judged for the current observing player; a hidden location shows a front
	 * message instead of moving the camera.
	 */
	public void centerCameraIfPossible(WorldMap.TileLocation loc)
	{
		if(gameForm.game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(loc.row, loc.column))
		{
			centerCamera(loc.row, loc.column);
		}
		else
		{
			putMsg(R.string.player_emulation_hidden_movement,true);
		}
	}

	/**
	 * Acts only in read-only mode, past 60 s without data, and with nothing left to upload. Wait
	 * clears the stop flag, restarts the timer and calls startThread; OK finishes the form.
	 * Because this stop comes through the stop flag, the loop exits without finishing the form
	 * itself.
	 */
	public void checkForTooLongWaiting()
	{
		//too long waiting
		if (gameForm.isReadonlyModeEmulateOtherMultiPlayer())
		{
			if(getDeltaSecs() > C_TOO_LONG_WAIT)
			{
				if(!ActionListManager.hasAnythingToUpload(gameForm.game))
				{
					stopThread();
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							dialog.txtTitle.setText(R.string.ZTS_Confirmation);
							dialog.txtMsg.setText(R.string.player_emulation_ask_too_long_quit);
							dialog.btNeutral.setText(R.string.player_emulation_ask_too_long_quit_wait);
							dialog.btNeutral.setVisibility(View.VISIBLE);
							dialog.btCancel.setVisibility(View.GONE);
							dialog.setCancelable(false);
							
							dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									threadStopRequested = null;
									lastDataReceived = System.currentTimeMillis();
									startThread(gameForm);
									dialog.cancel();
								}
							});

							dialog.btOK.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									gameForm.finish();
									dialog.cancel();
								}
							});

							dialog.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Replays one queued action per call; the loop calls it once per pass with the 300 ms pause
	 * while the queue is non-empty. Each action type is tested by a separate check. Afterwards the
	 * game's seq is raised so the next download starts after this action.
	 */
	public synchronized void emulateDownloadedActions()
	{
		Log.e("ALMmany", "emulate download");
		if (gameForm.isReadonlyModeEmulateOtherMultiPlayer())
		{
			final Action action = popNextActionToEmulate();

			if(null != action)
			{
				if(action.isTypeBasicTask())
				{
					Log.e("ActionListManager", "emulaing task");

					// If the executor unit cannot be found again on the map by ID, the task is
					// skipped, but its seq is still recorded below.
					if(action.task.reassignUnitExecutorByID(gameForm.game.mWorldMap))
					{
						statusDialogManager.playerDialogHide(this);

						// The count shown is what remains after this action was popped.
						String perInfo = "(" + listToEmulate.actions.size() + ")";
						
						putMsg(Lang.getString(R.string.player_emulation_received) + perInfo, false);

						centerCameraIfPossible(new WorldMap.TileLocation(action.task.getRow(), action.task.getColumn()));

						// Replayed tasks are posted as non-manual.
						action.task.setIsManualAction(false);


						//task type 1 is only replayed if the executor is shown, can really step on the target tile and is not stealthed
						boolean allowAction = true;

						if(action.task.getTaskType() == 1)
						{
							Unit unitExecutor = action.task.getUnitExecutor();
							
							WorldMap.TileLocation targetLoc = new WorldMap.TileLocation(action.task.getRow(), action.task.getColumn());
							
							if (unitExecutor != null &&
									unitExecutor.uiReference != null &&
									unitExecutor.canStepOnTileReally(unitExecutor.map, targetLoc.row, targetLoc.column, true,false) &&
									!unitExecutor.isStealthUnit())
							{
								
								allowAction = true;
							}
							else
							{
								allowAction = false;
							}
						}
						

						if(allowAction)
						{
							gameForm.ui.postBasicTask(action.task, false, false);
						}
					}
				}

				if(action.isTypeDeleteUnit())
				{
					// A unit that is no longer on the map is skipped without a message.
					Unit unit = gameForm.game.mWorldMap.getUnitByID(action.unitID, null);
					if(unit != null)
					{
						statusDialogManager.playerDialogHide(this);
						centerCameraIfPossible(unit.getSafeLocation());
						
						gameForm.game.mWorldMap.deleteUnit(unit, null);
					}

				}


				if(action.isTypeStartTurn())
				{
					gameForm.game.turnHandler.startCurrentPlayerTurnCore(false, false);
				}
				if(action.isTypeEndTurn())
				{
					gameForm.game.turnHandler.playerSaidNextTurnCore();
				}
				
				
				if(action.isTypeGameOver())
				{
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							dialog.txtTitle.setText(R.string.ZTS_Confirmation);
							dialog.txtMsg.setText(R.string.player_emulation_dlg_game_over);
							dialog.setCancelable(false);
							dialog.btCancel.setVisibility(View.GONE);

							dialog.btOK.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									gameForm.finish();
									dialog.cancel();
								}
							});

							dialog.show();
						}
					});
				}

				
				

				
				if(!action.isTypeEndTurn())
				{
					//dont record endturn as the received turn action seq

					if(gameForm.game.getTurnActionSeq() < action.seq)
					{
						gameForm.game.setTurnActionSeq(action.seq);
					}

				}
			}

		}
	}


	/**
	 * Whole seconds since the last data, truncated: 12,500 ms gives 12. Returns 0 while no
	 * timestamp is set.
	 */
	public long getDeltaSecs()
	{
		if(lastDataReceived == 0)
			return 0;
		
		return (System.currentTimeMillis() - lastDataReceived) / 1000;
	}


	/**
	 * A non-empty queue wins over the timing rules, so replay runs at the fast 300 ms pace.
	 */
	public int getSleepMillis()
	{
		if(listToEmulate != null && listToEmulate.actions != null && listToEmulate.actions.size() > 0)
		{
			return C_THREAD_SLEEP_MILLIS_IF_MANY_ACTIONS_TO_EMULATE;
		}

		if(getDeltaSecs()  < 10)
		{
			return C_THREAD_SLEEP_MILLIS_FAST;
		}

		return C_THREAD_SLEEP_MILLIS;
	}


	/**
	 * Null is treated the same as false.
	 */
	public synchronized Boolean getThreadStopRequested()
	{
		return threadStopRequested != null && threadStopRequested == true;
	}

	public synchronized boolean hasListToEmulate()
	{
		return listToEmulate != null && listToEmulate.actions.size() != 0 ;
	}


	/**
	 * Discards any previous queue. Each zipped entry is unzipped and parsed by Gson into an
	 * Action, keeping the server's order, and the list takes the transfer's turn number.
	 */
	public synchronized void initEmulationList(Gson inputGson, ActionListTransfer alt)
	{

		listToEmulate = new ActionList(alt.turnNr);

		for(String ser : alt.actionsZipped)
		{
			String serHumanReadable = ZTSPacket.Serializing.getStringUnzipped(ser);
			Action a = inputGson.fromJson(serHumanReadable , Action.class);

			listToEmulate.actions.add(a);
		}
	}


	public synchronized boolean isThreadRunning()
	{
		return threadIsRunning;
	}


	/**
	 * Callers check hasListToEmulate first; on an empty list, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized Action popNextActionToEmulate()
	{
		Action ret = listToEmulate.actions.get(0);

		listToEmulate.actions.remove(0); 

		return ret;
	}


	public void putMsg(final int msg, final boolean isFrontMessage)
	{
		putMsg(Lang.getString(msg), isFrontMessage);
	}


	/**
	 * Called from the loop thread, so the text update is posted to the UI thread. isFrontMessage
	 * chooses the front display over the status line.
	 */
	public void putMsg(final String msg, final boolean isFrontMessage)
	{
		gameForm.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if(!isFrontMessage)
				{
					gameForm.spotTextManager.showTextForPlayerEmulationStatus(msg);
				}
				else
				{
					gameForm.spotTextManager.showTextForPlayerEmulationFrontMessage(msg);
				}
			}
		});
	}

	/**
	 * Runs only in read-only mode, and asks for actions after the game's current turn and seq.
	 * Only a result of OK is processed. A non-empty reply restarts the wait clock and loads the
	 * queue. An empty reply shows the elapsed seconds and, after 12 s, the status dialog again.
	 * Player statuses, when present, refresh the info dialog. Parse errors are only logged.
	 */
	public void serverGetActions()
	{
		Log.e("ALMmany", "serverGetActions");
		if (gameForm.isReadonlyModeEmulateOtherMultiPlayer())
		{
			lastDownloadedTurn = gameForm.game.turnGlobalCounter;
			lastDownloadedSeq = gameForm.game.getTurnActionSeq();

			Log.e("ALMmany", "serverGetActions urn:"+lastDownloadedTurn + " seq:" + lastDownloadedSeq);

			String userID =  AccountDataHandler.getLoggedPlayerGlobalID();
			String gameIdEscaped; 
			
			try {
				gameIdEscaped = URLEncoder.encode(gameForm.game.globalGameID, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				gameIdEscaped = "FAILedgameidencode";
			}
			

			String url = Defines.URL_ACTION_LOG_GET 
					+ "?project=" + Defines.APP_PREFIX + "&gameid=" + gameIdEscaped
					+ "&us=" + userID + "&turn=" + lastDownloadedTurn + "&seq=" + lastDownloadedSeq;

			ZTSHttp.httpGet hg = new ZTSHttp.httpGet(url,
					new ZTSHttp.OnHttpFinishedListener() {
						
						@Override
						public void OnHttpFinished(ZTSHttp.ResponsePack pack)
						{
							//check for technical error
							if (pack.hasTechnicalError())
							{
								Log.e("ActionListManager", "URL_ACTION_LOG_GET http finish technical error" + pack.resultInternal + pack.resultInternal + " extra:" + pack.resultData);
							}
							else
							{
								if(ZTSPacket.cmpString(pack.result, "OK"))
								{
									Log.e("ActionListManager", "list received");

									try
									{
										Gson inputGson = new Gson();
										ActionListTransfer data = inputGson.fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData),ActionListTransfer.class);
										
										if(data.actionsZipped.size() > 0)
										{
											//write down last contact time
											lastDataReceived = System.currentTimeMillis();
											putMsg(R.string.player_emulation_received,false);
											Log.e("ActionListManager", "list has value loading to emulation");
											
											initEmulationList( inputGson, data);
										}
										else
										{
											String cMsg = Lang.getString(R.string.player_emulation_looking);
											
											// The first empty reply starts the clock, so the
											// looking message and the 60 s check count from here.
											if(lastDataReceived == 0)
											{
												lastDataReceived = System.currentTimeMillis();
											}
											
											putMsg(Tools.stringFormat(cMsg, String.valueOf(getDeltaSecs())),false);
											
											if(enableAutoDialogPopup)
											{
												if(getDeltaSecs() > C_RE_POPUP_DIALOG)
												{
													statusDialogManager.playerDialogTryToShow(ActionListManager.this);
												}
											}
										}

										
										if(data.playerStatuses != null && data.playerStatuses.size() > 0)
										{
											Log.e("ActionListManager", "infobox");
											
											statusDialogManager.playerInfoDialogUpdate(data.playerStatuses,ActionListManager.this);
										}
									}
									catch(Exception e)
									{
										Log.e("ActionListManager", "serverGetActions Error loading message:" + Log.getStackTraceString(e));
									}

								}
							}
						}
					});


			if (Build.VERSION.SDK_INT >= 11)
			{
				hg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			else
			{
				hg.execute("");
			}
		}
	}
	/**
	 * Resetting lastDataReceived to 0 after a launched post restarts both wait timers.
	 * serverPostTheseActions returns true only when something was pending.
	 */
	public synchronized void serverPostPendingActions()
	{
		if (!Defines.IS_ACTION_SAVE_ON)
		{
			return;
		}

		if (!gameForm.game.isNetworkGame)
		{
			return;
		}
		
		ActionList actions = getNotUploadedItems(gameForm.game);
		
		if(serverPostTheseActions(gameForm.game, actions))
		{
			lastDataReceived = 0;
		}
	}

	/**
	 * The dialog is tried only on the MY_TURN to WAIT_OTHERS change. The log reads the old state,
	 * so it must run before the assignment.
	 */
	public void setState(EStates state)
	{
		Log.e("ActionListManager", "state to:" + this.state.name() +  "->" + state.name());
		
		if(this.state == EStates.MY_TURN && state == EStates.WAIT_OTHERS)
		{
			statusDialogManager.playerDialogTryToShow(this);
		}
		
		this.state = state;
		enableAutoDialogPopup = true;
	}
	



	
	/**
	 * With a null activity, the task is started directly on the calling thread; otherwise the
	 * start is posted to the UI thread.
	 */
	public synchronized void startThread(Activity gameRunningActivity)
	{
		boolean isGameRunning = gameRunningActivity != null;
		
		if (!Defines.IS_ACTION_SAVE_ON)
		{
			return;
		}

		if (!gameForm.game.isNetworkGame)
		{
			return;
		}

		if(!isThreadRunning())
		{
			// Marked running at once: a start posted to the UI thread has not begun yet, and a
			// second start would run a second loop that outlives stopThread.
			threadIsRunning = true;
			if(isGameRunning)
			{
				gameRunningActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						startThreadInner();
					}
				});
			}
			else
			{
				startThreadInner();
			}

		}
		else
		{
			Log.e("ActionListManager", "startThread, not starting since already running");
		}
	}
	/**
	 * Each start creates a new task object, which then runs threadBody.
	 */
	public void startThreadInner()
	{
		ThreadSendAndReceiveActions hgs = new ThreadSendAndReceiveActions(this);


		if (Build.VERSION.SDK_INT >= 11)
		{
			hgs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			hgs.execute();
		}
	}
	/**
	 * Only sets the flag; the loop sees it at the top of its next pass, up to one sleep later.
	 */
	public synchronized void stopThread()
	{
		Log.e("ActionListManager", "thread stop requested at:" );
		threadStopRequested = true;
	}

	/**
	 * Exits either on a stop request, which does not finish the form, or when read-only mode finds
	 * no internet connection, which does finish it. On exit it clears threadIsRunning and the stop
	 * flag, so a later startThread can run a new loop.
	 */
	void threadBody()
	{
		boolean doGoToGameForm = true;

		threadIsRunning = true;

		while(true)
		{
			
			if(getThreadStopRequested())
			{
				doGoToGameForm = false;
				break;
			}

			
			if(gameForm.isReadonlyModeEmulateOtherMultiPlayer())
			{
				if(!ZTSPacket.isInternetConnected(false))
				{
					break;
				}
			}

			// The post is queued on the UI thread; the HTTP request itself then runs in the
			// background.
			gameForm.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					serverPostPendingActions();
				}
			});

			// Replay runs here on the loop thread, while a fetch is queued on the UI thread, so a
			// pass does either one or the other.
			if(state == EStates.WAIT_OTHERS)

			{

				if(hasListToEmulate())
				{
					emulateDownloadedActions();
				}
				else
				{

					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							serverGetActions();
						}
					});
				}

			}

			// Retried on every pass for as long as the game stays flagged as needing to be sent.
			threadSendGameIfNotYetSent();
			
			
			if(state == EStates.WAIT_OTHERS)

			{
				yourTurnDownloadAndInitGame();
				checkForTooLongWaiting();
			}


			try
			{
				Thread.sleep(getSleepMillis());
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

		}

		threadIsRunning = false;

		threadStopRequested = null;


		// Reached as true only through the internet-loss exit.
		if(doGoToGameForm)
		{
			gameForm.finish();
		}
		
	}


		/**
		 * Looks up this game's entry in the local game list; the result of the resend attempt is
		 * ignored, and the flag check repeats on the next pass.
		 */
		public void threadSendGameIfNotYetSent() {
		
		LocalSaveManager ls = LocalSaveManager.getLs(gameForm);

		if (ls.getGameList().gameListDataMap.get(gameForm.game.globalGameID).needSendToServer)
		{
			Log.e("ActionListManager", "resending game as first attempt was not successful");
			ls.netSendGameToServerIfNeeded(gameForm, gameForm.game.globalGameID, new LocalSaveManager.OnNetSendGameToServerAttemptListener() {

				@Override
				public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt result) {
					//do nothing
				}
			},false,true);
		}
		
	}
	
	/**
	 * Acts only in read-only mode, with nothing left to upload, nothing queued, and the logged
	 * player still in the game. If the local game list does not yet mark the player's turn, it
	 * requests a download of the game. A later pass that sees the flag reloads the game contents
	 * and shows the player's turn. This runs on the loop thread while threadIsRunning is true, so
	 * startThread only logs. Because the stop flag is cleared before the next check, the current
	 * loop keeps going.
	 */
	public void yourTurnDownloadAndInitGame()
	{
		if(gameForm.isReadonlyModeEmulateOtherMultiPlayer())
		{
			if(!hasAnythingToUpload(gameForm.game))
			{
				if(!hasListToEmulate())
				{
					if(gameForm.game.turnHandler.isLoggedPlayerPlaying())
					{
						String globalGameID = gameForm.game.globalGameID;
						
						if (!LocalSaveManager.getLs().getGameListData(globalGameID).isLoggedPlayerTurn())
						{
							//force downloading game
							putMsg(R.string.player_emulation_your_turn_init,false);

							ServiceNetRefreshGames.downloadOneGame(globalGameID, null);
						}
						else
						{
							//already reloaded
							putMsg(R.string.player_emulation_your_turn_init2,false);

							stopThread();
							lastDataReceived = 0;
							gameForm.game.mWorldMap.deleteAllUnits();
							gameForm.ui.showAiIsNotPlaying();
							
							gameForm.gameIDToLoad = globalGameID;
							gameForm.loadGameContents(true);
							threadStopRequested = null;
							startThread(gameForm);
							
							statusDialogManager.playerDialogHide(this);
							putMsg(R.string.player_emulation_your_turn,true);

						}
					}
				}
			}
		}
	}


}
