/*
 * Stand-in for the product details of the app's Google Play Billing client, which cannot be had
 * here: the price of a product in the store.
 */
package com.fenlerel.billing;

public final class PurchaseInfo {
    private final long priceMicros;
    private final String currency;
    private final String inAppId;

    public PurchaseInfo(long priceMicros, String currency, String inAppId) {
        this.priceMicros = priceMicros;
        this.currency = currency;
        this.inAppId = inAppId;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public String getInAppId() {
        return inAppId;
    }
}
