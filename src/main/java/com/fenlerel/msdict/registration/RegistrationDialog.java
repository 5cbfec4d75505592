package com.fenlerel.msdict.registration;

import android.app.Activity;

import com.fenlerel.msdict.viewer.R;

/**
 * Asks for the registration code of the product.
 */
public class RegistrationDialog extends InputDialog {

    /**
     * An InputDialog titled with the registration title; the validator decides which codes can be
     * submitted.
     */
    public RegistrationDialog(Activity activity, int id, Listener listener, Validator validator) {
        super(activity, id, R.string.title_register, listener, validator);
    }
}
