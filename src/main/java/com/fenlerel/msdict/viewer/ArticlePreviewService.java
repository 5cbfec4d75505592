/*
 * Renders dictionary articles into bitmaps inside RemoteViews and delivers them by three routes:
 * to the FeaturedWordsWidget home-screen widget for word-of-the-day and random-word actions, back
 * through a caller's PendingIntent for an ACTION_SEARCH start command, or as a reply Message to a
 * bound client. Each request becomes an ArticleCallback subclass enqueued on the shared
 * DictionaryManager. Its onRendered, onNotFound and onError hooks build RemoteViews and pass them
 * on. The preview size is converted from dp to pixels in onCreate, before any callback copies it.
 * Started requests stop the service by their own startId once finished.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.article.ArticleOpener;
import com.fenlerel.msdict.viewer.views.ArticleCanvasView;
import com.fenlerel.text.HtmlNode;
import com.fenlerel.text.LayoutLine;
import com.fenlerel.text.PageLayout;
import com.fenlerel.text.PageRect;

public class ArticlePreviewService extends Service {
    static boolean enabled = true;
    /**
     * The preview width and height are given in dp here; onCreate overwrites them with pixels.
     * Example: at density 2.0, 320 by 120 becomes 640 by 240 px.
     */
    int previewWidth = 320;
    int previewHeight = 120;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        previewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewWidth, metrics);
        previewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewHeight, metrics);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the messenger makes the next bind build a fresh Messenger and LookupHandler.
        messenger = null;
    }

    Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        // Created once per service instance and shared by every later bind.
        if (messenger == null) {
            messenger = new Messenger(new LookupHandler());
        }
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent i, int flags, final int startId) {
        // Dispatches on the intent action. An unknown action ends this start request at once.
        if (i.getAction().equals("com.fenlerel.msdict.WORD_OF_THE_DAY")) {
            startWordOfTheDay(startId);
        } else if (i.getAction().equals("com.fenlerel.msdict.RANDOM_WORD")) {
            startRandomWord(startId);
        } else if (i.getAction().equals(Intent.ACTION_SEARCH)) {
            final Bundle extras = i.getExtras();
            final String query = extras.getString(SearchManager.QUERY);
            String dictionaryFilename = extras.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
            final int textColor = extras.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);

            CacheRequest cacheRequest = new CacheRequest();
            cacheRequest.setType((byte) 2);
            cacheRequest.setQuery(query);
            // The key has the same dictionary-id, "?", CacheRequest-string form that lookups
            // started from MainActivity use.
            String key = dictionaryFilename + "?" + cacheRequest.toString();

            final PendingIntent resultPendingIntent = (PendingIntent) extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
            String resultKey = extras.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
            // Without a caller-supplied key, the RemoteViews extra goes under the same fixed key
            // the messenger path uses.
            if (resultKey == null) {
                resultKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
            }
            final Bundle resultBundle = (Bundle) extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");


            DictionaryManager dm = DictionaryManager.getInstance(this);
            // The callback stops the service by startId in onFinished, so this start request stays
            // open until the lookup ends.
            ArticleCallback req = new PendingResultCallback(startId, resultPendingIntent, resultKey, resultBundle, key, textColor);
            dm.enqueue(req);

        } else {
            stopSelf(startId);
        }

        // don't restart the service if the system kills it
        return START_NOT_STICKY;
    }

    /**
     * An empty word of the day shows the error view and ends the request now. Otherwise a widget
     * callback is enqueued and ends the request when it finishes.
     */
    private void startWordOfTheDay(final int startId) {
        ArticleOpener.open(new ArticleOpener.Callback() {
            @Override
            public void onResult(String word) {
                if (TextUtils.isEmpty(word)) {
                    showPreviewError();
                    stopSelf(startId);
                } else {
                    WidgetArticleCallback articleCallback = new WidgetArticleCallback(startId, word);
                    DictionaryManager.getInstance(ArticlePreviewService.this).enqueue(articleCallback);
                }
            }
        }, this);
    }

    /**
     * The word returned here is enqueued as it is, with no empty check.
     */
    private void startRandomWord(final int startId) {
        ArticleOpener.open(new ArticleOpener.Callback() {
            @Override
            public void onResult(String word) {
                WidgetArticleCallback articleCallback = new WidgetArticleCallback(startId, word);
                DictionaryManager.getInstance(ArticlePreviewService.this).enqueue(articleCallback);
            }
        }, this, false);
    }

    /**
     * Wires the widget's random-word, search and word-of-the-day buttons and its content area,
     * then pushes rv to every FeaturedWordsWidget instance through the provider's ComponentName.
     */
    void updateWidget(RemoteViews rv, String articleUri) {
        Intent intent = new Intent("com.fenlerel.msdict.RANDOM_WORD", null, getApplicationContext(), ArticlePreviewService.class);
        // Both service PendingIntents use request code 0 but stay distinct because their actions
        // differ.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

        rv.setOnClickPendingIntent(R.id.random_word, pi);

        intent = new Intent("com.fenlerel.msdict.intent.action.LOCATE", null, getApplicationContext(), MainActivity.class);
        pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        rv.setOnClickPendingIntent(R.id.search, pi);

        intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, getApplicationContext(), ArticlePreviewService.class);
        pi = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        rv.setOnClickPendingIntent(R.id.word_of_the_day, pi);



        // A null articleUri gives the content area a plain VIEW intent on MainActivity with no
        // data.
        rv.setOnClickPendingIntent(R.id.content, createArticleIntent(articleUri));

        ComponentName componentName = new ComponentName(getApplicationContext(), FeaturedWordsWidget.class);
        AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(componentName, rv);
    }

    private void showPreviewError() {
        // The error view replaces the widget's image with the preview-error text.
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.app_widget);
        rv.setViewVisibility(R.id.text, View.VISIBLE);
        rv.setViewVisibility(R.id.image, View.GONE);
        rv.setTextViewText(R.id.text, getResources().getString(R.string.label_preview_error));
        updateWidget(rv, null);
    }

    /**
     * Lays out doc at the given width and draws it into an ARGB_4444 bitmap of width by height.
     */
    Bitmap renderArticle(ArticleCanvasView av, HtmlNode doc, int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        PageRect pr = new PageRect(0, 0, width, height);
        PageLayout pl = new PageLayout(av, pr, null);
        pl.setWidth(width);
        pl.setDocument(doc);
        // cut the page at the last line when the article is taller than the preview
        if (pl.getHeight() > height) {
            LayoutLine lastLine = pl.getLine(pl.getLastVisibleLine());
            pr.setSize(pr.getWidth(), lastLine.top);
        }
        av.setCanvas(new Canvas(bm));

        pl.draw(pr);
        return bm;
    }

    /**
     * Builds the tap action that opens the article in MainActivity with NEW_TASK and CLEAR_TOP
     * set.
     */
    PendingIntent createArticleIntent(String articleUri) {
        Intent showArticle;
        if (articleUri != null) {
            showArticle = new Intent(Intent.ACTION_VIEW, Uri.parse(articleUri), getApplicationContext(), MainActivity.class);
        } else {
            showArticle = new Intent(Intent.ACTION_VIEW, null, getApplicationContext(), MainActivity.class);
        }
        showArticle.addFlags(0
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // Request code 0 and flags 0 are always used. PendingIntents whose intents differ in data
        // stay separate, while an equal intent gets the existing one back.
        return PendingIntent.getActivity(getApplicationContext(), 0, showArticle, 0);
    }

    /**
     * An ArticleCanvasView with text and link colour set to the caller's colour and a transparent
     * background. Its refresh, reset, update and scroll hooks are no-ops.
     */
    static class PreviewCanvas extends ArticleCanvasView {
        public PreviewCanvas(Context context, int textColor) {
            super(context);
            foregroundColor = textColor;
            linkColor = textColor;
            backgroundColor = Color.TRANSPARENT;
        }

        @Override
        public void onRefresh(long preference) {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onUpdate(long preference) {
        }

        @Override
        public void onScroll(long preference) {
        }
    }

    /**
     * Serves an ACTION_SEARCH start command. It builds RemoteViews at the preview size captured at
     * construction and returns them through the caller's PendingIntent.
     */
    class PendingResultCallback extends ArticleCallback {
        int startId;
        PendingIntent resultIntent;
        final String resultKey;
        Bundle resultBundle;
        /**
         * Filled only through setQuery; the constructor does not assign it.
         */
        String query;
        boolean ready = false;
        int width;
        int height;
        int textColor;

        PendingResultCallback(int startId, PendingIntent resultIntent, String resultKey, Bundle resultBundle, String query, int textColor) {
            super(query);
            this.startId = startId;
            this.width = previewWidth;
            this.height = previewHeight;
            this.resultIntent = resultIntent;
            this.resultKey = resultKey;
            this.resultBundle = resultBundle;
            this.textColor = textColor;
        }

        @Override
        public void onNotFound(String query) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);

            remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.image, View.GONE);
            remoteViews.setTextColor(R.id.text, textColor);

            // The message quotes the query field, not the query parameter passed to this method.
            String msg = getResources().getString(R.string.word_not_found, "\"" + this.query + "\"");
            remoteViews.setTextViewText(R.id.text, msg);
            sendResult(remoteViews);
        }

        @Override
        public void onRendered(String query, HtmlNode doc, String uri) {

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
            remoteViews.setViewVisibility(R.id.text, View.GONE);
            remoteViews.setViewVisibility(R.id.image, View.VISIBLE);

            PreviewCanvas pc = new PreviewCanvas(ArticlePreviewService.this, textColor);
            Bitmap bm = renderArticle(pc, doc, width, height);

            remoteViews.setImageViewBitmap(R.id.image, bm);
            // Tapping the rendered preview opens the article at uri.
            remoteViews.setOnClickPendingIntent(R.id.article_preview, createArticleIntent(uri));

            sendResult(remoteViews);
        }

        @Override
        public void onError(Throwable e) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
            remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.image, View.GONE);
            remoteViews.setTextColor(R.id.text, textColor);
            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.label_preview_error));

            sendResult(remoteViews);
        }

        @Override
        protected Context getContext() {
            return ArticlePreviewService.this;
        }

        @Override
        public void setQuery(String query) {
            this.query = query;
        }

        void sendResult(RemoteViews remoteViews) {
            try {
                Intent fillIn = new Intent();
                fillIn.putExtra(resultKey, remoteViews);
                // The RemoteViews ride in a fill-in intent under resultKey. A cancelled
                // PendingIntent is only logged.
                this.resultIntent.send(ArticlePreviewService.this, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished() {
            super.onFinished();
            // Stops only this start request, so other pending start ids keep the service running.
            stopSelf(startId);
        }
    }


    /**
     * Serves lookups sent by bound clients and replies with the RemoteViews in a Message. Size and
     * colour default to the preview size and magenta, and LookupHandler overrides them before
     * enqueueing.
     */
    class MessengerResultCallback extends ArticleCallback {
        Messenger replyMessenger;
        String query;
        int width;
        int height;
        int textColor;

        MessengerResultCallback(Messenger replyMessenger, String query) {
            super(query);
            this.width = previewWidth;
            this.height = previewHeight;
            this.textColor = Color.MAGENTA;
            this.replyMessenger = replyMessenger;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        @Override
        public void onNotFound(String query) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);

            remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.image, View.GONE);
            remoteViews.setTextColor(R.id.text, textColor);

            String msg = getResources().getString(R.string.word_not_found, "\"" + this.query + "\"");
            remoteViews.setTextViewText(R.id.text, msg);
            sendResult(remoteViews);
        }

        @Override
        public void onRendered(String query, HtmlNode doc, String uri) {

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
            remoteViews.setViewVisibility(R.id.text, View.GONE);
            remoteViews.setViewVisibility(R.id.image, View.VISIBLE);

            PreviewCanvas pc = new PreviewCanvas(ArticlePreviewService.this, textColor);
            Bitmap bm = renderArticle(pc, doc, width, height);



            remoteViews.setImageViewBitmap(R.id.image, bm);
            remoteViews.setOnClickPendingIntent(R.id.article_preview, createArticleIntent(uri));

            sendResult(remoteViews);
        }

        @Override
        public void onError(Throwable e) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
            remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.image, View.GONE);
            remoteViews.setTextColor(R.id.text, textColor);
            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.label_preview_error));

            sendResult(remoteViews);
        }

        @Override
        protected Context getContext() {
            return ArticlePreviewService.this;
        }

        @Override
        public void setQuery(String query) {
            this.query = query;
        }

        void sendResult(RemoteViews remoteViews) {

            Message msg = Message.obtain();
            Bundle data = new Bundle();
            // The reply always uses the fixed RemoteViews key; no caller-supplied key applies on
            // this route.
            data.putParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS", remoteViews);
            msg.setData(data);
            try {
                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // stopSelf() without an id requests a stop whatever start ids are pending; the system
            // keeps the service alive while a client is still bound.
            stopSelf();
        }
    }

    class LookupHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is treated as a lookup. Any other message goes to the default
            // Handler.
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    handleLookup(data, msg.replyTo);
                    return;
            }
            super.handleMessage(msg);
        }

        /**
         * Reads the dictionary id, query, preferred size and text colour from the bundle. A
         * missing size falls back to the pixel preview size and a missing colour to magenta.
         */
        void handleLookup(Bundle data, Messenger replyTo) {

            String dictionaryFilename = data.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
            String query = data.getString(SearchManager.QUERY);
            CacheRequest cacheRequest = new CacheRequest();
            cacheRequest.setQuery(query);
            cacheRequest.setType((byte) 2);

            int height = data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT", previewHeight);
            int width = data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", previewWidth);

            int textColor = data.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);

            String key = dictionaryFilename + "?" + cacheRequest.toString();

            MessengerResultCallback req = new MessengerResultCallback(replyTo, key);
            req.setHeight(height);
            req.setWidth(width);
            req.setTextColor(textColor);

            DictionaryManager dm = DictionaryManager.getInstance(ArticlePreviewService.this);
            dm.enqueue(req);
        }
    }

    /**
     * Feeds the home-screen widget. It shows loading text while the article loads, then the
     * article rendered at the preview size with the default view colours, or the error view. It
     * stops its start request when finished.
     */
    class WidgetArticleCallback extends ArticleCallback {
        int startId;

        WidgetArticleCallback(int startId, String query) {
            super(query);
            this.startId = startId;
        }

        @Override
        public void onRendered(String query, HtmlNode doc, String uri) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_widget);

            ArticleCanvasView av = new ArticleCanvasView(ArticlePreviewService.this);

            // The ArticleCanvasView keeps its own default colours here, unlike the PreviewCanvas
            // used by the other routes.
            Bitmap bm = renderArticle(av, doc, previewWidth, previewHeight);

            remoteViews.setViewVisibility(R.id.text, View.GONE);
            remoteViews.setViewVisibility(R.id.image, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.image, bm);

            updateWidget(remoteViews, uri);
        }

        @Override
        public void onError(Throwable e) {
            showPreviewError();
        }

        @Override
        public void onFinished() {
            super.onFinished();
            stopSelf(startId);
        }

        @Override
        public void onLoading() {
            super.onLoading();
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_widget);
            remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.image, View.GONE);
            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.label_loading));
            // A null uri leaves the content area opening MainActivity with no article while
            // loading.
            updateWidget(remoteViews, null);
        }

        @Override
        protected Context getContext() {
            return ArticlePreviewService.this;
        }
    }
}
