/*
 * Shows a full-screen native ad taken from NativeAdCache after a notification opens this activity.
 * onCreate logs the open, reads AD_NOTIFICATION_TYPE from the intent extras and picks the content
 * or the app-install form. Each show method gets its ad from the cache, sets its layout, wires
 * that layout's close button to onClick, and hands the ad view to a bind method that fills in the
 * assets and registers them with the ad view. Without the extra or without a cached ad the
 * activity finishes at once; it also finishes when paused or when a close button is tapped.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.viewer.R;

import java.util.List;

public class AdActivityAdMob extends Activity implements View.OnClickListener
    {
    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Logged before the extras are checked, so an open is recorded even when no ad ends up
        // shown.
        MonetizationEvents.logNotificationOpen(this, "com.fenlerel.msdict.intent.action.AD");

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("AD_NOTIFICATION_TYPE"))
            {
            // A content ad is shown as such. Any other value falls back to the install ad.
            int type = b.getInt("AD_NOTIFICATION_TYPE");
            if (type == AdAvailability.CONTENT_AD)
                {
                showContentAd();
                }
            else
                {
                showInstallAd();
                }
            }
        else
            {
            // Without the type extra there is nothing to show.
            finish();
            }
        }

    @Override
    protected void onPause()
        {
        super.onPause();
        // Finishing on pause means the ad screen is never kept around once the user leaves it.
        finish();
        }

    /**
     * Registers the layout's child views as the content ad's asset views, then reads them back
     * through the ad view's getters to fill in text.
     */
    private void bindContentAd(NativeContentAd contentAd, NativeContentAdView adView)
        {
        adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
        adView.setImageView(adView.findViewById(R.id.ad_content_image_primary));
        adView.setBodyView(adView.findViewById(R.id.ad_content_text_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));

        //populate the native ad
        ((TextView)adView.getHeadlineView()).setText(contentAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(contentAd.getBody());
        ((TextView)adView.getCallToActionView()).setText(contentAd.getCallToAction());
        ((TextView)adView.getAdvertiserView()).setText(contentAd.getAdvertiser());

        List<NativeAd.Image> images = contentAd.getImages();
        // With no images the image view keeps the visibility it has in the layout.
        if (images.size() > 0)
            {
            ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            adView.getImageView().setVisibility(View.VISIBLE);
            }

        // Attaches the ad after all asset views are registered, so the SDK can track them.
        adView.setNativeAd(contentAd);
        }

    /**
     * Looks up the install layout's views first, fills them from the ad, and only then registers
     * them with the ad view.
     */
    private void bindInstallAd(NativeAppInstallAd appInstallAd, NativeAppInstallAdView adView)
        {
        TextView headlineView = (TextView)adView.findViewById(R.id.ad_install_text_headline);
        ImageView imageView = (ImageView)adView.findViewById(R.id.ad_install_image_primary);
        TextView bodyView = (TextView)adView.findViewById(R.id.ad_install_text_body);
        ImageView iconView = (ImageView)adView.findViewById(R.id.ad_install_image_icon);
        Button callToActionView = (Button)adView.findViewById(R.id.ad_install_button);
        TextView priceView = (TextView)adView.findViewById(R.id.ad_install_text_price);
        RatingBar starRatingView = (RatingBar)adView.findViewById(R.id.ad_install_rating);

        //get only the first image
        List<NativeAd.Image> images = appInstallAd.getImages();
        //in some cases no images will be provided, and we'll use the icon instead
        NativeAd.Image image = null;
        // A null or empty image list falls back to the app icon, so the primary image view is
        // always given a drawable.
        if (images != null && images.size() > 0)
            {
            image = images.get(0);
            }
        else
            {
            image = appInstallAd.getIcon();
            }

        headlineView.setText(appInstallAd.getHeadline());
        imageView.setImageDrawable(image.getDrawable());
        bodyView.setText(appInstallAd.getBody());
        iconView.setImageDrawable(appInstallAd.getIcon().getDrawable());
        callToActionView.setText(appInstallAd.getCallToAction());
        // A null price leaves the price view as the layout defines it; an empty price shows the
        // free string in upper case.
        CharSequence price = appInstallAd.getPrice();
        if (price != null)
            {
            if (price.length() > 0)
                {
                priceView.setText(price);
                }
            else
                {
                priceView.setText(getString(R.string.free).toUpperCase());
                }
            }
        if (appInstallAd.getStarRating() != null)
            {
            starRatingView.setVisibility(View.VISIBLE);
            // The star rating is converted through its string form to a float for the RatingBar.
            starRatingView.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));
            }
        else
            {
            // INVISIBLE rather than GONE keeps the rating's space in the layout.
            starRatingView.setVisibility(View.INVISIBLE);
            }

        adView.setHeadlineView(headlineView);
        adView.setImageView(imageView);
        adView.setBodyView(bodyView);
        adView.setIconView(iconView);
        adView.setCallToActionView(callToActionView);
        adView.setPriceView(priceView);
        adView.setStarRatingView(starRatingView);
        // Called last, after every asset view has been set on adView.
        adView.setNativeAd(appInstallAd);
        }


    private void showContentAd()
        {
        NativeContentAd nativeContentAd = NativeAdCache.getInstance().getContentAd();
        if (nativeContentAd != null)
            {
            // The layout must be set before findViewById, since the close button and ad view live
            // in it.
            setContentView(R.layout.ad_activity_ad_mob_content);

            View closeButton = findViewById(R.id.ad_content_image_close);
            closeButton.setOnClickListener(this);

            NativeContentAdView adView = (NativeContentAdView)findViewById(R.id.native_ad_layout);
            bindContentAd(nativeContentAd, adView);
            }
        else
            {
            finish();
            }
        }

    private void showInstallAd()
        {
        NativeAppInstallAd nativeAppInstallAd = NativeAdCache.getInstance().getInstallAd();
        if (nativeAppInstallAd != null)
            {
            setContentView(R.layout.ad_activity_ad_mob_install);

            View closeButton = findViewById(R.id.ad_install_image_close);
            closeButton.setOnClickListener(this);
            // The install layout's ad view id differs from the content layout's native_ad_layout.
            NativeAppInstallAdView adView = (NativeAppInstallAdView)findViewById(R.id.ad_install_native);
            bindInstallAd(nativeAppInstallAd, adView);
            }
        else
            {
            finish();
            }
        }

    @Override
    public void onClick(View v)
        {
        // Both close-button ids are checked because either layout may be the one on screen.
        if (v.getId() == R.id.ad_install_image_close || v.getId() == R.id.ad_content_image_close)
            {
            finish();
            }
        }
    }
