package com.belvelix;

/**
 * The cache's two settings. They are plain values: caching is on, and queued items are fetched.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Cached files are kept. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** QUEUED items get fetched. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
