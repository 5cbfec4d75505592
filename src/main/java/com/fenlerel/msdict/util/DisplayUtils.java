package com.fenlerel.msdict.util;

import android.content.Context;
import android.content.res.Resources;

import com.fenlerel.msdict.viewer.R;

/**
 * Converts between density-independent pixels and pixels of the device's display.
 */
public class DisplayUtils {

    public static float dpToPx(float dp) {
        // The system density, not a context's; at density 2, 16 dp is 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static boolean isTablet(Context context) {
        // A resource flag, so it follows the configuration that the resources pick.
        return context.getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * One pane at a time: each screen replaces the one before.
     */
    public static boolean isPhoneLayout(Context context) {
        return !isTablet(context);
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
