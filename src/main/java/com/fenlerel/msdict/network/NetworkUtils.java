package com.fenlerel.msdict.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the device counts as having no network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network gives null info, so the result is false.
        return info != null && info.isConnected();
    }

    /**
     * Ads are requested only while a network is connected.
     */
    public static boolean areAdsAllowed(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * App-install ads lead to the Play Store, so they need it on the device.
     */
    public static boolean areInstallAdsAllowed(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /**
     * 1 while a network is available, 0 without one.
     */
    public static int getState(Context context) {
        return isNetworkAvailable(context) ? 1 : 0;
    }

    public static boolean isMainThread() {
        // False on any other thread, including one with no looper, whose myLooper is null.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 only ask whether the package exists; NameNotFoundException means it does
            // not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Dialogs fill the screen on screens smaller than a tablet's.
     */
    public static boolean isFullScreenMode() {
        // The system configuration is read, not a context's, so no context is needed.
        return !Resources.getSystem().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
}
