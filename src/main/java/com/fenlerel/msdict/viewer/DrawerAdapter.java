/*
 * Builds the navigation drawer's rows as ListItem entries with fixed numeric ids and renders them.
 * rebuildItems replaces the whole list in a fixed order: an optional purchase entry first, then
 * home, dictionary, contents, favorites and recent, a separator, word of the day, invite and
 * settings, another separator, then help and about. The purchase entry's label is also kept in the
 * title field for getView. getView inflates a fresh view for every row, makes separators inert,
 * bolds the purchase row and colors the selected row through ThemeDrawables.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    private Context context;
    private List<ListItem> items;
    /**
     * Label chosen by addPurchaseItem; getView shows it for the row with id 104 instead of the
     * stored label.
     */
    private String title;

    /**
     * Row index highlighted by getView; the caller sets it, and it starts at 0.
     */
    private int selectedPosition;

    public DrawerAdapter(Context context, List<ListItem> items){
        this.items = items;
        this.context = context;
    }

    /**
     * The context must be an Activity, because getView casts it for the theme color and icon
     * lookups.
     */
    public DrawerAdapter(Context context) {
        this(context, new ArrayList<ListItem>());
        rebuildItems();
    }

    private void addAboutItem() {
        items.add(new ListEntry(getStringRes(R.string.drawer_about), 0, 503));
    }

    private void addDictionaryItem(DictionaryManager manager) {

        // The current dictionary path is shown when known; otherwise the generic dictionary label
        // is used.
        String label = manager.getDictionaryPath();
        if (label == null) {
            label = getStringRes(R.string.drawer_dictionary);
        }
        items.add(new ListEntry(label, 0, 101));
    }

    private void addFavoritesItem() {
        items.add(new ListEntry(getStringRes(R.string.drawer_favorites), 0, 202));
    }

    private void addPurchaseItem(boolean hasPremiumAccess, boolean isRegistered, DictionaryManager dictionaryManager) {

        // The second dictionary is offered when it is installed but not bought
        boolean secondDictionaryLocked = false;

        // The second dictionary counts as locked only when at least two exist and it is installed
        // without a purchase or subscription.
        if (dictionaryManager.getDictionaries().length > 1) {

            DictionaryInfo dict = dictionaryManager.getDictionaries()[1];

            if (!MSDictApp.isPurchased(context) && !MSDictApp.isSubscribed(context) && dict.isInstalled()) {
                secondDictionaryLocked = true;
            }

        }

        // The purchase row appears when premium and subscription are both absent, or ads show for
        // an unregistered user, or the second dictionary is locked.
        if (!hasPremiumAccess && !isRegistered
                || MSDictApp.showsAds(context) && !BillingManager.isRegistered(context)
                || secondDictionaryLocked) {

            // Each later check overrides the earlier label, so the thesaurus promotion wins over
            // remove ads, which wins over the premium upgrade and go premium labels.
            title = getStringRes(R.string.drawer_get_full);
            if (dictionaryManager.isPremiumAvailable()) {
                title = getStringRes(R.string.drawer_go_premium);
            }
            if(MSDictApp.isPremiumUpgradeAvailable(context)) {
                title = getStringRes(R.string.menu_premium_upgrade);
            }
            if(MSDictApp.showsAds(context)){
                title = getStringRes(R.string.menu_remove_ads);
            }
            if (MSDictApp.isThesaurusPromoted(context)) {
                title = getStringRes(R.string.menu_get_thesaurus_ah);
            }

            items.add(new ListEntry(title, 0, 104));
        }
    }

    private void addHelpItem() {
        items.add(new ListEntry(getStringRes(R.string.drawer_help), 0, 502));
    }

    private void addHomeItem() {
        items.add(new ListEntry(getStringRes(R.string.drawer_home), 0, 100));
    }

    private void addInviteItem() {
        items.add(new ListEntry(getStringRes(R.string.invite_friends), 0, 402));
    }

    private void addRecentItem() {
        items.add(new ListEntry(getStringRes(R.string.drawer_recent), 0, 201));
    }

    private void addSeparator() {
        // Separators use an empty label and id 0, so both separators share the same id.
        items.add(new HeaderItem("", 0));
    }

    private void addContentsItem(DictionaryManager dictionaryManager) {

        if (dictionaryManager.hasContents()) {
            items.add(new ListEntry(getStringRes(R.string.drawer_contents), 0, 102));
        }
    }

    private void addWordOfDayItem() {
        items.add(new ListEntry(getStringRes(R.string.drawer_word_day), 0, 301));
    }

    private void addSettingsItem() {
        items.add(new ListEntry(getStringRes(R.string.drawer_settings), 0, 501));
    }

    public void rebuildItems(){
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);

        boolean hasPremiumAccess = MSDictApp.isPremium(context);
        boolean isRegistered = MSDictApp.isSubscribed(context);

        // A new list replaces the old one, so the list passed to the constructor is no longer used
        // after this call.
        items = new ArrayList<>();

        addPurchaseItem(hasPremiumAccess, isRegistered, dictionaryManager);

        addHomeItem();

        addDictionaryItem(dictionaryManager);

        addContentsItem(dictionaryManager);

        addFavoritesItem();

        addRecentItem();

        addSeparator();

        addWordOfDayItem();

        addInviteItem();

        addSettingsItem();

        addSeparator();

        addHelpItem();

        addAboutItem();

        notifyDataSetChanged();
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's numeric id (100, 101, 104 and so on), not the position, so the two
        // separators both report 0.
        return ((ListItem)getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        ListItem current = (ListItem) getItem(position);

        int layoutId = R.layout.drawer_list_item;
        String value = current.getLabel();

        switch (current.getType()) {
            case TYPE_ITEM:
                layoutId = R.layout.drawer_list_item;
                if (current.getId() == 104) {
                    value = title;
                }
                break;

            case TYPE_HEADER:
                layoutId = R.layout.drawer_list_separator;
                break;
        }

        // convertView is ignored and a new view is inflated each time, so a row's layout always
        // matches its type.
        convertView = inflater.inflate(layoutId, parent, false);

        // Separator rows are disabled, unfocusable and unclickable, and get no text or icon.
        if (current.getType().equals(ListItem.Type.TYPE_HEADER)) {

            convertView.setEnabled(false);
            convertView.setFocusable(false);
            convertView.setClickable(false);
            return convertView;
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.drawer_title);

        ImageView iconView = (ImageView) convertView.findViewById(R.id.drawer_icon);

        if (titleView != null) {
            titleView.setText(value);
            // Only the purchase entry is bold; Home takes row 0 when it is absent.
            if (position == 0 && getItemId(position) == 104) {
                titleView.setTypeface(null, Typeface.BOLD);
            }

            // While a promotion is active, row 0 keeps its layout colors and skips the selection
            // coloring; all other rows are colored by whether they are selected.
            if (position != 0 || !Notificator.isPromoActive(convertView.getContext())) {

                if (position == getSelectedPosition()) {
                    titleView.setTextColor(ThemeDrawables.drawerTextSelectedColor((Activity) context));
                    if (iconView != null) {
                        iconView.setSelected(true);
                    }
                } else {
                    titleView.setTextColor(ThemeDrawables.drawerTextColor((Activity) context));
                    if (iconView != null) {
                        iconView.setSelected(false);
                    }
                }

            }
        }

        if (iconView != null) {
            // The icon is picked from the item's id, so each entry keeps its icon wherever it sits
            // in the list.
            iconView.setImageDrawable(ThemeDrawables.drawerItemDrawable((Activity) context, current.getId()));
        }

        return convertView;
    }

    public String getStringRes(int resId) {
        return context.getString(resId);
    }
}
