/*
 * Shows a dictionary's details (title, style block, registration or trial status and info text)
 * either as a content screen inside MainActivity or as an AlertDialog. onCreateView builds the
 * embedded screen and onCreateDialog builds the dialog. Each first checks whether the requested
 * dictionary is the one DictionaryManager has loaded. If it is not, they enqueue a
 * DictionaryLoader, whose onLoaded later reads the dictionary and either re-shows the dialog or
 * fills the embedded view. loadDictionaryInfo has to run before populateDocument, because the
 * document is built from the fields it sets. In the registration-prompt dialog, Buy opens the
 * product page and Register opens a code-entry dialog. A successful registration reported back
 * through the LicenseRegistration listener refreshes the status text and disables both buttons.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.account.AccountManager;
import com.fenlerel.msdict.registration.InputDialog;
import com.fenlerel.msdict.registration.LicenseRegistration;
import com.fenlerel.msdict.registration.RegistrationDialog;
import com.fenlerel.msdict.registration.RegistrationHelper;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseChecker;
import com.fenlerel.msdict.viewer.dictionary.product.ProductInfo;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.text.HtmlNode;
import com.fenlerel.text.Style;

import java.lang.reflect.Field;
import java.util.Locale;

public class AboutDictionaryFragment extends DialogFragment implements LicenseRegistration.Listener {

    /**
     * Fields down to dictionaryId are filled by loadDictionaryInfo from DictionaryManager. They
     * are read by populateDocument, getProductUrl and getRegistrationStatusText. The two HtmlNode
     * fields are inserted directly into the displayed document.
     */
    HtmlNode dictionaryStyle;
    HtmlNode dictionaryInfo;
    int productId;
    int productType;
    int siteId;
    int catalogId;
    String userName;
    /**
     * Cached copy of the argument; getDictionaryId refreshes it from the arguments whenever they
     * exist.
     */
    private String dictionaryId;

    /**
     * Assigned in onCreateView or onCreateDialog; DictionaryLoader looks it up through getView
     * when it is still null.
     */
    ArticleView articleView;

    /**
     * Can be null after onCreate if no AccountManager exists yet; loadDictionaryInfo then creates
     * one and reassigns this field before showRegistrationDialog dereferences it.
     */
    AccountManager registry;

    /**
     * Relies on the arguments set by newInstance; getArguments must not be null here.
     */
    boolean isRegistrationPrompt() {
        return getArguments().getBoolean("registrationPrompt");
    }

    /**
     * Values are stored as arguments rather than fields so they survive the fragment being
     * recreated by the system.
     */
    static AboutDictionaryFragment newInstance(String dictionaryId, boolean registrationPrompt) {
        AboutDictionaryFragment fragment = new AboutDictionaryFragment();

        Bundle args = new Bundle();
        args.putString("dictionaryId", dictionaryId);
        args.putBoolean("registrationPrompt", registrationPrompt);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * When there are no arguments, the last cached id is returned, which may be null.
     */
    private String getDictionaryId() {
        if (getArguments() != null)
            dictionaryId = getArguments().getString("dictionaryId");
        return dictionaryId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once; it stays null until some AccountManager has been created.
        registry = AccountManager.getInstance();
    }

    View createAboutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View aboutView;
        // A package-name substring check on the themed context selects an alternative layout; the
        // same check later hides the version label and the support link.
        if (MSDictApp.getThemedContext(getActivity()).getPackageName().contains("oxford.minibulgarian"))
            aboutView = inflater.inflate(R.layout.about_oxford_minibg_dict, container, false);
        else
            aboutView = inflater.inflate(R.layout.about_dict, container, false);

        ArticleView articleView = (ArticleView) aboutView.findViewById(R.id.about_dict);
        articleView.setSelectable(false);
        // One helper object serves as both the image loader and the image drawer of the view.
        ArticleImageHelper articleImageHelper = new ArticleImageHelper(getActivity(), getActivity().getWindowManager().getDefaultDisplay());
        articleView.setImageLoader(articleImageHelper);
        articleView.setImageDrawer(articleImageHelper);

        articleView.setOnLinkListener(new ArticleView.LinkListener() {
            @Override
            public void onLinkClicked(String url) {
                if (url != null && url.startsWith("www."))
                    url = "http://" + url;
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }

            // Link actions are ignored on this screen.
            @Override
            public void onLinkAction(String url, String action) {
            }
        });

        return aboutView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutView = null;
        // In dialog mode the content is built in onCreateDialog, so the base implementation is
        // used here.
        if (getShowsDialog()) {
            aboutView = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // The about view replaces whatever the container showed; the container must be
            // non-null in embedded mode.
            container.removeAllViews();

            View searchView = getActivity().findViewById(R.id.search_view);
            if (searchView != null) {
                // Only the multi-pane case is hidden here; onStart hides the search view in
                // single-pane layouts.
                if (isMultiPane()) { // Master/Detail flow (i.e tablet-portrait, tablet-landscape)
                    searchView.setVisibility(View.GONE);
                }
            }

            setHasOptionsMenu(false);

            ((MainActivity) getActivity()).onContentFragmentCreated();

            // Inflated without a parent. The ArticleView found below is stored in the field,
            // because createAboutView keeps its own reference only locally.
            aboutView = createAboutView(inflater, null, savedInstanceState);

            articleView = (ArticleView) aboutView.findViewById(R.id.about_dict);
            articleView.setSelectable(false);

            // display the user name and other info. if a dictionary is available
            DictionaryManager dictManager = DictionaryManager.getInstance(getActivity());
            // For a different dictionary, loading is asynchronous and DictionaryLoader fills the
            // view later; otherwise the info is read now. populateDocument below runs in both
            // cases, and its exceptions are only logged.
            if (getDictionaryId() != null && !getDictionaryId().equals(dictManager.getCurrentDictionaryUrl())) {
                // need to load dictionary
                dictManager.enqueue(new DictionaryLoader(getDictionaryId()));

            } else {
                try {
                    loadDictionaryInfo();
                } catch (DictionaryException e1) {
                    e1.printStackTrace();
                }
            }

            try {
                populateDocument(getActivity());
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Context context = MSDictApp.getThemedContext(getActivity());
            // Stays an empty string if the package lookup fails, so the label shows the prefix
            // only.
            String versionName = "";
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            TextView version = (TextView) aboutView.findViewById(R.id.version);
            if (!context.getPackageName().contains("oxford.minibulgarian"))
                version.setText(getString(R.string.label_version) + " " + versionName);
            TextView site = (TextView) aboutView.findViewById(R.id.fenlerel_site);
            TextView support = (TextView) aboutView.findViewById(R.id.fenlerel_support);
            // The site and support links are hidden whenever no AppConfig instance exists.
            if (AppConfig.instance == null) {
                site.setVisibility(View.GONE);
                support.setVisibility(View.GONE);
            }

            if (context.getPackageName().contains("oxford.minibulgarian"))
                support.setVisibility(View.GONE);
        }
        return aboutView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = MSDictApp.getThemedContext(getActivity());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        DictionaryManager dictManager = DictionaryManager.getInstance(getActivity());

        Dialog dialog;
        // While loading, a placeholder dialog with a loading title and a Close button is returned.
        // DictionaryLoader.onLoaded dismisses it and shows the fragment again, so this method
        // reruns with the dictionary now current.
        if (!getDictionaryId().equals(dictManager.getCurrentDictionaryUrl())) {
            // need to load dictionary
            dictManager.enqueue(new DictionaryLoader(getDictionaryId()));
            dialogBuilder.setTitle(R.string.label_loading);
            dialogBuilder.setNeutralButton(R.string.btn_close, null);
            dialog = dialogBuilder.create();

        } else {
            try {
                loadDictionaryInfo();
            } catch (DictionaryException e1) {
                e1.printStackTrace();
                // The dialog then tells the error instead of the dictionary's details.
                return dialogBuilder.setTitle(R.string.error_title).setMessage(e1.getMessage())
                        .setNeutralButton(R.string.btn_close, null).create();
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View aboutView = createAboutView(inflater, null, savedInstanceState);
            articleView = (ArticleView) aboutView.findViewById(R.id.about_dict);
            articleView.setSelectable(false);

            String versionName = "";
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            TextView version = (TextView) aboutView.findViewById(R.id.version);
            if (!context.getPackageName().contains("oxford.minibulgarian"))
                version.setText(getString(R.string.label_version) + " " + versionName);

            TextView site = (TextView) aboutView.findViewById(R.id.fenlerel_site);
            TextView support = (TextView) aboutView.findViewById(R.id.fenlerel_support);
            if (AppConfig.instance == null) {
                site.setVisibility(View.GONE);
                support.setVisibility(View.GONE);
            }

            if (context.getPackageName().contains("oxford.minibulgarian"))
                support.setVisibility(View.GONE);

            // populateDocument fills articleView, which lives inside aboutView, so setting the
            // view before populating still shows the finished document.
            dialogBuilder.setView(aboutView);

            try {
                populateDocument(context);
            } catch (DictionaryException e) {
                e.printStackTrace();
                // No dialog is produced if the document cannot be built.
                return null;
            }

            // A plain dialog offers only Close. The registration prompt offers Register
            // (positive), Buy (neutral) and Close (negative, which cancels the dialog).
            if (!isRegistrationPrompt()) {
                dialogBuilder.setNeutralButton(R.string.btn_close, null);
                dialog = dialogBuilder.create();
            } else {
                // Passed null here because the real handlers are set on the Button objects in
                // onShow. A View.OnClickListener set directly on an AlertDialog button replaces
                // the builder's click handling, so the dialog stays open while the product page or
                // the code dialog is used.
                dialogBuilder.setPositiveButton(R.string.btn_register, null);
                dialogBuilder.setNeutralButton(R.string.btn_buy, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };

                dialogBuilder.setNegativeButton(R.string.btn_close, listener);
                dialog = dialogBuilder.create();

                // AlertDialog buttons can only be fetched once the dialog is shown, hence the
                // wiring in onShow and the null checks.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        View.OnClickListener productPageListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openProductPage();
                            }
                        };

                        Button neutralButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (neutralButton != null)
                            neutralButton.setOnClickListener(productPageListener);

                        View.OnClickListener registrationDialogListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showRegistrationDialog();
                            }
                        };

                        Button registrationButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        if (registrationButton != null)
                            registrationButton.setOnClickListener(registrationDialogListener);
                    }
                });
            }
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, in dialog mode as well as embedded mode; the search view is hidden
        // only in the single-pane layout.
        View searchView = getActivity().findViewById(R.id.search_view);
        if (searchView != null) {
            if (isMultiPane()) { // Master/Detail flow (i.e tablet-portrait, tablet-landscape)
                //do nothing
            } else { // Single-pane flow (i.e phone portrait)
                searchView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar setup is reapplied on each resume.
        setupMainActivity();
    }

    /**
     * Configures the main activity's toolbar and title when the about screen is shown
     * in the single-pane layout and not as a dialog.
     */
    protected void setupMainActivity() {
        // Applies only to the single-pane layout when the fragment is embedded; in dialog mode
        // getDialog is non-null and the activity is left untouched.
        if (!isMultiPane()) {
            if (getDialog() == null) {
                ((MainActivity) getActivity()).resetToolbar();
                ((MainActivity) getActivity()).setBackArrowEnabled(true);

                ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);

                ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(72.0F));

                ((MainActivity) getActivity()).setTitleEnabled(true);

                ((MainActivity) getActivity()).setTitle(R.string.drawer_about);

                ((MainActivity) getActivity()).getTabsView().setVisibility(View.GONE);
                ((MainActivity) getActivity()).getTitleView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The product and site ids default to the values read by loadDictionaryInfo. They are
     * overridden by DictionaryManager's status when one exists.
     */
    protected String getProductUrl() {
        int pid = productId;
        int siteid = siteId;

        ProductInfo status = DictionaryManager.getInstance(getActivity()).getStatus();
        if (status != null) {
            pid = status.getProductId();
            siteid = status.getSiteId();
        }

        // Locale.US keeps the %d values in ASCII digits. %6$s and %7$s index the device and
        // manufacturer arguments explicitly, and the constant version value is passed as a byte
        // and formatted as a decimal.
        return String.format(Locale.US,
                "http://www.dictionary-shop.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s",
                pid, (byte) 7, siteid, "Android", LicenseChecker.getImei(getActivity()), getDevice(), getManufacturer());
    }

    /**
     * Reads Build.DEVICE by reflection; any Throwable leaves the result as "Unknown".
     */
    String getDevice() {
        String result = "Unknown";
        try {
            Field f = android.os.Build.class.getField("DEVICE");
            result = (String) f.get(null);
        } catch (Throwable ignored) { //everything is permitted here
        }
        return result;
    }

    /**
     * Same reflective lookup for Build.MANUFACTURER, with the same "Unknown" fallback.
     */
    String getManufacturer() {
        String result = "Unknown";
        try {
            Field f = android.os.Build.class.getField("MANUFACTURER");
            result = (String) f.get(null);
        } catch (Throwable ignored) { //everything is permitted here
        }
        return result;
    }

    /**
     * Returns false when detached, so a detached fragment is treated as single-pane.
     */
    private boolean isMultiPane() {
        if (getActivity() != null)
            return getActivity().getResources().getBoolean(R.bool.multi_pane_layout);
        return false;
    }

    void openProductPage() {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getProductUrl())));
    }

    /**
     * Non-null only while the code-entry dialog is open; each listener callback clears it.
     */
    RegistrationDialog registrationDialog = null;
    RegistrationHelper registrationHelper = null;
    ProgressDialog progressDialog = null;

    void showRegistrationDialog() {

        // Already-activated accounts get no dialog; registry must be non-null by this point.
        if (registry.isActivated()) {
            return;
        }

        class RegistrationCodeListener implements InputDialog.Listener {
            public void onSubmit(int id, String input) {
                // The keyboard is hidden using the window token of a view inside the code dialog,
                // so the dialog reference must still be set at this point and is cleared only
                // afterwards.
                View focus = registrationDialog.findViewById(R.id.text_input_label);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                registrationDialog = null;

                // The code is submitted with this fragment as the listener; the outcome arrives in
                // onRegistrationChanged.
                LicenseRegistration reg = new LicenseRegistration(AboutDictionaryFragment.this);
                reg.submitCode(input);
            }

            public void onCancel(int id) {
                View focus = registrationDialog.findViewById(R.id.text_input_label);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                registrationDialog = null;
            }

            public void onDismiss(int id) {
                registrationDialog = null;
            }

        }

        class RegistrationCodeValidator implements InputDialog.Validator {

            @Override
            public boolean isValid(int id, String input) {
                // Codes failing this check are rejected in the input dialog with the error message
                // below, before onSubmit is called.
                return AccountManager.isValidCode(input);
            }

            @Override
            public String getErrorMessage() {
                return getActivity().getString(R.string.reg_code_not_valid);
            }

        }

        // The id 0 is passed back unchanged to the listener and validator callbacks, which ignore
        // it.
        registrationDialog = new RegistrationDialog(getActivity(), 0, new RegistrationCodeListener(),
                new RegistrationCodeValidator());
        registrationDialog.show();

    }

    /**
     * Kept so onRegistrationChanged can replace the status text without rebuilding the whole
     * document.
     */
    HtmlNode trialInfoNode = null;

    /**
     * Builds a fresh tree on each call: a header holding userName, the dictionary's style node,
     * the status block and the info node, separated by break-type children. It then applies the
     * theme colors and hands the tree to articleView. articleView must already be set, and
     * loadDictionaryInfo must already have run.
     */
    void populateDocument(Context context) throws DictionaryException {
        HtmlNode body = HtmlNode.create(0);
        // dictionary title
        HtmlNode header = body.addChildOfType(12);
        Style dictionaryTitleStyle = Style.create();
        dictionaryTitleStyle.display = 2;
        dictionaryTitleStyle.flags = Style.DISPLAY;
        header.setStyle(dictionaryTitleStyle);
        header.addChildOfType(13).setAttribute(4, userName);

        // style
        HtmlNode styleNode = body.appendChild(dictionaryStyle);
        Style styleStyle = Style.create();
        styleStyle.position = 2;
        styleStyle.display = 2;
        // The chained assignment sets all four margins to 2.
        styleStyle.marginBottom = styleStyle.marginLeft = styleStyle.marginRight = styleStyle.marginTop = 2;
        styleStyle.flags = Style.POSITION | Style.DISPLAY | Style.MARGINS;
        styleNode.setStyle(styleStyle);

        // line break
        body.addChildOfType(10);

        // add status text
        Style trialInfoStyle = Style.create();
        trialInfoStyle.display = 2;
        trialInfoStyle.flags = Style.DISPLAY;
        HtmlNode div = body.addChildOfType(2);
        div.setStyle(trialInfoStyle);
        // The text child is stored in trialInfoNode so later registration changes can update it in
        // place.
        trialInfoNode = div.addChildOfType(1);
        trialInfoNode.setText(getRegistrationStatusText());

        body.addChildOfType(10);

        HtmlNode infoNode = body.appendChild(dictionaryInfo);
        Style infoStyle = Style.create();
        infoStyle.marginBottom = infoStyle.marginLeft = infoStyle.marginRight = infoStyle.marginTop = 2;
        infoStyle.flags = Style.MARGINS;
        infoNode.setStyle(infoStyle);

        // line break
        body.addChildOfType(10);

        // root style
        Style bodyStyle = Style.create();
        // This initial value is replaced just below by the theme's secondary text color; the COLOR
        // flag set here stays in effect.
        bodyStyle.color = 0x00FFFFFF;
        bodyStyle.flags = Style.COLOR;
        body.setStyle(bodyStyle);

        // text color from the theme
        body.getStyle().color = resolveThemeColor(context, android.R.attr.textColorSecondary);
        articleView.setDocument(body);
        // update link color
        int textColorLink = resolveThemeColor(context, android.R.attr.textColorLink);
        // Runs after setDocument; it changes styles inside dictionaryInfo, which is part of the
        // displayed tree.
        setTextColor(textColorLink);
    }

    /**
     * Walks the nodes in tree order, starting at dictionaryInfo and following getNextInTree.
     * Matching nodes that have no style are left unchanged.
     */
    void setTextColor(int color) {
        HtmlNode linkNode = dictionaryInfo;

        // recolor the nodes of type 7 that carry attribute 1
        while (linkNode != null) {
            if (linkNode.getType() == 7 && linkNode.getAttribute(1) != null) {
                Style linkStyle = linkNode.getStyle();
                if (linkStyle != null) {
                    linkStyle.color = color;
                }
            }

            linkNode = linkNode.getNextInTree();
        }
    }

    /**
     * Returns an empty string when DictionaryManager reports the dictionary as registered, which
     * leaves the status block blank. Otherwise it returns the registered-product label, the
     * no-trial label when daysLeft is 0 or less, or the trial label; with daysLeft = 5, for
     * example, 5 is formatted into the trial string.
     */
    String getRegistrationStatusText() {
        String trialInfo = "";

        LicenseChecker licenseChecker = LicenseChecker.getInstance(getActivity());
        if (!DictionaryManager.getInstance(getActivity()).isRegistered()) {
            if (!licenseChecker.isProductRegistered(productType, siteId)) {

                int daysLeft = licenseChecker.getDaysLeft();
                if (daysLeft <= 0) {
                    trialInfo = getString(R.string.label_about_no_trial);

                } else {
                    trialInfo = String.format(getString(R.string.label_about_trial_period), daysLeft);
                }
            } else {
                trialInfo = getString(R.string.label_about_registered_product);
            }
        }

        return trialInfo;
    }

    /**
     * Resolves one attribute against the theme. getIndex(0) gives the index of the first attribute
     * actually retrieved, and the literal is used if the theme has no value. The TypedArray is
     * recycled after use.
     */
    static int resolveThemeColor(Context context, int attrId) {
        int color;

        int[] params = { attrId };
        TypedArray sysTextAppearance = context.getTheme().obtainStyledAttributes(params);
        color = sysTextAppearance.getColor(sysTextAppearance.getIndex(0), 0x00FF0000);
        sysTextAppearance.recycle();

        return color;
    }

    /**
     * Enqueued in DictionaryManager when the requested dictionary is not the current one;
     * getContext returns the activity, which is null once the fragment is detached.
     */
    class DictionaryLoader extends ArticleCallback {

        DictionaryLoader(String id) {
            super(id);

        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void onLoaded() {

            DictionaryManager dictMgr = DictionaryManager.getInstance(getActivity());
            String loaded = dictMgr.getCurrentDictionaryUrl();

            // The result is ignored if another dictionary ended up current or the fragment is no
            // longer added.
            if (getDictionaryId().equals(loaded) && isAdded()) {
                try {
                    loadDictionaryInfo();
                } catch (DictionaryException e) {
                    // Load failures are passed to ArticleCallback's onError; the flow below still
                    // runs afterwards.
                    onError(e);
                }

                // In dialog mode the same fragment is dismissed and shown again, so onCreateDialog
                // rebuilds the dialog, this time taking the loaded branch.
                if (getDialog() != null) {
                    dismiss();
                    AboutDictionaryFragment.this.show(getFragmentManager(), "AboutDictionaryFragment");
                } else {
                    if (articleView == null)
                        articleView = (ArticleView) getView().findViewById(R.id.about_dict);

                    try {
                        populateDocument(getActivity());
                        articleView.refresh();
                        // Gives the embedded view a white background once the content is filled.
                        articleView.setBackgroundColor(Color.WHITE);
                    } catch (DictionaryException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Must run before populateDocument, getProductUrl and getRegistrationStatusText, which all
     * read the fields it sets. The product id string is parsed with Integer.parseInt.
     */
    void loadDictionaryInfo() throws DictionaryException {
        DictionaryManager dictManager = DictionaryManager.getInstance(getActivity());
        productId = Integer.parseInt(dictManager.getProductId());
        productType = dictManager.getProductType();
        siteId = dictManager.getSiteId();
        catalogId = dictManager.getCatalogId();
        dictionaryStyle = dictManager.getStyleNode();
        dictionaryInfo = dictManager.getInfoNode();
        userName = dictManager.getUserName();

        // Creates the account manager only once. It uses the status's product and site ids when a
        // status exists, or else productType and siteId, all narrowed to short.
        if (AccountManager.getInstance() == null) {

            int pid = productType;
            int siteid = siteId;

            ProductInfo status = dictManager.getStatus();
            if (status != null) {
                pid = status.getProductId();
                siteid = status.getSiteId();
            }

            AccountManager.create(getActivity(), (short) catalogId, (short) pid, (short) siteid, (short) 7);
            registry = AccountManager.getInstance();
        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Only success triggers an update. This requires trialInfoNode and articleView to be set, and
     * the host activity to implement RegistrationCallback.
     */
    @Override
    public void onRegistrationChanged(boolean success) {
        if (success) {

            trialInfoNode.setText(getRegistrationStatusText());
            articleView.refresh();

            // disable buttons
            AlertDialog alertDialog = (AlertDialog) getDialog();
            if (alertDialog != null) {
                Button registrationButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (registrationButton != null)
                    registrationButton.setEnabled(false);

                Button purchaseButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (purchaseButton != null)
                    purchaseButton.setEnabled(false);
            }
            ((RegistrationCallback) getActivity()).onRegistrationComplete();
        }
    }

    /**
     * Implemented by the host activity; onRegistrationChanged casts getActivity to this type after
     * a successful registration.
     */
    public interface RegistrationCallback {
        void onRegistrationComplete();
    }

}
