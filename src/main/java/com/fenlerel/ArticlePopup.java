/*
 * Decides which popup, if any, the app should show when it starts up and as articles are opened,
 * and returns a PopupType for the caller to act on. Startup triggers go through
 * getPopupForTrigger, which waits until launch, resume and article requests have all been
 * recorded; a due license agreement can pass before that. Once a trigger has returned a popup, the
 * gate stays shut and later triggers yield only a still-due license agreement. Article views go
 * through getPopupType, which checks an exhausted trial first, then a download prompt, then a
 * rotation of commercial popups whose order, first positions and interval come from Firebase
 * Remote Config. The rotation counters live in the "popup_on_article" preferences and reset when
 * the install-day count changes, while the flags and the built spec list are static and last for
 * the process.
 */
package com.fenlerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.common.DeviceInfo;
import com.fenlerel.msdict.common.AdUtils;
import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.PreferenceUtils;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ArticlePopup {
    /**
     * Pairs a popup type with the article counter value at which it first appears, read from one
     * remote config key per type.
     */
    private static class PopupSpec {
        public PopupType type;
        public int firstIndex;

        public PopupSpec(PopupType t, int index) {
            type = t;
            firstIndex = index;
        }

        /**
         * Returns null for None and for any type not listed here; isEligible treats null as
         * ineligible, so callers can pass the result straight through.
         */
        public static PopupSpec forType(PopupType t) {
            PopupSpec spec = null;
            switch (t) {
                case None:
                    break;
                case Interstitial:
                    spec = createInterstitialSpec();
                    break;
                case GoPremium:
                    spec = createGoPremiumSpec();
                    break;
                case OfferApp:
                    spec = createOfferAppSpec();
                    break;
                case RemoveAds:
                    spec = createRemoveAdsSpec();
                    break;
                case Download:
                    spec = createDownloadSpec();
                    break;
                case Rate:
                    spec = createRateSpec();
                    break;
                case LicenseAgreement:
                    spec = createLicenseSpec();
                    break;
                default:
                    break;
            }
            return spec;
        }

        private static PopupSpec createLicenseSpec() {
            // The remote long is narrowed to int; a value of 0 makes every type except the first
            // configured one ineligible.
            int index = (int) FirebaseRemoteConfig.getInstance().getLong("article_license_first");
            return new PopupSpec(PopupType.LicenseAgreement, index);
        }

        private static PopupSpec createRateSpec() {
            int index = (int) FirebaseRemoteConfig.getInstance().getLong("article_rate_first");
            return new PopupSpec(PopupType.Rate, index);
        }

        private static PopupSpec createDownloadSpec() {
            int index = (int) FirebaseRemoteConfig.getInstance().getLong("article_download_first");
            return new PopupSpec(PopupType.Download, index);
        }

        private static PopupSpec createRemoveAdsSpec() {
            int index = (int) FirebaseRemoteConfig.getInstance().getLong("article_remove_ads_first");
            return new PopupSpec(PopupType.RemoveAds, index);
        }

        private static PopupSpec createOfferAppSpec() {
            int index = (int) FirebaseRemoteConfig.getInstance().getLong("article_offer_app_first");
            return new PopupSpec(PopupType.OfferApp, index);
        }

        private static PopupSpec createGoPremiumSpec() {
            int index = (int) FirebaseRemoteConfig.getInstance().getLong("article_go_premium_first");
            return new PopupSpec(PopupType.GoPremium, index);
        }

        private static PopupSpec createInterstitialSpec() {
            int index = (int) FirebaseRemoteConfig.getInstance().getLong("article_interstitial_first");
            return new PopupSpec(PopupType.Interstitial, index);
        }
    }

    /**
     * Set by requestOnArticle; together with resumeRequested and launchRequested it opens the
     * launch gate in isLaunchGated.
     */
    public static boolean articleRequested = false;
    /**
     * Latched by getStartupPopup so the license agreement is offered at most once per process.
     */
    public static boolean licenseShown = false;
    public static boolean adsChecked = false;
    /**
     * Once set, shouldPromptDownload keeps returning false; saveState and restoreState carry it
     * across activity recreation.
     */
    public static boolean suppressDownloadPrompt = false;
    /**
     * Set when getPopupType returns Download, which blocks later download prompts in this process.
     */
    public static boolean downloadShown = false;
    /**
     * Holds the text from the last successful readLicenseText call, with CRLF line endings turned
     * into LF.
     */
    public static String licenseText = null;
    /**
     * Built lazily by getPopupType and rebuilt when the ad state flips; its order follows
     * article_popup_types.
     */
    private static ArrayList<PopupSpec> popupSpecs;
    /**
     * The spec whose turn it is in the rotation, loaded from the stored "index-commercial-type";
     * null forces a reload from preferences.
     */
    private static PopupSpec currentSpec;
    private static boolean resumeRequested = false;
    private static boolean launchRequested = false;
    /**
     * Set once any trigger yields a popup, which closes the launch gate for the rest of the
     * process.
     */
    private static boolean popupShown = false;

    /**
     * Equivalent to spec != null && (firstIndex != 0 || first configured type): the first type in
     * article_popup_types is kept even with a first index of 0, while other types need a nonzero
     * first index.
     */
    private static boolean isEligible(PopupSpec spec) {
        boolean regularPopup = spec != null
                && spec.firstIndex != 0
                && !isFirstPopupType(spec);
        boolean firstTypePopup = spec != null && isFirstPopupType(spec);
        return regularPopup || firstTypePopup;
    }

    /**
     * All four must hold: the remote switch, the stored rate schedule, the app-level check and an
     * available network.
     */
    private static boolean shouldShowRate(Context context) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean showRateCfgEnabled = config.getBoolean("home_rate_enabled");
        return showRateCfgEnabled
                && PreferenceUtils.isRateDue(
                        PreferenceManager.getDefaultSharedPreferences(context), NetworkUtils.getState(context))
                && MSDictApp.canShowRate()
                && NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Compares the stored install-day count with the current one; on any change the three rotation
     * counters go back to 0 and the cached spec is dropped, so the rotation restarts from its
     * first type.
     */
    private static boolean resetOnNewDay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int storedDaysSinceInstall = prefs.getInt("days-since-install", 0);
        AccountManager.init(context);
        int daysSinceInstall = AccountManager.getInstance().getDaysSinceInstall();
        if (daysSinceInstall != storedDaysSinceInstall) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("index-commercial-type", 0);
            editor.putInt("index-last-commercial", 0);
            editor.putInt("index-popup", 0);
            // Clearing currentSpec makes nextPopupType reload it from the reset index 0 instead of
            // keeping the previous day's position.
            currentSpec = null;
            editor.putInt("days-since-install", daysSinceInstall);
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The edition decides which purchase rule applies; an app of none of the three special
     * editions falls back to the free-version rule, under which a full, paid or purchased build
     * turns commercial popups off.
     */
    private static boolean isCommercialEnabled(Context context) {
        if(MSDictApp.isPremiumEdition(context)) {
            return isNotBought(context);
        } else if(MSDictApp.isSubscriptionEdition(context)) {
            return isDefaultFree(context);
        } else if(MSDictApp.isInAppEdition(context)) {
            return isNotPurchased(context);
        }
        return isFreeVersion(context);
    }

    private static boolean isNotBought(Context context) {
        return !BillingManager.isPurchased(context);
    }

    private static boolean isFreeVersion(Context context) {
        return !MSDictApp.isFullVersion(context)
                && !MSDictApp.isPaidVersion(context)
                && !BillingManager.isPurchased(context);
    }

    private static boolean isDefaultFree(Context context) {
        return isFreeVersion(context);
    }

    private static boolean isNotPurchased(Context context) {
        return !BillingManager.isPurchased(context);
    }

    private static boolean shouldShowLicense(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shouldShow;
        // Shows at most once per process: getStartupPopup sets licenseShown when it picks it.
        if (prefs.getBoolean("show_license_agreement", true)
                && readLicenseText(context) != null
                && !licenseShown) {
            shouldShow = true;
        } else {
            shouldShow = false;
        }
        return shouldShow;
    }

    /**
     * Reads the whole asset into memory and returns null when it cannot be opened or read;
     * shouldShowLicense takes null as nothing to show. Every successful call also refreshes
     * licenseText.
     */
    private static String readLicenseText(Context context) {
        try {
            InputStream is = context.getAssets().open("licenseAgreement.txt");
            if (is == null)
                return null;
            byte[] buffer = new byte[1000];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                int n;
                while ((n = is.read(buffer)) >= 0) {
                    // The bytes are decoded once at the end, so a multi-byte character split
                    // across chunks stays whole.
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException ex) {
                // A read failure returns null, and the finally block still closes the stream
                // first.
                return null;
            } finally {
                is.close();
            }
            // toString decodes with the platform default charset.
            licenseText = bytes.toString().replace("\r\n", "\n");
            return licenseText;
        }
        catch (IOException ex) {
            // do nothing
        }
        return null;
    }

    /**
     * Builds candidates in a fixed order before orderSpecsByTypes reorders them; for subscription
     * and premium editions GoPremium is the only type that can be kept.
     */
    public static ArrayList<PopupSpec> getPopupSpecs(Context context) {
        ArrayList<PopupSpec> specs = new ArrayList<PopupSpec>();
        PopupSpec spec = PopupSpec.forType(PopupType.Download);
        if (isEligible(spec) &&
                !MSDictApp.isSubscriptionEdition(context) && !MSDictApp.isPremiumEdition(context)) {
            specs.add(spec);
        }
        spec = PopupSpec.forType(PopupType.GoPremium);
        if (isEligible(spec)) {
            specs.add(spec);
        }
        spec = PopupSpec.forType(PopupType.Interstitial);
        if (isEligible(spec) &&
                !MSDictApp.isSubscriptionEdition(context) && !MSDictApp.isPremiumEdition(context)) {
            specs.add(spec);
        }
        spec = PopupSpec.forType(PopupType.LicenseAgreement);
        if (isEligible(spec) &&
                !MSDictApp.isSubscriptionEdition(context) && !MSDictApp.isPremiumEdition(context)) {
            specs.add(spec);
        }
        spec = PopupSpec.forType(PopupType.OfferApp);
        if (isEligible(spec) &&
                !MSDictApp.isSubscriptionEdition(context) && !MSDictApp.isPremiumEdition(context)) {
            specs.add(spec);
        }
        spec = PopupSpec.forType(PopupType.Rate);
        if (isEligible(spec) &&
                !MSDictApp.isSubscriptionEdition(context) && !MSDictApp.isPremiumEdition(context)) {
            specs.add(spec);
        }
        spec = PopupSpec.forType(PopupType.RemoveAds);
        if (isEligible(spec) &&
                !MSDictApp.isSubscriptionEdition(context) && !MSDictApp.isPremiumEdition(context)) {
            specs.add(spec);
        }
        return specs;
    }

    /**
     * Maps the "commercial_screen_type" remote value to a popup; any other value, or an edition
     * with commercial popups off, gives None.
     */
    public static PopupType getCommercialScreenType(Context context) {
        PopupType commercialType = PopupType.None;
        if(isCommercialEnabled(context)) {
            String commercialScreenType = FirebaseRemoteConfig.getInstance().getString("commercial_screen_type");
            switch (commercialScreenType) {
                case "buy":
                    commercialType = PopupType.GoPremium;
                    break;
                case "removeAds":
                    commercialType = PopupType.RemoveAds;
                    break;
                case "offerApp":
                    commercialType = PopupType.OfferApp;
                    break;
            }
        }
        return commercialType;
    }

    private static int getPopupInterval() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("article_popup_interval");
    }

    /**
     * Returns the saved offer app when there is one. Otherwise it walks the dash-separated
     * "offer_apps" list in order and picks the first of the five known names whose AdUtils check
     * passes; for "office-translator", office is tried first. Unknown names are skipped, and a
     * found name is passed to saveOfferApp.
     */
    public static String getOfferApp(Context context) {
        String offerApp = AdUtils.getInstance().getSavedOfferApp();

        if (offerApp == null) {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            String offerApps = remoteConfig.getString("offer_apps");
            String [] apps = null;

            if (!TextUtils.isEmpty(offerApps)) {
                apps = offerApps.split("-");
            }

            if (apps != null) {
                for (String app : apps) {
                    if (app.equals("translator") &&
                            AdUtils.canOfferTranslator(context, offerApps)) {
                        offerApp = app;
                        break;
                    } else if (app.equals("quick_pdf_scanner") &&
                            AdUtils.canOfferQuickPdfScanner(context, offerApps)) {
                        offerApp = app;
                        break;
                    } else if (app.equals("office") &&
                            AdUtils.canOfferOffice(context, offerApps)) {
                        offerApp = app;
                        break;
                    } else if (app.equals("file_commander") &&
                            AdUtils.canOfferFileCommander(context, offerApps)) {
                        offerApp = app;
                        break;
                    } else if (app.equals("ub_reader") &&
                            AdUtils.canOfferUbReader(context, offerApps)) {
                        offerApp = app;
                        break;
                    }

                }
            }

            if (offerApp != null) {
                AdUtils.getInstance().saveOfferApp(offerApp, true, context);
            }
        }

        return offerApp;
    }

    /**
     * Takes the article counter value before it is incremented. If the current spec is due,
     * returns its type, stores the counter as the last commercial position, moves the rotation to
     * the next spec and reloads currentSpec so the next due check is measured from here.
     */
    private static PopupType nextPopupType(Context context, int popupIndex) {
        PopupType popupType = PopupType.None;
        if (currentSpec == null)
            currentSpec = loadCurrentSpec(context);
        // isPopupDue reads currentSpec, so it has to be loaded first.
        if (isPopupDue(context, popupIndex)) {
            popupType = currentSpec.type;
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("index-last-commercial", popupIndex);
            advanceCommercialType(prefs, editor);
            editor.commit();
            currentSpec = loadCurrentSpec(context);
        }
        return popupType;
    }

    /**
     * Requires popupSpecs to be built and non-empty; a stored index past its end, from a longer
     * list of an earlier session, starts again at 0, as advanceCommercialType wraps.
     */
    private static PopupSpec loadCurrentSpec(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int currentSpecIndex = prefs.getInt("index-commercial-type", 0);
        return popupSpecs.get(currentSpecIndex < popupSpecs.size() ? currentSpecIndex : 0);
    }

    /**
     * Reorders to match article_popup_types, taking at most one spec per config token; specs whose
     * type is not named, and Interstitial while ads are disabled, are dropped. A token repeated in
     * the config finds nothing the second time because that spec was already removed.
     */
    private static ArrayList<PopupSpec> orderSpecsByTypes(Context context, ArrayList<PopupSpec> specs) {
        ArrayList<PopupSpec> orderedSpecs = new ArrayList<PopupSpec>();
        String[] types = getArticlePopupTypes();
        if (types != null) {
            for (String t : types) {
                for (PopupSpec spec : specs) {
                    if ((AdAvailability.areAdsEnabled(context) || spec.type != PopupType.Interstitial) &&
                            spec.type.toString().equals(t)) {
                        orderedSpecs.add(spec);
                        // The break right after remove keeps the for-each iterator from advancing
                        // over the changed list, which would throw
                        // ConcurrentModificationException.
                        specs.remove(spec);
                        break;
                    }
                }
            }
        }
        return orderedSpecs;
    }

    /**
     * Ad state and the daily reset are applied before anything is read, so the rotation sees
     * current counters. A trial with getRemaining() <= 0 outranks everything, then a pending
     * download prompt, and only then the commercial rotation.
     */
    public static PopupType getPopupType(Context context) {
        PopupType popupType = PopupType.None;

        updateAdState(context);
        resetOnNewDay(context);

        if (popupSpecs == null)
            rebuildPopupSpecs(context);
        LicenseChecker licenseChecker = LicenseChecker.getInstance(context);

        if(DictionaryManager.getInstance(context).isTrial() &&
                licenseChecker.getRemaining() <= 0) {
            popupType = PopupType.GoPremium;
        } else if (shouldPromptDownload(context)) {
            popupType = PopupType.Download;
            // Latching downloadShown makes Download a once-per-process result.
            downloadShown = true;
        } else if(!popupSpecs.isEmpty() &&
                isCommercialEnabled(context)) {
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // index-popup counts only calls that reach the rotation branch, and it is bumped even
            // when nothing is due; the trial and download branches leave it unchanged.
            int popupIndex = prefs.getInt("index-popup", 0);
            int nextPopupIndex = popupIndex + 1;
            popupType = nextPopupType(context, popupIndex);
            // A due commercial popup is replaced by Rate when a rating prompt is also due; the
            // rotation has already advanced, so the replaced type loses this turn.
            if (popupType != PopupType.None)
                if (shouldShowRate(context)) {
                    popupType = PopupType.Rate;
                }
            editor.putInt("index-popup", nextPopupIndex);
            editor.commit();
        }
        return popupType;
    }

    public static PopupType requestOnLaunch(Context context, String action) {
        launchRequested = true;
        return getPopupForTrigger(context, action);
    }

    /**
     * Records no request flag, so it yields a popup only when the gate is already open or the
     * license is due.
     */
    public static PopupType getPopupForEvent(Context context, String action) {
        return getPopupForTrigger(context, action);
    }

    public static PopupType getCommercialPopupType(Context context) {
        return getCommercialScreenType(context);
    }

    public static PopupType requestOnResume(Context context, String action) {
        resumeRequested = true;
        return getPopupForTrigger(context, action);
    }

    public static PopupType requestOnArticle(Context context, String action) {
        articleRequested = true;
        return getPopupForTrigger(context, action);
    }

    /**
     * A due license agreement wins and is latched in licenseShown. Otherwise popups are considered
     * only for a null or remove-ads action when the build is neither full nor paid, or billing is
     * available. RemoveAds, OfferApp and GoPremium are then tried in that order, each behind its
     * own remote switch.
     */
    private static PopupType getStartupPopup(Context context, String action) {
        PopupType popupType = PopupType.None;
        if (shouldShowLicense(context)) {
            popupType = PopupType.LicenseAgreement;
            licenseShown = true;
        } else {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            boolean removeAdsIntentFilter =
                    (action == null ||
                            "com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(action));
            boolean purchased = !(MSDictApp.isFullVersion(context) || MSDictApp.isPaidVersion(context))
                    || BillingManager.isBillingAvailable(context);

            if (removeAdsIntentFilter && purchased) {
                boolean onStartRemoveAds = remoteConfig.getBoolean("on_start_remove_ads_enabled");
                String dictsWithRemoveAds = remoteConfig.getString("dicts_with_remove_ads");
                boolean freemium = DictionaryManager.getInstance(context).isFreemium();
                // "all" enables it for every dictionary and "freemium" only when the current
                // dictionary is freemium; any other value disables it.
                boolean removeAdsCfgEnabled = "all".equals(dictsWithRemoveAds) ||
                        (freemium && "freemium".equals(dictsWithRemoveAds));
                // Skipped once RemoveAdsFragment reports a saved choice.
                if (onStartRemoveAds && removeAdsCfgEnabled && !RemoveAdsFragment.hasSavedChoice(context)) {
                    popupType = PopupType.RemoveAds;
                } else if (remoteConfig.getBoolean("on_start_offer_app") &&
                        DeviceInfo.isSupported(context) &&
                        AdUtils.canOfferApp(context)) {
                    popupType = PopupType.OfferApp;
                } else if (remoteConfig.getBoolean("on_start_buy_screen_enabled")) {
                    popupType = PopupType.GoPremium;
                }
            }
        }
        return popupType;
    }

    /***
     * requests a popup on a trigger
     *
     * @param action is the intent filter action
     * @return  the popup to show, or None
     */
    private static PopupType getPopupForTrigger(Context context, String action) {
        PopupType popupType = PopupType.None;
        if(canShowPopup(context)) {
            popupType = getStartupPopup(context, action);
        }
        // Any non-None result closes the launch gate through popupShown.
        if (popupType != PopupType.None)
            popupShown = true;
        return popupType;
    }

    /**
     * Tokens are compared with enum constant names, so the config has to use names such as
     * "Interstitial" or "RemoveAds" exactly, joined by dashes.
     */
    private static String[] getArticlePopupTypes() {
        String popupTypes = FirebaseRemoteConfig.getInstance().getString("article_popup_types");
        return popupTypes != null ? popupTypes.split("-") : null;
    }

    /**
     * split always returns at least one element, so types[0] exists; a blank config gives "",
     * which matches no type.
     */
    private static boolean isFirstPopupType(PopupSpec spec) {
        String[] types = getArticlePopupTypes();
        return spec.type.toString().equals(types[0]);
    }

    /**
     * For a spec that is not the first configured type: due when the counter equals the last
     * commercial position plus the spec's firstIndex, so firstIndex acts as a gap after the
     * previous popup.
     */
    private static boolean isFirstShowDue( int index, int popupIndex) {
        return !isFirstPopupType(currentSpec) && currentSpec.firstIndex + popupIndex == index;
    }

    /**
     * The first configured type first appears at its firstIndex as an absolute counter value,
     * counted from the daily reset.
     */
    private static boolean isFirstShowAt(int popupIndex) {
        return isFirstPopupType(currentSpec) && currentSpec.firstIndex == popupIndex;
    }

    /**
     * After that, the first configured type recurs article_popup_interval counts after the last
     * commercial popup.
     */
    private static boolean isPeriodicDue(int index, int popupIndex) {
        return isFirstPopupType(currentSpec) && getPopupInterval() + popupIndex == index;
    }

    private static void rebuildPopupSpecs(Context context) {
        // orderSpecsByTypes removes matched specs from this raw list, so only its returned list is
        // kept.
        popupSpecs = getPopupSpecs(context);
        popupSpecs = orderSpecsByTypes(context, popupSpecs);
    }

    /**
     * Example: with types "Interstitial-RemoveAds", interstitial first 3, remove-ads first 2 and
     * interval 5, Interstitial shows at counter 3 through isFirstShowAt and the last position
     * becomes 3. RemoveAds is then due at 2+3=5. The rotation wraps to Interstitial, due at 5+5=10
     * through isPeriodicDue, then RemoveAds at 12. Each condition is an exact equality, so it
     * holds at one counter value only.
     */
    private static boolean isPopupDue(Context context, int popupIndex) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int lastPopupIndex = prefs.getInt("index-last-commercial", 0);
        return isFirstShowAt(popupIndex) ||
                isFirstShowDue(popupIndex, lastPopupIndex) ||
                isPeriodicDue(popupIndex, lastPopupIndex);
    }

    /**
     * A due license agreement passes at once; every other popup waits for the launch gate.
     */
    private static boolean canShowPopup(Context context) {
        return shouldShowLicense(context) || isLaunchGated(context);
    }

    /**
     * Wraps around, so with three specs index 2 becomes 0, and with an empty list the index stays
     * 0. The change is only staged in editor and takes effect when the caller commits.
     */
    private static void advanceCommercialType(SharedPreferences prefs, SharedPreferences.Editor editor) {
        int index = prefs.getInt("index-commercial-type", 0);
        index++;
        if (index >= popupSpecs.size())
            index = 0;
        editor.putInt("index-commercial-type", index);
    }

    private static boolean isLaunchGated(Context context) {
        // All three request flags must have been set at some point in this process, a dictionary
        // must be present, and no trigger popup may have been shown yet.
        return !popupShown && resumeRequested && launchRequested &&
                DictionaryManager.getInstance(context).hasDictionary() &&
                articleRequested;
    }

    public static void restoreState(Bundle savedInstanceState) {
        // Reads false when the key is absent; the bundle itself must not be null.
        suppressDownloadPrompt = savedInstanceState.getBoolean("suppres-download-prompt");
    }

    public static void saveState(Bundle outState) {
        outState.putBoolean("suppres-download-prompt", suppressDownloadPrompt);
    }

    /**
     * Compares the current ads-enabled state with the one stored under "ad_state"; on first use
     * the default equals the current value, so no switch is seen. A switch rebuilds the spec list,
     * since Interstitial is kept only while ads are enabled, and moves the rotation on by one.
     */
    public static void updateAdState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean adsShown = AdAvailability.areAdsEnabled(context);
        boolean adsWereShown = prefs.getBoolean("ad_state", adsShown);
        if(adsWereShown != adsShown) { // a switch between ads on/off
            rebuildPopupSpecs(context);
            advanceCommercialType(prefs, editor);
            editor.putBoolean("ad_state", adsShown);
        } else {
            // Writing the unchanged value keeps the key present after the first call.
            editor.putBoolean("ad_state", adsWereShown);
        }

        editor.commit();
    }

    /**
     * The checks run in order and the first match returns false: already shown, dictionary present
     * and current, suppressed in memory, suppressed by MainActivity, download running, suppressed
     * by the stored preference. Two of them latch suppressDownloadPrompt so later calls stop
     * early.
     */
    public static boolean shouldPromptDownload(Context context) {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LicenseChecker licenseChecker = LicenseChecker.getInstance(context);

        if (downloadShown)
            return false;

        if (dictionaryManager.hasDictionary() &&
                !licenseChecker.needsDownload(dictionaryManager.getDictionaryId(), dictionaryManager.getDictionaryVersion())) {
            return false;
        }
        if (suppressDownloadPrompt) {
            return false;
        }
        if (MainActivity.shouldSuppressDownloadPrompt(context)) {
            suppressDownloadPrompt = true;
            return false;
        }
        if (DownloadService.isRunning()) {
            return false;
        }
        if (prefs.getBoolean("suppres-download-prompt", false)) {
            suppressDownloadPrompt = true;
            return false;
        }
        return true;
    }

    /**
     * None means no popup; the constant names are the tokens matched against article_popup_types.
     */
    public enum PopupType {
        Download,
        GoPremium, // buy now
        Interstitial,
        LicenseAgreement,
        None,
        OfferApp,
        Rate,
        RemoveAds,
    }
}
