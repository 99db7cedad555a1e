// Stand-in for the AppLovin SDK (not served by the registry): an ad of the rewarded video gem source.
package com.applovin.sdk;

public interface AppLovinAd {
}
