package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.billing.BillingManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;

/**
 * The application: installs the crash filter and holds the app-wide state. Purchases are kept as
 * flags in the preferences; nothing is bought until a purchase sets them.
 */
public class MSDictApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        FirebaseApp.initializeApp(this);
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*
     * Purchases
     */

    public static boolean isSubscribed(Context context) {
        return preferences(context).getBoolean("subscribed", false);
    }

    public static void setSubscribed(boolean subscribed, Context context) {
        preferences(context).edit().putBoolean("subscribed", subscribed).apply();
    }

    public static boolean isPurchased(Context context) {
        return preferences(context).getBoolean("purchased", false);
    }

    public static void setPurchased(boolean purchased, Context context) {
        preferences(context).edit().putBoolean("purchased", purchased).apply();
    }

    public static boolean isRegistered(Context context) {
        return preferences(context).getBoolean("registered", false);
    }

    /**
     * Takes the registration from the store again.
     */
    public static void refreshState(Context context) {
        preferences(context).edit().putBoolean("registered", BillingManager.isRegistered(context)).apply();
    }

    public static boolean isPremium(Context context) {
        return isSubscribed(context) || isPurchased(context);
    }

    /**
     * The paid build of the app, as opposed to the free one with ads.
     */
    public static boolean isFullVersion(Context context) {
        return context.getResources().getBoolean(R.bool.product_full_version);
    }

    /**
     * Locked dictionaries open for premium users.
     */
    public static boolean isUnlocked(Context context) {
        return isPremium(context);
    }

    public static boolean isAdFree(Context context) {
        return isPremium(context) || isFullVersion(context);
    }

    public static boolean allowsPremiumAds(Context context) {
        return context.getResources().getBoolean(R.bool.product_premium_ads);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        return preferences(context).getBoolean("analytics", true);
    }

    /*
     * Dictionaries
     */

    public static boolean usesDefaultDictionary(Context context) {
        return context.getResources().getBoolean(R.bool.product_default_dictionary);
    }

    public static boolean isDefaultDictionaryRequired(Context context) {
        return context.getResources().getBoolean(R.bool.product_default_dictionary);
    }

    /**
     * The removable SD card, or null when there is none.
     */
    public static String getExternalSdCardPath() {
        String paths = System.getenv("SECONDARY_STORAGE");
        if (paths != null) {
            for (String path : paths.split(":")) {
                if (new File(path).canWrite()) {
                    return path;
                }
            }
        }
        return null;
    }
}
