package com.fenlerel.msdict.engine;

/**
 * A dictionary could not be read or has no such content.
 */
public class DictionaryException extends Exception {
    public DictionaryException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying error shows in stack traces.
     */
    public DictionaryException(String message, Throwable cause) {
        super(message, cause);
    }
}
