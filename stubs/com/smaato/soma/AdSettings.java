/*
 * Stand-in for the Smaato SDK, which cannot be had here: no ad is ever received, so the app falls
 * back to its next ad network or its own banner.
 */
package com.smaato.soma;

public final class AdSettings {
    public void setAdDimension(AdDimension dimension) {
    }

    public void setPublisherId(long publisherId) {
    }

    public void setAdspaceId(long adspaceId) {
    }

    public void setBannerWidth(int width) {
    }

    public void setBannerHeight(int height) {
    }

    public void setHttpsOnly(boolean httpsOnly) {
    }
}
