/*
 * Builds and runs the home screen of the dictionary viewer: cards for the word of the day, recent
 * lookups, lookup, translator, a rotating premium offer, no-ads, rating and inviting friends.
 * onCreateView finds all card views once, onResume fills them, and callbacks for remote config,
 * premium, ads and dictionary state redraw the parts they affect. The word of the day goes through
 * ArticleOpener to get an article URL, then through DictionaryManager's queue to a WotdCallback
 * that fills the card and finds a sound link, which an AudioCallback later plays. The premium card
 * rotates through a remote-config list of card names and keeps the chosen card and its switch time
 * in default shared preferences. Clicks on all the screen's fixed views arrive at one onClick,
 * which tells them apart by object identity.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.engine.model.url.ArticleId;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.common.AdUtils;
import com.fenlerel.msdict.network.NetworkUtils;
import com.fenlerel.msdict.viewer.dictionary.ArticleCallback;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseChecker;
import com.fenlerel.msdict.viewer.dialogs.ShareDialog;
import com.fenlerel.msdict.viewer.text.TextStyler;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.article.ArticleOpener;
import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.text.HtmlNode;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Serves as the click listener for its own views, as CardLoader's listener, and as a dictionaries
 * callback that registers with MainActivity when the dictionaries are not ready at view creation.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, CardLoader.CardListener,
        DictionaryManager.Callback {
    /**
     * Bundle keys used by onSaveInstanceState, so a recreated fragment shows the same day, ad
     * unit, sound link and article URL.
     */
    private static final String KEY_DATE_MILLIS = "date-millis";
    private static final String KEY_SOUND_URL = "sound-url";
    private static final String KEY_WOTD_URL = "wotd-url";
    private static final String KEY_AD_UNIT_ID = "ad-unit-id";
    /**
     * Shortest time in milliseconds (10 seconds) that a premium card stays before
     * updatePremiumCard may rotate to another one.
     */
    private static final long PREMIUM_CARD_TIME_SHORT = 10000L;

    /**
     * Card names as they appear in the dash-separated "premium_cards" remote config value and in
     * the "next-premium-card" preference; the switch statements match these exact strings.
     */
    private static final String PREMIUM_CARD_GO_PREMIUM = "premium";
    private static final String PREMIUM_CARD_AUDIO = "audio";
    private static final String PREMIUM_CARD_OFFLINE = "offline";
    private static final String PREMIUM_CARD_ADS = "ads";
    private static final String PREMIUM_CARD_THESAURUS = "theusaurus";
    private static final String PREMIUM_CARD_TRIAL = "trial";

    /**
     * Implemented by a hosting activity that can start the remove-ads flow; onCreate picks it up
     * with an instanceof check, so when the activity lacks it the field stays null and the no-ads
     * actions do nothing.
     */
    public interface NoAdsListener {
        void requestNoAds();
    }

    /**
     * Start of the day shown on the word-of-the-day card, in epoch milliseconds; the arrows move
     * it by whole days, and it survives recreation.
     */
    private long dateMillis;
    private String adUnitId;

    /**
     * URL of the loaded word-of-the-day article, null while a day is loading; playSound resolves
     * relative sound links against it.
     */
    private String wotdUrl;
    /**
     * Sound link found in the current article, or null when the article has none; the sound button
     * plays this value.
     */
    private String soundUrl;
    /**
     * Premium card names in rotation order, or null when the remote config value is empty.
     */
    private String[] premiumCards;

    /**
     * Set by the first show*Card call after each resume, so at most one "card shown" event is
     * logged per resume however often the card is redrawn.
     */
    private boolean cardTracked;

    private CardLoader cardLoader;
    /**
     * Last audio request given to DictionaryManager, kept so the next play can dequeue it before
     * queueing a new one.
     */
    private ArticleCallback audioCallback;
    private NoAdsListener noAdsListener;

    private CardView wotdCard;
    private CardView recentCard;
    private CardView lookupCard;
    private CardView translatorCard;
    private CardView noAdsCard;
    private CardView rateCard;
    private CardView inviteCard;
    /**
     * Holds either a CardView or a RelativeLayout, depending on which container the inflated
     * layout has, so it is typed as a plain View.
     */
    private View premiumCard;

    private RelativeLayout premiumInside;
    private ImageView premiumIcon;
    private ImageView discountIcon;
    private TextView premiumTitle;
    private TextView premiumSubtitle;
    private Button goButton;

    private ProgressBar wotdProgress;
    private ImageView wotdIcon;
    private ImageView wotdInfo;
    private ImageView wotdSoundButton;
    private TextView wotdLabel;
    private TextView wotdTitle;
    private TextView wotdSubtitle;
    private TextView wotdDate;
    private ImageView wotdLeftArrow;
    private ImageView wotdRightArrow;

    private ProgressBar recentProgress;
    private ImageView recentIcon;
    private TextView recentLabel;
    private TextView recentSeeAll;
    private LinearLayout recentWordsLayout;

    private TextView noAdsSubtitle;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // A fresh start shows today and takes the ad unit from DictionaryManager; a restored start
        // reads back only the keys that are present and leaves other fields at their defaults.
        if (savedInstance == null) {
            dateMillis = Calendar.getInstance().getTimeInMillis();
            adUnitId = DictionaryManager.getInstance(getActivity()).getAdMobUnitId();
        } else {
            if (savedInstance.containsKey(KEY_DATE_MILLIS)) {
                dateMillis = savedInstance.getLong(KEY_DATE_MILLIS);
            }
            if (savedInstance.containsKey(KEY_AD_UNIT_ID)) {
                adUnitId = savedInstance.getString(KEY_AD_UNIT_ID);
            }
            if (savedInstance.containsKey(KEY_SOUND_URL)) {
                soundUrl = savedInstance.getString(KEY_SOUND_URL);
            }
            if (savedInstance.containsKey(KEY_WOTD_URL)) {
                wotdUrl = savedInstance.getString(KEY_WOTD_URL);
            }
        }

        // The card list is read again in onDictionariesLoaded, so a remote config value that
        // arrives later still takes effect.
        loadPremiumCards();

        if (getActivity() instanceof NoAdsListener) {
            noAdsListener = (NoAdsListener) getActivity();
        }
    }

    /**
     * Finds every card's child views once so the rest of the class can use fields. Some cards come
     * straight from the layout and others are inflated into placeholder frames by the inflate*
     * helpers. The method ends by creating CardLoader on the root view, requesting an options menu
     * and attaching click listeners, which needs all fields set first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.home, container, false);

        // Word of day
        wotdCard = inflateWotdCard(view, inflater);
        wotdProgress = wotdCard.findViewById(R.id.progressWotd);
        wotdIcon = wotdCard.findViewById(R.id.imageWotdIcon);
        wotdInfo = wotdCard.findViewById(R.id.imageWotdInfo);
        wotdSoundButton = wotdCard.findViewById(R.id.imageWotdSound);
        wotdLabel = wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = wotdCard.findViewById(R.id.textWotdDate);
        wotdLeftArrow = wotdCard.findViewById(R.id.imageWotdLeft);
        wotdRightArrow = wotdCard.findViewById(R.id.imageWotdRight);

        wotdLeftArrow.setImageDrawable(ThemeDrawables.leftArrowDrawable(getActivity()));
        wotdRightArrow.setImageDrawable(ThemeDrawables.rightArrowDrawable(getActivity()));

        // Recent words
        recentCard = inflateRecentCard(view, inflater);
        recentProgress = recentCard.findViewById(R.id.progressRecent);
        recentIcon = recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAll = recentCard.findViewById(R.id.textRecentSeeAll);
        recentWordsLayout = recentCard.findViewById(R.id.linearRecentWords);

        // Lookup word
        lookupCard = inflateLookupCard(view, inflater);

        // Translator
        translatorCard = inflateTranslatorCard(view, inflater);

        // Get premium
        CardView premiumCardView = view.findViewById(R.id.cardPremium);
        RelativeLayout premiumRelativeView = view.findViewById(R.id.relativeOutsideContainer);
        // Whichever premium container the layout provides becomes premiumCard, and its children
        // are then found the same way in both cases.
        premiumCard = (premiumCardView != null) ? premiumCardView : premiumRelativeView;

        premiumInside = premiumCard.findViewById(R.id.relativeInsideContainer);
        premiumIcon = premiumCard.findViewById(R.id.imagePremiumIcon);
        discountIcon = premiumCard.findViewById(R.id.imageDiscount);
        premiumTitle = premiumCard.findViewById(R.id.textPremiumTitle);
        premiumSubtitle = premiumCard.findViewById(R.id.textPremiumSubtitle);
        goButton = premiumCard.findViewById(R.id.buttonGo);

        // Invite friends
        inviteCard = inflateInviteCard(view, inflater);

        // Rate app
        rateCard = inflateRateCard(view, inflater);

        // Remove ads
        noAdsCard = inflateNoAdsCard(view, inflater);
        noAdsSubtitle = noAdsCard.findViewById(R.id.textNoAdsSubtitle);

        // The remote config value is read as a long, cast to int and formatted into the subtitle
        // resource's number placeholder; for 7 the string gets 7.
        int adFreeDays = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
        String subtitle = String.format(getString(R.string.card_no_ads_subtitle), adFreeDays);
        noAdsSubtitle.setText(subtitle);

        // The no-ads card gets its listener here rather than in setCardClickListeners.
        noAdsCard.setOnClickListener(this);

        // Rate app can be removed from firebase
        if (!FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled")) {
            rateCard.setVisibility(View.GONE);
        }

        // CardLoader gets this fragment as its listener and the root view as its container;
        // onResume calls its reload each time.
        cardLoader = new CardLoader(this, view);

        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).onHomeViewCreated();

        // Comes after every field is assigned, because it attaches listeners to those fields; its
        // null checks cover cards that a layout lacks.
        setCardClickListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // Load the word of the day only when the dictionaries are ready,
        // otherwise wait for the dictionaries callback.
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
        // dateMillis here is either today or the day restored in onCreate, and
        // onDictionariesLoaded uses the same value when it loads later.
        if (dictionaryManager.isOpened() && ((MainActivity) getActivity()).isDictionaryReady()) {
            loadWordOfDay(dateMillis);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addDictionariesCallback(this);
        }
    }

    /**
     * Refreshes everything that can change while the screen is away: toolbar, recent words,
     * CardLoader's cards and the premium card.
     */
    @Override
    public void onResume() {
        super.onResume();

        setupToolbar();
        refreshRecentWords();

        cardLoader.reload();
        // Cleared before updatePremiumCard, so the card drawn on this resume logs a new "card
        // shown" event.
        cardTracked = false;

        updatePremiumCard();

        // This only hides the lookup card; nothing in this method shows it again.
        if (MSDictApp.isLookupHidden(getActivity())) {
            lookupCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Fields go into the bundle before super is called; a null URL is stored as null and comes
        // back as null in onCreate.
        savedInstance.putLong(KEY_DATE_MILLIS, dateMillis);
        savedInstance.putString(KEY_AD_UNIT_ID, adUnitId);
        savedInstance.putString(KEY_SOUND_URL, soundUrl);
        savedInstance.putString(KEY_WOTD_URL, wotdUrl);

        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public void onRemoteConfigUpdated() {
        super.onRemoteConfigUpdated();

        // Applies the home_rate_enabled flag in both directions, unlike onCreateView, which only
        // hides the card; nothing is done while the fragment is not added.
        if (isAdded()) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled")) {
                rateCard.setVisibility(View.VISIBLE);
            } else {
                rateCard.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_home, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removes the no-ads item whenever AdUtils reports it unavailable; onPremiumStateChanged
        // and onAdsStateChanged call invalidateOptionsMenu so this runs again.
        if (!AdUtils.isNoAdsAvailable(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for both home items even when nothing could be done, such as when
        // CardLoader has no dictionary card; the no-ads item goes to super when no listener is
        // set.
        boolean result = true;
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (cardLoader != null && cardLoader.getDictionaryCard() != null) {
                cardLoader.getDictionaryCard().showAll();
                MonetizationEvents.logEvent(getActivity(), "Home_Icon_More_Dicts");
            }
        } else if (item.getItemId() == R.id.menuNoAds && noAdsListener != null) {
            noAdsListener.requestNoAds();
            MonetizationEvents.logEvent(getActivity(), "Home_Icon_No_Ads");
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPremiumStateChanged() {
        super.onPremiumStateChanged();
        // Redraws the premium card and rebuilds the menu only while attached, since both need the
        // activity.
        if (isAdded()) {
            updatePremiumCard();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    protected void setupToolbar() {
        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).setSearchVisible(true);
        ((MainActivity) getActivity()).updateToolbar();
        ((MainActivity) getActivity()).setHomeMode(true);

        // Applied from onResume, so the home title, search view, header, bottom view and home mode
        // are restored each time the screen returns.
        getActivity().setTitle(MSDictApp.getAppTitle(getActivity()));

        SearchView searchEdit = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).setupSearchView(searchEdit);

        ((MainActivity) getActivity()).getHeaderView().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getBottomView().setVisibility(View.VISIBLE);

        // Content padding of 16 dp, converted to pixels, is set only when DisplayUtils.isTablet is
        // false.
        if (!DisplayUtils.isTablet(getActivity())) {
            ((MainActivity) getActivity()).setContentPadding((int) DisplayUtils.dpToPx(16));
        }
    }

    private boolean isTranslatorEnabled() {
        // True only when the remote flag is set and the user is premium or allowed the translator;
        // layoutCards and inflateTranslatorCard both depend on it.
        return FirebaseRemoteConfig.getInstance().getBoolean("enabled_translator_card") &&
                (MSDictApp.isPremium(getActivity()) || MSDictApp.isTranslatorAllowed(getActivity()));
    }

    /**
     * When the layout has the placeholder frame, a new card is inflated and added to it, replacing
     * the card found in the layout; otherwise the layout's own card is returned. The other inflate
     * helpers follow the same pattern, with frames 1 and 2 for word of the day and recent words
     * and frames 4 to 8 for translator, lookup, no-ads, rate and invite.
     */
    private CardView inflateInviteCard(View view, LayoutInflater inflater) {
        CardView result = view.findViewById(R.id.cardInviteFriends);
        FrameLayout frameInvite = view.findViewById(R.id.frameCard8);
        if (frameInvite != null) {
            result = (CardView) inflater.inflate(R.layout.card_invite_friends, frameInvite, false);
            frameInvite.addView(result);
        }
        return result;
    }

    private CardView inflateLookupCard(View view, LayoutInflater inflater) {
        CardView result = view.findViewById(R.id.cardLookup);
        FrameLayout frameLookup = view.findViewById(R.id.frameCard5);
        if (frameLookup != null) {
            result = (CardView) inflater.inflate(R.layout.card_lookup, frameLookup, false);
            frameLookup.addView(result);
        }
        return result;
    }

    private CardView inflateNoAdsCard(View view, LayoutInflater inflater) {
        CardView result = view.findViewById(R.id.cardNoAds);
        FrameLayout frameNoAds = view.findViewById(R.id.frameCard6);
        if (frameNoAds != null) {
            result = (CardView) inflater.inflate(R.layout.card_no_ads, frameNoAds, false);
            frameNoAds.addView(result);
        }
        return result;
    }

    private CardView inflateRateCard(View view, LayoutInflater inflater) {
        CardView result = view.findViewById(R.id.cardRate);
        FrameLayout frameRate = view.findViewById(R.id.frameCard7);
        if (frameRate != null) {
            result = (CardView) inflater.inflate(R.layout.card_rate, frameRate, false);
            frameRate.addView(result);
        }
        return result;
    }

    private CardView inflateRecentCard(View view, LayoutInflater inflater) {
        CardView result = view.findViewById(R.id.cardRecent);
        FrameLayout frameRecent = view.findViewById(R.id.frameCard2);
        if (frameRecent != null) {
            result = (CardView) inflater.inflate(R.layout.card_recent, frameRecent, false);
            frameRecent.addView(result);
        }
        return result;
    }

    private CardView inflateTranslatorCard(View view, LayoutInflater inflater) {
        CardView result = view.findViewById(R.id.cardTranslator);
        FrameLayout frameTranslator = view.findViewById(R.id.frameCard4);
        if (frameTranslator != null) {
            result = (CardView) inflater.inflate(R.layout.card_translator, frameTranslator, false);
            frameTranslator.addView(result);
        }

        // Only ever makes the card visible; when the translator is disabled the card keeps the
        // visibility from its layout.
        if (isTranslatorEnabled()) {
            result.setVisibility(View.VISIBLE);
        }

        return result;
    }

    private CardView inflateWotdCard(View view, LayoutInflater inflater) {
        CardView result = view.findViewById(R.id.cardWotd);
        FrameLayout frameWotd = view.findViewById(R.id.frameCard1);
        if (frameWotd != null) {
            result = (CardView) inflater.inflate(R.layout.card_wotd, frameWotd, false);
            frameWotd.addView(result);
        }
        return result;
    }

    /**
     * Returns the name after current in premiumCards, wrapping to the first. With
     * "premium-audio-offline", "audio" gives "offline" and "offline" gives "premium". A name not
     * in the list leaves index at -1 and so also yields the first entry. With no list or no
     * current name, current is returned unchanged.
     */
    private String nextPremiumCard(String current) {
        if (premiumCards == null || current == null) {
            return current;
        }

        int index = -1;
        for (int i = 0; i < premiumCards.length; i++) {
            if (current.equals(premiumCards[i])) {
                index = i;
                break;
            }
        }

        if (index < premiumCards.length - 1) {
            return premiumCards[index + 1];
        }

        return premiumCards[0];
    }

    private String defaultPremiumCard() {
        // Premium users start from the first valid card after "offline"; others always start on
        // the offline card.
        if (MSDictApp.isPremium(getActivity())) {
            return resolvePremiumCard(PREMIUM_CARD_OFFLINE);
        } else {
            return PREMIUM_CARD_OFFLINE;
        }
    }

    /**
     * Returns the thesaurus card whenever the thesaurus is promoted. Otherwise it steps forward
     * from startCard up to 5 times and stops at the first card that applies to the user, so
     * startCard itself is checked only after a full lap. The thesaurus name has no case here, so
     * the loop never settles on it. If nothing applies, the go-premium card is used.
     */
    private String resolvePremiumCard(String startCard) {
        if (MSDictApp.isThesaurusPromoted(getActivity())) {
            return PREMIUM_CARD_THESAURUS;
        }

        String suitableCard = startCard;
        boolean found = false;

        // check 5 cards before you switch to default
        for (int i = 0; i < 5; i++) {
            suitableCard = nextPremiumCard(suitableCard);
            switch (suitableCard) {
                case PREMIUM_CARD_GO_PREMIUM:
                    found = !MSDictApp.isPremium(getActivity());
                    break;
                case PREMIUM_CARD_AUDIO:
                    found = MSDictApp.hasAudio(getActivity()) &&
                            !MSDictApp.isAudioUnlocked(getActivity());
                    break;
                case PREMIUM_CARD_OFFLINE:
                    found = !MSDictApp.isPremium(getActivity());
                    break;
                case PREMIUM_CARD_ADS:
                    found = !MSDictApp.isAdFree(getActivity());
                    break;
                case PREMIUM_CARD_TRIAL:
                    found = DictionaryManager.getInstance(getActivity()).isTrialActive();
                    break;
            }

            if (found) {
                break;
            }
        }

        if (!found) {
            suitableCard = PREMIUM_CARD_GO_PREMIUM;
        }

        return suitableCard;
    }

    private void openTranslatorMarket() {
        // The dictionary name is replaced by the URL-encoded app name; if encoding throws, the
        // unencoded dictionary name stays.
        String dictionaryName = MSDictApp.getDictionaryName(getActivity());

        // Open store
        try {
            dictionaryName = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception e) {
            // Ignore.
        }

        String translatorId = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
        // The referrer's "=" and "&" are already percent-encoded as %3D and %26, so the utm fields
        // stay inside the single referrer parameter of the store URL.
        String urlReferer = "utm_source%3D" + dictionaryName + "%26" +
                "utm_medium%3DDictInstallApps%26" +
                "utm_campaign%3DNoAds";
        Uri uri = Uri.parse("market://details?id=" + translatorId +
                "&referrer=" + urlReferer);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // startActivity throws when no app handles market URIs; the exception is caught and
        // printed, so the click simply has no effect.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadPremiumCards() {
        // Splits the remote value on "-", so "premium-audio-offline" becomes three names; an empty
        // value leaves premiumCards null, and nextPremiumCard then returns its input.
        String cardsStr = FirebaseRemoteConfig.getInstance().getString("premium_cards");

        premiumCards = null;
        if (!TextUtils.isEmpty(cardsStr)) {
            premiumCards = cardsStr.split("-");
        }
    }

    /**
     * Rebuilds the recent words strip from scratch, adding one clickable TextView per word for up
     * to 10 words, or a single placeholder when there are none. Each view's tag holds its list
     * position, which the click handler passes to MainActivity.openRecentWord.
     */
    private void refreshRecentWords() {
        recentProgress.setVisibility(View.VISIBLE);

        RecentWords recentWords = RecentWords.getInstance(getActivity());
        final int count = recentWords.getCount();
        int limit = Math.min(count, 10);

        recentWordsLayout.removeAllViews();

        if (count > 0) {
            String wordLine = "";

            for (int i = 0; i < limit; i++) {
                String word = recentWords.getItem(i).getWord();

                TextView wordView = new TextView(getActivity());
                wordView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_card));
                wordView.setTextSize(22);
                wordView.setTextColor(ThemeDrawables.homeWordsTextColor(getActivity()));
                wordView.setTypeface(null, Typeface.BOLD);
                wordView.setMaxLines(1);

                // Every word except the last shown one gets a trailing ", ", which also counts
                // toward the 35-character line limit.
                if (i < limit - 1) {
                    word += ", ";
                }

                wordLine += word;
                TextStyler.setText(wordView, word, TextStyler.TextSize.Smaller);

                wordView.setTag(i);
                wordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        ((MainActivity) getActivity()).openRecentWord(null, position);
                    }
                });

                recentWordsLayout.addView(wordView);

                // Shorten the last shown word so the whole line fits.
                if (wordLine.length() > 35) {
                    String ellipsis = "...";
                    int cutSymbols = wordLine.length() - 35 + ellipsis.length();
                    int subLen = word.length() - cutSymbols;
                    if (subLen >= 0) {
                        word = word.substring(0, subLen) + ellipsis;
                        TextStyler.setText(wordView, word, TextStyler.TextSize.Smaller);
                    }
                    break;
                }
            }
        } else {
            TextView noVisibleWord = new TextView(getActivity());
            noVisibleWord.setText("No recent words.");
            noVisibleWord.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_card));
            recentWordsLayout.addView(noVisibleWord);
        }

        recentProgress.setVisibility(View.GONE);
    }

    private void layoutCards() {
        // Runs only in multi-pane mode and only when the view exists, because it moves cards
        // between placeholder frames.
        if (!isMultiPane()) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        final FrameLayout frameTranslator = view.findViewById(R.id.frameCard4);
        final FrameLayout frameLookup = view.findViewById(R.id.frameCard5);
        final FrameLayout frameNoAds = view.findViewById(R.id.frameCard6);
        final FrameLayout frameRate = view.findViewById(R.id.frameCard7);
        final FrameLayout frameInvite = view.findViewById(R.id.frameCard8);

        // Clears the frames first, so the cards placed there in onCreateView are detached before
        // being added again; adding a view that still has a parent throws.
        if (frameTranslator != null) {
            frameTranslator.removeAllViews();
        }
        if (frameLookup != null) {
            frameLookup.removeAllViews();
        }
        if (frameNoAds != null) {
            frameNoAds.removeAllViews();
        }
        if (frameRate != null) {
            frameRate.removeAllViews();
        }
        if (frameInvite != null) {
            frameInvite.removeAllViews();
        }

        // Cards fill the frames in order, skipping disabled ones. With the translator disabled,
        // lookup shown, no-ads unavailable and rating on, lookup goes to the translator frame,
        // rate to the lookup frame and invite to the no-ads frame.
        FrameLayout freeFrame = frameTranslator;

        if (isTranslatorEnabled()) {
            frameTranslator.addView(translatorCard);
            freeFrame = pickFreeFrame(freeFrame, frameTranslator,
                    frameLookup, frameNoAds, frameRate, frameInvite);
        }

        if (!MSDictApp.isLookupHidden(getActivity())) {
            freeFrame.addView(lookupCard);
            freeFrame = pickFreeFrame(freeFrame, frameTranslator,
                    frameLookup, frameNoAds, frameRate, frameInvite);
        }

        boolean hasNoAdsButton = AdUtils.isNoAdsAvailable(getActivity());
        if (hasNoAdsButton) {
            freeFrame.addView(noAdsCard);
            freeFrame = pickFreeFrame(freeFrame, frameTranslator,
                    frameLookup, frameNoAds, frameRate, frameInvite);
        }

        boolean isRateEnabled = FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled");
        if (isRateEnabled) {
            freeFrame.addView(rateCard);
            freeFrame = pickFreeFrame(freeFrame, frameTranslator,
                    frameLookup, frameNoAds, frameRate, frameInvite);
        }

        freeFrame.addView(inviteCard);
    }

    // Returns the frame that follows the current one; the last frame is returned as it is.
    private FrameLayout pickFreeFrame(FrameLayout current, FrameLayout frame1, FrameLayout frame2,
                                      FrameLayout frame3, FrameLayout frame4, FrameLayout frame5) {
        // Frames are compared by identity in the order layoutCards passes them: translator,
        // lookup, no-ads, rate and invite.
        FrameLayout result = current;

        if (current == frame1) {
            result = frame2;
        } else if (current == frame2) {
            result = frame3;
        } else if (current == frame3) {
            result = frame4;
        } else if (current == frame4) {
            result = frame5;
        }

        return result;
    }

    private void setCardClickListeners() {
        // Null checks let layouts without some cards work; the recent word views get their own
        // listeners in refreshRecentWords.
        if (wotdIcon != null) {
            wotdIcon.setOnClickListener(this);
        }
        if (wotdInfo != null) {
            wotdInfo.setOnClickListener(this);
        }
        if (wotdSoundButton != null) {
            wotdSoundButton.setOnClickListener(this);
        }
        if (wotdLabel != null) {
            wotdLabel.setOnClickListener(this);
        }
        if (wotdTitle != null) {
            wotdTitle.setOnClickListener(this);
        }
        if (wotdSubtitle != null) {
            wotdSubtitle.setOnClickListener(this);
        }
        if (wotdLeftArrow != null) {
            wotdLeftArrow.setOnClickListener(this);
        }
        if (wotdRightArrow != null) {
            wotdRightArrow.setOnClickListener(this);
        }

        if (recentIcon != null) {
            recentIcon.setOnClickListener(this);
        }
        if (recentLabel != null) {
            recentLabel.setOnClickListener(this);
        }
        if (recentSeeAll != null) {
            recentSeeAll.setOnClickListener(this);
        }

        if (lookupCard != null) {
            lookupCard.setOnClickListener(this);
        }

        if (translatorCard != null) {
            translatorCard.setOnClickListener(this);
        }

        if (premiumCard != null) {
            premiumCard.setOnClickListener(this);
        }
        if (goButton != null) {
            goButton.setOnClickListener(this);
        }

        if (inviteCard != null) {
            inviteCard.setOnClickListener(this);
        }

        if (rateCard != null) {
            rateCard.setOnClickListener(this);
        }
    }

    /**
     * Each show*Card method styles the shared premium container with its own background, icon,
     * texts and button colours, then logs the card-shown event under its own label if none has
     * been logged since the last resume.
     */
    private void showAudioCard() {
        premiumInside.setBackground(ThemeDrawables.rippleDrawable(getActivity(), R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(ThemeDrawables.homeAudioIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_audio_title));
        premiumSubtitle.setText(getString(R.string.card_audio_subtitle));

        goButton.setBackground(ThemeDrawables.homeAudioButtonDrawable(getActivity()));
        goButton.setTextColor(ThemeDrawables.homeAudioTextColor(getActivity()));

        if (!cardTracked) {
            MonetizationEvents.logCardShown(getActivity(), "audio");
            cardTracked = true;
        }
    }

    private void showOfflineCard() {
        premiumInside.setBackground(ThemeDrawables.rippleDrawable(getActivity(), R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(ThemeDrawables.homeOfflineIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_offline_dictionary_title));
        premiumSubtitle.setText(getString(R.string.card_offline_dictionary_subtitle));

        goButton.setBackground(ThemeDrawables.homeOfflineButtonDrawable(getActivity()));
        goButton.setTextColor(ThemeDrawables.homeOfflineTextColor(getActivity()));

        if (!cardTracked) {
            MonetizationEvents.logCardShown(getActivity(), "offline");
            cardTracked = true;
        }
    }

    private void showPremiumCard() {
        premiumInside.setBackground(ThemeDrawables.rippleDrawable(getActivity(), R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(ThemeDrawables.homePremiumIcon(getActivity()));

        // Limited dictionaries get the go-premium title, others the get-full title;
        // showDiscountCard uses the same rule.
        if (DictionaryManager.getInstance(getActivity()).isLimited()) {
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        } else {
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        }

        premiumSubtitle.setText(getString(R.string.card_go_premium_subtitle));

        goButton.setBackground(ThemeDrawables.homePremiumButtonDrawable(getActivity()));
        goButton.setTextColor(ThemeDrawables.homePremiumTextColor(getActivity()));

        if (!cardTracked) {
            MonetizationEvents.logCardShown(getActivity(), "premium");
            cardTracked = true;
        }
    }

    /**
     * Shares the premium look but uses the discount subtitle and logs under "promo";
     * updatePremiumCard shows it while a promo is active, instead of the rotation.
     */
    private void showDiscountCard() {
        premiumInside.setBackground(ThemeDrawables.rippleDrawable(getActivity(), R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(ThemeDrawables.homePremiumIcon(getActivity()));

        if (DictionaryManager.getInstance(getActivity()).isLimited()) {
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        } else {
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        }

        premiumSubtitle.setText(getString(R.string.card_go_premium_discount_subtitle));

        goButton.setBackground(ThemeDrawables.homePremiumButtonDrawable(getActivity()));
        goButton.setTextColor(ThemeDrawables.homePremiumTextColor(getActivity()));

        if (!cardTracked) {
            MonetizationEvents.logCardShown(getActivity(), "promo");
            cardTracked = true;
        }
    }

    private void showRemoveAdsCard() {
        premiumInside.setBackground(ThemeDrawables.rippleDrawable(getActivity(), R.attr.color_home_remove_ads_background));
        premiumIcon.setImageDrawable(ThemeDrawables.homeRemoveAdsIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_remove_ads_title));
        premiumSubtitle.setText(getString(R.string.card_remove_ads_subtitle));

        goButton.setBackground(ThemeDrawables.homeRemoveAdsButtonDrawable(getActivity()));
        goButton.setTextColor(ThemeDrawables.homeRemoveAdsTextColor(getActivity()));

        if (!cardTracked) {
            MonetizationEvents.logCardShown(getActivity(), "ads");
            cardTracked = true;
        }
    }

    private void showThesaurusCard() {
        premiumInside.setBackground(ThemeDrawables.rippleDrawable(getActivity(), R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(ThemeDrawables.homeThesaurusIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_get_thesaurus_title));
        premiumSubtitle.setText(getString(R.string.card_get_thesaurus_subtitle));

        goButton.setBackground(ThemeDrawables.homeOfflineButtonDrawable(getActivity()));
        goButton.setTextColor(ThemeDrawables.homeOfflineTextColor(getActivity()));

        if (!cardTracked) {
            MonetizationEvents.logCardShown(getActivity(), "theusaurus");
            cardTracked = true;
        }
    }

    private void showTrialCard() {
        premiumInside.setBackground(ThemeDrawables.rippleDrawable(getActivity(), R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(ThemeDrawables.homeTrialCardDrawable(getActivity()));
        premiumTitle.setText(getString(R.string.card_trial_title));

        // A positive day count is formatted into the trial subtitle; zero or less shows the
        // no-trial label.
        int trialDays = LicenseChecker.getInstance(getContext()).getDaysLeft();
        String trialDaysStr = trialDays > 0
                ? String.format(getString(R.string.card_trial_subtitle), trialDays)
                : getString(R.string.label_about_no_trial);
        premiumSubtitle.setText(trialDaysStr);

        goButton.setBackground(ThemeDrawables.homeAudioButtonDrawableAlt(getActivity()));
        goButton.setTextColor(ThemeDrawables.homeAudioTextColorAlt(getActivity()));

        if (!cardTracked) {
            MonetizationEvents.logCardShown(getActivity(), "trial");
            cardTracked = true;
        }
    }

    /**
     * Shows or hides the premium card. While a promo is active, the discount card is shown and the
     * rotation preferences stay unchanged. Otherwise it reads the stored card and switch time,
     * rotates via resolvePremiumCard once the time has passed, draws the chosen card and stores
     * the card and time again.
     */
    private void updatePremiumCard() {
        if (shouldShowPremiumCard()) {
            if (premiumCard != null) {
                premiumCard.setVisibility(View.VISIBLE);
            }

            if (Notificator.isPromoActive(getActivity())) {
                discountIcon.setVisibility(View.VISIBLE);
                showDiscountCard();
            } else {
                discountIcon.setVisibility(View.GONE);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // With no stored card yet, defaultPremiumCard provides the start; a promoted
                // thesaurus then overrides whatever was stored.
                String nextPremiumCard = prefs.getString("next-premium-card", defaultPremiumCard());

                if (MSDictApp.isThesaurusPromoted(getActivity())) {
                    nextPremiumCard = PREMIUM_CARD_THESAURUS;
                }

                long now = System.currentTimeMillis();
                long timeoutMillis = prefs.getLong("next-premium-card-time", -1);
                // On the very first run, the time is set 10 seconds ahead, so the stored or
                // default card is shown first without rotating.
                if (timeoutMillis == -1) {
                    timeoutMillis = now + PREMIUM_CARD_TIME_SHORT;
                }

                // Example: stored time 1,000,000 and now 1,020,000; the time has passed, so the
                // deadline becomes about 1,030,000 and the next card that applies is chosen. A
                // resume before 1,000,000 keeps the same card.
                if (now > timeoutMillis) {
                    timeoutMillis = System.currentTimeMillis() + PREMIUM_CARD_TIME_SHORT;
                    nextPremiumCard = resolvePremiumCard(nextPremiumCard);
                }

                // A stored name that matches no case draws nothing new, so the container keeps its
                // previous content.
                switch (nextPremiumCard) {
                    case PREMIUM_CARD_GO_PREMIUM:
                        showPremiumCard();
                        break;
                    case PREMIUM_CARD_AUDIO:
                        showAudioCard();
                        break;
                    case PREMIUM_CARD_OFFLINE:
                        showOfflineCard();
                        break;
                    case PREMIUM_CARD_ADS:
                        showRemoveAdsCard();
                        break;
                    case PREMIUM_CARD_THESAURUS:
                        showThesaurusCard();
                        break;
                    case PREMIUM_CARD_TRIAL:
                        showTrialCard();
                        break;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("next-premium-card", nextPremiumCard);
                editor.putLong("next-premium-card-time", timeoutMillis);
                editor.apply();
            }
        } else if (premiumCard != null) {
            premiumCard.setVisibility(View.GONE);
        }
    }

    /**
     * For premium or thesaurus-promoted users the card appears only when BillingManager reports a
     * discount; for others it is hidden once the dictionary was uninstalled or updated.
     */
    private boolean shouldShowPremiumCard() {
        boolean isDictionaryWasUninstalled = MSDictApp.wasDictionaryUninstalled(getActivity());
        boolean isDictionaryWasUpdated = MSDictApp.wasDictionaryUpdated(getActivity());
        boolean throwDiscount = BillingManager.hasDiscount(getActivity());

        if (MSDictApp.isThesaurusPromoted(getActivity()) || MSDictApp.isPremium(getActivity())) {
            return throwDiscount;
        } else {
            return !isDictionaryWasUninstalled && !isDictionaryWasUpdated;
        }
    }

    private void showWordOfDayNote() {
        // A plain information dialog whose only button dismisses it.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.word_day_note_dialog_title)
                .setMessage(R.string.word_day_note_dialog_text)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void shiftWordOfDay(int days) {

        // Enables the right arrow by the day shown before the shift; loadWordOfDay then recomputes
        // it for the new day through updateNavButtons.
        Calendar today = Calendar.getInstance();
        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(dateMillis);
        nextDate.add(Calendar.DAY_OF_MONTH, 1);
        if (nextDate.after(today)) {
            wotdRightArrow.setEnabled(false);
        } else {
            wotdRightArrow.setEnabled(true);
        }

        // Reset skipped articles before loading another day.
        ArticleOpener.skipCount = 0;

        // DAY_IN_MILLIS is 86,400,000, so days = -1 moves dateMillis back exactly 24 hours and
        // days = 1 moves it forward 24 hours.
        dateMillis = DateUtils.DAY_IN_MILLIS * days + dateMillis;
        loadWordOfDay(dateMillis);
    }

    private void updateNavButtons(long dayMillis) {
        // Disables the right arrow when the shown day plus one day is later than now. Example:
        // shown today at 10:00 and now 15:00, the next day at 10:00 is after now, so forward is
        // blocked; yesterday at 10:00 plus a day is earlier than now, so forward is enabled.
        Calendar today = Calendar.getInstance();
        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(dayMillis);
        nextDate.add(Calendar.DAY_OF_MONTH, 1);
        if (nextDate.after(today)) {
            wotdRightArrow.setEnabled(false);
        } else {
            wotdRightArrow.setEnabled(true);
        }
    }

    /**
     * Shows the progress bar, clears the previous article and sets the date and arrows before the
     * lookup, so the card never mixes two days. ArticleOpener resolves the article URL for the
     * given calendar day, and loadWotdUrl queues its loading.
     */
    private void loadWordOfDay(long dayMillis) {
        wotdProgress.setVisibility(View.VISIBLE);

        // Cleared so playSound does not resolve links against the previous day's article while the
        // new one loads.
        wotdUrl = null;
        showWotdDate(dayMillis);
        updateNavButtons(dayMillis);

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTimeInMillis(dayMillis);

        ArticleOpener.open(new ArticleOpener.Callback() {
            @Override
            public void onResult(String articleUrl) {
                loadWotdUrl(articleUrl);
            }
        }, getActivity(), dateCalendar);
    }

    private void loadWotdUrl(String url) {
        // The URL is stored before queueing, so playSound can resolve relative links as soon as
        // the article and its sound link arrive.
        wotdUrl = url;
        DictionaryManager.getInstance(getActivity()).enqueue(new WotdCallback(url));
    }

    private void openWotdArticle() {
        // Opens the article by the shown day rather than by wotdUrl, so it works even before the
        // article URL has arrived.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openWordOfDay(dateMillis);
        }
    }

    private void showWotdDate(long dayMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayMillis);

        // Formatted with the default locale's date style.
        String dateStr = SimpleDateFormat.getDateInstance().format(calendar.getTime());
        wotdDate.setText(dateStr);

        // Title and subtitle are cleared until WotdCallback fills them for the new day.
        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

    /**
     * Does nothing for a null or empty link. The link is resolved against the current article's
     * id, which is null while a day loads. Limited dictionaries that were neither uninstalled nor
     * updated open the premium screen instead of playing.
     */
    public void playSound(String soundUrl) {
        if (!TextUtils.isEmpty(soundUrl)) {
            ArticleId wotdId = null;
            if (wotdUrl != null) {
                wotdId = ArticleId.parse(wotdUrl);
            }

            ArticleId soundId = ArticleId.resolve(wotdId, soundUrl);
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());

            boolean isDictionaryWasUninstalled = MSDictApp.wasDictionaryUninstalled(getActivity());
            boolean isDictionaryWasUpdated = MSDictApp.wasDictionaryUpdated(getActivity());
            if (dictionaryManager.isLimited() &&
                    isDictionaryWasUninstalled == false &&
                    isDictionaryWasUpdated == false) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showPremium("Article_Audio");
                }
            } else {
                // Dequeues any earlier audio request first, so repeated taps keep only the newest
                // one queued.
                dictionaryManager.dequeue(audioCallback);
                audioCallback = new AudioCallback(soundId.toString());
                dictionaryManager.enqueue(audioCallback);
            }
        }
    }

    @Override
    public void onAdsStateChanged(boolean changed) {
        // Runs only while attached; it rebuilds the menu, shows or hides the no-ads card to match
        // AdUtils, then redistributes the multi-pane frames.
        if (isAdded()) {
            super.onAdsStateChanged(changed);

            getActivity().invalidateOptionsMenu();

            boolean hasNoAdsButton = AdUtils.isNoAdsAvailable(getActivity());
            if (noAdsCard != null) {
                if (hasNoAdsButton) {
                    noAdsCard.setVisibility(View.VISIBLE);
                } else {
                    noAdsCard.setVisibility(View.GONE);
                }
            }

            layoutCards();
        }
    }

    @Override
    public void onClick(View view) {
        // Tells the source apart by object identity with the stored fields; an unknown view does
        // nothing, and each handled action logs its own analytics event.
        if (view == null) {
            return;
        }

        if (view == wotdTitle || view == wotdSubtitle || view == wotdIcon || view == wotdLabel) {
            openWotdArticle();
            MonetizationEvents.logEvent(getActivity(), "Home_Card_WOTD_Open");
        } else if (view == wotdInfo) {
            showWordOfDayNote();
        } else if (view == wotdSoundButton) {
            // Plays the field soundUrl, which WotdCallback set; before an article loads it is
            // empty and playSound ignores it.
            playSound(soundUrl);
            MonetizationEvents.logEvent(getActivity(), "Home_Card_WOTD_Audio");
        } else if (view == wotdLeftArrow) {
            shiftWordOfDay(-1);
            MonetizationEvents.logEvent(getActivity(), "Home_Card_WOTD_Go_Back");
        } else if (view == wotdRightArrow) {
            shiftWordOfDay(1);
            MonetizationEvents.logEvent(getActivity(), "Home_Card_WOTD_Go_Forward");
        } else if (view == recentIcon || view == recentLabel || view == recentSeeAll) {
            ((MainActivity) getActivity()).openRecentWords(this);
            MonetizationEvents.logEvent(getActivity(), "Home_Card_Recent_Word");
        } else if (view == premiumCard || view == goButton) {
            MonetizationEvents.logCardClicked(getActivity());
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showPremium("Home_Card");
            }
        } else if (view == lookupCard) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openLookup();
            }
            MonetizationEvents.logEvent(getActivity(), "Home_Card_Lookup");
        } else if (view == translatorCard) {
            String translatorPackage = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";

            // Launches the translator when it is installed and has a launch intent, and otherwise
            // opens its store page.
            if (NetworkUtils.isPackageInstalled(getActivity(), translatorPackage)) {
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(translatorPackage);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            } else {
                openTranslatorMarket();
            }
            MonetizationEvents.logEvent(getActivity(), "Home_Card_Translator");
        } else if (view == noAdsCard) {
            if (noAdsListener != null) {
                noAdsListener.requestNoAds();
                MonetizationEvents.logEvent(getActivity(), "Home_Card_No_Ads");
            }
        } else if (view == rateCard) {
            ((MainActivity) getActivity()).rateApp();
            MonetizationEvents.logEvent(getActivity(), "Home_Card_Rate");
        } else if (view == inviteCard) {
            ShareDialog.shareApp(getActivity());
            MonetizationEvents.logEvent(getActivity(), "Home_Card_Invite_Friends");
        }
    }

    @Override
    public void onCardAction() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onHomeCardAction();
        }
    }

    /**
     * Called through the callback registered in onViewCreated; it reloads the card list, the word
     * of the day and the premium card, but only while attached.
     */
    @Override
    public void onDictionariesLoaded() {
        if (isAdded()) {
            loadPremiumCards();
            loadWordOfDay(dateMillis);
            updatePremiumCard();
        }
    }

    /**
     * Fills the word-of-the-day card once DictionaryManager loads the queued article; it runs
     * against the fragment's fields, so it writes to whichever day is currently shown.
     */
    private class WotdCallback extends ArticleCallback {
        String word;

        public WotdCallback(String articleId) {
            super(articleId);
        }

        @Override
        public void onArticleLoaded(String word, HtmlNode articleRoot, String articleId) {
            // Words longer than 20 characters show their first 18 characters plus "...", so a
            // 25-character word displays as 21 characters.
            final int MAX_SYMBOLS = 20;
            final int MIN_TRUNCATED_SYMBOLS = MAX_SYMBOLS - 2;
            String wordToDisplay = word;
            if (word.length() > MAX_SYMBOLS) {
                wordToDisplay = word.substring(0, MIN_TRUNCATED_SYMBOLS) + "...";
            }
            wotdTitle.setText(wordToDisplay);

            // The subtitle comes from the node after the root's first child, with empty image tags
            // removed before it is rendered as HTML.
            HtmlNode body = articleRoot.getFirstChild();
            if (body != null) {
                String bodyText = "";
                HtmlNode p = body.getNextSibling();
                if (p != null)
                    bodyText = p.toString()
                            .replace("<img></img>", "");

                // Skip subtitles that are a table of contents
                boolean tocDetected = false;
                String convertedBodyText = Html.fromHtml(bodyText).toString();
                final String tocPrefix = "Table of contents:";
                // The text is converted to plain text only to test the prefix; a subtitle starting
                // with "Table of contents:" is skipped and the cleared subtitle stays empty.
                if (convertedBodyText.startsWith(tocPrefix)) {
                    tocDetected = true;
                }

                if (!tocDetected) {
                    wotdSubtitle.setText(Html.fromHtml(bodyText));
                }
            }

            // Find sound URL.
            soundUrl = findSoundUrl(articleRoot);
            // With a sound link, the info icon drops its right alignment and gets a 4 dp margin to
            // make room for the sound button; without one, it returns to the right edge with no
            // margin.
            if (!TextUtils.isEmpty(soundUrl)) {
                wotdSoundButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) wotdInfo.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) wotdInfo.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(4);
            } else {
                wotdSoundButton.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) wotdInfo.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams) wotdInfo.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(0);
            }

            wotdProgress.setVisibility(View.GONE);
        }

        @Override
        public void onNotFound(String articleId) {
        }

        // Returns the first sound link of the current dictionary that has a "data" query parameter.
        private String findSoundUrl(HtmlNode article) {
            // Walks the whole tree in getNextInTree order and checks only nodes of type 7. The
            // query must contain a bare "data" parameter, matched case-insensitively: "a.spx?data"
            // matches, but "a.spx?data=1" does not, because the whole token is compared.
            for (HtmlNode node = article; node != null; node = node.getNextInTree()) {
                if (node.getType() != 7) {
                    continue;
                }

                boolean isAppropriate = isMatchingDictionary(node);
                String src = node.getAttribute(1);
                if (src != null && isAppropriate) {
                    int queryPos = src.indexOf("?");
                    // Links without a query part are skipped, and the walk continues.
                    if (queryPos < 0)
                        continue;

                    String query = src.substring(queryPos + 1);
                    StringTokenizer params = new StringTokenizer(query, "&");
                    while (params.hasMoreTokens()) {
                        String param = params.nextToken();
                        if ("data".equalsIgnoreCase(param)) {
                            return src;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void setWord(String word) {
            // The stored word is not read anywhere else in this class.
            this.word = word;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        private boolean isMatchingDictionary(HtmlNode node) {
            // Always match dictionary if node has no such attribute.
            boolean result = true;

            String src = node.findAttribute(3);

            // Match with current dictionary.
            String fileKey = DictionaryManager.getInstance(getContext()).getCurrentDictionaryUrl();
            String path = "";
            DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getContext()).getDictionaries();
            for (DictionaryInfo info : dictionaries) {
                if (info.getFileKey().equals(fileKey)) {
                    path = info.path;
                    break;
                }
            }
            if (!TextUtils.isEmpty(src)) {
                result = src.equalsIgnoreCase(path);
            }

            return result;
        }
    }

    /**
     * Plays audio that DictionaryManager loads for a resolved sound id; playSound creates one per
     * request and keeps the latest in audioCallback.
     */
    private class AudioCallback extends ArticleCallback {
        AudioCallback(String articleId) {
            super(articleId);
        }

        @Override
        public void onAudioLoaded(String word, int format, InputStream wav) {
            // Only the Ogg Speex format, code 2, is played, through SpeexUtils; any other format
            // shows an unsupported-format error dialog instead.
            final int FORMAT_OGG_SPEEX = 2;

            if (format == FORMAT_OGG_SPEEX) {
                SpeexUtils.createAudioTrack(wav);
            } else {
                // Give a message since we have an unsupported audio format.
                String message = getContext().getString(R.string.msg_unsupported_file_format);
                ErrorDialogs.showErrorMessage(getActivity(), message, null);
            }
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }
    }
}
