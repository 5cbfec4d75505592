/*
 * Fills in the three values the offer dialog base class asks for: an app name from a string
 * resource, a drawable icon and a fixed store package.
 */
package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.msdict.viewer.R;

public class AppQpdfs extends OfferDialog {

	@Override
	protected String getAppName() {
		return getString(R.string.app_name_qpdfs);
	}

	@Override
	protected int getIconResId() {
		return R.drawable.ic_qpdfs;
	}

	@Override
	protected String getStorePackage() {
		return "com.fenlerel.mobiscanner";
	}
}
