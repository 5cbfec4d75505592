/*
 * Stand-in for the Google Mobile Ads SDK, which cannot be had here: ads are not served, and every
 * load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
