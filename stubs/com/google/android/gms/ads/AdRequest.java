/*
 * Stand-in for the Google Mobile Ads SDK, which cannot be had here: ads are not served, and every
 * load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
