/*
 * Checks the PodcastPreferences screen: the APPLICATION_PREFERENCES intent for this package must
 * resolve to it, its fragment in podcast_pref_content shows the DEFAULT_PLAY_MODE list preference
 * with the chosen mode as summary, and the static getPlayMode turns the stored string into a
 * PlaybackType. All values are written to the default shared preferences, the file the screen and
 * getPlayMode read.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private PodcastPreferences open() {
        Intent intent = new Intent("android.intent.action.APPLICATION_PREFERENCES").setPackage("com.belvelix");
        // The manifest must resolve the intent to this activity before it is launched.
        assertEquals(PodcastPreferences.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup takes the activity through create, start, resume and to visible, so the fragment
        // exists when playMode looks for it.
        return Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
    }

    private ListPreference playMode(PodcastPreferences screen) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensTitledWithThePlayModeAsSummary() {
        PodcastPreferences screen = open();
        assertEquals(screen.getString(R.string.options_menu_preferences), screen.getSupportActionBar().getTitle());
        assertEquals(screen.getString(R.string.play_mode_stream), playMode(screen).getSummary().toString());
    }

    @Test
    public void aStoredValueIsShownAsSummaryAndRead() {
        PodcastPreferences screen = open();
        ListPreference preference = playMode(screen);
        // The key is removed and the summary blanked first, so the summary checked afterwards can
        // only come from the screen reacting to the new value.
        prefs.edit().remove("DEFAULT_PLAY_MODE").commit();
        preference.setSummary("");
        prefs.edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        assertEquals(screen.getString(R.string.play_mode_stream), preference.getSummary().toString());
        assertEquals(PlaybackType.STREAM, PodcastPreferences.getPlayMode(screen));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aStoredValueThatIsNoPlaybackTypeIsAnError() {
        // LOUD names no PlaybackType, and getPlayMode is expected to throw
        // IllegalArgumentException for it.
        prefs.edit().putString("DEFAULT_PLAY_MODE", "LOUD").commit();
        PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication());
    }

    @Test
    public void upFinishesTheScreen() {
        PodcastPreferences screen = open();
        // The home item is the action bar's up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
