/*
 * Builds and walks a document tree of integer-typed nodes. Each node links to its parent, both
 * neighbouring siblings and its first and last child, so appending or unlinking a node is a
 * constant number of pointer updates. Type 1 nodes hold character text; other types hold a Style
 * and up to seven attribute strings, and tagName maps types to element names. Style resolution
 * starts at a node through applyStyleFrom, which merges that node's own style and then has
 * applyStyle walk the ancestors to fill in what is still unset. detach unlinks a node and takes
 * its whole subtree apart.
 */
package com.fenlerel.text;

import com.fenlerel.util.Assertions;

public class HtmlNode {

    protected HtmlNode parent;
    protected HtmlNode prevSibling;
    protected HtmlNode nextSibling;
    protected HtmlNode firstChild;
    protected HtmlNode lastChild;
    protected int type;
    protected char[] text;
    protected Style style;
    /**
     * Slots indexed by attribute number: null until the first non-null setAttribute, then seven
     * entries.
     */
    String[]      attributes;

    protected HtmlNode(int type) {
        this.type = type;
    }

    /**
     * Fills unset fields of s from this node and its ancestors, nearest first, for the bits in
     * styleMask, and stops early once s has every masked flag. A size of 6 or 7 becomes a step of
     * -1 or +1 and its flag is cleared so that an ancestor can supply the base size. An inherited
     * 6 or 7 is folded in the same way on a later pass. Example: s.size 7 over an inherited base
     * of 3 gives 4, and over a base of 5 gives 6, which is clamped to 5.
     */
    protected void applyStyle(Style s, int styleMask) {
        HtmlNode node = this;
        int delta = 0;
        boolean found;

        // Nothing happens when the mask shares no bit with 0x39ad5.
        if ((styleMask & 0x39ad5) != 0) {
            do {
                // a size of 6 or 7 is given relative to the parent's size
                found = (s.flags & styleMask & Style.SIZE) != 0;
                if (found) {
                    if (s.size == 6) {
                        delta --;
                        s.flags &= (~ Style.SIZE);
                    } else if (s.size == 7) {
                        delta ++;
                        s.flags &= (~ Style.SIZE);
                    }
                }

                // Tested after the size step, so a cleared relative size flag keeps the walk
                // going.
                if ((s.flags & styleMask) == styleMask)
                    break;

                if (node.getStyle() != null) {
                    s.inheritFrom(node.getStyle(), styleMask);
                }

                node = node.getParent();

            } while (node != null);

            if (delta != 0) {
                if (s.size + delta < 0)
                    s.size = 0;
                else if (s.size + delta > 5)
                    s.size = 5;
                else
                    s.size = s.size + delta;
                // The check requires that some ancestor supplied an absolute size, because the
                // relative size's flag was cleared above.
                found = (s.flags & Style.SIZE) != 0;
                Assertions.check (found);
            }
        }
    }

    public static HtmlNode create (int type) {
        return new HtmlNode (type);
    }

    /**
     * Creates a childless node of the given type and appends it as the last child of this node.
     */
    public HtmlNode addChildOfType (int type) {
        HtmlNode child = create (type);
        return appendChild (child);
    }

    /**
     * Precondition: child is not linked into any tree, since only its prevSibling and parent are
     * rewritten here.
     */
    public HtmlNode appendChild (HtmlNode child) {
        child.prevSibling = lastChild;
        child.parent = this;
        if (firstChild == null) {
            lastChild = firstChild = child;
        } else {
            lastChild.nextSibling = child;
            lastChild = child;
        }
        return child;
    }

    public int getType () {
        return type;
    }

    /**
     * Clears text and style, unlinks this node from its siblings, and repairs the parent's first
     * or last child pointer when the node sat at an end. It then takes the subtree apart.
     */
    public void detach () {
        text = null;
        style = null;
        if (getPrevSibling() != null)
            getPrevSibling().nextSibling = getNextSibling();
        else if (getParent() != null)
            getParent().firstChild = getNextSibling();

        if (getNextSibling() != null)
            getNextSibling().prevSibling = getPrevSibling();
        else if (getParent() != null)
            getParent().lastChild = getPrevSibling();

        // detach the subtree from its deepest first child upwards
        HtmlNode nd = this;
        for (;;) {
            if (nd.getFirstChild() == null) {
                // Reached once every descendant is gone; this node's own links are cleared last.
                if (nd == this) {
                    firstChild = null;
                    lastChild = null;
                    prevSibling = null;
                    nextSibling = null;
                    parent = null;
                    break;
                } else {
                    nd = nd.getParent();
                    continue;
                }
            } else {
                // Descends along first children to the parent of a leaf. Detaching that leaf makes
                // its next sibling the parent's first child, so the loop keeps removing leaves and
                // climbs back up whenever nd has no children left.
                while (
                        nd.getFirstChild().getFirstChild() != null) {
                    nd = nd.getFirstChild();
                }
                // The node detached here is always a leaf, so recursion never goes deeper than one
                // level.
                nd.getFirstChild().detach();
            }
        }
    }

    // type 1 is a text node
    public void setStyle(Style s) {
        Assertions.check (type != 1);
        style = s;
    }

    public Style getStyle() {
        // Text nodes never hold a style, so for them the result is null.
        Assertions.check (type != 1 || style == null);
        return style;
    }

    /**
     * Merges into s the style of this node, or of the parent when this is a text node. It then
     * lets the ancestors above that node fill the rest through applyStyle, with the mask limited
     * to the 0x39ad5 bits. A text node without a parent leaves s unchanged.
     */
    public void applyStyleFrom(Style s, int styleMask) {
        HtmlNode node = this;
        boolean check = false;

        if (getType() == 1) {
            check = style != null;
            Assertions.check (!check);
            node = getParent();
            if (node == null) {
                return;
            }
        }
        if (node.getStyle() != null) {
            s.mergeFrom(node.getStyle());
        }
        if (node.getParent() != null) {
            node.getParent().applyStyle(s, styleMask &
                                      0x39ad5);
        }
    }

    public HtmlNode getParent() {
        return parent;
    }

    public HtmlNode getPrevSibling() {
        return prevSibling;
    }

    public HtmlNode getNextSibling() {
        return nextSibling;
    }

    public HtmlNode getFirstChild() {
        return firstChild;
    }

    public HtmlNode getLastChild() {
        return lastChild;
    }

    /**
     * Preorder successor: the first child if there is one, otherwise the next sibling of this node
     * or of the nearest ancestor that has one. Returns null after the last node of the tree.
     */
    public HtmlNode getNextInTree() {
        if (getFirstChild() == null) {
            HtmlNode nd = this;
            while (nd != null) {
                if (nd.getNextSibling() != null)
                    return nd.getNextSibling();
                nd = nd.getParent();
            }
            return nd;
        } else {
            return getFirstChild();
        }
    }

    /**
     * Preorder predecessor: the deepest last descendant of the previous sibling, or the parent
     * when this is a first child. Returns null at the root.
     */
    public HtmlNode getPreviousInTree() {
        HtmlNode node;
        
        if (getPrevSibling() != null) {
            node = getPrevSibling();
            while (node.getLastChild() != null) {
                node = node.getLastChild();
            }
            return node;
        } else
            return getParent();
    }

    /**
     * Copies the first length chars; a length larger than the string makes String.getChars throw
     * StringIndexOutOfBoundsException.
     */
    public void setTextRange(String text, int length) {
        Assertions.check (type == 1);
        this.text = new char [length];
        text.getChars (0, length, this.text, 0);
    }

    public void setText(String text) {
        Assertions.check (type == 1);
        setTextRange(text, text.length());
    }

    /**
     * Grows the array to exactly the new size on each call, copying the old chars. The first
     * append goes through setTextRange and so requires a text node.
     */
    public void appendTextRange(String s, int length) {
        if (text == null)
            setTextRange(s, length);
        else {
            int i = text.length;
            char[] t = new char [i + length];
            System.arraycopy(text, 0, t, 0, i);
            s.getChars(0, length, t, i);
            text = t;
        }
    }

    public void appendText(String text) {
        appendTextRange(text, text.length());
    }

    /**
     * A text node counts its chars, or 0 without text; types 10, 11 and 13 count as 1 and every
     * other type as 0.
     */
    public int getNewlineCount() {
        if (getType() == 1)
            return text != null ? text.length : 0;
        else if (getType() == 10 ||
                 getType() == 11)
            return 1;
        else if (getType() == 13)
            return 1;
        return 0;
    }

    /**
     * Clamps len to the chars left after start. With 5 chars, start 3 and len 10 gives 2 chars,
     * and a start at or past the end gives an empty string.
     */
    public String substringOfText(int start, int len) {
        Assertions.check (type == 1);
        int i = text.length;
        String ret;
        
        if (start > i)
            ret = "";
        else {
            if (len > i - start)
                len = i - start;
            ret = new String(text, start, len);
        }
        return ret;
    }

    /**
     * Retrieve string of text as char [].
     */
    public char[] getChars() {
        return text;
    }

    /**
     * Types 1, 3, 7 and 26 are inline; every other type, unknown ones included, counts as a block.
     */
    public boolean isBlockElement () {
        switch (getType ()) {
        case 1:
        case 3:
        case 7:
        case 26:
            return false;

        default:
            return true;
        }
    }

    /**
     * True when this node or any ancestor is of type 7 and has attribute 1 set.
     */
    public boolean hasHref () {
        HtmlNode nd = this;
        
        while (nd != null) {
            if (nd.getType () == 7 &&
                nd.getAttribute (1) != null)
                return true;
            nd = nd.getParent ();
        }
        return false;
    }

    /**
     * Clearing an attribute on a node without slots allocates nothing; the index must fall within
     * the seven slots.
     */
    public void setAttribute (int attribute, String value) {
        if (value != null || attributes != null) {
            if (attributes == null)
                attributes = new String [7];
            if (value != null)
                attributes[attribute] = value;
            else
                attributes[attribute] = null;
        }
    }

    /**
     * Null when no attribute was ever set on this node.
     */
    public String getAttribute (int attribute) {
        return attributes != null ? attributes[attribute] : null;
    }

    /**
     * Returns the value from the nearest node, starting with this one, that has it. Text nodes are
     * skipped, and null means no node up to the root has it.
     */
    public String findAttribute (int attribute) {
        HtmlNode node = this;
        String   value;
        
        do {
            if (node.getType () != 1) {
                value = node.getAttribute (attribute);
                if (value != null)
                    return value;
            }
            node = node.getParent ();
        } while (node != null);
        return null;
    }

    /**
     * Types 1 and 11, and every type from 26 up, have no name and yield null.
     */
    public static String tagName (int type) {
        final String names[] = {
            "body", null, "p", "span", "table", "tr", "td", "a",
            "ul", "li", "br", null, "div", "img", "h1", "h2",
            "h3", "h4", "h5", "h6", "strong", "em", "b", "italic",
            "sup", "sub"
        };
        return type < names.length ? names[type] : null;
    }

    public String getTagName () {
        return tagName (getType ());
    }

    /**
     * Serialises the subtree as nested tags: children first, then the node's own text. Text nodes
     * have no tag name, so they contribute only their chars.
     */
    @Override
    public String toString () {
        StringBuffer buffer = new StringBuffer ();
        String name = getTagName ();
        if (name != null) {
            buffer.append ('<');
            buffer.append (getTagName ());
            buffer.append ('>');
        }
        for (HtmlNode node = getFirstChild (); node != null;
             node = node.getNextSibling ())
            buffer.append (node.toString ());
        if (text != null && text.length > 0)
            buffer.append (text);
        if (name != null) {
            buffer.append ('<');
            buffer.append ('/');
            buffer.append (getTagName ());
            buffer.append ('>');
        }
        return buffer.toString ();
    }
}
