/*
 * Shows a non-cancelable dialog that asks whether to relink favorites, then runs
 * FavoritesHelper.relinkFavorites and counts its callbacks. onCreateView reads the expected count
 * and resets the done count. The relink button hides itself, shows the spinner and passes a
 * Runnable, and each run of it advances the count. When the count reaches the expected total the
 * dialog dismisses itself, and until then the message shows progress.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.FavoritesHelper;
import com.fenlerel.msdict.viewer.R;

public class FavoritesRelinkDialog extends DialogFragment implements View.OnClickListener {

    private ProgressBar progressBar;
    private TextView messageText;
    private Button cancelButton;
    private Button relinkButton;

    private int totalCount;
    private int doneCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogBody = null;
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
        } else {
            // Read and reset each time the view is built, so a recreated view counts from zero.
            totalCount = FavoritesHelper.getRelinkCount(getActivity());
            doneCount = 0;

            getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialogBody = inflater.inflate(R.layout.dialog_favorites_relink, null, false);
            progressBar = (ProgressBar) dialogBody.findViewById(R.id.progressCaching);
            messageText = (TextView) dialogBody.findViewById(R.id.textCacheMessage);
            cancelButton = (Button) dialogBody.findViewById(R.id.buttonCancel);
            relinkButton = (Button) dialogBody.findViewById(R.id.buttonRelink);

            cancelButton.setOnClickListener(this);
            relinkButton.setOnClickListener(this);
        }

        return dialogBody;
    }

    @Override
    public void onClick(View button) {
        if (button == cancelButton) {
            // Cancel shows a separate message dialog and closes this one without relinking.
            AlertDialog laterDialog = new AlertDialog.Builder(getActivity()).create();
            laterDialog.setMessage(getString(R.string.message_favorites_relink_later));
            laterDialog.show();
            dismiss();
        } else if (button == relinkButton) {
            relinkButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            FavoritesHelper.relinkFavorites(getActivity(), new Runnable() {

                @Override
                public void run() {
                    // With totalCount 3, the first two runs show 1 of 3 and 2 of 3, and the third
                    // run dismisses the dialog.
                    doneCount++;
                    if (doneCount == totalCount) {
                        dismiss();
                    } else {
                        messageText.setText("Remaping " + doneCount + " of " + totalCount);
                    }
                }
            });
        }
    }
}
