// Stand-in for the AppLovin ad SDK, an ad service not rebuilt here.
package com.applovin.sdk;

/** An ad's size in dp. */
public class AppLovinAdSize {
    public static final AppLovinAdSize MREC = new AppLovinAdSize(300, 250);

    public final int width;
    public final int height;

    private AppLovinAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
