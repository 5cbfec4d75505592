package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.common.DeviceInfo;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettingsStore;
import com.fenlerel.msdict.viewer.text.TextFormatter;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;

/**
 * The application: installs the crash filter and holds the app-wide state. Purchases are kept as
 * flags in the preferences; nothing is bought until a purchase sets them.
 */
public class MSDictApp extends Application {
    /**
     * A constant: with false, canShowRate is always true.
     */
    public static final boolean DEBUG = false;

    /**
     * Opens an article, "dictionaryKey?request", for a screen.
     */
    public interface ArticleOpener {
        void openArticle(Fragment from, String url);
    }

    /**
     * Opens an address from a list, "dictionaryKey?request": a node of the contents or an article.
     */
    public interface UrlOpener {
        void openUrl(Fragment from, String url);
    }

    /**
     * The number of started minus stopped activities. It is touched only by the lifecycle
     * callbacks on the main thread.
     */
    private static int visibleActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first, so that a crash in the rest of onCreate reaches it too.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        FirebaseApp.initializeApp(this);
        // Until a fetch succeeds, remote config reads return these defaults.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
        visibleActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // When one activity opens another, the new one starts before the old one stops, so
                // the count does not drop to 0 in between.
                visibleActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                visibleActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Every process start brings the clipboard service back in line with the stored settings.
        refreshTapToTranslate(this);
        Notificator.scheduleNotifications(this);
    }

    /**
     * One of the app's screens is on view.
     */
    public static boolean isAppVisible() {
        return visibleActivities > 0;
    }

    /*
     * Tap to translate: the clipboard watcher runs while it is on and this app handles the clips.
     */

    public static void enableTapToTranslate(Context context) {
        context.startService(new Intent(context, TTTService.class));
    }

    public static void disableTapToTranslate(Context context) {
        // Stopping a service that is not running has no effect.
        context.stopService(new Intent(context, TTTService.class));
    }

    public static void refreshTapToTranslate(Context context) {
        TTTSettingsStore.init(context);
        TTTSettingsStore settings = TTTSettingsStore.getInstance();
        // The watcher runs only when tap to translate is on and the chosen dictionary package is
        // this one; otherwise it is stopped.
        if (settings.isEnabled() && context.getPackageName().equals(settings.getDictPackage())) {
            enableTapToTranslate(context);
        } else {
            disableTapToTranslate(context);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*
     * Purchases
     */

    public static boolean isSubscribed(Context context) {
        // All purchase flags default to false, so a fresh install counts as not bought.
        return preferences(context).getBoolean("subscribed", false);
    }

    public static void setSubscribed(boolean subscribed, Context context) {
        // apply writes in the background, but later reads already see the new value.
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
        // Copies the store's answer into the preferences; isRegistered reads only this copy.
        preferences(context).edit().putBoolean("registered", BillingManager.isRegistered(context)).apply();
    }

    /**
     * New remote settings may change what the store reports: the state is taken again.
     */
    public static void onRemoteConfigFetched(Context context) {
        refreshState(context);
    }

    public static boolean isPremium(Context context) {
        // A subscription or a one-time purchase makes the user premium; registration does not
        // count.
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
        // No ads for premium users, and none in the full-version build whatever was bought.
        return isPremium(context) || isFullVersion(context);
    }

    /**
     * Debug builds never ask for a rating.
     */
    public static boolean canShowRate() {
        return !DEBUG;
    }

    /**
     * The editions the product is sold in: premium, subscription or a one-time in-app purchase.
     */
    public static boolean isPremiumEdition(Context context) {
        // The edition is compared ignoring case; a null edition gives false.
        return "Premium".equalsIgnoreCase(DictionaryManager.getInstance(context).getEdition());
    }

    public static boolean isSubscriptionEdition(Context context) {
        // The premium edition is ruled out first, so at most one of the three edition checks is
        // true.
        return !isPremiumEdition(context) && DeviceInfo.getSubscriptionType(context).startsWith("subscription");
    }

    public static boolean isInAppEdition(Context context) {
        // In-app is whatever is left, so exactly one of premium, subscription and in-app is true.
        return !isPremiumEdition(context) && !isSubscriptionEdition(context);
    }

    /**
     * The paid edition, bought in the store rather than in the app.
     */
    public static boolean isProVersion(Context context) {
        return "Pro".equalsIgnoreCase(DictionaryManager.getInstance(context).getEdition());
    }

    public static boolean isPaidVersion(Context context) {
        return "Paid".equalsIgnoreCase(DictionaryManager.getInstance(context).getEdition());
    }

    public static boolean showsAds(Context context) {
        return !isAdFree(context);
    }

    /**
     * The paid build can be upgraded to premium when the product sells the upgrade.
     */
    public static boolean isPremiumUpgradeAvailable(Context context) {
        // Needs all three: the full build, no premium yet, and an upgrade SKU from the dictionary.
        return isFullVersion(context) && !isPremium(context)
                && DictionaryManager.getInstance(context).getUpgradeSku() != null;
    }

    public static boolean allowsPremiumAds(Context context) {
        return context.getResources().getBoolean(R.bool.product_premium_ads);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        // Analytics are on unless the setting turns them off.
        return preferences(context).getBoolean("analytics", true);
    }

    /*
     * Dictionaries
     */

    public static boolean usesDefaultDictionary(Context context) {
        // This and isDefaultDictionaryRequired read the same resource.
        return context.getResources().getBoolean(R.bool.product_default_dictionary);
    }

    public static boolean isDefaultDictionaryRequired(Context context) {
        return context.getResources().getBoolean(R.bool.product_default_dictionary);
    }

    /**
     * The removable SD card, or null when there is none.
     */
    public static String getExternalSdCardPath() {
        // SECONDARY_STORAGE is a colon-separated list. The first writable path wins; the result is
        // null when the variable is unset or no path is writable.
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

    public static SharedPreferences getBookmarksPreferences(Context context) {
        // Bookmarks live in a preferences file of their own, separate from the default
        // preferences.
        return context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    /**
     * The context that dialogs are built in: the activity, with its theme.
     */
    public static Context getThemedContext(Activity activity) {
        // Returns the activity itself.
        return activity;
    }

    public static CharSequence getAppTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * The product's name, as the store knows it.
     */
    public static String getDictionaryName(Context context) {
        return DictionaryManager.getInstance(context).getProductName();
    }

    public static boolean hasAudio(Context context) {
        return DictionaryManager.getInstance(context).hasAudio();
    }

    public static boolean isAudioUnlocked(Context context) {
        return isPremium(context);
    }

    /*
     * Features this product offers
     */

    public static boolean isLookupHidden(Context context) {
        return context.getResources().getBoolean(R.bool.product_lookup_hidden);
    }

    public static boolean isThesaurusPromoted(Context context) {
        return context.getResources().getBoolean(R.bool.product_thesaurus_promoted);
    }

    public static boolean isTranslateHidden(Context context) {
        return context.getResources().getBoolean(R.bool.product_translate_hidden);
    }

    public static boolean isRedeemAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.product_redeem_available);
    }

    public static boolean isTranslatorAllowed(Context context) {
        return context.getResources().getBoolean(R.bool.product_translator_allowed);
    }

    /**
     * Set when the dictionary data were removed from the device.
     */
    public static boolean wasDictionaryUninstalled(Context context) {
        return preferences(context).getBoolean("dictionary-uninstalled", false);
    }

    /**
     * Set when newer dictionary data replaced the old.
     */
    public static boolean wasDictionaryUpdated(Context context) {
        return preferences(context).getBoolean("dictionary-updated", false);
    }

    /**
     * How headwords are shown in lists: their side notes in the theme's secondary colour.
     */
    public static TextFormatter.Settings getTextSettings(Activity activity) {
        // Read from the activity's theme; gray when the theme does not define the attribute.
        // recycle must follow, since the TypedArray is not used again.
        TypedArray colors = activity.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = colors.getColor(0, Color.GRAY);
        colors.recycle();
        return new TextFormatter.Settings(color);
    }
}
