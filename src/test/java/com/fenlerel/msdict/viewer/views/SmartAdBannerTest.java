/*
 * Robolectric tests of the main screen's ad banner and of the remote config defaults. They check
 * that the banner stays visible with a single image child when no ad network fills, and that the
 * config answers come from the app's defaults.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.View;
import android.widget.ImageView;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmartAdBannerTest {

    @Test
    public void mainScreenBannerFallsBackToGoPremiumWhenNoNetworkFills() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmartAdBanner banner = (SmartAdBanner) activity.findViewById(R.id.ad_banner);

        // With every ad load answered "no fill", the banner still has to show, with exactly one
        // visible child, and that child must be an ImageView.
        assertTrue(banner.isShowing());
        assertEquals(View.VISIBLE, banner.getVisibility());
        int shown = 0;
        for (int i = 0; i < banner.getChildCount(); i++) {
            View child = banner.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                shown++;
                assertTrue(child instanceof ImageView);
            }
        }
        assertEquals(1, shown);
    }

    @Test
    public void remoteConfigAnswersFromTheAppDefaults() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        assertEquals("admob-facebook-smaato", config.getString("banner_type_new"));
        assertEquals(30, config.getLong("personal_promo_interval"));
        assertTrue(config.getBoolean("home_rate_enabled"));
        assertFalse(config.getBoolean("enabled_translator_card"));
        // A key that has no default reads as an empty string and as 0.
        assertEquals("", config.getString("no_such_key"));
        assertEquals(0, config.getLong("no_such_key"));
    }
}
