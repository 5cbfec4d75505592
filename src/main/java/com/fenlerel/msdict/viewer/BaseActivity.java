package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

/**
 * Base of the app's activities: they take the light or the dark theme that the settings chose.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so the night mode is set when the activity builds its views.
        applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    static void applyTheme(Context context) {
        // Any value but "dark", or none, gives the light theme.
        boolean dark = "dark".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "light"));
        // The night mode is app-wide, so it applies to every activity created afterwards.
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
