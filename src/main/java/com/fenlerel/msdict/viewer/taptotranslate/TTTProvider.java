/*
 * Serves tap-to-translate requests that other dictionary apps send as content queries, and sends
 * this app's own notifications to them. query dispatches on the selection string. A state request
 * returns a one-row cursor. A settings query is answered by broadcast. A response is written to
 * the default SharedPreferences and switches tap-to-translate on or off. A notify reloads from
 * TTTSettingsStore. notifyOthers is the sending side, and isAppVisible reads the state cursor back
 * from this app's own provider. The preference keys are the same ones TTTReceiver uses for the
 * broadcast form of these actions.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.util.List;

/*
 * Exchanges tap-to-translate settings between dictionary applications.
 * The selection argument of a query names the action:
 *   ttt.app.state - returns a cursor with the app's visibility state
 *   ttt.query     - broadcasts the current settings as a ttt.response
 *   ttt.response  - saves the settings passed in the projection
 *   ttt.notify    - reloads the settings after another app changed them
 */

public class TTTProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selection must be non-null, since equals is called on it; every branch except the state
        // request returns null.
        if (selection.equals("com.fenlerel.msdict.intent.action.ttt.app.state")) {
            //pass back state
            return buildStateCursor();
        }
        // All six projection slots are read before the action is checked, so a projection shorter
        // than six throws ArrayIndexOutOfBoundsException, even for notify, which uses only slot 5.
        // Slot 3 counts as true only for "true", ignoring case.
        if (projection != null) {
            String targetPkg = projection[0];
            String callerPkg = projection[1];
            String dictPkg = projection[2];
            boolean translateSwitch = Boolean.valueOf(projection[3]);
            String promptType = projection[4];
            String notifierPkg = projection[5];
            if(selection.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
                // invokes the respond method
                respond(this.getContext(), targetPkg, callerPkg);
                return null;
            }
            // Slot 1 is passed as saveSettings' target, so settings are stored only when the
            // caller slot names this package.
            if(selection.equals("com.fenlerel.msdict.intent.action.ttt.response")) {
                //  invokes the saveSettings with caller and dictionary settings
                saveSettings(this.getContext(), callerPkg, dictPkg, translateSwitch, promptType);
                return null;
            }
            if(selection.equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
                // accepts notifier package
                syncSettings(this.getContext(), notifierPkg);
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Answers only when the query is addressed to this package. Defaults are no dictionary,
     * enabled, and the settings_ttt_prompt_icon string. The caller is echoed so that only the
     * asking app applies the reply in TTTReceiver.applyResponse.
     */
    private void respond(Context context, String targetPackageName, String queryCallerPackage) {
        if (targetPackageName.equals(context.getPackageName())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String dictPackage = sp.getString("ttt_dict_package", null);
            boolean translateSwitch = sp.getBoolean("ttt_translate_switch", true);
            String promptType = sp.getString("ttt_prompt_type", context.getString(R.string.settings_ttt_prompt_icon));

            Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
            intent.putExtra("ttt-enabled", translateSwitch);
            intent.putExtra("ttt-package-selected", dictPackage);
            intent.putExtra("ttt-prompt-type", promptType);
            intent.putExtra("package-query", queryCallerPackage);
            context.sendBroadcast(intent);
        }
    }
    /**
     * Writes only when targetPkg is this package, and commit blocks until the values are stored.
     * An empty dictPkg means this app: "" becomes its own package and tap-to-translate is enabled,
     * while a dictPkg naming another app disables it here.
     */
    private void saveSettings(Context context, String targetPkg, String dictPkg,
                              boolean translateSwitch, String promptType){
        if (context.getPackageName().equals(targetPkg)) {
            String newDict = context.getPackageName();
            if (!TextUtils.isEmpty(dictPkg)) {
                newDict = dictPkg;
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("ttt_dict_package", newDict);
            editor.putBoolean("ttt_translate_switch", translateSwitch);
            editor.putString("ttt_prompt_type", promptType);
            editor.putBoolean("ttt_settings_initialized", true);

            editor.commit();

            if (context.getPackageName().equals(newDict))
                MSDictApp.enableTapToTranslate(context);
            else
                MSDictApp.disableTapToTranslate(context);
        }
    }
    /**
     * Ignores notifications this package sent itself. New values come from TTTSettingsStore, not
     * from the query, and only keys that changed are put. apply then writes them asynchronously
     * while refreshTapToTranslate runs at once; unlike TTTReceiver.handleNotify, nothing is
     * delayed.
     */
    private void syncSettings(Context context, String notifyPkg) {
        if (!context.getPackageName().equals(notifyPkg)) {
           SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
           SharedPreferences.Editor editor = sp.edit();
           boolean oldSwitch = sp.getBoolean("ttt_translate_switch", true);
           String oldDict = sp.getString("ttt_dict_package", null);
           String oldPromptType = sp.getString("ttt_prompt_type", null);

           TTTSettingsStore.init(context);
           TTTSettingsStore.getInstance().hasSavedData(context);
           boolean newSwitch = TTTSettingsStore.getInstance().isEnabled();
           String newDict = TTTSettingsStore.getInstance().getDictPackage();
           String newPromptType = TTTSettingsStore.getInstance().getPromptType();

           if (newSwitch != oldSwitch) {
              editor.putBoolean("ttt_translate_switch", newSwitch);
           }
           if (!newDict.equals(oldDict)) {
              editor.putString("ttt_dict_package", newDict);
           }
           if (!newPromptType.equals(oldPromptType)) {
              editor.putString("ttt_prompt_type", newPromptType);
           }
           editor.apply();
           MSDictApp.refreshTapToTranslate(context);
        }
    }

    /**
     * The single "visible" column holds the Boolean from MSDictApp.isAppVisible, which the static
     * isAppVisible reads back through its string form.
     */
    private MatrixCursor buildStateCursor() {
        String[] col = new String[] { "visible" };
        MatrixCursor mc = new MatrixCursor(col);
        mc.addRow(new Object[] { MSDictApp.isAppVisible() });
        return mc;
    }
    /**
     * Finds peers through TTTReceiver.queryReceivers and skips this package, addressing each by
     * its package name plus ".TTTProvider". The notify branch of query reads only slot 5, so the
     * dictionary name in slot 2 and "false" in slot 3 are not used there. A returned cursor is
     * closed, and null is the normal reply.
     */
    public static void notifyOthers(Context context, String dictPackageName) {
        List<ResolveInfo> receivers = TTTReceiver.queryReceivers(context);
        for (ResolveInfo info : receivers) {
            if (!context.getPackageName().equals(info.activityInfo.packageName)) {
                String tttProvider = info.activityInfo.packageName + ".TTTProvider";
                String legacyUri = "content://" + tttProvider;
                String[] projection = new String[] { "",
                                                     "",
                                                     dictPackageName,
                                                     "false",
                                                     "",
                                                     context.getPackageName()};
                Cursor answer = context.getContentResolver().query(
                        Uri.parse(legacyUri), projection, "com.fenlerel.msdict.intent.action.ttt.notify",
                        null, null);
                if (answer != null) {
                    answer.close();
                }
            }
        }
    }
    /**
     * Queries this app's own provider and parses column 0 as a Boolean string, returning true when
     * there is no cursor or no row; finally closes any cursor that was returned.
     */
    public static boolean isAppVisible(Context context) {
        String tttProvider = context.getPackageName() + ".TTTProvider";
        tttProvider = "content://" + tttProvider;
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(tttProvider),
                null,
                "com.fenlerel.msdict.intent.action.ttt.app.state",
                null, null);
        try {
            if ((cursor != null) && (cursor.moveToFirst())) {
                return Boolean.valueOf(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }
}
