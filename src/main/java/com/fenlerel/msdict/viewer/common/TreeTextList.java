package com.fenlerel.msdict.viewer.common;

import com.fenlerel.msdict.engine.data.TreeNode;
import com.fenlerel.msdict.viewer.RecentWords;

import java.util.ArrayList;

public class TreeTextList {

  // tree node strings
  private ArrayList<String> strings;

  // true if there are recent words
  private boolean enabled;

  /**
   * A null node or a tree without entries leaves strings null, which size() reports as 0.
   */
  public TreeTextList(TreeNode n, RecentWords recentWords) {
    if (n != null) {
      // First count the items
      int size = countStrings(n);
      // if any found
      if (size > 0) {
        strings = new ArrayList<String>(size);
        collectStrings(n);
      }
    }
    // enabled depends only on recentWords, not on whether the tree yielded any strings.
    enabled = (recentWords != null) && (recentWords.getCount() > 0);
  }

  private int countStrings(TreeNode n) {
    // Only nodes with entries contribute a string; their children are still searched either way.
    int size = (n.getEntryCount() > 0 ? 1 : 0);
    for (int i = 0; i < n.getChildCount(); i++) {
      TreeNode child = n.getChild(i);
      if (child != null) {
        size += countStrings(child);
      }
    }
    return size;
  }

  /**
   * Pre-order, the same order findNode counts in, so an index into strings matches findNode(index,
   * root).
   */
  private void collectStrings(TreeNode n) {
    if (n.getEntryCount() > 0) {
      strings.add(n.getTitle());
    }
    for (int i = 0; i < n.getChildCount(); i++) {
      TreeNode child = n.getChild(i);
      if (child != null) {
        collectStrings(child);
      }
    }
  }

  public int size() {
    return (strings != null ? strings.size() : 0);
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns the node at the given position among the nodes that have entries,
   * counted in pre-order starting with the given node.
   *
   * @param index Which node to return; a negative value yields null
   * @param n The node whose subtree is searched
   * @return The indexed node, or null if there is none
   */
  public TreeNode findNode(int index, TreeNode n) {
    TreeNode node = null;
    if (index >= 0) {
      if (n.getEntryCount() > 0) {
        // The post-decrement consumes this node's slot, so the children are searched for the
        // remaining index.
        if (index-- == 0) {
          node = n;
        }
      }
      if (node == null) {
        for (int i = 0; i < n.getChildCount(); i++) {
          node = n.getChild(i);
          if (node != null) {
            // Each child gets the index less the entries in the earlier siblings' subtrees, so it
            // matches the pre-order position.
            TreeNode found = findNode(index, node);
            if (found != null) {
              node = found;
              break;
            }
            index -= countStrings(node);
          }
          // Reset so a null result or a failed child does not leave a stale node to be returned
          // once the loop ends.
          node = null;
        }
      }
    }
    return node;
  }
}
