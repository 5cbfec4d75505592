/*
 * Handles the tap-to-translate exchange between dictionary apps as broadcasts, with onReceive
 * routing query, response and notify to their handlers. A query addressed to this package is
 * answered with a response broadcast of its stored settings. A response whose package-query names
 * this package is stored and switches tap-to-translate on or off. A notify from another package
 * triggers a delayed reload from TTTSettingsStore. The static helpers list receiving packages and
 * send notify broadcasts.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.util.List;
import java.util.Random;

public class TTTReceiver extends BroadcastReceiver{

    public TTTReceiver(){}
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and a null action throws NullPointerException.
        String action = intent.getAction();
        if (action.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
            answerQuery(context, intent);
            return;
        }
        if (action.equals("com.fenlerel.msdict.intent.action.ttt.response")) {
            applyResponse(context, intent);
            return;
        }
        if (action.equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
            handleNotify(context, intent);
        }
    }

    /**
     * Lists the receivers the package manager resolves for the query action, which can include
     * this app's own; TTTProvider.notifyOthers uses it to find peers.
     */
    public static List<ResolveInfo> queryReceivers(Context context) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.query");
        return context.getPackageManager().queryBroadcastReceivers(intent, 0);
    }

    /**
     * The package-target extra must be present, since equals is called on it. Settings and
     * defaults match TTTProvider.respond, and package-query is echoed so the asker recognises its
     * reply.
     */
    private void answerQuery(Context context, Intent intent) {
        String targetPackageName = intent.getStringExtra("package-target");
        String queryCallerPackage = intent.getStringExtra("package-query");
        if (targetPackageName.equals(context.getPackageName())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String dictPackage = sp.getString("ttt_dict_package", null);
            boolean translateSwitch = sp.getBoolean("ttt_translate_switch", true);
            String promptType = sp.getString("ttt_prompt_type", context.getString(R.string.settings_ttt_prompt_icon));

            Intent responseIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
            responseIntent.putExtra("ttt-enabled", translateSwitch);
            responseIntent.putExtra("ttt-package-selected", dictPackage);
            responseIntent.putExtra("ttt-prompt-type", promptType);
            responseIntent.putExtra("package-query", queryCallerPackage);
            context.sendBroadcast(responseIntent);
        }
    }
    /**
     * Applies a response only when it answers this package's own query. A missing or empty
     * ttt-package-selected means this app, and a missing ttt-enabled means enabled. commit blocks
     * until written, and tap-to-translate is then enabled only when the chosen dictionary is this
     * package.
     */
    private void applyResponse(Context context, Intent intent) {
        String queryPackage = intent.getStringExtra("package-query");
        if (context.getPackageName().equals(queryPackage)){
            String newDict = intent.getStringExtra("ttt-package-selected");
            if (TextUtils.isEmpty(newDict)) {
                newDict = context.getPackageName();
            }
            boolean translateSwitch = intent.getBooleanExtra("ttt-enabled", true);
            String promptType = intent.getStringExtra("ttt-prompt-type");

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
     * Of the notify extras only package-notifier is read; the values come from TTTSettingsStore.
     * nextInt(1500) gives 0 to 1499 ms. new Handler() binds to the looper of the thread running
     * onReceive, and the runnable keeps using context after onReceive returns. Only changed keys
     * are put, and apply saves them asynchronously.
     */
    private void handleNotify(final Context context, Intent intent) {
        String notifierPackage = intent.getStringExtra("package-notifier");
        if (!context.getPackageName().equals(notifierPackage)) {
            int delay = new Random().nextInt(1500);
            // reload the settings after a random delay of up to 1.5 s
            Handler handler = new Handler();
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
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
            , delay);

        }
    }
    /**
     * Reinitialises TTTSettingsStore and refreshes tap-to-translate without changing the stored
     * preferences.
     */
    public static void refresh(Context context) {
        TTTSettingsStore.init(context);
        MSDictApp.refreshTapToTranslate(context);
    }

    /**
     * Each sendNotify method broadcasts notify with this package as notifier plus one changed
     * value. Receivers skip their own broadcasts and, as handleNotify shows, reread settings
     * instead of reading that value.
     */
    public static void sendNotifyPackage(Context context, String dictPackage) {
        Intent responseIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        responseIntent.putExtra("package-notifier", context.getPackageName());
        responseIntent.putExtra("ttt-package-selected", dictPackage);
        context.sendBroadcast(responseIntent);
    }
    public static void sendNotifyEnabled(Context context, boolean enabled) {
        Intent responseIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        responseIntent.putExtra("package-notifier", context.getPackageName());
        responseIntent.putExtra("ttt-enabled", enabled);
        context.sendBroadcast(responseIntent);
    }
    public static void sendNotifyPromptType(Context context, String promptType) {
        Intent responseIntent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        responseIntent.putExtra("package-notifier", context.getPackageName());
        responseIntent.putExtra("ttt-prompt-type", promptType);
        context.sendBroadcast(responseIntent);
    }
}
