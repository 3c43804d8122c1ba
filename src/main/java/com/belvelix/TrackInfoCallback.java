package com.belvelix;

/**
 * Told on the main thread what a file's tags are; details are null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}
