package com.fenlerel.msdict.viewer;

import android.app.Application;

/**
 * The application: installs the crash filter and holds the app-wide state.
 */
public class MSDictApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }
}
