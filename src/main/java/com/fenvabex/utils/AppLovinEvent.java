/*
 * Forwards named analytics events to the AppLovin event service, optionally with parameters packed
 * into one string of key/value pairs. The static TrackEvent creates the singleton on first use and
 * then delegates to trackEvent. trackEvent turns the packed string into a map using two
 * single-character separators before sending it.
 */
package com.fenvabex.utils;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

import wj.utils.WJLog;

public class AppLovinEvent {

    private static Activity parentActivity;
    private static AppLovinEvent instance;

    /**
     * Rejects a null activity. Only the first activity passed to getInstance is stored; later
     * calls reuse the instance.
     */
    private AppLovinEvent(Activity currentActivity) {
        if(currentActivity == null)
            throw new IllegalArgumentException("No activity specified");
        parentActivity = currentActivity;
    }

    public static AppLovinEvent getInstance(Activity activity) {
        if (instance == null)
            instance = new AppLovinEvent(activity);
        return instance;
    }

    public static void TrackEvent(final Activity currentActivity, final String event_type, final String event_parameters) {
        getInstance(currentActivity).trackEvent(currentActivity, event_type, event_parameters);
    }


    private static AppLovinSdk getAppropriateSdkInstance(final Activity activity) {
        return AppLovinSdk.getInstance(activity);
    }

    /**
     * The activity passed here, not the stored one, picks the SDK instance.
     */
    public void trackEvent(final Activity activity, final String event_type, final String event_parameters) {
        WJLog.LOGD("Tracking event of type " + event_type + "; parameters: " + event_parameters);

        // A null string uses the overload without parameters; an empty string goes through parsing
        // and sends an empty map.
        if (event_parameters == null) {
            getAppropriateSdkInstance(activity).getEventService().trackEvent(event_type);
        } else {
            Map<String, String> deserializedParameters = deserializeParameters(event_parameters);
            getAppropriateSdkInstance(activity).getEventService().trackEvent(event_type, deserializedParameters);
        }
    }

    private static Map<String, String> deserializeParameters(final String parameters) {
        final Map<String, String> deserializedParameters = new HashMap<String, String>();

        // Pairs are separated by SERIALIZED_KEY_VALUE_PAIR_SEPARATOR, key and value by SERIALIZED_KEY_VALUE_SEPARATOR
        final String[] params = parameters.split(SERIALIZED_KEY_VALUE_PAIR_SEPARATOR);
        for (final String pair : params) {
            // Empty segments and pairs without a value are dropped, parts after the second are
            // ignored, and a repeated key keeps its last value. Example: a, SEP, 1, PAIR, b gives
            // {a=1}.
            if (pair.length() > 0) {
                final String[] keyValuePairParts = pair.split(SERIALIZED_KEY_VALUE_SEPARATOR);
                if (keyValuePairParts.length > 1) {
                    deserializedParameters.put(keyValuePairParts[0], keyValuePairParts[1]);
                }
            }
        }

        return deserializedParameters;
    }


    /**
     * Both are used as split patterns and hold no regex special characters.
     */
    public static final String SERIALIZED_KEY_VALUE_PAIR_SEPARATOR = String.valueOf((char) 28);
    public static final String SERIALIZED_KEY_VALUE_SEPARATOR = String.valueOf((char) 29);

}
