package com.belvelix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: it sets their layout, makes R.id.toolbar their action bar, reports the
 * toolbar's colours and offers Up to the first parent screen that can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent can be reached with Up. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when the first class that the screen names as its parent is an activity of this
         * app. The style names how Up is shown: the material arrow in the toolbar.
         */
        public boolean isReachable(Activity activity, String style) {
            String parent = parentOf(activity);
            return parent != null && new Intent().setClassName(activity, parent)
                    .resolveActivityInfo(activity.getPackageManager(), 0) != null;
        }

        static String parentOf(Activity activity) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0 && parents[0].length() > 0 ? parents[0] : null;
        }
    }

    /** Registers a receiver of the app's own broadcasts; from API 33 other apps cannot reach it. */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /** The toolbar's background colour and its text colour; -1 for one that is not known. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The colours are reported once the screen's onCreate has set up the views they colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(resId);
    }

    /** Ends a screen's own onCreateOptionsMenu; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, ParentChecker.parentOf(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
