// Stand-in for the AppLovin SDK (not served by the registry): told whether an ad could be loaded.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}
