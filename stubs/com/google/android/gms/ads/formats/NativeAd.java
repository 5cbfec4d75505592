/*
 * Stand-in for the Google Mobile Ads SDK, which cannot be had here: ads are not served, and every
 * load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
