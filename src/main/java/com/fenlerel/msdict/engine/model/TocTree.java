/*
 * Builds one level of a table of contents from a parsed node tree, keeping three parallel lists
 * with one slot per item: its title, its article id and its nested level or null. Nested levels
 * are built recursively, so the whole tree is read at construction.
 */
package com.fenlerel.msdict.engine.model;

import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.text.HtmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a dictionary's table of contents, read from the contents document: the first list
 * (ul) in it, whose items (li) each hold a link (a, href "?article&open&id=X") with the entry's
 * title and, for a node, a nested list with the level below.
 */
public class TocTree {
    private final List<String> titles = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();
    private final List<TocTree> children = new ArrayList<>();

    public TocTree(HtmlNode document) {
        HtmlNode list = document;
        // The search starts at the given node itself, so a nested TocTree built from a type-8 part
        // uses that part directly; with no type-8 node the tree stays empty.
        while (list != null && list.getType() != 8) {
            list = list.getNextInTree();
        }
        if (list == null) {
            return;
        }
        for (HtmlNode item = list.getFirstChild(); item != null; item = item.getNextSibling()) {
            if (item.getType() != 9) {
                continue;
            }
            String title = "";
            String id = null;
            TocTree child = null;
            // When an item has several type-7 or type-8 parts, the last one of each kind wins.
            for (HtmlNode part = item.getFirstChild(); part != null; part = part.getNextSibling()) {
                if (part.getType() == 7) {
                    title = textOf(part);
                    String href = part.getAttribute(1);
                    // A leading "?" is dropped before parsing; without an href, or when parsing
                    // yields null, the id stays null.
                    PathResolver request = href == null ? null : PathResolver.parse(href.startsWith("?") ? href.substring(1) : href);
                    id = request != null ? request.getValue() : null;
                } else if (part.getType() == 8) {
                    child = new TocTree(part);
                }
            }
            titles.add(title);
            ids.add(id);
            children.add(child);
        }
    }

    private static String textOf(HtmlNode node) {
        StringBuilder sb = new StringBuilder();
        for (HtmlNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only type-1 nodes with characters add text; any other node, a type-1 node without
            // characters included, is searched recursively.
            if (child.getType() == 1 && child.getChars() != null) {
                sb.append(child.getChars());
            } else {
                sb.append(textOf(child));
            }
        }
        return sb.toString();
    }

    public int size() {
        return titles.size();
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    public String getId(int position) {
        return ids.get(position);
    }

    public boolean hasChildren(int position) {
        // getChild can return null, and this also treats an empty nested level as having no
        // children.
        return children.get(position) != null && children.get(position).size() > 0;
    }

    public TocTree getChild(int position) {
        return children.get(position);
    }
}
