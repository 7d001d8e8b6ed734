/*
 * Holds the inspector's shared colors and the factories that build its widgets and backgrounds in
 * code. surface is the basic rounded shape; ripple, tabBackground and fill wrap it in ripple or
 * state drawables, and dp converts sizes to pixels for the current display.
 */
package com.elrozo.virtual.client.debug;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;

final class ViewInspectorStyle {
    static final int SURFACE = 0xFFFFFFFF;
    static final int MINT = 0xFFE0F6EC;
    static final int MINT_LIGHT = 0xFFF0FAF5;
    static final int OUTLINE = 0xFF00A080;
    static final int ACCENT = 0xFF08674F;
    static final int TEXT = 0xFF19332B;
    static final int SECONDARY = 0xFF4B665C;
    static final int DIVIDER = 0xFFDCEBE3;
    private static final int DISABLED = 0xFF697A73;
    /**
     * The disabled state comes first because a ColorStateList uses the first set that matches; the
     * empty set is the fallback for enabled buttons.
     */
    private static final ColorStateList ACTION_TEXT = new ColorStateList(
            new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
            new int[]{DISABLED, ACCENT});

    private static final ColorStateList RIPPLE = ColorStateList.valueOf(0x2608674F);
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private ViewInspectorStyle() {
    }

    /**
     * Clears the platform's minimum sizes and sets only a 48dp minimum height, so buttons can be
     * as narrow as their label. Removing the state list animator stops the pressed elevation
     * change, and each click runs the action.
     */
    static Button button(Context context, CharSequence label, Runnable action) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setLetterSpacing(0f);
        button.setTextSize(13);
        button.setTypeface(MEDIUM);
        button.setTextColor(ACTION_TEXT);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(dp(context, 48));
        button.setStateListAnimator(null);
        button.setBackground(ripple(context, Color.TRANSPARENT, 4));
        button.setGravity(Gravity.CENTER);
        button.setPaddingRelative(dp(context, 4), 0, dp(context, 4), 0);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Turns a button made by button into a filled one, with white text, a lighter ripple and a 2dp
     * shadow.
     */
    static void fill(Button button) {
        Context context = button.getContext();
        button.setTextColor(Color.WHITE);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF),
                surface(context, ACCENT, 4), null));
        button.setElevation(dp(context, 2));
    }

    /**
     * The mask is an opaque shape with the same corners, which keeps the ripple inside the rounded
     * outline even when the fill color is transparent.
     */
    static Drawable ripple(Context context, int color, int cornerDp) {
        return new RippleDrawable(RIPPLE, surface(context, color, cornerDp),
                surface(context, SURFACE, cornerDp));
    }

    /**
     * Selected tabs show the light fill and other tabs the plain surface, with the shared ripple
     * drawn over both.
     */
    static Drawable tabBackground(Context context) {
        StateListDrawable content = new StateListDrawable();
        content.addState(new int[]{android.R.attr.state_selected},
                surface(context, MINT_LIGHT, 0));
        content.addState(new int[0], surface(context, SURFACE, 0));
        return new RippleDrawable(RIPPLE, content, surface(context, SURFACE, 0));
    }

    static GradientDrawable surface(Context context, int color, int cornerDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, cornerDp));
        return shape;
    }

    /**
     * Scales by display density and rounds to the nearest pixel. For example, 12 at density 2.75
     * gives 33.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
