/*
 * Hosts the app's screens in content_frame. show() replaces the screen there and adds a back-stack
 * entry; on layouts with article_frame, articles go into that pane instead. onCreate wires the
 * toolbar, drawer, banner and interstitials and starts loading the first dictionary. On a fresh
 * start it also puts in the home screen and handles the launch intent; later intents arrive
 * through onNewIntent. Screens shape the shared toolbar through resetToolbar and its setters.
 * Callers waiting for the dictionary register callbacks that run when loading finishes. The
 * purchase callbacks and registration all go through onPurchasesChanged, which refreshes the
 * banner, drawer and current screen.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlerel.ArticlePopup;
import com.fenlerel.monetization.InterstitialManager;
import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.engine.data.TreeNode;
import com.fenlerel.msdict.engine.model.url.ArticleId;
import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.viewer.article.ArticleOpener;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferDialog;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsFragment;
import com.fenlerel.msdict.viewer.dialogs.ShareDialog;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The launcher: a toolbar with the search box, a navigation drawer, the content container that the
 * screens fill (home, search results, contents, favourites, article) and the ad banner below it. On a wide screen
 * (multi_pane_layout) articles open in a pane beside the list. It opens the dictionary, and answers
 * the search, article and locate intents.
 */
public class MainActivity extends PurchaseActivity implements SmartAdBanner.BannerSizeListener, SmartAdBanner.PremiumListener,
        MSDictApp.ArticleOpener, MSDictApp.UrlOpener, RefreshableFragment.RefreshPolicy, AboutDictionaryFragment.RegistrationCallback, HomeFragment.NoAdsListener, SearchView.OnQueryTextListener {
    /**
     * Actions that handleIntent answers; the word-of-the-day, buy and promo actions are also
     * logged as notification opens.
     */
    public static final String ACTION_DICTIONARY_SEARCH = "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH";
    public static final String ACTION_LOCATE = "com.fenlerel.msdict.intent.action.LOCATE";
    public static final String ACTION_REMOVE_ADS = "com.fenlerel.msdict.intent.action.REMOVE_ADS";
    public static final String ACTION_CLIPBOARD_SETTINGS = "com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS";
    public static final String ACTION_WOTD = "com.fenlerel.msdict.intent.action.WOTD";
    public static final String ACTION_BUY = "com.fenlerel.msdict.intent.action.BUY";
    public static final String ACTION_BULK_PROMO = "com.fenlerel.msdict.intent.action.BULK_PROMO";
    public static final String ACTION_PERSONAL_PROMO = "com.fenlerel.msdict.intent.action.PERSONAL_PROMO";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    private Toolbar toolbar;
    /**
     * Read once from the layout so resetToolbar can restore the height after a screen changes it
     * with setToolbarHeight.
     */
    private int toolbarHeight;
    private DrawerAdapter drawerAdapter;
    private View headerView;
    private View bottomView;
    private View contentFrame;
    /**
     * Null on single-pane layouts. Its null check decides between pane and full screen in
     * openArticle, showAbout and shouldRefresh.
     */
    private View articleFrame;
    private SearchView searchView;
    private SmartAdBanner adBanner;
    private InterstitialManager interstitials;
    /**
     * Set once the first dictionary's load finishes; until then waiters queue in
     * dictionaryCallbacks.
     */
    private boolean dictionaryReady;
    private final List<DictionaryManager.Callback> dictionaryCallbacks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHeight = toolbar.getLayoutParams().height;
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // While the back arrow shows, the navigation button acts as a back press instead of
        // opening the drawer.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        drawerLayout.addDrawerListener(toggle);
        // Syncs the indicator with the drawer's current open or closed state after the listener is
        // attached.
        toggle.syncState();

        headerView = findViewById(R.id.header_view);
        bottomView = findViewById(R.id.bottom_view);
        contentFrame = findViewById(R.id.content_frame);
        articleFrame = findViewById(R.id.article_frame);
        searchView = (SearchView) findViewById(R.id.search_view);
        adBanner = (SmartAdBanner) findViewById(R.id.ad_banner);
        adBanner.setBannerSizeChangedListener(this);
        adBanner.setOnGoPremiumListener(this);

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerAdapter = new DrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is marked and the drawer closed before acting. The action is
                // chosen by the item id, not by its position.
                drawerAdapter.setSelectedPosition(position);
                drawerAdapter.notifyDataSetChanged();
                drawerLayout.closeDrawers();
                onDrawerItemClick((int) id);
            }
        });

        interstitials = new InterstitialManager(this);
        // Loaded at creation so an ad can be ready when showPopup asks for an interstitial.
        interstitials.loadInterstitial(this);

        loadDictionary();
        checkPurchaseState();
        // Only a fresh start adds the home screen and handles the launch intent. On recreation the
        // fragment manager restores the screens, and handling the intent again would repeat its
        // action.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HomeFragment()).commit();
            handleIntent(getIntent());
        } else {
            ArticlePopup.restoreState(savedInstanceState);
        }
        // Unlike the intent, the launch popup is asked for on every creation, recreations
        // included.
        showPopup(ArticlePopup.requestOnLaunch(this, getIntent().getAction()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArticlePopup.updateAdState(this);
        // The ad state is updated first, so the resume popup is chosen with current ad
        // information.
        showPopup(ArticlePopup.requestOnResume(this, null));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can hand it back to ArticlePopup.restoreState after recreation.
        ArticlePopup.saveState(outState);
    }

    /**
     * An article came up: the start popup once the app has started, resumed and shown an article,
     * otherwise the popup that the article count calls for.
     */
    void onArticleShown() {
        ArticlePopup.PopupType popup = ArticlePopup.requestOnArticle(this, null);
        // When requestOnArticle gives None, the general popup from getPopupType is shown instead.
        showPopup(popup != ArticlePopup.PopupType.None ? popup : ArticlePopup.getPopupType(this));
    }

    private void showPopup(ArticlePopup.PopupType popup) {
        switch (popup) {
            case LicenseAgreement:
                // The dialog cannot be cancelled: accepting clears show_license_agreement, and
                // declining closes the activity.
                new AlertDialog.Builder(this).setTitle(R.string.title_license_agreement).setMessage(ArticlePopup.licenseText)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                        .putBoolean("show_license_agreement", false).apply();
                            }
                        })
                        .setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                break;
            case RemoveAds:
                requestNoAds();
                break;
            case OfferApp:
                String app = ArticlePopup.getOfferApp(this);
                // An offer is shown only when there is an app to offer and a dialog could be made
                // for it.
                OfferDialog offer = app != null ? OfferDialog.createForApp(app) : null;
                if (offer != null) {
                    offer.show(getSupportFragmentManager(), OfferDialog.TAG);
                }
                break;
            case GoPremium:
                showPremium("Popup");
                break;
            case Rate:
                rateApp();
                break;
            case Download:
                startDownload();
                break;
            case Interstitial:
                interstitials.showAd(this);
                break;
            // None and any unlisted type show nothing.
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see this intent rather than the launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A search shows the results for its text; a dictionary search or a view of an article URL
     * opens that article; a locate (the widget's search button) opens the search box; a
     * notification opens the word of the day or the purchase.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            showSearchResults(intent.getStringExtra(SearchManager.QUERY));
        } else if ((ACTION_DICTIONARY_SEARCH.equals(action) || Intent.ACTION_VIEW.equals(action)) && intent.getData() != null) {
            openArticle(null, intent.getData().toString());
        } else if (ACTION_LOCATE.equals(action)) {
            openLookup();
        } else if (ACTION_REMOVE_ADS.equals(action)) {
            requestNoAds();
        } else if (ACTION_CLIPBOARD_SETTINGS.equals(action)) {
            showTranslateSettings();
        } else if (ACTION_WOTD.equals(action)) {
            MonetizationEvents.logNotificationOpen(this, action);
            // The current time selects today's word.
            openWordOfDay(System.currentTimeMillis());
        } else if (ACTION_BUY.equals(action) || ACTION_BULK_PROMO.equals(action) || ACTION_PERSONAL_PROMO.equals(action)) {
            MonetizationEvents.logNotificationOpen(this, action);
            showPremium("Notification");
        }
    }

    /**
     * Opens the first dictionary and loads its word list.
     */
    private void loadDictionary() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        // With no dictionaries, dictionaryReady stays false and queued callbacks never run.
        if (!manager.hasDictionaries()) {
            return;
        }
        // Only the first dictionary's file key is loaded.
        manager.enqueue(new ArticleCallback(manager.getDictionaries()[0].getFileKey()) {
            @Override
            public void onFinished() {
                dictionaryReady = true;
                drawerAdapter.rebuildItems();
                // Loops over a copy, so a callback that registers another does not disturb the
                // iteration.
                for (DictionaryManager.Callback callback : new ArrayList<>(dictionaryCallbacks)) {
                    callback.onDictionariesLoaded();
                }
                // Emptied so each waiter runs once.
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

    /**
     * A callback added after loading has finished is kept but never run, so callers check
     * isDictionaryReady first.
     */
    public void addDictionariesCallback(DictionaryManager.Callback callback) {
        dictionaryCallbacks.add(callback);
    }

    /**
     * The position of the open dictionary among the dictionaries.
     */
    public int getDictionaryIndex() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        DictionaryInfo[] dictionaries = manager.getDictionaries();
        for (int i = 0; i < dictionaries.length; i++) {
            // Compares each file key with the current dictionary URL; when none matches, the
            // result falls back to 0.
            if (dictionaries[i].getFileKey().equals(manager.getCurrentDictionaryUrl())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        // Ads are released before the activity itself is torn down.
        adBanner.destroyAds();
        interstitials.destroyAds();
        super.onDestroy();
    }

    /**
     * Card payments come back here; see PurchaseActivity.startCardPayment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4101 marks a card payment result; other request codes are not handled here.
        if (requestCode == 4101) {
            handlePurchaseResult(resultCode, data);
        }
    }

    /*
     * Toolbar
     */

    private Fragment currentScreen() {
        // The screen in content_frame; an article in the side pane does not count.
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The toolbar as a screen starts from: the drawer button and the title at the usual height,
     * no search box.
     */
    public void resetToolbar() {
        setHomeMode(true);
        setToolbarHeight(toolbarHeight);
        setTitleEnabled(true);
        toolbar.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
        // The search panel is hidden, while the search box itself is made visible, so a screen
        // that shows the panel finds it ready.
        setSearchVisible(false);
        setContentPadding(0);
        setTitle(MSDictApp.getAppTitle(this));
    }

    /**
     * A back arrow in place of the drawer button.
     */
    public void setBackArrowEnabled(boolean enabled) {
        // An enabled back arrow means leaving home mode.
        setHomeMode(!enabled);
    }

    public void setToolbarHeight(int height) {
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        params.height = height;
        // Setting the params again makes the new height take effect.
        toolbar.setLayoutParams(params);
    }

    public void setTitleEnabled(boolean enabled) {
        getSupportActionBar().setDisplayShowTitleEnabled(enabled);
    }

    /**
     * The panel under the toolbar that holds the search box.
     */
    public View getTabsView() {
        return headerView;
    }

    /**
     * The toolbar, which shows the screen's title.
     */
    public View getTitleView() {
        return toolbar;
    }

    public void setSearchVisible(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateToolbar() {
        // Rebuilds the options menu for the current screen.
        supportInvalidateOptionsMenu();
    }

    /**
     * In home mode the toolbar shows the drawer button, otherwise a back arrow.
     */
    public void setHomeMode(boolean home) {
        // Switches between the drawer indicator and the up arrow; syncState then redraws the
        // button.
        toggle.setDrawerIndicatorEnabled(home);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!home);
        toggle.syncState();
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public void setupSearchView(SearchView view) {
        // Any search box passed here sends its text to this activity's search().
        view.setOnQueryTextListener(this);
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getBottomView() {
        return bottomView;
    }

    public void setContentPadding(int padding) {
        // Only left and right padding; showSearchResults passes the left value on to the new
        // search screen.
        contentFrame.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onQueryTextChange(String text) {
        // Each change of text searches at once, as does submitting.
        search(text);
    }

    @Override
    public void onQueryTextSubmit(String text) {
        search(text);
    }

    private void search(String text) {
        Fragment screen = currentScreen();
        // A search screen already on view gets the new text in place, so typing does not push a
        // screen per keystroke.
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
        // Each shown screen adds a back-stack entry, so back returns to the one before.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onHomeViewCreated() {
        searchView.setQuery("", false);
    }

    /**
     * A contents or settings screen starts beside an empty article pane.
     */
    public void onContentFragmentCreated() {
        Fragment article = getSupportFragmentManager().findFragmentById(R.id.article_frame);
        if (article != null) {
            // Clears the pane, which makes shouldRefresh true for the new list.
            getSupportFragmentManager().beginTransaction().remove(article).commit();
        }
    }

    public void showSearchResults(String query) {
        // A null query becomes an empty search.
        show(SearchFragment.newInstance(query != null ? query : "", contentFrame.getPaddingLeft()));
    }

    @Override
    public void openArticle(Fragment from, String url) {
        // Two-pane: the article replaces the pane with no back-stack entry. Single-pane: it
        // becomes a full screen with one. The source fragment is not used.
        if (articleFrame != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.article_frame, ArticleFragment.newInstance(url)).commit();
        } else {
            show(ArticleFragment.newInstance(url));
        }
    }

    /**
     * A contents node opens the contents below it; a contents entry opens its article.
     */
    @Override
    public void openUrl(Fragment from, String url) {
        // A request in mode 0 is a contents node and opens the contents below it; any other mode,
        // or an unparsable request, opens as an article.
        PathResolver request = PathResolver.parse(ArticleId.parse(url).getQuery());
        if (request != null && request.getMode() == 0) {
            show(TocFragment.newInstance(url));
        } else {
            openArticle(from, url);
        }
    }

    /**
     * A list opens its first entry by itself only beside an empty article pane.
     */
    @Override
    public boolean shouldRefresh(RefreshableFragment fragment) {
        // Always false on a single-pane layout.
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
        // The position indexes the recent-words list directly.
        openArticle(from, RecentWords.getInstance(this).getItem(position).getUrl());
    }

    public void openRecentWords(final Fragment from) {
        final RecentWords recentWords = RecentWords.getInstance(this);
        // Items keep the list's order, so the tapped index "which" is the position that
        // openRecentWord looks up.
        String[] words = new String[recentWords.getCount()];
        for (int i = 0; i < words.length; i++) {
            words[i] = recentWords.getItem(i).getWord();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.drawer_recent);
        // An empty list gives a message with OK instead of items.
        if (words.length == 0) {
            builder.setMessage(R.string.no_recent_words).setPositiveButton(R.string.btn_ok, null);
        } else {
            builder.setItems(words, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openRecentWord(from, which);
                }
            });
        }
        builder.show();
    }

    /*
     * Drawer
     */

    private void onDrawerItemClick(int id) {
        // For 100 and 101, popping inclusively to the bottom removes every shown screen. This
        // leaves the home fragment, which onCreate committed without a back-stack entry.
        switch (id) {
            case 100:
            case 101:
                // the one dictionary is open: its home
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case 102:
                show(TocFragment.newInstance(null));
                break;
            case 104:
                showPremium("Drawer");
                break;
            case 201:
                openRecentWords(null);
                break;
            case 202:
                // Favourites start at the root folder of the bookmark tree.
                showFavorites(BookmarkStore.getBookmarks(this));
                break;
            case 301:
                openWordOfDay(System.currentTimeMillis());
                break;
            case 402:
                ShareDialog.shareApp(this);
                break;
            case 501:
                show(new SettingsFragment());
                break;
            case 502:
                showHelp();
                break;
            case 503:
                showAbout();
                break;
            default:
                break;
        }
    }

    /**
     * About the open dictionary: a screen of its own, or beside a list a dialog that also offers
     * to register it while it is not registered.
     */
    private void showAbout() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        String key = manager.getCurrentDictionaryUrl();
        // Single-pane: a full screen without the registration offer. Two-pane: a dialog that
        // offers registration while the dictionary is unregistered.
        if (articleFrame == null) {
            show(AboutDictionaryFragment.newInstance(key, false));
        } else {
            AboutDictionaryFragment.newInstance(key, !manager.isRegistered()).show(getSupportFragmentManager(), "AboutDictionaryFragment");
        }
    }

    @Override
    public void onRegistrationComplete() {
        // A completed registration is handled like a change of purchases.
        onPurchasesChanged();
    }

    /*
     * Settings
     */

    public void showCacheIndexDialog(DialogInterface.OnDismissListener listener) {
        CacheIndexDialog dialog = new CacheIndexDialog();
        dialog.setOnDismissListener(listener);
        // The caller's listener is attached before showing, so it hears the dismissal.
        dialog.show(getSupportFragmentManager(), "CacheIndexDialog");
    }

    public void showTranslateSettings() {
        show(new TranslateSettingsFragment());
    }

    /**
     * Fetches the open dictionary's data into their place on the device.
     */
    public void startDownload() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        DictionaryInfo info = manager.findDictionary(manager.getCurrentDictionaryUrl(), null);
        // The download target is the local file the manager names for this dictionary.
        startService(new Intent(this, DownloadService.class)
                .putExtra(DownloadService.EXTRA_URL, info.getDownloadUrl())
                .putExtra(DownloadService.EXTRA_FILE, manager.getLocalFile(info).getPath()));
    }

    /**
     * Switches between the light and the dark theme ("light", "dark"), kept for the next start.
     */
    public void applyTheme(String value, boolean recreate) {
        // commit writes synchronously, so the new value is stored before the theme is applied and
        // the activity recreated.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("theme", value).commit();
        BaseActivity.applyTheme(this);
        if (recreate) {
            recreate();
        }
    }

    /**
     * The open dictionary's data are on the device.
     */
    /**
     * A dictionary that came with the app has nothing to download.
     */
    public static boolean shouldSuppressDownloadPrompt(Context context) {
        // Gives the same answer as isDataDownloaded: no prompt once no download is required.
        return isDataDownloaded(context);
    }

    public static boolean isDataDownloaded(Context context) {
        return !DictionaryManager.getInstance(context).isDownloadRequired();
    }

    /**
     * The dictionary's help text, or its help page when it has no text.
     */
    private void showHelp() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        String text = manager.getHelpText();
        // A non-empty help text wins; otherwise the help URL opens. When there is neither, nothing
        // happens.
        if (!TextUtils.isEmpty(text)) {
            new AlertDialog.Builder(this).setTitle(R.string.drawer_help).setMessage(text)
                    .setPositiveButton(R.string.btn_ok, null).show();
        } else if (manager.getHelpUrl() != null) {
            startBrowser(Uri.parse(manager.getHelpUrl()));
        }
    }

    /**
     * A folder of the favourites.
     */
    public void showFavorites(TreeNode folder) {
        show(FavoritesFragment.newInstance(folder));
    }

    /**
     * Looking a word up starts in the search box.
     */
    public void openLookup() {
        setSearchVisible(true);
        // The panel is shown before focusing, since the search box sits inside it.
        searchView.requestFocus();
    }

    public void onHomeCardAction() {
        showMoreDictionaries();
    }

    public void showMoreDictionaries() {
        String url = DictionaryManager.getInstance(this).getStoreUrl();
        // Without a store URL nothing happens.
        if (url != null) {
            startBrowser(Uri.parse(url));
        }
    }

    public void rateApp() {
        // The rated flag is stored before the store link opens, even if opening it then fails.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("rated", true).apply();
        startBrowser(Uri.parse("market://details?id=" + getPackageName()));
    }

    private void startBrowser(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            // When nothing can open the address, such as no store app for a market link, the
            // address is shown as a toast.
            Toast.makeText(this, uri.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Purchases
     */

    public void showPremium(String source) {
        MonetizationEvents.logEventWithItem(this, "Premium_Open", source);
        // Every source leads to the one-time purchase; the source only goes into the logged event.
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
        // Reloads the banner and rebuilds the drawer. The current screen, if it is a BaseFragment,
        // then hears of both the premium and the ads change.
        adBanner.load(this);
        drawerAdapter.rebuildItems();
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
        // Same answer as isDataDownloaded.
        return isDataDownloaded(context);
    }
}
