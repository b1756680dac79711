package com.telvonor.story.saver.status.downloader;

import android.content.Context;

/**
 * The switch that lets MoPubAdsHandlerBannerNdInterstitial request banners and interstitials.
 * Nothing in the app turns ads off, so every screen's request goes ahead.
 */
public class AddCheck {

    public static boolean adEnabled = true;

    public AddCheck(Context context) {
    }

    public boolean bannerAdRequired(String sActivity) {
        return adEnabled;
    }

    public boolean interstitialAdRequired(String sActivity) {
        return adEnabled;
    }
}
