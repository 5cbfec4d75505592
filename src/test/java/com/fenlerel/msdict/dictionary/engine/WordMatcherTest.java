/*
 * Checks WordMatcher with a TextComparator: prefixes match across case and accents but not when
 * the candidate is shorter, matches finds a part inside a word regardless of case, and isSimilar
 * accepts one changed, added or dropped letter in either direction while rejecting unrelated or
 * two-letter-longer words.
 */
package com.fenlerel.msdict.dictionary.engine;

import com.fenlerel.msdict.engine.data.TextComparator;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WordMatcherTest {
    final TextComparator comparator = new TextComparator();

    @Test
    public void matchesIgnoreCaseAndAccents() {
        assertTrue(WordMatcher.startsWith("Café", "cafe", comparator));
        assertFalse(WordMatcher.startsWith("ca", "cafe", comparator));
        assertTrue(WordMatcher.matches("orchard", "CHAR", comparator, "en"));
        assertFalse(WordMatcher.matches("orchard", "chart", comparator, "en"));
        assertTrue(WordMatcher.isSimilar("cat", "cot", comparator));
        assertTrue(WordMatcher.isSimilar("cat", "cast", comparator));
        assertTrue(WordMatcher.isSimilar("cast", "cat", comparator));
        assertFalse(WordMatcher.isSimilar("cat", "dog", comparator));
        assertFalse(WordMatcher.isSimilar("cat", "cats!", comparator));
    }
}
