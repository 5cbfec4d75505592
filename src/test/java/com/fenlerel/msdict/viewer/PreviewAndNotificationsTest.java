/*
 * Checks the app's parts that work outside the activity: the preview service, the home-screen
 * widget, and the scheduled jobs and notifications. preview() talks to a bound
 * ArticlePreviewService through Messengers: it sends the dictionary id, the word and a text
 * colour, waits for a reply carrying RemoteViews, and inflates them into a real view. Other tests
 * start the service with search, random-word and word-of-the-day intents. They read the results as
 * started activities, or as PendingIntents that already exist. The last test covers job scheduling
 * at start and after boot, and the word-of-the-day notification.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dictionary.Commands;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewAndNotificationsTest {
    /**
     * This is the extra key under which both the bound replies and the search result intent carry
     * the RemoteViews; it has to match the service's key exactly.
     */
    private static final String VIEWS = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
    private Application app;

    @Before
    public void setUp() {
        Commands.reset();
        app = RuntimeEnvironment.getApplication();
        // Switches the license agreement off so that its dialog does not come up when these tests
        // start activities.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_license_agreement", false).commit();
    }

    /**
     * Asks the bound preview service for a word and gives its answer drawn in a view.
     */
    View preview(Messenger service, String word) throws Exception {
        final RemoteViews[] answer = new RemoteViews[1];
        Message ask = Message.obtain(null, 0);
        Bundle data = new Bundle();
        data.putString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", "sample.dict");
        data.putString(SearchManager.QUERY, word);
        data.putInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.BLACK);
        ask.setData(data);
        // answer[0] is set only when the main looper handles the reply, which is what the
        // idleUntil below waits for.
        ask.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                answer[0] = reply.getData().getParcelable(VIEWS);
            }
        });
        service.send(ask);
        Commands.idleUntil(() -> answer[0] != null);
        // apply inflates the RemoteViews under a FrameLayout parent, the way a host would show
        // them.
        return answer[0].apply(app, new FrameLayout(app));
    }

    @Test
    public void aBoundClientGetsTheArticleAsAPictureOrTheNotFoundText() throws Exception {
        ArticlePreviewService service = Robolectric.buildService(ArticlePreviewService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));

        View cat = preview(messenger, "cat");
        // The article comes back as a bitmap in the image view. It is also written to a PNG file
        // under target, which needs that folder to exist.
        Bitmap picture = ((BitmapDrawable) ((ImageView) cat.findViewById(R.id.image)).getDrawable()).getBitmap();
        try (FileOutputStream out = new FileOutputStream("target/preview-cat.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(hasInk(picture));
        // Tapping the preview starts an ACTION_VIEW intent. That intent is handed to a new
        // MainActivity to check that it opens cat.
        cat.findViewById(R.id.article_preview).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        SearchAndArticleTest.article(SearchAndArticleTest.start(open), "cat");

        // An unknown word leaves the text view visible with the not-found message, with the word
        // wrapped in double quotes.
        View none = preview(messenger, "zzz");
        assertEquals(View.VISIBLE, none.findViewById(R.id.text).getVisibility());
        assertEquals(app.getString(R.string.word_not_found, "\"zzz\""), ((TextView) none.findViewById(R.id.text)).getText().toString());
    }

    /**
     * Samples every second pixel in both directions, a quarter of the picture, and returns true at
     * the first pixel that is not fully transparent; a blank picture gives false. For a 4x4 bitmap
     * it checks (0,0), (2,0), (0,2) and (2,2).
     */
    static boolean hasInk(Bitmap picture) {
        for (int y = 0; y < picture.getHeight(); y += 2) {
            for (int x = 0; x < picture.getWidth(); x += 2) {
                if (Color.alpha(picture.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aSearchCommandAnswersThroughTheCallersPendingIntent() {
        // The reply PendingIntent targets MainActivity, so the service's answer shows up as the
        // next started activity, with the RemoteViews in its extras.
        PendingIntent reply = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), 0);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dog")
                .putExtra("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", "sample.dict")
                .putExtra("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT", reply);
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ArticlePreviewService.class, search).create().startCommand(0, 1);
        Commands.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        RemoteViews views = shadowOf(app).getNextStartedActivity().getParcelableExtra(VIEWS);
        assertEquals(View.VISIBLE, views.apply(app, new FrameLayout(app)).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void theWidgetShowsTheWordOfTheDayWithItsButtons() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Registers a widget instance with the shadow manager so that onUpdate has an id to
        // update.
        int widget = shadowOf(widgets).createWidget(FeaturedWordsWidget.class, R.layout.app_widget);
        // a random word fills the widget: one of the dictionary's articles opens from it
        Robolectric.buildService(ArticlePreviewService.class, new Intent("com.fenlerel.msdict.RANDOM_WORD")).create().startCommand(0, 1);
        // articlesOnTheWidget counts the article PendingIntents made so far, and exactly one
        // exists once the random word has been drawn.
        Commands.idleUntil(() -> articlesOnTheWidget() == 1);

        new FeaturedWordsWidget().onUpdate(app, widgets, new int[] {widget});
        // Steps through the services started so far until it reaches the one with the
        // word-of-the-day action. That intent is then used to build and run the service.
        Intent update = shadowOf(app).getNextStartedService();
        while (!"com.fenlerel.msdict.WORD_OF_THE_DAY".equals(update.getAction())) {
            update = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(ArticlePreviewService.class, update).create().startCommand(0, 1);
        // the drawn word of the day goes to the widget with the buttons' intents, which the widget
        // host sends on a tap
        Intent random = new Intent("com.fenlerel.msdict.RANDOM_WORD", null, app, ArticlePreviewService.class);
        // With FLAG_NO_CREATE, getService and getActivity return null unless a matching
        // PendingIntent already exists. Non-null results therefore show that the update built the
        // random-word and locate buttons' intents.
        Commands.idleUntil(() -> PendingIntent.getService(app, 0, random, PendingIntent.FLAG_NO_CREATE) != null);
        assertNotNull(PendingIntent.getActivity(app, 0, new Intent(MainActivity.ACTION_LOCATE, null, app, MainActivity.class), PendingIntent.FLAG_NO_CREATE));
    }

    /**
     * How many of the dictionary's articles the widget has offered to open so far.
     */
    int articlesOnTheWidget() {
        // Builds the open intent for each entry index and probes it with FLAG_NO_CREATE. Matching
        // compares action, data and component, so only indexes the widget actually used are
        // counted: with three entries and only idx=1 made, it returns 1.
        int count = 0;
        for (int i = 0; i < DictionaryManager.getInstance(app).getEntryCount(); i++) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("sample.dict?article&open&idx=" + i), app, MainActivity.class);
            count += PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_NO_CREATE) != null ? 1 : 0;
        }
        return count;
    }

    @Test
    public void notificationsAreScheduledAtStartAndAfterBootAndTheWordOfTheDayOpensItsArticle() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs are scheduled at app start, before any activity. They are cancelled so that the
        // boot broadcast has to schedule them again.
        Commands.idleUntil(() -> !jobs.getAllPendingJobs().isEmpty());
        jobs.cancelAll();
        // setPackage restricts the boot broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Commands.idleUntil(() -> !jobs.getAllPendingJobs().isEmpty());

        // An activity is started and its dictionary made ready before the word-of-the-day
        // broadcast is sent.
        DrawerTest.started();
        app.sendBroadcast(new Intent(app, Notificator.class).setAction("WOTD"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Commands.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification wotd = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content intent is read back from the shadow PendingIntent and started
        // as it is.
        Intent open = shadowOf(wotd.contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_WOTD, open.getAction());
        String word = wotd.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        MainActivity activity = SearchAndArticleTest.start(open);
        SearchAndArticleTest.article(activity, word);
        // Opening the word of the day does not make the app premium.
        assertFalse(MSDictApp.isPremium(activity));
    }
}
