/*
 * Keeps the bookmark tree in a static TreeNode root that is read lazily from a SharedPreferences
 * file and written back whole, with each node's keys flattened under a path prefix. applyToTree
 * walks the tree children-first and applies either a load step that flags every node or a refresh
 * step. The refresh step queues a DictionaryManager lookup for each enabled, unflagged bookmark.
 * Each lookup's callback rewrites that bookmark's index, saves the whole tree and runs the
 * listener that the latest refresh call stored. saveBookmarks writes nothing until getBookmarks
 * has loaded the root.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.engine.data.TreeNode;
import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class BookmarkStore 
{
	/**
	 * Cached root shared by all static methods; it stays null until the first getBookmarks call,
	 * and saveBookmarks writes only when it is set.
	 */
	private static TreeNode rootBookmarks = null;

	public static TreeNode getBookmarks(Context context)
	{
		TreeNode res;

		if (rootBookmarks != null)
			res = rootBookmarks;
		else {
			rootBookmarks = readTree(MSDictApp.getBookmarksPreferences(context));
			// A missing title key reads back as an empty string, so a fresh store gets the
			// localized title; that title is stored only on the next save.
			if (rootBookmarks.getTitle().length() == 0) {
				rootBookmarks.setTitle(context.getResources().getString(R.string.bookmarks_title));
			}
			res = rootBookmarks;
		}

		return res;
	}
	
	public static int countBookmarks(Context context)
	{
		return countNodes(getBookmarks(context), context);
	}

	/**
	 * Counts enabled descendants below node, skipping the whole subtree of a disabled child; a
	 * root with one enabled child that has two enabled children gives 3.
	 */
	public static int countNodes(TreeNode node, Context context)
	{
		int res;

		if (node != null) {
			int i;
			TreeNode child;

			res = 0;
			for (i = 0; i < node.getChildCount(); i++) {
				child = node.getChild(i);
				if (child != null && child.isEnabled()) {
					res++; // count this as one too
					res += countNodes(child, context);
				}
			}
		}
		else
			res = 0;

		return res;
	}

	public static TreeNode readTree(SharedPreferences prefs)
	{
		return readTree(prefs, "");
	}

	/**
	 * Keys are the path prefix plus a field name, and child i appends i to the prefix, so the root
	 * uses "title" and the second child of the first child uses "01title".
	 */
	private static TreeNode readTree(SharedPreferences prefs, String path)
	{
		String title;
		String url;
		int numChilds;
		TreeNode node;
		int i;

		title = prefs.getString(path + "title", "");
		url = prefs.getString(path + "url", null);
		// An empty stored url is turned into null, matching a missing key, so nodes without a link
		// always read back with a null url.
		if (url != null && url.length() == 0)
			url = null;
		numChilds = prefs.getInt(path + "numChilds", 0);
		node = new TreeNode(title, url, numChilds);
		for (i = 0; i < numChilds; i++)
			node.addChild(readTree(prefs, path + i), -1);
		return node;
	}


	/**
	 * Set by refresh and run by each BookmarkLink after it updates a bookmark; a later refresh
	 * call replaces it.
	 */
	private static Runnable listener;

	public static void refresh(Context context, Runnable listener) {
		BookmarkStore.listener = listener;
		applyToTree(getBookmarks(context), BOOKMARK_REFRESH, context);
	}
	
	public static void loadBookmarks(Context context)
	{
		applyToTree(getBookmarks(context), BOOKMARK_LOAD, context);
	}

	public static void saveBookmarks(Context context)
	{
		if (rootBookmarks != null) {
			SharedPreferences prefs;

			prefs = MSDictApp.getBookmarksPreferences(context);
			writeTree(prefs, rootBookmarks);
		}
	}
	
	public static boolean hasOpenBookmarks(Context context) {
		return containsOpen(getBookmarks(context), context);
	}

	/**
	 * Stops at the first child that is enabled or has an enabled descendant; a null node or one
	 * with no children gives false.
	 */
	public static boolean containsOpen(TreeNode node, Context context)
	{
		boolean res;
		int i;
		TreeNode child;

		if (node != null) {
			res = false;

			for (i = 0; !res && i < node.getChildCount(); i++) {
				child = node.getChild(i);
				if (child != null) {
					if (child.isEnabled() || containsOpen(child, context))
						res = true;
				}
			}
		}
		else
			res = false;

		return res;
	}


	private static final int BOOKMARK_LOAD = 0;
	private static final int BOOKMARK_REFRESH = 1;
	
	/**
	 * Children-first walk: a child's subtree gets the action before the child itself, and the node
	 * passed in is never given the action.
	 */
	private static void applyToTree(TreeNode node, int action, Context context) 
	{
		int i;
		TreeNode child;
		
		if (node != null) {

			for (i = 0; i < node.getChildCount(); i++) {
				child = node.getChild(i);
				if (child != null) {
					applyToTree(child, action, context);
					applyAction(child, action, context);
				}
			}
		}
	}

	private static void applyAction(TreeNode node, int action, Context context)
	{
		switch (action) {
			case BOOKMARK_LOAD:
				// Loading marks every node below the root as flagged, which makes refresh skip
				// them until updateBookmark clears the flag.
				if (!node.isFlagged()) {
					node.setFlagged(true);
				}
				break;
	
			case BOOKMARK_REFRESH:
				// Only enabled, unflagged nodes whose title contains " (" are looked up; the text
				// before the last " (" is the query, so "apple (noun)" searches for "apple".
				if (node.isEnabled() && !node.isFlagged()) {
					String path = DictionaryManager.stripQuery(node.getUrl());
					int pos = node.getTitle().lastIndexOf(" (");
					if (pos != -1 && path != null) {
						String title = node.getTitle().substring(0, pos);
						BookmarkLink link = new BookmarkLink(context, node, path, title);
						DictionaryManager.getInstance(context).enqueue(link);
					}
				}
				break;
		}
	}



	private static class BookmarkLink extends ArticleCallback {

		private Context context;
		private TreeNode node;

		public BookmarkLink(Context context, TreeNode node, String path, String title) {
			super(buildKey(path, title));
			this.context = context;
			this.node = node;
		}

		@Override
		protected Context getContext() {
			return context;
		}

		@Override
		public void onPageSelected(int index) {

			updateBookmark(node, context, index);
		}

		/**
		 * The key is the url with its query stripped, then "?", then a CacheRequest of type 2
		 * carrying the title as its query.
		 */
		private static String buildKey(String path, String title) {

			CacheRequest request = new CacheRequest();
			request.setType((byte) 2);
			request.setQuery(title);
			return path + "?" + request.toString();
		}

 		/**
 		 * Replaces everything after the last "&idx=" with the new index, so "...&idx=5" with index
 		 * 7 becomes "...&idx=7"; a url without that marker is left alone and nothing is saved.
 		 */
 		private static void updateBookmark(TreeNode node, Context context, int index) {

			String url = node.getUrl();
			if (url != null) {
				int pos = url.lastIndexOf("&idx=");
				if (pos != -1) {
					node.setUrl(url.substring(0, pos) + "&idx=" + index);
					node.setIndex(index);
					// Clearing the flag lets a later refresh look this bookmark up again; the
					// whole tree is then saved before the listener runs.
					node.setFlagged(false);
					BookmarkStore.saveBookmarks(context);

					if (listener != null) {
						listener.run();
					}
				}
			}
		}
	}



	/**
	 * Clearing the editor first drops the keys of nodes that were removed from the tree; commit
	 * writes synchronously and reports whether the write succeeded.
	 */
	public static boolean writeTree(SharedPreferences prefs, TreeNode root)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.clear();
		writeNode(editor, root, "");
		return editor.commit();
	}

	private static void writeNode(SharedPreferences.Editor editor, TreeNode node, String path)
	{
		int i;

		editor.putString(path + "title", node.getTitle());
		editor.putString(path + "url", node.getUrl());
		editor.putInt(path + "numChilds", node.getChildCount());
		for (i = 0; i < node.getChildCount(); i++)
			writeNode(editor, node.getChild(i), path + i);
	}


}
