/*
 * Shows a dialog with up to two payment choices, card and Google, and hides each choice that is
 * not in the list passed to newInstance. Card is also hidden below Android 5.0 (Lollipop).
 * getEnabledPaymentMethods builds such a list from a hyphen-separated Firebase Remote Config
 * value, and onCreate reads the list back from the arguments before the view is built. Tapping
 * card starts card payment on PurchaseActivity, and tapping Google starts billing through
 * BillingManager; the dialog then closes.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;

public class PaymentMethodFragment extends BaseDialog implements View.OnClickListener {
	public static final String TAG = PaymentMethodFragment.class.getCanonicalName();

	/**
	 * The list goes into the arguments bundle rather than a field, so it comes back in onCreate
	 * when the framework re-creates the fragment.
	 */
	public static PaymentMethodFragment newInstance(ArrayList<String> enabledMethods) {
		PaymentMethodFragment f = new PaymentMethodFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("payment-methods", enabledMethods);
		f.setArguments(args);
		return f;
	}

	private ArrayList<String> enabledMethods;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With no arguments or no list, enabledMethods stays null, hasPaymentMethod then returns
		// false for both methods, and both rows are hidden.
		if (getArguments() != null) {
			if (getArguments().containsKey("payment-methods")) {
				enabledMethods = getArguments().getStringArrayList("payment-methods");
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The two rows are looked up only when the base class returns a view; otherwise the fields
		// keep whatever they held before.
		if (v != null) {
			paymentCardLayout = (LinearLayout) v.findViewById(R.id.linearPaymentCard);
			googlePayLayout = (LinearLayout) v.findViewById(R.id.linearPaymentGoogle);
		}

		if (paymentCardLayout != null) {

			// The listener is attached even when the row is then hidden, so its visibility alone
			// decides whether it can be tapped.
			paymentCardLayout.setOnClickListener(this);

			if(!isCardAvailable()) {
				paymentCardLayout.setVisibility(View.GONE);
			} else {
				paymentCardLayout.setVisibility(View.VISIBLE);
			}
		}

		if (googlePayLayout != null) {

			googlePayLayout.setOnClickListener(this);

			if(!isGoogleAvailable()) {
				googlePayLayout.setVisibility(View.GONE);
			} else {
				googlePayLayout.setVisibility(View.VISIBLE);
			}
		}

		return v;
	}

	private LinearLayout paymentCardLayout;
	private LinearLayout googlePayLayout;

	public static ArrayList<String> getEnabledPaymentMethods() {
		ArrayList<String> list = new ArrayList<>();

		FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// For example, "google-card" splits into "google" and "card". "card" is dropped below
		// Lollipop, unknown tokens are skipped, and a repeated token is added again. An empty
		// value gives an empty list.
		String enabledMethods = firebaseRemoteConfig.getString("payment_method");

		if (!TextUtils.isEmpty(enabledMethods)) {
			String[] methods = enabledMethods.split("-");

			for (String item : methods) {
				if ("google".equals(item)) {
					list.add(item);
				} else if ("card".equals(item) && isSupportedVersion()) {
					list.add(item);
				}
			}
		}

		return list;
	}

	@Override
	protected int getMaxHeight() {
		return 200;
	}

	@Override
	protected int getMaxWidth() {
		return 350;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.payment_method_dialog;
	}

	/**
	 * Linear search by equals; a null list or a null method name gives false.
	 */
	private boolean hasPaymentMethod(String method) {
		boolean found = false;
		if (enabledMethods != null && method != null) {
			for (String item : enabledMethods) {
				if (method.equals(item)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	private boolean isCardAvailable() {
		// The version is checked here as well, so a list that was not built by
		// getEnabledPaymentMethods still cannot show card below Lollipop.
		return hasPaymentMethod("card") && isSupportedVersion();
	}

	private boolean isGoogleAvailable() {
		return hasPaymentMethod("google");
	}

	public static boolean isSupportedVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@Override
	protected void updateSize() {
		applyDialogSize();
	}

	@Override
	public void onClick(View view) {
		// The card path casts the host activity, so this dialog must be hosted by a
		// PurchaseActivity.
		if (view == paymentCardLayout) {
			((PurchaseActivity) getActivity()).startCardPayment();
		} else if (view == googlePayLayout) {
			// Google billing needs the host to be a BillingListener. An IllegalStateException from
			// startBilling is shown as a long toast, while a host of the wrong type throws.
			if (getActivity() instanceof BillingManager.BillingListener) {
				try {
					BillingManager.startBilling(getActivity(), false, (BillingManager.BillingListener) getActivity());
				} catch (IllegalStateException ex) {
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				throw new IllegalStateException("PaymentMethodFragment must be called from activity that implements BillingManager.BillingListener.");
			}
		}
		// Reached after either row is tapped, including when startBilling failed and a toast was
		// shown.
		dismiss();
	}
}
