/*
 * Hosts the preferences screen in an activity that uses its toolbar as the action bar, and offers
 * a static reader for the stored default play mode. onCreate puts PodcastPreferencesFragment into
 * the content container and then sets up the action bar, so that Up closes the screen. getPlayMode
 * reads the same DEFAULT_PLAY_MODE key that the fragment edits.
 */
package com.belvelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences
        extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. Otherwise the stored string must exactly equal a
     * PlaybackType constant name, since Enum.valueOf throws IllegalArgumentException for any other
     * value.
     */
    public static PlaybackType getPlayMode (Context context)
    {
        PlaybackType playbackType = PlaybackType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playMode = prefs.getString("DEFAULT_PLAY_MODE",
                                              PlaybackType.STREAM.name());
            playbackType = PlaybackType.valueOf(playMode);
        }

        return playbackType;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                                   .commit();

        // Use the toolbar as the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When the layout has no toolbar, the action bar setup below still runs on whatever
        // getSupportActionBar returns, if anything.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Set up the ActionBar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId();
        //---Home/Up button---
        if (id == android.R.id.home) {
            // Up closes the activity, but the item is still passed to the superclass, whose result
            // is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onStart ()
    {
        super.onStart();
    }

    @Override
    protected void onStop ()
    {
        super.onStop();

        // Runs after the superclass stop, on each stop of this activity.
        AdHelper.onActivityStop(this);
    }
}
