/*
 * Exercises tap-to-translate. TTTService watches the clipboard and, depending on the prompt type
 * kept by TTTSettingsStore, either starts a dictionary lookup at once or shows TTTCircleActivity
 * as a popup. Each test resets Commands and sets show_license_agreement to false before anything
 * starts. copy() moves the main looper on two seconds before each clipboard change and drains it
 * afterwards, and watcher() saves a prompt type and then creates the service. Results are read
 * from started activities, sent broadcasts and the TTTProvider content provider through the
 * Robolectric shadows.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.dictionary.Commands;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapToTranslateTest {
    /**
     * The Robolectric application, set in setUp and used for system services, shadows and the
     * settings store.
     */
    private Application app;

    @Before
    public void setUp() {
        Commands.reset();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before anything in the test reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_license_agreement", false).commit();
    }

    /**
     * Copies the text a moment after the last copy, as a user would.
     */
    void copy(ClipData clip) {
        // Two seconds of looper time first lets delayed main-thread work from the previous copy
        // run; the idle after setPrimaryClip delivers the change to clipboard listeners.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void copy(String text) {
        copy(ClipData.newPlainText("word", text));
    }

    ServiceController<TTTService> watcher(String promptType) {
        // init comes before getInstance, and the prompt type is saved before the service is
        // created, so the new service starts with it; the controller is returned so tests can call
        // onTaskRemoved or destroy.
        TTTSettingsStore.init(app);
        TTTSettingsStore.getInstance().setPromptType(promptType, true, app);
        return Robolectric.buildService(TTTService.class).create();
    }

    @Test
    public void aCopiedWordIsLookedUpAtOnceOrThroughThePopup() {
        // Before any watcher is built, the first service the application recorded is TTTService,
        // so app startup itself starts it.
        assertEquals(TTTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        watcher("immediate");
        // With 'immediate', copying a headword starts a lookup at once, and MainActivity opens it
        // as the 'cat' article.
        copy("cat");
        Intent lookup = shadowOf(app).getNextStartedActivity();
        SearchAndArticleTest.article(SearchAndArticleTest.start(lookup), "cat");

        // An empty clip starts nothing; 'dog' starts nothing either, because MainActivity is now
        // on view.
        copy("");
        assertNull(shadowOf(app).getNextStartedActivity());
        copy("dog");
        assertNull("the app is on view", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePopupLooksTheWordUpAndOpensTheSettings() {
        watcher("icon");
        // The clip carries 'dog!' as text and ' <b>dog</b> ' as HTML, and the popup's ttt-text
        // extra is expected to be the bare 'dog'.
        copy(ClipData.newHtmlText("word", "dog!", " <b>dog</b> "));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals("dog", popup.getStringExtra("ttt-text"));
        // The same popup intent builds two fresh circle activities: the settings button sends
        // ACTION_CLIPBOARD_SETTINGS, and tapping the popup layout starts a lookup that opens the
        // 'dog' article.
        TTTCircleActivity circle = Robolectric.buildActivity(TTTCircleActivity.class, popup).setup().get();
        circle.findViewById(R.id.settingsButton).performClick();
        assertEquals(MainActivity.ACTION_CLIPBOARD_SETTINGS, shadowOf(circle).getNextStartedActivity().getAction());

        circle = Robolectric.buildActivity(TTTCircleActivity.class, popup).setup().get();
        circle.findViewById(R.id.popupLayout).performClick();
        SearchAndArticleTest.article(SearchAndArticleTest.start(shadowOf(circle).getNextStartedActivity()), "dog");
    }

    @Test
    public void theSettingsScreenStoresThePromptTypeForTheNextStart() throws Exception {
        Intent settings = new Intent(MainActivity.ACTION_CLIPBOARD_SETTINGS);
        // ACTION_CLIPBOARD_SETTINGS opens TranslateSettingsFragment, whose defaults are prompt
        // type 'icon' and this app's own package as the dictionary.
        MainActivity activity = SearchAndArticleTest.start(settings);
        shadowOf(Looper.getMainLooper()).idle();
        TranslateSettingsFragment screen = (TranslateSettingsFragment) SearchAndArticleTest.screen(activity);
        ListPreference prompt = (ListPreference) screen.findPreference("ttt_prompt_type");
        assertEquals("icon", prompt.getValue());
        assertEquals(app.getPackageName(), ((ListPreference) screen.findPreference("ttt_dict_package")).getValue());
        Preference.OnPreferenceChangeListener listener = prompt.getOnPreferenceChangeListener();
        // Changing the prompt type through the listener must send the ttt.notify broadcast.
        listener.onPreferenceChange(prompt, "immediate");
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.fenlerel.msdict.intent.action.ttt.notify".equals(i.getAction())));

        // After Commands.forgetTapToTranslate, init builds the store again, and it must read back
        // the saved prompt 'immediate' in the enabled state.
        Commands.forgetTapToTranslate();
        TTTSettingsStore.init(app);
        assertEquals("immediate", TTTSettingsStore.getInstance().getPromptType());
        assertTrue(TTTSettingsStore.getInstance().isEnabled());
    }

    @Test
    public void siblingAppsAreAnsweredWithTheSettingsAndTheVisibility() {
        // A query naming this app as package-target and a sibling as package-query is answered by
        // the latest broadcast, a ttt.response. It echoes the sibling's package and carries the
        // prompt type, 'icon' by default.
        new TTTReceiver().onReceive(app, new Intent("com.fenlerel.msdict.intent.action.ttt.query")
                .putExtra("package-target", app.getPackageName()).putExtra("package-query", "com.fenlerel.sibling"));
        Intent response = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.fenlerel.msdict.intent.action.ttt.response", response.getAction());
        assertEquals("com.fenlerel.sibling", response.getStringExtra("package-query"));
        assertEquals("icon", response.getStringExtra("ttt-prompt-type"));

        Uri provider = Uri.parse("content://" + app.getPackageName() + ".TTTProvider");
        // The provider is queried with the app-state action as its selection; column 0 reads
        // 'false' until DrawerTest.started() brings MainActivity up, and 'true' after.
        try (Cursor state = app.getContentResolver().query(provider, null, "com.fenlerel.msdict.intent.action.ttt.app.state", null, null)) {
            assertTrue(state.moveToFirst());
            assertEquals("false", state.getString(0));
        }
        DrawerTest.started();
        try (Cursor state = app.getContentResolver().query(provider, null, "com.fenlerel.msdict.intent.action.ttt.app.state", null, null)) {
            assertTrue(state.moveToFirst());
            assertEquals("true", state.getString(0));
        }
    }

    @Test
    public void aWatcherSwipedAwayIsRestartedAndADestroyedOneNoLongerWatches() {
        ServiceController<TTTService> watcher = watcher("immediate");
        // onTaskRemoved, here with a null intent, must schedule an AlarmManager alarm. Once the
        // service is destroyed, copying 'cat' starts no activity.
        watcher.get().onTaskRemoved(null);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        watcher.destroy();
        copy("cat");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
