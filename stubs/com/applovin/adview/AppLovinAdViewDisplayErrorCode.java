// Stand-in for the AppLovin ad SDK, an ad service not rebuilt here.
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
    UNSPECIFIED
}
