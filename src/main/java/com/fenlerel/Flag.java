/*
 * A mutable boolean holder; the no-argument constructor leaves it false.
 */
package com.fenlerel;

public class Flag {
    public boolean enabled;

    public Flag() {}

    public Flag(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
