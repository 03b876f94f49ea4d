// Stand-in for the AppLovin ad SDK, an ad service not rebuilt here.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
