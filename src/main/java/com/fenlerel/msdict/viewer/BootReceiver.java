/*
 * On any broadcast delivered to it, fetches Firebase Remote Config over the local XML defaults. On
 * success or failure alike, it activates the fetched values, schedules notifications and tells
 * MSDictApp the fetch has ended, then finishes the pending broadcast result.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.notifications.Notificator;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Keeps the process alive until the fetch has answered and the notifications are scheduled.
        final PendingResult result = goAsync();
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are set before the fetch so config values exist even when the fetch fails.
        remoteConfig.setDefaults(R.xml.default_config);
        Task<Void> fetchTask = remoteConfig.fetch();

        fetchTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                remoteConfig.activateFetched();
                Notificator.scheduleNotifications(context);
                MSDictApp.onRemoteConfigFetched(context);
                // A task fires either its success or its failure listener, so finish runs exactly
                // once.
                result.finish();
            }
        });
        fetchTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed fetch runs the same steps, so notifications are still scheduled without
                // network; activateFetched applies any values fetched earlier.
                remoteConfig.activateFetched();
                Notificator.scheduleNotifications(context);
                MSDictApp.onRemoteConfigFetched(context);
                result.finish();
            }
        });
    }
}
