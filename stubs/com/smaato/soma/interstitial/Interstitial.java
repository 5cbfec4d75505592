/*
 * Stand-in for the Smaato SDK, which cannot be had here: no ad is ever received, so the app falls
 * back to its next ad network or its own banner.
 */
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

public final class Interstitial {
    private final AdSettings adSettings = new AdSettings();
    private InterstitialAdListener listener;

    public Interstitial(Context context) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    public void asyncLoadNewBanner() {
        final InterstitialAdListener current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    current.onFailedToLoadAd();
                }
            });
        }
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public void show() {
    }

    public void destroy() {
    }
}
