package com.belvelix;

/**
 * The cache's record of one track.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The cached file is complete. */
    public boolean downloaded;
    public Status status = Status.NONE;
    public int priority;
    /** The file's name under the cache directory; null until one is chosen. */
    public String filePath;

    /** A record of nothing, for keys the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
