package com.fenlerel.msdict.common;

import android.content.Context;

import com.fenlerel.msdict.util.AdAvailability;

/**
 * Whether the user can be offered to remove the ads.
 */
public class AdUtils {

    public static boolean isNoAdsAvailable(Context context) {
        return AdAvailability.areAdsEnabled(context);
    }
}
