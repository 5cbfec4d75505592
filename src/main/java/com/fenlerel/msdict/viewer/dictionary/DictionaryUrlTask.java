package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;

/**
 * Has the engine load a dictionary URL, then runs the listener.
 */
public abstract class DictionaryUrlTask extends ArticleCallback {
    private final Runnable listener;

    public DictionaryUrlTask(String url, Runnable listener) {
        super(url);
        this.listener = listener;
    }

    @Override
    protected abstract Context getContext();

    /**
     * The listener may be null; then running the task does nothing.
     */
    @Override
    public void execute() {
        if (listener != null) {
            listener.run();
        }
    }
}
