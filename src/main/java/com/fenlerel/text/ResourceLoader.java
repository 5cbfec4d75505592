package com.fenlerel.text;

/**
 * Loads the images and fonts that an article names.
 */
public interface ResourceLoader {
    /**
     * A failure of any kind is thrown, so callers must catch Exception.
     */
    Image load(String name) throws Exception;
}
