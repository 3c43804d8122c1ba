package com.belvelix;

/**
 * The play mode stored under DEFAULT_PLAY_MODE; STREAM is the default.
 */
public enum PlaybackType {
    STREAM
}
