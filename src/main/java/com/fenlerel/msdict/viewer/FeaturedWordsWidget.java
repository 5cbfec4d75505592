package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The featured-words widget on the home screen: the preview service draws the word of the day into
 * it, and its buttons give a random word, the search and the article.
 */
public class FeaturedWordsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // The widget ids are not passed on; each update starts the service with the
        // word-of-the-day action alone.
        context.startService(new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class));
    }
}
