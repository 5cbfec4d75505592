/*
 * Gives the offer dialog base class an app name from a string resource, an icon drawable and a
 * literal store package name for the store listing it points to.
 */
package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.msdict.viewer.R;

public class AppTranslator extends OfferDialog {

	@Override
	protected String getAppName() {
		return getString(R.string.app_name_translator);
	}

	@Override
	protected int getIconResId() {
		return R.drawable.ic_translator;
	}

	@Override
	protected String getStorePackage() {
		return "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
	}
}
