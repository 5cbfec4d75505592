/*
 * Handles each start request on a new thread. The thread copies the response from the given
 * address into a ".part" file beside the target, then renames it over the target, so the target
 * changes only after a complete copy. A static flag marks a download in progress: it is set when a
 * request arrives and cleared when the thread ends, whether the copy worked or failed, after which
 * the service stops itself.
 */
package com.fenlerel.msdict.viewer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a dictionary's data from its download address into its place on the device, on a
 * thread of its own; the data replace the old only once they are whole.
 */
public class DownloadService extends Service {
    static final String EXTRA_URL = "url";
    static final String EXTRA_FILE = "file";

    /**
     * Volatile because the worker thread clears it while other threads read it through isRunning.
     */
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(intent.getStringExtra(EXTRA_URL), new File(intent.getStringExtra(EXTRA_FILE)));
                } catch (Exception e) {
                    Log.w("DownloadService", "download failed", e);
                } finally {
                    running = false;
                    stopSelf();
                }
            }
        }).start();
        // The system does not restart the service if it is killed mid-download.
        return START_NOT_STICKY;
    }

    private static void download(String url, File file) throws Exception {
        // For a target "en.dat" the bytes go to "en.dat.part" first.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        // A failed rename throws here, and run logs the failure.
        if (!part.renameTo(file)) {
            throw new java.io.IOException("Cannot replace " + file);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
