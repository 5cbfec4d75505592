/*
 * Rotates interstitial ads across Smaato, AdMob and Facebook in an order read from Firebase Remote
 * Config, loading one network at a time and showing whichever network has reported a finished
 * load. loadInterstitial starts a load on the first eligible network in the configured order. That
 * network's callback then sets currentNetwork, or on failure hands off to the next network through
 * loadNextNetwork. showAd checks that the ad object for currentNetwork is really ready, shows it,
 * clears currentNetwork and starts the next load. State lives in instance fields written both by
 * the public methods and by the SDK callbacks.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.smaato.soma.interstitial.Interstitial;

/**
 * Implements the Facebook and Smaato interstitial listeners itself, so both SDKs call back into
 * this instance; AdMob uses the inner AdMobListener instead.
 */
public class InterstitialManager implements InterstitialAdListener, com.smaato.soma.interstitial.InterstitialAdListener {

    /**
     * The lowercased constant names match the strings in interstitialTypes, and getReadyNetwork
     * depends on that match.
     */
    private enum AdNetwork {
        Smaato,
        AdMob,
        Facebook,
        None
    }

    private Interstitial smaatoAd;
    private InterstitialAd adMobAd;
    private com.facebook.ads.InterstitialAd facebookAd;

    /**
     * Set to a network only by that network's load-success callback, and reset to None whenever a
     * load starts or an ad is shown, so non-None means a finished, unshown load.
     */
    private AdNetwork currentNetwork;
    /**
     * Rotation order from remote config, or null when the config value is empty; with null,
     * nothing is chosen and nothing counts as ready.
     */
    private String[] interstitialTypes;
    /**
     * Wall-clock millis when a load was last started, not when it finished; starting at 0 makes
     * the first 5-second checks pass.
     */
    private long smaatoLoadTime;
    private long adMobLoadTime;
    private long facebookLoadTime;
    /**
     * Used by every load and check except loadInterstitial's Smaato creation, which uses that
     * method's own context argument.
     */
    private Context context;

    public InterstitialManager(Context context) {
        this.context = context;
        smaatoLoadTime = 0;
        adMobLoadTime = 0;
        facebookLoadTime = 0;
        currentNetwork = AdNetwork.None;
    }

    /**
     * Does nothing while a loaded ad is waiting and younger than 30 minutes; otherwise it reloads
     * the config and starts at most one network load.
     */
    public void loadInterstitial(Context context) {
        if ( !hasCurrentNetwork() || isStale() ) {
            fetchRemoteConfig();

            // The Smaato object is built once and reused for later loads; only destroyAds clears
            // it, so it is rebuilt here after a failed showAd.
            if ( smaatoAd == null ) {
                if ( AdAvailability.isSmaatoEnabled(context) ) {
                    createSmaatoAd(context);
                }
            }

            // "none" is never in the list, so nextNetworkType returns the first entry and the
            // search starts at the head of the order.
            AdNetwork network = pickNetwork("none");
            if ( network == AdNetwork.Smaato ) {
                loadSmaato();
            } else if ( network == AdNetwork.Facebook ) {
                loadFacebook();
            } else if ( network == AdNetwork.AdMob ) {
                loadAdMob();
            }
        }
    }

    public void resetNetwork() {
        currentNetwork = AdNetwork.None;
    }

    /**
     * Returns true only when an ad was shown; in both cases the next load is requested before
     * returning.
     */
    public boolean showAd(Context context) {
        boolean ready = true;

        AdNetwork readyNetwork = getReadyNetwork();
        if ( readyNetwork == AdNetwork.Smaato ) {
            smaatoAd.show();
        } else if ( readyNetwork == AdNetwork.AdMob ) {
            adMobAd.show();
        } else if ( readyNetwork == AdNetwork.Facebook ) {
            facebookAd.show();
        } else {
            // With nothing ready, all ad objects are dropped, so the following loadInterstitial
            // starts from fresh objects.
            destroyAds();
            ready = false;
        }

        if ( ready ) {
            // Clearing currentNetwork makes the loadInterstitial call below start a new load
            // instead of returning early.
            resetNetwork();
        }

        loadInterstitial(context);

        return ready;
    }


    /**
     * The AdMob object is only detached from its listener, while the Facebook and Smaato objects
     * are also destroyed; currentNetwork is left unchanged.
     */
    public void destroyAds() {
        if ( adMobAd != null ) {
            adMobAd.setAdListener(null);
        }

        if ( facebookAd != null ) {
            facebookAd.setAdListener(null);
            facebookAd.destroy();
        }

        if ( smaatoAd != null ) {
            smaatoAd.setInterstitialAdListener(null);
            smaatoAd.destroy();
        }

        smaatoAd = null;
        adMobAd = null;
        facebookAd = null;
    }

    /**
     * Maps the network that chooseNetwork picks to an enum value only when its canLoad check also
     * passes; otherwise, or when offline or ads are disabled, it returns None.
     */
    private AdNetwork pickNetwork(String current) {
        AdNetwork network = AdNetwork.None;

        boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
        boolean enabledAds = AdAvailability.areAdsEnabled(context);
        if ( hasNetwork && enabledAds ) {
            String nextNetwork = chooseNetwork(context, current);
            switch (nextNetwork) {
                case "smaato":
                    if (canLoadSmaato()) {
                        network = AdNetwork.Smaato;
                    }
                    break;
                case "admob":
                    if (canLoadAdMob()) {
                        network = AdNetwork.AdMob;
                    }
                    break;
                case "facebook":
                    if (canLoadFacebook()) {
                        network = AdNetwork.Facebook;
                    }
                    break;
            }
        }

        return network;
    }

    /**
     * Trusts currentNetwork only if the SDK object also reports ready, so a flag left set for a
     * replaced or destroyed ad yields None.
     */
    private AdNetwork getReadyNetwork() {
        AdNetwork readyNetwork = AdNetwork.None;

        boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
        boolean enabledAds = AdAvailability.areAdsEnabled(context);
        if ( hasNetwork && enabledAds && interstitialTypes != null ) {
            switch (currentNetwork.name().toLowerCase()) {
                case "smaato":
                    if ( smaatoAd != null && smaatoAd.isInterstitialReady() ) {
                        readyNetwork = AdNetwork.Smaato;
                    }
                    break;
                case "admob":
                    if ( adMobAd != null && adMobAd.isLoaded() ) {
                        readyNetwork = AdNetwork.AdMob;
                    }
                    break;
                case "facebook":
                    if ( facebookAd != null && facebookAd.isAdLoaded() ) {
                        readyNetwork = AdNetwork.Facebook;
                    }
                    break;
            }
        }

        return readyNetwork;
    }


    private void createSmaatoAd(Context context) {
        DictionaryManager aMan = DictionaryManager.getInstance(context);

        smaatoAd = new Interstitial(context);
        smaatoAd.setInterstitialAdListener(this);
        smaatoAd.getAdSettings().setPublisherId(aMan.getSmaatoPublisherId());
        smaatoAd.getAdSettings().setAdspaceId(aMan.getSmaatoAdspaceId());
        smaatoAd.setLocationUpdateEnabled(false);
        smaatoAd.getAdSettings().setHttpsOnly(false);
    }

    /**
     * Returns the entry after currentNet, wrapping to the start. With types smaato, admob,
     * facebook: "admob" gives "facebook", "facebook" gives "smaato", and an unlisted value gives
     * "smaato".
     */
    private String nextNetworkType(String currentNet) {
        String net = currentNet;

        if (interstitialTypes != null && net != null) {
            int index = -1;
            for (int i=0; i<interstitialTypes.length; i++) {
                String type = interstitialTypes[i];
                if ( net.equals(type) ) {
                    index = i;
                    break;
                }
            }

            // A value that was not found leaves index at -1, which is below length-1, so index+1
            // selects entry 0.
            if ( index < interstitialTypes.length-1 ) {
                net = interstitialTypes[index+1];
            } else {
                net = interstitialTypes[0];
            }
        }

        return net;
    }

    /**
     * Tries each configured slot at most once, starting after current. Smaato counts only if its
     * ad object exists, and Facebook only if it is enabled. Returns "none" when nothing qualifies,
     * as with no configured types.
     */
    private String chooseNetwork(Context context, String current) {
        String next = current;

        boolean found = false;
        // Limited to one pass, so each slot is tried at most once; after a full pass the start
        // value itself is checked last.
        for (int i=0; interstitialTypes != null && i<interstitialTypes.length; i++) {
            next = nextNetworkType(next);

            switch (next) {
                case "smaato":
                    if ( smaatoAd != null ) {
                        found = true;
                    }
                    break;
                case "admob":
                    found = true;
                    break;
                case "facebook":
                    if ( AdAvailability.isFacebookAvailable(context) ) {
                        found = true;
                    }
                    break;
            }

            if ( found ) break;
        }

        if ( !found ) {
            next = "none";
        }

        return next;
    }

    private boolean hasCurrentNetwork() {
        return currentNetwork != AdNetwork.None;
    }

    /**
     * With no current network, loadTime stays -1 and the result is false.
     */
    private boolean isStale() {
        long now = System.currentTimeMillis();
        long loadTime = -1;

        switch (currentNetwork) {
            case Smaato:
                loadTime = now - smaatoLoadTime;
                break;
            case AdMob:
                loadTime = now - adMobLoadTime;
                break;
            case Facebook:
                loadTime = now - facebookLoadTime;
                break;
        }

        // 30 minutes, that is 1,800,000 ms measured from the start of the load.
        return loadTime > 30 * 60 * 1000;
    }

    /**
     * Builds a new AdMob object on each call, with its own listener bound to that object;
     * immersive mode is set only on API 19 and above.
     */
    private void loadAdMob() {
        String adMobAdUnitId = DictionaryManager.getInstance(context).getAdMobAdUnitId();

        adMobAd = new InterstitialAd(context);
        adMobAd.setAdListener(new AdMobListener(adMobAd));
        adMobAd.setAdUnitId(adMobAdUnitId);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            adMobAd.setImmersiveMode(true);
        }

        // Clears any earlier ready flag so a stale network is not shown while this load is in
        // flight.
        currentNetwork = AdNetwork.None;

        AdRequest adRequest = new AdRequest.Builder().build();
        adMobAd.loadAd(adRequest);
        adMobLoadTime = System.currentTimeMillis();
    }

    private void loadFacebook() {
        String fbPlacementId = DictionaryManager.getInstance(context).getFacebookPlacementId();

        // The previous Facebook object is destroyed before the field is replaced.
        if ( facebookAd != null ) {
            facebookAd.destroy();
        }

        facebookAd = new com.facebook.ads.InterstitialAd(context, fbPlacementId);
        facebookAd.setAdListener(this);

        currentNetwork = AdNetwork.None;

        facebookAd.loadAd();
        facebookLoadTime = System.currentTimeMillis();
    }

    /**
     * Continues the rotation after a failed load; unlike pickNetwork, it does not check
     * connectivity or whether ads are enabled.
     */
    private void loadNextNetwork(String failedNetwork) {
        String nextNetwork = chooseNetwork(context, failedNetwork);
        switch (nextNetwork) {
            case "smaato":
                // Each network rechecks its load limit, so a network that failed less than 5
                // seconds ago is not asked again and the rotation ends.
                if ( canLoadSmaato() ) {
                    loadSmaato();
                }
                break;
            case "admob":
                if ( canLoadAdMob() ) {
                    loadAdMob();
                }
                break;
            case "facebook":
                if ( canLoadFacebook() ) {
                    loadFacebook();
                }
                break;
        }
    }

    private void loadSmaato() {
        // Reuses the existing Smaato object; chooseNetwork picks "smaato" only when that object
        // exists.
        currentNetwork = AdNetwork.None;

        smaatoAd.asyncLoadNewBanner();
        smaatoLoadTime = System.currentTimeMillis();
    }

    private void fetchRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Parsed as a dash-separated order, for example "admob-facebook" becomes the entries admob
        // and facebook.
        String types = firebaseRemoteConfig.getString("interstitial_type_new");
        interstitialTypes = null;
        if (!TextUtils.isEmpty(types)) {
            interstitialTypes = types.split("-");
        }
    }

    /**
     * Needs both Smaato ids to differ from -1, and an ad that is not ready and was last requested
     * more than 5000 ms ago. Example: a request 3000 ms ago with no ready ad returns false.
     */
    private boolean canLoadSmaato() {
        DictionaryManager aMan = DictionaryManager.getInstance(context);
        long siteId = aMan.getSmaatoAdspaceId();
        long publisherId = aMan.getSmaatoPublisherId();
        long deltaLoadTime = System.currentTimeMillis() - smaatoLoadTime;

        boolean hasRequiredControlData = siteId != -1 && publisherId != -1;
        boolean hasNoAd = smaatoAd == null;
        boolean needsRefresh =
                smaatoAd != null &&
                !smaatoAd.isInterstitialReady() &&
                deltaLoadTime > 5000;

        return hasRequiredControlData && (hasNoAd || needsRefresh);
    }

    /**
     * Unlike the other checks, this ignores whether the current AdMob ad is loaded, so any ad
     * older than 5000 ms may be replaced, provided the unit id is non-null.
     */
    private boolean canLoadAdMob() {
        String adMobAdUnitId = DictionaryManager.getInstance(context).getAdMobAdUnitId();
        long deltaLoadTime = System.currentTimeMillis() - adMobLoadTime;

        boolean hasRequiredControlData = adMobAdUnitId != null;
        boolean hasNoAd = adMobAd == null;
        boolean needsRefresh = hasNoAd || deltaLoadTime > 5000;

        return hasRequiredControlData && needsRefresh;
    }

    /**
     * Same rule as Smaato, except that the only required value is a non-null placement id.
     */
    private boolean canLoadFacebook() {
        String fbPlacementId = DictionaryManager.getInstance(context).getFacebookPlacementId();
        long deltaLoadTime = System.currentTimeMillis() - facebookLoadTime;

        boolean hasRequiredControlData = fbPlacementId != null;
        boolean hasNoAd = facebookAd == null;
        boolean needsRefresh =
                facebookAd != null &&
                !facebookAd.isAdLoaded() &&
                deltaLoadTime > 5000;

        return hasRequiredControlData && (hasNoAd || needsRefresh);
    }

    //region SmaatoAd Callbacks
    @Override
    public void onReadyToShow() {
        // Marks Smaato as showable; getReadyNetwork still checks isInterstitialReady before
        // showing it.
        currentNetwork = AdNetwork.Smaato;
    }

    @Override
    public void onFailedToLoadAd() {
        loadNextNetwork("smaato");
    }

    /**
     * Display and click callbacks change no state; only load success and failure drive the
     * rotation.
     */
    @Override
    public void onWillShow() {
    }

    @Override
    public void onWillClose() {
    }

    @Override
    public void onWillOpenLandingPage() {
    }
    //endregion

    //region FacebookAd Callbacks
    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        loadNextNetwork("facebook");
    }

    @Override
    public void onAdLoaded(Ad ad) {
        currentNetwork = AdNetwork.Facebook;
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
    //endregion

    //region AdMobAd Callbacks
    private class AdMobListener extends AdListener {
        /**
         * Bound to one AdMob object, which may differ from adMobAd after a later loadAdMob call.
         */
        InterstitialAd ad;
        private AdMobListener(InterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // A load finished on this listener's object marks AdMob as ready; getReadyNetwork
            // still checks adMobAd.isLoaded.
            currentNetwork = AdNetwork.AdMob;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            loadNextNetwork("admob");
        }

        /**
         * Reloads this listener's own object; adMobLoadTime is not updated, so the 5-second and
         * 30-minute checks still count from the last loadAdMob.
         */
        @Override
        public void onAdClosed() {
            super.onAdClosed();

            // create a new request
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            // create a new request
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

            // create a new request
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }
    }
    //endregion
}
