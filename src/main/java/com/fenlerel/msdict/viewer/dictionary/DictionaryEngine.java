/*
 * Lists the dictionaries shipped as assets, copying each one into the storage folder and reading
 * its header. Keeps at most one of them open, together with its headword array and word index, and
 * answers requests against it. execute raises a generation counter and queues the command on a
 * single worker thread. runCommand parses the command and hands it to the header, article, lookup,
 * scan, index or contents handler. Each handler delivers results through post, which drops them on
 * the main thread once a newer command has started. State of the open dictionary is guarded by
 * this object's monitor, which the worker and outside callers share. Product, licence and SKU
 * settings come from app resources, with empty strings read as null.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenlerel.dict.data.DataFile;
import com.fenlerel.dict.data.IndexEntry;
import com.fenlerel.dict.index.WordFinder;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.data.TextComparator;
import com.fenlerel.msdict.engine.data.cache.DictionaryCache;
import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.product.ProductInfo;
import com.fenlerel.text.HtmlNode;
import com.fenlerel.text.HtmlTreeBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The dictionary engine. It finds the dictionaries (shipped in assets/dictionaries and copied to
 * the storage folder on first use), keeps one of them open, and runs commands
 * "dictionaryKey[?request]" one at a time on a worker thread; their results reach the listeners on
 * the main thread. A command started later drops the callbacks of the ones before it. The product
 * settings come from res/values/product.xml.
 */
public class DictionaryEngine {
    static final String ASSET_DIR = "dictionaries";
    /**
     * Milliseconds in a day; turns the trial length into a time span and the time since install
     * into whole days.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    public interface ProgressListener {
        void onProgress(long pos, long size);
    }

    private final Context context;
    private final EngineListener listener;
    private final ProgressListener progressListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final TextComparator comparator = new TextComparator();
    /**
     * Raised by each execute and compared by post at delivery time; scan also checks it so it can
     * stop early. It is volatile because it is written by callers of execute and read on the
     * worker and main threads.
     */
    private volatile int generation;

    private File storageDir;
    /**
     * Starts at 1 to match the internal files folder that the constructor picks.
     */
    private int storageType = 1;

    private DictionaryInfo current;
    private DataFile file;
    private WordFinder finder;
    /**
     * Every headword of the open dictionary in index order, read in full on open; getEntryCount
     * and getWord are served from this array, not from the file.
     */
    private String[] words;

    public DictionaryEngine(Context context, EngineListener listener, ProgressListener progressListener) {
        this.context = context;
        this.listener = listener;
        this.progressListener = progressListener;
        storageDir = context.getFilesDir();
    }

    /*
     * Storage
     */

    public void setStoragePath(String path) {
        storageDir = new File(path);
    }

    /**
     * Type 0 is the app's folder on external storage, 1 the internal one.
     */
    public void setStorageType(Context context, int type) {
        // A request for type 0 falls back to the internal folder when getExternalFilesDir gives
        // null. storageType records the folder actually used, so getStorageType can answer 1 after
        // a request for 0. Any type other than 0 selects internal storage.
        File dir = type == 0 ? context.getExternalFilesDir(null) : null;
        storageType = dir != null ? 0 : 1;
        storageDir = dir != null ? dir : context.getFilesDir();
    }

    public int getStorageType(Context context) {
        return storageType;
    }

    /*
     * Catalogue
     */

    public synchronized DictionaryInfo[] getDictionaries() {
        List<DictionaryInfo> res = new ArrayList<>();
        try {
            // The catalogue is the asset folder listing. Each call copies any missing files, then
            // opens and closes every dictionary to read its header, so it costs one file open per
            // dictionary; many methods below call it.
            String[] names = context.getAssets().list(ASSET_DIR);
            for (String name : names != null ? names : new String[0]) {
                File local = install(name);
                DataFile data = new DataFile(local);
                // The size is the local copy's length cast to int. The download URL is the
                // product_download_url setting followed by the asset file name.
                res.add(new DictionaryInfo(data.name, name, (int) local.length(), data.version, data.source, null,
                        setting(R.string.product_download_url) + name, null, null, false));
                data.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res.toArray(new DictionaryInfo[0]);
    }

    /**
     * The local copy of a shipped dictionary, copied from the assets when missing.
     */
    private File install(String name) throws IOException {
        File local = new File(storageDir, name);
        // An existing file is kept as it is, so each storage folder gets only one copy. Switching
        // to another folder makes new copies there.
        if (!local.exists()) {
            storageDir.mkdirs();
            try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + name);
                 OutputStream out = new FileOutputStream(local)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return local;
    }

    public DictionaryInfo findDictionary(String url, String name) {
        for (DictionaryInfo info : getDictionaries()) {
            // The first match in catalogue order wins. url is compared with both the file key and
            // the author value; name is compared only with the display name.
            if (info.getFileKey().equals(url) || info.getAuthor().equals(url) || info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    public String getDictionaryName(int index) {
        DictionaryInfo[] infos = getDictionaries();
        // An index past the end of the catalogue gives null.
        return index < infos.length ? infos[index].getName() : null;
    }

    /*
     * Opening
     */

    public synchronized void openDictionary(DictionaryInfo info, Runnable listener) {
        // Open failures are only printed and the listener runs either way, so the listener has to
        // check isOpened or isDictionaryOpen to learn whether the open worked.
        try {
            open(info);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.run();
        }
    }

    public void loadDictionary(int index, Runnable listener) {
        DictionaryInfo[] infos = getDictionaries();
        // An index out of range returns without running the listener.
        if (index < infos.length) {
            openDictionary(infos[index], listener);
        }
    }

    /**
     * Opens the dictionary and reads its word list, unless it is already open.
     */
    private synchronized void open(DictionaryInfo info) throws IOException {
        // Opening the same file key again does nothing, which lets every request command call open
        // cheaply.
        if (current != null && current.getFileKey().equals(info.getFileKey())) {
            return;
        }
        // The previous dictionary is closed before the new file is read, so if any step below
        // throws, no dictionary is left open.
        closeDictionary();
        File local = install(info.getPath());
        DictionaryCache.put(info.getAuthor(), local);
        DataFile data = new DataFile(local);
        // Reads every index entry up front; the array length is the header's entry count cast to
        // int.
        String[] list = new String[(int) data.getEntryCount()];
        for (int i = 0; i < list.length; i++) {
            list[i] = data.readEntry(i).word;
        }
        // The fields are assigned only after the whole word list has been read. Other synchronized
        // readers therefore see either the old state or the complete new one.
        file = data;
        finder = new WordFinder(data, comparator);
        words = list;
        current = info;
    }

    public synchronized void closeDictionary() {
        if (file != null) {
            // A failing close is only printed; the fields are cleared regardless.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        file = null;
        finder = null;
        words = null;
        current = null;
    }

    public void close() {
        closeDictionary();
    }

    public synchronized boolean isOpened() {
        return file != null;
    }

    public synchronized boolean isDictionaryOpen(String url) {
        return current != null && current.getFileKey().equals(url);
    }

    public boolean isDictionaryLoaded(int index) {
        DictionaryInfo[] infos = getDictionaries();
        return index < infos.length && isDictionaryOpen(infos[index].getFileKey());
    }

    public boolean isDownloading() {
        return false;
    }

    /**
     * The open dictionary's data are not on the device.
     */
    public synchronized boolean isDownloadRequired() {
        // True when the open dictionary's local copy has since disappeared from the storage
        // folder. getLocalFile builds the path from info.getPath, the same name that open passed
        // to install.
        return current != null && !getLocalFile(current).exists();
    }

    /**
     * Where a dictionary's data are kept on the device.
     */
    public File getLocalFile(DictionaryInfo info) {
        return new File(storageDir, info.getPath());
    }

    public synchronized String getDownloadUrl() {
        return current != null ? current.getDownloadUrl() : null;
    }

    /*
     * The open dictionary
     */

    public synchronized String getDictionaryPath() {
        return current != null ? current.getFileKey() : null;
    }

    public synchronized String getCurrentDictionaryUrl() {
        return current != null ? current.getFileKey() : null;
    }

    public synchronized String getDictionaryUrl() {
        return current != null ? current.getAuthor() : null;
    }

    public synchronized String getLanguageCode() {
        return file != null ? file.languageCode : null;
    }

    public synchronized int getLanguageId() {
        return getSourceLanguage();
    }

    public synchronized int getSourceLanguage() {
        return file != null ? file.sourceLanguage : 0;
    }

    public synchronized int getTargetLanguage() {
        return file != null ? file.targetLanguage : 0;
    }

    public synchronized int getEntryCount() {
        return words != null ? words.length : 0;
    }

    public synchronized boolean isSearchable() {
        return file != null && (file.flags & DataFile.FLAG_SEARCHABLE) != 0;
    }

    public synchronized boolean hasAudio() {
        return file != null && (file.flags & DataFile.FLAG_AUDIO) != 0;
    }

    public synchronized boolean hasContents() {
        return file != null && (file.flags & DataFile.FLAG_CONTENTS) != 0;
    }

    public synchronized int getAudioFormat() {
        return file != null ? file.audioFormat : 0;
    }

    /**
     * The headword at an index position, or null while no dictionary is open.
     */
    public synchronized String getWord(int index) {
        return words != null && index >= 0 && index < words.length ? words[index] : null;
    }

    public synchronized boolean containsWord(String word) {
        return findPosition(word) >= 0;
    }

    public TextComparator getTextComparator() {
        return comparator;
    }

    /**
     * The first headwords, separated by commas.
     */
    public synchronized String getWords(int count) {
        StringBuilder sb = new StringBuilder();
        // A count of 0 or less, or no open dictionary, gives an empty string.
        for (int i = 0; words != null && i < Math.min(count, words.length); i++) {
            sb.append(i > 0 ? ", " : "").append(words[i]);
        }
        return sb.toString();
    }

    /**
     * The first headwords as links to their articles.
     */
    public synchronized String getWordLinks(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; words != null && i < Math.min(count, words.length); i++) {
            // Each link points at the article URL for its position; the headword is HTML-escaped
            // for the link text.
            sb.append(i > 0 ? ", " : "").append("<a href=\"").append(articleUrl(i)).append("\">")
                    .append(TextUtils.htmlEncode(words[i])).append("</a>");
        }
        return sb.toString();
    }

    private String articleUrl(int index) {
        CacheRequest request = new CacheRequest();
        // Type 1 matches the article case of runCommand. The method reads current, so a dictionary
        // must be open.
        request.setType((byte) 1);
        request.setMode((byte) 1);
        request.setIndex(index);
        return current.getFileKey() + "?" + request;
    }

    /**
     * The index position of a headword, through the word index, or -1.
     */
    private synchronized int findPosition(String word) {
        try {
            // findBlock picks the one block that should hold the word, and find scans only that
            // block; a read error counts as not found.
            return finder != null ? find(word, finder.findBlock(word)) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private int find(String word, int block) throws IOException {
        DataFile.Block data = file.readBlock(block);
        for (int i = 0; i < data.headwords.length; i++) {
            // Matching goes through the shared TextComparator, so it follows that comparator's
            // rules rather than String.equals.
            if (comparator.compare(word, data.headwords[i], false, false) == 0) {
                // The block-local index plus the block's first position gives the global index;
                // for example, the third headword (i = 2) of a block starting at 512 is entry 514.
                return (int) data.firstPosition + i;
            }
        }
        return -1;
    }

    private synchronized HtmlNode readArticle(int position) throws IOException {
        // The index entry names the block and the article's slot in it. The whole block is read to
        // reach that one article, which is then parsed into a tree.
        IndexEntry entry = file.readEntry(position);
        return HtmlTreeBuilder.parse(file.readBlock(entry.block).articles[entry.ordinal]);
    }

    /*
     * Product settings
     */

    private String setting(int id) {
        String value = context.getString(id);
        // An empty resource string means the product does not set that value and becomes null,
        // which textArticle and other callers treat as absent.
        return value.isEmpty() ? null : value;
    }

    public String getProductName() {
        return setting(R.string.product_name);
    }

    public String getProductId() {
        return setting(R.string.product_id);
    }

    public String getPublisher() {
        return setting(R.string.product_publisher);
    }

    public String getEdition() {
        return setting(R.string.product_edition);
    }

    public String getDescription() {
        return setting(R.string.product_description);
    }

    public String getStoreUrl() {
        return setting(R.string.product_store_url);
    }

    public String getHelpUrl() {
        return setting(R.string.product_help_url);
    }

    public String getHomeUrl() {
        return setting(R.string.product_home_url);
    }

    public String getAboutText() {
        return setting(R.string.product_about_text);
    }

    public String getHelpText() {
        return setting(R.string.product_help_text);
    }

    public String getCopyrightText() {
        return setting(R.string.product_copyright_text);
    }

    public HtmlNode getHomeArticle() throws DictionaryException {
        return textArticle(getProductName(), getDescription());
    }

    public HtmlNode getAboutArticle() throws DictionaryException {
        return textArticle(getProductName(), getAboutText(), getCopyrightText());
    }

    private static HtmlNode textArticle(String title, String... paragraphs) throws DictionaryException {
        // A product without a name has no information page, so the home and about articles fail
        // with DictionaryException.
        if (title == null) {
            throw new DictionaryException("No product information");
        }
        HtmlNode body = HtmlNode.create(0);
        body.addChildOfType(14).addChildOfType(1).setText(title);
        for (String text : paragraphs) {
            if (text != null) {
                body.addChildOfType(2).addChildOfType(1).setText(text);
            }
        }
        return body;
    }

    public boolean isWordOfTheDayEnabled() {
        return context.getResources().getBoolean(R.bool.product_word_of_the_day);
    }

    /**
     * An ad unit or placement id; null when the product has none.
     */
    public String getAdSetting(int id) {
        return setting(id);
    }

    public long getSmaatoPublisherId() {
        return context.getResources().getInteger(R.integer.product_smaato_publisher_id);
    }

    public long getSmaatoAdspaceId() {
        return context.getResources().getInteger(R.integer.product_smaato_adspace_id);
    }

    public boolean isRegistered() {
        return MSDictApp.isRegistered(context);
    }

    public ProductInfo getStatus() {
        Resources res = context.getResources();
        return new ProductInfo(res.getInteger(R.integer.product_catalogue_id), res.getInteger(R.integer.product_site_id));
    }

    /*
     * Licence: a trial product runs for the set number of days from its installation.
     */

    public int getTrialDays() {
        return context.getResources().getInteger(R.integer.product_trial_days);
    }

    public boolean isTrial() {
        return getTrialDays() > 0;
    }

    public boolean isUnlimited() {
        return !isTrial();
    }

    public int getDaysLeft() {
        // Whole days since install, rounded down. With a 30-day trial, an install 2.9 days ago
        // counts as 2 used days and leaves 28. An install 45.5 days ago gives 30 − 45, which is
        // clamped to 0.
        long used = (System.currentTimeMillis() - getInstallTime()) / DAY;
        return (int) Math.max(0, getTrialDays() - used);
    }

    public Long getInstallTime() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the current time counts as the install time, so the
            // full trial remains.
            return System.currentTimeMillis();
        }
    }

    public Long getExpirationTime() {
        // DAY is a long, so the multiplication is done in long. A 14-day trial expires
        // 1,209,600,000 ms after install; a product with no trial gives null.
        return isTrial() ? getInstallTime() + getTrialDays() * DAY : null;
    }

    public Long getPurchaseTime() {
        return null;
    }

    public String getInAppSku() {
        return setting(R.string.product_inapp_sku);
    }

    public String getBundleSku() {
        return setting(R.string.product_bundle_sku);
    }

    public String getUpgradeSku() {
        return setting(R.string.product_upgrade_sku);
    }

    private String extraSku(int n) {
        String[] skus = context.getResources().getStringArray(R.array.product_extra_skus);
        // A position past the end of the array, or an empty item, gives null, so a product can
        // list fewer than ten extra SKUs.
        return n < skus.length && !skus[n].isEmpty() ? skus[n] : null;
    }

    public String getFirstExtraSku() {
        return extraSku(0);
    }

    public String getSecondExtraSku() {
        return extraSku(1);
    }

    public String getThirdExtraSku() {
        return extraSku(2);
    }

    public String getFourthExtraSku() {
        return extraSku(3);
    }

    public String getFifthExtraSku() {
        return extraSku(4);
    }

    public String getSixthExtraSku() {
        return extraSku(5);
    }

    public String getSeventhExtraSku() {
        return extraSku(6);
    }

    public String getEighthExtraSku() {
        return extraSku(7);
    }

    public String getNinthExtraSku() {
        return extraSku(8);
    }

    public String getTenthExtraSku() {
        return extraSku(9);
    }

    /*
     * Commands
     */

    public void execute(final String command) {
        // The number is taken on the calling thread before the command is queued. From this
        // moment, callbacks of every earlier command are dropped, even if that command is still
        // running on the worker.
        final int id = ++generation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runCommand(id, command);
                } catch (final Exception e) {
                    post(id, new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
                post(id, new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Delivers a callback on the main thread unless a later command has started since.
     */
    private void post(final int id, final Runnable callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // The check runs on the main thread at delivery time, not when the callback is
                // posted. A callback queued before a newer execute is therefore still dropped.
                if (id == generation) {
                    callback.run();
                }
            }
        });
    }

    private void runCommand(int id, String command) throws Exception {
        // Everything before the first '?' is the dictionary file key, and the rest is the request.
        // A command with no '?' is just a key.
        int q = command.indexOf('?');
        String key = q < 0 ? command : command.substring(0, q);
        DictionaryInfo info = null;
        // If two dictionaries share a key, the last one in the catalogue is used.
        for (DictionaryInfo d : getDictionaries()) {
            if (d.getFileKey().equals(key)) {
                info = d;
            }
        }
        if (info == null) {
            throw new DictionaryException("No such dictionary: " + key);
        }
        // A bare key loads the dictionary and reports its header instead of running a request.
        if (q < 0) {
            loadHeader(id, info);
            return;
        }
        open(info);
        PathResolver request = PathResolver.parse(command.substring(q + 1));
        if (request == null) {
            throw new DictionaryException("Bad request: " + command);
        }
        switch (request.getType()) {
            // For type 1, mode 3 fetches a named resource, a value looks up that headword, and
            // otherwise the index is an article position.
            case 1:
                if (request.getMode() == 3) {
                    sendResource(id, request.getValue());
                } else if (request.getValue() != null) {
                    lookup(id, key, request.getValue());
                } else {
                    sendArticle(id, key, request.getIndex());
                }
                break;
            case 2:
                lookup(id, key, request.getQuery());
                break;
            case 3:
                scan(id, key, request.getQuery());
                break;
            case 4:
            case 5:
                // The local copy is whole: the check reports the size of its index in entries, the
                // caching reads the index through.
                int count = getEntryCount();
                // Type 4 reports progress every 8 entries, then reports the full count. With 20
                // entries, the reports are 0, 8, 16 and then 20. Type 5 starts the loop at the
                // count, so it reports only the final step.
                for (int i = request.getType() == 4 ? 0 : count; i < count; i += 8) {
                    getWord(i);
                    progress(id, i, count);
                }
                progress(id, count, count);
                break;
            case 6:
                sendContents(id, key);
                break;
            default:
                throw new DictionaryException("Unsupported request: " + command);
        }
    }

    private void loadHeader(final int id, DictionaryInfo info) throws IOException {
        // onLoadStarted is posted before the open, so the listener sees the start even if the open
        // then throws. The single report of count out of count becomes both onStart and onProgress
        // in ArticleCallback.
        post(id, new Runnable() {
            @Override
            public void run() {
                listener.onLoadStarted();
            }
        });
        open(info);
        int count = getEntryCount();
        progress(id, count, count);
        post(id, new Runnable() {
            @Override
            public void run() {
                listener.onIndexUpdated();
            }
        });
    }

    private void progress(final int id, final long pos, final long size) {
        post(id, new Runnable() {
            @Override
            public void run() {
                progressListener.onProgress(pos, size);
            }
        });
    }

    private void sendArticle(final int id, String key, final int position) throws IOException, DictionaryException {
        // The position is checked against the open dictionary's entry count before any read.
        if (position < 0 || position >= getEntryCount()) {
            throw new DictionaryException("No entry " + position + " in " + key);
        }
        // The word, document and URL are all computed on the worker, so the main-thread callback
        // only hands over finished values, onContent first and then onArticle.
        final String word = getWord(position);
        final HtmlNode doc = readArticle(position);
        final String url = articleUrl(position);
        post(id, new Runnable() {
            @Override
            public void run() {
                listener.onContent(word);
                listener.onArticle(word, doc, url);
            }
        });
    }

    private void lookup(final int id, String key, final String word) throws IOException, DictionaryException {
        // A null word skips the index search and is reported as not found.
        final int position = word != null ? findPosition(word) : -1;
        if (position >= 0) {
            post(id, new Runnable() {
                @Override
                public void run() {
                    // The found position is posted before the article, so the listener learns the
                    // position first.
                    listener.onMessage(position);
                }
            });
            sendArticle(id, key, position);
        } else {
            post(id, new Runnable() {
                @Override
                public void run() {
                    // Not found is signalled by a null document, which ArticleCallback routes to
                    // onNotFound.
                    listener.onContent(word);
                    listener.onArticle(word, null, null);
                }
            });
        }
    }

    /**
     * Full-text scan: the entries whose article text contains the words, as a list of links
     * body>ul>li>a. The position reached is reported as it goes.
     */
    private void scan(final int id, String key, final String text) throws IOException {
        // The whole query is one needle, matched as a case-insensitive substring of the article's
        // text. Lowercasing uses the root locale so results do not depend on the device language.
        String needle = text.toLowerCase(Locale.ROOT);
        HtmlNode body = HtmlNode.create(0);
        HtmlNode list = body.addChildOfType(8);
        int count = getEntryCount();
        // The loop also tests the generation, so a newer command stops a long scan early instead
        // of only silencing its callbacks.
        for (int i = 0; i < count && id == generation; i++) {
            // The reached position is posted every 256 entries: at 0, 256, 512 and so on.
            if (i % 256 == 0) {
                final int reached = i;
                post(id, new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(reached);
                    }
                });
            }
            if (textOf(readArticle(i)).toLowerCase(Locale.ROOT).contains(needle)) {
                HtmlNode link = list.addChildOfType(9).addChildOfType(7);
                // The href drops the key and its '?' from the article URL and puts '?' back in
                // front, so a URL "k?r" becomes "?r", a link relative to the current dictionary.
                link.setAttribute(1, "?" + articleUrl(i).substring(key.length() + 1));
                link.addChildOfType(1).setText(getWord(i));
            }
        }
        // An empty result list gives a null document, which listeners treat as nothing found.
        final HtmlNode result = list.getFirstChild() != null ? body : null;
        post(id, new Runnable() {
            @Override
            public void run() {
                listener.onArticle(text, result, null);
            }
        });
    }

    private static String textOf(HtmlNode root) {
        StringBuilder sb = new StringBuilder();
        // Walks the tree in document order and joins the characters of type-1 nodes with a space,
        // so words from adjacent nodes do not run together.
        for (HtmlNode node = root; node != null; node = node.getNextInTree()) {
            if (node.getType() == 1 && node.getChars() != null) {
                sb.append(node.getChars()).append(' ');
            }
        }
        return sb.toString();
    }

    private void sendContents(final int id, final String key) throws IOException, DictionaryException {
        byte[] contents = file.readContents();
        // A dictionary without contents raises an error instead of sending an empty document.
        if (contents == null) {
            throw new DictionaryException("No contents in " + key);
        }
        final HtmlNode doc = HtmlTreeBuilder.parse(contents);
        final String name = current.getName();
        post(id, new Runnable() {
            @Override
            public void run() {
                listener.onArticle(name, doc, key + "?special&locate&idx=0");
            }
        });
    }

    private void sendResource(final int id, final String name) throws IOException, DictionaryException {
        final byte[] data = file.readResource(name);
        if (data == null) {
            throw new DictionaryException("No resource " + name);
        }
        // The format reported is the dictionary header's audio format, whichever resource was
        // asked for. The bytes are wrapped in a new stream for the callback.
        final int format = getAudioFormat();
        post(id, new Runnable() {
            @Override
            public void run() {
                listener.onResource(name, format, new ByteArrayInputStream(data));
            }
        });
    }
}
