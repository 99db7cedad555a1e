// Stand-in for the AppLovin SDK (not served by the registry): a rewarded video provider that has no
// ad to show. Loading always fails with 204 (no fill), so no video plays and no reward is given.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinIncentivizedInterstitial {
	public static final int NO_FILL = 204;

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(AppLovinAdLoadListener listener) {
		if (listener != null) listener.failedToReceiveAd(NO_FILL);
	}

	public boolean isAdReadyToDisplay() {
		return false;
	}

	/** Nothing is loaded, so nothing is shown and none of the listeners is called. */
	public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener) {
	}
}
