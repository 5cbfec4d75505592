/*
 * Shows the tap-to-translate settings and keeps them in the shared TTTSettingsStore. onCreate
 * inflates the XML, fills the three preferences from the store and from the receiver apps that are
 * installed, and registers this fragment as their change listener. Each change is written to the
 * store, broadcast through TTTReceiver, announced to the other apps through TTTProvider, and
 * applied through MSDictApp. The view and resume hooks require MainActivity as host, to set up its
 * toolbar and title.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettingsStore;

import java.util.List;

/**
 * The tap-to-translate settings: on or off, which of the publisher's dictionary apps looks copied
 * words up, and how. A change is kept in the store that the apps share, and told to the others.
 */
public class TranslateSettingsFragment extends PreferenceBaseFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate, which creates the preference manager that the inflation
        // uses.
        addPreferencesFromResource(R.xml.ttt_settings);
        // The store is initialised here, before getInstance is read here and in
        // onPreferenceChange.
        TTTSettingsStore.init(getActivity());
        TTTSettingsStore store = TTTSettingsStore.getInstance();

        ((CheckBoxPreference) findPreference("ttt_translate_switch")).setChecked(store.isEnabled());
        // The two arrays share their indexes, so the label at i names the package at i. With no
        // receiver apps found, both are empty and the list offers no choice.
        List<ResolveInfo> apps = TTTReceiver.queryReceivers(getActivity());
        CharSequence[] names = new CharSequence[apps.size()];
        CharSequence[] packages = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            names[i] = apps.get(i).loadLabel(getActivity().getPackageManager());
            packages[i] = apps.get(i).activityInfo.packageName;
        }
        ListPreference dictionary = (ListPreference) findPreference("ttt_dict_package");
        dictionary.setEntries(names);
        dictionary.setEntryValues(packages);
        // The stored package selects its entry by value, not by label.
        dictionary.setValue(store.getDictPackage());
        ((ListPreference) findPreference("ttt_prompt_type")).setValue(store.getPromptType());
        // All three keys share this one listener, and onPreferenceChange tells them apart by key.
        for (String key : new String[] {"ttt_translate_switch", "ttt_dict_package", "ttt_prompt_type"}) {
            findPreference(key).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).onContentFragmentCreated();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.resetToolbar();
        activity.setBackArrowEnabled(true);
        activity.setTitle(R.string.settings_translate_title);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        Context context = getActivity();
        TTTSettingsStore store = TTTSettingsStore.getInstance();
        if (preference.getKey().equals("ttt_translate_switch")) {
            store.setEnabled((Boolean) value, true, context);
            TTTReceiver.sendNotifyEnabled(context, (Boolean) value);
        } else if (preference.getKey().equals("ttt_dict_package")) {
            store.setDictPackage((String) value, true, context);
            TTTReceiver.sendNotifyPackage(context, (String) value);
        } else {
            // Any key other than the first two is taken as the prompt type, since only three keys
            // are registered.
            store.setPromptType((String) value, true, context);
            TTTReceiver.sendNotifyPromptType(context, (String) value);
        }
        // Every change is followed by this call, which passes the current dictionary package even
        // when another setting changed.
        TTTProvider.notifyOthers(context, store.getDictPackage());
        MSDictApp.refreshTapToTranslate(context);
        return true;
    }
}
