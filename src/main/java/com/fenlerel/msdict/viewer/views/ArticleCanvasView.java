/*
 * Implements the Painter calls that PageLayout and its renderer make, drawing text, rectangles and
 * points onto whichever canvas setCanvas last supplied. Fonts arrive as PageLayout numbers:
 * setPaint turns their bold and italic bits into a typeface and their size level into a text size,
 * and caches the last font so repeated calls change nothing. The fill values FILL_TEXT and
 * FILL_LINK map to the theme's primary text and link colours, and any other value is used as an
 * ARGB colour. A canvas must be set before any drawing call, which isReady reports.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenlerel.text.Image;
import com.fenlerel.text.PageLayout;
import com.fenlerel.text.Painter;

/**
 * Draws an article's text on an Android canvas: the Painter of TextRenderer. Text and links take
 * the theme's colours.
 */
public class ArticleCanvasView extends View implements Painter {
    /**
     * Size factors by level against a 16sp base: level 2, the normal size, gives 16sp, and level 5
     * gives 1.875 × 16 = 30sp, before scale.
     */
    private static final float[] SIZES = {0.75f, 0.875f, 1f, 1.25f, 1.5f, 1.875f};

    public int foregroundColor;
    public int linkColor;
    public int backgroundColor = Color.TRANSPARENT;

    protected Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    private float scale = 1f;
    /**
     * The font last applied to paint; -1 matches no font that PageLayout.font builds, so the next
     * setPaint recomputes.
     */
    private long font = -1;

    public ArticleCanvasView(Context context) {
        this(context, null);
    }

    public ArticleCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray colors = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorLink});
        foregroundColor = colors.getColor(0, Color.BLACK);
        linkColor = colors.getColor(1, Color.BLUE);
        colors.recycle();
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        // Applies the normal font at once, so paint has a typeface and size before any
        // measurement.
        setPaint(PageLayout.font(PageLayout.NORMAL_SIZE, false, false));
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void setPaint(long font) {
        if (font != this.font) {
            this.font = font;
            int style = ((font & PageLayout.BOLD) != 0 ? Typeface.BOLD : 0) | ((font & PageLayout.ITALIC) != 0 ? Typeface.ITALIC : 0);
            paint.setTypeface(Typeface.defaultFromStyle(style));
            // Levels above 5 are clamped to the largest factor, so level 7 uses 1.875.
            int size = Math.min(PageLayout.sizeOf(font), SIZES.length - 1);
            paint.setTextSize(textSize * SIZES[size] * scale);
        }
    }

    @Override
    public void setStroke(long color) {
        setFill(color);
    }

    @Override
    public void setFill(long color) {
        paint.setColor(color == PageLayout.FILL_TEXT ? foregroundColor : color == PageLayout.FILL_LINK ? linkColor : (int) color);
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
        // Clearing the cached font forces setPaint to rebuild the text size with the new scale
        // even though the font is unchanged.
        long current = font;
        font = -1;
        setPaint(current);
    }

    @Override
    public long measureWidth(long font, long size) {
        setPaint(font);
        // Width is estimated as size times the width of one 'm' in the given font.
        return (long) (paint.measureText("m") * size);
    }

    @Override
    public long measureHeight(long font, long size) {
        setPaint(font);
        // Height is size lines, each the rounded-up ascent plus descent of the font.
        return (getAscent() + getDescent()) * size;
    }

    @Override
    public int getLevel() {
        return PageLayout.sizeOf(font);
    }

    @Override
    public int getAscent() {
        return (int) Math.ceil(-paint.ascent());
    }

    @Override
    public int getDescent() {
        return (int) Math.ceil(paint.descent());
    }

    @Override
    public int charsWidth(char[] text, int offset, int len) {
        return len > 0 ? Math.round(paint.measureText(text, offset, len)) : 0;
    }

    @Override
    public int charWidth(char c) {
        return Math.round(paint.measureText(String.valueOf(c)));
    }

    @Override
    public boolean handlesCombining() {
        return true;
    }

    @Override
    public void fillRect(int left, int top, int right, int bottom) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public void drawRect(int left, int top, int right, int bottom) {
        // The style is switched back to fill afterwards, so later text and fillRect calls draw
        // filled.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        // Converts width and height into the right and bottom edges that Canvas.clipRect expects;
        // the clip lasts until end restores the canvas.
        canvas.clipRect(x, y, x + width, y + height);
    }

    @Override
    public void drawChars(char[] text, int offset, int len, int x, int y) {
        if (len > 0) {
            canvas.drawText(text, offset, len, x, y, paint);
        }
    }

    @Override
    public void drawImage(int x, int y, Image image, float alpha) {
    }

    /*
     * What a change of the page asks of the view on screen: to be drawn again, or laid out anew.
     * A view that only draws into a bitmap needs none of it.
     */

    public void onRefresh(long preference) {
        invalidate();
    }

    public void onReset() {
        requestLayout();
    }

    public void onUpdate(long preference) {
        invalidate();
    }

    public void onScroll(long preference) {
        invalidate();
    }

    @Override
    public void setPixel(int x, int y) {
        canvas.drawPoint(x, y, paint);
    }

    @Override
    public void begin() {
        // The save here is undone by the restore in end, which also drops any clip set in between,
        // so the two must be called in pairs.
        canvas.save();
        if (backgroundColor != Color.TRANSPARENT) {
            canvas.drawColor(backgroundColor);
        }
    }

    @Override
    public void end() {
        canvas.restore();
    }

    @Override
    public boolean isReady() {
        return canvas != null;
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
