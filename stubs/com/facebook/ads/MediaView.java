/*
 * Stand-in for the Facebook Audience Network SDK, which cannot be had here: ads are not served, and
 * every load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
    }
}
