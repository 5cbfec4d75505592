package com.fenlerel.msdict.util;

import android.content.res.Resources;

/**
 * Converts between density-independent pixels and pixels of the device's display.
 */
public class DisplayUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
