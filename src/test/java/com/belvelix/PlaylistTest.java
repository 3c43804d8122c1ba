/*
 * Checks Playlist's moves under each repeat and shuffle mode, index bounds, identity, the saving
 * and loading of a whole list, and the expansion of playlist-file entries. three() builds a list
 * with uris a, b and c typed stream, remote and asset, all under the id "Radio/list". The
 * expansion check serves PLS and M3U bodies from the JDK's HttpServer on a free local port.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the Application whose file storage the loader uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist three() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio/list", "name");
        return expander.expand(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"stream", "remote", "asset"}).build();
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist list = three();
        list.setCurrentIndex(2);
        // With repeat off, an automatic move past the last track leaves the index at -1, while a
        // manual move on the last track stays at 2.
        list.next(Playlist.MoveReason.AUTOMATIC);
        assertEquals(-1, list.getCurrentIndex());

        list.setCurrentIndex(2);
        list.next(Playlist.MoveReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK repeats index 1 on an automatic move, but a manual move still advances, to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        list.next(Playlist.MoveReason.AUTOMATIC);
        assertEquals(1, list.getCurrentIndex());
        list.next(Playlist.MoveReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps an automatic move from 2 to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.MoveReason.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void previousFollowsTheRepeatMode() {
        Playlist list = three();
        list.setCurrentIndex(1);
        // Going back from 0 stays at 0 with repeat off; with ALL_TRACKS it wraps to the last
        // index, 2.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist list = three();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        // Twenty moves, alternating next and previous, must each land on a valid index other than
        // the one before, even from the last track with repeat off.
        for (int i = 0; i < 20; i++) {
            int before = list.getCurrentIndex();
            if (i % 2 == 0) list.next(Playlist.MoveReason.AUTOMATIC); else list.previous();
            assertTrue(list.isValidIndex(list.getCurrentIndex()));
            assertNotEquals(before, list.getCurrentIndex());
        }
    }

    @Test
    public void indexesOutOfRangeGiveNoItem() {
        Playlist list = three();
        assertFalse(list.isValidIndex(3));
        assertNull(list.getItem(-1));
        // An index out of range is stored as -1 rather than clamped, yet isCurrentIndex(-1) is
        // still false.
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isCurrentIndex(-1));
        assertEquals(1, list.indexOfUri("b"));
        // An empty AudioItem is not in the list, so indexOf gives -1.
        assertEquals(-1, list.indexOf(AudioItem.empty()));
    }

    @Test
    public void sameListMeansTheSameId() {
        Playlist list = three();
        // Two separately built lists with one id are the same, while matches fails between them
        // and holds for a list and itself; a null, another id, or a one-track list with the same
        // id is checked below.
        assertTrue(list.isSameAs(three()));
        assertFalse(list.matches(three()));
        assertTrue(list.matches(list));
        assertFalse(list.isSameAs(null));
        Playlist other = three();
        other.id = "Radio/other";
        assertFalse(list.isSameAs(other));
        Playlist shorter = new Playlist.PlaylistExpander("Radio/list", "name").expand(new String[]{"a"},
                new String[]{"A"}, new String[]{""}, new String[]{"stream"}).build();
        assertTrue(list.isSameAs(shorter));
    }

    @Test
    public void loaderSavesAndLoadsTheWholeList() throws Exception {
        Playlist list = three();
        list.title = "Title";
        list.folder = "Radio";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.getItem(1).artist = "Artist";
        // Taken before the save, so the file time the loader reports cannot be earlier.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist loaded = loader.read(app);
        assertTrue(loader.lastModified >= before);
        assertTrue(list.isSameAs(loaded));
        assertEquals("Title", loaded.title);
        assertEquals("Radio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Artist", loaded.getItem(1).artist);
        // The type string "asset" comes back as AudioItem.Type.ASSET.
        assertEquals(AudioItem.Type.ASSET, loaded.getItem(2).type);
    }

    @Test
    public void expandingReplacesPlaylistFilesByTheirStreams() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two entries, of which only the first has a title.
        serve(server, "/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://h/one\nTitle1=One\nFile2=http://h/two\n");
        // The EXTINF line gives the first stream the title Three; the second line has no title.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://h/three\nhttp://h/listen?sid=2\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio/list", "name");
            Playlist list = expander.expand(new String[]{base + "/list.pls", "http://h/plain", base + "/list.m3u"},
                    new String[]{"Pls", "Plain", "M3u"}, new String[]{"", "", ""},
                    new String[]{"playlist", "stream", "playlist"}).build();
            // The PLS entry gives 2 items, the plain stream 1 and the M3U entry 2, so 5 in all.
            assertEquals(5, list.size());
            assertEquals("http://h/one", list.getUri(0));
            assertEquals("One", list.getItem(0).title);
            // The second PLS stream has no Title2, so it takes the entry's own title, Pls.
            assertEquals("Pls", list.getItem(1).title);
            assertEquals("http://h/plain", list.getUri(2));
            assertEquals("Three", list.getItem(3).title);
            assertTrue(list.getItem(3).type.isStream());
            assertEquals("http://h/listen?sid=2", list.getUri(4));

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Radio/list", "name");
            // The server has no context for /gone.pls and answers 404, and build then returns
            // null.
            assertNull(missing.expand(new String[]{base + "/gone.pls"}, new String[]{"Gone"}, new String[]{""},
                    new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, final String body) {
        // The Content-Length is the exact byte count, and closing the body stream in
        // try-with-resources ends the exchange.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
