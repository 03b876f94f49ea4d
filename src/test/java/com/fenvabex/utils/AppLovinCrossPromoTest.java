/*
 * Tests AppLovinCrossPromo under Robolectric through two things it leaves behind: the overlay it
 * adds to the content view, and the WJLog and WJUtils log lines. setUp makes an LBMaxUtils before
 * each test, which sets the static SDK that a promo needs. The promo does its work on the main
 * looper, so each test idles the looper before it reads the overlay or the logs. Loads and
 * displays are counted, and each load is logged with both counts.
 */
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class AppLovinCrossPromoTest {
    /**
     * Logged when loadAd declines because the ad it fetched has not yet been displayed; it must
     * match the log text exactly.
     */
    private static final String SKIPPED = "Loaded Cross Promo hasn't been Displayed. SKip this Loading.";

    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WJUtils.getInstance().init(activity, null);
        // AppLovinCrossPromo.sdk is static, so this restores it after
        // createWithoutSdkMakesAndRequestsNothing clears it.
        new LBMaxUtils(activity);
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Idling lets the first ad load and render, which makes the promo report ready.
     */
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

    /**
     * The first load after creation logs (1, 0): the first load, and no ad displayed yet.
     */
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
        // The overlay spans the width and starts invisible, holding one child, which is the ad
        // view.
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

    @Test
    public void showPlacesViewFromRealMetrics() {
        AppLovinCrossPromo promo = createReady();
        // x is measured from the left and y from the bottom, and the ad is centred on that point:
        // on a 1080 by 1920 display, the left margin is 1080 * 0.5 - 150 = 390 and the top margin
        // is 1920 * 0.75 - 125 = 1315. The ad is also rotated 45 degrees.
        promo.showCrossPromo(0.5f, 0.25f, 300, 250, 45);
        shadowOf(getMainLooper()).idle();

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full display size, system bars included, not the content view's
        // size.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        View adView = overlay().getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals((int) (metrics.widthPixels * 0.5f - 150), params.leftMargin);
        assertEquals((int) (metrics.heightPixels * 0.75f - 125), params.topMargin);
        assertEquals(300, params.width);
        assertEquals(250, params.height);
        assertEquals(45f, adView.getRotation(), 0f);
    }

    @Test
    public void hideLoadsNextAdOnlyOnceTheFetchedOneWasShown() {
        AppLovinCrossPromo promo = createReady();
        // Hiding before any show gives the skip line instead of a second load.
        promo.hideCrossPromo();
        shadowOf(getMainLooper()).idle();
        assertTrue(logs("WJLog").contains(SKIPPED));

        promo.showCrossPromo(0.5f, 0.5f, 300, 250, 0);
        promo.hideCrossPromo();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        // Once the first ad has been shown, the hide loads a second ad, counting load 2 after
        // display 1.
        assertTrue(logs("WJLog").contains(loadLine(2, 1)));
    }

    @Test
    public void failedLoadRollsBackAndRetriesAfterTenSeconds() {
        AppLovinCrossPromo promo = createReady();
        // The failed load rolls the load count back, so the retry logs (1, 0) a second time. At
        // 9999 ms only one such line exists, and the retry comes at exactly 10000 ms.
        promo.failedToReceiveAd(204);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(1, Collections.frequency(logs("WJLog"), loadLine(1, 0)));

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, Collections.frequency(logs("WJLog"), loadLine(1, 0)));
    }

    @Test
    public void clickTellsTheGameAndLoadsNextAd() {
        AppLovinCrossPromo promo = createReady();
        promo.showCrossPromo(0.5f, 0.5f, 300, 250, 0);
        shadowOf(getMainLooper()).idle();

        // A click sends call_cpp_back(0, 4, 122) to the game and also loads the next ad.
        overlay().getChildAt(0).performClick();
        assertTrue(logs("WJUtils").contains("call_cpp_back(0, 4, 122)"));
        assertTrue(logs("WJLog").contains(loadLine(2, 1)));
    }

    @Test
    public void adDisplayedAfterHideStaysHiddenAndUncounted() {
        AppLovinCrossPromo promo = createReady();
        promo.showCrossPromo(0.5f, 0.5f, 300, 250, 0);
        promo.hideCrossPromo();
        // The hide loads the second ad, whose render and display follow the hide.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, overlay().getVisibility());

        // The skip line shows that the second ad, displayed while the promo was hidden, was never
        // counted as shown.
        promo.loadAd();
        assertEquals(SKIPPED, logs("WJLog").get(logs("WJLog").size() - 1));
    }
}
