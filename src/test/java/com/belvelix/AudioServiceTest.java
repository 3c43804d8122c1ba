/*
 * Tests the player service on a two-track playlist whose addresses Robolectric's shadow media
 * player answers as one-second tracks. Each test sends start intents and idles the main looper so
 * the player's posted callbacks run, then checks state, current track, position and the recorded
 * broadcasts: play, pause and resume, stop, next and previous, the end of a track under each
 * repeat mode, and a player error. The last test runs the ringtone service on asset tracks and
 * checks its broadcasts.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer.MediaInfo second;

    @Before
    public void setUp() {
        // The shadow player plays only registered data sources; MediaInfo(1000, 0) gives a 1000 ms
        // track that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/a"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Kept in a field so the error test can schedule a failure on track B.
        second = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/b"), second);
        // The expander takes parallel arrays, one index per track, giving index 0 to title A and
        // index 1 to title B.
        playlist = new Playlist.PlaylistExpander("Radio/list", "name").expand(
                new String[]{"http://localhost/a", "http://localhost/b"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"stream", "stream"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding must lead back to this same service instance through the binder's serviceRef.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
        service.setPlaylist(playlist);
    }

    /**
     * Idling the main looper runs what the service posted, such as preparation finishing and
     * playback starting.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra("com.belvelix.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Flattens each broadcast to its action suffix plus its state and now-playing text, and only
     * "message" for an error text, so tests compare plain strings without depending on error
     * wording. Each call rebuilds the list from all broadcasts so far.
     */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String name = intent.getAction().replace("com.belvelix.broadcast.", "");
            if (intent.hasExtra("com.belvelix.extra.STATE")) name += " " + intent.getStringExtra("com.belvelix.extra.STATE");
            if (intent.hasExtra("com.belvelix.extra.NOW_PLAYING_TEXT")) name += " " + intent.getStringExtra("com.belvelix.extra.NOW_PLAYING_TEXT");
            if (intent.hasExtra("com.belvelix.extra.ERROR_MESSAGE")) name += " message";
            sent.add(name);
        }
        return sent;
    }

    @Test
    public void playsATrackOfTheList() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("B", service.getNowPlayingText());
        assertTrue(broadcasts().containsAll(java.util.Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Playing", "POSITION_CHANGED")));
        // The Preparing broadcast must come before Playing.
        assertTrue(broadcasts().indexOf("STATE_CHANGED Preparing") < broadcasts().indexOf("STATE_CHANGED Playing"));
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() >= 0);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Play, pause, play yields only one Preparing broadcast, so resuming continues the
        // prepared track instead of preparing it again.
        assertEquals(1, java.util.Collections.frequency(broadcasts(), "STATE_CHANGED Preparing"));

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // After a stop the position is -1, no track is current and the text falls back to the
        // no_track string.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasCurrentTrack());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), 0);
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /**
     * 1100 ms is just past the 1000 ms duration, so the track reaches its end while the looper
     * idles.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Track B is the last one: under the service's starting repeat mode its end stops playback,
     * ONE_TRACK restarts B, and ALL_TRACKS wraps from B to index 0, track A.
     */
    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 1);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals("B", service.getCurrentItem().title);
        assertFalse(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // No new play intent here: the B restarted under ONE_TRACK is still playing, and its end
        // now moves to A.
        finishTrack();
        assertEquals("A", service.getCurrentItem().title);
        assertFalse(service.isStopped());
    }

    @Test
    public void aPlayerErrorStopsWithAnErrorBroadcast() {
        // The error fires 100 ms into track B.
        second.scheduleErrorAtOffset(100, 1, -1004);
        send(service.getPlayAction(), 1);
        // 200 ms covers the 100 ms offset of the scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(service.isStopped());
        assertTrue(broadcasts().contains("ERROR message"));
        // The Stopped state broadcast must come directly before the error broadcast.
        assertEquals("STATE_CHANGED Stopped", broadcasts().get(broadcasts().indexOf("ERROR message") - 1));
    }

    @Test
    public void setsAnAssetTrackAsTheNotificationSoundOrReportsAnError() {
        // The first run expects RINGTONE_SET and a notification sound stored in system settings;
        // the second, with gone.mp3, expects ERROR.
        AudioItem tone = new AudioItem("tone.mp3", "Tone", "", AudioItem.Type.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", tone)
                .putExtra("com.belvelix.SetRingtoneService.AUDIO_FOLDER", "Radio")
                .putExtra("com.belvelix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs the intent service's work on the test thread, so its broadcast is
        // recorded before the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        assertEquals("com.belvelix.SetRingtoneService.RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);

        intent.putExtra("com.belvelix.SetRingtoneService.AUDIO_ITEM", new AudioItem("gone.mp3", "Gone", "", AudioItem.Type.ASSET));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Index 1, because broadcasts from both runs gather in the same application.
        assertEquals("com.belvelix.SetRingtoneService.ERROR", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }
}
