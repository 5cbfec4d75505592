package com.fenlerel.util;

/**
 * Internal consistency checks: a failed check is a programming error and throws.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * Throws an unchecked exception, so callers need no throws clause. The message never names the
     * condition.
     */
    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Assertion failed");
        }
    }

    /**
     * Same as check.
     */
    public static void assertTrue(boolean condition) {
        check(condition);
    }
}
