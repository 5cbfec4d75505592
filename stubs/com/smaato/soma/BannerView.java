/*
 * Stand-in for the Smaato SDK, which cannot be had here: no ad is ever received, so the app falls
 * back to its next ad network or its own banner.
 */
package com.smaato.soma;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** A banner view that shows nothing and receives no ad. */
public final class BannerView extends FrameLayout {
    private final AdSettings adSettings = new AdSettings();
    private final List<AdListenerInterface> listeners = new ArrayList<>();

    public BannerView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAutoReloadEnabled(boolean enabled) {
    }

    public void setAutoReloadFrequency(int seconds) {
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    public void addAdListener(AdListenerInterface listener) {
        listeners.add(listener);
    }

    public boolean removeAdListener(AdListenerInterface listener) {
        return listeners.remove(listener);
    }

    public void asyncLoadNewBanner() {
    }

    public void destroy() {
    }
}
