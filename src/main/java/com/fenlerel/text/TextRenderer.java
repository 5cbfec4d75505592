/*
 * Draws text, rectangles, images and single pixels through a Painter, shifting coordinates by the
 * viewport's left and top minus its scroll offsets. When the painter reports it cannot handle
 * combining diacritical marks, drawText and measureText split the text at each mark. The runs
 * between marks go to the painter, measuring gives the marks no width, and drawAccent paints each
 * supported mark as a small fixed bitmap placed relative to the preceding char. begin and end
 * bracket a drawing pass, and the drawing flag keeps them from nesting.
 */
package com.fenlerel.text;

import com.fenlerel.util.Assertions;

public class TextRenderer {

    /**
     * Accent bitmaps: each short is one row whose bits, from 0x80 downwards, mark that row's
     * pixels; columns and rows give the drawn size.
     */
    public static final AccentPattern ACCENT_GRAVE = new AccentPattern (2, 2,
        new short[] {
            (short) 0x80,
            (short) 0x40
        });

    public static final AccentPattern ACCENT_ACUTE = new AccentPattern (2, 2,
        new short[] {
            (short) 0x40,
            (short) 0x80
        });

    public static final AccentPattern ACCENT_TILDE = new AccentPattern (6, 2,
        new short[] {
            (short) 0x64,
            (short) 0x98
        });

    public static final AccentPattern ACCENT_MACRON = new AccentPattern (6, 1,
        new short[] {
            (short) 0xFC
        });

    public static final AccentPattern ACCENT_BREVE = new AccentPattern (6, 3,
        new short[] {
            (short) 0x48,
            (short) 0x48,
            (short) 0x30
        });

    public static final AccentPattern ACCENT_DOT_ABOVE = new AccentPattern (1, 1,
        new short[] {
            (short) 0x80
        });

    public static final AccentPattern ACCENT_DIAERESIS = new AccentPattern (4, 1,
        new short[] {
            (short) 0x90
        });

    public static final AccentPattern ACCENT_RING_ABOVE = new AccentPattern (6, 3,
        new short[] {
            (short) 0x30,
            (short) 0x48,
            (short) 0x30
        });
    public static final AccentPattern ACCENT_CARON = new AccentPattern (5, 3,
        new short[] {
            (short) 0x88,
            (short) 0x50,
            (short) 0x20
        });

    public static final AccentPattern ACCENT_DOT_BELOW = new AccentPattern (1, 1,
        new short[] {
            (short) 0x80
        });

    public static final AccentPattern ACCENT_CEDILLA = new AccentPattern (6, 4,
        new short[] {
            (short) 0x20,
            (short) 0x70,
            (short) 0x08,
            (short) 0x70
        });

    public static final AccentPattern ACCENT_OGONEK = new AccentPattern (6, 4,
        new short[] {
            (short) 0x20,
            (short) 0x40,
            (short) 0x48,
            (short) 0x30
        });

    public static final AccentPattern ACCENT_STROKE = new AccentPattern (6, 1,
        new short[] {
            (short) 0xFC
        });

    Painter    painter;
    PageLayout    viewport;
    ResourceLoader fontLoader;
    /**
     * True between begin and end, so a second begin does not restart the painter.
     */
    boolean       drawing;
    float         scale = 1.0f;

    public TextRenderer (Painter painter, PageLayout viewport, ResourceLoader fontLoader) {
        this.painter = painter;
        this.viewport = viewport;
        drawing = false;
        this.fontLoader = fontLoader;
    }

    public void setFontLoader (ResourceLoader loader) {
        this.fontLoader = loader;
    }

    public void setPaint (long id) {
        painter.setPaint (id);
    }

    public void setStroke (long id) {
        painter.setStroke (id);
    }

    public void setFill (long id) {
        painter.setFill (id);
    }

    public long measureWidth (long font, long size) {
        return painter.measureWidth (font, size);
    }

    public long measureHeight (long font, long size) {
        return painter.measureHeight (font, size);
    }

    public int getLevel () {
        return painter.getLevel ();
    }

    public Style getCursor () {
        return viewport.getCursor ();
    }

    public int getSpaceWidth () {
        return painter.getAscent ();
    }

    public int getSpaceGap () {
        return painter.getDescent ();
    }

    /**
     * Shifts x and y into the viewport and passes the painter corner coordinates rather than a
     * size. Example: x 10, width 20, left 5 and scrollX 3 give 12 and 32.
     */
    public void fillRect (int x, int y, int width, int height) {
        int ox = viewport.getLeft () - viewport.getScrollX ();
        int oy = viewport.getTop () - viewport.getScrollY ();
        painter.fillRect (x + ox, y + oy, x + ox + width, y + oy + height);
    }

    public void drawRect (int x, int y, int width, int height) {
        int ox = viewport.getLeft () - viewport.getScrollX ();
        int oy = viewport.getTop () - viewport.getScrollY ();
        painter.drawRect (x + ox, y + oy, x + ox + width, y + oy + height);
    }

    /**
     * The clip goes to the painter unshifted and as width and height, unlike fillRect and
     * drawRect.
     */
    public void clipRect (int x, int y, int width, int height) {
        painter.clipRect (x, y, width, height);
    }

    /**
     * Without painter support for combining marks, the text is drawn as runs between marks, and
     * each mark is painted as a bitmap centred over the char before it. Example: "e", U+0301, "x"
     * draws "e", moves ox by its width w, puts the accent at the new ox minus (w + 1) / 2, skips
     * the mark and draws "x".
     */
    public void drawText (char[] text, int offset, int len, int x, int y) {
        if (text != null) {
            int ox = viewport.getLeft () - viewport.getScrollX ();
            int oy = viewport.getTop () - viewport.getScrollY ();
            if (!painter.handlesCombining ()) {
                // draw the runs between combining marks, then each mark by hand
                int start = indexOfCombining (text, offset);
                int end   = offset;
                // indexOfCombining scans to the end of the array, so a mark found past offset +
                // len ends the loop and the rest is drawn as one run.
                while (start < offset + len) {
                    painter.drawChars (text, end, start - end, x + ox, y + oy);
                    ox += painter.charsWidth (text, end, start - end);
                    int pre;
                    // A mark at the very start of a run has no base char; the fallback uses a
                    // third of the ascent as that char's width.
                    if (start != end)
                        pre = painter.charWidth (text[start - 1]);
                    else {
                        Assertions.check (false);
                        pre = painter.getAscent () / 3;
                    }
                    drawAccent (x + ox - (pre + 1) / 2, y + oy, text[start]);
                    end = start + 1;
                    start = indexOfCombining (text, end);
                }
                painter.drawChars (text, end, offset + len - end, x + ox, y + oy);
            } else
                painter.drawChars (text, offset, len, x + ox, y + oy);
        }
    }

    /**
     * Splits the text into runs the same way as drawText, with each combining mark adding no
     * width.
     */
    public int measureText (char[] text, int offset, int len) {
        if (!painter.handlesCombining ()) {
            int sum = 0;
            int start = indexOfCombining (text, offset);
            int end   = offset;
            while (start < offset + len) {
                sum += painter.charsWidth (text, end, start - end);
                end = start + 1;
                start = indexOfCombining (text, end);
            }
            return sum + painter.charsWidth (text, end, offset + len - end);
        } else
            return painter.charsWidth (text, offset, len);
    }

    public int charWidth (char c) {
        return painter.charWidth (c);
    }

    /**
     * Multiplies by a weight in tenths and rounds: 7 with weight 13 gives (91 + 5) / 10 = 9, and 5
     * with weight 3 gives 2. For negative products, Java's truncating division rounds towards zero
     * instead.
     */
    public static int scaleRound (int value, int weight) {
        return (value * weight + 5) / 10;
    }

    /**
     * Returns false without touching the painter when a pass is already in progress. Only a call
     * that returned true should be paired with end.
     */
    public boolean begin () {
        if (drawing) {
            return false;
        } else {
            painter.begin ();
            drawing = true;
            return true;
        }
    }

    /**
     * Must follow a successful begin, or the check fails.
     */
    public void end () {
        Assertions.check (drawing);
        painter.end ();
        drawing = false;
    }

    public boolean isReady () {
        return painter.isReady ();
    }

    public void drawImage
            (int x, int y, Image image, float alpha) {
        if (image != null) {
            int ox = viewport.getLeft () - viewport.getScrollX ();
            int oy = viewport.getTop () - viewport.getScrollY ();
            painter.drawImage (ox + x, oy + y, image, alpha);
        }
    }

    /**
     * Yields null when no loader is set; exceptions from the loader reach the caller.
     */
    public Image loadFont (String name)
        throws Exception {
        if (fontLoader != null)
            return fontLoader.load (name);
        else
            return null;
    }

    int getOffsetX () {
        return viewport.getOffsetX ();
    }

    /**
     * Sum of the viewport's offsetX and width.
     */
    int getRightEdge () {
        return viewport.getOffsetX () + viewport.getWidth ();
    }

    /**
     * True only when the viewport has a non-zero width.
     */
    boolean hasSpacing () {
        return viewport.getWidth () != 0;
    }

    // first combining diacritical mark (U+0300..U+036F) at or after first
    static int indexOfCombining (char[] text, int first) {
        // Returns text.length when no mark is found, whatever range the caller works on.
        int last = text.length;
        for (int n = first; n < last; n ++) {
            char c = text [n];
            if (c >= 0x0300 && c <= 0x036F)
                return n;
        }
        return last;
    }

    /**
     * Columns beyond eight are never drawn, since drawPattern tests only bits 0x80 down to 0x01 of
     * each row. bits must hold at least rows entries.
     */
    final static class AccentPattern {
        public final int   columns;
        public final int   rows;
        public final short bits[];

        AccentPattern (int columns, int rows, short bits[]) {
            this.columns = columns;
            this.rows = rows;
            this.bits = bits;
        }
    }

    /**
     * Each pattern method returns one of the shared static bitmaps and writes into ll the offset
     * of its top-left pixel from the point drawAccent receives. Marks drawn above the char move by
     * -height in y, marks below by 0 or 2, and the stroke by half the height.
     */
    AccentPattern gravePattern (int height, LayoutLine ll) {
        ll.x = -1;
        ll.y = -height;
        return ACCENT_GRAVE;
    }

    AccentPattern acutePattern (int height, LayoutLine ll) {
        ll.x = 0;
        ll.y = -height;
        return ACCENT_ACUTE;
    }

    AccentPattern tildePattern (int height, LayoutLine ll) {
        ll.x = -3;
        ll.y = -height;
        return ACCENT_TILDE;
    }

    AccentPattern macronPattern (int height, LayoutLine ll) {
        ll.x = -3;
        ll.y = -height;
        return ACCENT_MACRON;
    }

    AccentPattern brevePattern (int height, LayoutLine ll) {
        ll.x = -3;
        ll.y = -height;
        return ACCENT_BREVE;
    }

    AccentPattern dotAbovePattern (int height, LayoutLine ll) {
        ll.x = 0;
        ll.y = -height;
        return ACCENT_DOT_ABOVE;
    }

    AccentPattern diaeresisPattern (int height, LayoutLine ll) {
        ll.x = -2;
        ll.y = -height;
        return ACCENT_DIAERESIS;
    }

    AccentPattern ringPattern (int height, LayoutLine ll) {
        ll.x = -3;
        ll.y = -height;
        return ACCENT_RING_ABOVE;
    }

    AccentPattern caronPattern (int height, LayoutLine ll) {
        ll.x = -2;
        ll.y = -height;
        return ACCENT_CARON;
    }

    AccentPattern dotBelowPattern (int height, LayoutLine ll) {
        ll.x = 0;
        ll.y = 2;
        return ACCENT_DOT_BELOW;
    }

    AccentPattern cedillaPattern (int height, LayoutLine ll) {
        ll.x = -3;
        ll.y = 0;
        return ACCENT_CEDILLA;
    }

    AccentPattern ogonekPattern (int height, LayoutLine ll) {
        ll.x = -3;
        ll.y = 0;
        return ACCENT_OGONEK;
    }

    AccentPattern strokePattern (int height, LayoutLine ll) {
        ll.x = -3;
        ll.y = -(height / 2);
        return ACCENT_STROKE;
    }

    /**
     * height is the painter's ascent minus its descent, and ll only carries the offset chosen by
     * the pattern method. A mark without a pattern fails the check and draws nothing.
     */
    void drawAccent (int x, int y, char accent) {
        AccentPattern pattern;
        int         height = painter.getAscent () - painter.getDescent ();
        LayoutLine  ll     = new LayoutLine ();

        switch (accent) {
        case 0x0300:
            pattern = gravePattern (height, ll);
            break;
        case 0x0301:
            pattern = acutePattern (height, ll);
            break;
        case 0x0303:
            pattern = tildePattern (height, ll);
            break;
        case 0x0304:
            pattern = macronPattern (height, ll);
            break;
        case 0x0306:
            pattern = brevePattern (height, ll);
            break;
        case 0x0307:
            pattern = dotAbovePattern (height, ll);
            break;
        case 0x0308:
            pattern = diaeresisPattern (height, ll);
            break;
        case 0x030A:
            pattern = ringPattern (height, ll);
            break;
        case 0x030C:
            pattern = caronPattern (height, ll);
            break;
        case 0x0323:
            pattern = dotBelowPattern (height, ll);
            break;
        case 0x0327:
            pattern = cedillaPattern (height, ll);
            break;
        case 0x0328:
            pattern = ogonekPattern (height, ll);
            break;
        case 0x0335:
            pattern = strokePattern (height, ll);
            break;
        default:
            Assertions.check (false);
            return;
        }
        drawPattern (ll.x + x, ll.y + y, pattern);
    }

    // each row is a bit mask, leftmost pixel in bit 0x80
    void drawPattern (int x, int y, AccentPattern pat) {
        int i, j;

        // Row i is drawn at y + i and column j at x + j. For example, a row of 0xA0 with three
        // columns sets the pixels at x and x + 2.
        for (i = 0; i < pat.rows; i ++) {
            for (j = 0; j < pat.columns; j ++) {
                short bit = (short)(0x80 >> j);
                if ((pat.bits[i] & bit) != 0)
                    painter.setPixel (x + j, y);
            }
            y ++;
        }
    }

    boolean isBusy() {
        return painter.isBusy();
    }

    /**
     * Keeps the scale for getScale and also forwards it to the painter.
     */
    void setScale (float scale) {
        this.scale = scale;
        painter.setScale (scale);
    }

    float getScale () {
        return scale;
    }
}
