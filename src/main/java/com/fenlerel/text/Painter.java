/*
 * Declares, with no implementation here, the calls a renderer makes on a drawing surface: choosing
 * font, stroke and fill colours and scale, measuring fonts and characters, filling, outlining and
 * clipping rectangles, drawing characters, images and single pixels, and bracketing work with
 * begin and end.
 */
package com.fenlerel.text;

/**
 * The drawing surface that TextRenderer draws an article on. Fonts are numbered: see PageLayout.
 */
public interface Painter {
    void setPaint(long font);

    void setStroke(long color);

    void setFill(long color);

    void setScale(float scale);

    long measureWidth(long font, long size);

    long measureHeight(long font, long size);

    int getLevel();

    int getAscent();

    int getDescent();

    int charsWidth(char[] text, int offset, int len);

    int charWidth(char c);

    boolean handlesCombining();

    void fillRect(int left, int top, int right, int bottom);

    void drawRect(int left, int top, int right, int bottom);

    void clipRect(int x, int y, int width, int height);

    void drawChars(char[] text, int offset, int len, int x, int y);

    void drawImage(int x, int y, Image image, float alpha);

    void setPixel(int x, int y);

    void begin();

    void end();

    boolean isReady();

    boolean isBusy();
}
