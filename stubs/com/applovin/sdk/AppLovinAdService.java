// Stand-in for the AppLovin ad SDK, an ad service not rebuilt here.
package com.applovin.sdk;

public class AppLovinAdService {
    /** Every load succeeds with a new ad. */
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        listener.adReceived(new AppLovinAd());
    }
}
