/*
 * Decides what the app can promote: ad removal follows whether ads are enabled, and another app is
 * offered when the remote-config string "offer_apps" names its key and its package is not
 * installed. One eagerly created instance also keeps the offer app chosen for later, in memory
 * only.
 */
package com.fenlerel.msdict.common;

import android.content.Context;

import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.util.AdAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Whether the user can be offered to remove the ads, and which of the publisher's other apps can
 * be offered: one on the list "offer_apps" (dash-separated keys) that is not installed yet.
 */
public class AdUtils {
    private static final AdUtils instance = new AdUtils();

    private String savedOfferApp;

    public static AdUtils getInstance() {
        return instance;
    }

    public static boolean isNoAdsAvailable(Context context) {
        return AdAvailability.areAdsEnabled(context);
    }

    public String getSavedOfferApp() {
        return savedOfferApp;
    }

    /**
     * Keeps the app to offer from now on, or forgets the choice.
     */
    public void saveOfferApp(String app, boolean keep, Context context) {
        // Passing keep as false clears any earlier choice, whatever app is given.
        savedOfferApp = keep ? app : null;
    }

    private static boolean canOffer(Context context, String offerApps, String key, String packageName) {
        // contains is a substring test, not a split on dashes: "office-translator" admits both
        // "office" and "translator", and a null list admits nothing.
        return offerApps != null && offerApps.contains(key) && !NetworkUtils.isPackageInstalled(context, packageName);
    }

    public static boolean canOfferTranslator(Context context, String offerApps) {
        return canOffer(context, offerApps, "translator", "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
    }

    public static boolean canOfferQuickPdfScanner(Context context, String offerApps) {
        return canOffer(context, offerApps, "quick_pdf_scanner", "com.fenlerel.mobiscanner");
    }

    public static boolean canOfferOffice(Context context, String offerApps) {
        return canOffer(context, offerApps, "office", "com.fenlerel.office");
    }

    public static boolean canOfferFileCommander(Context context, String offerApps) {
        return canOffer(context, offerApps, "file_commander", "com.fenlerel.fileman");
    }

    public static boolean canOfferUbReader(Context context, String offerApps) {
        return canOffer(context, offerApps, "ub_reader", "com.fenlerel.ubreader_west");
    }

    public static boolean canOfferApp(Context context) {
        // The list is fetched from remote config on each call; the checks run in a fixed order and
        // stop at the first app that can be offered, so later package checks are skipped.
        String offerApps = FirebaseRemoteConfig.getInstance().getString("offer_apps");
        return canOfferTranslator(context, offerApps) || canOfferQuickPdfScanner(context, offerApps)
                || canOfferOffice(context, offerApps) || canOfferFileCommander(context, offerApps)
                || canOfferUbReader(context, offerApps);
    }
}
