/*
 * Reads the artist, album and year tags from the URL passed first to the task, giving the
 * retriever an empty header map. onPostExecute hands the result to the callback, or null when the
 * retriever throws a RuntimeException. The static details and release helpers are package-visible,
 * and FileInfoTask uses them too.
 */
package com.belvelix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL through the platform's MediaMetadataRetriever.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return details(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }

    /**
     * Each field stays null when the source has no such tag.
     */
    static TrackDetails details(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failure while freeing the retriever is only printed, so it never replaces the result
        // or the null already chosen.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
