package com.fenlerel.msdict.viewer.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

/**
 * Formats a headword for a list: a part in parentheses, such as a homograph's sense, is shown
 * smaller and in the secondary text colour.
 */
public class TextFormatter {

    public static class Settings {
        final int secondaryColor;

        public Settings(int secondaryColor) {
            this.secondaryColor = secondaryColor;
        }
    }

    public static CharSequence format(String word, Settings settings) {
        int open = word.indexOf('(');
        // With no parenthesis, or one at index 0, the word is returned plain, so a word that opens
        // with '(' is never dimmed.
        if (open <= 0) {
            return word;
        }
        SpannableString text = new SpannableString(word);
        // Both spans run from the first '(' to the end. For example, "bank (river)" has open=5,
        // which covers "(river)".
        text.setSpan(new ForegroundColorSpan(settings.secondaryColor), open, word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.85f), open, word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
