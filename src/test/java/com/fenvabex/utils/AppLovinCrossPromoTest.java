package com.fenvabex.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class AppLovinCrossPromoTest {
    private static final String SKIPPED = "Loaded Cross Promo hasn't been Displayed. SKip this Loading.";

    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WJUtils.getInstance().init(activity, null);
        new LBMaxUtils(activity);
        content = activity.findViewById(android.R.id.content);
    }

    private AppLovinCrossPromo createReady() {
        AppLovinCrossPromo promo = new AppLovinCrossPromo();
        shadowOf(getMainLooper()).idle();
        return promo;
    }

    private ViewGroup overlay() {
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String loadLine(int loadIndex, int displayIndex) {
        return "Cross Promo Load Ad. Load Index : " + loadIndex + ", Display Index : " + displayIndex;
    }

    @Test
    public void createBuildsHiddenOverlayAndRendersAd() {
        int children = content.getChildCount();
        AppLovinCrossPromo promo = new AppLovinCrossPromo();
        assertFalse(promo.isReady());
        shadowOf(getMainLooper()).idle();

        assertTrue(promo.isReady());
        assertEquals(children + 1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().width);
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        assertEquals(1, overlay().getChildCount());
        assertTrue(logs("WJLog").contains(loadLine(1, 0)));
    }

    @Test
    public void createWithoutSdkMakesAndRequestsNothing() {
        AppLovinCrossPromo.sdk = null;
        int children = content.getChildCount();
        AppLovinCrossPromo promo = createReady();

        assertFalse(promo.isReady());
        assertEquals(children, content.getChildCount());
        assertTrue(logs("WJLog").isEmpty());
    }
}
