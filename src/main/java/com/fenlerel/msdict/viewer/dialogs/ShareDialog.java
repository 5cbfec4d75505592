/*
 * Shows a grid of the apps that can handle a plain-text share intent and sends an invite text to
 * the one the user picks. onCreateView queries the package manager once and builds a grid of three
 * or four columns, depending on width, through AppAdapter. It also attaches a throttled layout
 * listener that resizes the window to fixed dp sizes. Tapping an app puts the subject and text
 * into the shared intent, targets that component, starts it and logs an event, and a dismissal
 * with no tap logs a no-invite event. The static shareApp sends the same text through the system
 * chooser without this dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.CoordinatorShowHideLayout;

import java.util.List;

public class ShareDialog extends DialogFragment {

    private List<ResolveInfo> resolvedApps;
    /**
     * Built once and reused for every tap, and each tap overwrites its extras and target component
     * before starting it.
     */
    private Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");

    private AppAdapter adapter;

    private CollapsingToolbarLayout toolbarLayout;
    private CoordinatorShowHideLayout invitesLayout;
    private LinearLayout outsideContainer;

    private ImageButton closeButton;
    private CompoundButton hider;
    private RecyclerView itemsList;

    private GridLayoutManager layoutManager;
    private View.OnLayoutChangeListener layoutListener;
    /**
     * Time of the last resize. Starting at 0 makes the first layout always resize.
     */
    private long lastLayoutTime;

    /**
     * Set by any app tap and reset when the view is rebuilt, and onDismiss logs a no-invite event
     * while it is false.
     */
    private boolean inviteSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLayoutTime = 0;
        layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                long now = System.currentTimeMillis();
                // Allows one resize per 300 ms: layouts at 1000, 1200 and 1400 ms resize only at
                // 1000 and 1400.
                if (now - lastLayoutTime > 300) {
                    lastLayoutTime = now;
                    updateDialogSize();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogBody = null;
        // Without a dialog window there is nothing to style, so the fragment dismisses itself and
        // returns no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
        } else {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
            // The no-title feature is requested before DialogFragment sets the returned view as
            // the window content.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialogBody = inflater.inflate(R.layout.share_dialog, null, false);

            toolbarLayout = (CollapsingToolbarLayout) dialogBody.findViewById(R.id.imageContainer);
            invitesLayout = (CoordinatorShowHideLayout) dialogBody.findViewById(R.id.includeInvites);
            outsideContainer = (LinearLayout) dialogBody.findViewById(R.id.linearOutsideContainer);

            closeButton = (ImageButton) dialogBody.findViewById(R.id.buttonClose);
            hider = (CompoundButton) dialogBody.findViewById(R.id.hider);
            itemsList = (RecyclerView) dialogBody.findViewById(R.id.items);

            // Links the toggle button to the invites layout, which uses it to show or hide itself.
            invitesLayout.setHiderButton(hider);

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // Apps are resolved once and reused when the view is recreated.
            if (resolvedApps == null) {
                PackageManager pm = getActivity().getPackageManager();
                resolvedApps = pm.queryIntentActivities(shareIntent, 0);
            }

            // Starts at 3 columns, and updateColumnCount switches to 4 on screens wider than 440
            // dp.
            layoutManager = new GridLayoutManager(getContext(), 3);
            updateColumnCount();
            itemsList.setLayoutManager(layoutManager);
            adapter = new AppAdapter(resolvedApps, getActivity().getPackageManager());
            itemsList.setAdapter(adapter);
            inviteSent = false;
            // The listener attached here makes the first layout pass size the window.
            dialogBody.addOnLayoutChangeListener(layoutListener);
        }

        return dialogBody;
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
        // Drops the adapter on dismissal, then runs the dismiss callback and logs the no-invite
        // event.
        adapter = null;
        if (dismissCallback != null) {
            dismissCallback.run();
        }

        if (!inviteSent) {
            MonetizationEvents.logEvent(getActivity(), "Invite_Friends_Dismiss_No_Invites");
        }
    }

    /**
     * Binds each resolved app's label and icon and turns a tap into a share sent straight to that
     * app.
     */
    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private PackageManager packageManager;
        private List<ResolveInfo> apps;

        public AppAdapter(List<ResolveInfo> apps, PackageManager packageManager) {
            this.apps = apps;
            this.packageManager = packageManager;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.share_app_item, parent, false);
            return new AppViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ImageView icon = ((AppViewHolder) holder).iconView;
            TextView name = ((AppViewHolder) holder).nameView;

            ResolveInfo app = apps.get(position);
            // Label and icon are loaded from the package manager every time a row is bound.
            name.setText(app.loadLabel(packageManager));
            icon.setImageDrawable(app.loadIcon(packageManager));

            ((AppViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The position is captured at bind time, and the list is never changed here
                    // after the adapter is built, so it still names the same app when tapped.
                    ActivityInfo activity = apps.get(position).activityInfo;

                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());
                    // Setting the component sends the intent straight to the chosen activity, with
                    // no chooser.
                    shareIntent.setComponent(name);
                    getActivity().startActivity(shareIntent);
                    inviteSent = true;

                    if (activity.packageName != null) {
                        // Dots become underscores, and ids longer than 32 characters are cut to
                        // their first 31, e.g. a 40-character id logs 31 characters.
                        String packageId = activity.packageName.replace('.', '_');
                        if (packageId.length() > 32) {
                            packageId = packageId.substring(0, 31);
                        }

                        MonetizationEvents.logEventWithItem(getActivity(), "Invite_Friends_Invite", packageId);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    /**
     * Its public itemView field hides ViewHolder's own field of the same name, and the constructor
     * gives both the same view.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public ImageView iconView;
        public TextView nameView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.imageAppIcon);
            nameView = (TextView) itemView.findViewById(R.id.textAppName);
        }
    }

    /**
     * Shares the same subject and text through the system chooser, without showing this dialog.
     */
    public static void shareApp(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(activity));
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(activity));
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_app)));
    }

    private static String buildShareText(Activity activity) {
        // The store link follows the subject directly, after the subject's trailing space.
        return buildSubject(activity) + "https://play.google.com/store/apps/details?id="
                + activity.getPackageName();
    }

    /**
     * The subject is Download, then the name, then a space in full versions or FREE between spaces
     * otherwise. Full versions use the app name and others use the current dictionary name. If
     * that lookup throws, the name stays empty.
     */
    private static String buildSubject(Activity activity) {
        DictionaryManager dictMgr = DictionaryManager.getInstance(activity);

        String freeStr = MSDictApp.isFullVersion(activity) ? " " : " FREE ";
        String dictName = "";
        try {
            dictName = MSDictApp.isFullVersion(activity) ? activity.getString(R.string.app_name) : dictMgr.getDictionaryName();
        } catch (Exception e) {
            if (MSDictApp.DEBUG) {
                e.printStackTrace();
            }
        }

        return "Download " + dictName + freeStr;
    }

    /**
     * Instance version of the static builder, using this fragment's context and activity.
     */
    private String buildSubject() {
        DictionaryManager dictMgr = DictionaryManager.getInstance(getContext());

        String freeStr = MSDictApp.isFullVersion(getActivity()) ? " " : " FREE ";
        String dictName = "";
        try {
            dictName = MSDictApp.isFullVersion(getActivity()) ? getString(R.string.app_name) : dictMgr.getDictionaryName();
        } catch (Exception e) {
            if (MSDictApp.DEBUG) {
                e.printStackTrace();
            }
        }

        return "Download " + dictName + freeStr;
    }

    private String buildShareText() {
        return buildSubject() + "https://play.google.com/store/apps/details?id="
                + getActivity().getPackageName();
    }


    private void updateColumnCount() {
        // isAdded is checked first because getResources needs the fragment to be attached.
        if (!isAdded() || getResources() == null) {
            return;
        }
        Configuration config = getResources().getConfiguration();
        if (layoutManager != null) {
            if (config.screenWidthDp > 440) {
                layoutManager.setSpanCount(4);
            } else {
                layoutManager.setSpanCount(3);
            }
        }
    }

    public void updateDialogSize() {
        try {
            // For example, a screen of 500 by 700 dp at density 2 gives an 880 by 1132 px window.
            Configuration config = getContext().getResources().getConfiguration();
            float density = getContext().getResources().getDisplayMetrics().density;
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            // Width snaps to 440 dp or 300 dp; narrower screens let the window match its parent.
            if (config.screenWidthDp > 440) {
                width = Math.round(440 * density);
            } else if (config.screenWidthDp > 300) {
                width = Math.round(300 * density);
            }

            int height = WindowManager.LayoutParams.MATCH_PARENT;
            // Height is capped at 566 dp; shorter screens match the parent.
            if (config.screenHeightDp > 566) {
                height = Math.round(566 * density);
            }

            // If the context, dialog or window is missing, the resulting NullPointerException is
            // caught and nothing changes.
            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setDimAmount(0.6f);
            // The column count is recomputed so the grid follows width changes such as rotation.
            updateColumnCount();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Optional action run from onDismiss after the adapter is cleared.
     */
    private Runnable dismissCallback;

}
