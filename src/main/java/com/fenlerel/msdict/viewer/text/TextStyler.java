package com.fenlerel.msdict.viewer.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

/**
 * Sets a word on a text view at a size relative to the view's.
 */
public class TextStyler {

    public enum TextSize {
        Smaller(0.8f);

        final float proportion;

        TextSize(float proportion) {
            this.proportion = proportion;
        }
    }

    public static void setText(TextView view, String text, TextSize size) {
        SpannableString styled = new SpannableString(text);
        // The span covers the whole text, so the size is relative to the view's own text size.
        // Smaller gives 80%.
        styled.setSpan(new RelativeSizeSpan(size.proportion), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(styled);
    }
}
