package com.fenlerel.msdict.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The user's account on this device: an id and the day of installation, kept in the preferences.
 * Days are counted from the epoch. No licence server can be reached from here, so an account has
 * no licence of its own.
 */
public class AccountManager {
    /**
     * Milliseconds per day: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static AccountManager instance;

    public static final List<Listener> callbacks = new ArrayList<>();

    public interface Listener {
        default void onChanged() {
        }

        default void onReady() {
        }
    }

    private final SharedPreferences preferences;
    private final int installDay;
    private final String userId;

    private AccountManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Only on first run are the install day and a random id written, and they are written
        // together, so each is present whenever the other is.
        if (!preferences.contains("account-install-day")) {
            preferences.edit()
                    .putInt("account-install-day", getCurrentDay())
                    .putString("account-user-id", UUID.randomUUID().toString())
                    .apply();
        }
        // apply() updates the in-memory preferences at once, so these reads see the values just
        // written.
        installDay = preferences.getInt("account-install-day", getCurrentDay());
        userId = preferences.getString("account-user-id", null);
    }

    public static synchronized void init(Context context) {
        // Only the first call builds the instance and sends onReady; later calls do nothing.
        if (instance == null) {
            instance = new AccountManager(context);
            // The list is copied so that a listener can add or remove listeners from inside its
            // callback.
            for (Listener listener : new ArrayList<>(callbacks)) {
                listener.onReady();
            }
        }
    }

    /**
     * Sets the account up for the product; the ids go to the licence server, which grants the
     * licence.
     */
    public static void create(Context context, short catalogId, short productId, short siteId, short version) {
        init(context);
    }

    /**
     * A registration code is four groups of four letters or digits, joined by dashes.
     */
    public static boolean isValidCode(String code) {
        // "AB12-CD34-EF56-GH78" matches. Surrounding spaces fail, which is why RedeemDialog trims
        // first.
        return code != null && code.matches("[A-Za-z0-9]{4}(-[A-Za-z0-9]{4}){3}");
    }

    public static synchronized AccountManager getInstance() {
        return instance;
    }

    public static void addListener(Context context, Listener listener) {
        // init runs before the add, so a listener added here never receives onReady from this
        // call.
        init(context);
        callbacks.add(listener);
    }

    public static int getCurrentDay() {
        // Whole days since the epoch in UTC, so the day changes at UTC midnight rather than local
        // midnight.
        return (int) (System.currentTimeMillis() / DAY);
    }

    public int getInstallDay() {
        return installDay;
    }

    public int getDaysSinceInstall() {
        // 0 on the day of installation.
        return getCurrentDay() - installDay;
    }

    public String getUserId() {
        return userId;
    }

    public void setTransactionId(String transactionId) {
        preferences.edit().putString("account-transaction-id", transactionId).apply();
    }

    public void addPurchase(String kind) {
        preferences.edit().putBoolean("account-purchase-" + kind, true).apply();
    }

    /**
     * Licences are granted by the licence server only.
     */
    public boolean isLicensed() {
        return false;
    }

    public boolean hasActiveLicense() {
        return false;
    }

    public boolean isActivated() {
        return hasActiveLicense();
    }

    public boolean isPending() {
        return false;
    }

    public void signOut() {
        // Only the transaction id is dropped; the install day, user id and purchases stay.
        preferences.edit().remove("account-transaction-id").apply();
        for (Listener listener : new ArrayList<>(callbacks)) {
            listener.onChanged();
        }
    }
}
