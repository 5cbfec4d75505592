/*
 * Shows one native ad inside a frame layout. The ad network is picked from an order read from
 * Firebase Remote Config, and the code falls back to the next network when a load fails.
 * Construction inflates a Facebook view and an AdMob container, hides both and starts a request.
 * refreshAd walks the order through getNextAdType and loadAdOfType, and each network's listener
 * either fills and shows its view or calls loadAdOfType with its own name to move on. The
 * adRequested flag ties these together: hideAd clears it, so later AdMob results are not added to
 * the view and failures stop failing over. Results reach an optional SmartNativeAdListener as
 * onAdLoaded or onNoAd.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Smart native Ad.
 */
public class SmartNativeAd extends FrameLayout {
    public static List<AdView> adViews = new ArrayList<>();

    private AdMobListener admobAd;
    private SmartNativeAdListener listener;
    private NativeAd facebookAd;
    private String[] adNetworkOrder;

    private String admobPlacementId;
    private String facebookPlacementId;

    /**
     * Set when a request starts and cleared by hideAd. The listeners check it so late results are
     * not shown and failures do not start another load.
     */
    private boolean adRequested = false;
    private boolean loading = false;
    private boolean failed = false;

    /**
     * Time in milliseconds of the last load request for each network, or -1 before the first.
     * canLoadAdmob and canLoadFacebook measure from these values.
     */
    private long admobLoadTime = -1;
    private long facebookLoadTime = -1;

    /**
     * Both views stay children of this layout for its whole life; only their visibility and the
     * container's contents change.
     */
    private View facebookAdView;
    private FrameLayout admobAdContainer;

    /**
     * created for inflating from XML
     */
    public SmartNativeAd (Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Placement ids are read once here and never re-read, so every later request from this
        // view uses these values.
        admobPlacementId = DictionaryManager.getInstance(context).getAdMobNativeUnitId();
        facebookPlacementId = DictionaryManager.getInstance(context).getFacebookNativeId();

        facebookAdView = inflateFacebookLayout(context);
        admobAdContainer = inflateAdmobLayout(context);

        addView(facebookAdView);
        addView(admobAdContainer);

        // Both children start hidden so nothing shows before an ad loads. The listener is still
        // null at this point, so a small screen or a "none" result hides the view without any
        // onNoAd callback.
        hideAdViews();
        // we start loading the ad automatically
        refreshAd(context);
    }

    /**
     * Requests an ad unless one is already requested. adRequested is set before loading, so a
     * second call does nothing until hideAd runs. Starting from "none" makes nextNetwork return
     * the first entry of the order.
     */
    public void refreshAd(Context context)
    {
        if (!isScreenSmall())
        {
            if (!isAdRequested())
            {
                adRequested = true;
                fetchAdConfig();
                String lastAdType = "none";
                loadAdOfType(context, lastAdType);
            }
        }
        else
        {
            // On a small screen the view is hidden and onNoAd is sent only when a listener is set;
            // with none set, nothing changes.
            if (listener != null)
            {
                hideAd();
                listener.onNoAd();
            }
        }
    }

    /**
     * Clearing adRequested stops AdMob failover and display for results still in flight, and
     * removing the Facebook listener stops callbacks for the current Facebook ad.
     */
    public void hideAd()
    {
        adRequested = false;
        setVisibility(GONE);

        if (facebookAd != null)
            facebookAd.setAdListener(null);

    }


    /**
     * Releases the last AdMob ads but leaves adRequested and the view's visibility as they are.
     */
    public void destroyAdmobAd()
    {
        if (admobAd != null) {
            admobAd.destroyAds();
        }
    }

    /**
     * Inflated without a parent, so the layout root's own layout attributes are not applied; the
     * constructor adds it to this frame afterwards.
     */
    private FrameLayout inflateAdmobLayout(Context context) {
        return (FrameLayout) LayoutInflater.from(context).inflate(R.layout.article_native_admob, null);
    }

    /**
     * Passing this with attachToRoot false gives the view the frame's layout parameters without
     * adding it; the constructor adds it.
     */
    private View inflateFacebookLayout(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.article_native_facebook, this, false);
    }

    /**
     * Advances through the order at most twice, skipping networks that AdAvailability reports as
     * unavailable and entries that match no case. For the order facebook-admob and type "none",
     * facebook is tried first, then admob if facebook is unavailable; if admob is also unavailable
     * the loop ends and "none" is returned. For "none" with no order, nextNetwork returns "none"
     * unchanged, and that is accepted at once.
     */
    private String getNextAdType(Context context, String type) {
        String newAdType = type;
        for (int i = 0; i < 2; i++) {
            newAdType = nextNetwork(newAdType);
            boolean success = false;
            switch (newAdType) {
                case "admob":
                    success = AdAvailability.isAdMobAvailable(context);
                    break;

                case "facebook":
                    success = AdAvailability.isFacebookAvailable(context);
                    break;

                case "none":
                    success = true;
                    break;
            }
            if (success) {
                return newAdType;
            }
        }
        return "none";
    }

    /**
     * Returns the entry after current in adNetworkOrder, or "none" after the last entry. When
     * current is not in the order, the index stays -1 and the first entry is returned, so for
     * the order "facebook-admob" the value "none" maps to "facebook". A null or empty order
     * returns the input as it is.
     */
    private String nextNetwork(String current) {
        if (adNetworkOrder == null || adNetworkOrder.length <= 0 || current == null) {
            return current;
        }

        int currentIndex = -1;
        for (int i = 0; i < adNetworkOrder.length; i++) {
            if (current.equals(adNetworkOrder[i])) {
                currentIndex = i;
                break;
            }
        }

        // Example with facebook-admob: "facebook" is index 0 and 0 < 1, so "admob" is returned;
        // "admob" is index 1, which is not < 1, so "none" is returned.
        if(currentIndex < (adNetworkOrder.length -1)) {
            return adNetworkOrder[currentIndex +1];
        }
        return "none";
    }

    private void hideAdViews() {
        if (facebookAdView != null)
            facebookAdView.setVisibility(View.GONE);

        if (admobAdContainer != null)
            admobAdContainer.setVisibility(View.GONE);
    }

    public boolean isAdRequested() {
        return adRequested;
    }

    /**
     * Measures the height of the visible window frame, converts it to dp and treats anything under
     * 400 dp as small, so a frame 380 dp tall gets no ad.
     */
    private boolean isScreenSmall()
    {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);

        if (r != null)
        {
            int visibleScreenHeight = r.height();
            float dp = DisplayUtils.pxToDp(visibleScreenHeight);
            if (dp < 400f)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Fetch the article native ad network order from Firebase remote config
     */
    private void fetchAdConfig() {
        // The value is split on '-' to form the order, so "facebook-admob" becomes ["facebook",
        // "admob"]. An empty value leaves the order null, which makes getNextAdType return "none"
        // so no ad loads.
        String remoteConfig = FirebaseRemoteConfig.getInstance().getString("article_native_ad");

        // Reset first so an empty value clears an order kept from an earlier refresh.
        adNetworkOrder = null;
        if (!TextUtils.isEmpty(remoteConfig)) {
            adNetworkOrder = remoteConfig.split("-");
        }
    }

    /**
     * Load the next available ad after the given type
     *
     * @param adType the last tried ad network
     */
    private void loadAdOfType(Context context, String adType) {
        String nextAdType = getNextAdType(context, adType);

        // When ads are disabled or not allowed, the view is hidden without calling onNoAd, unlike
        // the "none" case below.
        if (isAdEnabled(context)) {
            // ads enabled
            setVisibility(VISIBLE);
        } else {
            hideAd();
            return;
        }
        switch (nextAdType) {
            case "admob":
                loadAdmobAd(context);
                break;
            case "facebook":
                loadFacebookAd(context);
                break;
            case "none":
                hideAd();
                if (listener != null)
                {
                    listener.onNoAd();
                }
                break;
            default:
                throw new UnsupportedOperationException("SmartNativeAd.getNextAdType(" + adType + ") returned an unknown native Ad type: "+ nextAdType);
        }
    }

    /**
     * Loads an Admob ad
     */
    private void loadAdmobAd(final Context context) {
        // Within 1500 ms of the previous AdMob request nothing is requested, so no callback
        // follows this call and no failover starts from it.
        if (canLoadAdmob()) {
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();

            // The ads held by the previous listener are destroyed before a new listener replaces
            // it, because destroyAdmobAd can reach only the newest listener.
            if (admobAd != null) {
                admobAd.destroyAds();
            }

            admobAd = new AdMobListener(context);

            AdLoader.Builder builder = new AdLoader.Builder(context, admobPlacementId);
            // Install ads are requested only when NetworkUtils allows them. Content ads are always
            // requested, and the same listener handles both formats and any failure.
            if (NetworkUtils.areInstallAdsAllowed(context)) {
                builder.forAppInstallAd(admobAd);
            }
            builder
                    .forContentAd(admobAd)
                    .withAdListener(admobAd)
                    .withNativeAdOptions(adOptions);
            AdLoader adLoader = builder.build();

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adLoader.loadAd(adRequest);
            // Stamped right after the request so canLoadAdmob measures from this call.
            admobLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Loads a Facebook ad
     */
    private void loadFacebookAd(final Context context) {
        if (canLoadFacebook()) {
            // The previous Facebook ad's views are unregistered before the field is replaced.
            if (facebookAd != null) {
                facebookAd.unregisterView();
            }

            facebookAd = new NativeAd(context, facebookPlacementId);
            // Each ad gets its own FacebookListener; hideAd clears it so a canceled request gets
            // no callbacks.
            facebookAd.setAdListener(new FacebookListener(context));
            facebookAd.loadAd();
            facebookLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Set the listener
     */
    public void setSmartNativeAdListener(SmartNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Checks whether the admob network can be loaded at this time
     *
     * @return yes/no
     */
    private boolean canLoadAdmob()
    {
        // Example: a request at 10000 ms blocks another until the clock passes 11500 ms; at a
        // difference of exactly 1500 ms it is still blocked.
        return admobLoadTime == -1 || ((System.currentTimeMillis() - admobLoadTime) > 1500);
    }

    /**
     * Checks whether the facebook network can be loaded at this time
     *
     * @return yes/no
     */
    private boolean canLoadFacebook()
    {
        // Blocked only when an ad object exists and 1500 ms or less have passed, so a request at
        // 10000 ms blocks a call at 11400 ms but not one at 11600 ms.
        boolean canLoad = true;
        if (facebookLoadTime != -1)
        {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - facebookLoadTime;
            if (facebookAd != null && diff <= 1500)
            {
                canLoad = false;
            }
        }
        return canLoad;
    }

    /**
     * Checks whether ads are enabled and allowed
     */
    private boolean isAdEnabled(Context context) {
        // Both must hold; when either fails, loadAdOfType hides the view.
        boolean enabled = AdAvailability.areAdsEnabled(context);
        boolean allowed = NetworkUtils.areAdsAllowed(context);
        return enabled && allowed;
    }

    /**
     * Listener for smart native Ads events
     */
    public interface SmartNativeAdListener {
        /**
         * Receives the network's own ad object together with "admob" or "facebook". onNoAd follows
         * a small screen or an order that yields "none".
         */
        void onAdLoaded(Object ad, String adType);
        void onNoAd();
    }

    /**
     * Listener for Admob.
     */
    private class AdMobListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

        /**
         * Hold the latest loaded ad of each format so destroyAds can release them; a new load of
         * the same format replaces the reference.
         */
        private Context context;
        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;

        private AdMobListener(Context context) {
            super();
            this.context = context;
        }


        @Override
        public void onAdFailedToLoad(int errorCode) {
            // A failure moves on to the network after admob in the order, but only while the
            // request is still active.
            super.onAdFailedToLoad(errorCode);
            if (isAdRequested()) {
                loadAdOfType(context, "admob");
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }


        private void destroyAds() {
            if (contentAd != null) {
                contentAd.destroy();
            }
            if (installAd != null) {
                installAd.destroy();
            }
        }

        private void showAdView(View adView) {
            // The Facebook view is hidden first, so only one network's ad is visible.
            hideAdViews();
            // remove any views already in the admobAdContainer
            admobAdContainer.removeAllViews();

            // If hideAd ran in the meantime, the container stays hidden and empty.
            if (isAdRequested()) {
                admobAdContainer.setVisibility(VISIBLE);
                admobAdContainer.addView(adView);
            }
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
            installAd = appInstallAd;

            LayoutInflater inflater = LayoutInflater.from(this.context);
            // Inflated with the container as parent but not attached, so its layout parameters
            // suit the container; showAdView adds it.
            View adView = inflater.inflate(R.layout.article_native_admob_install, admobAdContainer, false);

            NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) adView.findViewById(R.id.ad_install_native);

            ImageView mainImageView = (ImageView) appInstallAdView.findViewById(R.id.imageLarge);
            TextView headlineView = (TextView) appInstallAdView.findViewById(R.id.ad_install_text_headline);
            ImageView iconView = (ImageView) appInstallAdView.findViewById(R.id.ad_install_image_icon);
            Button callToAction = (Button) appInstallAdView.findViewById(R.id.ad_install_button);
            TextView price = (TextView) appInstallAdView.findViewById(R.id.ad_install_text_price);
            RatingBar rating = (RatingBar) appInstallAdView.findViewById(R.id.ad_install_rating);

            // Only the first image is shown; a null or empty list leaves the main image as
            // inflated.
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = appInstallAd.getImages();
            if (images != null) {
                if (images.size() > 0) {
                    com.google.android.gms.ads.formats.NativeAd.Image image = images.get(0);
                    if (image != null) {
                        Drawable drawable = image.getDrawable();
                        mainImageView.setImageDrawable(drawable);
                    }
                }
            }

            headlineView.setText(appInstallAd.getHeadline());
            iconView.setImageDrawable(appInstallAd.getIcon().getDrawable());
            callToAction.setText(appInstallAd.getCallToAction());

            // A null price leaves the field as inflated; an empty price shows the upper-cased free
            // string instead.
            CharSequence priceText = appInstallAd.getPrice();
            if (priceText != null) {
                if (priceText.length() > 0) {
                    price.setText(priceText);
                } else {
                    price.setText(context.getString(R.string.free).toUpperCase());
                }
            }

            // The rating is read through toString and parsed as a float. INVISIBLE rather than
            // GONE keeps the rating's space in the layout.
            if (appInstallAd.getStarRating() != null) {
                rating.setVisibility(VISIBLE);
                rating.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));
            } else {
                rating.setVisibility(View.INVISIBLE);
            }

            // Asset views are registered before setNativeAd binds the ad to this ad view.
            appInstallAdView.setHeadlineView(headlineView);
            appInstallAdView.setImageView(mainImageView);
            appInstallAdView.setIconView(iconView);
            appInstallAdView.setCallToActionView(callToAction);
            appInstallAdView.setPriceView(price);
            appInstallAdView.setStarRatingView(rating);
            appInstallAdView.setNativeAd(appInstallAd);

            // Shown before the listener is told; the content path notifies the listener first.
            showAdView(adView);
            if (listener != null) {
                listener.onAdLoaded(appInstallAd, "admob");
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd contentAd) {
            this.contentAd = contentAd;


            LayoutInflater inflater = LayoutInflater.from(this.context);
            // Inflated with no parent, so the root's layout attributes are not applied.
            View adView = inflater.inflate(R.layout.article_native_admob_content, null);

            NativeContentAdView contentAdView = (NativeContentAdView) adView.findViewById(R.id.native_ad_layout);

            // The asset views are registered first and then read back through the getters to fill
            // them.
            contentAdView.setImageView(contentAdView.findViewById(R.id.imageLarge));
            contentAdView.setLogoView(contentAdView.findViewById(R.id.ad_content_icon));
            contentAdView.setHeadlineView(contentAdView.findViewById(R.id.ad_content_text_headline));
            contentAdView.setCallToActionView(contentAdView.findViewById(R.id.ad_content_button));
            contentAdView.setAdvertiserView(contentAdView.findViewById(R.id.ad_content_text_advertiser));

            List<com.google.android.gms.ads.formats.NativeAd.Image> images = contentAd.getImages();
            if (images != null) {
                if (images.size() > 0) {
                    com.google.android.gms.ads.formats.NativeAd.Image image = images.get(0);
                    if (image != null) {
                        Drawable drawable = image.getDrawable();
                        ((ImageView) contentAdView.getImageView()).setImageDrawable(drawable);
                    }
                }
            }

            ((TextView) contentAdView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView) contentAdView.getCallToActionView()).setText(contentAd.getCallToAction());
            ((TextView) contentAdView.getAdvertiserView()).setText(contentAd.getAdvertiser());

            com.google.android.gms.ads.formats.NativeAd.Image logo = contentAd.getLogo();
            // Without a logo the logo view is set to GONE and takes no space.
            if (logo != null) {
                contentAdView.getLogoView().setVisibility(VISIBLE);
                ((ImageView) contentAdView.getLogoView()).setImageDrawable(logo.getDrawable());
            } else {
                contentAdView.getLogoView().setVisibility(View.GONE);
            }

            contentAdView.setNativeAd(contentAd);

            // The listener is told even when adRequested was cleared; in that case showAdView then
            // adds nothing.
            if (listener != null) {
                listener.onAdLoaded(contentAd, "admob");
            }
            showAdView(adView);
        }
    }

    /**
     * Listener for Facebook.
     */
    private class FacebookListener implements com.facebook.ads.AdListener {
        private Context context;


        private FacebookListener(Context context) {
            this.context = context;
        }


        @Override
        public void onError(Ad ad, AdError error) {
            // Fails over to the entry after facebook, but only while the request is still active.
            if (isAdRequested()) {
                // try the next ad network
                loadAdOfType(context, "facebook");
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            try
            {
                try
                {
                    // Both views are hidden before the cancel check, so a canceled request ends
                    // with nothing visible.
                    hideAdViews();
                }
                catch (NullPointerException e)
                {
                    // Each step runs in its own try, so a NullPointerException in one step logs an
                    // event with its own label and the later steps still run; the outer catch logs
                    // anything that escapes.
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.1");
                }
                // stop if ad loading was canceled
                if (!isAdRequested() || facebookAdView == null)
                {
                    // A canceled request returns here, leaving both views hidden and the listener
                    // not called.
                    return;
                }
                try
                {
                    facebookAdView.setVisibility(View.VISIBLE);
                }
                catch (NullPointerException e)
                {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.2");
                }

                // These start as null, so a failed lookup leaves null, and later steps that use
                // them log and continue.
                ImageView mainImageView = null;
                ImageView iconView = null;
                Button callToAction = null;
                TextView titleView = null;
                TextView bodyView = null;
                LinearLayout linearAdChoices = null;

                try
                {
                    mainImageView = (ImageView) facebookAdView.findViewById(R.id.imageLarge);
                }
                catch (NullPointerException e)
                {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.27");
                }
                try
                {
                    iconView = (ImageView) facebookAdView.findViewById(R.id.imageIcon);
                }
                catch (NullPointerException e)
                {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.3");
                }
                try
                {
                    callToAction = (Button) facebookAdView.findViewById(R.id.buttonCallToAction);
                }
                catch (NullPointerException e)
                {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.4");
                }
                try
                {
                    titleView = (TextView) facebookAdView.findViewById(R.id.textTitle);
                }
                catch (NullPointerException e)
                {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.5");
                }
                try
                {
                    bodyView = (TextView) facebookAdView.findViewById(R.id.textBody);
                }
                catch (NullPointerException e)
                {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.6");
                }
                try
                {
                    linearAdChoices = (LinearLayout) facebookAdView.findViewById(R.id.linearAdChoices);
                }
                catch (NullPointerException e)
                {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.7");
                }

                // Everything below, including the listener callback, runs only when facebookAd is
                // set.
                if (facebookAd != null)
                {
                    // Unregister last ad
                    try
                    {
                        // Clears any earlier view registration before this ad registers its views.
                        facebookAd.unregisterView();
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.8");
                    }

                    // Getting the image
                    NativeAd.Image adCoverImage = null;
                    try
                    {
                        adCoverImage = facebookAd.getAdCoverImage();
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.28");
                    }
                    try
                    {
                        // The Facebook SDK downloads the cover image and the icon into their
                        // views.
                        NativeAd.downloadAndDisplayImage(adCoverImage, mainImageView);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.29");
                    }

                    // Getting the icon
                    NativeAd.Image adIcon = null;
                    try
                    {
                        adIcon = facebookAd.getAdIcon();
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.9");
                    }
                    try
                    {
                        NativeAd.downloadAndDisplayImage(adIcon, iconView);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.10");
                    }

                    // Putting the call to action
                    try
                    {
                        callToAction.setText(facebookAd.getAdCallToAction());
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.11");
                    }

                    // Setting the Text
                    String title = null;
                    try
                    {
                        title = facebookAd.getAdTitle();
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.12");
                    }
                    // A null or empty title leaves the title view's text and line limits as they
                    // are.
                    if (!TextUtils.isEmpty(title))
                    {
                        // Titles over 20 characters get two lines and the body one; shorter titles
                        // get one line and the body two. A 25-character title therefore shows on
                        // two lines above a one-line body.
                        if (title.length() > 20)
                        {
                            try
                            {
                                titleView.setMaxLines(2);
                            }
                            catch (NullPointerException e)
                            {
                                MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.13");
                            }
                            try
                            {
                                bodyView.setMaxLines(1);
                            }
                            catch (NullPointerException e)
                            {
                                MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.14");
                            }
                        }
                        else
                        {
                            try
                            {
                                titleView.setMaxLines(1);
                            }
                            catch (NullPointerException e)
                            {
                                MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.15");
                            }
                            try
                            {
                                bodyView.setMaxLines(2);
                            }
                            catch (NullPointerException e)
                            {
                                MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.16");
                            }
                        }
                        try
                        {
                            titleView.setText(title);
                        }
                        catch (NullPointerException e)
                        {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.17");
                        }
                    }

                    try
                    {
                        bodyView.setText(facebookAd.getAdBody());
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.18");
                    }

                    // Adding the AdChoices icon
                    AdChoicesView adChoicesView = null;
                    // The AdChoices view replaces whatever the container held for an earlier ad.
                    try
                    {
                        adChoicesView = new AdChoicesView(context, facebookAd, true);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.19");
                    }
                    try
                    {
                        linearAdChoices.removeAllViews();
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.20");
                    }
                    try
                    {
                        linearAdChoices.addView(adChoicesView);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.21");
                    }

                    // The image, icon, button, title and body become click targets; entries left
                    // null by failed lookups are added as well.
                    List<View> clickableViews = new ArrayList<>();
                    try
                    {
                        clickableViews.add(mainImageView);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.22");
                    }
                    try
                    {
                        clickableViews.add(iconView);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.22");
                    }
                    try
                    {
                        clickableViews.add(callToAction);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.23");
                    }
                    try
                    {
                        clickableViews.add(titleView);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.24");
                    }
                    try
                    {
                        clickableViews.add(bodyView);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.25");
                    }

                    try
                    {
                        // Registers the whole Facebook layout for the ad, with the listed views as
                        // its click targets.
                        facebookAd.registerViewForInteraction(facebookAdView, clickableViews);
                    }
                    catch (NullPointerException e)
                    {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.26");
                    }

                    if (listener != null)
                    {
                        // Reports the ad passed to this callback, tagged "facebook".
                        listener.onAdLoaded(ad, "facebook");
                    }
                }
            }
            catch (NullPointerException e)
            {
                MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.27");
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}
