/*
 * Handles text selected elsewhere on the device and handed in through the process-text extra, then
 * launches MainActivity either on a lookup in one dictionary or on a general search. onCreate
 * passes non-empty text to processText. processText asks searchDictionary whether the first one or
 * two listed dictionaries contain the word and picks the target from those answers.
 * searchDictionary can close and reopen the DictionaryManager's current dictionary, so calling it
 * changes which dictionary stays open afterwards. The activity finishes right after launching,
 * whatever the outcome.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class ActionProcessTextActivity extends BaseActivity {
    private static final String EXTRA_PROCESS_TEXT = "android.intent.extra.PROCESS_TEXT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Text is processed only when the extra is present and non-empty; otherwise the activity
        // just finishes.
        if (getIntent().hasExtra(EXTRA_PROCESS_TEXT)) {
            CharSequence s = getIntent().getCharSequenceExtra(EXTRA_PROCESS_TEXT);
            if (!TextUtils.isEmpty(s)) {
                processText(s.toString());
            }
        }
        finish();
    }

    /**
     * Reports whether the dictionary at index i contains token, opening that dictionary first if
     * another one is current.
     */
    private boolean searchDictionary(int i, String token) {
        boolean found = false;
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        DictionaryInfo dictionaryInfo = dictionaryManager.getDictionaries()[i];

        // The lookup runs when the dictionary is not marked installed, or the app has premium or
        // full-version status; in every other case found stays false.
        boolean dictionaryExists = !dictionaryInfo.isInstalled() || MSDictApp.isPremium(this) || MSDictApp.isFullVersion(this);
        if (dictionaryExists) {

            //select dictionary if another dictionary selected
            if (!dictionaryInfo.getFileKey().equals(dictionaryManager.getCurrentDictionaryUrl())) {
                // The current dictionary is closed before index i is opened, so after this call
                // the one at index i is the open one.
                dictionaryManager.closeDictionary();
                dictionaryManager.openDictionary(i);
            }

            // containsWord is asked only if the open succeeded and the dictionary is searchable;
            // otherwise the answer is false.
            if (dictionaryManager.isOpened() && dictionaryManager.isSearchable()) {
                found = dictionaryManager.containsWord(token);
            }
        }
        return found;
    }

    private void processText(String token) {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        String defaultDictionaryKey = dictionaryManager.getDictionaries()[0].getFileKey();

        // With a single dictionary only index 0 is checked: a hit opens a lookup in it, a miss
        // opens a general search.
        if (dictionaryManager.getDictionaries().length == 1) {
            if (searchDictionary(0, token)) {
                startDictionarySearch(defaultDictionaryKey, token);
            } else {
                startSearch(token);
            }
            return;
        }


        // index of the default dictionary
        int defaultIndex = 0;

        // Compares index 0 with the key read from index 0 just above, so defaultIndex stays 0
        // unless the list changes in between.
        if (!dictionaryManager.getDictionaries()[0].getFileKey().equals(defaultDictionaryKey)) {
            defaultIndex = 1;
        }

        // Only indexes 0 and 1 are searched. Index 1 is searched last, so it is the dictionary
        // left open.
        boolean found0 = searchDictionary(0, token);
        boolean found1 = searchDictionary(1, token);

        // keep the default dictionary if it has the word, else take the first one that has it
        if (!((defaultIndex == 0 && found0) || (defaultIndex == 1 && found1))) {
            if (found0) {
                defaultDictionaryKey = dictionaryManager.getDictionaries()[0].getFileKey();
            } else if (found1) {
                defaultDictionaryKey = dictionaryManager.getDictionaries()[1].getFileKey();
            } else {
                defaultDictionaryKey = null;
            }
        }

        if (defaultDictionaryKey != null) {
            startDictionarySearch(defaultDictionaryKey, token);
        } else {
            startSearch(token);
        }
    }

    /**
     * The URI is the dictionary key, then "?", then the string form of a CacheRequest holding the
     * query and type 2.
     */
    private void startDictionarySearch(String dictionaryFilename, String query) {
        CacheRequest cacheRequest = new CacheRequest();
        cacheRequest.setQuery(query);
        cacheRequest.setType((byte) 2);
        String uri = dictionaryFilename + "?" + cacheRequest.toString();

        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                Uri.parse(uri), this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        startActivity(intent);
    }

    /**
     * Falls back to a plain ACTION_SEARCH on MainActivity with the query under SearchManager.QUERY
     * and the lookup-search extra set.
     */
    private void startSearch(String query) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
