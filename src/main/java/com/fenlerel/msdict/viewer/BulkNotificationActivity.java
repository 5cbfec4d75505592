/*
 * Hosts a full-screen promotional web page with a purchase button, and sends the user on to
 * MainActivity when they leave or a billing event completes. onCreate binds the views, configures
 * the WebView, and then either loads content or restores the saved WebView state. The page address
 * comes from a remote-config key and is passed to TlsSocketFactory, which reports back through
 * onResult; when that key is empty, inline HTML from the intent is shown instead.
 * BulkWebViewClient forwards page events to onPageLoaded, hideErrorText and onNetworkError, which
 * share failedUrl, colorsApplied and the error and progress views to decide whether the offline
 * message stays visible. A loaded page can recolor the status bar and toolbar text through its URL
 * fragment.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.g.network.TlsSocketFactory;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

import java.net.URL;

public class BulkNotificationActivity extends PurchaseActivity
        implements View.OnClickListener, TlsSocketFactory.ResultCallback {

    private WebView webView;
    private Toolbar toolbar;
    protected TextView errorText;
    protected ProgressBar progressBar;
    /**
     * URL whose load failed while offline. When that same URL later finishes, onPageLoaded keeps
     * the error text visible; any non-blank page that finishes while online clears this field.
     */
    protected String failedUrl;
    /**
     * Remote-config page address, read at the end of onCreate and loaded again by retryLoad.
     */
    private String targetScreen;
    private Button buyButton;
    protected boolean showErrorOnWarning;
    /**
     * Set once a page's fragment names the colors host. From then on onNetworkError does nothing,
     * so later load failures no longer show the offline message.
     */
    private boolean colorsApplied;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Single-pane screens are locked to portrait, with either way up chosen by the sensor;
        // multi-pane layouts keep the default orientation.
        if (!isMultiPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.bulk_notification_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        errorText = (TextView) findViewById(R.id.webview_error_text);
        buyButton = (Button) findViewById(R.id.buttonBuy);

        // Must run after the views are bound, because it may show progressBar and it installs the
        // client whose callbacks touch errorText.
        setupWebView();

        // Tapping the offline message reloads targetScreen through retryLoad.
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });

        showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

        // A fresh start loads content; after recreation the WebView's saved history is restored
        // instead of fetching again.
        if (savedInstanceState == null) {
            loadInitialContent();
        } else {
            webView.restoreState(savedInstanceState);
        }

        // Read after loading so that retryLoad has an address; loadInitialContent reads the same
        // key again on its own.
        targetScreen = fetchTargetScreen();
        setupToolbar();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Pinch zoom without on-screen zoom buttons; subclasses can turn zoom off by overriding
        // shouldEnableZoom.
        if (shouldEnableZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new BulkWebViewClient());

        // A wide viewport with overview mode fits the page width to the screen. Text autosizing
        // exists only from KitKat, so older releases use the normal algorithm.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        // Once shown here, the bar is hidden by onPageLoaded when a non-blank page finishes
        // online, or by onNetworkError when offline.
        if (shouldShowProgressBar()) {
            showProgressBarIfNeeded();
        }
    }

    public boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected boolean shouldEnableZoom() {
        return true;
    }

    /**
     * Prefers the remote-config URL, which is handed to TlsSocketFactory.followRedirects with this
     * activity as the callback whose onResult loads the reported address. Otherwise it shows
     * inline HTML from the intent; when both are empty, nothing loads and the WebView stays blank.
     */
    protected void loadInitialContent() {
        String targetScreen = fetchTargetScreen();
        if (!TextUtils.isEmpty(targetScreen)) {
            TlsSocketFactory.followRedirects(targetScreen, this);
        } else {
            String htmlToLoad = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(htmlToLoad)) {
                webView.loadData(htmlToLoad, "text/html", "UTF-8");
            }
        }
    }

    private String fetchTargetScreen() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return firebaseRemoteConfig.getString("bulk_notification_target_screen");
    }

    private void setupToolbar() {
        int height = (int) DisplayUtils.dpToPx(56f); // Standard toolbar height

        // Both the minimum height and the layout height are set so the toolbar is exactly this
        // tall, then a relayout applies the changed params.
        toolbar.setMinimumHeight(height);
        toolbar.getLayoutParams().height = height;
        toolbar.requestLayout();
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // The cast requires the WebView's parent to be a RelativeLayout. Anchor 0 removes any
        // BELOW rule, so the WebView is laid out from the top and the transparent toolbar sits
        // over it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, 0);

        // The whole toolbar acts as a back control and leads to MainActivity through
        // onBackPressed.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Multi-pane only: a fixed grey status bar and a black navigation bar. Any exception from
        // the color lookup or the window is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (isMultiPane()) {
                    setStatusBarColor(getResources().getColor(R.color.color_grey_18));
                    setNavigationBarColor(getResources().getColor(android.R.color.black));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing before Lollipop or when there is no window; the same holds for
     * setStatusBarColor.
     */
    private void setNavigationBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setNavigationBarColor(color);
            }
        }
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(color);
            }
        }
    }

    private void setToolbarTextColor(int color) {
        toolbar.setTitleTextColor(color);
        tintNavigationIcon(color);
    }

    /**
     * MULTIPLY scales each icon channel by the color, so white pixels take the color exactly while
     * darker pixels stay darker.
     */
    private void tintNavigationIcon(int color) {
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * The WebView resumes before super. A visible error message triggers a reload each time the
     * activity returns, and a completed purchase refreshes the buy button.
     */
    @Override
    protected void onResume() {
        webView.onResume();

        if (errorText.getVisibility() == View.VISIBLE) {
            retryLoad();
        }

        if (BillingManager.isPurchased()) {
            updateBuyButton();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * Saves the WebView's history so onCreate can restore it instead of loading again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        webView.saveState(outState);
    }

    @Override
    public void onDestroy() {
        // Destroyed and nulled before super; clearWebContent and onResult check for null, so late
        // callbacks that reach them do nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    protected boolean shouldShowBilling() {
        return true;
    }

    protected boolean shouldShowProgressBar() {
        // Intent extra defaulting to false, read again on every showProgressBarIfNeeded call.
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        // Request code 4101 goes to the inherited handlePurchaseResult. Every other result is
        // offered to BillingManager, and if it reports the result as handled, the user is sent to
        // MainActivity; exceptions from billing are ignored.
        if (request == 4101) {
            handlePurchaseResult(response, data);
        } else {
            try {
                BillingManager billingManager = BillingManager.getInstance();
                if (billingManager.handleActivityResult(request, response, data)) {
                    openMainScreen();
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onPurchaseUpdated() {
    }

    @Override
    protected void onPurchaseRefresh() {
    }

    @Override
    protected void onPurchaseDone() {
    }

    @Override
    protected void onPurchaseStateChanged() {
    }

    @Override
    protected void onPurchaseListReady() {
    }

    /**
     * Back starts MainActivity and finishes this screen rather than returning to a previous
     * activity.
     */
    @Override
    public void onBackPressed() {
        openMainScreen();
    }

    private void openMainScreen() {
        openMainActivity(null);
    }

    /**
     * An in-app status update only refreshes the buy button, whereas a subscription update leaves
     * for MainActivity.
     */
    @Override
    public void onInappStatus(String message) {
        super.onInappStatus(message);

        updateBuyButton();
    }

    @Override
    public void onSubscriptionStatus(String message) {
        super.onSubscriptionStatus(message);
        openMainScreen();
    }

    /**
     * A null action starts MainActivity with a plain intent. finish removes this screen, so back
     * from MainActivity does not come here.
     */
    private void openMainActivity(String action) {
        Intent intent = new Intent(this, MainActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Before API 18 clearView blanks the page; later releases load about:blank, which
     * hideErrorText and onPageLoaded both pass over.
     */
    private void clearWebContent() {
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    /**
     * Routes WebView events to the activity's handlers. Each deprecated override and its
     * request-based counterpart reduce to the same call, so behavior matches across API levels.
     */
    private class BulkWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // onUrlNavigation returns false and so does the default, so the WebView loads every
            // link itself.
            boolean handled = onUrlNavigation(view, url);
            if (!handled) {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean handled = onUrlNavigation(view, request.getUrl().toString());
            if (!handled) {
                handled = super.shouldOverrideUrlLoading(view, request);
            }
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onPageLoaded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            BulkNotificationActivity.this.onPageLoading();
            hideErrorText(url);
            super.onPageStarted(view, url, favicon);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            onNetworkError(errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A null request or error becomes a null URL, or code -1 with a null description,
            // before reaching onNetworkError.
            String failingUrl = null;
            if (request != null && request.getUrl() != null) {
                failingUrl = request.getUrl().toString();
            }

            int errorCode = -1;
            String errorDescription = null;
            if (error != null) {
                errorCode = error.getErrorCode();
                errorDescription = error.getDescription().toString();
            }
            onNetworkError(errorCode, errorDescription, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            // HTTP error statuses also reach onNetworkError, with -1 and null when no response is
            // available; an exception while reading the request URL leaves the URL null.
            int errorCode = -1;
            String reasonPhrase = null;
            if (errorResponse!= null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                errorCode = errorResponse.getStatusCode();
                reasonPhrase = errorResponse.getReasonPhrase();
            }
            String url = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                }
            } catch (Exception ex) {
            }

            onNetworkError(errorCode, reasonPhrase, url);

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Reported with code -11 and the page's URL, after which the default handling runs.
            onNetworkError(-11, "SSL error", error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }
    }

    public void onNetworkError(int errorCode, String errorDescription, String failingUrl) {
        // Acts only while no colors page has been applied and the device reports no network; an
        // error while online changes nothing here.
        if (!colorsApplied) {
            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);

            if (!isNetworkAvailable) {
                Resources resources = getResources();

                String message = resources.getString(R.string.msg_network_unavailable_title);
                if (errorText != null) {
                    errorText.setText(message);
                    errorText.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Remembered so that onPageLoaded keeps the message up if this same URL later
                // finishes.
                failedUrl = failingUrl;
                // Loading about:blank fires onPageStarted and onPageLoaded with that URL, which
                // both pass over, so the error text stays up.
                clearWebContent();
            }
        }
    }

    public void hideErrorText(String url) {
        // The blank page that clearWebContent loads after an error keeps the error text up.
        if (errorText != null && !"about:blank".equals(url)) {
            errorText.setVisibility(View.GONE);
        }
    }

    public void onPageLoading() {
    }

    public void onPageLoaded(String url) {
        if (!isFinishing()) {
            if (!"about:blank".equals(url)) {
                boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);

                if (isNetworkAvailable) {
                    if (progressBar != null) {
                        hideProgressBar();
                    }
                    if (failedUrl == null || !failedUrl.equals(url)) {
                        if (errorText != null) {
                            errorText.setVisibility(View.GONE);
                        }
                    }
                    failedUrl = null;

                    URL urlObj;
                    // A URL that java.net.URL cannot parse ends processing before any color
                    // handling; the same goes for a fragment Uri.parse rejects.
                    try {
                        urlObj = new URL(url);
                    } catch (Throwable ex) {
                        return;
                    }
                    String ref = urlObj.getRef();

                    Uri uri;
                    try {
                        uri = Uri.parse(ref);
                    } catch (Throwable ex) {
                        return;
                    }

                    // A "colors" fragment carries the bar colors as hex query parameters
                    String host = uri.getHost();
                    if ("colors".equals(host)) {
                        // Set even if neither parameter parses.
                        colorsApplied = true;

                        String statusBar = uri.getQueryParameter("statusBar");
                        String toolbarTextColor = uri.getQueryParameter("toolbarTextColor");
                        applyColorsFromUrl(statusBar, toolbarTextColor);
                    }
                }
            }
        }
    }

    /**
     * Makes the WebView visible on every navigation and returns false so the WebView handles the
     * load.
     */
    public boolean onUrlNavigation(WebView view, String url) {
        webView.setVisibility(View.VISIBLE);
        return false;
    }

    private boolean showProgressBarIfNeeded() {
        boolean shown = false;
        // Shown only when the intent asked for it and the bar is not already visible; the return
        // value reports whether visibility changed.
        if (shouldShowProgressBar() && progressBar != null &&
                progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            shown = true;
        }
        return shown;
    }

    private boolean hideProgressBar() {
        boolean hidden = false;
        if (progressBar != null && progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            hidden = true;
        }
        return hidden;
    }

    /**
     * Each value is parsed as base-16 text, its low 24 bits are kept and full alpha is forced, so
     * "1a2b3c" becomes 0xFF1A2B3C. An empty or unparsable value leaves that color unchanged, as
     * does text that parses to -1. An eight-digit value above 7fffffff fails to parse, while one
     * at or below it loses its alpha byte.
     */
    private void applyColorsFromUrl(String statusBarString, String toolbarTextColorString) {
        if (!TextUtils.isEmpty(statusBarString)) {
            int statusBarColor = -1;
            try {
                statusBarColor = Integer.valueOf(statusBarString, 16);
            } catch(Exception ex) {
            }
            if (statusBarColor != -1) {
                setStatusBarColor(0xFF000000 | (statusBarColor & 0xFFFFFF));
            }
        }

        if (!TextUtils.isEmpty(toolbarTextColorString)) {
            int toolbarTextColor = -1;
            try {
                toolbarTextColor = Integer.valueOf(toolbarTextColorString, 16);
            } catch(Exception ex) {
            }
            if (toolbarTextColor != -1) {
                setToolbarTextColor(0xFF000000 | (toolbarTextColor & 0xFFFFFF));
            }
        }
    }

    /**
     * Reloads the remote-config URL, not the intent's inline HTML, after hiding the error and
     * showing the progress bar if requested.
     */
    protected void retryLoad() {
        errorText.setVisibility(View.GONE);
        showProgressBarIfNeeded();
        webView.loadUrl(targetScreen);
    }

    private void updateBuyButton() {
        // Makes the button visible with the theme background and this activity as the click
        // handler. Without a discount label it shows the go-premium title; with one, the SKU's
        // price is struck through and followed by the label.
        if (buyButton != null) {
            buyButton.setOnClickListener(this);
            buyButton.setBackground(ThemeDrawables.buyButtonDrawable(this));
            buyButton.setVisibility(View.VISIBLE);

            String title = getString(R.string.label_go_premium);

            String discountLabel = BillingManager.getDiscountLabel();
            if (discountLabel != null) {
                DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
                String premiumSku = dictionaryManager.getPurchaseSku(this);
                String price = BillingManager.getPriceText(premiumSku);
                // When a label exists but no price text is available, the button text is left as
                // it was.
                if (price != null) {
                    // Price, two non-breaking spaces, then the discount label in bold yellow.
                    // Html.fromHtml turns each &nbsp; into one character, so the price still spans
                    // 0 to price.length() in the result.
                    String finalText = price + "&nbsp;&nbsp;" + "<b><font color=\"#fee92c\">" + discountLabel + "</font></b>";

                    Spanned spanned = Html.fromHtml(finalText);
                    buyButton.setText(spanned, TextView.BufferType.SPANNABLE);
                    // Reading the text back gives the Spannable the button holds because of
                    // BufferType.SPANNABLE, so the span lands on the displayed text. With price
                    // "$4.99", the strikethrough covers characters 0 to 5 and leaves the label
                    // unstruck.
                    Spannable spannable = (Spannable) buyButton.getText();
                    spannable.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                buyButton.setText(title);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the buy button start a purchase.
        if (view == buyButton) {
            purchaseOneTime();
        }
    }

    @Override
    public void onResult(String result) {
        // Loads the address that TlsSocketFactory reports, unless the activity is finishing or the
        // WebView is destroyed; load failures are ignored.
        if (webView != null && !isFinishing()) {
            try {
                webView.loadUrl(result);
            } catch (Throwable e) {
            }
        }
    }
}
