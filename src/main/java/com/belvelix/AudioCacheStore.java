package com.belvelix;

/**
 * An index of cached audio files, keyed by each track's uri.
 */
public interface AudioCacheStore {

    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    String getCacheDirectory();

    void setListener(Listener listener);

    void setPriority(String key, int priority);

    void setStatusWithPriority(String key, int priority, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String path);

    void setDownloaded(String key, boolean downloaded);

    boolean hasItem(String key);

    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    /** Where the key's file lies, under the cache directory. */
    String getTargetPath(String key);

    String getFileName(String key);

    /** A new file name for the key. */
    String generateFilePath(String key);
}
