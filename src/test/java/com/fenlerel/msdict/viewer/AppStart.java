/*
 * Starts the launcher activity and replays a script of steps taken from system properties. Each
 * step goes to a showing dialog when there is one, otherwise to the activity, and is followed by
 * settle, after which a recreated activity replaces the one held. find, findShowing and onScreen
 * walk the view tree to pick targets; printTexts, the latest toast, the drained started intents
 * and a bitmap of the final window form the output.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command under Robolectric (see README): starts the manifest's launcher activity
 * with the intent given by -Dstart.action, -Dstart.data and -Dstart.extras ("key=value;key=value"),
 * on the screen given by -Dstart.qualifiers (Robolectric's, e.g. "w800dp-h600dp"), taps in turn the
 * views named by -Dstart.taps ("A;B;C": a view's text or content description, "long:A" long-presses
 * it, "type:T" types T into the focused field, "drawer" opens the navigation drawer, "back" presses
 * Back), prints the text on the screen, the latest toast and the activities started,
 * and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            // Set before the activity is built so its resources resolve for that screen.
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity answering the launcher intent in this package is used; get(0) throws
        // if there is none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), launcherClass);
        String action = System.getProperty("start.action", "");
        intent.setAction(action.isEmpty() ? Intent.ACTION_MAIN : action);
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        // Extras are put as strings; pieces with no '=' or starting with '=' are skipped, as is
        // the single empty piece an unset property gives.
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
        }

        // setup() takes the activity through create, start, resume and visible, so it is laid out
        // before the first settle.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, intent).setup();
        Activity activity = controller.get();
        settle(activity);
        for (String tap : System.getProperty("start.taps", "").split(";")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("=== tap " + tap);
            // Read on each step, as a tap can open or close a dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogShown = dialog != null && dialog.isShowing();
            if (tap.equals("back")) {
                if (dialogShown) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
            } else if (tap.equals("drawer")) {
                DrawerLayout drawer = find(activity.getWindow().getDecorView(), DrawerLayout.class);
                if (drawer == null) {
                    throw new AssertionError("No navigation drawer on the screen");
                }
                // false opens the drawer without animation.
                drawer.openDrawer(GravityCompat.START, false);
            } else {
                View top = dialogShown ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                if (tap.startsWith("type:")) {
                    // Types into the focused field of the top window, or else the first EditText
                    // found depth-first.
                    EditText field = top.findFocus() instanceof EditText ? (EditText) top.findFocus() : find(top, EditText.class);
                    field.setText(tap.substring(5));
                } else {
                    tap(top, tap.startsWith("long:") ? tap.substring(5) : tap, tap.startsWith("long:"));
                }
            }
            settle(activity);
            if (controller.get() != activity) {
                // a recreated activity (a new theme) takes the old one's place
                activity = controller.get();
                settle(activity);
            }
        }

        System.out.println("=== " + activity.getClass().getName() + " " + intent);
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With a dialog up, the activity's texts print first, then the dialog's, and the
        // screenshot shows only the dialog's window.
        if (dialog != null && dialog.isShowing()) {
            printTexts(root);
            System.out.println("=== dialog");
            root = dialog.getWindow().getDecorView();
        }
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("=== toast " + ShadowToast.getTextOfLatestToast());
        }
        // Each call takes the next started intent off the queue, so the loop prints each one once.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("=== started " + started + " " + started.getExtras());
        }

        // Sized to the laid-out root; createBitmap rejects a zero width or height, so the root
        // must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Lets the dictionary engine's worker thread and the main looper finish their work, and draws
     * frames so that animations (the drawer's) run to their end.
     */
    private static void settle(Activity activity) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 100 rounds of 20 ms: the main looper's clock advances 20 ms, real time passes for the
        // worker thread, and a frame is drawn, about 2 s of each in all.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            root.draw(canvas);
        }
    }

    /**
     * Depth-first in child order, the view itself first; returns null when no view in the tree is
     * of the type.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps (or long-presses) the topmost view on the screen that shows the name: a list row through
     * its list, any other view through its nearest clickable ancestor.
     */
    private static void tap(View root, String name, boolean longPress) {
        View view = findShowing(root, name);
        if (view == null) {
            throw new AssertionError("Nothing on the screen shows \"" + name + "\"");
        }
        // Walks up from the match: under an AdapterView the row is clicked through its list so
        // item listeners fire; a clickable view ends the walk unless its own parent is the list,
        // and that view gets the tap instead.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (longPress) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                } else {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (v.isClickable()) {
                break;
            }
        }
        // Climbs to the nearest clickable ancestor, or to the root when none is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    private static View findShowing(View view, String name) {
        // Hidden subtrees and closed drawers are skipped whole.
        if (!onScreen(view)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            // the last child is drawn on top
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findShowing(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        // Children are searched before the view itself, so the deepest topmost match wins; a view
        // matches by its text or, through String.valueOf, by its content description.
        boolean text = view instanceof TextView && name.equals(((TextView) view).getText().toString());
        return text || name.equals(String.valueOf(view.getContentDescription())) ? view : null;
    }

    /**
     * Shown, and not in a closed drawer.
     */
    private static boolean onScreen(View view) {
        // A child of a DrawerLayout with a gravity set is a drawer panel; it counts as on the
        // screen while any part of it is visible, and isShown is not consulted for it.
        if (view.getParent() instanceof DrawerLayout
                && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
            return ((DrawerLayout) view.getParent()).isDrawerVisible(view);
        }
        // isShown needs the view and all its ancestors visible.
        return view.isShown();
    }

    private static void printTexts(View view) {
        if (!onScreen(view)) {
            return;
        }
        // Pre-order, so a parent's text prints before its children's; EditText and Button extend
        // TextView and print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
