package com.fenlerel.msdict.viewer;

import android.support.v4.app.Fragment;

/**
 * Base of the screens that MainActivity shows in its content container.
 */
public abstract class BaseFragment extends Fragment {

    boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }
}
