/*
 * Sends the code, the product id and the device id to the licence server. Success is counted only
 * when the server returns no refusal and the account then reads as activated, and the listener
 * hears the outcome either way.
 */
package com.fenlerel.msdict.registration;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenlerel.license.LicenseServer;
import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseChecker;

/**
 * Registers the product with a code at the licence server and tells the listener the outcome; a
 * refusal is shown to the user.
 */
public class LicenseRegistration {

    public interface Listener {
        Activity getHostActivity();

        void onRegistrationChanged(boolean success);
    }

    private final Listener listener;

    public LicenseRegistration(Listener listener) {
        this.listener = listener;
    }

    public void submitCode(String code) {
        Activity activity = listener.getHostActivity();
        String refusal = LicenseServer.activate(code, DictionaryManager.getInstance(activity).getStatus().getProductId(),
                LicenseChecker.getImei(activity));
        // A null refusal alone is not enough; the account must also report itself activated.
        boolean success = refusal == null && AccountManager.getInstance().isActivated();
        if (!success) {
            new AlertDialog.Builder(activity).setTitle(R.string.title_register).setMessage(refusal)
                    .setPositiveButton(R.string.btn_ok, null).show();
        }
        // Runs after any alert has been shown, with false on every kind of failure.
        listener.onRegistrationChanged(success);
    }
}
