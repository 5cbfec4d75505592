/*
 * Exercises bookmarks end to end. Helpers open an article by word, tap its star to get the
 * BookmarkDialogFragment tagged bookmark, press that dialog's buttons and read the favourites
 * list, while the tests also check the tree stored in BookmarkStore. The positive button saves
 * using the name field and the chosen folder, the neutral button removes, and long-pressing a list
 * row opens the same dialog to rename, move or delete. Other tests check that folders and
 * bookmarks outlive a fresh activity, and that a bookmark whose idx resolves to a different word
 * is relinked to its word.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.engine.data.TreeNode;
import com.fenlerel.msdict.viewer.dialogs.FavoritesRelinkDialog;
import com.fenlerel.msdict.viewer.dictionary.Commands;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {

    @Before
    public void setUp() {
        Commands.reset();
    }

    /**
     * The dialog fragment is shown through a fragment transaction, so the looper is idled before
     * it is looked up by its tag.
     */
    static BookmarkDialogFragment bookmarkDialog(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (BookmarkDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bookmark");
    }

    /**
     * AlertDialog.getButton gives a button only once the dialog has been shown. The idle after the
     * click lets the save or delete and the list refresh take effect.
     */
    static void press(BookmarkDialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the article and taps its star.
     */
    static BookmarkDialogFragment star(MainActivity activity, String word) {
        // The article is opened by a lookup on its word. The bookmark stored from it gets an
        // article address with an idx instead, as the first test checks.
        activity.openArticle(null, "sample.dict?lookup&q=" + word);
        SearchAndArticleTest.article(activity, word);
        SearchAndArticleTest.screen(activity).getView().findViewById(R.id.star).performClick();
        return bookmarkDialog(activity);
    }

    /**
     * The current screen is cast to FavoritesFragment, so call this only after row 202 has opened
     * the favourites.
     */
    static ListView favorites(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) ((FavoritesFragment) SearchAndArticleTest.screen(activity)).getView().findViewById(android.R.id.list);
    }

    static List<String> rows(MainActivity activity) {
        ListView list = favorites(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    static void longPress(MainActivity activity, int position) {
        ListView list = favorites(activity);
        // Calls the long-click listener directly with the position as the id, without going
        // through the ListView's own long-press handling.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void theStarAddsTheArticleNamedByItsWordAndRemovesItAgain() {
        MainActivity activity = DrawerTest.started();
        BookmarkDialogFragment dialog = star(activity, "cat");
        // The default name is the word followed by the dictionary's title in parentheses.
        assertEquals("cat (Sample English Dictionary)", dialog.nameField.getText().toString());
        dialog.nameField.setText("");
        // An empty name disables the save button, so the name must be set again before pressing
        // save.
        assertFalse(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.nameField.setText("my cat");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        TreeNode root = BookmarkStore.getBookmarks(activity);
        assertEquals("my cat", root.getChild(0).getTitle());
        assertTrue(root.getChild(0).getUrl().startsWith("sample.dict?article&open&idx="));

        // Starring an article that is already bookmarked reopens the dialog, and its neutral
        // button removes the bookmark. The earlier root is then checked, so the removal must show
        // in that tree.
        SearchAndArticleTest.screen(activity).getView().findViewById(R.id.star).performClick();
        press(bookmarkDialog(activity), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void favouritesListFoldersAndBookmarksOpenThemAndSurviveARestart() throws Exception {
        MainActivity activity = DrawerTest.started();
        press(star(activity, "cat"), DialogInterface.BUTTON_POSITIVE);
        DrawerTest.tap(activity, 202);
        // The new_folder view on the favourites screen opens the same dialog, here used to name a
        // folder Pets.
        activity.findViewById(R.id.new_folder).performClick();
        BookmarkDialogFragment folder = bookmarkDialog(activity);
        folder.nameField.setText("Pets");
        press(folder, DialogInterface.BUTTON_POSITIVE);
        // Recent stays first, followed by the bookmark and the folder in the order they were
        // added.
        assertEquals(Arrays.asList("Recent", "cat (Sample English Dictionary)", "Pets"), rows(activity));

        BookmarkDialogFragment dog = star(activity, "dog");
        // Spinner entry 1 is the Pets folder, so dog is saved inside it rather than at the top
        // level.
        dog.folderSpinner.setSelection(1);
        press(dog, DialogInterface.BUTTON_POSITIVE);

        // The bookmarks held in memory are forgotten before a new activity starts, so the rows
        // below must come from what was saved.
        Commands.forgetBookmarks();
        MainActivity restarted = DrawerTest.started();
        DrawerTest.tap(restarted, 202);
        assertEquals(Arrays.asList("Recent", "cat (Sample English Dictionary)", "Pets"), rows(restarted));
        // Position 2 is the Pets folder. Tapping it lists only its contents, so dog becomes
        // position 0, which the next tap opens.
        favorites(restarted).performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("dog (Sample English Dictionary)"), rows(restarted));
        favorites(restarted).performItemClick(null, 0, 0);
        SearchAndArticleTest.article(restarted, "dog");
    }

    @Test
    public void editingRenamesMovesAndDeletes() {
        MainActivity activity = DrawerTest.started();
        press(star(activity, "cat"), DialogInterface.BUTTON_POSITIVE);
        press(star(activity, "dog"), DialogInterface.BUTTON_POSITIVE);
        // The folder is added straight to the store rather than through the dialog, and it lands
        // after both bookmarks at position 3.
        BookmarkStore.getBookmarks(activity).addFolder("Pets");
        DrawerTest.tap(activity, 202);

        // Recent occupies position 0, so position 3 is Pets, which is renamed to Animals here.
        longPress(activity, 3);
        BookmarkDialogFragment rename = bookmarkDialog(activity);
        rename.nameField.setText("Animals");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Recent", "cat (Sample English Dictionary)", "dog (Sample English Dictionary)", "Animals"), rows(activity));

        // Position 2 is dog, which moves into spinner entry 1, Animals. That leaves cat at
        // position 1, which the neutral button then deletes.
        longPress(activity, 2);
        BookmarkDialogFragment move = bookmarkDialog(activity);
        move.folderSpinner.setSelection(1);
        press(move, DialogInterface.BUTTON_POSITIVE);
        longPress(activity, 1);
        press(bookmarkDialog(activity), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Recent", "Animals"), rows(activity));
        // dog is now the first child of the first top-level node, the Animals folder.
        assertEquals("dog (Sample English Dictionary)", BookmarkStore.getBookmarks(activity).getChild(0).getChild(0).getTitle());
    }

    @Test
    public void aFavouriteWhoseAddressMovedIsRelinkedByItsWord() {
        MainActivity activity = DrawerTest.started();
        DictionaryManager manager = DictionaryManager.getInstance(activity);
        // The title names cat but idx 0 resolves to apple. That mismatch is what makes opening the
        // favourites bring up the dialog tagged relink.
        BookmarkStore.getBookmarks(activity).addBookmark("cat (Sample English Dictionary)", "sample.dict?article&open&idx=0");
        assertEquals("apple", manager.getWord(0));
        DrawerTest.tap(activity, 202);
        FavoritesRelinkDialog relink = (FavoritesRelinkDialog) activity.getSupportFragmentManager().findFragmentByTag("relink");
        relink.getView().findViewById(R.id.buttonRelink).performClick();
        // The relink is finished once the dialog has dismissed itself.
        Commands.idleUntil(() -> relink.getDialog() == null);

        String url = BookmarkStore.getBookmarks(activity).getChild(0).getUrl();
        // For a url ending in &idx=12, lastIndexOf finds the &idx= and +5 skips its five
        // characters, leaving 12. That index must now resolve to cat, and the relink count must be
        // back to 0.
        assertEquals("cat", manager.getWord(Integer.parseInt(url.substring(url.lastIndexOf("&idx=") + 5))));
        assertEquals(0, FavoritesHelper.getRelinkCount(activity));
    }
}
