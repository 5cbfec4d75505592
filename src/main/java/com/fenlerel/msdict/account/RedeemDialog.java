/*
 * Shows a text field for a redeem code; OK trims the input and, when AccountManager.isValidCode
 * accepts it, passes it to a new LicenseRegistration with this fragment as its listener, and
 * otherwise shows a toast. On dismissal the optional dismiss listener runs, and then the host
 * activity finishes when the argument "closeOnExit" is set.
 */
package com.fenlerel.msdict.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.fenlerel.msdict.registration.LicenseRegistration;
import com.fenlerel.msdict.viewer.R;

/**
 * Asks for a redeem code. A well-formed code goes to the licence server, as registration sends one,
 * and its answer is shown.
 */
public class RedeemDialog extends DialogFragment implements LicenseRegistration.Listener {
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Cancel and back both leave this true; OK sets it false even when the code is then rejected.
     */
    private boolean cancelled = true;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText code = new EditText(getActivity());
        code.setHint(R.string.redeem_code_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.redeem_title)
                .setView(code)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = false;
                        String input = code.getText().toString().trim();
                        if (AccountManager.isValidCode(input)) {
                            new LicenseRegistration(RedeemDialog.this).submitCode(input);
                        } else {
                            Toast.makeText(getActivity(), R.string.reg_code_not_valid, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }

    @Override
    public Activity getHostActivity() {
        // Gives the registration the fragment's current activity, which is null once the fragment
        // is detached.
        return getActivity();
    }

    @Override
    public void onRegistrationChanged(boolean success) {
        // The dismiss listener reads the licence itself.
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        // The activity is finished only when the arguments carry closeOnExit as true and the
        // fragment is still attached; the dismiss listener has already run by then.
        if (getArguments() != null && getArguments().getBoolean("closeOnExit") && getActivity() != null) {
            getActivity().finish();
        }
    }
}
