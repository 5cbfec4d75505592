/*
 * Turns exceptions into alert dialogs, choosing the text by exception type, and shows at most one
 * alert at a time. showError sends audio errors to a fixed message, a dictionary change to a
 * DictionaryManager reset plus a message, I/O errors first to network and storage checks, and
 * anything else to the exception's own message. Every message shown goes through showAlert, which
 * sets the shared dialogShowing flag after a successful show; the shared dismiss listener clears
 * it. While the flag is set, further alerts are dropped, not queued.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import java.io.IOException;

import com.fenlerel.audio.player.AudioException;
import com.fenlerel.util.Assertions;
import com.fenlerel.msdict.engine.data.DictionaryChangedException;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class ErrorDialogs {
    static boolean dialogShowing = false;
    
    static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
        }
    };
    
    public static void showError(Context ctx, Throwable ex) {
        showError(ctx, ex, null);
    }
    
    public static void showError(Context ctx, Throwable ex, DialogInterface.OnClickListener listener) {
        if (ctx != null) {
            if (ex instanceof AudioException) {
                showErrorMessage(ctx, getErrorMessage(ctx, (AudioException)ex), listener);
            }
            else if (ex instanceof DictionaryChangedException) {
                if (ctx != null) {
                    // Resets the dictionary state before telling the user it changed.
                    DictionaryManager.reset(ctx);
                    showErrorMessage(ctx, ctx.getString(R.string.message_dictionary_changed), listener);
                }
            }
            else if (ex instanceof IOException && handleConnectionProblem(ctx, listener)) {
                // just do nothing, message already shown
            }
            else {
                // Also reached for I/O errors when handleConnectionProblem reported nothing. A
                // null message falls back to toString(), which then gives just the class name.
                String message = ex.getMessage();
                if (message == null) {
                    message = ex.toString();
                }

                // messages mentioning an index are not shown
                if (TextUtils.isEmpty(message) || !message.contains("index")) {
                    // An empty message is still shown, and the "index" match is case-sensitive.
                    showErrorMessage(ctx, message, listener);
                }
            }
        }
    }
    
    public static boolean handleConnectionProblem(Context ctx, DialogInterface.OnClickListener listener) {
        boolean result = false;
        
        ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not in the connected state, counts as a connection problem.
        if (info == null || info.getState() != NetworkInfo.State.CONNECTED) {
            showAlert(ctx, ctx.getString(R.string.msg_network_unavailable_title), ctx.getString(R.string.msg_network_unavailable), listener);
            result = true;
        }
        else {
            // Only storage type 0 is checked against external storage state; for any other type
            // the result stays false.
            int storageType = DictionaryManager.getInstance(ctx).getStorageType(ctx);
            if (storageType == 0) {
                // A shared card gets its own message, and any other non-mounted state gets the
                // general not-mounted message.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    showAlert(ctx, ctx.getString(R.string.title_sdcard_not_available), ctx.getString(R.string.msg_sdcard_shared), listener);
                    result = true;
                }
                else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    showAlert(ctx, ctx.getString(R.string.title_sdcard_not_available), ctx.getString(R.string.msg_sdcard_not_mounted), listener);
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    public static void showErrorMessage(Context ctx, String message, DialogInterface.OnClickListener listener) {
        showAlert(ctx, ctx.getString(R.string.error_title), message, listener);
    }
    
    public static void showAlert(Context ctx, String title, String message, DialogInterface.OnClickListener listener) {
        if (ctx != null && !dialogShowing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(message);
            builder.setTitle(title);
            // With a listener, the positive button becomes Retry and calls it, and cancel just
            // closes; without one, a single OK closes.
            if (listener != null) {
                builder.setPositiveButton(R.string.btn_retry, listener);
                builder.setNegativeButton(android.R.string.cancel, null);
            } else {
                builder.setPositiveButton(android.R.string.ok, null);
            }
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(dismissListener);
            // The flag is set only after show() returns, so a failed show does not block later
            // alerts.
            try {
                dialog.show();
                dialogShowing = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public static String getErrorMessage(Context ctx, AudioException ex) {
        return ctx.getString(getErrorMessageRes(ex.getErrorCode()));
    }
    
    /**
     * Codes 1 to 8 all map to the same audio message. Any other code hits the assertion, and res
     * stays 0 if execution continues.
     */
    static int getErrorMessageRes(int code) {
        int res = 0;
        
        switch (code) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            res = R.string.msg_audio_error;
            break;
        
        default:
            Assertions.assertTrue(false);
        }
        
        return res;
    }
}
