/*
 * Keeps one process-wide DictionaryEngine and feeds it article requests one at a time on the main
 * thread. enqueue pushes callbacks onto a singly linked pending stack, newest first. DispatchTask
 * moves the head into activeTask and runs its command, and ManagerListener forwards each engine
 * event only to that active callback. onComplete clears the active callback and posts the next
 * dispatch. Most other methods pass straight through to the engine, while the SKU, word lookup and
 * storage helpers combine engine data with Remote Config, preferences and intents to MainActivity.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.data.TextComparator;
import com.fenlerel.msdict.engine.data.cache.DictionaryCache;
import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.product.ProductInfo;
import com.fenlerel.text.HtmlNode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager {

	/**
	 * Created lazily without locking. The first context passed decides the engine's application
	 * context and its storage path.
	 */
	static DictionaryManager instance;

	final DictionaryEngine engine;
	/**
	 * Posting to the main looper means dispatch and the queue fields change on the main thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable dispatchTask = new DispatchTask();

	DictionaryManager(Context context) {
		// managerListener is already set here, even though it is declared further down, because
		// all field initializers run before the constructor body. It serves as both the event
		// listener and the progress listener.
		engine = new DictionaryEngine(context.getApplicationContext(), managerListener, managerListener);
	}

	public static DictionaryManager getInstance(Context context) {
		if (instance == null) {
			instance = new DictionaryManager(context);
			// getInstance is called again inside updateStoragePath, but instance is already
			// assigned, so it returns at once instead of recursing.
			updateStoragePath(context);
		}

		return instance;
	}

	public interface Callback {
		public void onDictionariesLoaded();
	}

	protected ArticleCallback activeTask;
	protected ArticleCallback pendingTask;

	/**
	 * A task that is already active is ignored. Any other task is first unlinked from the pending
	 * stack so it appears once, then pushed on top. Example: enqueue A and then B while idle,
	 * before dispatch has run; the stack is B then A, B runs first, and A runs after B completes.
	 * Dispatch is posted only while idle, and the removeCallbacks step keeps a single post queued.
	 */
	public void enqueue(ArticleCallback task) {

		if (task == activeTask)
			return;

		dequeue(task);

		task.next = pendingTask;
		pendingTask = task;

		if (activeTask == null) {
			handler.removeCallbacks(dispatchTask);
			handler.post(dispatchTask);
		}
	}

	public void dequeue(ArticleCallback task) {

		// Clearing activeTask only stops further events reaching this task; nothing is sent to the
		// engine here.
		if (task == activeTask) {
			activeTask = null;
			return;
		}

		ArticleCallback ptr = pendingTask;
		ArticleCallback prev = null;

		// Walks the stack and unlinks the first match. The removed node's next link is left as it
		// is until it is enqueued again.
		while (ptr != null) {
			if (task == ptr) {
				if (prev != null)
					prev.next = ptr.next;
				else
					pendingTask = ptr.next;
				return;
			}

			prev = ptr;
			ptr = ptr.next;
		}
	}

	class DispatchTask implements Runnable {

		@Override
		public void run() {

			// Dispatch must only be posted while no task is active; enqueue and onComplete both
			// keep this rule.
			if (activeTask != null)
				throw new RuntimeException("OPS");

			activeTask = pendingTask;

			// With an empty stack, activeTask stays null and the engine is not called.
			if (activeTask != null) {

				pendingTask = activeTask.next;
				Log.d("DictionaryManager", "exec: " + activeTask.getCommand());

				engine.execute(activeTask.getCommand());
			}
		}
	}

	/**
	 * Events that arrive while no task is active are dropped, except errors, which are printed.
	 */
	class ManagerListener implements EngineListener, DictionaryEngine.ProgressListener {

		@Override
		public void onLoadStarted() {

			if (activeTask != null)
				activeTask.onLoadStarted();
		}

		@Override
		public void onMessage(int msgId) {

			if (activeTask != null)
				activeTask.onMessage(msgId);
		}

		@Override
		public void onLoadCancelled() {

			if (activeTask != null)
				activeTask.onLoadCancelled();
		}

		@Override
		public void onArticle(String entry, HtmlNode html, String dictUrl) {

			if (activeTask != null)
				activeTask.onArticle(entry, html, dictUrl);
		}

		@Override
		public void onOpenUrl(String url) {

			if (activeTask != null)
				activeTask.onOpenUrl(url);
		}

		@Override
		public void onResource(String path, int size, InputStream in) {

			if (activeTask != null)
				activeTask.onResource(path, size, in);
		}

		@Override
		public void onContent(String content) {

			if (activeTask != null)
				activeTask.onContent(content);
		}

		@Override
		public void onComplete() {

			// activeTask is cleared before the next dispatch is posted, so that DispatchTask's
			// active-task check passes.
			if (activeTask != null) {
				activeTask.onComplete();
				activeTask = null;
			}

			if (pendingTask != null) {
				handler.removeCallbacks(dispatchTask);
				handler.post(dispatchTask);
			}
		}

		@Override
		public void onIndexUpdated() {

			if (activeTask != null)
				activeTask.onIndexUpdated();
		}

		@Override
		public void onDictionaryChanged() {

			if (activeTask != null)
				activeTask.onDictionaryChanged();
		}

		@Override
		public void onError(Throwable th) {

			if (activeTask != null)
				activeTask.onError(th);
			else
				th.printStackTrace();
		}

		@Override
		public void onProgress(long pos, long size) {
			if (activeTask != null)
				activeTask.onProgress(pos, size);
		}
	}

	ManagerListener managerListener = new ManagerListener();

	/*
	 * Boiler plate functions. Proxy methods to DictionaryEngine.
	 */

	public DictionaryInfo[] getDictionaries() {
		return engine.getDictionaries();
	}

	public ProductInfo getStatus() {
		return engine.getStatus();
	}

	/**
	 * A free dictionary that sells its upgrade in the app.
	 */
	public boolean isFreemium() {
		// Same test as isPremiumAvailable: the engine reports an in-app SKU.
		return isPremiumAvailable();
	}

	/**
	 * A dictionary is open and its data are on the device.
	 */
	public boolean hasDictionary() {
		return getCurrentDictionaryUrl() != null && !isDownloadRequired();
	}

	public String getDictionaryId() {
		return getCurrentDictionaryUrl();
	}

	public int getDictionaryVersion() {
		DictionaryInfo info = findDictionary(getCurrentDictionaryUrl(), null);
		// Gives 0 when no known dictionary matches the current URL.
		return info != null ? info.getVersion() : 0;
	}

	public boolean hasProductInfo() {
		return getProductName() != null;
	}

	public boolean isDemo() {
		return "Demo".equalsIgnoreCase(getEdition());
	}

	public int getProductType() {
		// parseInt throws NumberFormatException when the product id is null or not numeric.
		return Integer.parseInt(getProductId());
	}

	public int getCatalogId() {
		return getStatus().getProductId();
	}

	public int getSiteId() {
		return getStatus().getSiteId();
	}

	/**
	 * The product key that registered it; no product is registered here.
	 */
	public String getProductKey() {
		return null;
	}

	/**
	 * The name the product was registered to; no product is registered here.
	 */
	public String getUserName() {
		return null;
	}

	public boolean isRegistered() {
		return engine.isRegistered();
	}

	/**
	 * The dictionary's name and description, at the top of its about screen.
	 */
	public HtmlNode getStyleNode() throws DictionaryException {
		return getHomeArticle();
	}

	/**
	 * The dictionary's about text and copyright.
	 */
	public HtmlNode getInfoNode() {
		HtmlNode info = HtmlNode.create(12);
		for (String text : new String[] {getAboutText(), getCopyrightText()}) {
			if (text != null) {
				info.addChildOfType(2).addChildOfType(1).setText(text);
			}
		}
		return info;
	}

	public boolean isDictionaryOpen(String url) {
		return engine.isDictionaryOpen(url);
	}

	public void close() {
		engine.close();
	}

	public DictionaryInfo findDictionary(String url, String dictionaryName) {
		return engine.findDictionary(url, dictionaryName);
	}

	public String getDictionaryPath() {
		return engine.getDictionaryPath();
	}

	public String getProductName() {
		return engine.getProductName();
	}

	public String getProductId() {
		return engine.getProductId();
	}

	public String getPublisher() {
		return engine.getPublisher();
	}

	public String getEdition() {
		return engine.getEdition();
	}

	public String getDescription() {
		return engine.getDescription();
	}

	public Long getExpirationTime() {
		return engine.getExpirationTime();
	}

	public Long getInstallTime() {
		return engine.getInstallTime();
	}

	public Long getPurchaseTime() {
		return engine.getPurchaseTime();
	}

	public String getStoreUrl() {
		return engine.getStoreUrl();
	}

	public String getHelpUrl() {
		return engine.getHelpUrl();
	}

	public String getHomeUrl() {
		return engine.getHomeUrl();
	}

	public boolean isSearchable() {
		return engine.isSearchable();
	}

	public boolean isTrial() {
		return engine.isTrial();
	}

	public boolean isEnabled() {
		return true;
	}

	public int getDaysLeft() {
		// Unlimited products report 366 in place of the engine's count.
		return isUnlimited() ? 366 : engine.getDaysLeft();
	}

	public boolean isOpened() {
		return engine.isOpened();
	}

	public boolean hasAudio() {
		return engine.hasAudio();
	}

	/**
	 * The open dictionary has a table of contents.
	 */
	public boolean hasContents() {
		return engine.hasContents();
	}

	/**
	 * The product sells a premium upgrade in the app.
	 */
	public boolean isPremiumAvailable() {
		return getInAppSku() != null;
	}

	public int getAudioFormat() {
		return engine.getAudioFormat();
	}

	public String getDictionaryName(int index) {
		return engine.getDictionaryName(index);
	}

	public String getCurrentDictionaryUrl() {
		return engine.getCurrentDictionaryUrl();
	}

	public int getLanguageId() {
		return engine.getLanguageId();
	}

	public int getSourceLanguage() {
		return engine.getSourceLanguage();
	}

	public int getTargetLanguage() {
		return engine.getTargetLanguage();
	}

	public HtmlNode getHomeArticle() throws DictionaryException {
		return engine.getHomeArticle();
	}

	public HtmlNode getAboutArticle() throws DictionaryException {
		return engine.getAboutArticle();
	}

	public String getAboutText() {
		return engine.getAboutText();
	}

	public String getHelpText() {
		return engine.getHelpText();
	}

	public String getCopyrightText() {
		return engine.getCopyrightText();
	}

	public static String stripQuery(String dictionaryUrl) {
		// Returns the part before the first '?', for example "a/b.dic?q" gives "a/b.dic". With no
		// '?' it returns null, not the input.
		int idx = dictionaryUrl.indexOf("?");
		if (idx != -1) {
			return dictionaryUrl.substring(0, idx);
		} else {
			return null;
		}
	}

	public boolean isDownloading() {
		return engine.isDownloading();
	}

	public void closeDictionary() {
		engine.closeDictionary();
	}

	public void openFirstDictionary() {
		openDictionary(0);
	}

	public void openDictionary(int index) {
		openDictionary(index, null);
	}

	public void openDictionary(int index, final Runnable listener) {

		DictionaryInfo[] infos = getDictionaries();

		// A missing list or an index past the end returns without opening anything, and the
		// listener is then never run.
		if (infos == null || infos.length <= index)
			return;

		engine.openDictionary(infos[index], listener);
	}

	public void openUrl(final Context context, String dictionaryUrl, Runnable listener) {

		// The request goes through the article queue rather than straight to the engine, and the
		// anonymous subclass supplies the caller's context.
		DictionaryUrlTask task = new DictionaryUrlTask(dictionaryUrl, listener) {

			@Override
			protected Context getContext() {
				return context;
			}
		};

		enqueue(task);
	}

	public void loadDictionary(int index, final Runnable listener) {
		engine.loadDictionary(index, listener);
	}

	public boolean containsWord(String query) {
		return engine.containsWord(query);
	}

	public int getEntryCount() {
		return engine.getEntryCount();
	}

	public String getWords(int wordCount) {
		return engine.getWords(wordCount);
	}

	public String getWordLinks(int wordCount) {
		return engine.getWordLinks(wordCount);
	}

	public TextComparator getTextComparator() {
		return engine.getTextComparator();
	}

	public String getLanguageCode() {
		return engine.getLanguageCode();
	}

	public String getDictionaryUrl() {
		return engine.getDictionaryUrl();
	}

	public int getStorageType(Context context) {
		return engine.getStorageType(context);
	}

	public String getPurchaseSku(Context context) {
		// Starts from the in-app SKU. When a promotion is active and the bulk notification is due
		// today, a non-empty Remote Config "bulk_notification_inapp" value replaces it, and the
		// value "auto" builds one with buildInAppSku. An active promotion without a notification
		// today uses the bundle SKU if there is one.
		String sku = getInAppSku();

		if (Notificator.isPromoActive(context)) {

			if (Notificator.shouldShowBulkNotification(context, AccountManager.getCurrentDay())) {

				String inAppPromoSKU = FirebaseRemoteConfig.getInstance().getString("bulk_notification_inapp");

				if (!TextUtils.isEmpty(inAppPromoSKU)) {
					if (inAppPromoSKU.equals("auto")) {
						sku = buildInAppSku(context);
					} else {
						sku = inAppPromoSKU;
					}
				}
			} else {
				String bundle_sku = getBundleSku();
				if (bundle_sku != null)
					sku = bundle_sku;
			}
		}

		return sku;
	}

	public List<String> getAllSkus(Context context) {
		List<String> list = new ArrayList<>();

		// The in-app SKU is added even when it is null; the promo SKU is skipped only when it
		// equals an entry already in the list. The ten extra SKUs follow in order when non-null,
		// and repeats among them are not removed.
		list.add(getInAppSku());

		String bundle_sku = getBundleSku();

		if (!TextUtils.isEmpty(bundle_sku))
			list.add(bundle_sku);

		String inAppPromoSKU = getInAppPromoSku(context);
		if (!list.contains(inAppPromoSKU)) {
			list.add(inAppPromoSKU);
		}
		if (getFirstExtraSku() != null) {
			list.add(getFirstExtraSku());
		}
		if (getSecondExtraSku() != null) {
			list.add(getSecondExtraSku());
		}
		if (getThirdExtraSku() != null) {
			list.add(getThirdExtraSku());
		}
		if (getFourthExtraSku() != null) {
			list.add(getFourthExtraSku());
		}
		if (getFifthExtraSku() != null) {
			list.add(getFifthExtraSku());
		}
		if (getSixthExtraSku() != null) {
			list.add(getSixthExtraSku());
		}
		if (getSeventhExtraSku() != null) {
			list.add(getSeventhExtraSku());
		}
		if (getEighthExtraSku() != null) {
			list.add(getEighthExtraSku());
		}
		if (getNinthExtraSku() != null) {
			list.add(getNinthExtraSku());
		}
		if (getTenthExtraSku() != null) {
			list.add(getTenthExtraSku());
		}
		return list;
	}

	public String getInAppPromoSku(Context context) {
		return buildInAppSku(context);
	}

	private String buildInAppSku(Context context) {
		String packageName = context.getPackageName();
		String packagePrefix = context.getString(R.string.app_package_prefix);

		// replace drops every occurrence of the prefix, not only the first. For example, with
		// prefix "p.q." the package "p.q.abc" becomes "abc".
		int prefixIndex = packageName.indexOf(packagePrefix);

		if (prefixIndex != -1) {
			packageName = packageName.replace(packagePrefix, "");
		}

		String inAppPromoSKU = FirebaseRemoteConfig.getInstance().getString("bulk_notification_discount");

		StringBuilder builder = new StringBuilder();
		builder.append(context.getString(R.string.in_app_prefix));
		// The result is in-app prefix, then the package name (with one fixed leading token swapped
		// for a shorter one), then the promo suffix, then the discount from Remote Config. An
		// empty discount adds nothing.
		builder.append(packageName.startsWith("houghtonmifflinharcourt") ? packageName.replace("houghtonmifflinharcourt", "hmh") : packageName);
		builder.append(context.getString(R.string.in_app_suffix_promo));
		builder.append(inAppPromoSKU);

		return builder.toString();
	}

	public String getInAppSku() {
		return engine.getInAppSku();
	}

	public String getBundleSku() {
		return engine.getBundleSku();
	}

	public String getFirstExtraSku() {
		return engine.getFirstExtraSku();
	}

	public String getSecondExtraSku() {
		return engine.getSecondExtraSku();
	}

	public String getThirdExtraSku() {
		return engine.getThirdExtraSku();
	}

	public String getFourthExtraSku() {
		return engine.getFourthExtraSku();
	}

	public String getFifthExtraSku() {
		return engine.getFifthExtraSku();
	}

	public String getSixthExtraSku() {
		return engine.getSixthExtraSku();
	}

	public String getSeventhExtraSku() {
		return engine.getSeventhExtraSku();
	}

	public String getEighthExtraSku() {
		return engine.getEighthExtraSku();
	}

	public String getNinthExtraSku() {
		return engine.getNinthExtraSku();
	}

	public String getTenthExtraSku() {
		return engine.getTenthExtraSku();
	}

	public String getUpgradeSku() {
		return engine.getUpgradeSku();
	}

	public boolean isUnlimited() {
		return engine.isUnlimited();
	}

	public boolean isLimited() {
		return !isUnlimited();
	}

	public boolean isDictionaryLoaded(int i) {
		return engine.isDictionaryLoaded(i);
	}

	public String getDownloadUrl() {
		return engine.getDownloadUrl();
	}

	public boolean isDownloadRequired() {
		return engine.isDownloadRequired();
	}

	public File getLocalFile(DictionaryInfo info) {
		return engine.getLocalFile(info);
	}

	public boolean hasExtraSkus() {
		// True when any of the ten extra SKU slots is set.
		return getFirstExtraSku() != null || getSecondExtraSku() != null || getThirdExtraSku() != null || getFourthExtraSku() != null || getFifthExtraSku() != null || getSixthExtraSku() != null || getSeventhExtraSku() != null || getEighthExtraSku() != null || getNinthExtraSku() != null || getTenthExtraSku() != null;
	}

	/*
	 * Static methods
	 */

	public static void reset(Context context) {

		// getInstance runs before the context null check, so it creates the manager if needed. The
		// steps are: close the dictionary, clear the cache for its URL, reset the download-prompt
		// flag with a synchronous commit, and then recompute the storage path.
		DictionaryEngine engine = getInstance(context).engine;
		engine.closeDictionary();

		String dictionaryUrl = engine.getDictionaryUrl();
		if (dictionaryUrl != null) {
			DictionaryCache.clear(dictionaryUrl);
		}

		if (context != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("suppres-download-prompt", false);
			editor.commit();
			updateStoragePath(context);
		}
	}

	private static void updateStoragePath(Context context) {

		DictionaryEngine engine = getInstance(context).engine;

		// A detected SD card gets an explicit folder named after the package. Otherwise storage
		// type 0 is used when primary external storage is mounted, and 1 when it is not.
		String externalSdCard = MSDictApp.getExternalSdCardPath();
		if (externalSdCard != null) {
			engine.setStoragePath(externalSdCard + "/Mobile Systems/" + context.getPackageName());
		} else {
			engine.setStorageType(context, Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 0 : 1);
		}
	}

	public boolean isUpdateAvailable() {
		// The version is compared as a decimal string with the update version, ignoring case.
		// Version 3 against "3" means no update; against "4", or even "2", the method reports
		// true.
		for (DictionaryInfo dictInfo : getDictionaries()) {
			if (dictInfo.getUpdateVersion() != null) {
				if (!String.valueOf(dictInfo.getVersion()).equalsIgnoreCase(dictInfo.getUpdateVersion()))
					return true;
			}
		}
		return false;
	}

	private boolean containsWordInDictionary(int dictIndex, String text) {
		// Switches the open dictionary when the requested one is not current, so the check leaves
		// that dictionary open. It gives false when the dictionary did not open or cannot be
		// searched.
		if(!getDictionaries()[dictIndex].getFileKey().equals(getCurrentDictionaryUrl())) {
			closeDictionary();
			openDictionary(dictIndex);
		}
		return isOpened() && isSearchable() ? containsWord(text) : false;
	}

	private DictionaryInfo getLastOpenedDictionary(Context context) {
		int dictIndex = 0;
		DictionaryInfo[] dictionaryInfos = getDictionaries();
		// The second dictionary is picked only when there are exactly two and the second is
		// available. It is picked when the stored "LastOpenDict" URL is non-empty and differs from
		// the first dictionary's key; in every other case the first is used.
		if (dictionaryInfos.length == 2 && isDictionaryAvailable(context, dictionaryInfos[1])) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String lastOpenDictionaryUrl = preferences.getString("LastOpenDict", null);
			if (!TextUtils.isEmpty(lastOpenDictionaryUrl) && !lastOpenDictionaryUrl.equals(dictionaryInfos[0].getFileKey())) {
				dictIndex = 1;
			} else {
				dictIndex = 0;
			}
		}
		return dictionaryInfos[dictIndex];
	}

	public boolean isDictionaryAvailable(Context context, DictionaryInfo dictionaryInfo) {
		// True when the dictionary is not installed, or when the app is the full version or
		// unlocked.
		return !dictionaryInfo.isInstalled() || MSDictApp.isFullVersion(context) || MSDictApp.isUnlocked(context);
	}

	public void searchWord(Context context, String textToSearch) {
		DictionaryInfo lastOpenedDictInfo = getLastOpenedDictionary(context);
		String dictUrlToUse = lastOpenedDictInfo != null ? lastOpenedDictInfo.getFileKey() : getDictionaries()[0].getFileKey();
		if (getDictionaries().length == 1) {
			if (containsWordInDictionary(0, textToSearch)) {
				openArticle(context, dictUrlToUse, textToSearch);
			} else {
				openSearch(context, textToSearch);
			}
		} else {
			// The flag is true when the preferred URL is not the first dictionary's key, that is,
			// when the second dictionary is preferred.
			boolean isDictOneLastOpened = !getDictionaries()[0].getFileKey().equals(dictUrlToUse);
			// Both dictionaries are searched, so the second is left open afterwards whatever the
			// result.
			boolean containsWordInDictOne = containsWordInDictionary(0, textToSearch), containsWordInDictTwo = containsWordInDictionary(1, textToSearch);
			// The preferred dictionary is kept when it has the word. Otherwise the first
			// dictionary with the word is used, and if neither has it the URL becomes null.
			// Example: second preferred, word only in the first, so the article opens from the
			// first.
			if (!(!isDictOneLastOpened && containsWordInDictOne) && !(isDictOneLastOpened && containsWordInDictTwo)) {
				if (containsWordInDictOne) {
					dictUrlToUse = getDictionaries()[0].getFileKey();
				} else if (containsWordInDictTwo) {
					dictUrlToUse = getDictionaries()[1].getFileKey();
				} else {
					dictUrlToUse = null;
				}
			}
			if (dictUrlToUse != null) {
				openArticle(context, dictUrlToUse, textToSearch);
			} else {
				openSearch(context, textToSearch);
			}
		}
	}

	private void openArticle(Context context, String lastOpenedDictionaryUrl, String query) {
		CacheRequest cacheRequest = new CacheRequest();
		cacheRequest.setQuery(query);
		// The request is appended after '?' to the dictionary URL, which builds the data URI that
		// MainActivity handles for this action.
		cacheRequest.setType((byte) 2);
		StringBuilder builder = new StringBuilder();
		builder.append(lastOpenedDictionaryUrl);
		builder.append("?");
		builder.append(cacheRequest.toString());
		String dataString = builder.toString();
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(dataString), context, MainActivity.class);
		// A new task is required because the context passed in need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
		context.startActivity(intent);
	}

	private void openSearch(Context context, String query) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
		// This extra, together with ACTION_SEARCH, tells MainActivity to show search results
		// instead of one article.
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public boolean isOtherDictionary(String dictUrl) {
		// Dereferences the current URL, so a dictionary must be open.
		return !getCurrentDictionaryUrl().equals(dictUrl);
	}

	/*
	 * The open dictionary's word list
	 */

	/**
	 * The headword at an index position; null while no dictionary is open.
	 */
	public String getWord(int index) {
		return engine.getWord(index);
	}

	public boolean isArticleAvailable(int index) {
		// An index counts as available when the engine returns a headword for it.
		return getWord(index) != null;
	}

	/**
	 * The dictionary that random and daily articles come from: the open one.
	 */
	public String getDefaultArticlePath() {
		return getCurrentDictionaryUrl();
	}

	/**
	 * The name of the open dictionary.
	 */
	public String getDictionaryName() {
		DictionaryInfo info = findDictionary(getCurrentDictionaryUrl(), null);
		return info != null ? info.getName() : null;
	}

	/**
	 * A second dictionary comes with the first.
	 */
	public boolean hasBonusDictionary() {
		return getDictionaries().length > 1;
	}

	public boolean hasDictionaries() {
		return getDictionaries().length > 0;
	}

	/**
	 * Closes the open dictionary when it is no longer among the dictionaries.
	 */
	public void refresh() {
		String current = getCurrentDictionaryUrl();
		// Nothing happens when no dictionary is open; otherwise the open one closes only when the
		// URL lookup finds it missing.
		if (current != null && findDictionary(current, null) == null) {
			closeDictionary();
		}
	}

	public void loadDefaultDictionaries() {
		openFirstDictionary();
	}

	/*
	 * Product settings
	 */

	public boolean isWordOfTheDayEnabled() {
		return engine.isWordOfTheDayEnabled();
	}

	public boolean isTrialNotificationEnabled() {
		return isTrial();
	}

	public int getTrialDays() {
		return engine.getTrialDays();
	}

	public boolean isTrialActive() {
		// Uses the engine's day count directly, so the 366 that getDaysLeft gives for unlimited
		// products does not apply here.
		return isTrial() && engine.getDaysLeft() > 0;
	}

	/**
	 * The licence state is read from the settings and the installation time whenever it is asked
	 * for, so there is nothing to bring up to date.
	 */
	public void updateLicenseState() {
	}

	public String getAdMobUnitId() {
		// Each ad id comes from the engine by a string resource key.
		return engine.getAdSetting(R.string.product_admob_banner_id);
	}

	public String getAdMobNativeUnitId() {
		return engine.getAdSetting(R.string.product_admob_native_id);
	}

	public String getAdMobAdUnitId() {
		return engine.getAdSetting(R.string.product_admob_interstitial_id);
	}

	public String getAdMobNotificationUnitId() {
		return engine.getAdSetting(R.string.product_admob_notification_id);
	}

	public String getFacebookPlacementId() {
		return engine.getAdSetting(R.string.product_facebook_placement_id);
	}

	public String getFacebookNativeId() {
		return engine.getAdSetting(R.string.product_facebook_native_id);
	}

	public String getFacebookNotificationPlacementId() {
		return engine.getAdSetting(R.string.product_facebook_notification_id);
	}

	public long getSmaatoPublisherId() {
		return engine.getSmaatoPublisherId();
	}

	public long getSmaatoAdspaceId() {
		return engine.getSmaatoAdspaceId();
	}
}
