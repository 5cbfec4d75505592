/*
 * Schedules and shows the app's daily notifications: word of the day, a remotely configured bulk
 * promo, an ad, trial reminders, a personal promo, and a silent None wake-up.
 * scheduleNotifications finds the install day and calls scheduleAllNotifications, which calls
 * scheduleType once per type. scheduleType picks a show time from the shouldShow* rules and stored
 * dates, and scheduleNotification sets an alarm or job for it. When the alarm fires, onReceive
 * fetches Firebase Remote Config, handleAction shows the matching notification, and then
 * everything is scheduled again, so each delivery sets up the next. Stored dates are kept as
 * "year-month-day" strings with a 0-based month in the "preference-notifications" preferences.
 */
package com.fenlerel.msdict.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AdActivityAdMob;
import com.fenlerel.monetization.AdActivityFacebook;
import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.monetization.NativeAdCache;
import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.engine.model.url.PathResolver;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.util.AdAvailability;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.article.ArticleOpener;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseChecker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Besides receiving the scheduled broadcasts, each instance is the callback that AdAvailability
 * reports to after an AdMob load, through showAdNotification or onAdNoFill.
 */
public class Notificator extends BroadcastReceiver implements AdAvailability.AdNotificationCallback {

    /**
     * Each constant's toString() is used as the broadcast action, as the channel id suffix and as
     * the prefix of the "-scheduled-for" preference key, so renaming a constant changes all three.
     * None never posts anything. It only brings the receiver back so that scheduling runs again.
     */
    public enum NotificationType {
        Trial,
        Personal,
        Bulk,
        Ad,
        WOTD,
        None
    }

    /**
     * The config date is read with a 1-based month, so "2020-3-15" means 15 March and becomes day
     * number 18336. An empty or malformed string gives day 0.
     */
    private static int getAdNotificationDay() {
        return parseDayNumber(FirebaseRemoteConfig.getInstance().getString("ad_notification_date"), false);
    }

    private static int getBulkNotificationDay() {
        return parseDayNumber(FirebaseRemoteConfig.getInstance().getString("bulk_notification_date"), false);
    }

    /**
     * Turns a days-since-install offset into an absolute day number, for example install day 18300
     * plus offset 5 gives 18305. Returns -1 outright when AccountManager has no instance, even
     * after init.
     */
    private static int getInstallDayOffset(final Context context, final int todayOffset) {
        AccountManager.init(context);
        return AccountManager.getInstance() == null ? -1 : AccountManager.getInstance().getInstallDay() + todayOffset;
    }

    private static String dateStringForDayOffset(final int dayOffset) {
        // The day starts at midnight UTC, so the date is read in UTC, as parseDayNumber's local
        // noon gives the same day back.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The 1000L makes the product a long. As an int, 86,400,000 times the offset would
        // overflow after about 24 days.
        calendar.setTimeInMillis(1000L * 3600 * 24 * dayOffset);
        return formatDate(calendar);
    }

    /**
     * Writes Calendar.MONTH as it is, 0-based and without padding, so 15 March 2020 becomes
     * "2020-2-15". isScheduledFor and wasReceivedOn parse back exactly this form. A null calendar
     * gives null.
     */
    private static String formatDate(final Calendar calendar) {
        return null == calendar ? null : calendar.get(Calendar.YEAR) + "-" +
                calendar.get(Calendar.MONTH) + "-" +
                calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * These names are what users see in the system channel settings. None is not in the switch, so
     * it keeps the empty string.
     */
    private static String channelName(NotificationType type) {
        String res = "";
        switch (type) {
            case Ad:
                res = "_";
                break;
            case Bulk:
                res = "Special Promo";
                break;
            case Trial:
                res = "Trial Information";
                break;
            case Personal:
                res = "Promo";
                break;
            case WOTD:
                res = "Word";
                break;
        }

        return res;
    }

    /**
     * Gives ids such as "channel_WOTD". channelIdForCode must produce the same strings for
     * notifications to land in the created channels.
     */
    private static String channelId(NotificationType type) {
        return "channel_" + type.toString();
    }

    /**
     * Maps the request codes used by scheduleAllNotifications and the show methods to channel ids:
     * 1 WOTD, 2 Bulk, 3 Ad, 4 Trial, 5 Personal. Any other code leaves the bare prefix "channel_",
     * which none of the channels created here use.
     */
    private static String channelIdForCode(int code) {
        String res = "channel_";
        switch (code) {
            case 1:
                res += NotificationType.WOTD.toString();
                break;
            case 2:
                res += NotificationType.Bulk.toString();
                break;
            case 3:
                res += NotificationType.Ad.toString();
                break;
            case 4:
                res += NotificationType.Trial.toString();
                break;
            case 5:
                res += NotificationType.Personal.toString();
                break;
        }

        return res;
    }

    /**
     * Only the bulk promo gets high importance. Every other type gets the default.
     */
    private static int channelImportance(NotificationType type) {
        return type.equals(NotificationType.Bulk) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(NotificationType type) {
        return new NotificationChannel(channelId(type), channelName(type), channelImportance(type));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel createDownloadChannel() {
        // Low importance, and the sound is cleared so updates on this channel make no noise.
        NotificationChannel notificationChannel = new NotificationChannel("channel_download", "Download Database", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setSound(null, null);
        return notificationChannel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        List<NotificationChannel> channels = new ArrayList<>();
        channels.add(createChannel(NotificationType.WOTD));
        channels.add(createChannel(NotificationType.Bulk));
        channels.add(createChannel(NotificationType.Personal));
        channels.add(createChannel(NotificationType.Trial));
        channels.add(createChannel(NotificationType.Ad));
        channels.add(createDownloadChannel());
        manager.createNotificationChannels(channels);
    }

    /**
     * True while the current time is earlier than today's slot for the type, for example before
     * 10:00 for Bulk.
     */
    private static boolean isBeforeDeadline(NotificationType type) {
        long dueTime = notificationTime(type);
        long currentTime = System.currentTimeMillis();
        return currentTime < dueTime;
    }

    /**
     * Tomorrow at the type's hour with minute 0. Seconds and milliseconds keep their current
     * values, so at 14:23:17 the Bulk result is tomorrow 10:00:17. add() carries past the end of
     * the month. The hours must stay in step with notificationTime.
     */
    private static long nextDayTime(NotificationType type) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MINUTE, 0);

        int hour;
        switch (type) {
            case Bulk:
            case Personal:
            case Trial:
                hour = 10;
                break;
            case Ad:
                hour = 11;
                break;
            case WOTD:
                hour = 8;
                break;
            default:
                hour = 8;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    /**
     * The same slot as nextDayTime, but on today's date.
     */
    private static long notificationTime(NotificationType type) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);

        int hour;
        switch (type) {
            case Bulk:
            case Personal:
            case Trial:
                hour = 10;
                break;
            case Ad:
                hour = 11;
                break;
            case WOTD:
                hour = 8;
                break;
            default:
                hour = 8;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    /**
     * todayOffset here is an absolute day number, not days since install (scheduleType passes the
     * current day for Ad). It must equal the configured date exactly, so the ad is offered on one
     * calendar day only.
     */
    public static boolean shouldShowAdNotification(final Context context, final int todayOffset) {
        boolean enabled = FirebaseRemoteConfig.getInstance().getBoolean("ad_notification_enabled");
        int notificationDay = getAdNotificationDay();
        return enabled &&
                !MSDictApp.isAdFree(context) &&
                (!MSDictApp.isPremium(context) || MSDictApp.allowsPremiumAds(context)) &&
                todayOffset == notificationDay;
    }

    /**
     * todayOffset is an absolute day number, compared with "bulk_notification_date".
     */
    public static boolean shouldShowBulkNotification(final Context context, final int todayOffset) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        String bulkNotificationType = config.getString("bulk_notification_type");
        String bulkNotificationInApp = config.getString("bulk_notification_inapp");
        // Only a "promo" type needs an in-app product: type "promo" with an empty
        // "bulk_notification_inapp" blocks the notification, and any other type passes this check.
        boolean isPromo = bulkNotificationType != null && bulkNotificationType.equals("promo");
        boolean hasInApp = !TextUtils.isEmpty(bulkNotificationInApp);
        boolean shouldShowPromo = !isPromo || hasInApp;

        int notificationDay = getBulkNotificationDay();
        return !MSDictApp.isPremium(context)
                && todayOffset == notificationDay && shouldShowPromo;
    }

    /**
     * todayOffset is days since install. The trial reminder falls on days with 0, 3 or 27 trial
     * days left, or on a day it was moved to. Calling this has a side effect: it may write a
     * postponement.
     */
    private static boolean shouldShowTrialNotification(Context context, int todayOffset) {
        int installDay = getInstallDayOffset(context, todayOffset);

        boolean trialActive = DictionaryManager.getInstance(context).isTrialNotificationEnabled();
        int daysLeft = DictionaryManager.getInstance(context).getTrialDays() - todayOffset;
        // Example: with 14 trial days, offset 14 gives daysLeft 0. With the default interval of 7
        // and no bulk that day, the personal promo is also due, so the trial reminder is moved to
        // install day + 15. On the next day daysLeft is -1, but isTrialPostponedTo matches, so the
        // reminder is shown then.
        boolean dayAllowed = daysLeft == 0
                || daysLeft == 3
                || daysLeft == 27
                || isTrialPostponedTo(context, installDay);

        boolean conditionsMet = trialActive && dayAllowed && !MSDictApp.isPremium(context);
        if (conditionsMet) {
            // installDay already holds the absolute day, which is the kind of offset
            // shouldShowBulkNotification compares against.
            boolean isBulkAvailable = shouldShowBulkNotification(context, installDay);
            boolean isPersonalAvailable = shouldShowPersonalPromo(context, todayOffset);
            if (isBulkAvailable || isPersonalAvailable) {
                // The reminder gives way to a bulk or personal promo and is retried on the next
                // day. If a promo is due on that day too, it moves forward again.
                postponeTrial(context, installDay + 1);
                conditionsMet = false;
            }
        }

        return conditionsMet;
    }

    public static boolean shouldShowPersonalPromo(Context context, int todayOffset) {
        // The bulk check takes an absolute day, so the offset is converted first. A bulk promo on
        // the same day blocks this one.
        final boolean isBulkAvailable = shouldShowBulkNotification(context, getInstallDayOffset(context, todayOffset));
        int promoInterval = 7;
        try {
            // If reading the value throws, the default of 7 days stays in place.
            promoInterval = (int) FirebaseRemoteConfig.getInstance().getLong("personal_promo_interval");
        } catch (Exception e) {
            Log.e("Notificator", "Error parsing personal promo interval");
        }
        // Example with interval 7: offsets 7, 14 and 21 qualify, and the install day, offset 0,
        // never does.
        return !MSDictApp.isPremium(context)
                && todayOffset != 0
                && (todayOffset % promoInterval == 0)
                && !isBulkAvailable;
    }

    /**
     * Shown on every day except the install day, as long as the feature is enabled.
     */
    private static boolean shouldShowWotdNotification(Context context, int todayOffset) {
        boolean isToday = todayOffset == 0;
        return DictionaryManager.getInstance(context).isWordOfTheDayEnabled() && !isToday;
    }

    /**
     * The caller picks the kind of offset: Bulk and Ad expect an absolute day number, and the
     * other types expect days since install. None is always due.
     */
    public static boolean shouldShowFor(Context context, int todayOffset, NotificationType type) {
        boolean shouldShow = false;
        switch (type) {
            case Bulk:
                shouldShow = shouldShowBulkNotification(context, todayOffset);
                break;
            case Personal:
                shouldShow = shouldShowPersonalPromo(context, todayOffset);
                break;
            case Trial:
                shouldShow = shouldShowTrialNotification(context, todayOffset);
                break;
            case Ad:
                shouldShow = shouldShowAdNotification(context, todayOffset);
                break;
            case WOTD:
                shouldShow = shouldShowWotdNotification(context, todayOffset);
                break;
            case None:
                shouldShow = true;
        }
        return shouldShow;
    }

    /**
     * Compares the stored "<Type>-scheduled-for" date with the calendar's year, 0-based month and
     * day. A missing entry, or a malformed one with fewer than three numbers, counts as not
     * scheduled.
     */
    private static boolean isScheduledFor(Context context, Calendar calendar, NotificationType type) {
        if (null == context || null == type)
            return false;

        String key = type.toString() + "-scheduled-for";
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String savedDate = preferences.getString(key, "");
        if (TextUtils.isEmpty(savedDate))
            return false;

        final String[] split = savedDate.split("-");
        try {
            int savedYear = Integer.parseInt(split[0]);
            int savedMonth = Integer.parseInt(split[1]);
            int savedDay = Integer.parseInt(split[2]);
            return savedYear == calendar.get(Calendar.YEAR) && savedMonth == calendar.get(Calendar.MONTH) && savedDay == calendar.get(Calendar.DAY_OF_MONTH);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The stored string was written by postponeTrial in the 0-based month form, so it is parsed
     * with reversed set to true. The result is an absolute day compared with dayOffset. No entry
     * means no postponement.
     */
    private static boolean isTrialPostponedTo(Context context, int dayOffset) {
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String savedDate = preferences.getString("postpone-trial-for", "");
        boolean isActive = false;
        if (!TextUtils.isEmpty(savedDate)) {
            int destShowDayOffset = parseDayNumber(savedDate, true);
            isActive = destShowDayOffset == dayOffset;
        }
        return isActive;
    }

    // "reversed" means the month in the string is already 0-based (as stored by formatDate)
    private static int parseDayNumber(String date, boolean reversed) {
        final String[] split = date.split("-");
        int day = 0;
        if (split.length == 3) {
            try {
                int year = Integer.parseInt(split[0]);
                int month = Integer.parseInt(split[1]);
                int dayNum = Integer.parseInt(split[2]);

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                // Calendar is lenient, so out-of-range values roll over instead of failing. For
                // example, month 12 with reversed true becomes January of the next year.
                calendar.set(Calendar.MONTH, reversed ? month : month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, dayNum);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                // Local noon keeps the UTC date equal to the local date for time zones within 12
                // hours of UTC, so integer division by a day's milliseconds gives that date's day
                // number. The minutes and seconds left over from getInstance() are dropped by the
                // division.
                day = (int) (calendar.getTimeInMillis() / DateUtils.DAY_IN_MILLIS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return day;
    }

    /**
     * Records which day a type's notification is set for, under "<Type>-scheduled-for".
     * scheduleType reads it back to avoid scheduling the same day twice.
     */
    private static void saveScheduledDate(Context context, Calendar calendar, NotificationType type) {
        if (null == context || null == calendar || null == type)
            return;

        String key = type.toString() + "-scheduled-for";
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, formatDate(calendar));
        // commit() writes synchronously, so a scheduling pass that runs straight after sees the
        // new value.
        editor.commit();
    }

    /**
     * Stores a "last-*-received-on" date in the same 0-based month form as formatDate, which is
     * what wasReceivedOn parses.
     */
    private static void saveDate(Context context, Calendar calendar, String key) {
        if (null == context || null == calendar || TextUtils.isEmpty(key))
            return;

        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, calendar.get(Calendar.YEAR) + "-" +
                calendar.get(Calendar.MONTH) + "-" +
                calendar.get(Calendar.DAY_OF_MONTH));
        editor.commit();
    }

    /**
     * dayOffset is an absolute day number. It is stored as a UTC date string so that
     * parseDayNumber turns it back into the same number.
     */
    private static void postponeTrial(Context context, int dayOffset) {
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("postpone-trial-for", dateStringForDayOffset(dayOffset));
        editor.commit();
    }

    /**
     * Public entry point. If AccountManager cannot be set up now (any init exception is ignored),
     * scheduling waits until AccountManager signals onReady through its callbacks list.
     */
    public static void scheduleNotifications(final Context context) {
        AccountManager manager = AccountManager.getInstance();
        if (manager == null) {
            try {
                AccountManager.init(context);
                manager = AccountManager.getInstance();
            } catch (Exception e) {
            }
        }

        if (manager != null) {
            scheduleAllNotifications(context, manager.getInstallDay());
        } else {
            AccountManager.callbacks.add(new AccountManager.Listener() {
                @Override
                public void onReady() {
                    AccountManager manager = AccountManager.getInstance();
                    scheduleAllNotifications(context, manager.getInstallDay());
                }
            });
        }
    }

    /**
     * dayOffset is the install day, passed with the alarm so that handleAction can reschedule from
     * it. code is both the PendingIntent request code and the id of the later notification.
     */
    private static void scheduleNotification(Context context, int dayOffset, long showTime, NotificationType type, int code) {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTimeInMillis(showTime);
        // The date of the show time is stored, which may be tomorrow, not necessarily today.
        saveScheduledDate(context, dateCalendar, type);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            Intent intent = new Intent(context, Notificator.class);
            intent.setAction(type.toString());
            intent.putExtra("INSTALL_DAY", dayOffset);
            intent.putExtra("not_used_request_code", code);

            // A separate request code per type keeps each type's PendingIntent apart. Together
            // with cancel() and FLAG_UPDATE_CURRENT, this leaves at most one pending alarm per
            // type.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // From KitKat on, set() may be delivered late, so setExact keeps the hour. RTC fires
            // at that wall-clock time but does not wake a sleeping device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC, showTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, showTime, pendingIntent);
            }
        } else {
            // On API 26 and later the job service handles delivery. The request code is not passed
            // along.
            NotificatorJobService.scheduleJob(context, dayOffset, showTime, type);
        }
    }

    /**
     * Works out one show time for a type and schedules it, or schedules nothing when no time
     * applies. prefsKey names that type's "last-*-received-on" entry.
     */
    private static void scheduleType(Context context, int installDay, NotificationType type, String prefsKey, int notificationCode) {
        final int todayDay = AccountManager.getCurrentDay();
        int currentDay = todayDay - installDay;
        // The Bulk and Ad rules compare against fixed calendar dates, so these two get the
        // absolute day number instead of days since install.
        if (type == NotificationType.Bulk || type == NotificationType.Ad)
            currentDay = todayDay;

        long showTime = -1;
        int nextDay = currentDay + 1;

        // Due today and not yet scheduled for today: take today's slot while it is still ahead,
        // otherwise fall back to the checks below.
        if (shouldShowFor(context, currentDay, type) && !isScheduledFor(context, Calendar.getInstance(), type)) {
            if (isBeforeDeadline(type)) {
                showTime = Notificator.notificationTime(type);
            } else {
                // After the slot has passed, a type that was not delivered today gets a catch-up
                // in 30 minutes. Example at 14:00: a Bulk promo due today with no
                // "last-bulk-received-on" record fires at 14:30. WOTD with no record counts as
                // received (see wasReceivedOn), so it goes to tomorrow's 8:00 instead.
                if (!wasReceivedOn(context, Calendar.getInstance(), prefsKey)) {
                    showTime = Calendar.getInstance().getTimeInMillis() + 30 * 60 * 1000;
                } else {
                    if (shouldShowFor(context, nextDay, type)) {
                        showTime = Notificator.nextDayTime(type);
                    }
                }
            }
        } else {
            // Either the type is not due today or today is already scheduled, so only tomorrow's
            // eligibility matters.
            if (shouldShowFor(context, nextDay, type)) {
                showTime = Notificator.nextDayTime(type);
            }
        }

        if (showTime != -1) {
            scheduleNotification(context, installDay, showTime, type, notificationCode);
        }
    }

    private static void scheduleAllNotifications(final Context context, int installDay) {
        // Premium and ad-free status are refreshed first, because every shouldShow rule reads
        // them.
        MSDictApp.refreshState(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(context);
        }

        // The order matters. Trial is checked after Bulk and may write a postponement when a promo
        // shares its day. The codes 1 to 5 must match channelIdForCode and the notification ids
        // used by the show methods.
        scheduleType(context, installDay, NotificationType.WOTD, "last-wotd-received-on", 1);
        scheduleType(context, installDay, NotificationType.Bulk, "last-bulk-received-on", 2);
        scheduleType(context, installDay, NotificationType.Ad, "last-ad-received-on", 3);
        scheduleType(context, installDay, NotificationType.Trial, "last-trial-received-on", 4);
        scheduleType(context, installDay, NotificationType.Personal, "last-personal-received-on", 5);

        if (!DictionaryManager.getInstance(context).isWordOfTheDayEnabled()) {
            // With word of the day off, None keeps a daily 8:00 broadcast going so that scheduling
            // still runs every day. Its null prefsKey counts as received, so it never gets a
            // 30-minute catch-up.
            scheduleType(context, installDay, NotificationType.None, null, -1);
        }
    }

    /**
     * Returns true, meaning "already received today", for a null context or key and for a
     * malformed stored date. That blocks the 30-minute catch-up in scheduleType.
     */
    private static boolean wasReceivedOn(Context context, Calendar calendar, String key) {
        if (null == context || null == key)
            return true;
        SharedPreferences preferences = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String savedDate = preferences.getString(key, "");
        // With no record yet, only the ad and bulk types count as not received, so they alone can
        // get a catch-up on their first day.
        if (TextUtils.isEmpty(savedDate))
            return !key.equals("last-ad-received-on") && !key.equals("last-bulk-received-on");

        final String[] split = savedDate.split("-");
        try {
            int savedYear = Integer.parseInt(split[0]);
            int savedMonth = Integer.parseInt(split[1]);
            int savedDay = Integer.parseInt(split[2]);
            return savedYear == calendar.get(Calendar.YEAR) && savedMonth == calendar.get(Calendar.MONTH) && savedDay == calendar.get(Calendar.DAY_OF_MONTH);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Keeps the process alive until the fetch has answered and the action has run.
        final PendingResult result = goAsync();
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Defaults are set before fetching, so getString and getBoolean return values from the XML
        // even if the fetch fails.
        config.setDefaults(R.xml.default_config);
        config.fetch().
                addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful())
                            config.activateFetched();
                        // Runs whether or not the fetch succeeded, using the defaults or the last
                        // activated values, so a failed fetch never skips showing or rescheduling.
                        Notificator.this.handleAction(context, intent);
                        result.finish();
                    }
                });
    }

    /**
     * Without a network it logs the miss and returns without recording a receipt. With a network
     * the day is marked as received before the load, so a later no-fill still counts and no
     * catch-up follows.
     */
    private void loadAdMobAd(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            MonetizationEvents.logNotificationNotShown(context, NotificationType.Ad.toString(), "No_Internet");
            return;
        }

        saveDate(context, Calendar.getInstance(), "last-ad-received-on");
        DictionaryManager manager = DictionaryManager.getInstance(context);
        String adUnitId = manager.getAdMobNotificationUnitId();

        // The load result comes back to this instance through showAdNotification, or through
        // onAdNoFill when nothing is filled.
        AdAvailability adAvailability = new AdAvailability(this);
        adAvailability.loadAd(context, adUnitId);

    }

    private void loadFacebookAd(final Context context) {
        final NativeAd nativeAd = new NativeAd(context, DictionaryManager.getInstance(context).getFacebookNotificationPlacementId());

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                String notificationType = FirebaseRemoteConfig.getInstance().getString("ad_notification_type");
                // Only in "combined" mode does a Facebook failure fall back to AdMob, and only if
                // AdMob is available. Other modes log a no-fill.
                if (notificationType.equals("combined")) {
                    if (AdAvailability.isAdMobAvailable(context)) {
                        Notificator.this.loadAdMobAd(context);
                    }
                } else {
                    MonetizationEvents.logNotificationNotShown(context, "AD", "No_Fill");
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The loaded ad is cached before the notification is built. The icon is then
                // downloaded on a separate thread.
                NativeAdCache.getInstance().setFacebookAd(nativeAd);
                AdNotificationThread thread = new AdNotificationThread(context, nativeAd);
                thread.start();
            }

            @Override
            public void onAdClicked(Ad ad) {
                MonetizationEvents.logEvent(context, "Facebook_Ad_Click");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        nativeAd.loadAd();
    }

    /**
     * Downloads the ad's image off the calling thread, then posts showFacebookNotification back
     * through a Handler.
     */
    private class AdNotificationThread extends Thread {

        private Context context;
        private Handler handler;
        private NativeAd nativeAd;

        private AdNotificationThread(Context context, NativeAd nativeAd) {
            this.context = context;
            // The no-argument Handler binds to the Looper of the thread that builds this object
            // (the one running onAdLoaded), not to the new thread, which has no Looper.
            this.handler = new Handler();
            this.nativeAd = nativeAd;
        }

        /**
         * Uses the icon URL, or the cover image URL when there is no icon, scaled to a 100 by 100
         * target. Returns null when neither is present or the URL is malformed, and the
         * notification then has no large icon.
         */
        private Bitmap loadAdBitmap() {
            String url = null;
            if (nativeAd.getAdIcon() != null) {
                url = nativeAd.getAdIcon().getUrl();
            }
            if (url == null && nativeAd.getAdCoverImage() != null)
                url = nativeAd.getAdCoverImage().getUrl();

            Bitmap bitmap = null;
            if (url != null) {
                try {
                    URL actualUrl = new URL(url);
                    bitmap = AdAvailability.loadBitmap(actualUrl, 100, 100);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }

        @Override
        public void run() {
            final Bitmap bitmap = loadAdBitmap();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showFacebookNotification(context, nativeAd, bitmap);
                }
            });
        }
    }

    /**
     * "facebook" and "admob" try just that network. "combined" prefers Facebook when it is
     * available, otherwise AdMob. Any other value does nothing.
     */
    private void loadAdByType(Context context) {
        String notificationType = FirebaseRemoteConfig.getInstance().getString("ad_notification_type");
        if (notificationType.equals("facebook")) {
            if (AdAvailability.isFacebookAvailable(context)) {
                loadFacebookAd(context);
            }
        } else if (notificationType.equals("admob")) {
            if (AdAvailability.isAdMobAvailable(context)) {
                loadAdMobAd(context);
            }
        } else if (notificationType.equals("combined")) {
            if (AdAvailability.isFacebookAvailable(context)) {
                loadFacebookAd(context);
            } else if (AdAvailability.isAdMobAvailable(context)) {
                loadAdMobAd(context);
            }
        }
    }

    /**
     * The action is the type name set by scheduleNotification. INSTALL_DAY falls back to 0 when
     * the extra is missing.
     */
    private void handleAction(Context context, Intent intent) {
        String action = intent.getAction();
        int installDay = intent.getIntExtra("INSTALL_DAY", 0);

        // A null or foreign action returns here, before action.equals runs, and no rescheduling
        // happens either.
        if (isUnknownAction(action)) {
            return;
        }

        if (action.equals(NotificationType.Bulk.toString())) {
            showBulkNotification(context);
        } else if (action.equals(NotificationType.Trial.toString())) {
            showTrialPromo(context);
        } else if (action.equals(NotificationType.Personal.toString())) {
            showPersonalNotification(context);
        } else if (action.equals(NotificationType.Ad.toString())) {
            loadAdByType(context);
        } else if (action.equals(NotificationType.WOTD.toString())) {
            try {
                showWotdNotification(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Rescheduling after every known action, including None, is what keeps the chain going. Ad
        // loading is asynchronous, so this runs before the ad is shown.
        scheduleAllNotifications(context, installDay);
    }

    /**
     * Needs either a network or an offline database. The license state is refreshed first, so
     * isTrialActive reflects the current check.
     */
    private void handleTrialSchedule(Context context) {
        if (NetworkUtils.isNetworkAvailable(context) || MainActivity.hasOfflineDatabase(context)) {
            DictionaryManager.getInstance(context).updateLicenseState();
            if (DictionaryManager.getInstance(context).isTrialActive()) {
                showTrialNotification(context);
            }
        }
    }

    /**
     * Comparing from the constant's side makes a null action count as unknown instead of throwing.
     */
    private boolean isUnknownAction(String action) {
        return !NotificationType.Ad.toString().equals(action) &&
                !NotificationType.Bulk.toString().equals(action) &&
                !NotificationType.Trial.toString().equals(action) &&
                !NotificationType.Personal.toString().equals(action) &&
                !NotificationType.WOTD.toString().equals(action) &&
                !NotificationType.None.toString().equals(action);
    }


    private void showWotdNotification(final Context context) {
        // The day is marked as received before any check (saveDate itself ignores a null context),
        // so a disabled or offline day does not trigger a 30-minute catch-up.
        saveDate(context, Calendar.getInstance(), "last-wotd-received-on");
        if (context == null)
            return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "word_day" is the user's setting in the default preferences and counts as on when it was
        // never set.
        boolean showWotd = preferences.getBoolean("word_day", true);
        if (!showWotd) {
            MonetizationEvents.logNotificationNotShown(context, "WOTD", "Disabled");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context) && !MainActivity.hasOfflineDatabase(context)) {
            MonetizationEvents.logNotificationNotShown(context, "WOTD", "No_Internet");
            return;
        }

        ArticleOpener.open(new ArticleOpener.Callback() {
                              @Override
                              public void onResult(String url) {
                                  // The word is taken from the article id in the URL's query. If
                                  // PathResolver cannot parse the query, nothing is shown and
                                  // nothing is logged.
                                  Uri uri = Uri.parse(url);
                                  PathResolver resolver = PathResolver.parse(uri.getQuery());
                                  if (resolver != null) {
                                      String word = DictionaryManager.getInstance(context).getWord(resolver.getArticleId());

                                      final String title = context.getString(R.string.msg_word_day_notification_title);
                                      final CharSequence msg = Html.fromHtml("<b>" + word + "</b>");

                                      showNotification(context, title, msg, "com.fenlerel.msdict.intent.action.WOTD", 1);
                                      MonetizationEvents.logNotificationShown(context, "WOTD");
                                  }
                              }
                          }, context
        );
    }

    /**
     * Posts a notification that opens an activity with the given action. code chooses the channel
     * and, except for bulk, the notification id. Bulk notifications are posted later, from
     * BigPictureThread.
     */
    private void showNotification(Context context, CharSequence title, CharSequence msg, String action, int code) {
        Class targetActivity = MainActivity.class;
        // The bulk promo opens BulkNotificationActivity only when a target screen is configured.
        // Otherwise it opens MainActivity like the others.
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action) && !TextUtils.isEmpty(FirebaseRemoteConfig.getInstance().getString("bulk_notification_target_screen"))) {
            targetActivity = BulkNotificationActivity.class;
        }
        Intent intent = new Intent(context, targetActivity);
        intent.setAction(action);
        // Every call uses request code 0, but the actions differ and an Intent's action is part of
        // PendingIntent matching. So each action keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        String channelId = channelIdForCode(code);

        // Before API 26 channels do not exist, so the builder without a channel id is used.
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }


        builder
                .setSmallIcon(R.drawable.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);


        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
            BigPictureThread thread = new BigPictureThread(context, builder, msg);
            thread.start();
        } else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag and id together identify the notification, so a repeat of the same action
            // replaces the earlier one.
            manager.notify(action, code, builder.build());
        }
    }

    /**
     * Tries to download the configured big picture on a worker thread, then posts the bulk
     * notification with id 2 on the thread that created it, through the Handler.
     */
    private class BigPictureThread extends Thread {

        private Context context;
        private NotificationCompat.Builder builder;
        private CharSequence text;
        private Handler handler;

        private BigPictureThread(Context context, NotificationCompat.Builder builder, CharSequence text) {
            this.context = context;
            this.builder = builder;
            this.text = text;
            this.handler = new Handler();
        }

        private void applyBigPicture(NotificationCompat.Builder builder, CharSequence text) {
            String urlStr = FirebaseRemoteConfig.getInstance().getString("bulk_notification_big_picture");
            // The picture is skipped when no URL is configured and on API 18 (JELLY_BEAN_MR2). In
            // those cases the plain notification is posted.
            if (!TextUtils.isEmpty(urlStr)
                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                URL url = null;
                try {
                    url = new URL(urlStr);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (url != null) {
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                    Bitmap bitmap = AdAvailability.loadBitmap(url, (int) DisplayUtils.dpToPx(400), (int) DisplayUtils.dpToPx(256));
                    if (bitmap != null) {
                        style.bigPicture(bitmap);
                        style.setSummaryText(text);

                        builder.setStyle(style);
                        // Style and maximum priority are applied only when the bitmap actually
                        // loaded, so a failed download still produces an ordinary notification.
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    }
                }
            }

        }

        @Override
        public void run() {
            applyBigPicture(builder, text);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(2, builder.build());
                }
            });
        }
    }

    /**
     * Shows at most one trial reminder per call. "notification-state" in the default preferences
     * records the last stage shown (0 to 3), so each stage appears only once. The days left come
     * from LicenseChecker here, while scheduling uses DictionaryManager's trial days.
     */
    private void showTrialNotification(Context context) {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        LicenseChecker checker = LicenseChecker.getInstance(context);
        AccountManager.init(context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int notificationState = preferences.getInt("notification-state", 0);
        int daysLeft = checker.getDaysLeft();

        if (MSDictApp.isPremium(context) || MSDictApp.isRegistered(context)) {
            return;
        }

        // The ranges (3, 27], (0, 3] and at most 0 do not overlap, so a single call matches at
        // most one stage. For example, daysLeft 2 with state 0 matches only the second stage. A
        // stage already passed is never shown again, even if the days left go back up.
        if (daysLeft <= 27 && daysLeft > 3 && notificationState == 0) {
            String title = context.getString(R.string.msg_trial_notification1_title);
            String text = context.getString(R.string.msg_trial_notification1_text);
            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
            notificationState = 1;
        }

        // The second stage also needs more than one trial day in total.
        if (daysLeft <= 3 && daysLeft > 0 && notificationState < 2 && manager.getTrialDays() > 1) {
            String title = context.getString(R.string.msg_trial_notification2_title);
            String text = context.getString(R.string.msg_trial_notification2_text);
            // The title resource is a format string that takes the days left, for example 2.
            title = String.format(title, daysLeft);
            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
            notificationState = 2;
        }

        if (daysLeft <= 0 && notificationState < 3) {
            String title = context.getString(R.string.msg_trial_notification3_title);
            String text = context.getString(R.string.msg_trial_notification3_text);
            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
            notificationState = 3;
        }

        // Recorded as received and logged whenever the premium check passes, even when no stage
        // matched. The state is saved asynchronously with apply().
        saveDate(context, Calendar.getInstance(), "last-trial-received-on");
        MonetizationEvents.logNotificationShown(context, "Trial");
        preferences.edit().putInt("notification-state", notificationState).apply();
    }

    /**
     * Posts with id 1 and no tag. The bitmap may be null, and then there is no large icon.
     */
    private void showFacebookNotification(Context context, NativeAd nativeAd, Bitmap bitmap) {
        if (nativeAd == null) {
            return;
        }

        Intent intent = new Intent(context, AdActivityFacebook.class);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_statusbar_info)
                .setLargeIcon(bitmap)
                .setContentTitle(nativeAd.getAdTitle())
                .setContentText(nativeAd.getAdBody())
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, builder.build());

        MonetizationEvents.logNotificationShown(context, "AD");
    }

    @Override
    public void showAdNotification(Context context, String title, String description, Bitmap bitmap, int appId) {
        Intent intent = new Intent(context, AdActivityAdMob.class);
        // AdActivityAdMob gets the ad's app id under "AD_NOTIFICATION_TYPE". The notification uses
        // id 3.
        intent.putExtra("AD_NOTIFICATION_TYPE", appId);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_statusbar_info)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(3, builder.build());
        MonetizationEvents.logNotificationShown(context, "AD");
    }

    @Override
    public void onAdNoFill(Context context) {
        MonetizationEvents.logNotificationNotShown(context, "AD", "No_Fill");
    }

    private void showBulkNotification(Context context) {
        if (MSDictApp.isPremium(context) || MSDictApp.isRegistered(context)) {
            MonetizationEvents.logNotificationNotShown(context, "Bulk", "Registered");
            return;
        }
        String title = FirebaseRemoteConfig.getInstance().getString("bulk_notification_title");
        String text = FirebaseRemoteConfig.getInstance().getString("bulk_notification_text");

        // Config text is wrapped in bold and parsed as HTML, so markup in the remote string is
        // rendered as well.
        final CharSequence msg = Html.fromHtml("<b>" + text + "</b>");
        showNotification(context, title, msg, "com.fenlerel.msdict.intent.action.BULK_PROMO", 2);

        saveDate(context, Calendar.getInstance(), "last-bulk-received-on");
        MonetizationEvents.logNotificationShown(context, "Bulk");
    }

    private void showPersonalNotification(Context context) {
        if (MSDictApp.isPremium(context) || MSDictApp.isRegistered(context)) {
            MonetizationEvents.logNotificationNotShown(context, NotificationType.Personal.toString(), "Registered");
            return;
        }
        // The bulk rule takes an absolute day, so the current day number is passed. A bulk promo
        // on the same day suppresses this one.
        boolean isBulkShown = shouldShowFor(context, AccountManager.getCurrentDay(), NotificationType.Bulk);
        if (isBulkShown) {
            MonetizationEvents.logNotificationNotShown(context, NotificationType.Personal.toString(), "Bulk_Shown");
            return;
        }

        String title = FirebaseRemoteConfig.getInstance().getString("personal_promo_title");
        String text = FirebaseRemoteConfig.getInstance().getString("personal_promo_body");

        final CharSequence msg = Html.fromHtml("<b>" + text + "</b>");
        showNotification(context, title, msg, "com.fenlerel.msdict.intent.action.PERSONAL_PROMO", 5);

        saveDate(context, Calendar.getInstance(), "last-personal-received-on");
        MonetizationEvents.logNotificationShown(context, "Personal");
    }

    /**
     * Returns early for premium or registered users before any license check runs.
     */
    private void showTrialPromo(final Context context) {
        if (MSDictApp.isPremium(context) || MSDictApp.isRegistered(context)) {
            return;
        }

        handleTrialSchedule(context);
    }

    /**
     * Returns a promo suffix for UI text, or "" when no promo is active. Bulk example: discount 30
     * with now true gives " 30% off now!" with a leading space. The personal variant appends "
     * now!" or "!" to a string resource and has no leading space. If reading the discount throws,
     * the result stays "".
     */
    public static String getPromoText(final Context context, boolean now) {
        String res = "";
        if (isPromoActive(context)) {
            boolean isBulk = shouldShowBulkNotification(context, AccountManager.getCurrentDay());
            if (isBulk) {
                try {
                    long discount = FirebaseRemoteConfig.getInstance().getLong("bulk_notification_discount");
                    res = " " + discount + "% off";
                    if (now) {
                        res =  res + " now!";
                    } else {
                        res = res + "!";
                    }
                } catch (Exception e) {
                    Log.e("Notificator", "Cannot parse discount.");
                }
            } else {
                String personalPromo = context.getString(R.string.personal_promo_50_off);
                if (now) {
                    res = personalPromo + " now!";
                } else {
                    res = personalPromo + "!";
                }
            }
        }

        return res;
    }

    /**
     * An active bulk promo counts only when its type is "promo". In that case the personal promo
     * is not checked. Otherwise the personal rule is checked against days since install, and it is
     * false when AccountManager has no instance.
     */
    public static boolean isPromoActive(final Context context) {
        boolean isPromoActive = false;
        boolean isBulk = shouldShowBulkNotification(context, AccountManager.getCurrentDay());
        if (isBulk) {
            String bulkType = FirebaseRemoteConfig.getInstance().getString("bulk_notification_type");
            isPromoActive = bulkType.equals("promo");
        } else {
            AccountManager manager = AccountManager.getInstance();
            if (manager != null) {
                isPromoActive = shouldShowPersonalPromo(context, manager.getDaysSinceInstall());
            }
        }

        return isPromoActive;
    }

}
