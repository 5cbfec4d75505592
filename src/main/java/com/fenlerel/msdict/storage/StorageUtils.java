package com.fenlerel.msdict.storage;

import android.content.Context;
import android.os.Environment;

import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots that all the publisher's apps on the device share: the shared storage, and on
 * request the removable card too.
 */
public class StorageUtils {

    public static List<String> getDataDirs(Context context, boolean withRemovable) {
        List<String> dirs = new ArrayList<>();
        // The shared storage is always the first root.
        dirs.add(Environment.getExternalStorageDirectory().getPath());
        String card = MSDictApp.getExternalSdCardPath();
        // The card is added only when asked for and when MSDictApp reports a path.
        if (withRemovable && card != null) {
            dirs.add(card);
        }
        return dirs;
    }
}
