/*
 * Drives MainActivity's navigation drawer end to end. Static helpers start the activity and wait
 * until its dictionary is ready, read drawer row ids from the ListView adapter, tap a row by id,
 * and read the rows of whichever TocFragment list is on screen. The tests use them to check the
 * row order and the purchase row, drilling through the contents into an article and back, the
 * recent words, the word of the day, help, the share chooser and the locate action. The helpers
 * are static and package-visible because FavoritesTest and PurchasesAndPopupsTest call them too.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.article.ArticleOpener;
import com.fenlerel.msdict.viewer.dictionary.Commands;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics, as on a device: the contents rows decode a colour as a bitmap, which gives null
 * there and throws in Robolectric's legacy graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {

    @Before
    public void setUp() {
        Commands.reset();
    }

    /**
     * Builds a fresh activity on each call and returns only once isDictionaryReady holds, so
     * callers can look up and open articles at once.
     */
    static MainActivity started() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Commands.idleUntil(activity::isDictionaryReady);
        return activity;
    }

    static ListAdapter drawer(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.drawer_list)).getAdapter();
    }

    /**
     * Rows are identified by id rather than by position, because the purchase row at position 0
     * disappears once paid and shifts every later position down by one.
     */
    static List<Long> rowIds(MainActivity activity) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < drawer(activity).getCount(); i++) {
            ids.add(drawer(activity).getItemId(i));
        }
        return ids;
    }

    /**
     * Taps the drawer row with this id.
     */
    static void tap(MainActivity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // The cast to long matters: List<Long>.indexOf compares with equals, so an int argument
        // would box to Integer and never match, giving -1.
        int position = rowIds(activity).indexOf((long) id);
        if (position < 0) {
            fail("No drawer row " + id);
        }
        // No view is passed. Idling the main looper afterwards lets whatever the click posted,
        // such as fragment changes or dialogs, take effect before the caller checks.
        list.performItemClick(null, position, id);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The rows of the list screen that shows now, once it has some.
     */
    static List<String> listRows(final MainActivity activity) {
        // Both conditions are needed because the new TocFragment can be on screen before its
        // adapter is filled, and reading it then would give an empty list.
        Commands.idleUntil(() -> SearchAndArticleTest.screen(activity) instanceof TocFragment
                && ((ListView) SearchAndArticleTest.screen(activity).getView().findViewById(android.R.id.list)).getAdapter().getCount() > 0);
        ListView list = (ListView) SearchAndArticleTest.screen(activity).getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row comes straight from the adapter's getView with no recycled view, so its
            // text is read even for rows that are not laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    /**
     * Passes the position as the id too and does not idle afterwards, so callers wait themselves,
     * as the following idleUntil or listRows calls do.
     */
    static void tapListRow(MainActivity activity, int position) {
        ((ListView) SearchAndArticleTest.screen(activity).getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
    }

    @Test
    public void drawerListsItsRowsWithIconsAndDropsThePurchaseRowOncePaid() {
        MainActivity activity = started();
        // Position 3 is the contents row (id 102) and position 0 is the purchase row (id 104); the
        // view checks below depend on both.
        assertEquals(Arrays.asList(104L, 100L, 101L, 102L, 202L, 201L, 0L, 301L, 402L, 501L, 0L, 502L, 503L), rowIds(activity));
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        View contents = drawer(activity).getView(3, null, list);
        assertEquals("Contents", ((TextView) contents.findViewById(R.id.drawer_title)).getText().toString());
        assertNotNull(((android.widget.ImageView) contents.findViewById(R.id.drawer_icon)).getDrawable());
        View purchase = drawer(activity).getView(0, null, list);
        assertEquals("Remove ads", ((TextView) purchase.findViewById(R.id.drawer_title)).getText().toString());

        // The drawer is read again only after onPurchaseStateChanged, the call this test relies on
        // to drop row 104.
        MSDictApp.setPurchased(true, activity);
        activity.onPurchaseStateChanged();
        assertFalse(rowIds(activity).contains(104L));
    }

    @Test
    public void contentsDrillIntoANodeThenOpenAnArticleAndBackReturnsToTheList() {
        MainActivity activity = started();
        tap(activity, 102);
        assertEquals(Arrays.asList("Animals", "Food", "Nature", "Other"), listRows(activity));
        tapListRow(activity, 0);
        // Drilling into a node adds a second back-stack entry. Waiting for a count of 2 stops
        // listRows from reading the top-level list that is still showing.
        Commands.idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        assertEquals(Arrays.asList("cat", "dog", "eagle", "hawk", "kitten", "puppy", "tiger", "zebra"), listRows(activity));
        tapListRow(activity, 1);
        SearchAndArticleTest.article(activity, "dog");
        // Back removes the article and returns to the sub-list, not to the top-level contents, so
        // its first row is cat again.
        activity.onBackPressed();
        assertEquals("cat", listRows(activity).get(0));
    }

    @Test
    public void wideScreenContentsOpenTheFirstEntryBesideTheSubList() {
        // The wide qualifier is set before the activity is built, so it gets the layout that has
        // an article_frame beside the list.
        RuntimeEnvironment.setQualifiers("w800dp-h600dp");
        final MainActivity activity = started();
        tap(activity, 102);
        // On a wide screen, opening the contents loads the first entry, cat, into the article
        // frame and the title without any tap.
        Commands.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.article_frame) != null
                && "cat".contentEquals(activity.getTitle()));
        assertEquals("cat", listRows(activity).get(0));
    }

    @Test
    public void recentListsTheOpenedArticlesAndOpensOne() {
        MainActivity activity = started();
        tap(activity, 201);
        // Before any article has been opened, row 201 shows a dialog with the no-recent-words
        // message instead of a list.
        assertEquals(activity.getString(R.string.no_recent_words), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        activity.openArticle(null, "sample.dict?lookup&q=cat");
        SearchAndArticleTest.article(activity, "cat");
        activity.openArticle(null, "sample.dict?lookup&q=dog");
        SearchAndArticleTest.article(activity, "dog");
        tap(activity, 201);
        AlertDialog recent = ShadowAlertDialog.getLatestAlertDialog();
        // The most recently opened word comes first, so item 1 is cat, the older one.
        assertEquals(Arrays.asList("dog", "cat"), Arrays.asList(shadowOf(recent).getItems()));
        shadowOf(recent).clickOnItem(1);
        SearchAndArticleTest.article(activity, "cat");
    }

    @Test
    public void wordOfTheDayHelpAndInvite() {
        final MainActivity activity = started();
        final String[] today = new String[1];
        // The word-of-the-day address is fetched separately through ArticleOpener's callback. It
        // is then compared with the url argument of the article that row 301 opens.
        ArticleOpener.open(uri -> today[0] = uri, activity);
        Commands.idleUntil(() -> today[0] != null);
        tap(activity, 301);
        Commands.idleUntil(() -> SearchAndArticleTest.screen(activity) instanceof ArticleFragment);
        assertEquals(today[0], SearchAndArticleTest.screen(activity).getArguments().getString("url"));

        // Row 502 shows the dictionary's help text as the message of a dialog.
        tap(activity, 502);
        assertEquals(DictionaryManager.getInstance(activity).getHelpText(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        tap(activity, 402);
        // Row 402 starts a chooser that wraps an ACTION_SEND intent, not the send intent itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void locateOpensTheSearchBox() {
        // The locate action is given at launch, so the search view must already be shown and
        // focused right after setup.
        Intent locate = new Intent(MainActivity.ACTION_LOCATE).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, locate).setup().get();
        assertTrue(activity.getSearchView().isShown());
        assertTrue(activity.getSearchView().hasFocus());
    }
}
