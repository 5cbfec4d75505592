/*
 * Shows a dialog that offers either removing ads or continuing with them. The remove button logs
 * an event once, starts the "Remove_Ads" purchase when the host is MainActivity, and closes the
 * dialog; the continue button saves the choice and closes it. Every dismissal while the dialog is
 * attached sets the "choice" flag in default shared preferences if it is not already set, so
 * hasSavedChoice turns true whichever way the dialog was closed. Unless remove was tapped, each
 * dismissal also logs a continue-with-ads event.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class RemoveAdsFragment extends BaseDialog {
	public static final String TAG = RemoveAdsFragment.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null)
			removeAdsChosen = false;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		removeAdsButton = (Button) v.findViewById(R.id.buttonRemoveAds);
		removeAdsButton.setBackground(ThemeDrawables.buyButtonDrawable(getActivity()));
		continueWithAdsButton = (Button) v.findViewById(R.id.buttonContinueWithAds);

		removeAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag keeps repeated taps from logging more than once per instance, and it
				// also stops onDismiss from logging the continue event.
				if(!removeAdsChosen) {
					MonetizationEvents.logEvent(getActivity(), "RemoveAds_Remove_Ads");
					removeAdsChosen = true;
				}
				// With any other host no purchase starts, but the dialog still closes.
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).startPurchase("Remove_Ads");
				}
				dismiss();
			}
		});
		continueWithAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChoice();
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The stored flag records only that the dialog was answered, not which answer was given,
		// so it is set after a remove tap too. The isAdded check is needed because saving requires
		// the activity.
		if (isAdded() && !hasSavedChoice(getActivity())) {
			saveChoice();
		}

		// Runs on every dismissal, including a cancel by back press, whenever remove was not
		// tapped in this instance.
		if(!removeAdsChosen) {
			MonetizationEvents.logEvent(getActivity(), "RemoveAds_Continue_With_Ads");
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.remove_ads;
	}

	private Button removeAdsButton;
	private Button continueWithAdsButton;
	private boolean removeAdsChosen;

	/**
	 * Does nothing while detached; apply writes the value asynchronously.
	 */
	private void saveChoice() {
		if (isAdded()) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putBoolean("choice", true);
			editor.apply();
		}
	}

	/**
	 * Gives false until saveChoice has stored the flag once.
	 */
	public static boolean hasSavedChoice(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("choice", false);
	}
}
