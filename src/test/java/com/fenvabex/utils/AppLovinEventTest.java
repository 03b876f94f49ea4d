/*
 * Tests AppLovinEvent on a fresh activity each time, reading what it sent from the last
 * AppLovinSdk log line. Character 28 separates parameter pairs and character 29 separates a key
 * from its value.
 */
package com.fenvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class AppLovinEventTest {
    private static final String PAIR = String.valueOf((char) 28);
    private static final String KEY_VALUE = String.valueOf((char) 29);

    private static String lastEvent() {
        return ShadowLog.getLogsForTag("AppLovinSdk").get(ShadowLog.getLogsForTag("AppLovinSdk").size() - 1).msg;
    }

    private static Activity gameActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WJUtils.getInstance().init(activity, null);
        new LBMaxUtils(activity);
        return activity;
    }

    @Test
    public void trackEventSendsTheParsedParameters() {
        // The string splits into "a=1", "", "b", "a=2" and "c=3": the empty piece and the bare key
        // "b" are dropped, and the later a replaces the earlier one, which leaves {a=2, c=3}.
        AppLovinEvent.TrackEvent(gameActivity(), "level_end",
                "a" + KEY_VALUE + "1" + PAIR + PAIR + "b" + PAIR + "a" + KEY_VALUE + "2" + PAIR + "c" + KEY_VALUE + "3");
        assertEquals("trackEvent level_end {a=2, c=3}", lastEvent());
    }

    @Test
    public void nullParametersSendNoMapAndEmptyOnesAnEmptyMap() {
        Activity activity = gameActivity();
        // Null parameters send the event with no map at all, while an empty string sends an empty
        // map.
        AppLovinEvent.TrackEvent(activity, "start", null);
        assertEquals("trackEvent start", lastEvent());
        AppLovinEvent.TrackEvent(activity, "end", "");
        assertEquals("trackEvent end {}", lastEvent());
    }

    @Test
    public void firstGetInstanceNeedsAnActivity() throws Exception {
        // The instance is kept in a static, which other tests in this process may have set.
        Field instance = AppLovinEvent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static makes getInstance(null) the first call, which the test expects to
        // throw.
        instance.set(null, null);
        assertThrows(IllegalArgumentException.class, () -> AppLovinEvent.getInstance(null));
    }
}
