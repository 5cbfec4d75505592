/*
 * Turns theme attributes of an Activity into colors and drawables for buttons, drawer items,
 * arrows and home-screen cards. Most public methods pass a fixed attribute id to resolveColor or
 * resolveDrawable, which look it up in the activity's theme and load the resource it names. State
 * drawables pair resolved colors or drawables, adding the specific state before the empty
 * catch-all. Ripple backgrounds come from RippleHelper, which chooses by API level. A null
 * activity yields 0 for colors and null or unstyled drawables.
 */
package com.fenlerel.msdict.viewer.theme;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;

/**
 * Builds drawables and colors from the attributes of the current theme.
 */
public class ThemeDrawables {

  /**
   * Works only from an already resolved color, so it needs no activity or theme.
   */
  public static class RippleHelper {

    /**
     * On Lollipop and later, fallback becomes the content of a RippleDrawable whose ripple color
     * is the lightened color and whose mask is a rounded shape. Older versions get a state list
     * that shows light gray while pressed, focused or activated, and fallback otherwise.
     */
    public static Drawable rippleOrFallback(int color, Drawable fallback) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        return new RippleDrawable(ColorStateList.valueOf(
            RippleHelper.lighten(color)),
                fallback, RippleHelper.roundRectShape(color));
      } else {
        return RippleHelper.stateListFor(fallback);
      }
    }

    private static Drawable roundRectShape(int color) {
      // RoundRectShape takes eight values, an x and y radius for each of the four corners; filling
      // them all with 3 gives equal corners, and the value is not converted from dp here.
      float[] roundedCorners = new float[8];
      Arrays.fill(roundedCorners, 3f);
      RoundRectShape shape = new RoundRectShape(roundedCorners, null, null);
      ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
      shapeDrawable.getPaint().setColor(color);
      return shapeDrawable;
    }

    private static android.graphics.drawable
        .StateListDrawable stateListFor(Drawable drawable) {
      android.graphics.drawable.StateListDrawable stateList =
          new android.graphics.drawable.StateListDrawable();

      Drawable defaultState = new ColorDrawable(Color.LTGRAY);

      // The empty state set matches every state, and a StateListDrawable uses the first entry that
      // matches, so it must stay last or the gray entries would never show.
      int[][] states = new int[][]{
          new int[]{android.R.attr.state_pressed},
          new int[]{android.R.attr.state_focused},
          new int[]{android.R.attr.state_activated},
          new int[]{}};
      // Entries pair with states by index, and one gray ColorDrawable instance serves all three
      // active states.
      Drawable[] drawables = new Drawable[]{
          defaultState,
          defaultState,
          defaultState,
          drawable};

      for (int i = 0; i < states.length; ++i) {
        stateList.addState(states[i], drawables[i]);
      }

      return stateList;
    }

    /**
     * Adds 10 to each of red, green and blue, capped at 255, and keeps alpha. For example, red
     * 250, green 100 and blue 0 become 255, 110 and 10.
     */
    private static int lighten(int color) {
      int red = Color.red(color);
      int green = Color.green(color);
      int blue = Color.blue(color);

      int constant = 10;
      int limit = 255;
      red = limit < red + constant ? limit : red + constant;
      green = limit < green + constant ? limit : green + constant;
      blue = limit < blue + constant ? limit : blue + constant;

      return Color.argb(Color.alpha(color), red, green, blue);
    }
  }

  /**
   * Resolves the attribute once for the ripple color and again inside roundedDrawable for a 2 dp
   * rounded fallback of the same color.
   */
  public static Drawable rippleDrawable(Activity act, int colorAttribute) {
    return RippleHelper.rippleOrFallback(resolveColor(act, colorAttribute),
        roundedDrawable(act, colorAttribute, 2));
  }

  /**
   * With a null activity, the returned GradientDrawable has no radius or color set. Otherwise the
   * dp radius is converted to pixels by DisplayUtils.
   */
  public static Drawable roundedDrawable(Activity act, int colorAttribute, int dps) {
    GradientDrawable rect = new GradientDrawable();
    if (act != null) {
      rect.setCornerRadius(DisplayUtils.dpToPx(dps));
      rect.setColor(resolveColor(act, colorAttribute));
    }
    return rect;
  }

  public static StateListDrawable buyButtonDrawable(Activity act) {
    return roundedStateDrawable(act,
        R.attr.color_buy_button,
        R.attr.color_buy_button_pressed);
  }

  public static StateListDrawable promoBuyButtonDrawable(Activity act) {
    return roundedStateDrawable(act,
        R.attr.color_buy_button_promo,
        R.attr.color_buy_button_promo_pressed);
  }

  /**
   * Passes a radius of 0 dp, so the corners are square.
   */
  public static StateListDrawable plainStateDrawable(Activity act,
                                                     int defaultColorAttribute,
                                                     int pressedColorAttribute) {
    return buildStateDrawable(act, defaultColorAttribute, pressedColorAttribute, 0);
  }

  /**
   * Same as plainStateDrawable but with 5 dp rounded corners.
   */
  public static StateListDrawable roundedStateDrawable(Activity act,
                                                       int defaultColorAttribute,
                                                       int pressedColorAttribute) {
    return buildStateDrawable(act, defaultColorAttribute, pressedColorAttribute, 5);
  }

  /**
   * Unlike roundedDrawable, returns null for a null activity. Both layers share the converted
   * radius. Pressed is added before the empty state set, because the first matching entry wins and
   * the empty set would otherwise always match.
   */
  public static StateListDrawable buildStateDrawable(Activity act,
                                                     int defaultColorAttribute,
                                                     int pressedColorAttribute,
                                                     int borderDps) {
    if (act == null) {
      return null;
    }

    GradientDrawable normal = new GradientDrawable();
    GradientDrawable pressed = new GradientDrawable();

    normal.setCornerRadius(DisplayUtils.dpToPx(borderDps));
    pressed.setCornerRadius(DisplayUtils.dpToPx(borderDps));
    normal.setColor(resolveColor(act, defaultColorAttribute));
    pressed.setColor(resolveColor(act, pressedColorAttribute));
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] {android.R.attr.state_pressed},
        pressed);
    drawable.addState(new int[] {},
        normal);
    return drawable;
  }

  // id: drawer item id
  public static StateListDrawable drawerItemDrawable(Activity act, int id) {
    StateListDrawable itemDrawable = new StateListDrawable();
    switch (id) {
      case 100:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_home_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_home));
        break;
      case 101:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_dictionary_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_dictionary));
        break;
      case 102:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_special_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_special));
        break;
      case 104:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_go_premium_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_go_premium));
        break;
      case 201:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_recent_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_recent));
        break;
      case 202:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_favorites_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_favorites));
        break;
      case 301:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_wotd_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_wotd));
        break;
      case 501:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_settings_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_settings));
        break;
      case 402:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_invite_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_invite));
        break;
      case 502:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_help_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_help));
        break;
      case 503:
        itemDrawable.addState(new int[] {android.R.attr.state_selected},
            resolveDrawable(act, R.attr.drawer_about_active));
        itemDrawable.addState(new int[] {},
            resolveDrawable(act, R.attr.drawer_about));
        break;
    }
    return itemDrawable;
  }

  /**
   * Shows the active arrow while the view is enabled and the inactive one otherwise; enabled must
   * come first for the same first-match reason.
   */
  public static StateListDrawable leftArrowDrawable(Activity act) {
    StateListDrawable leftDrawable = new StateListDrawable();
    leftDrawable.addState(new int[] {android.R.attr.state_enabled},
        resolveDrawable(act, R.attr.left_active));
    leftDrawable.addState(new int[] {},
        resolveDrawable(act, R.attr.left_inactive));
    return leftDrawable;
  }

  public static StateListDrawable oxfordMoreDictionariesDrawable(Activity act) {
    return plainStateDrawable(act,
        R.attr.color_oxford_more_dictionaries,
        R.attr.color_oxford_more_dictionaries_pressed);
  }

  public static StateListDrawable oxfordDictionaryDrawable(Activity act) {
    return plainStateDrawable(act,
        R.attr.color_oxford_dictionary,
        R.attr.color_oxford_dictionary_pressed);
  }

  /**
   * Mirrors leftArrowDrawable with the right-arrow attributes.
   */
  public static StateListDrawable rightArrowDrawable(Activity act) {
    StateListDrawable rightDrawable = new StateListDrawable();
    rightDrawable.addState(new int[] {android.R.attr.state_enabled},
      resolveDrawable(act, R.attr.right_active));
    rightDrawable.addState(new int[] {},
      resolveDrawable(act, R.attr.right_inactive));
    return rightDrawable;
  }

  /**
   * These single-drawable getters each resolve one theme attribute and give null when the activity
   * is null.
   */
  public static Drawable searchDrawable(Activity act) {
    return resolveDrawable(act, R.attr.search);
  }

  public static Drawable starActiveDrawable(Activity act) {
    return resolveDrawable(act, R.attr.article_star_active);
  }

  public static Drawable starInactiveDrawable(Activity act) {
    return resolveDrawable(act, R.attr.article_star_inactive);
  }

  public static Drawable starInactiveWotdDrawable(Activity act) {
    return resolveDrawable(act, R.attr.article_star_inactive_wotd);
  }

  public static Drawable textActiveDrawable(Activity act) {
    return resolveDrawable(act, R.attr.article_text_active);
  }

  public static Drawable textInactiveDrawable(Activity act) {
    return resolveDrawable(act, R.attr.article_text_inactive);
  }

  public static Drawable buyTickDrawable(Activity act) {
    return resolveDrawable(act, R.attr.buy_tick);
  }

  /**
   * These color getters each resolve one attribute through resolveColor and give 0 for a null
   * activity.
   */
  public static int articleFontSeekColor(Activity act) {
    return resolveColor(act, R.attr.color_article_font_seek);
  }
  public static int drawerTextColor(Activity act) {
    return resolveColor(act, R.attr.color_drawer_text);
  }

  public static int drawerTextSelectedColor(Activity act) {
    return resolveColor(act, R.attr.color_drawer_text_selected);
  }

  public static int homeRemoveAdsTextColor(Activity act) {
    return resolveColor(act, R.attr.color_home_remove_ads_button_text);
  }

  public static int homeAudioTextColor(Activity act) {
    return resolveColor(act, R.attr.color_home_audio_button_text);
  }


  public static int homeOfflineTextColor(Activity act) {
    return resolveColor(act, R.attr.color_home_offline_button_text);
  }

  public static int homePremiumTextColor(Activity act) {
    return resolveColor(act, R.attr.color_home_premium_button_text);
  }

  /**
   * Resolves the same attribute as homeAudioTextColor, so both return the same color.
   */
  public static int homeAudioTextColorAlt(Activity act) {
    return resolveColor(act, R.attr.color_home_audio_button_text);
  }

  public static int homeWordsTextColor(Activity act) {
    return resolveColor(act, R.attr.color_home_words_text);
  }

  /**
   * Unlike resolveColor, takes the color from attr.data, the resolved value with references
   * followed, instead of loading attr.resourceId. Gives 0 when act is null.
   */
  public static int primaryColor(Activity act) {
    int color = 0;
    if (act != null) {
      TypedValue attr = new TypedValue();
      act.getTheme().resolveAttribute(R.attr.colorPrimary, attr, true);
      color = attr.data;
    }
    return color;
  }

  /**
   * Resolves the attribute in the activity's theme, following references, then loads the color
   * from the resource id the lookup ends at.
   */
  private static int resolveColor(Activity act,
                                  int colorAttribute) {
    int color = 0;
    if (act != null) {
      TypedValue attr = new TypedValue();
      act.getTheme().resolveAttribute(colorAttribute, attr, true);
      color = act.getResources().getColor(attr.resourceId);
    }
    return color;
  }

  /**
   * Same lookup as resolveColor, but loads a drawable from the final resource id.
   */
  private static Drawable resolveDrawable(Activity act,
                                          int attributeResourceId) {
    Drawable res = null;
    if (act != null) {
      TypedValue attr = new TypedValue();
      act.getTheme().resolveAttribute(attributeResourceId, attr, true);
      res = act.getResources().getDrawable(attr.resourceId);
    }
    return res;
  }

  /**
   * Home button backgrounds go through rippleDrawable, while the matching icons are plain themed
   * drawables.
   */
  public static Drawable homeAudioButtonDrawable(Activity activity) {
    return rippleDrawable(activity, R.attr.color_home_audio_button);
  }

  public static Drawable homeAudioIcon(Activity activity) {
    return resolveDrawable(activity, R.attr.home_audio_icon);
  }

  public static Drawable homeOfflineButtonDrawable(Activity activity) {
    return rippleDrawable(activity, R.attr.color_home_offline_button);
  }

  public static Drawable homeOfflineIcon(Activity activity) {
    return resolveDrawable(activity, R.attr.home_offline_icon);
  }

  public static Drawable homePremiumButtonDrawable(Activity activity) {
    return rippleDrawable(activity, R.attr.color_home_premium_button);
  }

  public static Drawable homePremiumIcon(Activity activity) {
    return resolveDrawable(activity, R.attr.home_premium_icon);
  }

  public static Drawable homeRemoveAdsButtonDrawable(Activity activity) {
    return rippleDrawable(activity, R.attr.color_home_remove_ads_button);
  }

  public static Drawable homeRemoveAdsIcon(Activity activity) {
    return resolveDrawable(activity, R.attr.home_remove_ads_icon);
  }

  public static Drawable homeThesaurusIcon(Activity activity) {
    return resolveDrawable(activity, R.attr.home_thesaurus_icon);
  }

  /**
   * Uses the same attribute as homeAudioButtonDrawable, so it builds an equivalent new drawable on
   * each call.
   */
  public static Drawable homeAudioButtonDrawableAlt(Activity activity) {
    return rippleDrawable(activity, R.attr.color_home_audio_button);
  }

  /**
   * Loads a fixed drawable resource directly instead of through a theme attribute, so the result
   * does not change with the theme.
   */
  public static Drawable homeTrialCardDrawable(Activity activity) {
    return activity.getResources().getDrawable(R.drawable.home_trial_card);
  }

}
