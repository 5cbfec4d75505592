package com.fenlerel.common;

import android.content.Context;

import com.fenlerel.msdict.viewer.R;

/**
 * What this build sells: "one-time", "subscription" or "subscription-triple".
 */
public class DeviceInfo {

    public static String getSubscriptionType(Context context) {
        return context.getString(R.string.product_subscription_type);
    }
}
