package com.fenlerel.text;

/**
 * Something with a size in pixels, such as an image laid out in an article.
 */
public interface Sized {
    /**
     * Both values are in pixels; Image extends this interface, so every image answers both.
     */
    int getWidth();

    int getHeight();
}
