/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks an ad would make, all empty.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
