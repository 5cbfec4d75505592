/*
 * Holds a rectangle's position and size as four mutable ints; the position is fixed at
 * construction, while setSize can later change only the width and height.
 */
package com.fenlerel.text;

/**
 * A rectangle of the page: position and size in pixels.
 */
public class PageRect {
    private int x, y, width, height;

    public PageRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
