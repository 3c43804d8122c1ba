/*
 * STAND-IN: a small Shoutcast-style radio station for trying the screens and for the tests; it
 * is not part of the app. It listens on localhost and serves
 *   /stream      an endless MP3 stream of silence at 128 kbps, paced in real time;
 *   /7.html      its status line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                UNIQUELISTENERS,BITRATE,SONGTITLE (current = streams open now, peak since start);
 *   /listen.pls  a playlist file that lists its stream.
 * Run: java stubs/server/station/StationServer.java <port> [station name] [song title]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    /** One MPEG-1 layer III frame, 128 kbps, 44.1 kHz, mono, with empty audio data: silence. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private final HttpServer server;
    private final String name;
    private final String song;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    public StationServer(int port, String name, String song) throws IOException {
        this.name = name;
        this.song = song;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", exchange -> send(exchange, "text/html", "<html><body>" + status() + "</body></html>"));
        server.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:"
                + port() + "/stream\nTitle1=" + name + "\nLength1=-1\nVersion=2\n"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    synchronized String status() {
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + song;
    }

    private synchronized void listening(String address, int change) {
        current += change;
        peak = Math.max(peak, current);
        int count = listeners.getOrDefault(address, 0) + change;
        if (count > 0) listeners.put(address, count); else listeners.remove(address);
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", name);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        listening(address, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            long start = System.nanoTime();
            for (long frames = 0; ; frames++) {
                out.write(FRAME);
                out.flush();
                // 417 bytes at 16000 bytes a second: one frame every 26 ms.
                long due = start + frames * 26_062_500L;
                long wait = (due - System.nanoTime()) / 1_000_000L;
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the station stops.
        } finally {
            listening(address, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        StationServer station = new StationServer(port, args.length > 1 ? args[1] : "Stand-in station",
                args.length > 2 ? args[2] : "Silence");
        station.start();
        System.out.println("Station on http://localhost:" + port + "/stream, status /7.html, playlist /listen.pls");
    }
}
