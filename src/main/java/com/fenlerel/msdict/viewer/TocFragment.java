/*
 * Shows a table of contents as a list: either the top levels of every installed dictionary merged
 * into one list, or a single sub-tree named by a URL argument. Trees are loaded into the static
 * entries list by a chain of IndexLoader requests, one dictionary at a time, each request enqueued
 * after the previous finishes. Because entries and indexLoaded are static, later instances reuse
 * trees already loaded. After each load step the list is refreshed, and after the last one the
 * previously open dictionary is reopened and, if the activity's refresh policy allows, the first
 * entry is opened. A selected row becomes a cache-request URL passed to the activity's UrlOpener.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.engine.model.TocTree;
import com.fenlerel.msdict.engine.model.url.ArticleId;
import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.text.TextFormatter;
import com.fenlerel.text.HtmlNode;

import java.util.ArrayList;

public class TocFragment extends RefreshableFragment {
	private ListView listView;
	/**
	 * Static, so once set no later instance starts loading again.
	 */
	static boolean indexLoaded = false;
	/**
	 * One TocEntry per dictionary in loading order, appended by IndexLoader.onEntry and read by
	 * both adapters.
	 */
	static ArrayList<TocEntry> entries;
	private IconMenuAdapter adapter;
	private int dictIndex;
	/**
	 * Saved with the instance state so restoreIndex reopens the dictionary only once, even across
	 * recreation.
	 */
	private boolean indexRestored;
	/**
	 * Holds a selectEntry request made before an adapter existed; the next refreshAdapter applies
	 * and clears it.
	 */
	private String pendingLocate = null;

	public static TocFragment newInstance(String url) {
		TocFragment toc = new TocFragment();

		Bundle args = new Bundle();
		toc.setArguments(args);
		// With a null url no "url" argument is stored, which later selects the merged
		// multi-dictionary adapter.
		if (url != null)
			args.putString("url", url);
		return toc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh start takes the current dictionary from the activity; a restored one uses the
		// saved values.
		if (savedInstanceState == null) {
			dictIndex = ((MainActivity) getActivity()).getDictionaryIndex();
			indexRestored = false;
		} else {
			if (savedInstanceState.containsKey("dictIndex"))
				dictIndex = savedInstanceState.getInt("dictIndex");

			if (savedInstanceState.containsKey("indexRestored"))
				indexRestored = savedInstanceState.getBoolean("indexRestored");
		}

		if (!indexLoaded) {
			entries = new ArrayList<TocEntry>();
			DictionaryManager dm = DictionaryManager.getInstance(getActivity());
			// With no dictionaries the index counts as loaded with an empty list; otherwise the
			// load chain starts at dictionary 0.
			if (dm.getDictionaries() == null
					|| dm.getDictionaries().length == 0)
				indexLoaded = true;
			else
				dm.enqueue(new IndexLoader(getActivity(), 0));
		}

		// if url is null, show the multidict adapter
		String url = null;
		if (getArguments() != null)
			url = getArguments().getString("url");

		if (url == null)
			adapter = new MultiDictAdapter();
		else
			adapter = new DictionaryAdapter(url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toc, container, false);

		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				onItemSelected(position);
			}
		});
		listView.setAdapter(adapter);
		View empty = view.findViewById(android.R.id.empty);
		empty.setVisibility(View.INVISIBLE);

		((MainActivity) getActivity()).onContentFragmentCreated();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		refreshAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshAdapter();
		setupToolbar();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("dictIndex", dictIndex);
		savedInstanceState.putBoolean("indexRestored", indexRestored);

		super.onSaveInstanceState(savedInstanceState);
	}

	void openIfReady() {
		// Does nothing before the view exists or when the activity, cast to RefreshPolicy,
		// declines a refresh.
		if (getView() == null
				|| !((RefreshPolicy) getActivity()).shouldRefresh(this))
			return;

		int count = adapter.getCount();
		if (count != 0) {
			int position = 0;
			// With several dictionaries, position 0 is a header, so the first real entry is at
			// position 1. A sub-tree's list has no headers.
			if (adapter instanceof MultiDictAdapter && ((MultiDictAdapter) adapter).isMultiDict())
				position++;
			onItemSelected(position);
		}
	}

	void onItemSelected(int position) {
		// The row is highlighted even when getItem gives a header's null, in which case nothing is
		// opened.
		adapter.setSelectedPosition(position);

		Object item = adapter.getItem(position);
		if (item instanceof String) {
			String url = (String) item;
			((MSDictApp.UrlOpener) getActivity())
					.openUrl(this, url);
		}
	}

	/**
	 * Lists the children of one node, found by matching the URL's query value against node ids;
	 * tree stays null until the matching dictionary's entry has loaded.
	 */
	private class DictionaryAdapter extends IconMenuAdapter {
		String dictPath;
		String searchText;
		TocTree tree;

		DictionaryAdapter(String url) {
			// dictPath names the dictionary to look up in entries, and searchText is the node id
			// to search for.
			ArticleId articleId = ArticleId.parse(url);
			dictPath = articleId.getDictionaryPath();
			searchText = PathResolver.parse(articleId.getQuery()).getValue();
		}

		@Override
		public int getCount() {
			return tree == null ? 0 : tree.size();
		}

		@Override
		public Object getItem(int position) {
			return buildUrl(dictPath, tree, position);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			TextView textView = (TextView) row.findViewById(R.id.text);
			String text = tree.getTitle(position);

			CharSequence styledTitle = TextFormatter.format(
					text, MSDictApp.getTextSettings(getActivity()));

			textView.setText(styledTitle);
			// Only rows with children get the arrow; night mode picks the light arrow, day mode
			// the black one.
			if (tree.hasChildren(position)) {

				ImageView menuIcon = (ImageView) row
						.findViewById(R.id.menu_icon);

				if (isNightMode()) {
					menuIcon
							.setImageResource(R.drawable.arrow_full_right);
				} else
					menuIcon
							.setImageResource(R.drawable.arrow_full_right_black);

				menuIcon.setVisibility(View.VISIBLE);
			}

			Bitmap iconImage = BitmapFactory.decodeResource(getResources(),
					android.R.color.transparent);

			icon.setImageBitmap(iconImage);

			return row;
		}

		@Override
		public boolean isEmpty() {
			return tree == null || tree.size() == 0;
		}

		public void reloadTree() {
			// The lookup runs only while the tree is still unknown, matching the dictionary name
			// without regard to case.
			if (tree == null) {
				for (int i = 0; i < entries.size(); i++) {
					TocEntry e = entries.get(i);
					if (e.name.equalsIgnoreCase(dictPath)) {
						tree = findNode(e.tree, searchText);
						break;
					}
				}
			}
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Depth-first search over nodes that have children, returning the sub-tree of the first whose
	 * id equals name, or null. For example, if item 2 of the root has id "a" and children,
	 * findNode(root, "a") returns root.getChild(2).
	 */
	static TocTree findNode(TocTree tree, String name) {
		for (int i = 0; i < tree.size(); i++) {
			if (tree.hasChildren(i)) {
				TocTree t = tree.getChild(i);
				if (name.equals(tree.getId(i)))
					return t;
				t = findNode(t, name);
				if (t != null)
					return t;
			}
		}

		return null;
	}

	String buildUrl(String dictPath, TocTree t, int position) {
		// Builds a request of type 1 for the node id; mode 0 marks a branch and mode 1 a leaf. The
		// result is the dictionary path, "?", then the request string.
		CacheRequest request = new CacheRequest();
		request.setType((byte) 1);
		request.setId(t.getId(position));
		if (t.hasChildren(position))
			request.setMode((byte) 0);
		else
			request.setMode((byte) 1);

		return dictPath + "?" + request.toString();
	}

	/**
	 * Flattens all loaded trees into one list; with more than one dictionary each dictionary's
	 * items are preceded by a header row.
	 */
	private class MultiDictAdapter extends IconMenuAdapter {
		boolean isMultiDict() {
			return entries.size() > 1;
		}

		@Override
		public int getCount() {
			// For two dictionaries with 3 and 4 top-level items the count is 1 + 3 + 1 + 4 = 9;
			// with a single dictionary no header is counted.
			int count = 0;
			for (int i = 0; i < entries.size(); i++) {
				if (isMultiDict())
					count++; // include header
				count += entries.get(i).tree.size();
			}
			return count;
		}

		@Override
		public Object getItem(int pos) {
			Object item = null;
			int index = pos;
			int i;
			for (i = 0; i < entries.size(); i++) {
				if (isMultiDict()) {
					if (index == 0)
						return null; // header
					index--;
				}
				int cnt = entries.get(i).tree.size();
				if (index < cnt) {
					item = buildUrl(entries.get(i).name, entries.get(i).tree,
							index);
					break;
				}
				index -= cnt;
			}
			return item;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a leaf row, 1 a row with children and 2 a header; an out-of-range position
			// yields -1.
			return 3;
		}

		@Override
		public int getItemViewType(int pos) {
			int index = pos;
			int viewType = -1;
			for (int i = 0; i < entries.size(); i++) {
				if (isMultiDict()) {
					if (index == 0) {
						viewType = 2;
						break;
					}
					index--;
				}
				int cnt = entries.get(i).tree.size();
				if (index < cnt) {
					if (entries.get(i).tree.hasChildren(index))
						viewType = 1;
					else
						viewType = 0;
					break;
				}
				index -= cnt;
			}
			return viewType;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) != 2; // headers are not selectable
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return entries == null || entries.size() == 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Uses the same position walk as getItem; a header shows the dictionary title in bold
			// on a translucent dark background.
			View row = super.getView(pos, convertView, parent);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			TextView textView = (TextView) row.findViewById(R.id.text);
			String text = null;

			int index = pos;
			boolean isHeader = false;
			for (int i = 0; i < entries.size(); i++) {
				if (isMultiDict()) {
					if (index == 0) {
						text = entries.get(i).title;
						textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
						row.setBackgroundColor(Color.argb(48, 0, 0, 0));
						break;
					}
					index--;
				}
				int cnt = entries.get(i).tree.size();
				if (index < cnt) {
					text = entries.get(i).tree.getTitle(index);
					if (entries.get(i).tree.hasChildren(index)) {

						ImageView menuIcon = (ImageView) row
								.findViewById(R.id.menu_icon);

						if (isNightMode()) {
							menuIcon
									.setImageResource(R.drawable.arrow_full_right);
						} else
							menuIcon
									.setImageResource(R.drawable.arrow_full_right_black);

						menuIcon.setVisibility(View.VISIBLE);
					}
					break;
				}
				index -= cnt;
			}

			CharSequence styledTitle = TextFormatter.format(
					text, MSDictApp.getTextSettings(getActivity()));

			textView.setText(styledTitle);

			Bitmap iconImage = null;

			if (isHeader) {
				icon.setImageBitmap(iconImage);

			} else {
				// Non-header rows get a transparent icon.
				icon.setImageResource(android.R.color.transparent);
			}

			return row;
		}

	}

	/**
	 * Requests the special locate index of dictionary number index; each result becomes a
	 * TocEntry, and loadNext continues the chain.
	 */
	private class IndexLoader extends ArticleCallback {
		int index;
		boolean failed = false;

		IndexLoader(Context context, int index) {
			super(DictionaryManager.getInstance(context).getDictionaries()[index]
					.getFileKey() + "?special&locate&idx=0");
			this.index = index;
		}

		@Override
		public void onEntry(String title, HtmlNode article, String locale) {
			DictionaryManager manager = DictionaryManager.getInstance(getActivity());
			// Path and title come from the manager's current dictionary, not from index.
			TocEntry e = new TocEntry(manager.getDictionaryPath(), manager.getDictionaryName(),
					article);
			entries.add(e);
		}

		@Override
		public void onError(Throwable e) {
			// A failure stops the chain in loadNext, so indexLoaded stays false.
			failed = true;
			super.onError(e);
		}

		@Override
		protected Context getCallbackContext() {
			return getActivity();
		}

		@Override
		public void loadNext() {
			// The list is refreshed after every step, so each dictionary appears as soon as it
			// loads.
			refreshAdapter();
			if (!failed) {
				index++;
				DictionaryManager dm = DictionaryManager.getInstance(getActivity());
				if (index >= dm.getDictionaries().length) {
					// Reaching the last dictionary marks the index loaded, reopens the saved
					// dictionary and may open the first entry.
					indexLoaded = true;
					restoreIndex();
					openIfReady();
				} else
					dm.enqueue(new IndexLoader(getCallbackContext(), index));
			}
		}
	}

	/**
	 * Reopens the dictionary chosen before loading, at most once per fragment state.
	 */
	private void restoreIndex() {
		if (!indexRestored) {
			indexRestored = true;
			DictionaryManager.getInstance(getActivity()).openDictionary(dictIndex);
		}
	}

	void refreshAdapter() {
		// Before the view exists this is a no-op; pendingLocate then waits for a later call.
		if (getView() == null || listView == null)
			return;

		// reload trees if any
		if (listView.getAdapter() instanceof DictionaryAdapter)
			((DictionaryAdapter) listView.getAdapter()).reloadTree();

		((IconMenuAdapter) listView.getAdapter()).notifyDataSetChanged();

		if (pendingLocate != null) {
			selectEntry(pendingLocate);
			pendingLocate = null;
		}
	}

	@Override
	protected void setupToolbar() {
		((MainActivity) getActivity()).resetToolbar();
		((MainActivity) getActivity()).setBackArrowEnabled(true);
		((MainActivity) getActivity()).setToolbarHeight(
				(int) DisplayUtils.dpToPx(72));
		((MainActivity) getActivity()).setTitle(R.string.drawer_contents);
		((MainActivity) getActivity()).setTitleEnabled(true);
		((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity) getActivity()).getTabsView().setVisibility(View.GONE);
		((MainActivity) getActivity()).getTitleView().setVisibility(View.VISIBLE);
	}

	/**
	 * Linear search comparing each row's URL with url; no match, or a null url, clears the
	 * selection with -1.
	 */
	public void selectEntry(String url) {
		if (adapter == null) {
			pendingLocate = url;
			return;
		}

		if (url != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				String u = (String) adapter.getItem(i);
				if (url.equals(u)) {
					adapter.setSelectedPosition(i);
					return;
				}
			}
			adapter.setSelectedPosition(-1);
		} else
			adapter.setSelectedPosition(-1);
	}

	@Override
	protected void refresh() {
		openIfReady();
	}

	/**
	 * name is the dictionary path used as URL prefix and for matching in DictionaryAdapter; tree
	 * is parsed from the loaded index article.
	 */
	private static class TocEntry {
		String name;
		String title;
		TocTree tree;

		TocEntry(String name, String title, HtmlNode article) {
			this.name = name;
			this.title = title;
			this.tree = new TocTree(article);
		}
	}
}
