/*
 * Shows a non-cancelable dialog that asks the dictionary manager whether the index has changed,
 * offers to cache it, and then shows caching progress. On resume it enqueues a ChangedDatabaseTask
 * for a check URL. The content length that task reports in onStart becomes a size message with a
 * Yes button. Pressing Yes enqueues a CachingTask, whose onStart, onProgress and onComplete
 * rewrite the message and finally show Close and allow cancelling. Both tasks write straight to
 * the views found in onCreateView, and the static active flag tracks whether the dialog is
 * resumed.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.msdict.engine.model.url.CacheRequest;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class CacheIndexDialog extends DialogFragment implements View.OnClickListener {

    /**
     * True from onResume until onPause. It is static, so every instance shares it and other code
     * can read it without a reference to the dialog.
     */
    public static boolean active = false;

    private ProgressBar progressBar;
    private TextView messageText;
    private Button cancelButton;
    private Button yesButton;
    private Button closeButton;

    /**
     * Content length from the latest onStart of either task, narrowed to int and used as the total
     * in the messages.
     */
    private int total;

    /**
     * Latest count from CachingTask.onProgress, shown against total.
     */
    private int progress;

    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Stays null until Yes is pressed. Once it is set, onResume no longer enqueues the database
     * check.
     */
    private CachingTask cachingTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and taps outside do nothing until CachingTask.onComplete makes the dialog
        // cancelable again.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogBody = null;
        // Without a dialog window there is nothing to style, so the fragment dismisses itself and
        // returns no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
        } else {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
            // The no-title feature is requested here, before DialogFragment sets the returned view
            // as the window content.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialogBody = inflater.inflate(R.layout.dialog_cache_index, null, false);
            progressBar = (ProgressBar) dialogBody.findViewById(R.id.progressCaching);
            messageText = (TextView) dialogBody.findViewById(R.id.textCacheMessage);
            cancelButton = (Button) dialogBody.findViewById(R.id.buttonCancel);
            yesButton = (Button) dialogBody.findViewById(R.id.buttonYes);
            closeButton = (Button) dialogBody.findViewById(R.id.buttonClose);

            cancelButton.setOnClickListener(this);
            yesButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
        }

        return dialogBody;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // The check is enqueued on every resume until caching starts, so returning to the dialog
        // asks again, but not while caching runs or after it.
        if (cachingTask == null)
            checkDatabase();
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    private void checkDatabase() {
        // Each call builds a fresh request and enqueues a new task, and the answer arrives through
        // ChangedDatabaseTask.onStart.
        String url = buildCheckUrl();
        ChangedDatabaseTask task = new ChangedDatabaseTask(url);
        DictionaryManager.getInstance(getActivity()).enqueue(task);
    }

    private class ChangedDatabaseTask extends ArticleCallback {

        public ChangedDatabaseTask(String url) {
            super(url);
        }

        @Override
        public void onStart(long contentLength, long totalRead) {
            super.onStart(contentLength, totalRead);

            total = (int) contentLength;
            // The reported length is scaled by 0.064 for the message, e.g. a length of 1000 passes
            // 64.0 to the format string.
            float mb = total * 0.064f;
            String message = String.format(getString(R.string.database_changed_message), mb);
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
            // The question replaces the spinner, Yes appears, and the cancel button now reads no.
            progressBar.setVisibility(View.GONE);

            yesButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getString(R.string.no));
        }

        @Override
        public void onComplete() {
            super.onComplete();
        }

        @Override
        protected Context provideContext() {
            return CacheIndexDialog.this.getContext();
        }

    }

    private void startCaching() {
        String url = buildCacheUrl();
        // The field is set before enqueueing, so a resume while caching runs does not start
        // another check.
        cachingTask = new CachingTask(url);
        DictionaryManager.getInstance(getActivity()).enqueue(cachingTask);
    }

    private class CachingTask extends ArticleCallback {
        public CachingTask(String url) {
            super(url);
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // Caching is done, so Close replaces Cancel and the dialog becomes cancelable.
            messageText.setText("Caching completed!");
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            setCancelable(true);
        }

        @Override
        public void onProgress(int progress) {
            super.onProgress(progress);
            CacheIndexDialog.this.progress = progress;
            // For example, after onStart reported 200 and progress 50 arrives, the text reads
            // Caching 50 of 200.
            messageText.setText("Caching " + CacheIndexDialog.this.progress + " of " + total);
        }

        @Override
        public void onStart(long contentLength, long totalRead) {
            super.onStart(contentLength, totalRead);
            total = (int) contentLength;
            messageText.setText("Caching 0 of " + total);
        }

        @Override
        protected Context provideContext() {
            return CacheIndexDialog.this.getContext();
        }

    }

    private String buildCheckUrl() {
        CacheRequest cacheRequest = new CacheRequest();
        cacheRequest.setDictionaryId((byte) -1);
        // Same request as buildCacheUrl except for the type byte. The result is the dictionary
        // key, a question mark and the request's string form.
        cacheRequest.setType((byte) 5);

        String params = cacheRequest.toString();
        String dictKey = DictionaryManager.getInstance(getActivity()).getCurrentDictionaryUrl();
        // When no current dictionary URL is known, the file key of the first listed dictionary is
        // used instead.
        if (dictKey == null) {
            DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getActivity()).getDictionaries();
            if (dictionaries != null && dictionaries.length > 0) {
                dictKey = dictionaries[0].getFileKey();
            }
        }
        return dictKey + "?" + params;
    }

    private String buildCacheUrl() {
        CacheRequest cacheRequest = new CacheRequest();
        cacheRequest.setDictionaryId((byte) -1);
        cacheRequest.setType((byte) 4);

        String params = cacheRequest.toString();
        // Always uses the first dictionary, unlike buildCheckUrl, which prefers the current one.
        // This requires getDictionaries to return a non-empty array.
        return DictionaryManager.getInstance(getActivity()).getDictionaries()[0].getFileKey()
                + "?" + params;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(View button) {
        if (button == cancelButton) {
            // Cancel, whether pressed at the question or during caching, shows a separate message
            // dialog and closes this one.
            AlertDialog laterDialog = new AlertDialog.Builder(getActivity()).create();
            laterDialog.setMessage(getString(R.string.message_cache_index_later));
            laterDialog.show();
            dismiss();
        } else if (button == yesButton) {
            // Yes switches the question to progress mode, relabels the other button as cancel, and
            // enqueues the caching task.
            yesButton.setVisibility(View.GONE);
            cancelButton.setText(getString(R.string.btn_cancel));
            progressBar.setVisibility(View.VISIBLE);
            startCaching();
        } else if (button == closeButton) {
            // Close only becomes visible after caching completes.
            dismiss();
        }
    }
}
