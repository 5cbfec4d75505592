/*
 * Hosts a card-payment checkout page in a WebView and reports the outcome to the calling activity
 * through a RESPONSE_CODE extra. onCreate builds a payment URL from the purchase info, the user
 * id, a stored nonce and the product name, and hands it to TlsSocketFactory.followRedirects, whose
 * onResult callback loads the resolved URL. The page sends commands in the fragment of each
 * finished URL (colors, dialog, request, result), which onPageLoaded turns into UI changes, a
 * saved nonce or a finished activity. A TimeoutThread polls in the background and reports a load
 * error with code -100 when the page takes longer than a Remote Config limit. Load errors, a back
 * press and the result command each end the activity, and boolean flags keep analytics events from
 * being logged more than once.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.billing.PurchaseInfo;
import com.fenlerel.g.network.TlsSocketFactory;
import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayWithCardWebActivity extends BaseActivity implements TlsSocketFactory.ResultCallback
{
	/**
	 * Matches the createTime query value of the result command, e.g. "2024-01-31 13:05:00".
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private TimeoutThread timeoutThread;
	protected boolean showErrorOnWarning;
	private Toolbar toolbar;
	protected TextView errorText;
	protected ProgressBar progressBar;
	private WebView webView;
	/**
	 * Set only when a load fails while the network is down, so onPageLoaded can keep the error
	 * text visible if that same URL finishes.
	 */
	protected String failedUrl;
	private String paymentUrl;
	/**
	 * Becomes true once the page sends the colors command; after that, onLoadError ignores every
	 * later load error.
	 */
	private boolean colorsApplied;
	/**
	 * True while the page reports a CVV dialog; back then navigates web history instead of
	 * cancelling.
	 */
	private boolean cvvDialogShown;
	private boolean timeoutLogged;
	private boolean errorLogged;
	private boolean pageLoadLogged;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Called before super.onCreate so the window flags are set before any content is attached.
		setTranslucentStatusBar();
		super.onCreate(savedInstanceState);

		if (!isMultiPane())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.activity_pay_with_card);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
		errorText = (TextView) findViewById(R.id.webview_error_text);

		configureWebView();

		errorText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				reload();
			}
		});

		showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

		// On recreation the WebView history is restored instead of starting a new checkout, but
		// the timer below still starts again.
		if (savedInstanceState == null)
			loadCheckoutPage();
		else
			webView.restoreState(savedInstanceState);

		// Kept for reload(), which loads this URL directly without going through followRedirects.
		paymentUrl = buildPaymentUrl();
		timeoutLogged = false;
		errorLogged = false;
		pageLoadLogged = false;

		setupToolbar();

		timeoutThread = new TimeoutThread();
		timeoutThread.start();
	}

	@Override
	protected void onResume()
	{
		webView.onResume();
		if (errorText.getVisibility() == View.VISIBLE)
			reload();
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keeps the WebView history so onCreate can restore it rather than reloading the checkout
		// page.
		webView.saveState(outState);
	}

	@Override
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}

		if (timeoutThread != null)
		{
			// stopTimer must come first: sleep clears the interrupt status when it throws, so only
			// the stopped flag reliably ends the polling loop.
			timeoutThread.stopTimer();
			timeoutThread.interrupt();
			timeoutThread = null;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// With the CVV dialog open, back only steps back in web history and never closes the
		// activity, even if there is no history.
		if (cvvDialogShown)
		{
			if (webView != null && webView.canGoBack())
				webView.goBack();
		}
		else
		{
			MonetizationEvents.logPaymentCardShown(this, "Cancelled");
			Intent intent = new Intent();
			// Code 1 marks a user cancel; success is 0, a result without a transaction id is 6,
			// and a load failure is 50.
			intent.putExtra("RESPONSE_CODE", 1);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private void clearWebView()
	{
		if (webView != null)
		{
			// Older platforms clear the view directly; newer ones load about:blank, which
			// onPageLoaded skips.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				webView.clearView();
			else
				webView.loadUrl("about:blank");
		}
	}

	/**
	 * Returns null when uri is null or has no transactionId. The in-app id is read from the full
	 * URL s, not from the fragment uri, and stays null if that parse throws.
	 */
	private PurchaseResult parseResult(Uri uri, String url)
	{
		PurchaseResult result = null;

		if (uri != null)
		{
			String transactionId = uri.getQueryParameter("transactionId");
			String createTime = uri.getQueryParameter("createTime");

			if (transactionId != null)
			{
				result = new PurchaseResult();
				result.time = parseCreateTime(createTime);
				result.transactionId = transactionId;

				Uri u = null;

				try
				{
					u = Uri.parse(url);
				}
				catch (Throwable e)
				{
				}

				result.inApp = u != null ? u.getQueryParameter("inapp") : null;
			}
		}

		return result;
	}

	private void setTranslucentStatusBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();

			if (window != null)
			{
				// Clearing translucency and asking the window to draw bar backgrounds lets the
				// later setStatusBarColor calls take effect.
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			}
		}
	}

	private void finishWithFailure()
	{
		Intent intent = new Intent();
		intent.putExtra("RESPONSE_CODE", 50);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns "" when no nonce is stored or encoding throws; otherwise "&nonce=" plus the
	 * URL-encoded value saved by the request command.
	 */
	private String buildNonceParam()
	{
		String res = "";

		String nonce = PreferenceManager.getDefaultSharedPreferences(this).getString("nonce", "");

		if (!TextUtils.isEmpty(nonce))
		{
			try
			{
				res = URLEncoder.encode(nonce, "UTF-8");
			}
			catch (Throwable e)
			{
			}
		}

		if (!TextUtils.isEmpty(res))
			res = "&nonce=" + res;

		return res;
	}

	/**
	 * Without purchase info the amount, currency and inapp parameters keep empty values. The query
	 * always contains at least "?amount=", so the result is never empty.
	 */
	private String buildPaymentUrl()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(getString(R.string.payment_url_card));

		String amount = "?amount=";
		String currency = "&currency=";

		PurchaseInfo purchaseInfo = BillingManager.getPurchaseInfo();

		if (purchaseInfo != null)
		{
			// Float division turns micros into units, e.g. 4990000 becomes 4.99.
			amount = "?amount=" + purchaseInfo.getPriceMicros() / 1e6f;
			currency = "&currency=" + purchaseInfo.getCurrency();
		}

		// init is called first so getInstance below has an account to return a user id from.
		AccountManager.init(this);

		String id = "&id=" + AccountManager.getInstance().getUserId();
		String nonce = buildNonceParam();
		String inApp = "&inapp=" + (purchaseInfo != null ? purchaseInfo.getInAppId() : "");
		// Spaces are removed, so a name like "Big Dict" is sent as "BigDict".
		String name = "&name=" + DictionaryManager.getInstance(this).getProductName().replace(" ", "");
		
		sb.append(amount);
		sb.append(currency);
		sb.append("&lang=en");
		sb.append(id);
		sb.append(nonce);
		sb.append(inApp);
		sb.append(name);

		return sb.toString();
	}

	public boolean isMultiPane()
	{
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	/**
	 * Returns whether the visibility actually changed.
	 */
	private boolean hideProgressBar()
	{
		boolean changed = false;

		if (progressBar != null && progressBar.getVisibility() != View.GONE)
		{
			progressBar.setVisibility(View.GONE);
			changed = true;
		}

		return changed;
	}

	/**
	 * Does nothing unless the show_progress_bar extra is set; returns whether visibility changed.
	 */
	private boolean showProgressBar()
	{
		boolean changed = false;

		if (shouldShowProgressBar())
		{
			if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
			{
				progressBar.setVisibility(View.VISIBLE);
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Each value is hex RGB, e.g. "1a2b3c" becomes 0x1a2b3c and then 0xff1a2b3c with full alpha. A
	 * value that fails to parse, is out of int range such as "ffffffff", or parses to exactly -1
	 * leaves that color unchanged.
	 */
	private void applyColors(String statusBarStr, String toolbarStr)
	{
		if (!TextUtils.isEmpty(statusBarStr))
		{
			int color = -1;

			try
			{
				color = Integer.valueOf(statusBarStr, 16);
			}
			catch (Exception e)
			{
			}

			if (color != -1)
				setStatusBarColor(0xff000000 | (color & 0xff_ff_ff));
		}

		if (!TextUtils.isEmpty(toolbarStr))
		{
			int color = -1;

			try
			{
				color = Integer.valueOf(toolbarStr, 16);
			}
			catch (Exception e)
			{
			}

			if (color != -1)
				setToolbarTextColor(0xff000000 | (color & 0xff_ff_ff));
		}
	}

	private void setupToolbar()
	{
		int height = (int) DisplayUtils.dpToPx(56);
		toolbar.setMinimumHeight(height);
		toolbar.getLayoutParams().height = height;
		toolbar.requestLayout();

		// A transparent toolbar and a cleared BELOW rule let the WebView fill the space under the
		// toolbar.
		toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		((RelativeLayout.LayoutParams) webView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_grey_17), PorterDuff.Mode.MULTIPLY);
		
		// A tap anywhere on the toolbar, not only on the icon, acts as back.
		toolbar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				if (isMultiPane())
				{
					setStatusBarColor(getResources().getColor(R.color.color_grey_18));
					setNavigationBarColor(getResources().getColor(android.R.color.black));
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	private void configureWebView()
	{
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		if (allowZoom())
		{
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
		}

		// Routes navigation, page start, page finish and every error type into this activity's
		// handlers.
		webView.setWebViewClient(new PayWebViewClient());

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}
		else
		{
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}

		// ProgressChromeClient is installed only in this case, so progress-driven hiding of the
		// bar and stopping of the timer happen only when the extra is set.
		if (shouldShowProgressBar())
		{
			showProgressBar();
			webView.setWebChromeClient(new ProgressChromeClient());
		}
	}

	/**
	 * Subclass hook; zoom gestures stay on but the on-screen zoom buttons are hidden.
	 */
	protected boolean allowZoom()
	{
		return true;
	}

	protected boolean shouldShowProgressBar()
	{
		return getIntent().getBooleanExtra("show_progress_bar", false);
	}
	
	/**
	 * Returns true for any non-empty error parameter. "payment" and "client" log an Error event
	 * and "timeout" logs Time_Out_Payment, each at most once; when this returns true onPageLoaded
	 * leaves the activity open.
	 */
	private boolean hasPaymentError(Uri uri)
	{
		boolean hasError = false;

		if (uri != null)
		{
			String error = uri.getQueryParameter("error");

			if ("payment".equals(error) || "client".equals(error))
			{
				if (!errorLogged)
				{
					MonetizationEvents.logPaymentCardShown(this, "Error");
					errorLogged = true;
				}

				hasError = true;
			}
			else if ("timeout".equals(error))
			{
				if (!pageLoadLogged)
				{
					MonetizationEvents.logPaymentCardShown(this, "Time_Out_Payment");
					pageLoadLogged = true;
				}

				hasError = true;
			}
			else if (error != null && !error.isEmpty())
				hasError = true;
		}

		return hasError;
	}

	private void setNavigationBarColor(int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window w = getWindow();

			if (w != null)
				w.setNavigationBarColor(color);
		}
	}

	private void setStatusBarColor(int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window w = getWindow();

			if (w != null)
				w.setStatusBarColor(color);
		}
	}

	private void setToolbarTextColor(int color)
	{
		toolbar.setTitleTextColor(color);
		setNavigationIconColor(color);
	}

	private void setNavigationIconColor(int color)
	{
		Drawable navigationIcon = toolbar.getNavigationIcon();

		if (navigationIcon != null)
			navigationIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * The URL goes through followRedirects first; onResult later loads the address it reports.
	 */
	protected void loadCheckoutPage()
	{
		final String paymentUrl = buildPaymentUrl();

		if (!TextUtils.isEmpty(paymentUrl))
		{
			TlsSocketFactory.followRedirects(paymentUrl, this);
		}
		else
		{
			String html = getIntent().getStringExtra("html_to_load");

			if (!TextUtils.isEmpty(html))
				webView.loadData(html, "text/html", "UTF-8");
		}
	}

	/**
	 * Before the colors command arrives, an offline failure shows tappable error text and blanks
	 * the page, while any other failure, including the timer's -100, ends the activity with code
	 * 50. Afterwards errors are ignored. The timer stops in every case.
	 */
	public void onLoadError(int errorCode, String message, String url)
	{
		if (timeoutThread != null)
			timeoutThread.stopTimer();

		if (!colorsApplied && !NetworkUtils.isNetworkAvailable(this))
		{
			String msg = getResources().getString(R.string.msg_network_unavailable_title);
			
			if (errorText != null)
			{
				errorText.setText(msg);
				errorText.setVisibility(View.VISIBLE);
			}

			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

			// Remembered so onPageLoaded does not hide the error text when this same URL finishes
			// loading.
			failedUrl = url;
			clearWebView();
		}
		else if (!colorsApplied)
		{
			if (errorCode == -100 && !timeoutLogged)
			{
				MonetizationEvents.logPaymentCardShown(this, "Time_Out_Page");
				timeoutLogged = true;
			}

			finishWithFailure();
		}
	}

	protected void stopTimeoutTimer()
	{
		if (timeoutThread != null)
			timeoutThread.stopTimer();
	}

	public void onPageLoadStarted()
	{
	}

	protected void onLoadProgress()
	{
	}

	public void hideErrorText(String url)
	{
		if (errorText != null)
			errorText.setVisibility(View.GONE);
	}

	/**
	 * Runs on every finished page. Blank pages from clearWebView and finishes while offline are
	 * skipped, so the command handling below needs a network.
	 */
	public void onPageLoaded(String s)
	{
		if (isFinishing())
			return;

		if ("about:blank".equals(s))
			return;

		if (!NetworkUtils.isNetworkAvailable(PayWithCardWebActivity.this))
			return;

		if (progressBar != null)
			hideProgressBar();

		if (failedUrl == null || !failedUrl.equals(s))
		{
			if (errorText != null)
				errorText.setVisibility(View.GONE);
		}

		failedUrl = null;
		// Any finished page closes the CVV state unless its own fragment reopens it below.
		cvvDialogShown = false;

		// Shares timeoutLogged with the Time_Out_Page event, so whichever comes first stops the
		// other from being logged.
		if (!timeoutLogged)
		{
			MonetizationEvents.logPaymentCardShown(PayWithCardWebActivity.this, "Page_Loaded");
			timeoutLogged = true;
		}

		URL url = null;

		try
		{
			url = new URL(s);
		}
		catch (Throwable e)
		{
		}

		if (url != null)
		{
			// The checkout page passes its commands in the URL fragment
			String ref = url.getRef();

			Uri uri = null;

			// The fragment is read as a URI whose host names the command; if that parse throws,
			// uri stays null and the fragment is ignored.
			try
			{
				uri = Uri.parse(ref);
			}
			catch (Throwable e)
			{
			}

			if (uri != null)
			{
				String host = uri.getHost();

				if ("colors".equals(host))
				{
					colorsApplied = true;
					String paramStatusBar = uri.getQueryParameter("statusBar");
					String paramToolbarTextColor = uri.getQueryParameter("toolbarTextColor");
					applyColors(paramStatusBar, paramToolbarTextColor);
				}
				else if ("dialog".equals(host))
				{
					String type = uri.getQueryParameter("type");
					if ("cvv".equals(type))
					{
						// The grey icon marks that back now only leaves the dialog.
						setNavigationIconColor(0xff_80_80_80);
						cvvDialogShown = true;
					}
				}
				else if ("request".equals(host))
				{
					String nonce = uri.getQueryParameter("nonce");

					if (nonce != null && !nonce.isEmpty())
					{
						Context context = PayWithCardWebActivity.this;
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						// Saved for the nonce parameter of later payment URLs built by
						// buildNonceParam.
						editor.putString("nonce", nonce);
						editor.apply();
					}
				}
				else if ("result".equals(host))
				{
					if (!hasPaymentError(uri))
					{
						PurchaseResult result = parseResult(uri, s);

						if (result != null)
						{
							MonetizationEvents.logPaymentCardShown(this, "Successful");

							Intent intent = new Intent();
							intent.putExtra("RESPONSE_CODE", 0);
							// PurchaseResult is Serializable, which is what lets it travel as an
							// Intent extra.
							intent.putExtra("INAPP_PURCHASE_DATA", result);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
						else
						{
							if (!errorLogged)
							{
								MonetizationEvents.logPaymentCardShown(this, "Error");
								errorLogged = true;
							}

							Intent intent = new Intent();
							intent.putExtra("RESPONSE_CODE", 6);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the WebView on every navigation, and returning false leaves the load to the WebView
	 * itself.
	 */
	public boolean onUrlLoading(WebView view, String url)
	{
		webView.setVisibility(View.VISIBLE);
		return false; // continue loading
	}

	/**
	 * Receives the URL resolved by followRedirects; the null check covers a callback arriving
	 * after onDestroy.
	 */
	@Override
	public void onResult(String s)
	{
		if (webView != null && !isFinishing())
		{
			try
			{
				webView.loadUrl(s);
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * A null time gives null, but an unparseable one gives the current time instead.
	 */
	private Date parseCreateTime(String time)
	{
		Date date;

		try
		{
			if (time == null)
				date = null;
			else
				date = dateFormat.parse(time);
		}
		catch (Throwable e)
		{
			date = new Date();
		}

		return date;
	}

	/**
	 * Loads the URL built in onCreate, so a nonce saved later in this session is not included.
	 */
	protected void reload()
	{
		errorText.setVisibility(View.GONE);
		showProgressBar();
		webView.loadUrl(paymentUrl);
	}

	public static class PurchaseResult implements Serializable
	{
		public Date time;
		public String transactionId;
		public String inApp;
	}

	private class PayWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean ret = onUrlLoading(view, url);

			// super is consulted only when onUrlLoading did not already take the URL.
			if (!ret)
				ret = super.shouldOverrideUrlLoading(view, url);

			return ret;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			boolean ret = onUrlLoading(view, request.getUrl().toString());

			if (!ret)
				ret = super.shouldOverrideUrlLoading(view, request);

			return ret;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			onPageLoaded(url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			onPageLoadStarted();
			hideErrorText(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			onLoadError(errorCode, description, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			String url = null;

			if (request != null && request.getUrl() != null)
				url = request.getUrl().toString();

			onLoadError(error == null ? -1 : error.getErrorCode(), error != null ? error.getDescription().toString() : null, url);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			int statusCode = -1;
			String reasonPhrase = null;

			if (errorResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				statusCode = errorResponse.getStatusCode();
				reasonPhrase = errorResponse.getReasonPhrase();
			}

			String url = null;

			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					url = request.getUrl().toString();
				}
			}
			catch (Exception ignored)
			{
			}

			onLoadError(statusCode, reasonPhrase, url);
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Reports -11 before the default SSL handling runs.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			onLoadError(-11, "SSL error", error.getUrl());
			super.onReceivedSslError(view, handler, error);
		}
	}

	private class ProgressChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// Below 100 keeps the bar visible; reaching 100 hides it and stops the timeout, so a
			// complete load never times out.
			if (newProgress < 100)
			{
				showProgressBar();
				onLoadProgress();
			}
			else
			{
				hideProgressBar();
				stopTimeoutTimer();
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			// Returning true marks page console messages as handled.
			return true;
		}
	}

	private class TimeoutThread extends Thread
	{
		private volatile long startTime;
		private volatile boolean stopped = false;
		/**
		 * Read once when the thread is created; the long is cast to int.
		 */
		private int timeoutMillis = (int) FirebaseRemoteConfig.getInstance().getLong("web_checkout_timeout");

		@Override
		public void run()
		{
			startTime = System.currentTimeMillis();

			while (!stopped && !this.isInterrupted())
			{
				try
				{
					// startTime of 0 means the timer was reset after a timeout. With a 30000 ms
					// limit and 2 s sleeps, the timeout fires on the first poll after 30 s,
					// between 30 and 32 s after start.
					if ((startTime != 0) && (System.currentTimeMillis() - startTime > timeoutMillis))
					{
						onTimeout();
					}

					Thread.sleep(2_000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		private void onTimeout()
		{
			if (!PayWithCardWebActivity.this.isFinishing())
			{
				// Posted to the UI thread because onLoadError touches views and may finish the
				// activity.
				PayWithCardWebActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						resetTimer();
						onLoadError(-100, null, null);
					}
				});
			}
		}

		private void resetTimer()
		{
			// Zero disables the check in run, so one timeout is reported at most once while the
			// loop keeps polling.
			startTime = 0;
		}

		private void stopTimer()
		{
			stopped = true;
		}

		@Override
		public void interrupt()
		{
			// Any throwable from the platform interrupt is swallowed, so onDestroy continues.
			try
			{
				super.interrupt();
			}
			catch (Throwable ignored)
			{
			}
		}
	}
}
