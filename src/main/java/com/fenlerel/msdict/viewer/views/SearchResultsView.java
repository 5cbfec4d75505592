/*
 * Hosts a list fed by a SearchAdapter and, on request, a dictionary picker above it. initialize
 * must run before search, isBusy or the scope bar, since it creates the adapter. The last search
 * text is shared state: the adapter observer reuses it for the full-text fallback, and a change of
 * dictionary in the scope bar runs it again.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.SearchAdapter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The list of words matching the search text. Words are matched at their start; when no word
 * starts with a text of two or more characters, the articles' full text is searched instead. With
 * several dictionaries, a scope bar above the list picks the dictionary.
 */
public class SearchResultsView extends LinearLayout {
    private Activity activity;
    private SearchAdapter adapter;
    private String text;
    private Spinner scopeBar;
    private final ListView list;

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
        DictionaryManager manager = DictionaryManager.getInstance(activity);
        String dictionary = manager.getCurrentDictionaryUrl();
        // Without a current dictionary the first installed one is used; with none at all the query
        // stays null.
        if (dictionary == null && manager.hasDictionaries()) {
            dictionary = manager.getDictionaries()[0].getFileKey();
        }
        adapter = new SearchAdapter();
        adapter.setActivity(activity);
        adapter.setQuery(dictionary);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Only a mode 1 result triggers the fallback, and the mode is already 4 when
                // filtering again, so the next change notification does not fall back a second
                // time. Example: 'xq' with no prefix matches is searched as full text, while 'x'
                // alone is not.
                if (adapter.getFilteringMode() == 1 && adapter.isNoMatches() && text != null && text.length() >= 2) {
                    adapter.setFilteringMode(4);
                    adapter.filterBy(text);
                }
            }
        });
        list.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public SearchAdapter getAdapter() {
        return adapter;
    }

    /**
     * Busy while a search is still running, or when there is nothing to open.
     */
    public boolean isBusy() {
        int count = adapter.getCount();
        // With no rows, isNoMatches decides; otherwise a disabled last row counts as busy.
        return adapter.isNoMatches() || (count > 0 && !adapter.isEnabled(count - 1));
    }

    public void search(String text) {
        // The stored text is reused by the fallback and by the scope bar, so null is kept as an
        // empty string.
        this.text = text != null ? text : "";
        adapter.setFilteringMode(-1);
        // Every search restarts in prefix mode, undoing a full-text fallback left from the
        // previous text.
        adapter.setFilteringMode(1);
        adapter.filterBy(this.text);
    }

    public void setScopeBarVisible(boolean visible) {
        final DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getContext()).getDictionaries();
        // The bar is built once, and only when more than one dictionary exists; later calls just
        // toggle its visibility.
        if (visible && scopeBar == null && dictionaries.length > 1) {
            String[] names = new String[dictionaries.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = dictionaries[i].getName();
            }
            scopeBar = new Spinner(getContext());
            scopeBar.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, names));
            scopeBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting the dictionary already queried, as when the spinner first reports
                    // its selection, does not repeat the search.
                    if (!dictionaries[position].getFileKey().equals(adapter.getQuery())) {
                        adapter.setQuery(dictionaries[position].getFileKey());
                        search(text);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Index 0 puts the bar above the list.
            addView(scopeBar, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (scopeBar != null) {
            scopeBar.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
