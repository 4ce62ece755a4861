/*
 * Holds the hotel theme's eight colours as int colour values and builds drawables in them. Every
 * colour stays 0 until loadStyle runs, whether from the Context constructor or called later. Each
 * drawable method builds a new object from the current fields, so it must run after loadStyle to
 * show the theme.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tornelia.icedroidplus.core.R;

/**
 * The hotel theme's colours, from the colour resources, and the drawables painted in them.
 * The no-argument form is loaded later with loadStyle.
 */
public class IceThemeUtils {
    /**
     * Each colour field is 0 (fully transparent) until loadStyle sets it.
     */
    private int activeBgColor;
    private int pressedActiveBgColor;
    private int veryLightActiveBgColor;
    private int activeTextColor;
    private int activeBgFontColor;
    private int contentBgColor;
    private int contentBgFontColor;
    private int separatorBgColor;

    public IceThemeUtils() {
    }

    public IceThemeUtils(Context context) {
        // A null context loads nothing, so every getter returns 0 until loadStyle is called.
        if (context != null) {
            loadStyle(context);
        }
    }

    /**
     * Each call reads all eight colour resources again through the given context and overwrites
     * the fields.
     */
    public void loadStyle(Context context) {
        activeBgColor = ContextCompat.getColor(context, R.color.theme_active_bg);
        pressedActiveBgColor = ContextCompat.getColor(context, R.color.theme_pressed_active_bg);
        veryLightActiveBgColor = ContextCompat.getColor(context, R.color.theme_very_light_active_bg);
        activeTextColor = ContextCompat.getColor(context, R.color.theme_active_text);
        activeBgFontColor = ContextCompat.getColor(context, R.color.theme_active_bg_font);
        contentBgColor = ContextCompat.getColor(context, R.color.theme_content_bg);
        contentBgFontColor = ContextCompat.getColor(context, R.color.theme_content_bg_font);
        separatorBgColor = ContextCompat.getColor(context, R.color.theme_separator_bg);
    }

    public int getActiveBgColor() {
        return activeBgColor;
    }

    public int getPressedActiveBgColor() {
        return pressedActiveBgColor;
    }

    public int getVeryLightActiveBgColor() {
        return veryLightActiveBgColor;
    }

    public int getActiveTextColor() {
        return activeTextColor;
    }

    /** Text on the active colour. */
    public int getActiveBgFontColor() {
        return activeBgFontColor;
    }

    public int getContentBgColor() {
        return contentBgColor;
    }

    public int getContentBgFontColor() {
        return contentBgFontColor;
    }

    public int getSeparatorBgColor() {
        return separatorBgColor;
    }

    /** A button background: the active colour with round corners. */
    public Drawable rectRoundCornerActiveColor(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(activeBgColor);
        // The radius comes from a dimension resource, already converted to pixels.
        drawable.setCornerRadius(context.getResources().getDimension(R.dimen.theme_corner_radius));
        return drawable;
    }

    /** An info screen's icon, tinted in the active colour. */
    public Drawable iconInfoScreen(Context context, @DrawableRes int icon) {
        // mutate keeps the tint on this drawable instead of spreading to other uses of the same
        // resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, icon).mutate());
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(activeBgColor));
        return drawable;
    }

    /** The services panels' background: the active colour fading to the content colour. */
    public Drawable colorServicesBgGradient(Context context) {
        // The context is not used. The gradient runs from the active colour at the top to the
        // content colour at the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{activeBgColor, contentBgColor});
    }

    /** A list row: the very light active colour while pressed. */
    public Drawable profileListItemSelector(Context context) {
        StateListDrawable selector = new StateListDrawable();
        // The first matching state wins. The empty state set matches anything, so it must come
        // after pressed, or the row would never highlight.
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(veryLightActiveBgColor));
        // Colour 0 leaves the row transparent when not pressed.
        selector.addState(new int[]{}, new ColorDrawable(0));
        return selector;
    }

    public Drawable closeSelector(Context context) {
        // Plain in the content text colour; pressed in the active colour.
        return iconSelector(context, R.drawable.close_light, contentBgFontColor);
    }

    public Drawable browserBackSelector(Context context) {
        return iconSelector(context, R.drawable.ic_back, contentBgFontColor);
    }

    /** The refresh icon on the active colour. */
    public Drawable browserRefreshSelectorInverse(Context context) {
        // Plain in the text colour used on the active background, for a bar drawn in the active
        // colour.
        return iconSelector(context, R.drawable.ic_refresh, activeBgFontColor);
    }

    /** The icon in the colour, and in the active colour while pressed. */
    private Drawable iconSelector(Context context, @DrawableRes int icon, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, icon).mutate());
        // Matching is in order: pressed gives activeBgColor, and any other state falls through to
        // color.
        DrawableCompat.setTintList(drawable, new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{activeBgColor, color}));
        return drawable;
    }
}
