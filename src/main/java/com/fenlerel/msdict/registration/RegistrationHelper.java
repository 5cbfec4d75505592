package com.fenlerel.msdict.registration;

/**
 * Kept by the about screen beside its registration dialog; registration needs nothing of it.
 */
public class RegistrationHelper {
}
