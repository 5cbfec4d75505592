package com.fenlerel.audio.player;

/**
 * Audio could not be played; the code (1..8) tells why.
 */
public class AudioException extends Exception {
    private final int errorCode;

    /**
     * The code is stored as given; nothing here checks that it lies in 1..8.
     */
    public AudioException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
