package com.fenlerel.msdict.viewer;

/**
 * The app's configuration of its publisher's site and support links; none is set in this app.
 */
class AppConfig {
    static AppConfig instance;
}
