/*
 * Stand-in for the Facebook Audience Network SDK, which cannot be had here: ads are not served, and
 * every load answers "no fill" through the listener, so the app's own fallbacks run.
 */
package com.facebook.ads;

public final class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }
}
