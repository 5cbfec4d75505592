/*
 * Covers buying and the promotional screens. Billing answers are set through
 * BillingManager.reportForTest and put back to none after each test. A local HttpServer serves a
 * card checkout and a redirect loop. The tests check the purchase row and the ad state, the card
 * payment ending unpaid, the bulk promo page with its offline error and buy button, the order of
 * popups as articles open, the app offer dialogs, the remove-ads action with the article's native
 * ad, and interstitial loading under remote-config defaults. Most tests start MainActivity through
 * DrawerTest.started.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.g.network.TlsSocketFactory;
import com.fenlerel.monetization.InterstitialManager;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.viewer.dialogs.OfferDialog;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsFragment;
import com.fenlerel.msdict.viewer.dictionary.Commands;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchasesAndPopupsTest {

    @Before
    public void setUp() {
        Commands.reset();
        // The license agreement is switched off so that the popups seen are only the ones under
        // test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_license_agreement", false).commit();
    }

    @After
    public void tearDown() {
        // Billing goes back to INAPP_NONE after every test, so a purchase reported in one test
        // does not carry into the next.
        BillingManager.reportForTest("INAPP_NONE");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingInTheStoreIsUnpaidAndOnlyAPurchaseTurnsTheAdsAndThePurchaseRowOff() {
        MainActivity activity = DrawerTest.started();
        // With no purchase reported, tapping the purchase row 104 only shows a toast that billing
        // is unavailable and leaves ads on.
        DrawerTest.tap(activity, 104);
        assertEquals("Billing is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(MSDictApp.isPremium(activity));
        assertTrue(AdAvailability.areAdsEnabled(activity));

        // A monthly purchase is reported before a new activity starts. After idling, the premium
        // flag, the ads and the drawer must all reflect it.
        BillingManager.reportForTest("INAPP_ID_MONTHLY");
        MainActivity paid = DrawerTest.started();
        idle();
        assertTrue(MSDictApp.isPremium(paid));
        assertFalse(AdAvailability.areAdsEnabled(paid));
        assertFalse(DrawerTest.rowIds(paid).contains(104L));
    }

    @Test
    public void theCardCheckoutOnALocalPageEndsUnpaid() throws Exception {
        // A backlog of 0 means the system default, and port 8080 must be free for the test to run.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/checkout", exchange -> {
            // The context handles every path under /checkout. The bare path answers 302 to a page
            // whose fragment carries a payment-error result, and any deeper path returns the
            // declined page.
            if (exchange.getRequestURI().getPath().equals("/checkout")) {
                exchange.getResponseHeaders().add("Location", "/checkout/page#//result?error=payment");
                // A length of -1 tells HttpExchange that no response body follows.
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] page = "<html><body>Card declined</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
            exchange.close();
        });
        server.createContext("/loop", exchange -> {
            // /loop redirects to /loop/back and every other path redirects back to /loop, so the
            // redirects never end.
            exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getPath().equals("/loop") ? "/loop/back" : "/loop");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            String[] reached = new String[1];
            TlsSocketFactory.followRedirects("http://localhost:8080/loop", result -> reached[0] = result);
            Commands.idleUntil(() -> reached[0] != null);
            // The result reported for the endless cycle must be its second address, not the one it
            // started from.
            assertEquals("http://localhost:8080/loop/back", reached[0]);

            MainActivity activity = DrawerTest.started();
            // Both payment methods are offered. Clicking the card row must start
            // PayWithCardWebActivity for a result.
            activity.showPaymentMethodDialog(new ArrayList<>(Arrays.asList("google", "card")));
            idle();
            PaymentMethodFragment methods = (PaymentMethodFragment) activity.getSupportFragmentManager().findFragmentByTag(PaymentMethodFragment.TAG);
            methods.getView().findViewById(R.id.linearPaymentCard).performClick();
            Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(PayWithCardWebActivity.class.getName(), checkout.getComponent().getClassName());

            // The card activity is built from the very intent that the main activity started.
            PayWithCardWebActivity card = Robolectric.buildActivity(PayWithCardWebActivity.class, checkout).setup().get();
            WebView web = (WebView) card.findViewById(R.id.webView);
            // Waits until the web view has loaded an address carrying the result fragment, which
            // is reached through the redirect.
            Commands.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("#//result"));
            // The client's onPageFinished is called by hand with that address, and the card
            // activity must still be open afterwards.
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            assertFalse(card.isFinishing());
            card.onBackPressed();
            // The card activity's result code and data are passed back to the main activity by
            // hand. The app must stay unpaid and row 104 must remain.
            activity.onActivityResult(4101, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
            assertFalse(MSDictApp.isPremium(activity));
            assertTrue(DrawerTest.rowIds(activity).contains(104L));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theBulkPromoPageShowsItsPageAndBuysThroughTheStore() {
        Intent promo = new Intent(RuntimeEnvironment.getApplication(), BulkNotificationActivity.class)
                .putExtra("html_to_load", "<html><body>50% off today</body></html>");
        BulkNotificationActivity page = Robolectric.buildActivity(BulkNotificationActivity.class, promo).setup().get();
        idle();
        WebView web = (WebView) page.findViewById(R.id.webView);
        // getLastLoadData shows that the page was loaded from the HTML extra as data, not fetched
        // from an address.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("50% off"));
        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The network is taken away before the error and page-start callbacks so that the page
        // shows its error text. The saved network is restored before the buy button is pressed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://localhost:8080/promo");
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.webview_error_text).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        page.findViewById(R.id.buttonBuy).performClick();
        assertEquals("Billing is not available", ShadowToast.getTextOfLatestToast());
        page.onBackPressed();
        // Back from the promo page starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStartPopupComesWithTheFirstArticleAndTheArticlePopupAfterThree() {
        // an earlier session's rotation through more popup types than are configured now
        RuntimeEnvironment.getApplication().getSharedPreferences("popup_on_article", 0).edit().putInt("index-commercial-type", 9).commit();
        MainActivity activity = DrawerTest.started();
        activity.openArticle(null, "sample.dict?lookup&q=cat");
        SearchAndArticleTest.article(activity, "cat");
        idle();
        // The start popup is a RemoveAdsFragment shown with the first article. It is dismissed so
        // that the article popups can be counted from here.
        RemoveAdsFragment removeAds = (RemoveAdsFragment) activity.getSupportFragmentManager().findFragmentByTag(RemoveAdsFragment.TAG);
        assertNotNull(removeAds);
        removeAds.dismiss();
        idle();

        for (String word : new String[] {"dog", "king", "ocean", "orange"}) {
            // Checked before each open, so no activity may start during the first three articles.
            // The fourth article's start is checked after the loop.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            activity.openArticle(null, "sample.dict?lookup&q=" + word);
            SearchAndArticleTest.article(activity, word);
        }
        // the fourth article after the start popup brings the first of the cycle; the rating question takes its turn
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details"));

        // A second session after reset shows an OfferDialog with its first article.
        Commands.reset();
        MainActivity next = DrawerTest.started();
        next.openArticle(null, "sample.dict?lookup&q=cat");
        SearchAndArticleTest.article(next, "cat");
        idle();
        assertNotNull(next.getSupportFragmentManager().findFragmentByTag(OfferDialog.TAG));
    }

    @Test
    public void eachOfferedAppHasItsDialog() {
        MainActivity activity = DrawerTest.started();
        // Each app key gets its own dialog. Its download text must contain the app name shown, and
        // its button must open a store page whose id shares this package's prefix.
        for (String app : new String[] {"translator", "quick_pdf_scanner", "office", "file_commander", "ub_reader"}) {
            OfferDialog offer = OfferDialog.createForApp(app);
            offer.show(activity.getSupportFragmentManager(), app);
            idle();
            String name = ((TextView) offer.getView().findViewById(R.id.textAppName)).getText().toString();
            assertTrue(name, ((TextView) offer.getView().findViewById(R.id.textDownload)).getText().toString().contains(name));
            offer.getView().findViewById(R.id.buttonDownload).performClick();
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.fenlerel."));
        }
    }

    @Test
    public void theRemoveAdsActionAsksAndTheArticlesNativeAdHidesWithoutAFill() {
        // The remove-ads action given at launch shows the RemoveAdsFragment straight away.
        Intent intent = new Intent(MainActivity.ACTION_REMOVE_ADS).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(RemoveAdsFragment.TAG));

        activity.openArticle(null, "sample.dict?lookup&q=cat");
        SearchAndArticleTest.article(activity, "cat");
        View nativeAd = SearchAndArticleTest.screen(activity).getView().findViewById(R.id.native_ad);
        // With no ad fill, the native ad must end up hidden, either the container itself or its
        // first child.
        Commands.idleUntil(() -> nativeAd.getVisibility() != View.VISIBLE || !((android.view.ViewGroup) nativeAd).getChildAt(0).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void interstitialsWithoutConfiguredNetworksShowNothingAndAFailingNetworkIsNotAskedAgainAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialManager interstitials = new InterstitialManager(activity);
        // With an empty network setting in the remote-config defaults, there is nothing to show
        // and showAd returns false.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("interstitial_type_new", ""));
        interstitials.loadInterstitial(activity);
        assertFalse(interstitials.showAd(activity));

        // With one network configured, the looper is stepped through at most 100 tasks. A network
        // that asked again right after a no-fill answer would keep posting tasks and leave the
        // looper busy.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("interstitial_type_new", "facebook"));
        interstitials.loadInterstitial(activity);
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("no new request after the no-fill answer", shadowOf(Looper.getMainLooper()).isIdle());
    }
}
