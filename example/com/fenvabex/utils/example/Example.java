/*
 * Runs ExampleActivity under Robolectric and prints what each step left behind: the cross promo's
 * readiness and visibility, the purchase alert, the delivered SKUs and the WJUtils and AppLovinSdk
 * log lines. The main looper is idled after each step, so work posted to it has run before its
 * result is read.
 */
package com.fenvabex.utils.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.android.iab.IabHelper;
import com.android.iab.SkuDetails;
import com.fenvabex.utils.AppLovinEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts ExampleActivity under Robolectric and prints what it got back: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // The SKU has to be in IabHelper's static catalogue before the activity is built, because
        // onCreate registers billing.
        IabHelper.addSkuDetails(new SkuDetails("com.fenvabex.coins", "Coins", "A bag of coins", "$0.99", 990000, "USD"));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cross promo adds its overlay as the content view's last child, so the overlay is
        // taken only after the first idle has let it be built.
        View overlay = content.getChildAt(content.getChildCount() - 1);
        System.out.println("Cross promo ready: " + activity.crossPromo.isReady());

        // As AppLovinCrossPromoTest checks, the ad is centred at half the screen width and a
        // quarter of the height from the bottom: on a 1080 by 1920 display, the left margin is 540
        // - 150 = 390 and the top margin is 1440 - 125 = 1315.
        activity.crossPromo.showCrossPromo(0.5f, 0.25f, 300, 250, 0);
        shadowOf(getMainLooper()).idle();
        System.out.println("Cross promo shown: " + (overlay.getVisibility() == View.VISIBLE));
        activity.crossPromo.hideCrossPromo();
        shadowOf(getMainLooper()).idle();
        System.out.println("Cross promo hidden: " + (overlay.getVisibility() == View.INVISIBLE));

        // Character 29 joins a key to its value, so this event carries level=1.
        AppLovinEvent.TrackEvent(activity, "level_start", "level" + (char) 29 + "1");

        activity.iab.purchaseItem("com.fenvabex.coins");
        // The store screen is answered with RESULT_OK, but nothing here calls
        // IabHelper.setPaid(true), so the flow ends unpaid and delivered stays empty, as
        // LBGoogleIabUtilsTest expects.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Purchase alert: " + shadowOf(alert).getTitle() + " - " + shadowOf(alert).getMessage());
        System.out.println("Delivered to the game: " + activity.delivered);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("WJUtils") || item.tag.equals("AppLovinSdk")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
