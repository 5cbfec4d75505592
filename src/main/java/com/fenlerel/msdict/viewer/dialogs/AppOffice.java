/*
 * Supplies the offer dialog base class with one app's display name, icon and store package, each a
 * fixed resource or literal.
 */
package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.msdict.viewer.R;

public class AppOffice extends OfferDialog {

	@Override
	protected String getAppName() {
		return getString(R.string.app_name_office);
	}

	@Override
	protected int getIconResId() {
		return R.drawable.ic_office;
	}

	@Override
	protected String getStorePackage() {
		return "com.fenlerel.office";
	}
}
