/*
 * Keeps one periodic WorkManager job for background game refresh and offers immediate refreshes.
 * startBgRefreshGames checks the stop flag and drops the remembered work ID when that job is no
 * longer enqueued or running. It then optionally runs a silenced RefreshGames pass or a your-turn
 * check, and finally enqueues a new periodic job if no ID is held. The static workRequestId is the
 * shared state: stopWorkRun cancels and clears it, and preventServiceRunWithStopIfSo calls
 * stopWorkRun whenever GameForm.preventServiceRun is set.
 */
package com.tellevan.strategylibrary.background;

import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.messaging.notif.NotificationManager;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RefreshGamesManager {

	/**
	 * Unique work name, so the REPLACE policy in createWorkIfNotExists swaps out any job already
	 * under this name.
	 */
	public static String C_WORK_NAME = ZTSApplication.getContext().getPackageName() + "PERWRK";
	public static final boolean IS_IF_NEW_SERVICE_MODE_QUICK_QUERY = true;
	public static final boolean IS_OLD_SERVICE_MODE = false;

	/**
	 * ID of the periodic job enqueued in this process; null means the next startBgRefreshGames
	 * creates a new job. Held only in memory, so it starts null in a new process.
	 */
	static UUID workRequestId;


	private static void clearWorkIDIfInvalid() {
		if (workRequestId != null) {
            //check if buggy workers must be reset
            ListenableFuture<WorkInfo> statuses = WorkManager.getInstance().getWorkInfoById(workRequestId);
            if (statuses == null || statuses.isCancelled()) {
				Log.e("RefreshGamesBg", "stopping on wrong status: null or cancelled");
				workRequestId = null;
			}
            else
            {
                //RUNNING - Worker actively running
                //ENQUEUED - Worker queued to be run
                //CANCELLED STATE - Represent a Worker that has explicitly been cancelled
                //FAILED STATE - Represent a completed Worker that has failed.
                //SUCCEEDED STATE - Represent a completed Worker that has succeeded.
                //BLOCKED STATE - Represent a Worker that has not been queued for work yet.
                //RUNNING or ENQUEUED means that it can be cancelled
                try {
                    // get() blocks the calling thread until WorkManager answers; a finished,
                    // failed or blocked job leads to stopWorkRun, which clears the ID so a fresh
                    // job gets created.
                    WorkInfo.State status = statuses.get().getState();
					Log.e("RefreshGamesBg", "checking if wrong status:" + status.toString());

					if (status != WorkInfo.State.ENQUEUED && status != WorkInfo.State.RUNNING) {
						Log.e("RefreshGamesBg", "stopping on wrong status:" + status.toString());
                        stopWorkRun();
                    }
                }
                catch(Exception e) {
					// Any failure while reading the state also stops the work and clears the ID.
					Log.e("RefreshGamesBg", "getting work state exception:" + Log.getStackTraceString(e));


					stopWorkRun();
                }
            }
        }

    }


    private static void createWorkIfNotExists() {
        final WorkManager instance = WorkManager.getInstance();

        if (workRequestId == null) {
            Log.e("RefreshGamesBg", "creating new");
            // Cancels all of the app's work before enqueuing, leaving only the new periodic job.
            instance.cancelAllWork();
            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(RefreshGameWorker.class, Defines.URL_GET_YOUR_TURN_INTERVAL_MINUTES,
                                                    TimeUnit.MINUTES)
                            .build();
            // The ID is kept so that stopWorkRun and the state check can target this job later.
            workRequestId = workRequest.getId();
            instance.enqueueUniquePeriodicWork(C_WORK_NAME,
                                                                       //additional runs doesn't harm
                                                                       ExistingPeriodicWorkPolicy.REPLACE,
                                                                       workRequest);
            Log.e("RefreshGamesBg", "created v2 and runs in 15mins:" + workRequestId);
        }
    }

	private static void handleImmediateRun(boolean immediate) {
		if (immediate) {
			Log.e("RefreshGamesBg", "manual start");
			// Runs a full refresh pass with notifications suppressed.
			new RefreshGames(true).startLoadingGames();
		}
	}

	/**
	 * Callers return at once when this is true; the job is cancelled as well, so it stops firing.
	 */
	public static boolean preventServiceRunWithStopIfSo() {
		boolean preventServiceRun = GameForm.preventServiceRun;
		if (preventServiceRun) {
			stopWorkRun();
		}
		return preventServiceRun;
	}


    /**
     * ONLY_JOB is never tested; any call, even with no mode, ends by ensuring the periodic job.
     */
    public enum ERefreshMode {
    	LIGHT_NOW,
		HEAVY_NOW,
    	ONLY_JOB;
	}

	public static void startBgRefreshGames(ERefreshMode... refreshMode) {

		if (RefreshGamesManager.preventServiceRunWithStopIfSo())
			return;
		Log.e("RefreshGamesBg", "Start. immediate?" + refreshMode);

		clearWorkIDIfInvalid();

		// Example: passing LIGHT_NOW and HEAVY_NOW runs the heavy pass first, then the your-turn
		// check, then ensures the job.
		handleImmediateRun(Arrays.asList(refreshMode).contains(ERefreshMode.HEAVY_NOW));
		if (Arrays.asList(refreshMode).contains(ERefreshMode.LIGHT_NOW)) {
			com.tellevan.strategylibrary.messaging.notif.NotificationManager.notifyIfYourTurn();
		}

		createWorkIfNotExists();
    }

	public static void stopWorkRun() {
		if (workRequestId != null) {
			Log.e("RefreshGamesBg", "work stopping: " + workRequestId);
			WorkManager.getInstance().cancelWorkById(workRequestId);
			// Also cancels all of the app's other work; when no ID is held, nothing is cancelled.
			WorkManager.getInstance().cancelAllWork();
			workRequestId = null;
		}
	}
}
