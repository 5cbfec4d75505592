package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

/**
 * When to ask the user to rate the app: while connected, until the store page was opened once.
 */
public class PreferenceUtils {

    /**
     * Any non-zero network state counts as connected; a missing "rated" flag means not yet rated.
     */
    public static boolean isRateDue(SharedPreferences preferences, int networkState) {
        return networkState != 0 && !preferences.getBoolean("rated", false);
    }
}
