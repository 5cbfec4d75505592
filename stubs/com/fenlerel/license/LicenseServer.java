package com.fenlerel.license;

/**
 * Stand-in for the publisher's licence server, which cannot be reached from here: it refuses every
 * registration code, so no licence is ever granted and the trial rules stay in force.
 */
public class LicenseServer {

    /**
     * Asks the server to activate the product with the code; the answer is the refusal message, or
     * null for an activation, which this stand-in never gives.
     */
    public static String activate(String code, int productId, String deviceId) {
        return "The licence server refused the code " + code + ".";
    }
}
