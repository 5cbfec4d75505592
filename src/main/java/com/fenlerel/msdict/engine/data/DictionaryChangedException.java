package com.fenlerel.msdict.engine.data;

import com.fenlerel.msdict.engine.DictionaryException;

/**
 * The dictionary data changed under an open dictionary.
 */
public class DictionaryChangedException extends DictionaryException {
    /**
     * A fixed message. Handlers that catch DictionaryException also catch this.
     */
    public DictionaryChangedException() {
        super("The dictionary has changed");
    }
}
