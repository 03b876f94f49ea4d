package com.fenvabex.utils;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

/**
 * Created by the game's activity after WJUtils.init. Hands the AppLovin SDK to AppLovinCrossPromo,
 * and the game's callback interface and the advertising id to LBGoogleIabUtils.
 */
public class LBMaxUtils {

    private String gaid = null;

    public LBMaxUtils(Activity activity) {
        // This is static and shared, so a cross promo made while it is null builds no overlay.
        AppLovinCrossPromo.sdk = AppLovinSdk.getInstance(activity);
    }

    public WJUtilsInterface getInterface() {
        return WJUtils.getInstance().getInterface();
    }

    /**
     * The Google advertising id, fetched once and kept. "" when it can't be had.
     */
    public String getGAID(Activity activity) {
        // The result is cached after the first call, "" included, so a failed lookup is never
        // retried.
        if (gaid == null) {
            try {
                gaid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
            } catch (Exception e) {
                e.printStackTrace();
                gaid = "";
            }
        }
        return gaid;
    }
}
