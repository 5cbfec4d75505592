package com.fenlerel.msdict.viewer;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.dictionary.engine.WordMatcher;
import com.fenlerel.msdict.engine.data.TextComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a word list by a text, a slice at a time on the main thread. Mode 1 keeps the words that
 * start with the text, mode 2 those that contain it, mode 3 those that differ from it by at most
 * one letter. While words are still loading the filter waits until refresh() is called.
 */
public class Filter {
    /**
     * At most this many words are scanned per posted message, which keeps each turn of the main
     * thread short.
     */
    static final int SLICE = 500;

    public interface Source {
        String getWord(int index);

        String getHeadword(int index);

        int getCount();

        TextComparator getComparator();

        String getSortKey();
    }

    public interface Listener {
        void onProgress();

        void onFinished();
    }

    private final Source source;
    private final Listener listener;
    /**
     * Scans and listener calls always run on the main thread. The fields are not synchronized, so
     * callers must stay on that thread too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Integer> matches = new ArrayList<>();
    private int mode;
    private String text;
    private int next;
    private boolean started;
    private boolean running;
    private boolean waiting;

    private final Runnable slice = new Runnable() {
        @Override
        public void run() {
            scan();
        }
    };

    public Filter(Source source, Listener listener, int mode) {
        this.source = source;
        this.listener = listener;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (started) {
            filterBy(text);
        }
    }

    /**
     * Starts again from the first word with no matches. Removing any pending slice stops the
     * previous filtering from continuing. A null text becomes "".
     */
    public void filterBy(String text) {
        this.text = text != null ? text : "";
        matches.clear();
        next = 0;
        started = true;
        running = true;
        waiting = false;
        handler.removeCallbacks(slice);
        handler.post(slice);
    }

    /**
     * Changes the text without restarting: matches found so far stay, and a running scan continues
     * with the new text.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getQuery() {
        return text;
    }

    /**
     * The number of matches so far, or -1 before the first filtering.
     */
    public int getCount() {
        // -1 lets callers tell "not filtered yet" apart from "no matches".
        return started ? matches.size() : -1;
    }

    /**
     * Maps a row position to a word index; the indexes ascend because the scan only moves forward.
     */
    public int getItemIndex(int position) {
        return matches.get(position);
    }

    /**
     * True while filtering goes on, so a "searching" row follows the matches.
     */
    public boolean hasTrailingHeader() {
        return running;
    }

    /**
     * Goes on after the words have loaded.
     */
    public void refresh() {
        // Only resumes a scan that paused waiting for words; in any other state it does nothing.
        if (waiting && running) {
            waiting = false;
            handler.post(slice);
        }
    }

    /**
     * The count is ignored; this behaves exactly like refresh.
     */
    public void scanMore(int count) {
        refresh();
    }

    /**
     * The words could not be loaded: filtering ends with what it has.
     */
    public void markFailed() {
        // Checks running so that onFinished comes at most once per filtering; after a normal
        // finish this does nothing.
        if (running) {
            stop();
            listener.onFinished();
        }
    }

    public void destroy() {
        stop();
    }

    private void stop() {
        running = false;
        waiting = false;
        handler.removeCallbacks(slice);
    }

    private void scan() {
        if (!running) {
            return;
        }
        int count = source.getCount();
        // For 1200 words the slices cover 0–499, 500–999 and 1000–1199, in three messages.
        int end = Math.min(count, next + SLICE);
        for (; next < end; next++) {
            String word = source.getWord(next);
            // A null word is not loaded yet. next stays on it, so refresh resumes from this same
            // word.
            if (word == null) {
                waiting = true;
                return;
            }
            if (matches(word)) {
                matches.add(next);
            }
        }
        // An empty source counts as still loading; filtering stays running until refresh finds
        // words or markFailed ends it.
        if (count == 0) {
            waiting = true;
        } else if (next < count) {
            // Posting the next slice instead of looping lets the list redraw between slices.
            listener.onProgress();
            handler.post(slice);
        } else {
            // Cleared before the listeners run, so hasTrailingHeader is already false when they
            // ask.
            running = false;
            listener.onProgress();
            listener.onFinished();
        }
    }

    private boolean matches(String word) {
        TextComparator comparator = source.getComparator();
        // Any mode other than 1 or 2 uses the similarity test.
        switch (mode) {
            case 1:
                return WordMatcher.startsWith(word, text, comparator);
            case 2:
                return WordMatcher.matches(word, text, comparator, source.getSortKey());
            default:
                return WordMatcher.isSimilar(word, text, comparator);
        }
    }
}
