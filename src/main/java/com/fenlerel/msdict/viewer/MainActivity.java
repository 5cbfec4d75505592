package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The launcher: a toolbar, a navigation drawer and the content container that the screens fill.
 */
public class MainActivity extends BaseActivity {
    private DrawerLayout drawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * The dictionary data are on the device, so they can be read offline.
     */
    public static boolean hasOfflineDatabase(Context context) {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        return manager.hasDictionaries() && !manager.isDownloadRequired();
    }
}
