package com.belvelix;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preferences fragment.
 */
public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a ()
    {
        // This fails fast when a_4 is still null, which is the case if it runs before
        // super.onCreate.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Replace the current preference screen and schedule binding if it changed.
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        boolean screenChanged;
        // The old screen's l() is called, and the binding below is scheduled, only when the screen
        // really changes. A screen equal to manager.c is left alone.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // A message 1 is posted only if none is already queued, so repeated calls bind once.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume reads this preference, so this method must run first.
        playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause ()
    {
        // Unregister the preference change listener.
        super.onPause();
        // This unregisters the listener that onResume registered, so no change callbacks arrive
        // while the fragment is paused.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared != null) {
            shared.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // Show the selected play mode as the summary.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        // Set up a listener whenever a key changes.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared != null) {
            shared.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
    {
        // Only ListPreference summaries are updated. Other keys, and keys with no preference on
        // this screen, are ignored.
        final Preference preference = a(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
