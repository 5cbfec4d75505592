/*
 * Builds a dialog window that fills the screen with a transparent background, fills it with a
 * layout chosen by the subclass, and resizes the window each time that layout is laid out again.
 * onCreate builds one layout-change listener, onCreateView attaches it to the inflated body, and
 * onStart and onStop detach and reattach it so it only fires while the fragment is started. Each
 * layout pass calls updateSize. On multi-pane configurations updateSize applies a size capped in
 * dp, otherwise a full-screen size anchored to the bottom. Subclasses supply the layout and may
 * override the width and height caps.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseDialog extends DialogFragment {

    /**
     * Layout inflated as the dialog body in onCreateView, once for each time the view is created.
     */
    protected abstract int getLayoutResId();

    /**
     * Optional listener told about the dismissal after the fragment's own handling in onDismiss.
     */
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Created once in onCreate so that the same instance can be added and removed across lifecycle
     * changes.
     */
    private View.OnLayoutChangeListener layoutListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This empty layout fills the dialog only until DialogFragment installs the view returned
        // by onCreateView as the content.
        RelativeLayout view = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        Dialog dialog = new Dialog(getActivity());
        // The title feature has to be dropped before any content is set, so this call comes before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        if (dialog.getWindow() != null) {
            // A transparent background and a window that fills its parent give the starting size,
            // which updateSize narrows on the first layout pass.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Every layout change of the body resizes the window, so rotation and other
                // configuration changes apply the size rules again.
                updateSize();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogBody = inflater.inflate(getLayoutResId(), container, false);

        // Attaching the listener to the inflated body means its first layout triggers the first
        // sizing.
        dialogBody.addOnLayoutChangeListener(layoutListener);

        return dialogBody;
    }

    /**
     * Cap in dp on the dialog height in multi-pane mode, converted to pixels with the screen
     * density in applyDialogSize.
     */
    protected int getMaxHeight() {
        return 650;
    }

    protected int getMaxWidth() {
        return 400;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added again after a stop; removing first keeps a single copy on the first start.
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    protected boolean isMultiPane() {
        // Read from a boolean resource, so its value follows the resource qualifiers of the
        // current configuration.
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Chooses between the capped dialog size and the full-screen size on every call, so a
     * configuration change can switch modes.
     */
    protected void updateSize() {
        if (isMultiPane()) {
            applyDialogSize();
        } else {
            applyFullScreenSize();
        }
    }

    public void applyDialogSize() {
        try {
            Configuration config = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            // Only screens larger than the cap are limited; e.g. 600 dp wide at density 2 gives
            // 800 px, smaller screens match the parent.
            if (config.screenWidthDp > getMaxWidth()) {
                width = Math.round(getMaxWidth() * density);
            }

            int height = WindowManager.LayoutParams.MATCH_PARENT;
            // For example, a screen 900 dp tall at density 1.5 is capped at 975 px, while a screen
            // 600 dp tall keeps MATCH_PARENT.
            if (config.screenHeightDp > getMaxHeight()) {
                height = Math.round(getMaxHeight() * density);
            }

            // If the dialog or its window is not there yet, or is gone, the resulting
            // NullPointerException is caught and the size stays as it was.
            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException e) {
        }
    }

    public void applyFullScreenSize() {
        try {
            // In full-screen mode the window fills its parent. Otherwise it takes the screen size
            // converted from dp, e.g. 360 by 640 dp at density 3 gives 1080 by 1920 px. Both
            // branches anchor the window to the bottom.
            if (NetworkUtils.isFullScreenMode()) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration config = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;
                int width = Math.round(config.screenWidthDp * density);
                int height = Math.round(config.screenHeightDp * density);

                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException e) {
        }
    }
}
