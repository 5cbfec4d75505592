/*
 * Base activity that ties billing setup to the activity lifecycle and sends purchase results to
 * abstract hooks in subclasses. Billing starts on first creation when shouldShowBilling allows it,
 * and again on a resume after a stop for subscribed users. startPurchaseFlow either goes straight
 * to the one enabled payment method or shows a method chooser. "google" launches BillingManager,
 * and "card" starts a web activity with request code 4101, whose result intent
 * handlePurchaseResult reads. The BillingManager callbacks onInappStatus and onSubscriptionStatus
 * update the purchase flags kept by MSDictApp and then call the hooks.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.common.DeviceInfo;
import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.account.RedeemDialog;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseChecker;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class PurchaseActivity extends BaseActivity implements BillingManager.PurchaseListener {
    /*
     * Billing lifecycle
     */

    private boolean wasStopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the activity is being recreated, so billing setup is not
        // repeated then.
        if (savedInstanceState == null && shouldShowBilling()) {
            startBillingSetup();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows onStop restarts billing, and only for subscribed users;
        // resetting the flag keeps a plain pause and resume from triggering it.
        if (wasStopped && MSDictApp.isSubscribed(this)) {
            startBillingSetup();
        }
        wasStopped = false;
    }

    @Override
    protected void onStop() {
        wasStopped = true;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /* Intent handlers */

    protected void startBilling(BillingManager.PurchaseType type) {
        try {
            // The second argument is true when LicenseChecker reports zero or fewer remaining; an
            // IllegalStateException from the launch is shown as a toast instead of crashing the
            // activity.
            BillingManager.launchPurchase(this, LicenseChecker.getInstance(this).getRemaining() <= 0, this, type);
        } catch (IllegalStateException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RESULT_OK is handled. The "RESPONSE_CODE" extra defaults to -1; code 0 expects a card
     * PurchaseResult, code 6 reports a billing error, and any other code is ignored silently.
     */
    protected void handlePurchaseResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                int response = data.getIntExtra("RESPONSE_CODE", -1);
                switch (response) {
                    case 0: {
                        if (data.hasExtra("INAPP_PURCHASE_DATA")) {
                            Serializable serializableData = data.getSerializableExtra("INAPP_PURCHASE_DATA");

                            // The instanceof test alone already fails for null, so an absent or
                            // foreign object ends in the cast error message.
                            if(serializableData != null && serializableData instanceof PayWithCardWebActivity.PurchaseResult){

                                PayWithCardWebActivity.PurchaseResult cardPurchaseResult = (PayWithCardWebActivity.PurchaseResult) serializableData;

                                if(!TextUtils.isEmpty(cardPurchaseResult.transactionId)){

                                    // The transaction id is stored first, then the device's
                                    // subscription type goes through onSubscriptionStatus as if
                                    // billing had reported it, then the update and refresh hooks
                                    // run.
                                    AccountManager.getInstance().setTransactionId(cardPurchaseResult.transactionId);

                                    onSubscriptionStatus(DeviceInfo.getSubscriptionType(this));

                                    onPurchaseUpdated();
                                    onPurchaseRefresh();

                                }else{
                                    showPaymentError("No transaction id");
                                }

                            }else{
                                showPaymentError("Cannot cast serializable");
                            }


                        } else {
                            showPaymentError("No purchase data.");
                        }
                        break;
                    }
                    case 6: {
                        showPaymentError("Billing error.");
                        break;
                    }
                }
            } else {
                showPaymentError("No response data");
            }
        }
    }

    public void checkPurchaseState() {
        // When the account becomes licensed but is not yet marked purchased, the flag is set and
        // onPurchaseListReady runs; when it is not licensed but the flag says purchased, the
        // account is signed out.
        AccountManager.addListener(this, new AccountManager.Listener() {
            @Override
            public void onChanged() {
                if (AccountManager.getInstance().isLicensed()) {
                    if (!MSDictApp.isPurchased(PurchaseActivity.this)) {
                        MSDictApp.setPurchased(true, PurchaseActivity.this);
                        onPurchaseListReady();
                    }
                } else {
                    if (MSDictApp.isPurchased(PurchaseActivity.this)) {
                        AccountManager.getInstance().signOut();
                    }
                }
            }
        });
    }

    public void startCardPayment() {
        Intent intent = new Intent(this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);
        // The web flow shows a progress bar and does not turn warnings into errors; its result
        // comes back under request code 4101.
        startActivityForResult(intent, 4101);
    }

    public void purchaseOneTime() {
        startPurchaseFlow(BillingManager.PurchaseType.OneTime);
    }

    public void startPurchaseFlow(BillingManager.PurchaseType type) {
        ArrayList<String> paymentMethods = PaymentMethodFragment.getEnabledPaymentMethods();

        // Exactly one enabled method skips the chooser; zero or several methods show the
        // PaymentMethodFragment with the list.
        if (paymentMethods.size() == 1) {
            purchaseByMethod(paymentMethods.get(0), type);
        } else {
            showPaymentMethodDialog(paymentMethods);
        }
    }

    public void purchaseByMethod(String method, BillingManager.PurchaseType type) {
        if (method != null) {
            // A null or unrecognized method string does nothing.
            switch (method) {
                case "google":
                    startBilling(type);
                    break;
                case "card":
                    startCardPayment();
                    break;
            }
        }
    }

    protected void startBillingSetup(){
        BillingManager.init(this, this);
    }

    protected void showPaymentError(String message) {

        final String text = getString(R.string.alipay_payment_error_msg) + ": " + message;

        // The event name is the message with spaces and colons turned into underscores, so
        // "Payment error: No data" becomes "Payment_error__No_data".
        MonetizationEvents.logEvent(this, text.replace(" ","_").replace(":", "_"));

        // The dialog is built on the UI thread whichever thread reported the error, and it can
        // only be closed with OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(PurchaseActivity.this).setMessage(text).
                        setPositiveButton(R.string.btn_ok, null).
                        setCancelable(false).
                        show();

            }
        });
    }

    public void showPaymentMethodDialog(final ArrayList<String> methods) {
        // Posting to a Handler delays adding the fragment until a later pass of this thread's
        // message loop; commitAllowingStateLoss avoids an exception if state was already saved.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(PaymentMethodFragment.newInstance(methods), PaymentMethodFragment.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    public void showRedeemDialog(final boolean closeOnExit) {

        AccountManager accountsManager = AccountManager.getInstance();

        // No dialog is shown when there is no AccountManager or it has an operation pending.
        if (accountsManager == null || accountsManager.isPending()) {
            return;
        }

        // Removes any RedeemDialog already shown so that only one is on screen.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        final RedeemDialog redeemDialog = new RedeemDialog();
        Bundle args = new Bundle();
        args.putBoolean("closeOnExit", closeOnExit);
        redeemDialog.setArguments(args);

        redeemDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The activity closes after the dialog only when a licence is now active and the
                // dialog was not cancelled.
                if (AccountManager.getInstance().hasActiveLicense() && !redeemDialog.isCancelled()) {
                    finish();
                }
            }
        });

        redeemDialog.show(getSupportFragmentManager(), "RedeemDialog");

    }

    //Listener callbacks

    @Override
    public void onInappStatus(String status) {

        switch (status) {
            case "INAPP_NONE":
                // On INAPP_NONE the subscription flag is cleared only if it was set; dictionaries
                // are then reloaded, and defaults are loaded if none remain.
                if (MSDictApp.isSubscribed(this)) {
                    MSDictApp.setSubscribed(false, this);

                    onPurchaseDone();

                    DictionaryManager.getInstance(this).refresh();
                    if (!DictionaryManager.getInstance(this).hasDictionaries()) {
                        DictionaryManager.getInstance(this).loadDefaultDictionaries();
                    }
                }
                break;

            case "INAPP_ID_MONTHLY":
            case "INAPP_ID_QUARTERLY":
            case "INAPP_ID_YEARLY":
            case "INAPP_ID_MONTHLY_PROMO":
            case "INAPP_ID_QUARTERLY_PROMO":
            case "INAPP_ID_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY":
            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_20":
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
                // Any subscription id sets the subscribed flag; nothing in this branch clears it.
                if (!MSDictApp.isSubscribed(this)) {
                    MSDictApp.setSubscribed(true, this);
                }
                break;
            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
            case "INAPP_ID_NORMAL":
            case "INAPP_OTHER": {
                // One-time ids store "registered" from BillingManager's answer; a failure in
                // addPurchase is swallowed so the preference is still written.
                boolean registered = true;
                if (BillingManager.isRegistered(this)) {
                    checkPurchaseState();

                    try {
                        AccountManager.getInstance().addPurchase("inapp");
                    } catch (Exception e) {
                    }

                } else {
                    registered = false;
                }
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putBoolean("registered", registered);
                edit.apply();
                break;
            }
        }

        // Runs for every status, including ones no case matches.
        onPurchaseStateChanged();
    }

    @Override
    public void onSubscriptionStatus(String status) {
        // Subscription statuses set the subscribed flag and run three hooks; "one-time" sets the
        // purchased flag, records an "inapp" purchase and runs only the state hook; any other
        // status is ignored.
        switch (status) {
            case "subscription":
            case "subscription-triple":
                MSDictApp.setSubscribed(true, this);
                onPurchaseStateChanged();
                onPurchaseUpdated();
                onPurchaseRefresh();
                break;
            case "one-time":
                MSDictApp.setPurchased(true, this);
                AccountManager.getInstance().addPurchase("inapp");
                onPurchaseStateChanged();
                break;
        }
    }

    //Abstract methods

    protected abstract void onPurchaseListReady();

    /**
     * Called at the end of every onInappStatus call and for each recognized subscription status.
     */
    protected abstract void onPurchaseStateChanged();

    /**
     * Called when INAPP_NONE clears an existing subscription, before the dictionaries are
     * reloaded.
     */
    protected abstract void onPurchaseDone();

    /**
     * Called after a card transaction is stored and for the subscription statuses, followed by
     * onPurchaseRefresh.
     */
    protected abstract void onPurchaseUpdated();

    protected abstract void onPurchaseRefresh();

    /**
     * Checked only in onCreate on first creation to decide whether billing setup starts.
     */
    protected abstract boolean shouldShowBilling();

}
