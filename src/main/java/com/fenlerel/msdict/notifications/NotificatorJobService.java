/*
 * Turns a notification due at a given time into a persisted job. When the job runs, it becomes a
 * broadcast to Notificator that carries the type name as its action and the install day as an
 * extra, the same shape the alarm broadcast has on older versions.
 */
package com.fenlerel.msdict.notifications;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * From Android 8 on, the local notifications are scheduled as jobs; a job hands its notification
 * type to Notificator as the alarm broadcast does on older versions.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService {

    public static void scheduleJob(Context context, int installDay, long showTime, Notificator.NotificationType type) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("type", type.toString());
        extras.putInt("INSTALL_DAY", installDay);
        // The job id is 1000 plus the type's ordinal, so each type has one job id, and scheduling
        // the same type again replaces its pending job. The latency is the time left until
        // showTime, clamped to 0 once that time has passed.
        JobInfo job = new JobInfo.Builder(1000 + type.ordinal(), new ComponentName(context, NotificatorJobService.class))
                .setMinimumLatency(Math.max(0, showTime - System.currentTimeMillis()))
                .setExtras(extras)
                .setPersisted(true)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(this, Notificator.class);
        intent.setAction(params.getExtras().getString("type"));
        intent.putExtra("INSTALL_DAY", params.getExtras().getInt("INSTALL_DAY"));
        sendBroadcast(intent);
        // The broadcast does all the work, so returning false ends the job at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means an interrupted job is not rescheduled.
        return false;
    }
}
