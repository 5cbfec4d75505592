/*
 * Stand-in for the Google Mobile Ads SDK, which cannot be had here: ads are not served, and every
 * load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setImmersiveMode(boolean immersive) {
    }

    /**
     * The SDK throws without an ad unit id; this never checks.
     */
    public void loadAd(AdRequest request) {
        NoFill.answer(listener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
