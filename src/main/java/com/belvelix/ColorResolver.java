package com.belvelix;

import android.content.Context;

/**
 * The name that share text uses when no track plays: the app's label.
 */
public final class ColorResolver {
    private ColorResolver() {
    }

    /** The string resource of the app's label. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of that resource; the app's label when it is none. */
    public static String resolve(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
