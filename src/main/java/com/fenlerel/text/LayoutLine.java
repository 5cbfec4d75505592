package com.fenlerel.text;

import java.util.ArrayList;
import java.util.List;

/**
 * One laid-out line of an article: its top, height and baseline, and the runs of text on it. x and
 * y also serve as an offset for TextRenderer's accents.
 */
public class LayoutLine {
    /**
     * During layout, the pen position for the next run; it starts at the indent. y is top plus
     * baseline.
     */
    public int x;
    public int y;
    public int top;
    public int height;
    public int baseline;
    final List<Run> runs = new ArrayList<>();

    /**
     * Text in one font and colour, and the link it belongs to.
     */
    static class Run {
        char[] text;
        int x;
        int width;
        long font;
        long color;
        String href;
    }
}
