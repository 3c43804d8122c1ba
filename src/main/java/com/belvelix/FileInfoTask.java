/*
 * Reads the artist, album and year tags from the asset file descriptor passed first to the task,
 * using the details and release helpers of RemoteTrackInfoTask. onPostExecute hands the result to
 * the callback, or null when the retriever throws a RuntimeException. The task takes ownership of
 * the descriptor: it is closed in every case.
 */
package com.belvelix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file through the platform's MediaMetadataRetriever, then closes
 * the file.
 */
public class FileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's slice of the descriptor; any further
            // descriptors passed to the task are ignored.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return RemoteTrackInfoTask.details(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteTrackInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
