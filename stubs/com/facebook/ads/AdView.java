/*
 * Stand-in for the Facebook Audience Network SDK, which cannot be had here: ads are not served, and
 * every load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner view that shows nothing. */
public final class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Sends no request, unlike the SDK.
     */
    public void loadAd() {
        NoFill.answer(listener, this);
    }

    public void destroy() {
    }
}
