package com.fenlerel.common;

import android.content.Context;

import com.fenlerel.msdict.viewer.R;

/**
 * What this build sells: "one-time", "subscription" or "subscription-triple".
 */
public class DeviceInfo {

    /**
     * The offered apps run from Android 5.0 on.
     */
    public static boolean isSupported(Context context) {
        // LOLLIPOP is API level 21, the first level of Android 5.0.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The value comes from a string resource, so it is fixed per build and does not vary by
     * device.
     */
    public static String getSubscriptionType(Context context) {
        return context.getString(R.string.product_subscription_type);
    }
}
