/*
 * IntentService queues start intents and handles them one at a time on a worker thread, but
 * onStartCommand runs first, on the main thread. So a CANCEL records its uri in a volatile field
 * before it is queued, and the running download checks that field between blocks. Data goes to
 * TO_PATH plus ".part" and is renamed to TO_PATH only when complete, so a half-written file never
 * has the final name. A request sends DOWNLOADING once the response is accepted, then CANCELLED,
 * DOWNLOADED or ERROR.
 */
package com.belvelix;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step by
 * broadcast. A CANCEL for the uri being fetched stops it at the next block.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.belvelix.extra.";
    private static final String BROADCAST = "com.belvelix.FileDownloader.broadcast.";

    /**
     * Written on the main thread and read on the worker, hence volatile. Only one uri is held, so
     * a second CANCEL replaces the first, and a CANCEL for a uri not being fetched stays set until
     * a download of that uri reads its first block.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.belvelix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // The CANCEL intent is queued too; its non-null action makes it return here without work,
        // so download requests carry no action.
        if (intent.getAction() != null || from == null) return;
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(to);
        File part = new File(to + ".part");
        try {
            // Without OVERWRITE, an existing target is reported as an ERROR like any failed
            // download.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(to + " exists");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            // A stalled connect or read throws SocketTimeoutException after 15 s, an IOException
            // that ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(from + ": HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters and case are dropped before the lookup: "Audio/X-SCPLS;
                // charset=UTF-8" is checked as "audio/x-scpls", so the refused list must hold
                // lower-case types.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException(from + ": unacceptable type " + type);
                }
                sendBroadcast(broadcast("DOWNLOADING", from).putExtra(EXTRA + "TO_PATH", to));
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        // Clearing the field lets a later request for the same uri run.
                        if (from.equals(cancelledUri)) {
                            cancelledUri = null;
                            // Closed before deleting; the finally block closes it again, which
                            // FileOutputStream allows.
                            out.close();
                            part.delete();
                            sendBroadcast(broadcast("CANCELLED", from));
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Only a complete file gets the final name; a failed rename is reported as ERROR.
            if (!part.renameTo(target)) throw new IOException("cannot write " + to);
            sendBroadcast(broadcast("DOWNLOADED", from).putExtra(EXTRA + "TO_PATH", to)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException e) {
            // Removes any partial data, so a retry starts clean.
            part.delete();
            sendBroadcast(broadcast("ERROR", from).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * Every broadcast carries FROM_URI, so receivers can tell which request it belongs to.
     */
    private static Intent broadcast(String name, String from) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", from);
        return intent;
    }
}
