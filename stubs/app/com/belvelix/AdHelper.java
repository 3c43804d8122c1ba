/*
 * STAND-IN: ads are not part of this build. This stand-in shows no ad: it hides the content-ad
 * area so the screens run without it.
 */
package com.belvelix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Shows no ad: the ad area is hidden. */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    /** Nothing to refresh. */
    public static void refresh() {
    }

    /** No ad to stop. */
    public static void onActivityStop(Activity activity) {
    }
}
