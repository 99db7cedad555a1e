package com.tellevan.strategylibrary.background;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The periodic background job of RefreshGamesManager: refreshes the network games of the logged
 * player (uploading pending turns and the dirty account data) and, not silenced, posts the
 * "your turn" notification.
 */
public class RefreshGameWorker extends Worker {

	public RefreshGameWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		if (RefreshGamesManager.preventServiceRunWithStopIfSo()) return Result.success();
		new RefreshGames(false).startLoadingGames();
		return Result.success();
	}
}
