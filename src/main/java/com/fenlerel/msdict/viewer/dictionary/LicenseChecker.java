package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.provider.Settings;

import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.viewer.DictionaryInfo;

/**
 * The trial state of the product: the days and uses left before the trial ends.
 */
public class LicenseChecker {
    /**
     * Created on the first call and kept for the process; creation is not synchronized.
     */
    private static LicenseChecker instance;

    private final DictionaryManager manager;

    private LicenseChecker(Context context) {
        manager = DictionaryManager.getInstance(context);
    }

    public static LicenseChecker getInstance(Context context) {
        if (instance == null) {
            // The application context is passed so the singleton does not keep an activity alive.
            instance = new LicenseChecker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Days of the trial left; 0 for a product that is not a trial.
     */
    public int getDaysLeft() {
        return manager.isTrial() ? manager.getDaysLeft() : 0;
    }

    /**
     * The device's id, which the shop and the licence server know it by.
     */
    public static String getImei(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A product is registered when the licence server activated the account for it.
     */
    public boolean isProductRegistered(int productType, int siteId) {
        // Before the account manager exists, the product counts as not registered.
        return AccountManager.getInstance() != null && AccountManager.getInstance().isActivated();
    }

    /**
     * The dictionary's data must be fetched: they are not on the device, or an older version is.
     */
    public boolean needsDownload(String dictionaryId, int version) {
        DictionaryInfo info = manager.findDictionary(dictionaryId, null);
        // True when the dictionary is unknown, when its local file is gone though it is still
        // listed, or when an older version is installed. For example, version 3 installed and 4
        // asked means a download; 4 or 5 installed means none.
        return info == null || !manager.getLocalFile(info).exists() || info.getVersion() < version;
    }

    /**
     * A product key is activated when the licence server activated the account with it.
     */
    public boolean isActivated(String productId, String productKey) {
        return AccountManager.getInstance() != null && AccountManager.getInstance().isActivated();
    }

    /**
     * Uses of the trial left: a trial can be used while it has days left.
     */
    public int getRemaining() {
        // A product that is not a trial always gives 1. A trial gives 1 while days remain and 0
        // once they run out.
        return !manager.isTrial() || manager.getDaysLeft() > 0 ? 1 : 0;
    }
}
