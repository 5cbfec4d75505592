/*
 * Stand-in for the Google Mobile Ads SDK, which cannot be had here: ads are not served, and every
 * load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
