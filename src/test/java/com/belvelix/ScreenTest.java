/*
 * A subclass passes its screen activity's class, and each check starts that screen through the
 * launcher, then drives it by row taps, button clicks, options items and context menu items. Every
 * such helper calls launcher.settle() after acting, so the work it triggers has finished before
 * the next assertion. Before each check three StationServer instances run on ports 8001 to 8003
 * under the names the rows are expected to show, and after it they are stopped. Results are read
 * from the player service, the views, the activity's preferences and Robolectric's records of
 * started activities, dialogs and receivers.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import station.StationServer;

/**
 * The jobs that every station screen offers, each through the screen as the launcher starts it.
 * A subclass names the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public abstract class ScreenTest {
    /**
     * JUnit builds a new instance for each check, so each check gets its own launcher and host.
     */
    final Launcher launcher = new Launcher();
    final Class<? extends AppCompatActivity> screenClass;
    /**
     * The row titles expected in list order, and the names given to the servers.
     */
    final String[] stations = {"Station One", "Station Two", "Station Three"};
    AppCompatActivity screen;

    final List<StationServer> servers = new ArrayList<StationServer>();

    ScreenTest(Class<? extends AppCompatActivity> screenClass) {
        this.screenClass = screenClass;
    }

    /** The stand-in stations that the screens' arrays name, on ports 8001 to 8003. */
    @Before
    public void startStations() throws Exception {
        for (int i = 0; i < stations.length; i++) {
            // Station i runs on port 8001 + i and plays Song i + 1, so Station One is on 8001 with
            // Song 1.
            StationServer server = new StationServer(8001 + i, stations[i], "Song " + (i + 1));
            server.start();
            servers.add(server);
        }
    }

    @After
    public void stopStations() {
        for (StationServer server : servers) server.stop();
    }

    AppCompatActivity start() throws Exception {
        screen = launcher.start(screenClass);
        return screen;
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    String rowTitle(int row) {
        // The row is a child position in the RecyclerView, so only rows that have been laid out
        // can be read.
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    String trackTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    AudioService player() {
        // The player comes from the launcher's host, so the screen and the checks see the same
        // service instance.
        return launcher.host.service(AudioService.class);
    }

    void tapRow(int row) throws Exception {
        list().getChildAt(row).performClick();
        launcher.settle();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        launcher.settle();
    }

    boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void options(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        launcher.settle();
    }

    /** Long-presses a row and picks the context menu's item with the given title. */
    void contextItem(int row, int title) throws Exception {
        // The row fills a fresh menu as a long press would; the item whose title equals the string
        // resource is then chosen, and if titles repeat the last match wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) chosen = menu.getItem(i);
        }
        // Fails with the expected title as its message when no item has it.
        assertNotNull(screen.getString(title), chosen);
        screen.onContextItemSelected(chosen);
        launcher.settle();
    }

    String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    String stored(String key) {
        // All screens keep their modes in the one preferences file named
        // "com.belvelix.AudioActivity".
        return screen.getSharedPreferences("com.belvelix.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listShowsTheStationsUnderTheScreensTitle() throws Exception {
        start();
        // The title resource is found by name, for example Radio225254_activity_title;
        // getIdentifier gives 0 for a missing name and getString then throws.
        assertEquals(screen.getString(screen.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title", "string", "com.belvelix")),
                screen.getSupportActionBar().getTitle().toString());
        assertEquals(stations.length, list().getChildCount());
        for (int i = 0; i < stations.length; i++) assertEquals(stations[i], rowTitle(i));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start();
        tapRow(1);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(stations[1], player().getCurrentItem().title);
        assertTrue(shows(R.id.pause));
        assertTrue(!shows(R.id.play));
        assertEquals(stations[1], trackTitle());
    }

    @Test
    public void pauseStopAndTheMenusStop() throws Exception {
        start();
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertTrue(shows(R.id.play));
        // After the stop, row 0 is played again so that the options stop item has something to
        // stop.
        tapRow(0);
        options(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRow() throws Exception {
        start();
        tapRow(0);
        click(R.id.pause);
        tapRow(2);
        // The MediaPlayer is read from the service's player field; the third station's stream is
        // on port 8003 at /stream.
        MediaPlayer playing = ReflectionHelpers.getField(player(), "player");
        assertEquals(DataSource.toDataSource("http://localhost:8003/stream"), shadowOf(playing).getDataSource());
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(stations[2], trackTitle());
    }

    @Test
    public void sharesFromTheOptionsAndTheContextMenu() throws Exception {
        start();
        tapRow(2);
        String uri = player().getCurrentItem().uri;
        options(R.id.share);
        // The shared text is listening_to formatted with the station's name, then a space and the
        // uri.
        assertEquals(screen.getString(R.string.listening_to, stations[2]) + " " + uri, sharedText());
        contextItem(0, R.string.audio_context_menu_share);
        // getNextStartedActivity has already consumed the first share, so this reads the one from
        // the context menu.
        assertTrue(sharedText().contains(stations[0]));
    }

    @Test
    public void shuffleAndRepeatItemsStoreTheirMode() throws Exception {
        start();
        options(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        options(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        options(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        options(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        options(R.id.repeat_mode_off);
        assertEquals("OFF", stored("REPEAT_MODE"));
    }

    @Test
    public void theIndicatorsSwitchShuffleBothWaysAndCycleRepeat() throws Exception {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        // The first screen is destroyed and a new launcher starts another, so the SHUFFLE found in
        // its playlist can only come from the stored mode.
        launcher.controller.pause().stop().destroy();
        screen = new Launcher().start(screenClass);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) ReflectionHelpers.getField(screen, "playlist")).shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        // The repeat indicator starts at OFF and steps through ONE_TRACK, ALL_TRACKS and back to
        // OFF.
        for (String mode : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, stored("REPEAT_MODE"));
        }
    }

    @Test
    public void trackInfoOfAStationThatIsDownShowsItsTitle() throws Exception {
        // The first station is stopped before the screen starts, so its track info cannot reach
        // the station, and the dialog must still show the title.
        servers.get(0).stop();
        start();
        contextItem(0, R.string.audio_context_menu_track_info);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals(stations[0], title.getText().toString());
    }

    @Test
    public void theReceiversTakeNoBroadcastsFromOtherApps() throws Exception {
        start();
        List<ShadowApplication.Wrapper> receivers = shadowOf(screen.getApplication()).getRegisteredReceivers();
        // A non-empty list keeps the loop below from passing with nothing to check.
        assertFalse(receivers.isEmpty());
        for (ShadowApplication.Wrapper receiver : receivers) {
            // Each registered receiver must carry RECEIVER_NOT_EXPORTED.
            assertTrue(receiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
    }

    @Test
    public void stoppingBeforeTheServicesConnectEndsTheirBindings() throws Exception {
        // Both services are created and made bindable before the screen is built.
        launcher.host.service(AudioService.class);
        launcher.host.service(AudioCacheService.class);
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screenClass).create();
        // With the main looper paused, no onServiceConnected callback can run before the stop, so
        // the stop alone must end the bindings.
        shadowOf(controller.get().getMainLooper()).pause();
        controller.start().stop();
        assertTrue(shadowOf(controller.get().getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void thePausedBlinkEndsWithTheScreen() throws Exception {
        start();
        tapRow(0);
        click(R.id.pause);
        // The pause started the blink; after destroy the handler must hold no pending run of it.
        launcher.controller.pause().stop().destroy();
        // Every BlinkRunnable field the screen class declares is checked.
        for (Field field : screenClass.getDeclaredFields()) {
            if (field.getType() == BlinkRunnable.class) {
                field.setAccessible(true);
                BlinkRunnable blink = (BlinkRunnable) field.get(screen);
                assertFalse(((Handler) ReflectionHelpers.getField(blink, "handler")).hasCallbacks(blink));
            }
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationsFigures() throws Exception {
        // Opening the first station's stream and reading one byte leaves one listener connected
        // while the info dialog fetches the station's figures.
        try (InputStream listener = new URL("http://localhost:8001/stream").openStream()) {
            listener.read();
            start();
            contextItem(0, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            String figures = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(figures, figures.contains(screen.getString(R.string.metadata_status_online)));
            // One current listener against one unique, a maximum of 32 and 128 kbps are the
            // figures the station on 8001 reports with this listener connected.
            assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(figures, figures.contains(screen.getString(R.string.metadata_max_listeners, 32)));
            assertTrue(figures, figures.contains(screen.getString(R.string.metadata_bitrate, 128)));
            String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
            // The title joins the station name and the song playing, Song 1.
            assertTrue(title, title.startsWith(stations[0]) && title.endsWith("Song 1"));
        }
    }

    @Test
    public void theStateIsKeptAcrossARecreate() throws Exception {
        start();
        tapRow(1);
        click(R.id.pause);
        // recreate destroys the activity and builds a new one, so the old reference is replaced
        // and the work is settled before the state is read.
        launcher.controller.recreate();
        screen = (AppCompatActivity) launcher.controller.get();
        launcher.settle();
        assertEquals(AudioService.State.Paused, player().getState());
        assertEquals(stations[1], trackTitle());
        // The play button shows because the player is still paused after the rebuild.
        assertTrue(shows(R.id.play));
        assertEquals(stations.length, list().getChildCount());
    }
}
