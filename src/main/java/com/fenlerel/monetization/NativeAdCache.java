/*
 * Keeps one process-wide instance, created eagerly in the static field, which stores the latest
 * Facebook native ad, AdMob content ad and AdMob install ad so other code can put them here and
 * read them back. Each setter replaces the earlier reference, and each getter returns null until
 * its setter has run.
 */
package com.fenlerel.monetization;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class NativeAdCache {
    private static NativeAdCache instance = new NativeAdCache();

    public static NativeAdCache getInstance() {
        return instance;
    }

    private NativeAdCache(){

    }

    private NativeAd facebookAd;
    private NativeContentAd contentAd;
    private NativeAppInstallAd installAd;

    public NativeAd getFacebookAd() {
        return facebookAd;
    }

    public void setFacebookAd(NativeAd facebookAd) {
        this.facebookAd = facebookAd;
    }

    public NativeContentAd getContentAd() {
        return contentAd;
    }

    public void setContentAd(NativeContentAd contentAd) {
        this.contentAd = contentAd;
    }

    public NativeAppInstallAd getInstallAd() {
        return installAd;
    }

    public void setInstallAd(NativeAppInstallAd installAd) {
        this.installAd = installAd;
    }
}
