// Stand-in for the AppLovin ad SDK, an ad service not rebuilt here.
package com.applovin.sdk;

import android.content.Context;

/** One per process; its services answer at once on the caller's thread. */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinAdService adService = new AppLovinAdService();
    private final AppLovinEventService eventService = new AppLovinEventService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }
}
