package com.fenlerel.text;

/**
 * An image that an article shows.
 */
public interface Image extends Sized {
}
