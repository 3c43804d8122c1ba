package com.belvelix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, /7.html beside the stream's address, and hands
 * its figures to the listener on the main thread. A station that cannot be reached gives
 * onError with -1; an answer that is not a status page gives -3.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastStatus> {
    static final int UNREACHABLE = -1;
    static final int NOT_A_STATUS_PAGE = -3;

    public interface Listener {
        void onStatus(ShoutcastStatus status);

        void onError(String uri, int code);
    }

    private final Listener listener;
    private String uri;
    private int error;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NOT_A_STATUS_PAGE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n = in.read(buffer); n > 0 && body.size() < 65536; n = in.read(buffer)) body.write(buffer, 0, n);
                in.close();
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = UNREACHABLE;
            return null;
        }
        try {
            return ShoutcastStatus.parse(page.replaceAll("<[^>]*>", ""));
        } catch (NumberFormatException e) {
            error = NOT_A_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (status != null) {
            listener.onStatus(status);
        } else {
            listener.onError(uri, error);
        }
    }
}
