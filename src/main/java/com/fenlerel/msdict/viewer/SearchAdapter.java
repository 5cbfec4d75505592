/*
 * Maps a dictionary's word list onto list rows in one of three ways: the plain list, a list Filter
 * (modes 1 to 3) or a FullTextFilter (mode 4). SearchResults is the data source for both filters.
 * It reads words and counts from DictionaryManager, and while the loaded dictionary differs from
 * the query it enqueues a DictionaryLoader and returns null or 0 until the header arrives. Rows
 * also hold extra items: ad section headers, a matches header, a suggestions header, a trailing
 * searching row or a single no-matches row. getCount, getItem, getItemViewType and getView each
 * convert a row position back to a word index. Loader, filter and ad callbacks trigger
 * notifyDataSetChanged.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.monetization.NativeAdCache;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.engine.data.TextComparator;
import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.text.TextFormatter;

/**
 * Search results adapter.
 * Binds search and filtering components together.
 */
public class SearchAdapter extends RefreshableFragment.IconMenuAdapter implements AdAvailability.AdNotificationCallback {

    /**
     * The search results.
     */
    SearchResults resultSet = null;

    /**
     * List filter.
     */
    Filter filter;

    /**
     * Full text search filter.
     */
    FullTextFilter fullTextFilter;

    /**
     * Controls whether section headers are enabled in the list.
     * Currently this is a global switch:
     * Either set for all dictionaries or none.
     */
    public static boolean headersEnabled = false;

    /**
     * While true the list has exactly one row, the no-matches view. filterListener.onFinished sets
     * it when countTotal is 0, and both setQuery and filterBy clear it.
     */
    public boolean noMatches = false;

    /**
     * Registers the adapter for ad notifications.
     */
    public SearchAdapter() {
        // Registration routes onAdLoaded and onAdCleared here, so the ad header rows are redrawn
        // when ads change.
        AdAvailability.getInstance().addListener(this);
    }

    /**
     * The query string also works as the dictionary key. loadDictionary compares it with the
     * current dictionary URL, and getItem and FullTextFilter prefix their request keys with it.
     */
    public class SearchResults implements Filter.Source {
        String query;

        public SearchResults(String query) {
            this.query = query;
        }

        public String getQuery() {
            return query;
        }

        /**
         * -1 means the entry count is not known yet. Once it is set it is never reset, and a new
         * query gets a fresh SearchResults with -1 again.
         */
        int cachedCount = -1;

        /**
         * Loads the dictionary header for the query through DictionaryManager. A failed load skips
         * the count and filter refresh in onFinished.
         */
        class DictionaryLoader extends ArticleCallback {
            boolean failed = false;

            DictionaryLoader(String searchText) {
                super(searchText);
            }

            /**
             * Recording the failure lets onFinished skip reading the entry count and refreshing
             * the filters. The list filter is also told that the load failed.
             */
            @Override
            public void onError(Throwable e) {
                failed = true;
                if (getFilter() != null) {
                    getFilter().markFailed();
                }

                super.onError(e);
            }

            /**
             * Returns the key the loader was created with.
             */
            String getSearchText() {
                return getKey();
            }

            @Override
            public void onProgress() {
                notifyDataSetChanged();
            }

            /**
             * Only one filter is refreshed: the list filter if there is one, otherwise the
             * full-text filter's own Filter.
             */
            @Override
            public void onHeaderLoaded() {
                notifyDataSetChanged();

                // Filter may have been refreshed due to
                // incomplete dictionary header data.
                // It must be refreshed after the header data is retrieved.
                Filter filter = getFilter();
                if (filter != null)
                    filter.refresh();
                else if (fullTextFilter != null)
                    fullTextFilter.refreshFilter();
            }

            @Override
            public void onFinished() {
                // Clearing the field lets a later loadDictionary call enqueue a new loader instead
                // of treating this finished one as still pending.
                headerLoader = null;
                // In case the dictionary count isn't initialized yet; a failed load has no count
                // of its own to keep.
                if (cachedCount < 0 && !failed)
                    cachedCount = DictionaryManager.getInstance(getContext()).getEntryCount();
                // On success the header path runs here as well, so observers and filters update
                // even if no separate header callback came.
                if (!failed)
                    onHeaderLoaded();
                failed = false;
                super.onFinished();
            }

            @Override
            protected Context getContext() {
                return SearchAdapter.this.getActivity();
            }
        }

        DictionaryLoader headerLoader;

        /**
         * Returns null while a header load is pending. If the manager has no word for the index, a
         * forced reload is started; it enqueues nothing new while a loader for this query is
         * already pending.
         */
        @Override
        public String getWord(int index) {
            if (loadDictionary(false))
                return null;
            String word = DictionaryManager.getInstance(getActivity()).getWord(index);
            if (word == null)
                loadDictionary(true);
            return word;
        }

        /**
         * Uses the same lookup as getWord, so the headword and the word for an index are the same
         * string.
         */
        @Override
        public String getHeadword(int index) {
            if (loadDictionary(false))
                return null;
            String word = DictionaryManager.getInstance(getActivity()).getWord(index);
            if (word == null)
                loadDictionary(true);
            return word;
        }

        /**
         * While the header is loading this returns 0 and leaves the cache alone, so the next call
         * tries again. After the count is cached, no more load checks are made.
         */
        @Override
        public int getCount() {
            if (cachedCount < 0) {
                if (loadDictionary(false))
                    return 0;
                cachedCount = DictionaryManager.getInstance(getActivity()).getEntryCount();
            }
            return cachedCount;
        }

        @Override
        public TextComparator getComparator() {
            return DictionaryManager.getInstance(getActivity()).getTextComparator();
        }

        @Override
        public String getSortKey() {
            return DictionaryManager.getInstance(getActivity()).getLanguageCode();
        }

        boolean dirty = false;

        /**
         * Loads the dictionary header into memory.
         */
        boolean loadDictionary(boolean force) {
            // Returns false when the dictionary for this query is already current, and true when a
            // load is pending or has just been started. force skips the URL check. Example: the
            // current URL differs and no loader exists, so one is enqueued and true is returned;
            // calls made while it is pending return true without enqueuing it again.
            DictionaryManager dm =
                    DictionaryManager.getInstance(getActivity());
            // Make sure the dictionary to load is still the same:
            if (!force && SearchAdapter.this.getQuery().equals(dm.getCurrentDictionaryUrl()))
                return false;	// the required information is there

            // A pending loader for a different query is dequeued before it is replaced, so only
            // one header load per result set stays queued.
            if (headerLoader != null) {
                if (headerLoader.getSearchText().equals(query))
                    return true;
                else	// bad query -> discard it
                    dm.dequeue(headerLoader);
            }
            headerLoader = new DictionaryLoader(query);
            dm.enqueue(headerLoader);
            return true;
        }
    }

    /**
     * Stays null until setActivity is called. DictionaryManager lookups, resources, text settings
     * and UI-thread posting all go through it.
     */
    protected Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setQuery(String query) {
        // The old result set, filter and no-matches state are dropped, so nothing from the
        // previous query stays in the list.
        resultSet = null;
        noMatches = false;
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        // A null query leaves resultSet null, so getCount returns 0 and the list is empty. The
        // full-text filter is not touched here.
        if (query != null)
            resultSet = new SearchResults(query);
        notifyDataSetChanged();
    }

    public String getQuery() {
        return resultSet == null ? null : resultSet.getQuery();
    }

    public SearchResults getResultSet() {
        return resultSet;
    }

    /**
     * The field is cleared before destroy. After that getFilteringMode falls back to -1 unless a
     * full-text filter exists.
     */
    protected void stopFilter() {
        Filter filter = this.filter;
        this.filter = null;
        if (filter != null)
            filter.destroy();
    }

    /**
     * With headers enabled, header rows are at 4 and at every nonzero multiple of 30: 4, 30, 60
     * and so on. Position 29 is not a header and position 30 is.
     */
    public boolean isSectionHeader(int position) {
        if (!headersEnabled)
            return false;
        if (position == 4)
            return true;
        return (position != 0 && (position % 30) == 0);
    }

    /**
     * Counts header rows strictly before a position. Position 65: 65/30 = 2, plus 1 for row 4,
     * gives 3 (rows 4, 30, 60). Position 30: 1, minus 1 because 30 is itself a header, plus 1 for
     * row 4, gives 1. Position 4 gives 0.
     */
    public int countHeadersBefore(int position) {
        if (!headersEnabled)
            return 0;
        int count = position / 30;
        if (position != 0 && (position % 30) == 0)
            count--;
        if (position > 4)
            count++;
        return count;
    }

    /**
     * Mode -1 means no filter, 1 to 3 use a list Filter with that mode, and 4 uses full-text
     * search. Asking for the current mode does nothing, so an existing filter keeps its state. Any
     * other value throws.
     */
    public void setFilteringMode(int mode) {
        if (getFilteringMode() == mode)
            return;

        // Change the filter mode if necessary
        switch (mode)
        {
            case -1:
                if (fullTextFilter != null) {
                    fullTextFilter.cancel();
                    fullTextFilter = null;
                }
                stopFilter();
                break;
            case 1:
            case 2:
            case 3:
                if (fullTextFilter != null) {
                    fullTextFilter.cancel();
                    fullTextFilter = null;
                }
                // Moving between modes 1 to 3 keeps the same Filter and only changes its mode, so
                // its text is kept.
                if (filter == null)
                    filter = new Filter(resultSet, filterListener, mode);
                else
                    filter.setMode(mode);
                break;
            case 4:
                stopFilter();
                // The new full-text filter has no query yet. Scanning starts only when filterBy
                // passes text to it.
                fullTextFilter = new FullTextFilter(this);
                break;
            default:
                throw new RuntimeException("Unknown filtering mode");
        }

        notifyDataSetChanged();
    }

    /**
     * The full-text filter wins over the list filter. The list filter's own mode is reported only
     * when there is no full-text filter.
     */
    public int getFilteringMode() {
        return fullTextFilter != null ? 4 : filter != null ? filter.getMode() : -1;
    }

    public String getFilterText() {
        return getFilter() != null ? getFilter().getText() : null;
    }

    public boolean isNoMatches() {
        return noMatches;
    }
    /**
     * SearchFragment.onResume compares this with its stored text to decide whether to search
     * again. The value is null when no filter of either kind exists.
     */
    public String getCurrentQuery() {
        String currentQuery = null;
        if (fullTextFilter != null) {
            currentQuery = fullTextFilter.getQuery();
        } else if (getFilter() != null) {
            currentQuery = getFilter().getQuery();
        }
        return currentQuery;
    }

    public void setFilterText(String filterText) {
        if (getFilter() != null) {
            getFilter().setText(filterText);
        }
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * This must return false because isEnabled disables the trailing searching row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only the last row can be disabled, and only while it is the searching row: full-text search
     * still active in mode 4, or a trailing header in the list filter.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean isSearchingItem = false;
        switch (getFilteringMode()) {
            case -1:
                break;
            case 4:
                isSearchingItem = fullTextFilter.isActive() && position + 1 == getCount();
                break;
            default:
                isSearchingItem = filter.hasTrailingHeader() && position + 1 == getCount();
                break;
        }

        return !isSearchingItem;
    }

    /**
     * Mode 4 example with 5 matches, 2 pinned and search still active: 5, plus 1 matches header,
     * plus 1 suggestions header, plus 1 searching row, gives 8; with headers enabled
     * countHeadersBefore(5)=1 makes 9. A negative filter count falls through to the plain count.
     * Plain example with headers and 100 words: 100 + 4*2 = 108.
     */
    @Override
    public int getCount() {
        if (noMatches) {
            return 1;
        } else if (resultSet == null) {
            return 0;
        } else if (getFilteringMode() == 4) {
            int count = fullTextFilter.getMatchCount();
            if (count > 0)				// matches header
                count++;

            // If there are pinned results -> add one for the suggestions header
            if (fullTextFilter.getPinnedCount() > 0 && fullTextFilter.getMatchCount() > fullTextFilter.getPinnedCount())
                count++;

            // If the full text search is active -> add one for the searching item.
            if (fullTextFilter.isActive())
                count++;
            return count +
                    countHeadersBefore(fullTextFilter.getMatchCount());
        } else {
            if (filter != null) {
                int count = filter.getCount();
                if (count >= 0)
                    return count +
                            (filter.hasTrailingHeader() ? 1 : 0) +
                            countHeadersBefore(filter.getCount());
            }
            int count = resultSet.getCount();
            return count + countHeadersBefore(count)*2;
        }
    }

    /**
     * Counts result rows plus section headers only, without the matches, suggestions or searching
     * rows. filterListener uses a result of 0 to switch to the no-matches row.
     */
    public int countTotal() {
        int count = 0;
        if (resultSet != null) {
            if (getFilteringMode() == 4) {
                count += fullTextFilter.getMatchCount();
                count += countHeadersBefore(count);
            } else if (filter != null && filter.getCount() >= 0) {
                // We're filtering
                count += filter.getCount();
                count += countHeadersBefore(count);
            } else {
                int resultCount = resultSet.getCount();
                count += resultCount + countHeadersBefore(resultCount)*2;
            }
        }
        return count;
    }

    /**
     * The returned key is the query, then "?", then a type-1 CacheRequest for the word index. In
     * mode 4 both row 0 and row 1 map to the first match, because position 0 is not decremented.
     * The matches header, then section headers, then the suggestions header are subtracted before
     * the match is looked up.
     */
    @Override
    public Object getItem(int position) {
        int filteredIndex;
        if (getFilteringMode() == 4) {
            if (position > 0)
                position--;			// skip the matches header
            position -= countHeadersBefore(position);
            if (fullTextFilter.getPinnedCount() > 0 && position > fullTextFilter.getPinnedCount())
                position--;			// skip the suggestions header
            filteredIndex = fullTextFilter.getMatch(position);
        } else if (getFilteringMode() != -1) {
                position -= countHeadersBefore(position);
                filteredIndex = filter.getItemIndex(position);
        } else {
            filteredIndex = position - countHeadersBefore(position);
        }
        CacheRequest request = new CacheRequest();
        request.setType((byte) 1);
        request.setIndex(filteredIndex);
        return getQuery() + "?" + request.toString();
    }

    /**
     * The id is only the row position, so it changes whenever rows move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Values 0 to 5 must stay below getViewTypeCount, which returns 6.
     */
    static final int ITEM_TYPE_DEFAULT = 0;
    static final int ITEM_TYPE_SEARCHING = 1;
    static final int ITEM_TYPE_MATCHES = 2;
    static final int ITEM_TYPE_SUGGEST = 3;
    static final int ITEM_TYPE_HEADER = 4;
    static final int ITEM_TYPE_NO_MATCHES = 5;

    /**
     * Example in mode 4 without section headers, with 5 matches, 2 pinned and search active: row 0
     * is the matches header, rows 1 and 2 are pinned matches, row 3 is the suggestions header
     * (3-1=2 equals pinnedCount), rows 4 to 6 are other matches, and row 7 is the searching row
     * (7-1-1=5 equals matchCount). Rows that pass these checks fall through to the section-header
     * and list-filter checks below.
     */
    @Override
    public int getItemViewType(int position) {
        if (noMatches) {
            return ITEM_TYPE_NO_MATCHES;
        } else if (fullTextFilter != null)
        {
            if (fullTextFilter.getPinnedCount() > 0) {
                if (position == 0)
                    return ITEM_TYPE_MATCHES;
                else
                    position--;
            }
            if ( fullTextFilter.getMatchCount() > fullTextFilter.getPinnedCount()) {
                // If there are other matches add space for header
                int offset = countHeadersBefore(position);
                if (!isSectionHeader(position) && position == offset + fullTextFilter.getPinnedCount()) {
                    return ITEM_TYPE_SUGGEST;
                }
                // skip the suggestions header in the position calculation
                if (position > offset + fullTextFilter.getPinnedCount())
                    position--;
            }

            if (fullTextFilter.getMatchCount() == position)
                return ITEM_TYPE_SEARCHING;
        }

        if (isSectionHeader(position)) {
            return ITEM_TYPE_HEADER;
        } else if (filter != null && filter.getCount() == position) {
            return ITEM_TYPE_SEARCHING;
        } else {
            return ITEM_TYPE_DEFAULT;
        }
    }

    /**
     * Recycled views are reused only within a view type. The ad header is rebuilt when the
     * recycled view's tag is not the current ad unit id, so a change of ad unit replaces the old
     * ad view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == ITEM_TYPE_NO_MATCHES) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.no_matches, null);
            }
        } else if (viewType == ITEM_TYPE_SEARCHING) {
            if (convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.searching, null);
        } else if (viewType == ITEM_TYPE_MATCHES) {
            if (convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.header_matches, null);
        } else if (viewType == ITEM_TYPE_SUGGEST) {
            if (convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.header_suggestions, null);
        } else if (viewType == ITEM_TYPE_HEADER) {
            String adUnit = AdAvailability.getInstance().getAdUnitId(parent.getContext());
            if (convertView == null
                    || convertView.getTag() == null
                    || !convertView.getTag().equals(adUnit)) {
                // The ad size is given in dp, taken from the parent's measured width and the
                // listAdHeight dimension.
                int width = (int) DisplayUtils.pxToDp(parent.getMeasuredWidth());
                int height = (int) DisplayUtils.pxToDp(activity.getResources().getDimension(R.dimen.listAdHeight));
                convertView = AdAvailability.getInstance().createAdView(parent.getContext(), width, height);
                convertView.setTag(adUnit);
            }
        } else {
            convertView = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView view = (TextView) convertView.findViewById(R.id.text);
            int filteredIndex;
            // This mapping subtracts the matches header first, then compares with the pinned count
            // using the section-header offset, then removes the offset.
            if (getFilteringMode() == 4) {
                position--;			// skip the matches header
                int offset = countHeadersBefore(position);
                if (fullTextFilter.getPinnedCount() > 0 && position > offset + fullTextFilter.getPinnedCount())
                    position--;			// skip the suggestions header
                position -= offset;
                filteredIndex = fullTextFilter.getMatch(position);
            } else if (getFilteringMode() != -1) {
                position -= countHeadersBefore(position);
                filteredIndex = filter.getItemIndex(position);
            } else {
                filteredIndex = position - countHeadersBefore(position);
            }

            // A null word means the dictionary header is still loading. The text is cleared so a
            // recycled row shows no stale word.
            String word = resultSet.getWord(filteredIndex);
            if (word != null) {
                view.setText(
                        TextFormatter.format(word, MSDictApp.getTextSettings(activity)));
            } else {
                view.setText(null);
            }

        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Filters the list by the specified text.
     * @param text the text to filter by
     * @return false if no filter is active
     */
    public boolean filterBy(String text) {
        // The list filter takes priority over full-text search. Both paths clear noMatches, so the
        // list leaves the no-matches row while the new search runs.
        if (filter != null) {
            noMatches = false;
            filter.filterBy(text);
            return true;
        }
        else if (fullTextFilter != null) {
            noMatches = false;
            // Setting the query cancels any running scan and clears earlier matches before
            // starting the new one.
            fullTextFilter.setQuery(text);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Off the main thread the notification is posted through the activity. With no activity it is
     * dropped.
     */
    private void notifyChangedSafely() {
        if (NetworkUtils.isMainThread()) {
            // Main thread
            notifyDataSetChanged();
        } else if(activity != null){
            // post the notification to the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Update notifications
     */
    @Override
    public void onAdLoaded(Context context, String adUnit, String renderId, Bitmap backgroundImage, int background) {
        notifyChangedSafely();
    }

    @Override
    public void onAdCleared(Context context) {
        // Both cached native ads are cleared before the refresh, so header rows stop showing them.
        NativeAdCache.getInstance().setInstallAd(null);
        NativeAdCache.getInstance().setContentAd(null);
        notifyChangedSafely();
    }

    /**
     * FullTextFilter forwards its own filter's completion to onFinished here, so noMatches is
     * decided the same way in every mode.
     */
    final Filter.Listener filterListener = new Filter.Listener() {
        @Override
        public void onProgress() {
            if (filter != null)
                filter.refresh();
            notifyDataSetChanged();
        }

        @Override
        public void onFinished() {
            // When nothing was found the list drops to the single no-matches row (see getCount).
            noMatches = countTotal() == 0;
            notifyDataSetChanged();
        }
    };

}
