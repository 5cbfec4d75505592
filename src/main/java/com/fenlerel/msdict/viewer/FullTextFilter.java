package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.text.HtmlNode;
import com.fenlerel.msdict.dictionary.engine.WordMatcher;
import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Vector;

/**
 * Performs full text search.
 * This class is supposed to be internal to SearchAdapter.
 * There is one instance of FullTextFilter per each SearchAdapter.
 */
public class FullTextFilter {

    /** The owner adapter. */
    protected SearchAdapter owner;

    /** Current search text. */
    protected String query;

    /** Current result set. */
    Vector<Integer> matches = new Vector<Integer>();

    /** The number of pinned items in the result set. */
    protected int pinnedCount;

    /** If there is an asynchronous scan running, this field points to it. */
    protected ArticleCallback loader;

    protected Filter filter;

    /** The index to continue scanning from. */
    protected int scanIndex;

    /**
     * Full-text search filter tracker.
     * @param owner
     */
    FullTextFilter(SearchAdapter owner) {
        this.owner = owner;
    }

    /** Restarts the full text search. */
    public void setQuery(String query) {
        // The old scan and filter must stop first, or their results would mix into the new list.
        cancel();
        this.query = query;
        matches.clear();
        owner.notifyDataSetChanged();
        // Pinned results come first in matches, so clearing the list also clears the pinned count.
        pinnedCount = 0;
        if (this.query != null) {
            // The scan key is built from the result set's query and this search text.
            loader = new ScanLoader(owner.getResultSet().getQuery(), this.query);
            DictionaryManager.getInstance(owner.getActivity()).enqueue(loader);
        }
    }

    static String buildKey(String dictionaryKey, String text) {
        CacheRequest request = new CacheRequest();
        // Request type 3 marks a text scan; the list uses type 1 for a single entry.
        request.setType((byte) 3);
        request.setQuery(text);
        return dictionaryKey + "?" + request.toString();
    }

    protected class ScanLoader extends ArticleCallback {
        public ScanLoader(String dictionaryKey, String text) {
            super(buildKey(dictionaryKey, text));
        }

        @Override
        public void onScanIndex(int index) {
            scanFrom(index);
        }

        @Override
        public void onFinished() {
            super.onFinished();
            // Only the current loader clears the field; a loader that was replaced finishes
            // without effect.
            if (loader == this)
                loader = null;

            owner.notifyDataSetChanged();

            int length = query.length();
            // Texts of at least two characters also get a Filter pass; mode 1 when the scan found
            // nothing, mode 2 otherwise.
            if (length >= 2) {
                scanIndex = 0;
                int mode = getMatchCount() == 0 ?
                        1 : 2;
                // After the results are found filter them in subsequent threads
                filter = new Filter(
                        owner.getResultSet(), filterListener, mode);
                // Perform an asynchronous filtering:
                filter.filterBy(query);
            }
        }

        /**
         * Called when an XML fragment is retrieved from the dictionary for a match.
         * @param key
         * @param root
         * @param xml
         */
        @Override
        public void onArticleLoaded(String key, HtmlNode root, String xml) {
            addMatches(root);
        }

        @Override
        public void onNotFound(String key) {
            // Intentionally does nothing.
        }

        @Override
        protected Context getContext() {
            return owner != null ? owner.getActivity() : null;
        }

    }

    protected final Filter.Listener filterListener = new Filter.Listener() {
        @Override
        public void onProgress() {
            // scanIndex carries on from where the last progress call stopped, so each filter
            // result is added once.
            while (scanIndex < filter.getCount()) {
                addMatch(filter.getItemIndex(scanIndex++), false);
            }
            owner.notifyDataSetChanged();
            // The filter may be destroyed during the notify, so it is checked again.
            if (filter != null)
                filter.scanMore(100);
        }

        @Override
        public void onFinished() {
            filter = null;
            owner.notifyDataSetChanged();
            // Passes the end on to the adapter listener so that noMatches gets updated.
            owner.filterListener.onFinished();
        }
    };

    /**
     * Scans the dictionary from specified position.
     * @param index
     */
    void scanFrom(int index) {
        // Scans at most 1000 entries per call and stops early at the first word that has not
        // loaded yet.
        int end = index + 1000;
        if (end > owner.getResultSet().getCount())
            end = owner.getResultSet().getCount();
        for( ; index < end; index++) {
            // Load the header:
            String word = owner.getResultSet().getWord(index);
            if (word == null)
                break;
            // Compare against the search string:
            boolean match = WordMatcher.matches( word, query,
                    owner.getResultSet().getComparator(), owner.getResultSet().getSortKey() );
            if (match) {
                addMatch(index, false);
            }
        }
        owner.notifyDataSetChanged();
    }

    /**
     * Cancels the full text filtering.
     * SearchAdapter must call this every time
     * the search text changes.
     */
    void cancel() {
        DictionaryManager.getInstance(owner.getActivity()).dequeue(loader);
        loader = null;
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
    }

    int getMatch(int position) {
        return matches.get(position);
    }

    int getMatchCount() {
        return matches.size();
    }

    public String getQuery() {
        return query;
    }

    void addMatch(int index, boolean pin) {
        int i;
        for(i = 0; i < getMatchCount(); i++) {
            if (matches.get(i) == index) {
                // An existing unpinned match moves to the end of the pinned block; a match that is
                // already pinned stays put.
                if (pin && i >= pinnedCount) {
                    matches.remove(i);
                    // Pin the item to the beginning of the list.
                    matches.insertElementAt(index, pinnedCount++);
                    owner.notifyDataSetChanged();
                }
                // Entry already present!
                return;
            }
        }
        if (pin)
            matches.insertElementAt(index, pinnedCount++);
        else
            matches.add(index);
        owner.notifyDataSetChanged();
    }

    void refreshFilter() {
        if (filter != null)
            filter.refresh();
    }

    boolean isActive() {
        // The search counts as active while the scan is queued or while the filter still shows its
        // trailing row.
        return loader != null || (filter != null && filter.hasTrailingHeader());
    }

    int getPinnedCount() {
        return pinnedCount;
    }

    /**
     * Adds all the articles that 'match' to the
     * best search results.
     * @param root
     */
    void addMatches(HtmlNode root) {
        HtmlNode marker;
        // unwrap the enclosing nodes
        if (root.getType() == 0)
            marker = root.getFirstChild();
        else
            marker = root;

        if (marker.getType() == 8) {
            marker = marker.getFirstChild();
        }

        for (; marker != null; marker = marker.getNextSibling()) {
            // The first child's attribute 1 holds an href; its leading character is dropped before
            // parsing out the dictionary index.
            String href = marker.getFirstChild().getAttribute(1);
            int id = PathResolver.parse(href.substring(1)).getIndex();
            addMatch(id, true);
        }
    }

}
