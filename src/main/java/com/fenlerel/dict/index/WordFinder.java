package com.fenlerel.dict.index;

import com.fenlerel.dict.data.DataFile;
import com.fenlerel.msdict.engine.data.TextComparator;

/**
 * Finds the data block of a word through the in-memory index window, reloading the window from the
 * file when the word lies outside it.
 */
public class WordFinder {
    private final WordIndex index;
    private final DataFile file;

    public WordFinder(DataFile file, TextComparator comparator) {
        this.file = file;
        this.index = new WordIndex(comparator);
    }

    /**
     * Synchronized so that one caller's reload of the window never overlaps another caller's
     * lookup.
     */
    public synchronized int findBlock(String word) {
        WordIndex.SearchResult result = index.locateEntry(word);
        // On a range miss the window is moved to the word.
        return result.outsideWindow ? index.findBlockIndex(file, word) : result.index;
    }
}
