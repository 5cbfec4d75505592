package com.fenlerel.msdict.engine.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the favourites tree: a folder (no url) that holds folders and bookmarks, or a bookmark
 * with the address of its article, "dictionaryKey?request". The root is the favourites folder. A
 * flagged node is known to need no re-linking.
 */
public class TreeNode {
    private String title;
    private String url;
    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;
    private boolean flagged;
    private TreeNode parent;
    private final List<TreeNode> children;

    public TreeNode(String title, String url, int numChilds) {
        this.title = title;
        this.url = url;
        children = new ArrayList<>(numChilds);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The position of the bookmark's word in its dictionary's word list.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Every node can be opened: nothing hides a folder or a bookmark.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * A bookmark is one entry; a folder holds none itself.
     */
    public int getEntryCount() {
        // A node is a folder or a bookmark only according to whether url is null.
        return url != null ? 1 : 0;
    }

    public TreeNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public TreeNode getChild(int position) {
        return children.get(position);
    }

    /**
     * Adds the node at the position, or at the end for -1.
     */
    public void addChild(TreeNode child, int position) {
        // The child is not detached from any previous parent; moveTo calls remove first for that.
        child.parent = this;
        // Any negative position appends; position 0 puts the child first.
        children.add(position < 0 ? children.size() : position, child);
    }

    public TreeNode addBookmark(String name, String url) {
        TreeNode bookmark = new TreeNode(name, url, 0);
        addChild(bookmark, -1);
        return bookmark;
    }

    public TreeNode addFolder(String name) {
        TreeNode folder = new TreeNode(name, null, 0);
        addChild(folder, -1);
        return folder;
    }

    public void remove() {
        if (parent != null) {
            // List.remove uses equals, which TreeNode does not override, so only this very node is
            // removed.
            parent.children.remove(this);
            // On the root or on a detached node, remove does nothing.
            parent = null;
        }
    }

    public void moveTo(TreeNode folder) {
        remove();
        folder.addChild(this, -1);
    }
}
