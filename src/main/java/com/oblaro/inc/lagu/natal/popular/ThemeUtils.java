package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from the theme; the screens tint their player controls with the
 * toolbar theme's text colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme gives, such as R.attr.colorPrimary; 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The style resource an attribute of the context's theme names, such as R.attr.toolbar_theme; 0 when unset. */
    public static int resolveThemeId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The style's android:textColorPrimary, or the context theme's when the style has none. */
    public static int getTextColor(Context context, int themeResId) {
        Integer color = styleColor(context, themeResId, android.R.attr.textColorPrimary);
        return (color != null) ? color : resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The style's android:textColorSecondary, or fallback when the style has none. */
    public static int getSecondaryTextColor(Context context, int themeResId, int fallback) {
        Integer color = styleColor(context, themeResId, android.R.attr.textColorSecondary);
        return (color != null) ? color : fallback;
    }

    /** The colour the style (or a parent of it) gives attr, or null when it gives none. */
    private static Integer styleColor(Context context, int themeResId, int attr) {
        if (themeResId == 0) {
            return null;
        }
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { attr });
        try {
            return a.hasValue(0) ? Integer.valueOf(a.getColor(0, 0)) : null;
        } finally {
            a.recycle();
        }
    }
}
