/*
 * Shows the cached native ad from the audience network SDK in a full-screen layout when a
 * notification opens this activity. onCreate logs the open, binds the ad's title, social context,
 * body, call to action, icon and media to the layout's views, adds the AdChoices icon, and
 * registers the views that respond to clicks.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.List;

public class AdActivityFacebook extends Activity
    {
    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        MonetizationEvents.logNotificationOpen(this, "com.fenlerel.msdict.intent.action.AD");

        // The layout is set before the ad is fetched, so its views exist whether or not an ad is
        // cached.
        setContentView(R.layout.ad_activity_facebook);

        ImageView nativeAdIcon = (ImageView)findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView)findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView)findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView)findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView)findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = (Button)findViewById(R.id.native_ad_call_to_action);

        NativeAd nativeAd = NativeAdCache.getInstance().getFacebookAd();

        // With no cached ad the views keep their layout defaults.
        if (nativeAd != null)
            {
            //unregister previous view before using the ad
            nativeAd.unregisterView();

            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdBody.setText(nativeAd.getAdBody());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            // Download and display the ad icon.
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
            // Use MediaView for the Ad Content.
            nativeAdMedia.setNativeAd(nativeAd);
            // Add the AdChoices icon
            LinearLayout adChoicesContainer = (LinearLayout)findViewById(R.id.ad_choices_container);
            // The AdChoices view is built per ad and added to its container in code.
            AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
            adChoicesContainer.addView(adChoicesView);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdIcon);
            clickableViews.add(nativeAdTitle);
            //for MediaView
            clickableViews.add(nativeAdMedia);
            //for CallToAction
            clickableViews.add(nativeAdCallToAction);
            clickableViews.add(nativeAdSocialContext);
            clickableViews.add(nativeAdBody);
            clickableViews.add(nativeAdCallToAction);

            // The decor view is passed as the ad's root, so the whole window counts for impression
            // tracking, while clicks come only from the listed views.
            nativeAd.registerViewForInteraction(getWindow()
                    .getDecorView(), clickableViews);
            }
        }
    }
