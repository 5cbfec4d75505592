/*
 * Walks an HtmlNode tree recursively, carrying the font, fill and link inherited from enclosing
 * elements, and packs words into LayoutLine objects whose runs share one font, fill and link.
 * Block elements and breaks end the current line; lines stack downwards from 0, and height is the
 * bottom of the last one. setWidth and setDocument each redo the whole layout, which runs only
 * when there is a document and a positive width. The painter serves both measuring and drawing, so
 * its paint changes during both; draw and findLink only read the finished lines.
 */
package com.fenlerel.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays an article document out in lines of the page's width and draws them through TextRenderer.
 * A font is a number: bit 0 bold, bit 1 italic, bits 8 and up the size level (0..5, 2 normal).
 * Runs are filled with FILL_TEXT, FILL_LINK or a colour of the document's style.
 */
public class PageLayout {
    public static final long BOLD = 1;
    public static final long ITALIC = 2;
    public static final int NORMAL_SIZE = 2;
    /**
     * Negative markers, so they never clash with a document colour, which walk stores as a
     * non-negative 32-bit value.
     */
    public static final long FILL_TEXT = -1;
    public static final long FILL_LINK = -2;

    private final Painter painter;
    private final PageRect viewport;
    private final TextRenderer renderer;
    private final Style cursor = Style.create();
    private final List<LayoutLine> lines = new ArrayList<>();
    private HtmlNode document;
    private int width;
    private int height;

    private LayoutLine line;
    private int indent;
    private int gap;

    public PageLayout(Painter painter, PageRect viewport, ResourceLoader loader) {
        this.painter = painter;
        this.viewport = viewport;
        this.renderer = new TextRenderer(painter, this, loader);
    }

    public static long font(int size, boolean bold, boolean italic) {
        // Example: size 2, bold, not italic gives 2 << 8 | 1 = 513, and sizeOf(513) is 2.
        return ((long) size << 8) | (bold ? BOLD : 0) | (italic ? ITALIC : 0);
    }

    public static int sizeOf(long font) {
        return (int) (font >> 8);
    }

    /**
     * Loads the images that the document names.
     */
    public void setLoader(ResourceLoader loader) {
        renderer.setFontLoader(loader);
    }

    public void setWidth(int width) {
        this.width = width;
        layout();
    }

    public int getWidth() {
        return width;
    }

    public void setDocument(HtmlNode document) {
        this.document = document;
        layout();
    }

    public HtmlNode getDocument() {
        return document;
    }

    public int getHeight() {
        return height;
    }

    public LayoutLine getLine(int index) {
        return lines.get(index);
    }

    /**
     * The last line that fits whole in the viewport, or -1.
     */
    public int getLastVisibleLine() {
        int last = -1;
        for (int i = 0; i < lines.size(); i++) {
            LayoutLine l = lines.get(i);
            // Line tops count from 0, so a line is whole in view when its bottom is within the
            // viewport height.
            if (l.top + l.height <= viewport.getHeight()) {
                last = i;
            }
        }
        return last;
    }

    public Style getCursor() {
        return cursor;
    }

    public int getLeft() {
        return viewport.getX();
    }

    public int getTop() {
        return viewport.getY();
    }

    public int getScrollX() {
        return 0;
    }

    public int getScrollY() {
        return 0;
    }

    public int getOffsetX() {
        return 0;
    }

    /*
     * Layout
     */

    private void layout() {
        lines.clear();
        height = 0;
        // line, indent and gap carry state between the recursive calls, so they are reset before
        // each walk.
        line = null;
        indent = 0;
        gap = 0;
        if (document != null && width > 0) {
            walk(document, font(NORMAL_SIZE, false, false), FILL_TEXT, null);
            // Ends the last line, which no block boundary may have closed.
            breakLine(false);
        }
    }

    private static boolean isBlock(int type) {
        switch (type) {
            case 0: case 2: case 4: case 5: case 8: case 9: case 12:
            case 14: case 15: case 16: case 17: case 18: case 19:
                return true;
            default:
                return false;
        }
    }

    private void walk(HtmlNode node, long font, long fill, String href) {
        int type = node.getType();
        if (type == 1) {
            if (node.getChars() != null) {
                addText(new String(node.getChars()), font, fill, href);
            }
            return;
        }
        int size = sizeOf(font);
        boolean bold = (font & BOLD) != 0, italic = (font & ITALIC) != 0;
        if (type >= 14 && type <= 19) {
            // Headings get a size of at least 3 and bold: type 14 gives level 5, 15 gives 4, and
            // 16 to 19 give 3.
            size = Math.max(NORMAL_SIZE + 1, 19 - type);
            bold = true;
        } else if (type == 20 || type == 22) {
            bold = true;
        } else if (type == 21 || type == 23) {
            italic = true;
        } else if (type == 24 || type == 25) {
            size = Math.max(0, size - 1);
        } else if (type == 7 && node.getAttribute(1) != null) {
            // Attribute slot 1 holds the link target; the link and its fill pass down to all
            // descendants.
            href = node.getAttribute(1);
            fill = FILL_LINK;
        }
        Style style = type != 1 ? node.getStyle() : null;
        if (style != null && (style.flags & Style.COLOR) != 0) {
            // Masking to an unsigned 32-bit value keeps a colour such as opaque white, -1 as an
            // int, from being read as FILL_TEXT.
            fill = style.color & 0xFFFFFFFFL;
        }
        font = font(size, bold, italic);

        boolean block = isBlock(type);
        if (block || type == 10 || type == 11) {
            // Types 10 and 11 force a break, so repeated breaks leave empty lines; block
            // boundaries end only a line that has text.
            breakLine(type == 10 || type == 11);
        }
        int oldIndent = indent;
        if (type == 8) {
            // The indent, two 'm' widths of the element's font, applies to lines started inside
            // the element and is restored after its children.
            indent += 2 * charWidth(font, 'm');
        }
        if (type == 9) {
            addText("\u2022 ", font, fill, null);
        }
        for (HtmlNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            walk(child, font, fill, href);
        }
        if (block) {
            breakLine(false);
            if (type == 2 || (type >= 14 && type <= 19)) {
                painter.setPaint(font);
                // Paragraphs and headings leave half a line of their font as a gap above the next
                // line: ascent 12 and descent 4 give 8.
                gap = (painter.getAscent() + painter.getDescent()) / 2;
            }
        }
        indent = oldIndent;
    }

    private int charWidth(long font, char c) {
        painter.setPaint(font);
        return painter.charWidth(c);
    }

    /**
     * Adds text word by word, wrapping at the page width.
     */
    private void addText(String text, long font, long fill, String href) {
        painter.setPaint(font);
        int start = 0;
        // Each piece taken is leading spaces, one word, then its trailing spaces, so '  foo bar'
        // yields '  foo ' and 'bar'.
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) == ' ') {
                end++;
            }
            while (end < text.length() && text.charAt(end) != ' ') {
                end++;
            }
            while (end < text.length() && text.charAt(end) == ' ') {
                end++;
            }
            char[] word = text.substring(start, end).toCharArray();
            int w = renderer.measureText(word, 0, word.length);
            if (line == null) {
                newLine();
            }
            // The overflow test uses the width without trailing spaces, so a word may end exactly
            // at the page edge while its space hangs past it.
            int trimmed = renderer.measureText(word, 0, text.substring(start, end).replaceAll(" +$", "").length());
            // A word wider than the page still goes onto an empty line, since a break happens only
            // when the line already holds runs.
            if (line.x + trimmed > width && !line.runs.isEmpty()) {
                breakLine(false);
                newLine();
                if (word[0] == ' ') {
                    // Leading spaces are dropped at the start of a wrapped line.
                    String rest = new String(word).replaceAll("^ +", "");
                    word = rest.toCharArray();
                    w = renderer.measureText(word, 0, word.length);
                }
            }
            append(word, w, font, fill, href);
            start = end;
        }
    }

    private void newLine() {
        line = new LayoutLine();
        line.x = indent;
    }

    private void append(char[] word, int w, long font, long fill, String href) {
        LayoutLine.Run last = line.runs.isEmpty() ? null : line.runs.get(line.runs.size() - 1);
        // Runs with the same font, fill and link are merged, so a line holds as few runs as its
        // styles allow.
        if (last != null && last.font == font && last.color == fill && sameLink(last.href, href)) {
            char[] joined = new char[last.text.length + word.length];
            System.arraycopy(last.text, 0, joined, 0, last.text.length);
            System.arraycopy(word, 0, joined, last.text.length, word.length);
            last.text = joined;
            last.width += w;
        } else {
            LayoutLine.Run run = new LayoutLine.Run();
            run.text = word;
            run.x = line.x;
            run.width = w;
            run.font = font;
            run.color = fill;
            run.href = href;
            line.runs.add(run);
        }
        line.x += w;
        painter.setPaint(font);
        // The baseline is the tallest ascent on the line and the height the tallest ascent plus
        // descent, so mixed sizes share one baseline.
        line.baseline = Math.max(line.baseline, painter.getAscent());
        line.height = Math.max(line.height, painter.getAscent() + painter.getDescent());
    }

    private static boolean sameLink(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Ends the current line; a forced break ends an empty line too.
     */
    private void breakLine(boolean force) {
        if (line == null && force) {
            newLine();
            // An empty forced line takes the height of the normal font.
            painter.setPaint(font(NORMAL_SIZE, false, false));
            line.height = painter.getAscent() + painter.getDescent();
        }
        if (line != null && (force || !line.runs.isEmpty())) {
            // A pending gap pushes this line down and is used up here.
            line.top = height + gap;
            line.y = line.top + line.baseline;
            height = line.top + line.height;
            lines.add(line);
            gap = 0;
        }
        line = null;
    }

    /*
     * Drawing
     */

    /**
     * Draws the lines that lie whole inside the rectangle.
     */
    public void draw(PageRect rect) {
        renderer.begin();
        for (LayoutLine l : lines) {
            // Only lines lying entirely within the rectangle are drawn; a line cut by its edge is
            // skipped.
            if (l.top >= rect.getY() && l.top + l.height <= rect.getY() + rect.getHeight()) {
                for (LayoutLine.Run run : l.runs) {
                    painter.setPaint(run.font);
                    painter.setFill(run.color);
                    // The cursor style carries the run's fill to the renderer as its colour.
                    cursor.flags = Style.COLOR;
                    cursor.color = (int) run.color;
                    renderer.drawText(run.text, 0, run.text.length, run.x, l.y);
                }
            }
        }
        renderer.end();
    }

    /**
     * The link at a point of the page, or null.
     */
    public String findLink(int x, int y) {
        for (LayoutLine l : lines) {
            if (y >= l.top && y < l.top + l.height) {
                for (LayoutLine.Run run : l.runs) {
                    // The first run, on the line containing y, whose horizontal span holds x gives
                    // the link.
                    if (run.href != null && x >= run.x && x < run.x + run.width) {
                        return run.href;
                    }
                }
            }
        }
        return null;
    }
}
