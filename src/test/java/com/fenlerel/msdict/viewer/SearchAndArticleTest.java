/*
 * Drives MainActivity under Robolectric with search, dictionary-lookup and process-text intents,
 * then checks the result list and the article screens that follow. The helpers build intents, find
 * the fragment in the content frame, and wait through Commands.idleUntil until a search or an
 * article has settled before reading it. Result rows are turned back into words by parsing each
 * row's URL query with PathResolver and asking DictionaryManager for the word at that index.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.viewer.dictionary.Commands;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.text.HtmlNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchAndArticleTest {

    @Before
    public void setUp() {
        Commands.reset();
    }

    /**
     * Points the caller's intent at MainActivity, which changes that intent object, and runs the
     * activity through create, start and resume with setup(), returning the live instance.
     */
    static MainActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity search(String query) {
        return start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /**
     * Whatever fragment fills R.id.content_frame at the moment; tests check its type to tell the
     * search screen from the article screen.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static SearchAdapter results(MainActivity activity) {
        return ((SearchResultsView) activity.findViewById(R.id.search_results)).getAdapter();
    }

    /**
     * The words of the result rows, once the search has finished.
     */
    static List<String> words(final MainActivity activity) {
        // && binds tighter than ||, so the wait ends either when the search fragment shows a
        // results view that is no longer busy, or as soon as the adapter reports no matches.
        Commands.idleUntil(() -> screen(activity) instanceof SearchFragment && !((SearchResultsView) activity.findViewById(R.id.search_results)).isBusy()
                || results(activity).isNoMatches());
        SearchAdapter adapter = results(activity);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only default rows hold words; rows of any other type are skipped, so a no-matches
            // list gives an empty result.
            if (adapter.getItemViewType(i) == SearchAdapter.ITEM_TYPE_DEFAULT) {
                String url = (String) adapter.getItem(i);
                // The row's URL carries its position in the query string: Uri.getQuery gives that
                // string, PathResolver.parse gives the index, and getWord turns the index back
                // into the headword.
                int index = PathResolver.parse(Uri.parse(url).getQuery()).getIndex();
                words.add(DictionaryManager.getInstance(activity).getWord(index));
            }
        }
        return words;
    }

    static ArticleView article(final MainActivity activity, final String headword) {
        // contentEquals compares the headword with the title CharSequence without converting the
        // title to a String.
        Commands.idleUntil(() -> screen(activity) instanceof ArticleFragment && headword.contentEquals(activity.getTitle()));
        ArticleView view = (ArticleView) screen(activity).getView().findViewById(R.id.article);
        // The headword's characters sit in the first child of the document's first child; checking
        // them tests the article body as well as the title.
        assertEquals(headword, new String(view.getDocument().getFirstChild().getFirstChild().getChars()));
        return view;
    }

    @Test
    public void searchShowsTheWordsThatStartWithTheText() {
        assertEquals(Arrays.asList("ocean", "orange", "orchard"), words(search("o")));
        assertEquals(Arrays.asList("café"), words(search("CAFE")));

        // For a query with no hits, words() returns through the isNoMatches branch and row 0 is
        // the single no-matches row.
        MainActivity none = search("zzz");
        words(none);
        assertTrue(results(none).isNoMatches());
        assertEquals(SearchAdapter.ITEM_TYPE_NO_MATCHES, results(none).getItemViewType(0));

        // An empty query is expected to list the whole sample dictionary: 33 words, starting with
        // 'apple'.
        List<String> all = words(search(""));
        assertEquals(33, all.size());
        assertEquals("apple", all.get(0));
    }

    @Test
    public void tappingAResultOpensItsArticleAndALinkOpensAnother() {
        MainActivity activity = search("cat");
        assertEquals(Arrays.asList("cat"), words(activity));
        // The results view's first child is the ListView; clicking position 0 opens the only row,
        // 'cat'.
        ListView list = (ListView) ((SearchResultsView) activity.findViewById(R.id.search_results)).getChildAt(0);
        list.performItemClick(null, 0, 0);

        ArticleView cat = article(activity, "cat");
        String href = null;
        // Walks the document in tree order and keeps the last node of type 7 whose attribute 1
        // contains 'lookup'; if none matches, href stays null.
        for (HtmlNode node = cat.getDocument(); node != null; node = node.getNextInTree()) {
            if (node.getType() == 7 && node.getAttribute(1).contains("lookup")) {
                href = node.getAttribute(1);
            }
        }
        ((ArticleFragment) screen(activity)).onLinkClicked(href);
        // Following the link opens 'kitten', which must also be the newest entry in RecentWords.
        article(activity, "kitten");
        assertEquals("kitten", RecentWords.getInstance(activity).getItem(0).getWord());
    }

    @Test
    public void fullTextSearchFindsAWordInsideAnArticle() {
        MainActivity activity = search("castle");
        // The only expected hit, 'king', does not start with 'castle', so it comes from matching
        // inside an article; the adapter then reports filtering mode 4 and a matches-type first
        // row.
        assertEquals(Arrays.asList("king"), words(activity));
        assertEquals(4, results(activity).getFilteringMode());
        assertEquals(SearchAdapter.ITEM_TYPE_MATCHES, results(activity).getItemViewType(0));
    }

    @Test
    public void wideScreenOpensTheFirstResultBesideTheList() {
        // With the w800dp qualifier the first result opens in R.id.article_frame and sets the
        // title, while the content frame still holds the search fragment.
        RuntimeEnvironment.setQualifiers("w800dp-h600dp");
        final MainActivity activity = search("o");
        assertEquals(Arrays.asList("ocean", "orange", "orchard"), words(activity));
        Commands.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.article_frame) != null
                && "ocean".contentEquals(activity.getTitle()));
        assertTrue(screen(activity) instanceof SearchFragment);
    }

    @Test
    public void dictionarySearchAndProcessTextOpenTheArticle() {
        // A dictionary-search intent whose URI carries q=dog opens the article directly, without a
        // result list.
        article(start(new Intent(MainActivity.ACTION_DICTIONARY_SEARCH, Uri.parse("sample.dict?lookup&q=dog"))), "dog");

        // ActionProcessTextActivity does not show an article itself; the activity it starts is
        // read from the shadow application and then fed to MainActivity.
        Robolectric.buildActivity(ActionProcessTextActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "kitten")).setup();
        Intent lookup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_DICTIONARY_SEARCH, lookup.getAction());
        article(start(lookup), "kitten");

        // 'castle' yields a plain ACTION_SEARCH with a query instead, and that query finds 'king'.
        Robolectric.buildActivity(ActionProcessTextActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "castle")).setup();
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertNotNull(search.getStringExtra(SearchManager.QUERY));
        assertEquals(Arrays.asList("king"), words(start(search)));
    }
}
