/*
 * Shows one advertisement at a time inside a frame. It rotates between AdMob and Facebook banners,
 * their native formats, a Smaato banner and an in-app "go premium" image, in an order read from
 * Firebase Remote Config. The constructor builds every child view up front, hides them and calls
 * load, which splits the "banner_type_new" value on "-" and asks showBanner for the first usable
 * type. showBanner picks the next type through resolveBannerType and isTypeAvailable, then starts
 * that network's request. Each network's listener either reveals its own view after hideAll or, on
 * failure or for Smaato a timeout, calls showBanner with its own type so the rotation moves past
 * it. The showing flag, set by showBanner and cleared by stop, decides whether late callbacks may
 * display anything, and per-network request timestamps refuse requests that come less than 1.5
 * seconds after the previous one.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.util.BitmapUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Children are switched by visibility rather than added and removed. The Facebook banner is the
 * exception: destroyAds drops it, and the load and loaded paths build and add a new one.
 */
public class SmartAdBanner extends FrameLayout {

    /**
     * Every Facebook banner created here is appended to this shared static list, including ones
     * built again after destroyAds.
     */
    public static List<com.facebook.ads.AdView> adViews = new ArrayList<com.facebook.ads.AdView>();

    private ImageView premiumButton;
    private com.google.android.gms.ads.AdView adMobBanner;
    private AdView facebookBanner;
    private BannerView smaatoBanner;


    /**
     * Read once in the constructor from DictionaryManager. An empty AdMob or Facebook id makes
     * that type unavailable in both resolveBannerType and isTypeAvailable.
     */
    private String adMobUnitId;
    private String adMobNativeUnitId;
    private String facebookPlacementId;
    private String facebookNativeId;
    private long smaatoPublisherId;
    private long smaatoAdspaceId;

    /**
     * Inflated once and reused; each loaded Facebook native ad is bound to it after the previous
     * one is unregistered.
     */
    private View facebookNativeView;
    /**
     * Container for whichever AdMob native layout arrived last; showNativeAd replaces its
     * children.
     */
    private FrameLayout adMobNativeView;

    private BannerSizeListener sizeListener;
    private PremiumListener premiumListener;
    /**
     * Created once along with the Smaato banner. loadSmaatoBanner registers it again on every
     * permitted request, and stop removes all of those registrations.
     */
    private SmaatoListener smaatoListener;
    /**
     * Replaced on each AdMob native request. Destroying the old instance makes it discard any ads
     * it delivers later.
     */
    private AdMobNativeListener adMobNativeListener;

    /**
     * True from showBanner until stop. Callbacks that arrive while it is false may hide views but
     * show nothing and do not advance the rotation.
     */
    private boolean showing = false;
    /**
     * Set when a banner ad has arrived. The AdMob and Smaato flags then block further requests in
     * their canRequest checks.
     */
    private boolean adMobLoaded = false;
    private boolean facebookLoaded = false;
    private boolean smaatoLoaded = false;

    /**
     * Time of the last request in milliseconds, or -1 before the first one; the canRequest methods
     * measure the gap from it.
     */
    private long adMobLoadTime = -1;
    private long adMobNativeLoadTime = -1;
    private long facebookLoadTime = -1;
    private long facebookNativeLoadTime = -1;
    private long smaatoLoadTime = -1;

    /**
     * The most recent Facebook native request. FacebookNativeListener ignores ads from any other
     * instance.
     */
    private NativeAd facebookNative;

    /**
     * Remote order of banner types, or null when the remote value is empty; nextBannerType walks
     * it.
     */
    private String[] bannerTypes;

    /**
     * Builds a full-width, wrap-height AdMob smart banner centred in the frame. Its listener feeds
     * loads and failures back into the rotation.
     */
    private com.google.android.gms.ads.AdView createAdMobBanner(Context context) {
        com.google.android.gms.ads.AdView banner = new com.google.android.gms.ads.AdView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        banner.setLayoutParams(params);
        banner.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        banner.setBackgroundResource(R.color.color_ad_background);
        banner.setAdUnitId(adMobUnitId);
        banner.setAdListener(new AdMobBannerListener(context));
        return banner;
    }

    private com.facebook.ads.AdView createFacebookBanner(Context context) {
        // The 90-high Facebook size is used when the multi-pane resource flag is set, and the
        // 50-high size otherwise.
        com.facebook.ads.AdSize fbSize = isMultiPane(context) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        com.facebook.ads.AdView banner = new com.facebook.ads.AdView(context, facebookPlacementId, fbSize);
        banner.setAdListener(new FacebookBannerListener(context));
        adViews.add(banner);
        return banner;
    }

    private ImageView createPremiumButton(final Context context) {
        ImageView button = new ImageView(context);
        button.setImageResource(R.drawable.banner_go_premium);
        button.setBackgroundResource(R.color.color_ad_background);
        // Each click is logged first, then premiumListener is notified; the listener may be unset,
        // in which case only the log happens.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MonetizationEvents.logEvent(context, "Banner_Go_Premium_Click");
                if (premiumListener != null) {
                    premiumListener.onGoPremiumClicked();
                }
            }
        });
        return button;
    }

    /**
     * Inflated with no parent, so its root layout attributes are not applied; addView in the
     * constructor gives it the frame's default layout parameters.
     */
    private FrameLayout inflateAdMobNativeLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout nativeView = (FrameLayout)inflater.inflate(R.layout.native_banner_admob, null);


        return nativeView;
    }

    /**
     * Passing the frame as parent without attaching keeps the layout's own size attributes; the
     * constructor adds the view afterwards.
     */
    private View inflateFacebookLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.native_banner_facebook, SmartAdBanner.this, false);
    }

    /**
     * Configures a 320 by 50 dp Smaato banner, converting dp to pixels for both its layout size
     * and its ad settings. Automatic reload is on, with a frequency of 60, and location updates
     * are off.
     */
    private BannerView createSmaatoBanner(Context context) {
        BannerView banner = new BannerView(context);

        smaatoListener = new SmaatoListener(context);

        banner.getAdSettings().setAdDimension(AdDimension.DEFAULT);
        banner.getAdSettings().setPublisherId(smaatoPublisherId);
        banner.getAdSettings().setAdspaceId(smaatoAdspaceId);
        banner.setAutoReloadEnabled(true);
        banner.setAutoReloadFrequency(60);


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) DisplayUtils.dpToPx(320), (int) DisplayUtils.dpToPx(50));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        banner.setLayoutParams(params);
        banner.getAdSettings().setBannerWidth((int) DisplayUtils.dpToPx(320));
        banner.getAdSettings().setBannerHeight((int) DisplayUtils.dpToPx(50));
        banner.setLocationUpdateEnabled(false);

        return banner;
    }

    /**
     * The ids must be assigned before the create methods run, because those methods pass the unit
     * and placement ids into the ad views. All children are added and hidden before load, which
     * may reveal one at once.
     */
    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        adMobUnitId = DictionaryManager.getInstance(context).getAdMobUnitId();
        adMobNativeUnitId = DictionaryManager.getInstance(context).getAdMobNativeUnitId();
        facebookPlacementId = DictionaryManager.getInstance(context).getFacebookPlacementId();
        facebookNativeId = DictionaryManager.getInstance(context).getFacebookNativeId();
        smaatoPublisherId = DictionaryManager.getInstance(context).getSmaatoPublisherId();
        smaatoAdspaceId = DictionaryManager.getInstance(context).getSmaatoAdspaceId();

        smaatoBanner = createSmaatoBanner(context);
        adMobBanner = createAdMobBanner(context);
        facebookBanner = createFacebookBanner(context);
        premiumButton = createPremiumButton(context);
        facebookNativeView = inflateFacebookLayout(context);
        adMobNativeView = inflateAdMobNativeLayout(context);

        addView(smaatoBanner);
        addView(adMobBanner);
        addView(facebookBanner);
        addView(premiumButton);
        addView(facebookNativeView);
        addView(adMobNativeView);
        // hideAll also pauses the AdMob banner until a later load or loaded callback resumes it.
        hideAll();
        load(context);
    }

    /**
     * The Facebook banner is set to null so that loadFacebookBanner and FacebookBannerListener
     * build a new one if the rotation returns to Facebook. The AdMob and Smaato banners are
     * destroyed but the fields keep them.
     */
    public void destroyAds() {
        adMobBanner.destroy();
        if(facebookBanner != null) {
            facebookBanner.destroy();
        }
        facebookBanner = null;
        if(adMobNativeListener != null) {
            adMobNativeListener.destroy();
        }
        if(smaatoBanner != null) {
            smaatoBanner.destroy();
        }
    }

    /**
     * Steps through the remote order starting after bannerType and returns the first type whose
     * check in the switch passes. For example, with order admob-facebook-smaato, bannerType
     * "admob" and an empty Facebook id, the steps are facebook (rejected) then smaato, which is
     * returned if Smaato is enabled. When no step passes, the result is "ms" if the premium banner
     * is enabled, else "none".
     */
    private String resolveBannerType(Context context, String bannerType) {
        boolean ok = false;
        String type = bannerType;
        // Bounded at six steps, so an order where nothing passes ends instead of cycling. With no
        // remote order, nextBannerType returns its input, so the same type is checked on every
        // step.
        for(int i = 0; i < 6; i++) {
            type = nextBannerType(context, type);
            // A type not listed in the switch leaves ok false, and the loop steps on.
            switch (type) {
                case "facebook_n":
                    ok = AdAvailability.isFacebookNativeEnabled(context);
                    break;
                case "facebook":
                    // Facebook and AdMob banners need an id; an empty one moves on to the next
                    // type, as isTypeAvailable would reject it.
                    ok = !TextUtils.isEmpty(facebookPlacementId);
                    break;
                case "admob_n":
                    ok = AdAvailability.isAdMobNativeEnabled(context);
                    break;
                case "admob":
                    ok = !TextUtils.isEmpty(adMobUnitId);
                    break;
                case "smaato":
                    ok = AdAvailability.isSmaatoEnabled(context);
                    break;
                case "ms":
                    ok = true;
                    break;
            }
            if(ok) {
                break;
            }
        }

        return ok ? type : (AdAvailability.isGoPremiumBannerEnabled(context) ? "ms" : "none");
    }

    // Returns the type after the current one in the remote order, starting over when the end is reached
    private String nextBannerType(Context context, String current) {
        if (bannerTypes == null || current == null) {
            return current;
        }

        // A current type missing from the order, such as the initial "none", leaves idx at -1, so
        // bannerTypes[0] is returned.
        int idx = -1;

        for (int i = 0; i < bannerTypes.length; i++) {
            if (current.equals(bannerTypes[i])) {
                idx = i;
                break;
            }
        }
        if (idx < bannerTypes.length - 1) {
            return bannerTypes[idx + 1];
        }

        // After the last entry, "ms" is inserted when the premium banner is enabled. If "ms" is
        // not in the list, the step after it yields the first entry again.
        return AdAvailability.isGoPremiumBannerEnabled(context) ? "ms" : bannerTypes[0];
    }

    private boolean isAdMobLoaded() {
        return adMobLoaded;
    }

    private boolean isFacebookLoaded() {
        return facebookLoaded;
    }

    private boolean isSmaatoLoaded() {
        return smaatoLoaded;
    }

    /**
     * Each ad-loaded callback calls this before revealing its own view. Pausing here keeps the
     * hidden AdMob banner paused; loadAdMobBanner and its loaded callback resume it.
     */
    private void hideAll() {
        if(smaatoBanner != null) {
            smaatoBanner.setVisibility(GONE);
        }
        if (facebookBanner != null) {
            facebookBanner.setVisibility(GONE);
        }
        if (adMobBanner != null) {
            adMobBanner.setVisibility(GONE);
            adMobBanner.pause();
        }
        if (premiumButton != null) {
            premiumButton.setVisibility(GONE);
        }
        if (facebookNativeView != null) {
            facebookNativeView.setVisibility(GONE);
        }
        if (adMobNativeView != null) {
            adMobNativeView.setVisibility(GONE);
        }
    }

    /**
     * Without a context, the single-pane layout is assumed.
     */
    private boolean isMultiPane(Context context) {
        return context != null ? context.getResources().getBoolean(R.bool.multi_pane_layout) : false;
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // sizeListener is called without a null check, so setBannerSizeChangedListener must run
        // before the view is first sized.
        sizeListener.onBannerSizeChanged();
    }

    public interface BannerSizeListener {
        void onBannerSizeChanged();
    }

    public interface PremiumListener {
        void onGoPremiumClicked();
    }

    /**
     * Reads the order as a dash-separated list; for example "admob_n-facebook-smaato" gives three
     * entries, tried in that order. An empty value leaves bannerTypes null.
     */
    private void loadRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String bannerTypeRemote = firebaseRemoteConfig.getString("banner_type_new");
        bannerTypes = null;
        if(!TextUtils.isEmpty(bannerTypeRemote)) {
            bannerTypes = bannerTypeRemote.split("-");
        }
    }

    public void stop() {
        // Clearing showing first means listeners that fire afterwards show nothing and do not call
        // showBanner.
        showing = false;

        if(smaatoBanner != null && smaatoListener != null) {
            // loadSmaatoBanner adds the same listener on every request, so removal repeats until
            // the banner reports that nothing was removed.
            while (smaatoBanner.removeAdListener(smaatoListener)) {

            }
        }
        if (adMobBanner != null) {
            adMobBanner.pause();
        }
        if(premiumButton != null) {
            // The premium image is cleared here; showPremiumFallback sets it again when the image
            // is next shown.
            premiumButton.setImageBitmap(null);
        }
        if(facebookNative != null) {
            facebookNative.setAdListener(null);
        }
        setVisibility(GONE);
    }

    /**
     * Rereads the remote order each time, then starts from "none", which nextBannerType maps to
     * the first entry.
     */
    public void load(Context context) {

        loadRemoteConfig();

        showBanner(context, "none");
    }

    /**
     * bannerType names the type just tried or just failed, and resolution starts after it.
     * Listeners pass their own type on failure; for example, an AdMob failure calls this with
     * "admob", so the entry after it is tried next.
     */
    public void showBanner(Context context, String bannerType) {
        showing = true;

        // Moving on from Facebook deactivates the current AdMob native listener, so an ad it still
        // delivers is destroyed instead of shown.
        if("facebook".equals(bannerType) && adMobNativeListener != null) {
            adMobNativeListener.destroy();
        }

        String resolvedBannerType = resolveBannerType(context, bannerType);
        // A type that resolveBannerType accepted is checked again here, against ads being enabled
        // and the configured ids. Failing this check hides the whole banner and stops it, which is
        // also what happens for "none".
        if (isTypeAvailable(context, resolvedBannerType)) {
            setVisibility(VISIBLE);
            // Without network, every type falls back to the premium image.
            if(NetworkUtils.isNetworkAvailable(context)) {
                switch (resolvedBannerType) {
                    case "admob":
                        loadAdMobBanner(context);
                        break;
                    case "admob_n":
                        loadAdMobNative(context);
                        break;
                    case "facebook":
                        loadFacebookBanner(context);
                        break;
                    case "facebook_n":
                        loadFacebookNative(context);
                        break;
                    case "smaato":
                        loadSmaatoBanner(context);
                        break;
                    // Reached for "ms", which shows the premium image.
                    default:
                        showPremiumFallback();
                        break;
                }
            } else {
                showPremiumFallback();
            }
        } else {
            setVisibility(GONE);
            stop();
        }
    }

    /**
     * An empty unit id skips to the type after "admob". The view is shown and resumed even when
     * canRequestAdMob refuses a new request.
     */
    private void loadAdMobBanner(Context context) {
        if(!TextUtils.isEmpty(adMobUnitId)) {
            adMobBanner.setVisibility(VISIBLE);
            adMobBanner.resume();

            if (canRequestAdMob()) {
                adMobLoadTime = System.currentTimeMillis();
                adMobBanner.loadAd(new AdRequest.Builder().build());
            }
        } else {
            showBanner(context, "admob");
        }
    }

    /**
     * Each permitted request gets a fresh listener, and the previous one is destroyed along with
     * the ads it held. Content ads are always requested; app-install ads only when NetworkUtils
     * allows them. Nothing becomes visible here; showNativeAd reveals the container when an ad
     * arrives.
     */
    private void loadAdMobNative(Context context) {

        if (canRequestAdMobNative()) {
            NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();
            if(adMobNativeListener != null) {
                adMobNativeListener.destroy();
            }
            adMobNativeListener = new AdMobNativeListener(context);
            AdLoader.Builder builder = new AdLoader.Builder(context, adMobNativeUnitId);
            builder.forContentAd(adMobNativeListener);
            builder.withAdListener(adMobNativeListener);
            builder.withNativeAdOptions(nativeAdOptions);

            if(NetworkUtils.areInstallAdsAllowed(context)) {
                builder.forAppInstallAd(adMobNativeListener);
            }


            AdLoader adLoader = builder.build();
            adLoader.loadAd(new AdRequest.Builder().build());
            adMobNativeLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Clearing facebookLoaded before canRequestFacebook means only the 1.5 s gap can block a
     * request here. A null banner, left by destroyAds, is rebuilt and added.
     */
    private void loadFacebookBanner(Context context) {
        if (!TextUtils.isEmpty(facebookPlacementId)) {
            facebookLoaded = false;
            if (facebookBanner == null) {
                facebookBanner = createFacebookBanner(context);
                addView(facebookBanner);
            }
            facebookBanner.setVisibility(VISIBLE);
            if (canRequestFacebook()) {
                facebookLoadTime = System.currentTimeMillis();
                facebookBanner.loadAd();
            }
        } else {
            // An empty placement id advances past "facebook".
            showBanner(context, "facebook");
        }
    }

    /**
     * The previous native ad is unregistered from the shared view before it is replaced;
     * FacebookNativeListener then shows only ads from this newest instance.
     */
    private void loadFacebookNative(Context context) {
        if (canRequestFacebookNative()) {
            if(facebookNative != null) {
                facebookNative.unregisterView();
            }
            facebookNative = new NativeAd(context, facebookNativeId);
            facebookNative.setAdListener(new FacebookNativeListener(context));
            facebookNative.loadAd();
            facebookNativeLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Clearing adMobLoaded lets the next AdMob banner request pass canRequestAdMob. Setting the
     * image again restores the bitmap that stop cleared.
     */
    private void showPremiumFallback() {
        hideAll();
        adMobLoaded = false;
        premiumButton.setVisibility(VISIBLE);
        premiumButton.setImageResource(R.drawable.banner_go_premium);
        Context context = getContext();
        if(context != null) {
            MonetizationEvents.logEvent(context, "Banner_Go_Premium_Show");
        }
    }

    private void loadSmaatoBanner(Context context) {
        if(AdAvailability.isSmaatoEnabled(context)) {
            smaatoBanner.setVisibility(VISIBLE);
            // The listener is added on each permitted request, so it may be registered several
            // times; stop removes every copy.
            if (canRequestSmaato()) {
                smaatoLoadTime = System.currentTimeMillis();
                smaatoBanner.addAdListener(smaatoListener);
                smaatoBanner.asyncLoadNewBanner();
            }
        } else {
            showBanner(context, "admob");
        }
    }

    public void setBannerSizeChangedListener(BannerSizeListener listener) {
        sizeListener = listener;
    }

    public void setOnGoPremiumListener(PremiumListener listener) {
        premiumListener = listener;
    }

    /**
     * The first request always passes. Later ones pass only if no ad has loaded and more than 1500
     * ms have passed: with a request at 10,000 ms, a call at 11,000 ms is refused and one at
     * 11,600 ms passes. Once an ad has loaded, requests stay refused until showPremiumFallback
     * clears the flag.
     */
    private boolean canRequestAdMob() {
        if (adMobLoadTime == -1) {
            return true;
        } else {
            if (!isAdMobLoaded()) {
                long currentTime = System.currentTimeMillis();
                return (currentTime - adMobLoadTime) > 1500;
            } else {
                return false;
            }
        }
    }

    /**
     * Only the time gap limits native requests; an ad already loaded does not block a new one.
     */
    private boolean canRequestAdMobNative() {
        if (adMobNativeLoadTime == -1) {
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            return (currentTime - adMobNativeLoadTime) > 1500;
        }
    }

    /**
     * Same rule as canRequestAdMob, but loadFacebookBanner clears the loaded flag just before
     * calling this.
     */
    private boolean canRequestFacebook() {
        if (facebookLoadTime == -1) {
            return true;
        } else {
            if (!isFacebookLoaded()) {
                long currentTime = System.currentTimeMillis();
                return (currentTime - facebookLoadTime) > 1500;
            } else {
                return false;
            }
        }
    }

    private boolean canRequestFacebookNative() {
        if (facebookNativeLoadTime == -1) {
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - facebookNativeLoadTime;
            // A null facebookNative also allows a request, whatever the gap.
            return facebookNative == null || diff > 1500;
        }
    }

    /**
     * A type loads only if both this check and resolveBannerType accept it. Ads must be enabled
     * for any type to pass; "none" and unknown types never pass, while "ms" passes whenever ads
     * are enabled.
     */
    private boolean isTypeAvailable(Context context, String bannerType) {
        if(AdAvailability.areAdsEnabled(context)) {
            switch (bannerType) {
                case "smaato":
                    return AdAvailability.isSmaatoEnabled(context);
                case "facebook_n":
                    return !TextUtils.isEmpty(facebookNativeId);
                case "admob_n":
                    return !TextUtils.isEmpty(adMobNativeUnitId);
                case "facebook":
                    return !TextUtils.isEmpty(facebookPlacementId);
                case "admob":
                    return !TextUtils.isEmpty(adMobUnitId);
                case "ms":
                    return true;
                case "none":
                    return false;
            }
        }
        return false;
    }

    /**
     * Same rule as canRequestAdMob, applied to smaatoLoaded and smaatoLoadTime.
     */
    private boolean canRequestSmaato() {
        if (smaatoLoadTime == -1) {
            return true;
        } else {
            if (!isSmaatoLoaded()) {
                long currentTime = System.currentTimeMillis();
                return (currentTime - smaatoLoadTime) > 1500;
            } else {
                return false;
            }
        }
    }

    /**
     * Only one Smaato listener is ever created, in createSmaatoBanner. Its timeout therefore runs
     * once, 5 s after construction, not after each load, and acts only while Smaato is the banner
     * on view.
     */
    private class SmaatoListener implements AdListenerInterface {
        private Context context;

        public SmaatoListener(Context context) {
            this.context = context;
            // Moves on to the next banner type when no Smaato ad has arrived after 5 seconds
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fallback runs only if Smaato is on view and no Smaato ad has arrived by
                    // then. fallBack() clears smaatoLoaded again afterwards.
                    if(!smaatoLoaded && smaatoBanner.getVisibility() == VISIBLE) {
                        fallBack();
                    }
                }
            }, 5 * 1000);
        }

        @Override
        public void onReceiveAd(AdDownloaderInterface adDownloaderInterface,
                                ReceivedBannerInterface bannerInterface) {
            // hideAll runs even after stop, so a late Smaato ad leaves every child hidden.
            // smaatoLoaded is set only while showing, and it both keeps the timeout from falling
            // back and blocks new Smaato requests.
            hideAll();
            if(isShowing()) {
                smaatoBanner.setVisibility(VISIBLE);
                smaatoLoaded = true;
            }
        }

        /**
         * Advances past "smaato" only while showing.
         */
        public void fallBack() {
            if (isShowing()) {
                showBanner(context, "smaato");
            }
            smaatoLoaded = false;
        }
    }

    private class FacebookBannerListener implements com.facebook.ads.AdListener {
        private Context context;

        private FacebookBannerListener(Context context) {
            this.context = context;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            // A failure advances to the type after "facebook" while showing.
            if (isShowing()) {
                showBanner(context, "facebook");
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            hideAll();
            if (isShowing()) {
                // If destroyAds dropped the banner in the meantime, a newly built banner is added
                // and made visible in its place.
                if (facebookBanner == null) {
                    facebookBanner = createFacebookBanner(context);
                    addView(facebookBanner);
                }
                facebookBanner.setVisibility(VISIBLE);
                facebookLoaded = true;
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

    private class AdMobBannerListener extends AdListener {
        private Context context;

        private AdMobBannerListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Resuming undoes the pause from hideAll. adMobLoaded then blocks further banner
            // requests until the premium fallback clears it.
            hideAll();
            if (isShowing()) {
                adMobBanner.setVisibility(VISIBLE);
                adMobBanner.resume();
                adMobLoaded = true;
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // A failure advances to the type after "admob" while showing.
            if (isShowing()) {
                showBanner(context, "admob");
            }
        }
    }

    /**
     * One instance per native request, acting as the AdLoader's failure listener and as the
     * receiver for both content and app-install ads. After destroy, active is false, and any ad it
     * still receives is destroyed as soon as it arrives.
     */
    private class AdMobNativeListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

        private Context context;
        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;
        private boolean active;

        private AdMobNativeListener(Context context) {
            this.context = context;
            active = true;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // A failure advances past "admob_n" while showing, whether or not this listener is
            // still active.
            if (isShowing()) {
                showBanner(context, "admob_n");
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        /**
         * Called from loadAdMobNative when a newer request replaces this one, from showBanner when
         * moving on from "facebook", and from destroyAds.
         */
        private void destroy() {
            active = false;
            if(contentAd != null) {
                contentAd.destroy();
            }
            if(installAd != null) {
                installAd.destroy();
            }
        }

        private void showNativeAd(View ad) {
            hideAll();
            // The old ad layout is removed even when stopped, so a stopped banner keeps no native
            // ad view.
            adMobNativeView.removeAllViews();
            if (isShowing()) {
                adMobNativeView.setVisibility(VISIBLE);
                adMobNativeView.addView(ad);
            }
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            if(!active) {
                if(nativeAppInstallAd != null) {
                    nativeAppInstallAd.destroy();
                }
            } else {
                installAd = nativeAppInstallAd;
                // Inflated against the container without attaching, so the layout keeps its size
                // attributes until showNativeAd adds it.
                View adInstallLayout = LayoutInflater.from(context).inflate(R.layout.native_banner_admob_install, adMobNativeView, false);
                NativeAppInstallAdView installAdView = (NativeAppInstallAdView) adInstallLayout.findViewById(R.id.ad_install_native);

                TextView headlineView = (TextView) installAdView.findViewById(R.id.ad_install_text_headline);
                ImageView iconView = (ImageView) installAdView.findViewById(R.id.ad_install_image_icon);
                Button buttonCallToAction = (Button) installAdView.findViewById(R.id.ad_install_button);
                TextView priceView = (TextView) installAdView.findViewById(R.id.ad_install_text_price);
                RatingBar ratingBar = (RatingBar) installAdView.findViewById(R.id.ad_install_rating);


                headlineView.setText(nativeAppInstallAd.getHeadline());
                iconView.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

                buttonCallToAction.setText(nativeAppInstallAd.getCallToAction());
                CharSequence price = nativeAppInstallAd.getPrice();
                // A null price leaves the price view as it was inflated; an empty price shows the
                // localized "free" string in upper case.
                if (price != null) {
                    if(price.length() > 0) {
                        priceView.setText(price);
                    } else {
                        priceView.setText(context.getString(R.string.free).toUpperCase());
                    }
                }
                // The rating is converted to a float through its text form. Without a rating, the
                // bar is made invisible but keeps its space in the layout.
                if (nativeAppInstallAd.getStarRating() != null) {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setRating(Float.valueOf(nativeAppInstallAd.getStarRating().toString()));
                } else {
                    ratingBar.setVisibility(View.INVISIBLE);
                }

                // The asset views are registered on the ad view first, and setNativeAd then ties
                // this ad to that view.
                installAdView.setHeadlineView(headlineView);
                installAdView.setIconView(iconView);
                installAdView.setCallToActionView(buttonCallToAction);
                installAdView.setPriceView(priceView);

                installAdView.setStarRatingView(ratingBar);

                installAdView.setNativeAd(nativeAppInstallAd);

                showNativeAd(adInstallLayout);
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            if(!active) {
                if(nativeContentAd != null) {
                    nativeContentAd.destroy();
                }
            } else {
                contentAd = nativeContentAd;
                // Inflated without a parent, unlike the install layout, so its root layout
                // attributes are not applied.
                View adContentLayout = LayoutInflater.from(context).inflate(R.layout.native_banner_admob_content, null);

                NativeContentAdView contentAdView = (NativeContentAdView) adContentLayout.findViewById(R.id.native_ad_layout);

                // The logo slot reuses the icon view from the layout.
                contentAdView.setLogoView(contentAdView.findViewById(R.id.ad_content_icon));
                contentAdView.setHeadlineView(contentAdView.findViewById(R.id.ad_content_text_headline));
                contentAdView.setCallToActionView(contentAdView.findViewById(R.id.ad_content_button));
                contentAdView.setAdvertiserView(contentAdView.findViewById(R.id.ad_content_text_advertiser));

                ((TextView) contentAdView.getHeadlineView()).setText(nativeContentAd.getHeadline());
                ((TextView) contentAdView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
                ((TextView) contentAdView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());


                com.google.android.gms.ads.formats.NativeAd.Image logoImage = nativeContentAd.getLogo();
                if (logoImage != null) {
                    ((ImageView) contentAdView.getLogoView()).setImageDrawable(
                            logoImage.getDrawable());
                } else {
                    // Without a logo, the first ad image is scaled down and shown in its place
                    List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeContentAd.getImages();
                    if (images.size() > 0) {
                        Drawable drawable = images.get(0).getDrawable();
                        Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable, 100, 100);
                        ((ImageView) contentAdView.getLogoView()).setImageBitmap(bitmap);
                    }
                }

                contentAdView.setNativeAd(nativeContentAd);

                showNativeAd(adContentLayout);
            }
        }
    }

    private class FacebookNativeListener implements com.facebook.ads.AdListener {
        private Context context;

        private FacebookNativeListener(Context context) {
            this.context = context;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            // A failure advances past "facebook_n" while showing.
            if (isShowing()) {
                showBanner(context, "facebook_n");
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // An ad of a request that a newer one has replaced is not shown.
            if (ad != facebookNative)
                return;
            // Each step is wrapped on its own so that a null at one step is logged with a distinct
            // numbered event and the remaining steps still run; the outer catch logs a null that
            // escapes elsewhere.
            try {
                try {
                    hideAll();
                } catch (NullPointerException ex) {
                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.1");
                }
                // Nothing is bound when stopped; the views were already hidden above.
                if (isShowing() && facebookNativeView != null) {
                    ImageView adIcon = null;
                    Button adCallToAction = null;
                    TextView adTitle = null;
                    TextView adBody = null;

                    LinearLayout choicesLayout = null;

                    try {
                        facebookNativeView.setVisibility(VISIBLE);
                    } catch (NullPointerException ex) {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.2");
                    }

                    try {
                        adIcon = (ImageView) facebookNativeView.findViewById(R.id.imageIcon);
                    } catch (NullPointerException ex) {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.3");
                    }

                    try {
                        adCallToAction = (Button) facebookNativeView.findViewById(R.id.buttonCallToAction);
                    } catch (NullPointerException ex) {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.4");
                    }

                    try {
                        adTitle = (TextView) facebookNativeView.findViewById(R.id.textTitle);
                    } catch (NullPointerException ex) {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.5");
                    }

                    try {
                        adBody = (TextView) facebookNativeView.findViewById(R.id.textBody);
                    } catch (NullPointerException ex) {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.6");
                    }

                    try {
                        choicesLayout = (LinearLayout) facebookNativeView.findViewById(R.id.linearAdChoices);
                    } catch (NullPointerException ex) {
                        MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.7");
                    }


                    if (facebookNative != null) {
                        try {
                            // Unregistering detaches the shared view from the previous
                            // registration before this ad registers it.
                            facebookNative.unregisterView();
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.8");
                        }

                        NativeAd.Image adCoverImage = null;
                        try {
                            adCoverImage = facebookNative.getAdIcon();
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.9");
                        }

                        try {
                            NativeAd.downloadAndDisplayImage(adCoverImage, adIcon);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.10");
                        }

                        try {
                            adCallToAction.setText(facebookNative.getAdCallToAction());
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.11");
                        }

                        String title = null;
                        try {
                            title = facebookNative.getAdTitle();
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.12");
                        }
                        // A title longer than 20 characters gets two lines and leaves the body
                        // one; a shorter title gets one line and the body two. For example, a
                        // 25-character title gives 2 and 1. An empty or null title leaves both
                        // line limits and the title text unchanged.
                        if (!TextUtils.isEmpty(title)) {
                            if(title.length() > 20) {
                                try {
                                    adTitle.setMaxLines(2);
                                } catch (NullPointerException ex) {
                                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.13");
                                }
                                try {
                                    adBody.setMaxLines(1);
                                } catch (NullPointerException ex) {
                                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.14");
                                }
                            } else {
                                try {
                                    adTitle.setMaxLines(1);
                                } catch (NullPointerException ex) {
                                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.15");
                                }
                                try {
                                    adBody.setMaxLines(2);
                                } catch (NullPointerException ex) {
                                    MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.16");
                                }
                            }
                            try {
                                adTitle.setText(title);
                            } catch (NullPointerException ex) {
                                MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.17");
                            }
                        }
                        // The body text is set whether or not there is a title.
                        try {
                            adBody.setText(facebookNative.getAdBody());
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.18");
                        }

                        AdChoicesView adChoicesView = null;
                        try {
                            adChoicesView = new AdChoicesView(context, facebookNative, true);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.19");
                        }


                        // Clearing first keeps only one AdChoices view in the reused layout across
                        // successive ads.
                        try {
                            choicesLayout.removeAllViews();
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.20");
                        }


                        try {
                            choicesLayout.addView(adChoicesView);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.21");
                        }

                        // The icon, call-to-action, title and body become clickable, and they are
                        // registered together with the whole native view.
                        List<View> clickableViews = new ArrayList<>();
                        try {
                            clickableViews.add(adIcon);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.22");
                        }

                        try {
                            clickableViews.add(adCallToAction);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.23");
                        }

                        try {
                            clickableViews.add(adTitle);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.24");
                        }

                        try {
                            clickableViews.add(adBody);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.25");
                        }

                        try {
                            facebookNative.registerViewForInteraction(facebookNativeView, clickableViews);
                        } catch (NullPointerException ex) {
                            MonetizationEvents.logEvent(context, "NativeFacebookListener.onAdLoaded.26");
                        }
                    }
                }
            } catch (NullPointerException ex) {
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
