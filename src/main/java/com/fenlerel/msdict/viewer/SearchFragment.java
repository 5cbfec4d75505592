/*
 * Hosts the search results list and keeps the search text and left padding across recreation
 * through fragment arguments and saved state. onResume checks the stored text against the
 * adapter's current query and searches again when they differ. On a phone layout it hands the
 * query to MainActivity; otherwise it updates this fragment in place. Clicking a row opens the
 * article key returned by adapter.getItem. refresh opens the first result, or waits with a
 * DataSetObserver until one exists and then removes the observer. Toolbar and search view setup go
 * through MainActivity, so the host activity must be one.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.common.AdUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

/**
 * Search results fragment.
 */
public class SearchFragment extends RefreshableFragment {

    private String searchText;
    private int paddingLeft;
    /**
     * Not null only while refresh is waiting for a first result. onStop unregisters it and clears
     * it.
     */
    private DataSetObserver observer;

    private static final String KEY_SEARCHTEXT = "searchText";
    private static final String KEY_PADDINGLEFT = "paddingLeft";

    private SearchResultsView resultsView;

    /**
     * Keeps the last requested state so onCreateView can apply it to a newly inflated results
     * view.
     */
    private boolean scopeBarVisible = false;

    private HomeFragment.NoAdsListener listener;

    public static SearchFragment newInstance(String query, int paddingLeft) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(KEY_SEARCHTEXT, query);
        args.putInt(KEY_PADDINGLEFT, paddingLeft);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A fresh start defaults to an empty search and padding 64, then applies any arguments. When
     * restoring, saved state wins, and a missing search key leaves searchText null instead of
     * empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paddingLeft = 64;
        if (savedInstanceState == null) {
            searchText = "";
            Bundle args = getArguments();
            if (args != null) {
                if(args.containsKey(KEY_SEARCHTEXT))
                    searchText = args.getString(KEY_SEARCHTEXT);
                if(args.containsKey(KEY_PADDINGLEFT))
                    paddingLeft = args.getInt(KEY_PADDINGLEFT, 64);
            }
        } else {
            if(savedInstanceState.containsKey(KEY_SEARCHTEXT))
                searchText = savedInstanceState.getString(KEY_SEARCHTEXT);
            if(savedInstanceState.containsKey(KEY_PADDINGLEFT))
                paddingLeft = savedInstanceState.getInt(KEY_PADDINGLEFT, 64);
        }

        // The listener is set only when the activity implements NoAdsListener. Without it, the No
        // Ads menu item is passed on to the superclass.
        if (getActivity() instanceof HomeFragment.NoAdsListener) {
            listener = (HomeFragment.NoAdsListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_results_fragment, container, false);

        resultsView = (SearchResultsView) v.findViewById(R.id.search_results);
        resultsView.setActivity(getActivity());
        resultsView.initialize(getActivity());
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while the results view is busy. The item is the key string
                // built by the adapter, and the activity must implement ArticleOpener.
                if (!resultsView.isBusy()) {
                    String item = (String) parent.getAdapter().getItem(position);
                    ((MSDictApp.ArticleOpener) getActivity()).openArticle(SearchFragment.this, item);

                    MonetizationEvents.logEventWithItem(getActivity(), "Article_Open", "From_List");
                }
            }
        });
        resultsView.setScopeBarVisible(scopeBarVisible);
        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).updateToolbar();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        String currentQuery = resultsView.getAdapter().getCurrentQuery();
        // This is a null-safe equality check: the query counts as unchanged only when both values
        // are null or both are equal strings. For example, a null current query with stored text
        // "a" triggers a new search.
        if ((currentQuery == null || currentQuery.equals(searchText))
        && (searchText == null || searchText.equals(currentQuery))) {
            // Query unchanged.
        } else {
            // On a phone MainActivity shows the results for the text. On other layouts this
            // fragment stays and updates its scope bar and query in place.
            if (DisplayUtils.isPhoneLayout(getActivity())) {
                ((MainActivity) getActivity()).showSearchResults(searchText);
            } else {
                // on tablet it do not replace this fragment and should update it
                updateScopeBar(true);
                setQuery(searchText);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_SEARCHTEXT, searchText);
        outState.putInt(KEY_PADDINGLEFT, paddingLeft);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard for whichever view has focus, if any.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    @Override
    public void onStop() {
        if (observer != null) {
            // Removing the observer here stops a pending refresh from opening an article after the
            // fragment has stopped.
            getResultsAdapter().unregisterDataSetObserver(observer);
            observer = null;
        }
        super.onStop();
    }

    /**
     * The text is always stored, but the search runs only once the view exists. Before that,
     * onResume applies the stored text after comparing it with the adapter's current query.
     */
    public void setQuery(String searchText) {
        this.searchText = searchText;
        if (getView() != null && resultsView != null) {
            resultsView.search(searchText);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The flag is kept for onCreateView. The bar's actual visibility depends on whether more than
     * one dictionary is installed.
     */
    public void updateScopeBar(boolean visible) {
        scopeBarVisible = visible;
        if (getView() != null) {
            DictionaryInfo[] dictionaries = DictionaryManager
                    .getInstance(getActivity()).getDictionaries();
            resultsView.setScopeBarVisible(dictionaries.length > 1);
        }
    }

    /**
     * Passes the text to the adapter first, then runs the search again with this fragment's stored
     * search text.
     */
    public void filterResults(String text) {
        if (resultsView != null
                && resultsView.getAdapter() != null) {
            resultsView.getAdapter().setQuery(text);
            setQuery(searchText);
        }
    }

    @Override
    protected void setupToolbar() {
        ((MainActivity) this.getActivity()).resetToolbar();
        ((MainActivity) this.getActivity()).setSearchVisible(true);
        ((MainActivity) this.getActivity()).getHeaderView().setVisibility(View.VISIBLE);
        ((MainActivity) this.getActivity()).updateToolbar();
        ((MainActivity) this.getActivity()).setContentPadding((int) DisplayUtils.dpToPx(16.f));
        ((MainActivity) this.getActivity()).setHomeMode(true);
        this.getActivity().setTitle(MSDictApp.getAppTitle(getActivity()));
        SearchView searchView =((MainActivity) this.getActivity()).getSearchView();
        ((MainActivity) this.getActivity()).setupSearchView(searchView);
        searchView.setQuery(searchText, true);
        ((MainActivity) this.getActivity()).getBottomView().setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when there is no view. findAdapter, by contrast, needs only resultsView to be
     * set.
     */
    public RefreshableFragment.IconMenuAdapter getResultsAdapter() {
        return getView() == null ? null : resultsView.getAdapter();
    }

    public RefreshableFragment.IconMenuAdapter findAdapter() {
        return resultsView != null ?
                resultsView.getAdapter() : null;
    }

    private boolean openFirstResult() {
        boolean ok = false;
        RefreshableFragment.IconMenuAdapter adapter = getResultsAdapter();
        // Row 0 gives the first result (in full-text mode getItem maps the matches header to it
        // too); at least two rows are needed, as a lone row may be the searching or no-matches row.
        if (adapter != null && adapter.getCount() > 1) {
            String item = (String)adapter.getItem(0);
            ((MSDictApp.ArticleOpener) getActivity()).openArticle(this, item);
            ok = true;
        }
        return ok;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // More Dictionaries counts as handled even when the activity is not a MainActivity and
        // nothing is opened.
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showMoreDictionaries();
                MonetizationEvents.logEvent(getActivity(), "Search_List_More_Dicts");
            }
            handled = true;
        } else if (item.getItemId() == R.id.menuNoAds && listener != null) {
            listener.requestNoAds();
            MonetizationEvents.logEvent(getActivity(), "Search_List_No_Ads");
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The No Ads item comes from the shared toolbar menu and is removed whenever the purchase
        // is not available.
        if (!AdUtils.isNoAdsAvailable(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    /**
     * When there is no result yet, only one observer is registered. It tries again on each data
     * change and removes itself after it opens an article or when the data is invalidated. The
     * view must exist, because the adapter is read through getResultsAdapter.
     */
    @Override
    protected void refresh() {
        if (!openFirstResult()) {
            if (observer == null) {
                observer = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        boolean ok = openFirstResult();
                        if (ok && getResultsAdapter() != null) {
                            getResultsAdapter().unregisterDataSetObserver(this);
                            observer = null;
                        }
                    }

                    @Override
                    public void onInvalidated() {
                        if (getResultsAdapter() != null)
                            getResultsAdapter().unregisterDataSetObserver(this);
                        observer = null;
                    }
                };
                getResultsAdapter().registerDataSetObserver(observer);
            }
        }
    }

    /**
     * The view must exist, because getResultsAdapter returns null without it.
     */
    public void refreshAdapter() {
        getResultsAdapter().notifyDataSetChanged();
    }
}
