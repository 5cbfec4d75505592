/*
 * Keeps one process-wide list of recent lookups, loaded from the "recent-words" preferences on
 * first use and held in memory afterwards. Entries are stored as word0/url0, word1/url1 and so on.
 * Loading stops at the first missing index, so the keys must stay contiguous from 0, which add
 * keeps by rewriting every key on each call.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The words looked up last, newest first, with their articles; kept in the preferences.
 */
public class RecentWords {
    /**
     * A new word is added first and the oldest one is cut, so the list holds at most 50 entries.
     */
    static final int MAX_COUNT = 50;
    private static RecentWords instance;

    public static class Item {
        private final String word;
        private final String url;

        Item(String word, String url) {
            this.word = word;
            this.url = url;
        }

        public String getWord() {
            return word;
        }

        public String getUrl() {
            return url;
        }
    }

    private final SharedPreferences preferences;
    private final List<Item> items = new ArrayList<>();

    private RecentWords(Context context) {
        preferences = context.getSharedPreferences("recent-words", Context.MODE_PRIVATE);
        // Reading stops at the first gap, so an entry stored after a missing index is never
        // loaded.
        for (int i = 0; preferences.contains("word" + i); i++) {
            items.add(new Item(preferences.getString("word" + i, ""), preferences.getString("url" + i, "")));
        }
    }

    public static synchronized RecentWords getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding on to an
            // activity.
            instance = new RecentWords(context.getApplicationContext());
        }
        return instance;
    }

    public int getCount() {
        return items.size();
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    /**
     * Puts the word first; an earlier entry for it is dropped.
     */
    public void add(String word, String url) {
        // Entries match by word only, so looking the same word up with another url replaces the
        // old entry. Only the first match is removed, which is enough because add never leaves a
        // duplicate.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getWord().equals(word)) {
                items.remove(i);
                break;
            }
        }
        items.add(0, new Item(word, url));
        // Example: with 50 stored words, adding a new one gives 51, and the 51st, the oldest, is
        // removed.
        while (items.size() > MAX_COUNT) {
            items.remove(items.size() - 1);
        }
        // Clearing first removes any key past the new count before the list is rewritten from
        // index 0. apply() saves in the background.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (int i = 0; i < items.size(); i++) {
            editor.putString("word" + i, items.get(i).getWord()).putString("url" + i, items.get(i).getUrl());
        }
        editor.apply();
    }
}
