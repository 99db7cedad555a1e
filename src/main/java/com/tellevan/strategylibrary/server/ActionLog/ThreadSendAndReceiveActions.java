package com.tellevan.strategylibrary.server.ActionLog;

import android.os.AsyncTask;

/**
 * Background task that runs the action log loop (post own actions, fetch and replay others') of ActionListManager.
 */
public class ThreadSendAndReceiveActions extends AsyncTask<Void, Void, Void> {
	private final ActionListManager alm;

	public ThreadSendAndReceiveActions(ActionListManager alm) {
		this.alm = alm;
	}

	@Override
	protected Void doInBackground(Void... params) {
		alm.threadBody();
		return null;
	}
}
