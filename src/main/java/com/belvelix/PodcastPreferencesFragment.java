/*
 * Shows the preferences defined in the podcast_preferences XML and keeps each list preference's
 * summary on its chosen entry. The play-mode list is looked up once, when the preferences are
 * created, and its summary is set on each resume. A change listener on the default shared
 * preferences is registered on resume and removed on pause, so summaries follow changes only while
 * the fragment is resumed.
 */
package com.belvelix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preferences fragment.
 */
public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // This is the same key that PodcastPreferences.getPlayMode reads; the cast requires the
        // XML to declare it as a list preference.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause ()
    {
        // Unregister the preference change listener.
        super.onPause();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared != null) {
            shared.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume ()
    {
        // The summary is reset here because changes made while paused reach no listener.
        super.onResume();

        // Show the selected play mode as the summary.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        // Set up a listener whenever a key changes.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared != null) {
            shared.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
    {
        // findPreference gives null for keys not on this screen, and null fails the instanceof
        // test, so only list preferences shown here are updated.
        final Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
