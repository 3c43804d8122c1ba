/*
 * Shared tests for screens whose list comes from a playlist file, run through subclasses that pass
 * the screen class. They find the screen's playlist manager by a name built from that class, read
 * its STATUS preference, count its broadcasts and compare rows with the station servers that
 * ScreenTest runs. The tests cover the first expansion and save, loading the saved copy on a
 * restart, refresh, and refresh with a renamed station.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import java.util.List;
import org.junit.Test;
import station.StationServer;

/**
 * A screen whose list names a playlist file: its manager expands the list, saves it and loads
 * the saved copy on the next start.
 */
public abstract class ExpandableScreenTest extends ScreenTest {

    ExpandableScreenTest(Class<? extends AppCompatActivity> screenClass) {
        super(screenClass);
    }

    private String manager() {
        // Built from the screen's simple class name; serves both as the preferences file name and
        // as the prefix of the manager's broadcast actions.
        return "com.belvelix." + screenClass.getSimpleName() + ".PlaylistManager";
    }

    private String status() {
        return screen.getSharedPreferences(manager(), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Counts every matching broadcast recorded by the application, including those from an earlier
     * start of the screen in the same test.
     */
    private int broadcasts(String name) {
        int count = 0;
        for (Intent sent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
            if ((manager() + ".broadcast." + name).equals(sent.getAction())) count++;
        }
        return count;
    }

    private String uriOfRow(int row) {
        // Fails with a NullPointerException if the row has no item.
        return ((TrackListAdapter) list().getAdapter()).getItem(row).uri;
    }

    @Test
    public void theFirstStartExpandsTheListAndASecondLoadsTheSavedCopy() throws Exception {
        start();
        assertEquals("SAVED", status());
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals("http://localhost:8002/stream", uriOfRow(1));
        assertTrue(screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());

        // The first screen is destroyed and a new one is started; one LOADED and still one
        // EXPANDED show that the second start read the saved file without expanding again.
        launcher.controller.pause().stop().destroy();
        screen = new Launcher().start(screenClass);
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals("http://localhost:8002/stream", uriOfRow(1));
        assertEquals(stations[1], rowTitle(1));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        start();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // settle returns the intents it handed over, and the first must be the manager's EXPAND
        // action.
        List<Intent> handled = launcher.settle();
        assertEquals(manager() + ".action.EXPAND", handled.get(0).getAction());
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals("SAVED", status());
        assertEquals(stations.length, list().getChildCount());
    }

    @Test
    public void refreshingChangedStationsKeepsThePlayingRow() throws Exception {
        start();
        tapRow(0);
        // The server on port 8002 is replaced by one with a new name; after refresh row 1 shows it
        // while row 0 stays current, keeps its marker and can still pause and resume.
        servers.get(1).stop();
        StationServer renamed = new StationServer(8002, "Station Renamed", "Song 2");
        renamed.start();
        servers.set(1, renamed);
        options(R.id.refresh);
        assertEquals("Station Renamed", rowTitle(1));
        assertTrue(player().getPlaylist().isCurrentIndex(0));
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.row_playing).getVisibility());
        click(R.id.pause);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
    }
}
