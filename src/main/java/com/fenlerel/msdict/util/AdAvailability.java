package com.fenlerel.msdict.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.fenlerel.monetization.NativeAdCache;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Which ad networks may be used, and the native ads of the ad notification. No network is used
 * once ads are off for the user (premium or ad-free).
 */
public class AdAvailability {
    /** Application id of a content ad in the ad notification; other ids are install ads. */
    public static final int CONTENT_AD = 301;
    /**
     * Ids other than CONTENT_AD are install ads.
     */
    public static final int INSTALL_AD = 302;

    /**
     * Hears of native ads: the ad notification of one that was loaded or of none; the lists of
     * ads shown or cleared.
     */
    public interface AdNotificationCallback {
        default void showAdNotification(Context context, String title, String description, Bitmap image, int appId) {
        }

        default void onAdNoFill(Context context) {
        }

        default void onAdLoaded(Context context, String adUnit, String renderId, Bitmap backgroundImage, int background) {
        }

        default void onAdCleared(Context context) {
        }
    }

    /**
     * Created on first use by getInstance, with no callback; it serves banners and listeners.
     */
    private static AdAvailability instance;

    private final AdNotificationCallback callback;
    private final List<AdNotificationCallback> listeners = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls make only one instance.
     */
    public static synchronized AdAvailability getInstance() {
        if (instance == null) {
            instance = new AdAvailability(null);
        }
        return instance;
    }

    public void addListener(AdNotificationCallback listener) {
        // Listeners are told in the order they were added.
        listeners.add(listener);
    }

    public String getAdUnitId(Context context) {
        return DictionaryManager.getInstance(context).getAdMobNativeUnitId();
    }

    /**
     * A banner for a list row of the given size in dp; it tells the listeners when its ad is in.
     */
    public View createAdView(final Context context, int widthDp, int heightDp) {
        final AdView view = new AdView(context);
        // List-row layout params, because the banner is a row of a list. The sizes are in dp,
        // converted with the system density.
        view.setLayoutParams(new AbsListView.LayoutParams((int) DisplayUtils.dpToPx(widthDp), (int) DisplayUtils.dpToPx(heightDp)));
        // SMART_BANNER sizes the ad to the screen width.
        view.setAdSize(AdSize.SMART_BANNER);
        view.setAdUnitId(getAdUnitId(context));
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                for (AdNotificationCallback listener : listeners) {
                    // A banner has no render id, image or background, so null, null and 0 are
                    // passed.
                    listener.onAdLoaded(context, getAdUnitId(context), null, null, 0);
                }
            }
        });
        // With ads off the view is still returned, but no request is ever made.
        if (areAdsEnabled(context)) {
            view.loadAd(new AdRequest.Builder().build());
        }
        return view;
    }

    public AdAvailability(AdNotificationCallback callback) {
        this.callback = callback;
    }

    public static boolean areAdsEnabled(Context context) {
        return !MSDictApp.isAdFree(context);
    }

    public static boolean isAdMobAvailable(Context context) {
        // Each network needs ads on and a non-empty id from the dictionary's settings;
        // TextUtils.isEmpty treats null and "" alike.
        return areAdsEnabled(context) && !TextUtils.isEmpty(DictionaryManager.getInstance(context).getAdMobUnitId());
    }

    public static boolean isAdMobNativeEnabled(Context context) {
        return areAdsEnabled(context) && !TextUtils.isEmpty(DictionaryManager.getInstance(context).getAdMobNativeUnitId());
    }

    public static boolean isFacebookAvailable(Context context) {
        return areAdsEnabled(context) && !TextUtils.isEmpty(DictionaryManager.getInstance(context).getFacebookPlacementId());
    }

    public static boolean isFacebookNativeEnabled(Context context) {
        return areAdsEnabled(context) && !TextUtils.isEmpty(DictionaryManager.getInstance(context).getFacebookNativeId());
    }

    /**
     * Smaato needs the product's publisher id; -1 means none.
     */
    public static boolean isSmaatoEnabled(Context context) {
        // Above 0, so both 0 and -1 leave Smaato off.
        return areAdsEnabled(context) && DictionaryManager.getInstance(context).getSmaatoPublisherId() > 0;
    }

    public static boolean isGoPremiumBannerEnabled(Context context) {
        // Depends only on premium, unlike the networks, which depend on ad-free.
        return !MSDictApp.isPremium(context);
    }

    /**
     * Downloads an image and scales it to the size; blocks, so it is called off the main thread.
     */
    public static Bitmap loadBitmap(URL url, int width, int height) {
        // The stream is closed in every case. Any failure, including data that cannot be decoded,
        // gives null.
        try (InputStream in = url.openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Scaling to exactly width by height does not keep the aspect ratio.
            return bitmap != null ? Bitmap.createScaledBitmap(bitmap, width, height, true) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads a native ad for the ad notification; it is kept in NativeAdCache for the screen the
     * notification opens.
     */
    public void loadAd(final Context context, String adUnitId) {
        // One request can return either a content ad or an install ad. Whichever arrives is cached
        // before the notification is shown.
        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                NativeAdCache.getInstance().setContentAd(ad);
                callback.showAdNotification(context, String.valueOf(ad.getHeadline()), String.valueOf(ad.getBody()),
                        imageOf(ad.getLogo(), ad.getImages()), CONTENT_AD);
            }
        });
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                NativeAdCache.getInstance().setInstallAd(ad);
                callback.showAdNotification(context, String.valueOf(ad.getHeadline()), String.valueOf(ad.getBody()),
                        imageOf(ad.getIcon(), ad.getImages()), INSTALL_AD);
            }
        });
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The error code is not used; every failure is reported as no fill.
                callback.onAdNoFill(context);
            }
        });
        builder.build().loadAd(new AdRequest.Builder().build());
    }

    private static Bitmap imageOf(NativeAd.Image icon, List<NativeAd.Image> images) {
        // The logo or icon comes first, then the first image, else no image.
        NativeAd.Image image = icon != null ? icon : images != null && !images.isEmpty() ? images.get(0) : null;
        // The notification image is always 100 by 100 pixels.
        return image != null && image.getDrawable() != null ? BitmapUtils.drawableToBitmap(image.getDrawable(), 100, 100) : null;
    }
}
