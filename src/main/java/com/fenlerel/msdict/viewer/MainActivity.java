package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

/**
 * The launcher: a toolbar, a navigation drawer, the content container that the screens fill and
 * the ad banner below it.
 */
public class MainActivity extends BaseActivity2 implements SmartAdBanner.BannerSizeListener, SmartAdBanner.PremiumListener {
    private DrawerLayout drawerLayout;
    private SmartAdBanner adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        adBanner = (SmartAdBanner) findViewById(R.id.ad_banner);
        adBanner.setBannerSizeChangedListener(this);
        adBanner.setOnGoPremiumListener(this);
    }

    @Override
    protected void onDestroy() {
        adBanner.destroyAds();
        super.onDestroy();
    }

    /**
     * Card payments come back here; see BaseActivity2.startCardPayment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4101) {
            handlePurchaseResult(resultCode, data);
        }
    }

    /*
     * Ad banner
     */

    @Override
    public void onBannerSizeChanged() {
        findViewById(R.id.content_frame).requestLayout();
    }

    @Override
    public void onGoPremiumClicked() {
        purchaseOneTime();
    }

    /*
     * Purchases: a change can turn the ads off, so the banner is loaded again.
     */

    @Override
    protected boolean shouldShowBilling() {
        return true;
    }

    @Override
    protected void onPurchaseListReady() {
        adBanner.load(this);
    }

    @Override
    protected void onPurchaseStateChanged() {
        adBanner.load(this);
    }

    @Override
    protected void onPurchaseDone() {
        adBanner.load(this);
    }

    @Override
    protected void onPurchaseUpdated() {
        adBanner.load(this);
    }

    @Override
    protected void onPurchaseRefresh() {
        adBanner.load(this);
    }

    /**
     * The dictionary data are on the device, so they can be read offline.
     */
    public static boolean hasOfflineDatabase(Context context) {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        return manager.hasDictionaries() && !manager.isDownloadRequired();
    }
}
