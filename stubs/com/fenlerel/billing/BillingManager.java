/*
 * Stand-in for the app's Google Play Billing client, which cannot be had here: billing is never
 * available, nothing has been bought, and a purchase cannot be started. Only a test can make the
 * store report a purchase (reportForTest).
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class BillingManager {
    private static final BillingManager instance = new BillingManager();
    private static String storeStatus = "INAPP_NONE";

    public enum PurchaseType { OneTime, Subscription }

    public interface BillingListener {
    }

    /**
     * Store statuses: "INAPP_NONE" or a product id for in-app purchases, "one-time",
     * "subscription" or "subscription-triple" for subscriptions.
     */
    public interface PurchaseListener extends BillingListener {
        void onInappStatus(String status);

        void onSubscriptionStatus(String status);
    }

    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * For tests only: the status the store reports from now on ("INAPP_NONE" again to undo).
     */
    public static void reportForTest(String status) {
        storeStatus = status;
    }

    /**
     * Connects to the store and reports, once connected, what was bought: nothing, unless a test
     * said otherwise.
     */
    public static void init(Activity activity, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInappStatus(storeStatus);
            }
        });
    }

    public static void launchPurchase(Activity activity, boolean trialUsedUp, PurchaseListener listener, PurchaseType type) {
        throw new IllegalStateException("Billing is not available");
    }

    public static void startBilling(Activity activity, boolean trialUsedUp, BillingListener listener) {
        throw new IllegalStateException("Billing is not available");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static boolean isBillingAvailable(Context context) {
        return false;
    }

    public static boolean isRegistered(Context context) {
        return false;
    }

    public static boolean isPurchased() {
        return false;
    }

    public static boolean isPurchased(Context context) {
        return false;
    }

    public static boolean hasDiscount(Context context) {
        return false;
    }

    public static PurchaseInfo getPurchaseInfo() {
        return null;
    }

    public static String getDiscountLabel() {
        return null;
    }

    public static String getPriceText(String sku) {
        return null;
    }
}
