/*
 * Starts a light, immediate background refresh of games whenever the screen turns on or off.
 * initReceiver registers one instance for both actions at runtime and returns it. The caller keeps
 * the result and passes it back on later calls, so a second call does not register a duplicate.
 */
package com.tellevan.strategylibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tellevan.strategylibrary.background.RefreshGamesManager;

public class ReceiverScreenONOFF extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("AOS-ReceiverScreenONOFF","arrived here");
		// Both screen actions start the same LIGHT_NOW refresh.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.v("AOS-ReceiverScreenONOFF","OFF: start service");
			RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
		} else if (
				intent.getAction().equals(Intent.ACTION_SCREEN_ON)
				) {
			Log.v("AOS-ReceiverScreenONOFF","ON: start");
			RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
		}
	}

	public static BroadcastReceiver initReceiver(Context context, BroadcastReceiver brcv){
		if (brcv==null){//to avoid registering multiple receivers
			// Android delivers screen on and off broadcasts only to receivers registered at
			// runtime, so the filter is built here instead of in the manifest.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			brcv = new ReceiverScreenONOFF();
			context.registerReceiver(brcv, filter);
			Log.v("AOS-ReceiverScreenONOFF","receiver registered");
		}else{
			Log.v("AOS-ReceiverScreenONOFF","receiver already registered, no need to do it again");
		}
		return brcv;
	}
}
