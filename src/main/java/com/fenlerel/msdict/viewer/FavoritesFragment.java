/*
 * Shows one folder of the bookmark tree. The folder is found again on each creation by following a
 * path of child positions, stored in the arguments, down from the root. Rows are the folder's
 * children, and in the root an extra recent-words row comes first when that list is enabled.
 * node() maps a row to its node, giving null for the recent row. The fragment registers itself as
 * the listener of the dialogs it opens, and onChanged rebuilds the list.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.engine.data.TreeNode;
import com.fenlerel.msdict.viewer.common.TreeTextList;
import com.fenlerel.msdict.viewer.dialogs.FavoritesRelinkDialog;

/**
 * The favourites screen: one folder of the favourites tree with its folders and bookmarks. A folder
 * opens its own screen, a bookmark its article, a long press edits either; "New folder" adds one
 * here. The top folder starts with the recent words when there are any, and offers to re-link
 * favourites that lost their article.
 */
public class FavoritesFragment extends BaseFragment implements BookmarkDialogFragment.BookmarkListener {
    /**
     * Holds an int[] of child positions from the root; editDialog reuses the same key for the
     * edited node's path.
     */
    private static final String KEY_PATH = "bookmark-path";

    private TreeNode folder;
    private boolean recentRow;
    private ListView listView;
    private TextView emptyView;

    /**
     * Storing a path instead of the node lets the folder be found again after the fragment is
     * recreated.
     */
    static FavoritesFragment newInstance(TreeNode folder) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putIntArray(KEY_PATH, BookmarkDialogFragment.pathOf(folder));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folder = BookmarkStore.getBookmarks(getActivity());
        // Path {2, 0} gives the root's third child, then that folder's first child; an empty path
        // leaves the root.
        for (int position : getArguments().getIntArray(KEY_PATH)) {
            folder = folder.getChild(position);
        }
        // The relink offer appears only on a first creation of the root folder, when at least one
        // bookmark is stale. getRelinkCount also re-flags every bookmark as a side effect.
        if (savedInstanceState == null && folder.getParent() == null && FavoritesHelper.getRelinkCount(getActivity()) > 0) {
            new FavoritesRelinkDialog().show(getFragmentManager(), "relink");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorites, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                open(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                return edit(position);
            }
        });
        view.findViewById(R.id.new_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(BookmarkDialogFragment.newInstance(folder, null));
            }
        });
        // Runs after listView and emptyView are found, since onChanged uses both.
        onChanged();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the toolbar is restored on returning from a child folder or an
        // article.
        setupToolbar();
    }

    @Override
    protected void setupToolbar() {
        MainActivity activity = (MainActivity) getActivity();
        activity.resetToolbar();
        activity.setBackArrowEnabled(true);
        activity.setTitle(folder.getTitle());
    }

    /**
     * Lists the folder again after a change.
     */
    @Override
    public void onChanged() {
        // The recent row is only offered in the root folder.
        recentRow = folder.getParent() == null && new TreeTextList(folder, RecentWords.getInstance(getActivity())).isEnabled();
        listView.setAdapter(new RefreshableFragment.IconMenuAdapter() {
            @Override
            public int getCount() {
                return folder.getChildCount() + (recentRow ? 1 : 0);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TreeNode node = node(position);
                ((TextView) row.findViewById(R.id.text)).setText(node == null ? getString(R.string.drawer_recent) : node.getTitle());
                // The menu icon shows for the recent row and for folders, which have no URL, and
                // is hidden for bookmarks.
                row.findViewById(R.id.menu_icon).setVisibility(node == null || node.getUrl() == null ? View.VISIBLE : View.GONE);
                return row;
            }
        });
        // In the root with a recent row the count is at least one, so the empty text never shows
        // there.
        emptyView.setVisibility(listView.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The node of a row; null for the recent words.
     */
    private TreeNode node(int position) {
        // With the recent row, position 0 gives null and position 3 gives child 2; without it,
        // positions map straight to children.
        return recentRow ? (position == 0 ? null : folder.getChild(position - 1)) : folder.getChild(position);
    }

    private void open(int position) {
        TreeNode node = node(position);
        MainActivity activity = (MainActivity) getActivity();
        if (node == null) {
            activity.openRecentWords(this);
        } else if (node.getUrl() == null) {
            activity.showFavorites(node);
        } else {
            activity.openArticle(this, node.getUrl());
        }
    }

    /**
     * Returns false for the recent row, so that long press is not consumed and no dialog opens.
     */
    private boolean edit(int position) {
        TreeNode node = node(position);
        if (node != null) {
            showDialog(editDialog(node));
        }
        return node != null;
    }

    /**
     * The dialog that renames, moves or removes a bookmark or folder.
     */
    static BookmarkDialogFragment editDialog(TreeNode node) {
        // The path points at the node itself rather than its folder, and the create-bookmark flag
        // is false.
        BookmarkDialogFragment dialog = new BookmarkDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray(KEY_PATH, BookmarkDialogFragment.pathOf(node));
        args.putBoolean("create-bookmark", false);
        dialog.setArguments(args);
        return dialog;
    }

    private void showDialog(BookmarkDialogFragment dialog) {
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "bookmark");
    }
}
