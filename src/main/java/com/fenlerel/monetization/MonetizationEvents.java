/*
 * Static helpers that send Firebase Analytics events for cards, notifications, searches and
 * offers. Each event name is built from the caller's tag or a preference value. A single
 * FirebaseAnalytics instance is shared and created on first use if initialize was not called.
 * Every logging call checks MSDictApp.isAnalyticsEnabled first, but setPublisher does not.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;

public class MonetizationEvents {
    /**
     * Shared by all calls; stays null until initialize or the first getAnalytics call.
     */
    private static FirebaseAnalytics analytics;

    public static void initialize(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    private static FirebaseAnalytics getAnalytics(Context context) {
        if ( analytics == null ) {
            initialize(context);
        }
        return analytics;
    }

    /**
     * The event follows the stored "next-premium-card" type, which defaults to "premium" and is
     * overridden by an active promo. For example, a stored "offline" logs Card_Offline_Click.
     */
    public static void logCardClicked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String type = prefs.getString("next-premium-card", "premium");

        if ( Notificator.isPromoActive(context) ) {
            type = "promo";
        }

        String eventId = null;
        // An unknown stored type leaves eventId null, and that null is passed on to logEvent
        // unchanged.
        switch (type) {
            case "premium":
                eventId = "Card_Premium_Click";
                break;
            case "ads":
                eventId = "Card_Remove_Ads_Click";
                break;
            case "offline":
                eventId = "Card_Offline_Click";
                break;
            case "audio":
                eventId = "Card_Audio_Click";
                break;
            case "trial":
                eventId = "Card_Trial_Click";
                break;
            case "promo":
                eventId = "Card_Promo_Click";
                break;
        }

        logEvent(context, eventId);
    }

    public static void logCardShown(Context context, String tag) {
        // For example, the tag "Trial" gives Card_Trial_Shown.
        String eventId = "Card_" + tag + "_Shown";
        logEvent(context, eventId);
    }

    public static void logEvent(Context context, String eventId) {
        logEventWithItem(context, eventId, null);
    }

    /**
     * The item id goes into the bundle only when it is non-null; an empty bundle is still sent.
     */
    public static void logEventWithItem(Context context, String eventId, String itemId) {
        if ( MSDictApp.isAnalyticsEnabled(context) ) {
            Bundle bundle = new Bundle();
            if ( null != itemId ) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            }

            getAnalytics(context).logEvent(eventId, bundle);
        }
    }

    /**
     * Logs once per preference store. The flag is set even when analytics is disabled and nothing
     * was sent, so the event is never logged later.
     */
    public static void logUninstallOffer(Context context, String offerId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if ( ! prefs.getBoolean("accepted-app-uninstall-logged", false) ) {
            logEvent(context, "Offer_Uninstalled_" + offerId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("accepted-app-uninstall-logged", true);
            editor.apply();
        }
    }

    public static void logSearch(Context context, String query) {
        if ( MSDictApp.isAnalyticsEnabled(context) ) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
            getAnalytics(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
        }
    }


    /**
     * The action must be non-null, because a switch on a null String throws NullPointerException.
     * An unmatched action leaves the name as Notification__Open.
     */
    public static void logNotificationOpen(Context context, String action) {
        if ( MSDictApp.isAnalyticsEnabled(context) ) {
            String event = "";
            switch (action) {
                case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                    event = "Personal";
                    break;
                case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                    event = "Bulk";
                    break;
                case "com.fenlerel.msdict.intent.action.AD":
                    event = "AD";
                    break;
                case "com.fenlerel.msdict.intent.action.BUY":
                    event = "Trial";
                    break;
                case "com.fenlerel.msdict.intent.action.WOTD":
                    event = "WOTD";
                    break;
            }

            Bundle bundle = new Bundle();
            getAnalytics(context).logEvent("Notification_" + event + "_Open", bundle);
        }
    }

    /**
     * For example, ("WOTD", "Disabled") logs Notification_WOTD_Not_Shown_Disabled.
     */
    public static void logNotificationNotShown(Context context, String notificationName, String reason) {
        if ( MSDictApp.isAnalyticsEnabled(context) ) {
            Bundle bundle = new Bundle();
            getAnalytics(context).logEvent("Notification_" + notificationName + "_Not_Shown_" + reason, bundle);
        }
    }

    public static void logNotificationShown(Context context, String tag) {
        if ( MSDictApp.isAnalyticsEnabled(context) ) {
            Bundle bundle = new Bundle();
            getAnalytics(context).logEvent("Notification_" + tag + "_Show", bundle);
        }
    }

    public static void logPaymentCardShown(Context context, String card) {
        // With a null item this matches logEvent; for example, card "Yearly" logs
        // Payment_Card_Yearly.
        logEventWithItem(context, "Payment_Card_" + card, null);
    }

    public static void setPublisher(Context context, String publisher) {
        // Sets the user property without the analytics-enabled check that the logging methods use.
        getAnalytics(context).setUserProperty("publisher", publisher);
    }
}
