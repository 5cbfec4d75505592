/*
 * Wraps a single-line edit box whose text watcher reports every edit as a query change and whose
 * editor action reports the whole text as a submission. setQuery raises a flag around its own
 * setText, so text set in code does not count as a change.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The search box: reports each change of its text, and the text when it is submitted.
 */
public class SearchView extends AppCompatEditText {

    public interface OnQueryTextListener {
        void onQueryTextChange(String text);

        void onQueryTextSubmit(String text);
    }

    private OnQueryTextListener listener;
    /**
     * True only while setQuery changes the text, to keep that change from reaching
     * onQueryTextChange.
     */
    private boolean settingText;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText && listener != null) {
                    listener.onQueryTextChange(s.toString());
                }
            }
        });
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.onQueryTextSubmit(getText().toString());
                }
                // Any editor action, not just the search key, submits, and returning true marks
                // the action as handled.
                return true;
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the text; with submit, the listener gets it as a submitted query.
     */
    public void setQuery(CharSequence query, boolean submit) {
        settingText = true;
        setText(query);
        // Puts the cursor after the last character.
        setSelection(length());
        settingText = false;
        if (submit && listener != null) {
            // A null query is submitted as an empty string.
            listener.onQueryTextSubmit(query != null ? query.toString() : "");
        }
    }
}
