package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.msdict.engine.data.TreeNode;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Re-links favourites whose article address no longer leads to their word, as after a dictionary
 * update changed the word list. A bookmark named "word (dictionary)" is found again by its word.
 */
public class FavoritesHelper {

    /**
     * Counts the bookmarks to re-link, flagging the others as linked.
     */
    public static int getRelinkCount(Context context) {
        return countStale(BookmarkStore.getBookmarks(context), DictionaryManager.getInstance(context));
    }

    /**
     * Walks the whole tree depth-first, so stale bookmarks are counted at every level.
     */
    private static int countStale(TreeNode node, DictionaryManager manager) {
        int count = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChild(i);
            boolean stale = isStale(child, manager);
            // Every node visited gets its flag: true when linked, false when stale.
            child.setFlagged(!stale);
            count += (stale ? 1 : 0) + countStale(child, manager);
        }
        return count;
    }

    private static boolean isStale(TreeNode node, DictionaryManager manager) {
        String url = node.getUrl();
        // For example, "apple (en)" gives pos 5 and the word "apple". A URL ending in "&idx=42"
        // gives index 42, and the bookmark is stale unless entry 42 is "apple".
        int pos = node.getTitle().lastIndexOf(" (");
        int idx = url != null ? url.lastIndexOf("&idx=") : -1;
        // Folders, which have no URL, and titles without " (" are never stale.
        if (pos == -1 || idx == -1) {
            return false;
        }
        try {
            // 5 is the length of "&idx=". Everything after it must be a number; any trailing text
            // fails to parse, and the bookmark counts as stale.
            int index = Integer.parseInt(url.substring(idx + 5));
            return index >= manager.getEntryCount() || !node.getTitle().substring(0, pos).equals(manager.getWord(index));
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Looks the stale bookmarks up by their word; each one re-linked runs the callback on the main
     * thread.
     */
    public static void relinkFavorites(Context context, Runnable perItemDone) {
        // Sets the flags afresh before the refresh; the count itself is not used.
        getRelinkCount(context);
        BookmarkStore.refresh(context, perItemDone);
    }
}
