/*
 * Answers the offer dialog base class's three hooks with this app's name resource, its icon
 * drawable and a literal store package string.
 */
package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.msdict.viewer.R;

public class AppUbReader extends OfferDialog {

	@Override
	protected String getAppName() {
		return getString(R.string.app_name_ub_reader);
	}

	@Override
	protected int getIconResId() {
		return R.drawable.ic_ubreader;
	}

	@Override
	protected String getStorePackage() {
		return "com.fenlerel.ubreader_west";
	}
}
