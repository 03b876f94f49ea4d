/*
 * Shows an AppLovin MREC ad in a transparent full-screen overlay placed on the current activity,
 * positioned and rotated by the caller. The constructor queues the view build on the main thread
 * and starts the first load, and every later step also runs only while the static sdk is set. Two
 * counters, adLoadIndex and adDisplayIndex, stop a new load while a fetched ad has not yet been
 * shown. showCrossPromo and hideCrossPromo toggle the overlay, and hiding or leaving the app asks
 * for the next ad. The SDK callbacks render received ads, retry failed loads after a delay and
 * notify native code when the user leaves the app.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import wj.utils.WJLog;
import wj.utils.WJUtils;

public class AppLovinCrossPromo implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener,AppLovinAdViewEventListener
{
    public final static String SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";
    private final static String ZONE_ID = "YOUR_APPLOVIN_ZONE_ID";
    /**
     * Bound to the main looper so all view creation, visibility and layout changes run on the UI
     * thread, whichever thread calls in.
     */
    private final static Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Must be assigned before construction: the view is only built if sdk is non-null when the
     * posted runnable runs, and every public method does nothing while it is null.
     */
    public static AppLovinSdk sdk = null;

    private RelativeLayout crossPromoContainer;
    private AppLovinAdView crossPromoView;
    private boolean adLoaded = false;
    private boolean adVisible = false;
    /**
     * A fetched ad is waiting to be shown while adDisplayIndex is below adLoadIndex; loadAd
     * refuses to fetch in that state.
     */
    private int adLoadIndex = 0;
    private int adDisplayIndex =0;

    private final Activity targetActivity = WJUtils.getInstance().getActivity();

    /**
     * The view build is posted, but loadAd runs at once on the caller's thread. adReceived also
     * posts to the same handler, so the render is queued after the build.
     */
    public AppLovinCrossPromo() {
        UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (crossPromoView == null)
                {
                    if (sdk != null) {
                        WJLog.LOGD("Cross Promo Create Instance.");

                        crossPromoView = new AppLovinAdView(sdk, AppLovinAdSize.MREC, targetActivity);
                        crossPromoView.setAdDisplayListener(AppLovinCrossPromo.this);
                        crossPromoView.setAdClickListener(AppLovinCrossPromo.this);
                        crossPromoView.setAdViewEventListener(AppLovinCrossPromo.this);
                        crossPromoView.setBackgroundColor(Color.TRANSPARENT);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                        crossPromoContainer = new RelativeLayout(targetActivity);
                        crossPromoContainer.addView(crossPromoView, layoutParams);
                        crossPromoContainer.setBackgroundColor(Color.TRANSPARENT);

                        ViewGroup.LayoutParams containerLayoutparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // addContentView layers the container above the activity's existing
                        // content, and MATCH_PARENT lets margins place the ad anywhere on screen.
                        targetActivity.addContentView(crossPromoContainer, containerLayoutparams);

                        // Starts hidden so a rendered ad stays invisible until showCrossPromo.
                        crossPromoContainer.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        loadAd();
    }

    public void loadAd(){
        if (sdk != null) {
            // Example: after the first load, load index 1 and display index 0 means skip. Once
            // showCrossPromo raises the display index to 1, the next call fetches and makes it 2.
            if(adDisplayIndex < adLoadIndex)
            {
                WJLog.LOGD("Loaded Cross Promo hasn't been Displayed. SKip this Loading.");
                return;
            }

            adLoadIndex++;
            WJLog.LOGD("Cross Promo Load Ad. Load Index : " + adLoadIndex + ", Display Index : " + adDisplayIndex);
            sdk.getAdService().loadNextAdForZoneId(ZONE_ID, this);
        }
    }

    /**
     * adLoaded is set on the first received ad and never cleared here, so this stays true after
     * that.
     */
    public boolean isReady(){
        return adLoaded;
    }

    public void showCrossPromo(final float x, final float y, final float width, final float height, final float rotation){
        if (sdk != null) {
            // Counting the pending load as displayed here is what unblocks the next loadAd.
            if(adDisplayIndex < adLoadIndex)
            {
                adDisplayIndex = adLoadIndex;
            }

            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (crossPromoView != null) {
                        adVisible = true;
                        crossPromoContainer.setVisibility(View.VISIBLE);
                        updateAdPosition(x, y, width, height, rotation);
                    }
                }
            });
        }
    }

    public void hideCrossPromo() {
        if (sdk != null) {
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (crossPromoView != null) {
                        adVisible = false;
                        crossPromoContainer.setVisibility(View.INVISIBLE);

                        // Hiding requests the next ad, which goes ahead because showing already
                        // matched the counters.
                        loadAd();
                    }
                }
            });
        }
    }

    @Override
    public void adReceived(final AppLovinAd ad) {
        WJLog.LOGD("Cross Promo Ads Loaded.");
        UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                adLoaded = true;
                // adLoaded is set on the UI thread, so a caller on another thread may see the flag
                // change slightly after this callback.
                crossPromoView.renderAd(ad);
            }
        });
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        WJLog.LOGD("Cross Promo Ads Load Failed. Error Code : " + errorCode);

        // Undoes the increment from loadAd so the retry passes the skip check. Example: load 1,
        // display 0 fails, load drops back to 0, and the delayed loadAd fetches again.
        adLoadIndex--;
        //Reload after 10 second
        UI_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 10000);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        WJLog.LOGD("AppLovin Cross Promo Displayed.");

        UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // A render can arrive while the caller has hidden the promo, so the container is
                // forced invisible again.
                if(!adVisible)
                {
                    crossPromoContainer.setVisibility(View.INVISIBLE);
                }

                if (adVisible) {
                    // The ad counts as displayed only if it rendered while the overlay was meant
                    // to be visible.
                    if(adDisplayIndex < adLoadIndex)
                    {
                        adDisplayIndex=adLoadIndex;
                    }
                }
            }
        });
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        WJLog.LOGD("AppLovin Cross Promo Ad Hidden.");
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {}

    @Override
    public void adOpenedFullscreen(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView)
    {
        WJLog.LOGD("AppLovin Cross Promo Opened.");
    }

    @Override
    public void adClosedFullscreen(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView)
    {}

    @Override
    public void adLeftApplication(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView)
    {
        WJLog.LOGD("AppLovin Cross Promo Clicked. Will Leave Application. Loading Next Ad.");
        // Passes fixed arguments to native code through WJUtils before requesting the next ad.
        WJUtils.call_cpp_back(0, "4", 122);
        loadAd();
    }

    @Override
    public void adFailedToDisplay(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView, AppLovinAdViewDisplayErrorCode appLovinAdViewDisplayErrorCode)
    {
        WJLog.LOGD("AppLovin Cross Promo Failed To Load.");
    }


    /**
     * x and y are fractions of the screen for the ad's center, with y measured from the bottom;
     * width and height are pixels and become the view's layout size.
     */
    private void updateAdPosition(float x, float y, float width, float height, float rotation) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics needs API 17 and includes system bar areas; older devices fall back to
        // getMetrics.
        if (Build.VERSION.SDK_INT > 16) {
            targetActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            targetActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        // Convert the normalized center position (y measured from the bottom) to top-left pixel margins
        int left_margin = (int) ((displayMetrics.widthPixels * x) - (width / 2));
        // Example: widthPixels 1080, x 0.5 and width 300 give 540-150 = 390. heightPixels 1920, y
        // 0.25 and height 250 give 1440-125 = 1315 for the top margin.
        int top_margin = (int) ((displayMetrics.heightPixels * (1 - y)) - (height / 2));

        // These are the RelativeLayout params given when the view was added, so the cast holds and
        // the margins act relative to the full-screen container.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) crossPromoView.getLayoutParams();
        layoutParams.setMargins(left_margin, top_margin, 0, 0);

        layoutParams.width = (int)width;
        layoutParams.height = (int)height;

        // Rotation is applied around the view's pivot after sizing, so the margins place the
        // unrotated box.
        crossPromoView.setRotation(rotation);

        // Without requestLayout the changed margins and size on the existing params would not be
        // applied.
        crossPromoContainer.requestLayout();
    }
}
