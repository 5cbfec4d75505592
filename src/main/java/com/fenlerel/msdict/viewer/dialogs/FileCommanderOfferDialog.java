/*
 * Fills the offer dialog with one app's icon, its display name string and its store package id for
 * the listing link.
 */
package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.msdict.viewer.R;

public class FileCommanderOfferDialog extends OfferDialog {


    @Override
    protected int getIconResId() {
         return R.drawable.ic_file_commander;
    }

    @Override
    protected String getAppName() {
        return getString(R.string.app_name_fc);
    }

    @Override
    protected String getStorePackage() {
        return "com.fenlerel.fileman";
    }

}
