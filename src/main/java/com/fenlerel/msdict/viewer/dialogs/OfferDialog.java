/*
 * Shows an offer for another app. BaseDialog inflates the shared offer layout and sizes the
 * window, and this class fills in the icon, the name and an offer message built from a remote
 * config value. Subclasses supply the icon, the name and the store package. createForApp picks the
 * subclass from a key. The download button opens the store listing with a referrer, and the close
 * icon dismisses the dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public abstract class OfferDialog extends BaseDialog implements View.OnClickListener {

    public static final String TAG = OfferDialog.class.getCanonicalName();

    private ImageView closeIcon;
    private TextView descriptionText;
    private ImageView appIcon;
    private TextView nameText;
    private Button downloadButton;

    /**
     * Maps a key to its offer subclass. An unknown key returns null, so callers must check, and a
     * null key throws NullPointerException from the string switch.
     */
    public static OfferDialog createForApp(String app) {
        OfferDialog result = null;
        switch (app) {
            case "office": {
                result = new AppOffice();
                break;
            }
            case "file_commander": {
                result = new FileCommanderOfferDialog();
                break;
            }
            case "quick_pdf_scanner": {
                result = new AppQpdfs();
                break;
            }
            case "translator": {
                result = new AppTranslator();
                break;
            }
            case "ub_reader": {
                result = new AppUbReader();
                break;
            }
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // BaseDialog inflates the offer layout and attaches the resizing listener, so this method
        // only fills in the views.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        closeIcon = (ImageView) view.findViewById(R.id.imageClose);
        descriptionText = (TextView) view.findViewById(R.id.textDownload);
        appIcon = (ImageView) view.findViewById(R.id.imageIcon);
        nameText = (TextView) view.findViewById(R.id.textAppName);
        downloadButton = (Button) view.findViewById(R.id.buttonDownload);

        // Remote config value for the ad-free days, narrowed to int and formatted into the offer
        // text together with the app name.
        int adFreeDays = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
        String appName = getAppName();
        String message = String.format(getString(R.string.offer), appName, adFreeDays);

        closeIcon.setOnClickListener(this);
        descriptionText.setText(message);
        appIcon.setImageResource(getIconResId());
        nameText.setText(appName);
        downloadButton.setBackground(ThemeDrawables.buyButtonDrawable(getActivity()));
        downloadButton.setOnClickListener(this);
        adjustMargins();
        return view;
    }

    private void adjustMargins() {
        // Only full-screen mode moves the close icon and the name down. The existing params are
        // changed in place, which takes effect because the view has not been laid out yet.
        if (NetworkUtils.isFullScreenMode()) {
            RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeIcon.getLayoutParams();
            RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) nameText.getLayoutParams();
            closeParams.topMargin = (int) DisplayUtils.dpToPx(40);
            nameParams.topMargin = (int) DisplayUtils.dpToPx(20);

        }
    }

    protected abstract int getIconResId();

    protected abstract String getAppName();

    protected abstract String getStorePackage();

    @Override
    protected int getLayoutResId() {
        return R.layout.offer_app_fragment;
    }

    protected void openStoreListing() {
        // The dictionary name is only the fallback. It is replaced by the URL-encoded app name
        // unless the encoding throws.
        String utmSource = MSDictApp.getDictionaryName(getActivity());
        try {
            utmSource = java.net.URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch(Exception e) { }

        // The referrer value is itself percent-encoded, so its inner equals and ampersand signs
        // stay part of a single referrer parameter.
        String url = "market://details?id=" + getStorePackage() + "&referrer=utm_source%3D" + utmSource + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        // If no activity can open the store link, the exception is printed and the dialog stays
        // open.
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == downloadButton) {
            openStoreListing();
        } else if (view == closeIcon) {
            dismiss();
        }
    }

}
