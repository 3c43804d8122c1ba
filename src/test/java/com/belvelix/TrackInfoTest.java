/*
 * Checks, under Robolectric, that the metadata tasks report a station's status figures, error
 * codes for a page that is not a status page and for a closed port, and the tags of an asset and
 * of a remote file. Each test hands a Result to a task, calls execute, then calls TestHost.idle()
 * before reading what the callbacks stored. The station tests run a local StationServer or a JDK
 * HttpServer on a free port.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Collects whatever a task reports through its callbacks. A field no callback set stays null
     * or 0, so the tests can tell which callback ran.
     */
    static class Result implements MetadataTask.Listener, TrackInfoCallback {
        ShoutcastStatus status;
        String errorUri;
        int code;
        TrackDetails details;

        @Override
        public void onStatus(ShoutcastStatus status) {
            this.status = status;
        }

        @Override
        public void onError(String uri, int code) {
            this.errorUri = uri;
            this.code = code;
        }

        @Override
        public void onTrackInfo(TrackDetails details) {
            this.details = details;
        }
    }

    /**
     * Builds a TestHost before the task runs and reads the result only after TestHost.idle()
     * returns.
     */
    private Result status(String uri) {
        new TestHost();
        Result result = new Result();
        new MetadataTask(result).execute(uri);
        TestHost.idle();
        return result;
    }

    @Test
    public void readsTheStationsFiguresWhileItIsListenedTo() throws Exception {
        // Port 0 lets the system pick a free port, so station.port() must be read after start. The
        // title holds a comma, so the last assertion checks that it comes back whole from the
        // comma-separated status line.
        StationServer station = new StationServer(0, "Station", "A song, with a comma");
        station.start();
        try (InputStream listening = new URL("http://localhost:" + station.port() + "/stream").openStream()) {
            // Reading one byte makes sure the station has counted this listener before the status
            // is fetched. That is why the current, peak and unique counts are each 1.
            listening.read();
            ShoutcastStatus status = status("http://localhost:" + station.port() + "/stream").status;
            assertEquals(1, status.online);
            assertEquals(1, status.currentListeners);
            assertEquals(1, status.peakListeners);
            assertEquals(1, status.uniqueListeners);
            // These expected values are StationServer's MAX_LISTENERS and BITRATE constants.
            assertEquals(32, status.maxListeners);
            assertEquals(128, status.bitrate);
            assertEquals("A song, with a comma", status.getSongTitle());
        } finally {
            station.stop();
        }
    }

    @Test
    public void aPageThatIsNoStatusPageAndAStationThatIsDownGiveTheirCodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 200 and a plain page that has no status figures.
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            Result result = status(uri);
            assertEquals(uri, result.errorUri);
            assertEquals(-3, result.code);
            assertNull(result.status);
        } finally {
            server.stop(0);
        }

        int closedPort;
        // The socket is closed on leaving this block, so the status request goes to a port where
        // nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(-1, status("http://127.0.0.1:" + closedPort + "/stream").code);
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        new TestHost();
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Radio/tone.mp3");
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // The metadata is keyed by the same descriptor, offset and length as the asset. Album is
        // never added, so it must come back null.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Result result = new Result();
        new FileInfoTask(result).execute(file);
        TestHost.idle();
        assertEquals("Artist", result.details.artist);
        assertEquals("1999", result.details.year);
        assertNull(result.details.album);

        DataSource remote = DataSource.toDataSource("http://h/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Reuses the same Result, so the album assertion reads the details that this remote task
        // reported.
        new RemoteTrackInfoTask(result).execute("http://h/song.mp3");
        TestHost.idle();
        assertEquals("Album", result.details.album);
    }
}
