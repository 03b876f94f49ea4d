// Stand-in for the AppLovin ad SDK, an ad service not rebuilt here.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * Shows a rendered ad as a solid orange placeholder of the ad's size. A click on a rendered ad
 * calls adClicked, then adLeftApplication.
 */
public class AppLovinAdView extends View {
    private final int widthPixels;
    private final int heightPixels;
    private AppLovinAd ad;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdViewEventListener eventListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        widthPixels = (int) (size.width * density);
        heightPixels = (int) (size.height * density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ad != null) {
                    if (clickListener != null) clickListener.adClicked(ad);
                    if (eventListener != null) eventListener.adLeftApplication(ad, AppLovinAdView.this);
                }
            }
        });
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
        eventListener = listener;
    }

    public void renderAd(AppLovinAd ad) {
        this.ad = ad;
        setBackgroundColor(Color.rgb(0xF5, 0x7C, 0x00));
        if (displayListener != null) displayListener.adDisplayed(ad);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(widthPixels, widthMeasureSpec), resolveSize(heightPixels, heightMeasureSpec));
    }
}
