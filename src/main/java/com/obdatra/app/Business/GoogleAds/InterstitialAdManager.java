/*
 * Holds one shared instance that loads, shows and reloads a single interstitial ad and restores
 * media playback once it is closed. initInterstitialAd must be called first: it stores the
 * context, builds a new ad object, starts a load and installs a listener. That listener calls
 * initInterstitialAd again after the ad is closed or fails to load, so another ad starts loading
 * right away. showInterstitialAd records in isPlaying whether the playback service was playing,
 * and handleAdClosed reads and clears that flag.
 */
package com.obdatra.app.Business.GoogleAds;

import android.content.Context;

import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.calbetra.logger.Business.Logger;

/**
 * InterstitialAdManager class provides interface to initialise
 * and display google interstitial ad.
 */
public class InterstitialAdManager {

    // Make this class a singleton class
    private static InterstitialAdManager manager = null;

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private InterstitialAdManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InterstitialAdManager getInstance() {
        if (manager == null) {
            manager = new InterstitialAdManager();
        }
        return manager;
    }

    /**
     * Null until initInterstitialAd first runs, and replaced by a new object on each later call.
     */
    private InterstitialAd interstitialAd;

    /**
     * Kept so the listener callbacks can reload with the same context.
     */
    private Context context;

    /**
     * Written only by showInterstitialAd and reset by handleAdClosed.
     */
    private boolean isPlaying = false;

    /**
     * Initialise google Interstitial Ad.
     *
     * @param mContext Relative context.
     */
    public void initInterstitialAd(Context mContext) {
        context = mContext;

        // Runs on every reload too, since the listener calls back into this method.
        MobileAds.initialize(context, context.getString(R.string.google_ad_application_id));

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.google_ad_interstitial_ad_unit_id));

        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest;
            adRequest = new AdRequest.Builder()
                    .addTestDevice("30063A3F7EFE7B915406F5CBFD9216D1")
                    .addTestDevice("215C37909B8443A9A05D75D256959969")
                    .addTestDevice("16ACFF2C82002727516C924FC9CA5319")
                    .addTestDevice("8A31D83E77EF6E78E00CACADE4EACF3B")
                    .addTestDevice("9BAA6AC7D4A10076C7C76B58C52BAFE3")
                    .build();

            // start loading ad
            interstitialAd.loadAd(adRequest);
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                // Runs before the reload so the restore uses the flag recorded when this ad was
                // shown.
                handleAdClosed();

                // load new interstitial ad
                initInterstitialAd(context);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                // The error code is logged, and then a new load is started at once.
                Logger.getInstance().write(Logger.LogLevel.Error, "InterstitialAdManager", "onAdFailedToLoad", "Ad failed to load - " + error, null);

                // Retry loading new ad
                initInterstitialAd(context);
            }
        });
    }

    /**
     * Shows the ad only if it is loaded; otherwise it logs an error and leaves isPlaying
     * unchanged.
     */
    public void showInterstitialAd() {
        // check if ad is loaded
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // show ad
            interstitialAd.show();

            // remember playback state to restore it once the ad is closed
            if (MediaPlaybackServiceManager.getInstance().getService() != null
                    && MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {
                isPlaying = true;
            } else {
                isPlaying = false;
            }
        } else {
            Logger.getInstance().write(Logger.LogLevel.Error, "InterstitialAdManager", "showInterstitialAd", "Ad failed to load", null);
        }
    }

    /**
     * Example: the service was playing when the ad was shown, so isPlaying is true; if the service
     * is now stopped, setupAudioManager is called. The flag is then cleared, so a close without a
     * preceding show does nothing.
     */
    public void handleAdClosed() {
        if (isPlaying
                && MediaPlaybackServiceManager.getInstance().getService() != null
                && !MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {
            MediaPlaybackServiceManager.getInstance().getService().setupAudioManager();
        }
        isPlaying = false;
    }

    /**
     * Check if interstitial ad is loaded.
     *
     * @return true if loaded else false.
     */
    public boolean isAdLoaded() {
        // False before initInterstitialAd has run, because the ad object is still null.
        return interstitialAd != null && interstitialAd.isLoaded();
    }
}
