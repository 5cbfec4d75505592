/*
 * Picks an article for the caller, repeatable for a calendar day or freshly random, and hands back
 * its URI. Each open overload resets the shared retry counter. When the dictionary manager is
 * opened, open calls openWithRetry at once; otherwise it queues a RetryTask whose execute runs the
 * same path. openWithRetry builds an index-based URI, waits through openByUri when the article is
 * not loaded, and filters the title through the word lists. Rejections raise skipCount, which
 * feeds the day seed, so a seeded retry draws a different index.
 */
package com.fenlerel.msdict.viewer.article;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.RandomWordList;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class ArticleOpener {

   /**
    * Count of titles rejected by the word lists; seedFor adds it to the seed, so each rejection
    * shifts every later seeded pick.
    */
   public static int skipCount = 0;
   /**
    * Picks made in the current open call; open sets it to 1 and openWithRetry stops retrying at
    * 10.
    */
   private static int retryCount;

   /**
    * Receives the accepted article URI; it is not called when all ten picks are rejected.
    */
   public interface Callback {
      public void onResult(String uri);
   }

   private static void openByUri(final Context context, String articleUri, final Runnable callback) {
      DictionaryManager.getInstance(context).openUrl(context, articleUri, callback);
   }

   public static void open(Callback callback, Context context) {
      Calendar cal = Calendar.getInstance();
      open(callback, context, cal);
   }

   public static void open(Callback callback, Context context, Calendar cal) {
      open(callback, context, cal, true);
   }

   public static void open(Callback callback, Context context, boolean ensureIsInWordList) {
      Calendar cal = Calendar.getInstance();
      open(callback, context, cal, ensureIsInWordList);
   }

   /**
    * The shorter overloads pass the current time and true, so a plain open gives the seeded daily
    * pick.
    */
   public static void open(Callback callback, Context context, Calendar cal, boolean ensureIsInWordList) {
      retryCount = 1;
      if (DictionaryManager.getInstance(context).isOpened()) {
         openWithRetry(callback, context, cal, ensureIsInWordList);
      } else {
         // The dictionary URI chosen here only labels the queued task; execute rebuilds the
         // article URI through openWithRetry.
         DictionaryManager manager = DictionaryManager.getInstance(context);
         DictionaryInfo[] dicts = manager.getDictionaries();
         String articleUri = chooseDictionary(context, dicts);
         RetryTask task = new RetryTask(context, callback, articleUri, cal, ensureIsInWordList);
         manager.enqueue(task);
      }
   }
   /**
    * retryCount starts at 1 and a rejected pick recurses only below 10, so at most ten picks are
    * tried before returning silently. An article that is not loaded goes through openByUri, and
    * the runnable re-enters here without counting as a retry.
    */
   private static void openWithRetry(final Callback callback, final Context context, final Calendar cal, final boolean ensureIsInWordList) {
      String articleUri = pickArticleUri(context, cal, ensureIsInWordList);
      if (hasArticle(context, articleUri)) {
         if (isAvailable(articleUri, context)) {
            callback.onResult(articleUri);
         } else {
            if (retryCount < 10) {
               retryCount++;
               openWithRetry(callback, context, cal, ensureIsInWordList);
            }
         }
      } else {
         openByUri(context, articleUri, new Runnable() {
            @Override
            public void run() {
               openWithRetry(callback, context, cal, ensureIsInWordList);
            }
         });
      }
   }

   /**
    * With ensureIsInWordList the same day and skipCount always give the same index; otherwise the
    * generator is unseeded.
    */
   private static String pickArticleUri(final Context context, final Calendar cal, final boolean ensureIsInWordList) {
      Random r;
      if (ensureIsInWordList) {
         int seed = seedFor(cal);
         r = new Random(seed);
      } else {
         r = new Random();
      }

      DictionaryManager manager = DictionaryManager.getInstance(context);

      if (manager.getDictionaries().length > 1) {
         // Draws one value, advancing the generator before the index is chosen
         r.nextInt(2);
      }
      return buildArticleUri(context, manager.getDictionaries(), r);
   }

   /**
    * Only the default article path gets an index; any other choice becomes an empty string. With
    * 200 entries idx falls in 0..199; Random.nextInt throws IllegalArgumentException if
    * getEntryCount is zero or less.
    */
   private static String buildArticleUri(final Context context, DictionaryInfo[] dicts, Random r) {
      String articleUri = chooseDictionary(context, dicts);
      if (articleUri.equals(DictionaryManager.getInstance(context).getDefaultArticlePath())) {
         articleUri += "?article&open&idx="
                       + r.nextInt(DictionaryManager.getInstance(context).getEntryCount());
      } else {
         articleUri = "";
      }
      return articleUri;
   }

   /**
    * The first file key wins when there are several dictionaries, the second is installed and the
    * app neither uses nor requires the default dictionary. Every other case uses the default
    * article path, or the first file key when that path is null. An empty array reaches dicts[0]
    * when no default path is set.
    */
   private static String chooseDictionary(final Context context, DictionaryInfo[] dicts) {
      String articleUri;
      if (dicts.length > 1) {
         if (dicts[1].isInstalled() && !MSDictApp.usesDefaultDictionary(context) && !MSDictApp.isDefaultDictionaryRequired(context)) {
            articleUri = dicts[0].getFileKey();
         } else {
            if (DictionaryManager.getInstance(context).getDefaultArticlePath() == null) {
               articleUri = dicts[0].getFileKey();
            } else {
               articleUri = DictionaryManager.getInstance(context).getDefaultArticlePath();
            }
         }
      } else {
         if (DictionaryManager.getInstance(context).getDefaultArticlePath() == null) {
            articleUri = dicts[0].getFileKey();
         } else {
            articleUri = DictionaryManager.getInstance(context).getDefaultArticlePath();
         }
      }
      return articleUri;
   }

   /**
    * A path with no word returns false without touching skipCount. The title is cut at the first
    * "(" past position 0, so "Bank (river)" becomes "bank " with its trailing space. A loaded
    * included list decides alone; otherwise only the excluded list is checked.
    */
   public static boolean isAvailable(String articleUri, final Context context) {
      boolean available;
      final Uri fileUri = Uri.parse(articleUri);
      final  PathResolver resolver = PathResolver.fromQuery(fileUri.getQuery());
      String title = DictionaryManager.getInstance(context).getWord(resolver.getPath());
      if (title == null) {
         available = false;
      } else {
         title = title.toLowerCase(Locale.UK);
         int parenthesisIndex = title.indexOf("(");
         if (parenthesisIndex > 0) {
            title = title.substring(0, parenthesisIndex);
         }
         RandomWordList inclList = RandomWordList.getIncluded(context);
         if (inclList.isLoaded()) {
            if (inclList.containsWord(title)) {
               available = true;
            } else {
               incrementSkip();
               available = false;
            }
         } else {
            RandomWordList exclList = RandomWordList.getExcluded(context);
            if (exclList.containsWord(title)) {
               incrementSkip();
               available = false;
            } else {
               available = true;
            }
         }
      }
      return available;
   }

   private static boolean hasArticle(final Context context, String articleUri) {
      Uri fileUri = Uri.parse(articleUri);
      PathResolver resolver = PathResolver.fromQuery(fileUri.getQuery());
      return DictionaryManager.getInstance(context).isArticleAvailable(resolver.getPath());
   }

   private static void incrementSkip() {
      ++skipCount;
   }

   /**
    * For YEAR y and DAY_OF_YEAR d the seed is 366*y + 1024*d + skipCount, so one day later adds
    * 1024 and each skip adds 1.
    */
   public static int seedFor(Calendar cal) {
      return cal.get(Calendar.YEAR) * 366 + cal.get(Calendar.DAY_OF_YEAR) * 1024 + skipCount;
   }

   /**
    * useSeed carries ensureIsInWordList into the later openWithRetry call.
    */
   private static class RetryTask extends ArticleCallback {
      private Context context;
      private Callback callback;
      private Calendar calendar;
      private boolean useSeed;

      RetryTask(Context context, Callback callback, String articlePath, Calendar calendar, boolean useSeed) {
         super(articlePath);
         this.context = context;
         this.callback = callback;
         this.calendar = calendar;
         this.useSeed = useSeed;
      }

      @Override
      protected Context getContext() {
         return this.context;
      }

      @Override
      public void execute() {
         ArticleOpener.openWithRetry(callback, context, calendar, useSeed);
      }
   }

}
