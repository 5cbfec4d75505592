/*
 * Turns the dictionary engine's events into a chain of hooks that do nothing by default, so a
 * subclass overrides only the level it needs. Some hooks call the next one in turn. Completion
 * runs onComplete, onFinished, onLoaded, loadNext and then execute. An article with a document
 * runs onArticleLoaded, onRendered and then onEntry. The only state read here is the command
 * string and a flag that sets the first progress report apart from later ones.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;

import com.fenlerel.msdict.engine.data.DictionaryChangedException;
import com.fenlerel.msdict.viewer.ErrorDialogs;
import com.fenlerel.text.HtmlNode;

import java.io.InputStream;

/**
 * A command for DictionaryManager's queue and the receiver of the engine's answers to it. Each
 * engine callback passes on to the hooks that subclasses override.
 */
public abstract class ArticleCallback implements EngineListener, DictionaryEngine.ProgressListener {
    private final String command;
    ArticleCallback next;
    /**
     * Set by the first progress report and never cleared, so onStart fires at most once for the
     * life of this object.
     */
    private boolean started;

    public ArticleCallback(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    /**
     * The key is the command string itself, so two callbacks built from the same command have
     * equal keys.
     */
    public String getKey() {
        return command;
    }

    /**
     * Resolves through getCallbackContext to provideContext, which gives null unless a subclass
     * overrides it; onError hands this context to the error dialog.
     */
    protected Context getContext() {
        return getCallbackContext();
    }

    protected Context getCallbackContext() {
        return provideContext();
    }

    protected Context provideContext() {
        return null;
    }

    @Override
    public void onLoadStarted() {
        onLoading();
    }

    public void onLoading() {
    }

    /**
     * The first report gives the size to onStart; every report gives the position to onProgress.
     */
    @Override
    public void onProgress(long pos, long size) {
        if (!started) {
            started = true;
            // The size comes first here, because onStart takes the total length and then the
            // amount read so far.
            onStart(size, pos);
        }
        // Positions from DictionaryEngine are entry indexes, which fit in an int, so the cast
        // keeps their value.
        onProgress((int) pos);
        onProgress();
    }

    public void onStart(long contentLength, long totalRead) {
    }

    public void onProgress(int position) {
    }

    public void onProgress() {
    }

    @Override
    public void onIndexUpdated() {
        onHeaderLoaded();
    }

    public void onHeaderLoaded() {
    }

    @Override
    public void onContent(String content) {
        // One string is used both as the query and as the shown word, so both hooks get the same
        // value.
        setQuery(content);
        setWord(content);
    }

    public void setQuery(String query) {
    }

    public void setWord(String word) {
    }

    /**
     * A null document means that nothing was found for the entry.
     */
    @Override
    public void onArticle(String entry, HtmlNode html, String url) {
        if (html == null) {
            onNotFound(entry);
        } else {
            onArticleLoaded(entry, html, url);
        }
    }

    public void onArticleLoaded(String entry, HtmlNode html, String url) {
        onRendered(entry, html, url);
    }

    public void onRendered(String entry, HtmlNode html, String url) {
        onEntry(entry, html, url);
    }

    public void onEntry(String entry, HtmlNode html, String url) {
    }

    public void onNotFound(String entry) {
    }

    /**
     * Scan commands report the position they reached, lookups the position they found.
     */
    @Override
    public void onMessage(int value) {
        // Both hooks get every value; a subclass tells a scan position from a found lookup
        // position by which command it issued.
        onScanIndex(value);
        onPageSelected(value);
    }

    public void onScanIndex(int index) {
    }

    public void onPageSelected(int index) {
    }

    @Override
    public void onResource(String path, int format, InputStream in) {
        onAudioLoaded(path, format, in);
    }

    public void onAudioLoaded(String path, int format, InputStream in) {
    }

    @Override
    public void onOpenUrl(String url) {
    }

    @Override
    public void onError(Throwable th) {
        ErrorDialogs.showError(getContext(), th);
    }

    @Override
    public void onDictionaryChanged() {
        // A changed dictionary is reported as an error, so it goes through onError and any
        // override of it.
        onError(new DictionaryChangedException());
    }

    @Override
    public void onLoadCancelled() {
    }

    @Override
    public void onComplete() {
        // The engine posts completion after the command's other callbacks, so by the time the
        // chain reaches execute, that command's results have already been delivered.
        onFinished();
    }

    public void onFinished() {
        onLoaded();
    }

    public void onLoaded() {
        loadNext();
    }

    public void loadNext() {
        execute();
    }

    public void execute() {
    }
}
