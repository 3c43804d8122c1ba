package com.belvelix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Reads the toolbar theme that the app theme names, and the colours that it gives.
 */
public final class ThemeUtils {
    /** The text and accent colours of each theme resolved so far; 0 where the theme sets none. */
    private static final SparseArray<int[]> colors = new SparseArray<int[]>();

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at; 0 when the theme sets none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** Reads a theme's colours and returns the theme, for getColor and getColorOrDefault. */
    public static int resolveTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, R.attr.colorAccent});
        colors.put(themeRes, new int[]{values.getColor(0, 0), values.getColor(1, 0)});
        values.recycle();
        return themeRes;
    }

    /** The theme's text colour, for the toolbar's icons and text. */
    public static int getColor(int theme) {
        return colors.get(theme, new int[2])[0];
    }

    /** The theme's accent colour, or the fallback when it sets none. */
    public static int getColorOrDefault(int theme, int fallback) {
        int accent = colors.get(theme, new int[2])[1];
        return accent != 0 ? accent : fallback;
    }
}
