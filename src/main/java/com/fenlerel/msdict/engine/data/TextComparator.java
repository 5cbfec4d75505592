/*
 * Byte arrays are decoded as UTF-8 and compared as Strings after both sides are folded alike.
 */
package com.fenlerel.msdict.engine.data;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Orders UTF-8 words as a dictionary's index is sorted: by code point, optionally ignoring case
 * and accents.
 */
public class TextComparator {

    public int compare(byte[] a, byte[] b, boolean ignoreCase, boolean ignoreAccents) {
        return compare(new String(a, StandardCharsets.UTF_8), new String(b, StandardCharsets.UTF_8), ignoreCase, ignoreAccents);
    }

    public int compare(String a, String b, boolean ignoreCase, boolean ignoreAccents) {
        return fold(a, ignoreCase, ignoreAccents).compareTo(fold(b, ignoreCase, ignoreAccents));
    }

    static String fold(String s, boolean ignoreCase, boolean ignoreAccents) {
        if (ignoreAccents) {
            // NFD splits an accented letter into a base and a combining mark, and removing every
            // \p{M} leaves the base: "é" becomes "e". Locale.ROOT keeps lower-casing the same
            // under any device locale.
            s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        }
        return ignoreCase ? s.toLowerCase(Locale.ROOT) : s;
    }
}
