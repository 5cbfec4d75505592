/*
 * Wires the dialog's two buttons and its dismissal to a Listener, passing the caller's id to every
 * callback so that one listener can serve several dialogs. Submit runs the text through the
 * Validator first. Both buttons dismiss the dialog, so onDismiss follows onSubmit or onCancel.
 */
package com.fenlerel.msdict.registration;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

/**
 * A dialog that asks for one line of text; the validator's error shows under the field until the
 * text is valid, and only valid text is submitted.
 */
public class InputDialog extends Dialog {

    public interface Listener {
        void onSubmit(int id, String input);

        void onCancel(int id);

        void onDismiss(int id);
    }

    public interface Validator {
        boolean isValid(int id, String input);

        String getErrorMessage();
    }

    public InputDialog(Activity activity, final int id, int title, final Listener listener, final Validator validator) {
        super(activity);
        setTitle(title);
        setContentView(R.layout.input_dialog);
        final EditText input = (EditText) findViewById(R.id.text_input_label);
        final TextView error = (TextView) findViewById(R.id.text_input_error);
        ((Button) findViewById(R.id.button_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed before validation, so the validator and onSubmit
                // see the same text: "  ab " arrives as "ab".
                String text = input.getText().toString().trim();
                if (!validator.isValid(id, text)) {
                    error.setText(validator.getErrorMessage());
                    error.setVisibility(View.VISIBLE);
                    // The dialog stays open with the text kept, so the user can correct it.
                    return;
                }
                listener.onSubmit(id, text);
                // Dismissing fires the dismiss listener, so onDismiss runs right after onSubmit.
                dismiss();
            }
        });
        ((Button) findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(id);
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                // Also runs when the dialog closes any other way, e.g. by the back key, and then
                // without any onCancel.
                listener.onDismiss(id);
            }
        });
    }
}
