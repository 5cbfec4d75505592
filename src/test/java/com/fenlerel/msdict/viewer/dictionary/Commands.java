package com.fenlerel.msdict.viewer.dictionary;

import android.os.Looper;

import com.fenlerel.ArticlePopup;
import com.fenlerel.msdict.viewer.BookmarkStore;
import com.fenlerel.msdict.viewer.RecentWords;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettingsStore;
import com.fenlerel.text.HtmlNode;

import java.lang.reflect.Field;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs commands through DictionaryManager as the app does and records the answers.
 */
public class Commands {

    /**
     * Keeps the last answer given to each callback, so a test can read it once run returns.
     */
    public static class Recorder extends ArticleCallback {
        public String notFound;
        public String entry;
        public HtmlNode document;
        public String url;
        /**
         * -1 until a page is selected.
         */
        public int position = -1;
        public Throwable error;
        public boolean done;

        public Recorder(String command) {
            super(command);
        }

        @Override
        public void onNotFound(String entry) {
            notFound = entry;
        }

        @Override
        public void onEntry(String entry, HtmlNode html, String url) {
            this.entry = entry;
            this.document = html;
            this.url = url;
        }

        @Override
        public void onPageSelected(int index) {
            position = index;
        }

        @Override
        public void onError(Throwable th) {
            error = th;
            // The parent still handles the error; aFailedCommandShowsItsError expects its dialog.
            super.onError(th);
        }

        @Override
        public void execute() {
            // run waits on this flag, so a command that never executes times out after 10 s.
            done = true;
        }
    }

    /**
     * Drops the process-wide DictionaryManager of an earlier test, whose last command may never
     * complete in this test's looper, the recent words, favourites and tap-to-translate settings
     * of its application and the popups' state of its process.
     */
    public static void reset() {
        // The next getInstance then builds a new manager.
        DictionaryManager.instance = null;
        try {
            Field recent = RecentWords.class.getDeclaredField("instance");
            recent.setAccessible(true);
            recent.set(null, null);
            forgetBookmarks();
            forgetTapToTranslate();
            // Every static field of ArticlePopup except enum constants is reset: booleans to
            // false, all others to null.
            for (Field field : ArticlePopup.class.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.isEnumConstant()) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test rather than leaving stale state behind.
            throw new AssertionError(e);
        }
    }

    /**
     * Drops the favourites kept in memory, as a new process would.
     */
    public static void forgetBookmarks() throws ReflectiveOperationException {
        Field bookmarks = BookmarkStore.class.getDeclaredField("rootBookmarks");
        bookmarks.setAccessible(true);
        bookmarks.set(null, null);
    }

    /**
     * Drops the tap-to-translate settings kept in memory, as a new process would.
     */
    public static void forgetTapToTranslate() throws ReflectiveOperationException {
        Field store = TTTSettingsStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    public static Recorder run(DictionaryManager manager, String command) {
        return run(manager, new Recorder(command));
    }

    public static <T extends Recorder> T run(DictionaryManager manager, T recorder) {
        manager.enqueue(recorder);
        idleUntil(() -> recorder.done);
        return recorder;
    }

    /**
     * Idles until the manager has run all its commands.
     */
    public static void idleUntilDone(DictionaryManager manager) {
        // Both the running and the queued command must be gone.
        idleUntil(() -> manager.activeTask == null && manager.pendingTask == null);
    }

    public interface Condition {
        boolean met();
    }

    /**
     * Lets the engine's worker and the main looper run until the condition holds.
     */
    public static void idleUntil(Condition condition) {
        // Ten seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Ten milliseconds of looper time, then two real milliseconds, so the engine's worker
            // thread can progress between idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
