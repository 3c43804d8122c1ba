/*
 * Drives the cache service through its start intents against an HTTP server on the loopback
 * address, covering a download, a repeat download and a delete, an HTML reply that turns into an
 * error, saving and loading the cache list, and a queued load. Each test sends an intent, lets
 * TestHost hand it to the service, then reads the broadcasts recorded by Robolectric together with
 * the service's own query methods. The server is rebuilt and stopped around each test.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The Robolectric application records each startService and sendBroadcast, which the helpers
     * below read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHost host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        cache = host.service(AudioCacheService.class);
        // Port 0 has the OS choose a free port; base reads it back, so tests do not depend on a
        // fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Both paths end in .mp3 but send different content types, so only the reported type, not
        // the name, can tell the song from the page.
        serve("/song.mp3", "audio/mpeg", "ID3 not much of a song");
        serve("/page.mp3", "text/html", "<html>no song</html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String type, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the exact length makes the server send a Content-Length header, and the body
            // is closed after one write.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Action and extra names are built from suffixes; runStartedServices hands the started intent
     * to the service before returning, so the asserts that follow see its result.
     */
    private void send(String action, String extra, String value) throws Exception {
        app.startService(new Intent("com.belvelix.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.belvelix.extra." + extra, value));
        host.runStartedServices();
    }

    /**
     * Keeps only the cache's broadcasts, in the order they were sent.
     */
    private List<Intent> cacheBroadcasts() {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.belvelix.AudioCache.broadcast.")) sent.add(intent);
        }
        return sent;
    }

    /**
     * Scans the whole list, so the latest matching broadcast wins; with no match it returns null
     * and the caller's getStringExtra fails the test.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : cacheBroadcasts()) {
            if (intent.getAction().equals("com.belvelix.AudioCache.broadcast." + name)) found = intent;
        }
        return found;
    }

    @Test
    public void downloadsToTheCacheAndAnswersAlreadyInCacheAfterwards() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("com.belvelix.extra.FROM_URI"));
        // The target path comes from the service, and the file's length must equal the served
        // body, 22 bytes.
        File file = new File(cache.getTargetPath(uri));
        assertEquals(file.getPath(), downloaded.getStringExtra("com.belvelix.extra.TO_PATH"));
        assertEquals("ID3 not much of a song".length(), file.length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));

        // The same URI again must only answer ALREADY_IN_CACHE and not download a second time.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra("com.belvelix.extra.FROM_URI"));

        send("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, last("DELETED").getStringExtra("com.belvelix.extra.FROM_URI"));
    }

    @Test
    public void anHtmlAnswerEndsInAnErrorNamingTheItem() throws Exception {
        String uri = base + "/page.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        Intent error = last("ERROR");
        assertEquals(uri, error.getStringExtra("com.belvelix.extra.FILE"));
        // The item is reported under the FILE extra, and the message has to name the content type
        // that was refused.
        assertTrue(error.getStringExtra("com.belvelix.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
        // A refused download leaves no file at the target path.
        assertFalse(new File(cache.getTargetPath(uri)).exists());
    }

    @Test
    public void aSavedCacheLoadsBackWithTheSameItems() throws Exception {
        // The cache state is set directly through the service's methods, so this test needs no
        // server.
        cache.setDownloaded("http://h/a", true);
        cache.setStatusWithPriority("http://h/a", 4, CacheItem.Status.READY);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        assertEquals("saved.dat", last("SAVED").getStringExtra("com.belvelix.extra.FILENAME"));

        // A service from a fresh TestHost starts empty, so only the saved file can carry the item,
        // its priority 4 and its READY status across.
        AudioCacheService other = new TestHost().service(AudioCacheService.class);
        other.onStartCommand(new Intent("com.belvelix.AudioCache.action.LOAD_CACHE")
                .putExtra("com.belvelix.extra.FILENAME", "saved.dat"), 0, 1);
        host.runStartedServices();
        assertEquals("saved.dat", last("LOADED").getStringExtra("com.belvelix.extra.FILENAME"));
        assertTrue(other.isCached("http://h/a"));
        assertEquals(4, other.getItem("http://h/a").priority);
        assertEquals(CacheItem.Status.READY, other.getStatus("http://h/a"));
    }

    @Test
    public void queueLoadSavesTheLoadedFileBeforeLoadingAnother() throws Exception {
        // first.dat is loaded before it exists, then gains an item; queueLoad must save that file
        // before second.dat replaces its contents.
        send("LOAD_CACHE", "FILENAME", "first.dat");
        cache.setDownloaded("http://h/first", true);
        cache.queueLoad("second.dat");
        host.runStartedServices();
        List<String> order = new ArrayList<String>();
        for (Intent intent : cacheBroadcasts()) {
            order.add(intent.getAction().replace("com.belvelix.AudioCache.broadcast.", "") + " "
                    + intent.getStringExtra("com.belvelix.extra.FILENAME"));
        }
        assertEquals("[LOADED first.dat, SAVED first.dat, LOADED second.dat]", order.toString());
        // The SAVED step wrote first.dat into the app's files directory.
        assertTrue(app.getFileStreamPath("first.dat").exists());
        // The item lives only in first.dat, so after second.dat loads the cache no longer holds
        // it.
        assertFalse(cache.hasItem("http://h/first"));
    }
}
