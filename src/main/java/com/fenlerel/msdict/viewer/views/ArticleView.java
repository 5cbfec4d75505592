/*
 * Wraps a PageLayout that uses this view as its painter and shares one viewport rectangle with it.
 * Measuring passes the width inside the padding to the layout, which lays the document out again,
 * and the layout's height plus padding becomes the view's height. Drawing hands the canvas to the
 * painter and draws every line offset by the padding. Touches are mapped into layout coordinates
 * to find the link under the finger.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenlerel.text.HtmlNode;
import com.fenlerel.text.Image;
import com.fenlerel.text.PageLayout;
import com.fenlerel.text.PageRect;
import com.fenlerel.text.ResourceLoader;

/**
 * Shows an article document, as tall as its text; a tap on a link reports the link.
 */
public class ArticleView extends ArticleCanvasView {

    public interface LinkListener {
        void onLinkClicked(String url);

        void onLinkAction(String url, String action);
    }

    public interface ImageDrawer {
        void drawImage(Canvas canvas, int x, int y, Image image, float alpha);
    }

    private final PageRect viewport = new PageRect(0, 0, 0, 0);
    /**
     * Field initializers run after the superclass constructor, so the paint is already set up when
     * this view becomes the layout's painter.
     */
    private final PageLayout layout = new PageLayout(this, viewport, null);
    private LinkListener linkListener;
    private String pressedLink;
    private ImageDrawer imageDrawer;

    public ArticleView(Context context) {
        super(context);
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDocument(HtmlNode document) {
        layout.setDocument(document);
        requestLayout();
        invalidate();
    }

    public HtmlNode getDocument() {
        return layout.getDocument();
    }

    /**
     * Lays the document out again after it was changed in place.
     */
    public void refresh() {
        setDocument(layout.getDocument());
    }

    /**
     * A selectable article takes the focus.
     */
    public void setSelectable(boolean selectable) {
        setFocusable(selectable);
    }

    public void setImageLoader(ResourceLoader loader) {
        layout.setLoader(loader);
    }

    public void setImageDrawer(ImageDrawer drawer) {
        imageDrawer = drawer;
    }

    @Override
    public void drawImage(int x, int y, Image image, float alpha) {
        if (imageDrawer != null) {
            imageDrawer.drawImage(canvas, x, y, image, alpha);
        }
    }

    public void setOnLinkListener(LinkListener listener) {
        linkListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int textWidth = width - getPaddingLeft() - getPaddingRight();
        // setWidth lays out the whole document again, so it is only called when the width inside
        // the padding actually changes.
        if (textWidth != layout.getWidth()) {
            layout.setWidth(textWidth);
        }
        setMeasuredDimension(width, resolveSize(layout.getHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The viewport height follows the view's height, which getLastVisibleLine measures
        // against.
        viewport.setSize(layout.getWidth(), getHeight());
        setCanvas(canvas);
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The rectangle covers the whole layout, so every line is drawn; lines are placed from the
        // layout's own top, hence the padding translation above and its reversal below.
        layout.draw(new PageRect(0, 0, layout.getWidth(), layout.getHeight()));
        canvas.translate(-getPaddingLeft(), -getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        String link = layout.findLink((int) event.getX() - getPaddingLeft(), (int) event.getY() - getPaddingTop());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedLink = link;
                // A down event is claimed only over a link; elsewhere false is returned so the
                // gesture can go to the parent.
                return link != null;
            case MotionEvent.ACTION_UP:
                // A click fires only when the finger lifts on the same link it went down on, so
                // sliding from one link to another opens nothing.
                if (link != null && link.equals(pressedLink)) {
                    performClick();
                    if (linkListener != null) {
                        linkListener.onLinkClicked(link);
                    }
                }
                pressedLink = null;
                return true;
            default:
                // Moves and other events are kept only while a link is pressed.
                return pressedLink != null;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
