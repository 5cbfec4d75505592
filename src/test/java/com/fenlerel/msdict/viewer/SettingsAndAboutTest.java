/*
 * Tests the about screen, registration, code redemption, theme choice, index caching and data
 * download of MainActivity under Robolectric with native graphics. Screens are reached through
 * DrawerTest.tap with drawer item ids. Preferences are clicked by key through their click
 * listeners, and the main looper is drained afterwards. removeData deletes the open dictionary's
 * local file so that MainActivity.isDataDownloaded reports false before the caching and download
 * flows run. The download test serves the bundled sample dictionary from an in-process JDK
 * HttpServer and starts DownloadService by hand.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialog;
import com.fenlerel.msdict.viewer.dictionary.Commands;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.text.HtmlNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndAboutTest {

    @Before
    public void setUp() {
        Commands.reset();
    }

    /**
     * Joins the characters of every node of type 1 that has characters, in tree order, one per
     * line; a document without such nodes gives an empty string.
     */
    static String text(HtmlNode document) {
        StringBuilder sb = new StringBuilder();
        for (HtmlNode node = document; node != null; node = node.getNextInTree()) {
            if (node.getType() == 1 && node.getChars() != null) {
                sb.append(node.getChars()).append('\n');
            }
        }
        return sb.toString();
    }

    static SettingsFragment settings(MainActivity activity) {
        // Opens drawer item 501 and casts the content-frame fragment, so a ClassCastException here
        // means some other screen opened.
        DrawerTest.tap(activity, 501);
        return (SettingsFragment) SearchAndArticleTest.screen(activity);
    }

    static void click(SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        // The listener is called directly, which would ignore a disabled preference, so the
        // enabled state is asserted first with the key as the failure message; the idle then runs
        // whatever the click posted to the main thread, such as a dialog.
        assertTrue(key, preference.isEnabled());
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes the open dictionary's data from the device, once the home screen has read it.
     */
    static File removeData(MainActivity activity) {
        DictionaryManager manager = DictionaryManager.getInstance(activity);
        Commands.idleUntilDone(manager);
        // The local file is found from the current dictionary URL through findDictionary(url,
        // null) and getLocalFile; delete() must succeed and isDataDownloaded must then be false.
        File data = manager.getLocalFile(manager.findDictionary(manager.getCurrentDictionaryUrl(), null));
        assertTrue(data.delete());
        assertFalse(MainActivity.isDataDownloaded(activity));
        return data;
    }

    @Test
    public void aboutShowsTheDictionaryItsTrialStatusAndTheVersion() {
        MainActivity activity = DrawerTest.started();
        // On the default narrow layout item 503 shows the about screen as the content-frame
        // fragment.
        DrawerTest.tap(activity, 503);
        View about = SearchAndArticleTest.screen(activity).getView();
        String text = text(((com.fenlerel.msdict.viewer.views.ArticleView) about.findViewById(R.id.about_dict)).getDocument());
        // The about text must begin with the dictionary name line and include the no-trial label;
        // the version reads 'Version 1.0' and the site link is hidden.
        assertTrue(text, text.startsWith("Sample English Dictionary\n"));
        assertTrue(text, text.contains(activity.getString(R.string.label_about_no_trial)));
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.fenlerel_site).getVisibility());
    }

    @Test
    public void registrationChecksTheCodeAndTheLicenceServerRefusesIt() {
        // With the wide qualifier, item 503 shows the about screen as a dialog fragment tagged
        // AboutDictionaryFragment, whose positive button opens registration.
        RuntimeEnvironment.setQualifiers("w800dp-h600dp");
        MainActivity activity = DrawerTest.started();
        DrawerTest.tap(activity, 503);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
        ((AlertDialog) about.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog registration = ShadowDialog.getLatestDialog();
        // Submitting the empty field shows the not-valid message inline and leaves the dialog
        // open.
        registration.findViewById(R.id.button_submit).performClick();
        assertEquals(activity.getString(R.string.reg_code_not_valid), ((TextView) registration.findViewById(R.id.text_input_error)).getText().toString());
        assertTrue(registration.isShowing());

        ((EditText) registration.findViewById(R.id.text_input_label)).setText("ABCD-EFGH-IJKL-MNOP");
        registration.findViewById(R.id.button_submit).performClick();
        assertFalse(registration.isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("refused"));
        assertFalse(DictionaryManager.getInstance(activity).isRegistered());
        assertTrue(((AlertDialog) about.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void theDarkThemeShowsAtOnceAndIsKeptForTheNextStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Preference theme = settings(controller.get()).findPreference("theme");
        // Calling the change listener with 'dark' stands for picking the dark entry; idling lets
        // the activity be recreated.
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark");
        shadowOf(Looper.getMainLooper()).idle();
        // controller.get() is read again so the check runs on the recreated instance's
        // configuration.
        MainActivity recreated = controller.get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // The default night mode is reset to NO before a fresh start. Finding it back at
        // MODE_NIGHT_YES, with the first screen in night mode, shows that startup restores the
        // choice rather than keeping it from the earlier call.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(((BaseFragment) SearchAndArticleTest.screen(next)).isNightMode());
    }

    @Test
    public void cachingTheIndexRunsToItsEnd() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The dictionary must be ready before removeData resolves its file from the current URL.
        Commands.idleUntil(activity::isDictionaryReady);
        removeData(activity);
        click(settings(activity), "cache_index");
        CacheIndexDialog dialog = (CacheIndexDialog) activity.getSupportFragmentManager().findFragmentByTag("CacheIndexDialog");
        View yes = dialog.getView().findViewById(R.id.buttonYes);
        // The Yes button is not visible at once, so the test waits for it before clicking.
        Commands.idleUntil(() -> yes.getVisibility() == View.VISIBLE);
        yes.performClick();
        // the app goes to the background and comes back while caching runs
        controller.pause().resume();
        // Caching counts as finished when the Close button shows and the message reads 'Caching
        // completed!'. After a last idle the Yes button must still be hidden, so the pause and
        // resume did not bring the question back.
        Commands.idleUntil(() -> dialog.getView().findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        assertEquals("Caching completed!", ((TextView) dialog.getView().findViewById(R.id.textCacheMessage)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no new question", View.GONE, yes.getVisibility());
    }

    @Test
    public void redeemingACodeIsRefused() {
        MainActivity activity = DrawerTest.started();
        // 'hello' fails the format check and is reported by a toast. A well-formed code gets past
        // that check and ends in an alert quoting the code, while the app stays non-premium.
        redeem(activity, "hello");
        assertEquals(activity.getString(R.string.reg_code_not_valid), ShadowToast.getTextOfLatestToast());
        redeem(activity, "ABCD-1234-EFGH-5678");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ABCD-1234-EFGH-5678"));
        assertFalse(MSDictApp.isPremium(activity));
    }

    /**
     * The alert's custom view, taken from its shadow, is the EditText for the code. The looper is
     * drained after the positive click so the toast or alert exists before the caller asserts.
     */
    private static void redeem(MainActivity activity, String code) {
        click(settings(activity), "redeem_code");
        DialogFragment redeem = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        AlertDialog dialog = (AlertDialog) redeem.getDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFetchesTheDictionaryFromItsServer() throws Exception {
        MainActivity activity = DrawerTest.started();
        byte[] dictionary;
        try (InputStream in = activity.getAssets().open("dictionaries/sample.dict")) {
            // available() sizes the array and one read() fills it; the assertion catches a short
            // read that would leave the array partly filled.
            dictionary = new byte[in.available()];
            assertEquals(dictionary.length, in.read(dictionary));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        // The handler answers with status 200, the exact byte count and the asset bytes, so a full
        // download leaves a local file of the same length.
        server.createContext("/dicts/sample.dict", exchange -> {
            exchange.sendResponseHeaders(200, dictionary.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(dictionary);
            }
        });
        server.start();
        try {
            File data = removeData(activity);
            SettingsFragment settings = settings(activity);
            click(settings, "download_data");
            // The click only records a request to start DownloadService, because Robolectric does
            // not run started services itself. The test takes that intent from the shadow
            // activity, then creates the service and starts it with start id 1.
            Intent start = shadowOf(activity).getNextStartedService();
            Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
            Commands.idleUntil(() -> !DownloadService.isRunning());
            // The downloaded file must match the asset's length and count as downloaded; after
            // refreshing, the download preference is disabled because the data is present.
            assertEquals(dictionary.length, data.length());
            assertTrue(MainActivity.isDataDownloaded(activity));
            settings.updateDownloadPreference();
            assertFalse(settings.findPreference("download_data").isEnabled());
        } finally {
            // In finally, so the server stops with no delay even when an assertion fails.
            server.stop(0);
        }
    }
}
