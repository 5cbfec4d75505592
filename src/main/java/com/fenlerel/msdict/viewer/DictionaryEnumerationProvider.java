/*
 * Publishes this app's dictionaries to other apps as a read-only cursor with id, name and pack
 * columns. query returns null before Android O; otherwise it fills rows from DictionaryManager,
 * naming each row after the app label. Insert, delete, update and getType change nothing and
 * return null or 0.
 */
package com.fenlerel.msdict.viewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class DictionaryEnumerationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor matrixCursor = null;


        // Before Android O, callers get null rather than an empty cursor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        final String[] columns = {"id", "name", "pack"};
        matrixCursor = new MatrixCursor(columns);

        addDictionaryRows(matrixCursor);

        return matrixCursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Adds nothing when DictionaryManager returns no array or the app label cannot be read,
     * leaving an empty cursor that still has the three columns.
     */
    private void addDictionaryRows(MatrixCursor matrixCursor) {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext());
        DictionaryInfo[] dictionaryInfos = dictionaryManager.getDictionaries();
        if (dictionaryInfos == null) {
            return;
        }

        String packageName = getContext().getPackageName();
        String appName = null;
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            appName = applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // A single dictionary is named just by the app label. With several, each name gets the
        // dictionary name in parentheses, for example "App (English)", and an empty array adds no
        // rows. The pack column holds this app's package name on every row.
        if (dictionaryInfos.length == 1) {
            matrixCursor.addRow(new Object[]{dictionaryInfos[0].getFileKey(), appName, packageName});
        } else {
            for (DictionaryInfo dictionaryInfo : dictionaryInfos) {
                matrixCursor.addRow(new Object[]{dictionaryInfo.getFileKey(), appName +
                        " (" + dictionaryInfo.getName() + ")", packageName});
            }
        }
    }
}
