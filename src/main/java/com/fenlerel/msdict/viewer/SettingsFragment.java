/*
 * Builds the settings screen from an XML preference resource, then on every resume re-reads
 * download, cache-index, license and app flags to enable, disable, relabel or remove individual
 * preferences. Click listeners on the download, cache-index, redeem and translate entries hand the
 * action to MainActivity. The cache-index dialog is given this fragment, which implements
 * OnDismissListener, and onDismiss re-evaluates that entry. The host is assumed to be a
 * MainActivity because several steps cast getActivity() without checking. onCreate must assign
 * settings before onResume reads it.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseChecker;

/**
 * 
 * 
 * Provides a setting page for "Settings" menu
 * 
 */
public class SettingsFragment extends PreferenceBaseFragment implements
		DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener {

	/**
	 * Shared DictionaryManager instance, assigned in onCreate and read by setupWordDay and
	 * setupRedeemCode on every resume.
	 */
	private DictionaryManager settings;

	public SettingsFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		settings = DictionaryManager.getInstance(getContext());
		setHasOptionsMenu(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).onContentFragmentCreated();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// All setup steps run on each resume, so preference states pick up downloads or purchases
		// that finished while the screen was away.
		setupActionBar();
		updateDownloadPreference();
		updateCacheIndexPreference();
		setupWordDay();
		setupCircleShare();
		setupRedeemCode();
		setupTranslateGroup();
		setupTheme();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast is unchecked, so this listener must only be attached to ListPreference
		// instances.
		ListPreference listPreference = (ListPreference) preference;
		// Set the value
		listPreference.setValue((String) newValue);
		// Show the selected entry as summary
		listPreference.setSummary(listPreference.getEntry());
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs after the cache-index dialog closes, so the entry turns disabled once caching has
		// made that state apply.
		updateCacheIndexPreference();
	}

	public void disableDownload() {
		// The null check lets this run even when the preference is not in the loaded screen.
		Preference prefDownload = findPreference("download_data");
		if (prefDownload != null) {
			prefDownload.setEnabled(false);
			prefDownload.setSummary(getString(R.string.settings_downloaded_summary));
		}
	}

	private void updateCacheIndexPreference() {

		// The entry is disabled with the cached summary when data is downloaded, a download is
		// running, or the app counts as a demo; otherwise it is enabled and opens the cache
		// dialog.
		Preference preference = findPreference("cache_index");

		DictionaryManager dictionaryManager=DictionaryManager.getInstance(getActivity());

		// Without product info the app is treated as a demo, so caching stays disabled until
		// product details are known.
		boolean isDemoApp=true;
		if (dictionaryManager.hasProductInfo())
			isDemoApp=dictionaryManager.isDemo();
		 boolean downloadBusy = DownloadService.isRunning();
		if (MainActivity.isDataDownloaded((getActivity())) ||downloadBusy || isDemoApp ) {
		  preference
		      .setSummary(getString(R.string.index_cached));
		  preference.setEnabled(false);
		}
		else{
		  preference.setSummary(R.string.settings_cache_index_summary);
		  preference.setEnabled(true);
		  preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      
      @Override
      public boolean onPreferenceClick(Preference preference) {
        if(getActivity() instanceof MainActivity)
          ((MainActivity)getActivity()).showCacheIndexDialog(SettingsFragment.this);
        return true;
      }
    });
		}
	}

	private void setupTranslateGroup() {
		Preference translate_group = findPreference("ttt_translate_group");

		// A hidden translate group is removed from the screen; otherwise its click opens the
		// translate settings in MainActivity.
		if (!MSDictApp.isTranslateHidden(getActivity())) {
			translate_group
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							((MainActivity) getActivity()).showTranslateSettings();
							return true;
						}
					});
		} else if (getPreferenceScreen() != null && translate_group != null)
			getPreferenceScreen().removePreference(translate_group);

	}

	public void updateDownloadPreference() {
		Preference prefDownload = findPreference("download_data");
		if (prefDownload != null) {

			// Download is offered only when data is not yet present and no download is in
			// progress; either condition switches the entry to its downloaded state.
			if (!MainActivity.isDataDownloaded(getActivity())
					&& !DownloadService.isRunning()) {
				prefDownload.setEnabled(true);
				prefDownload.setSummary(getString(R.string.settings_download_summary));
				
				prefDownload
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {
							  if (getActivity() instanceof MainActivity) {
							    ((MainActivity)getActivity()).startDownload();
							  }
							  
                return true;
							}
						});
			} else {
				prefDownload.setEnabled(false);
				prefDownload.setSummary(getString(R.string.settings_downloaded_summary));
			}
		}
	}

	private void setupCircleShare() {
		Preference circleSharePref = findPreference("circle_share");
		circleSharePref.setSummary(R.string.summary_circle_share);
		circleSharePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});

	}

	private void setupRedeemCode() {
		Preference redeemPreference = findPreference("redeem_code");

		if (redeemPreference != null) {
			// cantPay is true when the stored license is activated, or when there is no product
			// info at all.
			boolean cantPay;
			if (settings.hasProductInfo() == true) {
				LicenseChecker checker = LicenseChecker
						.getInstance(getContext());

				cantPay = checker.isActivated(settings.getProductId(),
						settings.getProductKey());
			} else {
				cantPay = true;
			}

			// The entry is removed only if cantPay holds and redeeming is unavailable, or the app
			// is full or purchased. For example, an activated license on a full version removes
			// it, while an unactivated license always keeps it.
			if (cantPay && (!MSDictApp.isRedeemAvailable(getContext())||(MSDictApp.isFullVersion((getActivity()))||(MSDictApp.isPurchased((getActivity())))))) {
				// Nothing to redeem
				getPreferenceScreen().removePreference(redeemPreference);
			} else {
				redeemPreference
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {
								if (getActivity() instanceof MainActivity) {
									((MainActivity) getActivity())
											.showRedeemDialog(false);
								}
								return true;
							}
						});
			}
		}
	}
	
	private void setupTheme(){
		Preference themePref=findPreference("theme");
		themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String theme=newValue.toString();
				((MainActivity)getActivity()).applyTheme(theme, true);
				return true;
			}
		});
		
	}

	private void setupWordDay() {

		Preference wordDayPref = findPreference("word_day");
		wordDayPref.setSummary(R.string.summary_word_day);

		if (!settings.isWordOfTheDayEnabled()  ){
			// The entry stays visible but greyed out when the manager reports word of the day as
			// off.
			wordDayPref.setEnabled(false);
		}
		wordDayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				return true;
			}
		});


	}

	/**
	 * Switches the shared toolbar to the settings layout: 88 dp tall, title shown, search and tabs
	 * hidden.
	 */
	protected void setupActionBar() {
		((MainActivity) getActivity()).resetToolbar();
		((MainActivity) getActivity()).setBackArrowEnabled(true);
		((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity) getActivity()).setToolbarHeight(
				(int) DisplayUtils.dpToPx(88));
		((MainActivity) getActivity()).setTitleEnabled(true);
		((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
		((MainActivity) getActivity()).getTabsView().setVisibility(View.GONE);
		((MainActivity) getActivity()).getTitleView().setVisibility(View.VISIBLE);

	}

}
