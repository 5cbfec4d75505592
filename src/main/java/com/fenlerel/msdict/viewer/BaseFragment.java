package com.fenlerel.msdict.viewer;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

/**
 * Base of the screens that MainActivity shows in its content container. MainActivity tells them
 * of changes in the remote settings, the purchases and the ads.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Sets the toolbar up for this screen when it shows.
     */
    protected void setupToolbar() {
    }

    public void onRemoteConfigUpdated() {
    }

    public void onPremiumStateChanged() {
    }

    /**
     * MainActivity always passes true here, after any change of the purchases.
     */
    public void onAdsStateChanged(boolean changed) {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Reads the bool resource for the current configuration, so the answer can change when the
     * screen is re-created at another size.
     */
    boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * The dark theme is chosen in the settings.
     */
    boolean isNightMode() {
        // A missing setting, and any value other than "dark", counts as light.
        return "dark".equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light"));
    }
}
