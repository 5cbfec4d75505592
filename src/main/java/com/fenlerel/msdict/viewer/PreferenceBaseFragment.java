/*
 * Puts framework preferences into a support fragment. onCreate builds a PreferenceManager through
 * its hidden constructor. addPreferencesFromResource inflates XML into that manager's screen
 * through hidden methods, and onCreateView makes a plain ListView. bind() runs from both of those
 * paths, so the screen reaches the list whichever comes second. Subclasses may add resources only
 * after super.onCreate, because the manager is null before it.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A settings screen of framework preferences in a support fragment, so that MainActivity shows it
 * like its other screens: the preferences of an XML resource, listed in a ListView. The framework
 * keeps the members that build a preference screen for its own PreferenceFragment, so they are
 * reached by reflection.
 */
public abstract class PreferenceBaseFragment extends Fragment {
    private PreferenceManager preferenceManager;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The hidden constructor takes the activity and an int, and the int is passed as 100.
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), 100);
        } catch (ReflectiveOperationException e) {
            // A reflective failure stops fragment creation here instead of leaving
            // preferenceManager null for every later call.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        bind();
        return listView;
    }

    /**
     * Finds a declared, possibly non-public, PreferenceManager method by its exact parameter types
     * and invokes it on this fragment's manager. An exception thrown inside that method also
     * arrives as IllegalStateException, because InvocationTargetException is a
     * ReflectiveOperationException.
     */
    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addPreferencesFromResource(int resId) {
        // The current screen is passed as the root to inflate into, so a later resource is added
        // to the screen that is already there.
        PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource",
                new Class<?>[] {Context.class, int.class, PreferenceScreen.class}, getActivity(), resId, getPreferenceScreen());
        call("setPreferences", new Class<?>[] {PreferenceScreen.class}, screen);
        bind();
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    private void bind() {
        // Before onCreateView the list is null, and before any resource the screen may be null;
        // bind() then does nothing and the other caller completes the binding.
        if (listView != null && getPreferenceScreen() != null) {
            getPreferenceScreen().bind(listView);
        }
    }
}
