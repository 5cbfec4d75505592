/*
 * Stand-in for the Smaato SDK, which cannot be had here: no ad is ever received, so the app falls
 * back to its next ad network or its own banner.
 */
package com.smaato.soma;

public interface AdDownloaderInterface {
}
