/*
 * Resolves attributes against a context's theme into resource ids, colours and alpha-scaled
 * colours, and wraps a context in a given theme so that later lookups use that theme.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to their final value; an attribute the theme lacks gives
        // 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // recycle hands the TypedArray back for reuse, so it must not be read after this.
        values.recycle();
        return color;
    }

    public static Context getThemeWrapper(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Icons take the theme's primary text colour.
     */
    public static int getIconColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with its alpha scaled by the theme's disabled alpha.
     */
    public static int getDimmedIconColor(Context themedContext, int color) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the theme has no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha changes: opaque 255 with a disabledAlpha of 0.5 gives Math.round(127.5) =
        // 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
