/*
 * Robolectric tests that drive the process-wide DictionaryManager the way the app does, through
 * Commands. Each test first drops the state an earlier test left, then takes a fresh manager for
 * the application. Most tests send a command string, the dictionary key followed by a verb and
 * query parameters, and wait until the Recorder marks it done. They then check the Recorder's
 * captured document, position, not-found word or error against the sample dictionary's known
 * content. Other tests reach the same dictionary through the word-of-the-day opener, the
 * enumeration provider and the main activity's error dialog.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.engine.model.url.ArticleId;
import com.fenlerel.msdict.viewer.DictionaryEnumerationProvider;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RandomWordList;
import com.fenlerel.msdict.viewer.article.ArticleOpener;
import com.fenlerel.text.HtmlNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest {
    static final String KEY = "sample.dict";

    DictionaryManager manager;

    @Before
    public void setUp() {
        // The reset has to come before getInstance: it nulls DictionaryManager.instance, so
        // getInstance builds a new manager instead of returning an earlier test's one, whose last
        // command may never finish in this test's looper.
        Commands.reset();
        manager = DictionaryManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the headword as the text of the article's first child's first child, so every article
     * this is used on must start with that shape.
     */
    static String headword(HtmlNode article) {
        return new String(article.getFirstChild().getFirstChild().getChars());
    }

    @Test
    public void listsAndOpensTheSampleDictionary() {
        DictionaryInfo[] dictionaries = manager.getDictionaries();
        assertEquals(1, dictionaries.length);
        assertEquals(KEY, dictionaries[0].getFileKey());
        assertEquals("Sample English Dictionary", dictionaries[0].getName());

        // The bare key is the command that opens the dictionary; run returns only once the
        // Recorder's execute has set done.
        Commands.run(manager, KEY);
        assertTrue(manager.isOpened());
        assertEquals(33, manager.getEntryCount());
        assertEquals("apple", manager.getWord(0));
        assertEquals("bazaar", manager.getWord(1));
        assertEquals("zebra", manager.getWord(32));
    }

    @Test
    public void looksWordsUpThroughTheIndex() {
        for (String word : new String[] {"apple", "café", "kitten", "zebra"}) {
            Commands.Recorder found = Commands.run(manager, KEY + "?lookup&q=" + word);
            assertNull(found.error);
            assertEquals(word, headword(found.document));
            // The position given to onPageSelected is an index into the manager's word list, so it
            // must map back to the same word.
            assertEquals(word, manager.getWord(found.position));
        }

        // A word with no entry is answered through onNotFound with the queried word, and no
        // document is delivered.
        Commands.Recorder missing = Commands.run(manager, KEY + "?lookup&q=castle");
        assertEquals("castle", missing.notFound);
        assertNull(missing.document);
    }

    @Test
    public void opensAnArticleByIndexAndFollowsItsCrossReference() {
        Commands.Recorder cat = Commands.run(manager, KEY + "?article&open&idx=4");
        assertEquals("cat", headword(cat.document));
        assertEquals(KEY + "?article&open&idx=4", cat.url);

        String href = null;
        // Walks the whole tree in document order without breaking, so if several nodes match, href
        // ends up as the last one.
        for (HtmlNode node = cat.document; node != null; node = node.getNextInTree()) {
            if (node.getType() == 7 && node.getAttribute(1).contains("lookup")) {
                href = node.getAttribute(1);
            }
        }
        // The href is relative; resolving it against the article's own url gives a full command,
        // which here opens "kitten".
        String link = ArticleId.resolve(ArticleId.parse(cat.url), href).toString();
        assertEquals("kitten", headword(Commands.run(manager, link).document));
    }

    @Test
    public void givesTheContentsTree() {
        Commands.Recorder contents = Commands.run(manager, KEY + "?special&locate&idx=0");
        HtmlNode groups = contents.document.getFirstChild();
        assertEquals("ul", groups.getTagName());
        HtmlNode animals = groups.getFirstChild();
        assertEquals("Animals", new String(animals.getFirstChild().getFirstChild().getChars()));
        // The Animals item's last child holds the group's nested list, whose first item's first
        // child carries a relative link that opens "cat" by id.
        HtmlNode firstAnimal = animals.getLastChild().getFirstChild().getFirstChild();
        assertEquals("?article&open&id=cat", firstAnimal.getAttribute(1));
    }

    @Test
    public void fullTextScanFindsAWordInsideArticles() {
        Commands.Recorder scan = Commands.run(manager, KEY + "?scan&q=castle");
        HtmlNode link = scan.document.getFirstChild().getFirstChild().getFirstChild();
        assertTrue(link.getAttribute(1).startsWith("?article&open&idx="));
        // The prefix "?article&open&idx=" is 18 characters long, so substring(18) leaves just the
        // index.
        assertEquals("king", manager.getWord(Integer.parseInt(link.getAttribute(1).substring(18))));
        // The first hit having no next sibling means "castle" is found in exactly one article.
        assertNull(scan.document.getFirstChild().getFirstChild().getNextSibling());
    }

    @Test
    public void wordOfTheDayIsStableForADateAndSkipsExcludedWords() {
        Commands.run(manager, KEY);
        Context context = RuntimeEnvironment.getApplication();
        RandomWordList excluded = RandomWordList.getExcluded(context);
        // skipCount is static and would otherwise carry over counts from earlier runs.
        ArticleOpener.skipCount = 0;

        // a date whose first pick is an excluded word
        Calendar date = Calendar.getInstance();
        // Steps forward one day at a time until the Random seeded from seedFor(date) first draws
        // an excluded word, which forces open to skip at least once; the loop ends only if some
        // date draws one.
        while (!excluded.containsWord(manager.getWord(new Random(ArticleOpener.seedFor(date)).nextInt(manager.getEntryCount())))) {
            date.add(Calendar.DAY_OF_YEAR, 1);
        }
        String[] first = new String[1];
        ArticleOpener.open(uri -> first[0] = uri, context, date);
        assertNotNull(first[0]);
        String word = manager.getWord(Integer.parseInt(Uri.parse(first[0]).getQueryParameter("idx")));
        assertFalse(excluded.containsWord(word));
        assertTrue(ArticleOpener.skipCount > 0);

        String[] again = new String[1];
        // The same date has to give the same uri again.
        ArticleOpener.open(uri -> again[0] = uri, context, date);
        assertEquals(first[0], again[0]);
        assertTrue(first[0].startsWith(KEY + "?article&open&idx="));
    }

    @Test
    public void soundOfAnEntryDecodesAndPlays() {
        final InputStream[] sound = new InputStream[1];
        final int[] format = new int[1];
        // The overridden onAudioLoaded captures the decoded sound's stream and format for the
        // checks below.
        Commands.run(manager, new Commands.Recorder(KEY + "?article&data&id=cat.spx") {
            @Override
            public void onAudioLoaded(String name, int audioFormat, InputStream in) {
                sound[0] = in;
                format[0] = audioFormat;
            }
        });
        assertEquals(2, format[0]);
        // The stream must yield an AudioTrack that is already playing at 8000 Hz, with a buffer of
        // more than 1000 frames.
        AudioTrack track = SpeexUtils.createAudioTrack(sound[0]);
        assertNotNull(track);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(8000, track.getSampleRate());
        assertTrue(track.getBufferSizeInFrames() > 1000);
    }

    @Test
    public void providerListsTheDictionaries() {
        DictionaryEnumerationProvider provider = Robolectric.setupContentProvider(DictionaryEnumerationProvider.class);
        Cursor cursor = provider.query(Uri.parse("content://x"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Column 0 carries the dictionary's file key and column 2 the application's package name.
        assertEquals(KEY, cursor.getString(0));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), cursor.getString(2));
        assertEquals(1, cursor.getCount());
    }

    @Test
    public void aFailedCommandShowsItsError() {
        // The failing command is given this activity as its context, so the onError that Recorder
        // passes on to ArticleCallback can show its dialog there.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Commands.Recorder failed = Commands.run(manager, new Commands.Recorder("missing.dict?lookup&q=cat") {
            @Override
            protected Context getContext() {
                return activity;
            }
        });
        assertNotNull(failed.error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No such dictionary: missing.dict",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aDequeuedCommandIsDropped() {
        Commands.Recorder dropped = new Commands.Recorder(KEY + "?lookup&q=cat");
        manager.enqueue(dropped);
        // The command is dequeued before the looper has run at all, so it must never deliver a
        // document or reach execute.
        manager.dequeue(dropped);
        Commands.Recorder next = Commands.run(manager, KEY + "?lookup&q=dog");
        assertEquals("dog", headword(next.document));
        assertNull(dropped.document);
        assertNotEquals(true, dropped.done);

        // dropped while the engine still reports the load: the next command gets its own answers
        Commands.Recorder following = new Commands.Recorder(KEY + "?lookup&q=king");
        // The second case drops the command from inside onLoadStarted and queues another one. The
        // test therefore waits on following, since running is never completed.
        Commands.Recorder running = new Commands.Recorder(KEY) {
            @Override
            public void onLoadStarted() {
                manager.dequeue(this);
                manager.enqueue(following);
            }
        };
        manager.enqueue(running);
        Commands.idleUntil(() -> following.done);
        assertEquals("king", headword(following.document));
        assertNotEquals(true, running.done);
    }
}
