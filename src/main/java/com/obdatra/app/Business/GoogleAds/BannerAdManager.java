package com.obdatra.app.Business.GoogleAds;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Loads a banner into the screen's AdView; the free and category builds call it.
 */
public class BannerAdManager {
    public static void showBannerAd(Context context, String adAppId, AdView adView) {
        MobileAds.initialize(context, adAppId);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
