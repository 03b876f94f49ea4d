// Stand-in for the AppLovin ad SDK, an ad service not rebuilt here.
package com.applovin.sdk;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Writes each tracked event and its parameters, sorted by key, to the log under the tag AppLovinSdk. */
public class AppLovinEventService {
    public void trackEvent(String name) {
        Log.d("AppLovinSdk", "trackEvent " + name);
    }

    public void trackEvent(String name, Map<String, String> parameters) {
        Log.d("AppLovinSdk", "trackEvent " + name + " " + new TreeMap<>(parameters));
    }
}
