package com.fenlerel.msdict.dictionary.engine;

import com.fenlerel.msdict.engine.data.TextComparator;

/**
 * Matches headwords against search text, ignoring case and accents as the dictionary's comparator
 * does.
 */
public class WordMatcher {

    /**
     * True when the text occurs in the word.
     */
    public static boolean matches(String word, String query, TextComparator comparator, String sortKey) {
        // Every start at which the query still fits is tried. An empty query matches any word,
        // even an empty one.
        for (int i = 0; i + query.length() <= word.length(); i++) {
            if (startsWith(word.substring(i), query, comparator)) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWith(String word, String prefix, TextComparator comparator) {
        // The compare ignores case and accents, as the comparator's folding does.
        return word.length() >= prefix.length()
                && comparator.compare(word.substring(0, prefix.length()), prefix, true, true) == 0;
    }

    /**
     * True when the word differs from the text by at most one letter added, removed or replaced.
     */
    public static boolean isSimilar(String word, String text, TextComparator comparator) {
        int m = word.length(), n = text.length();
        // Lengths two or more apart always need at least two edits.
        if (Math.abs(m - n) > 1) {
            return false;
        }
        int i = 0, j = 0, edits = 0;
        while (i < m && j < n) {
            if (same(word, i, text, j, comparator)) {
                i++;
                j++;
            } else {
                if (++edits > 1) {
                    return false;
                }
                // When lengths differ, a mismatch skips a letter of the longer string; when they
                // are equal, it counts as a replacement.
                if (m > n) {
                    i++;
                } else if (m < n) {
                    j++;
                } else {
                    i++;
                    j++;
                }
            }
        }
        // "cat" against "cart": 't' and 'r' differ, 'r' is skipped, 't' matches, leaving 1 edit
        // and nothing over, so the result is true.
        return edits + (m - i) + (n - j) <= 1;
    }

    private static boolean same(String a, int i, String b, int j, TextComparator comparator) {
        return comparator.compare(a.substring(i, i + 1), b.substring(j, j + 1), true, true) == 0;
    }
}
