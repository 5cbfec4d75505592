/*
 * Starts the app under Robolectric and checks what a user meets first. The application object and
 * the default uncaught-exception handler must be the app's own types. MainActivity must reach the
 * resumed state with its drawer layout and a toolbar as its action bar. The first dialog shown
 * must be the license agreement with the expected text.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.fenlerel.ArticlePopup;
import com.fenlerel.msdict.viewer.dictionary.Commands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsMainActivity() {
        // Put before any app assertion so that startup begins from the state that Commands.reset
        // sets up.
        Commands.reset();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MSDictApp);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // setup() drives the activity through create, start, post-create, resume and visible,
        // which is why the lifecycle check below can expect RESUMED.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(activity.getSupportActionBar() != null && activity.findViewById(R.id.toolbar) instanceof Toolbar);
        // Runs the main looper's pending tasks first, so a dialog posted during startup is already
        // showing when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog license = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the license agreement comes first", license != null && license.isShowing());
        assertEquals(ArticlePopup.licenseText, shadowOf(license).getMessage().toString());
    }
}
