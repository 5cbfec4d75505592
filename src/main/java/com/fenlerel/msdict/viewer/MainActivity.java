package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.viewer.article.ArticleOpener;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsFragment;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The launcher: a toolbar with the search box, a navigation drawer, the content container that the
 * screens fill (home, search results, article) and the ad banner below it. On a wide screen
 * (multi_pane_layout) articles open in a pane beside the list. It opens the dictionary, and answers
 * the search and article intents.
 */
public class MainActivity extends BaseActivity2 implements SmartAdBanner.BannerSizeListener, SmartAdBanner.PremiumListener,
        MSDictApp.ArticleOpener, RefreshableFragment.RefreshPolicy, HomeFragment.NoAdsListener, SearchView.OnQueryTextListener {
    public static final String ACTION_DICTIONARY_SEARCH = "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    private View headerView;
    private View bottomView;
    private View contentFrame;
    private View articleFrame;
    private SearchView searchView;
    private SmartAdBanner adBanner;
    private boolean dictionaryReady;
    private final List<DictionaryManager.Callback> dictionaryCallbacks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        headerView = findViewById(R.id.header_view);
        bottomView = findViewById(R.id.bottom_view);
        contentFrame = findViewById(R.id.content_frame);
        articleFrame = findViewById(R.id.article_frame);
        searchView = (SearchView) findViewById(R.id.search_view);
        adBanner = (SmartAdBanner) findViewById(R.id.ad_banner);
        adBanner.setBannerSizeChangedListener(this);
        adBanner.setOnGoPremiumListener(this);

        loadDictionary();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HomeFragment()).commit();
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A search shows the results for its text; a dictionary search or a view of an article URL
     * opens that article.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            showSearchResults(intent.getStringExtra(SearchManager.QUERY));
        } else if ((ACTION_DICTIONARY_SEARCH.equals(action) || Intent.ACTION_VIEW.equals(action)) && intent.getData() != null) {
            openArticle(null, intent.getData().toString());
        }
    }

    /**
     * Opens the first dictionary and loads its word list.
     */
    private void loadDictionary() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        if (!manager.hasDictionaries()) {
            return;
        }
        manager.enqueue(new ArticleCallback(manager.getDictionaries()[0].getFileKey()) {
            @Override
            public void onFinished() {
                dictionaryReady = true;
                for (DictionaryManager.Callback callback : new ArrayList<>(dictionaryCallbacks)) {
                    callback.onDictionariesLoaded();
                }
                dictionaryCallbacks.clear();
            }

            @Override
            protected Context getContext() {
                return MainActivity.this;
            }
        });
    }

    public boolean isDictionaryReady() {
        return dictionaryReady;
    }

    public void addDictionariesCallback(DictionaryManager.Callback callback) {
        dictionaryCallbacks.add(callback);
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
     * Toolbar
     */

    private Fragment currentScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The toolbar as a screen starts from: the drawer button and the title, no search box.
     */
    public void resetToolbar() {
        setHomeMode(true);
        setSearchVisible(false);
        setContentPadding(0);
        setTitle(MSDictApp.getAppTitle(this));
    }

    public void setSearchVisible(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateToolbar() {
        supportInvalidateOptionsMenu();
    }

    /**
     * In home mode the toolbar shows the drawer button, otherwise a back arrow.
     */
    public void setHomeMode(boolean home) {
        toggle.setDrawerIndicatorEnabled(home);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!home);
        toggle.syncState();
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public void setupSearchView(SearchView view) {
        view.setOnQueryTextListener(this);
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getBottomView() {
        return bottomView;
    }

    public void setContentPadding(int padding) {
        contentFrame.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onQueryTextChange(String text) {
        search(text);
    }

    @Override
    public void onQueryTextSubmit(String text) {
        search(text);
    }

    private void search(String text) {
        Fragment screen = currentScreen();
        if (screen instanceof SearchFragment) {
            ((SearchFragment) screen).setQuery(text);
        } else {
            showSearchResults(text);
        }
    }

    /*
     * Screens
     */

    private void show(Fragment screen) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, screen);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onHomeViewCreated() {
        searchView.setQuery("", false);
    }

    public void showSearchResults(String query) {
        show(SearchFragment.newInstance(query != null ? query : "", contentFrame.getPaddingLeft()));
    }

    @Override
    public void openArticle(Fragment from, String url) {
        if (articleFrame != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.article_frame, ArticleFragment.newInstance(url)).commit();
        } else {
            show(ArticleFragment.newInstance(url));
        }
    }

    /**
     * A list opens its first entry by itself only beside an empty article pane.
     */
    @Override
    public boolean shouldRefresh(RefreshableFragment fragment) {
        return articleFrame != null && getSupportFragmentManager().findFragmentById(R.id.article_frame) == null;
    }

    public void openWordOfDay(long dateMillis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMillis);
        ArticleOpener.open(new ArticleOpener.Callback() {
            @Override
            public void onResult(String uri) {
                openArticle(null, uri);
            }
        }, this, date);
    }

    public void openRecentWord(Fragment from, int position) {
        openArticle(from, RecentWords.getInstance(this).getItem(position).getUrl());
    }

    public void openRecentWords(final Fragment from) {
        final RecentWords recentWords = RecentWords.getInstance(this);
        String[] words = new String[recentWords.getCount()];
        for (int i = 0; i < words.length; i++) {
            words[i] = recentWords.getItem(i).getWord();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.drawer_recent)
                .setItems(words, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openRecentWord(from, which);
                    }
                })
                .show();
    }

    /**
     * Looking a word up starts in the search box.
     */
    public void openLookup() {
        setSearchVisible(true);
        searchView.requestFocus();
    }

    public void onHomeCardAction() {
        showMoreDictionaries();
    }

    public void showMoreDictionaries() {
        String url = DictionaryManager.getInstance(this).getStoreUrl();
        if (url != null) {
            startBrowser(Uri.parse(url));
        }
    }

    public void rateApp() {
        startBrowser(Uri.parse("market://details?id=" + getPackageName()));
    }

    private void startBrowser(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, uri.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Purchases
     */

    public void showPremium(String source) {
        MonetizationEvents.logEventWithItem(this, "Premium_Open", source);
        purchaseOneTime();
    }

    public void startPurchase(String source) {
        showPremium(source);
    }

    @Override
    public void requestNoAds() {
        new RemoveAdsFragment().show(getSupportFragmentManager(), RemoveAdsFragment.TAG);
    }

    @Override
    public void onBannerSizeChanged() {
        contentFrame.requestLayout();
    }

    @Override
    public void onGoPremiumClicked() {
        showPremium("Banner");
    }

    @Override
    protected boolean shouldShowBilling() {
        return true;
    }

    /**
     * A change of the purchases can turn the ads off: the banner and the screen are told.
     */
    private void onPurchasesChanged() {
        adBanner.load(this);
        Fragment screen = currentScreen();
        if (screen instanceof BaseFragment) {
            ((BaseFragment) screen).onPremiumStateChanged();
            ((BaseFragment) screen).onAdsStateChanged(true);
        }
    }

    @Override
    protected void onPurchaseListReady() {
        onPurchasesChanged();
    }

    @Override
    protected void onPurchaseStateChanged() {
        onPurchasesChanged();
    }

    @Override
    protected void onPurchaseDone() {
        onPurchasesChanged();
    }

    @Override
    protected void onPurchaseUpdated() {
        onPurchasesChanged();
    }

    @Override
    protected void onPurchaseRefresh() {
        onPurchasesChanged();
    }

    /**
     * The dictionary data are on the device, so they can be read offline.
     */
    public static boolean hasOfflineDatabase(Context context) {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        return manager.hasDictionaries() && !manager.isDownloadRequired();
    }
}
