/*
 * Stand-in for the Facebook Audience Network SDK, which cannot be had here: ads are not served, and
 * every load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
