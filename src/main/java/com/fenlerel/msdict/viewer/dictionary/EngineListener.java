package com.fenlerel.msdict.viewer.dictionary;

import com.fenlerel.text.HtmlNode;

import java.io.InputStream;

/**
 * What the engine reports while it runs a command, on the main thread.
 */
public interface EngineListener {
    /**
     * Every call arrives on the main thread, so an implementation may touch views directly.
     */
    void onLoadStarted();

    void onMessage(int msgId);

    void onLoadCancelled();

    void onArticle(String entry, HtmlNode html, String dictUrl);

    void onOpenUrl(String url);

    void onResource(String path, int size, InputStream in);

    void onContent(String content);

    void onComplete();

    void onIndexUpdated();

    void onDictionaryChanged();

    void onError(Throwable th);
}
