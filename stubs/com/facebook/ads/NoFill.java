/*
 * Stand-in for the Facebook Audience Network SDK, which cannot be had here: ads are not served, and
 * every load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** Answers a load with "no fill" on the main thread. */
final class NoFill {
    private NoFill() {
    }

    static void answer(final AdListener listener, final Ad ad) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, AdError.NO_FILL);
            }
        });
    }
}
