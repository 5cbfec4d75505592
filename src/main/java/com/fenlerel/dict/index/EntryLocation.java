package com.fenlerel.dict.index;

/**
 * Where a word falls in a dictionary's index: the nearest entry, or -1 when the word lies outside
 * the index's range, and the exactly matching entry, or -1.
 */
public class EntryLocation {
    public long position;
    public long matchPosition;

    /**
     * DataFile.locate sets both fields to the same position on an exact match.
     */
    public EntryLocation(long position, long matchPosition) {
        this.position = position;
        this.matchPosition = matchPosition;
    }
}
