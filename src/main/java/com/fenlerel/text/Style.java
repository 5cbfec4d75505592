package com.fenlerel.text;

/**
 * Style properties of an article element; flags tells which are set: 0x02 margins, 0x04 display,
 * 0x10 size (sizes 0..5, or 6 smaller and 7 larger than the parent's), 0x40 position, 0x200 colour.
 */
public class Style {
    public static final int MARGINS = 0x02;
    public static final int DISPLAY = 0x04;
    public static final int SIZE = 0x10;
    public static final int POSITION = 0x40;
    public static final int COLOR = 0x200;

    public int flags;
    public int size;
    public int display;
    public int position;
    public int color;
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;

    public static Style create() {
        return new Style();
    }

    /**
     * Takes from the parent the properties in mask that this style does not set itself.
     */
    public void inheritFrom(Style parent, int mask) {
        // Takes only bits that the parent sets, the mask allows and this style lacks. E.g. parent
        // 0x210 and own 0x200 take 0x10, so only the size.
        int take = parent.flags & mask & ~flags;
        // The four margins are copied together under one flag.
        if ((take & MARGINS) != 0) {
            marginTop = parent.marginTop;
            marginLeft = parent.marginLeft;
            marginRight = parent.marginRight;
            marginBottom = parent.marginBottom;
        }
        if ((take & DISPLAY) != 0) {
            display = parent.display;
        }
        if ((take & SIZE) != 0) {
            size = parent.size;
        }
        if ((take & POSITION) != 0) {
            position = parent.position;
        }
        if ((take & COLOR) != 0) {
            color = parent.color;
        }
        // A taken bit with no field here still marks this style as set.
        flags |= take;
    }

    /**
     * Takes every property that s sets and this style does not.
     */
    public void mergeFrom(Style s) {
        // ~0 lets every flag through.
        inheritFrom(s, ~0);
    }
}
