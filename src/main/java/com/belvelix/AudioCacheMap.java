/*
 * Keeps cache records in a HashMap keyed by track uri. Setters create a record on first use
 * through item(), while getters give a fresh empty CacheItem for an unknown key without adding it.
 * A status change that really differs is reported to the one listener. The map is written to a
 * Parcel as a count, then five fields per entry, and CREATOR reads them back in the same order;
 * AudioCacheSaver and AudioCacheLoader use that layout for the file on disk, so reordering or
 * adding fields breaks files already saved.
 */
package com.belvelix;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache index behind AudioCacheService: one CacheItem per key, travelling between the service
 * and its loader and saver as a parcel. Files lie in "audio" under java.io.tmpdir, which Android
 * points at the app's cache directory.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: a new key gets a default record (NONE, not downloaded, priority 0, no path),
     * after which hasItem returns true.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty record is a new object on each call, so writing to it changes nothing in the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    @Override
    public void setStatusWithPriority(String key, int priority, CacheItem.Status status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Setting the same status twice fires no callback.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getTargetPath(String key) {
        return new File(getCacheDirectory(), getFileName(key)).getPath();
    }

    @Override
    public String getFileName(String key) {
        String path = getItem(key).filePath;
        // A stored name wins; otherwise a name is derived each time and not stored.
        return path != null ? path : generateFilePath(key);
    }

    /** The key's hash, then its last path segment with only safe characters. */
    @Override
    public String generateFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format(Locale.US, "%08x_%s", key.hashCode(), name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so the reader knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            // The status is stored by name, so renaming or removing a Status constant makes
            // valueOf throw on files saved before.
            dest.writeString(item.status.name());
            dest.writeInt(item.priority);
            dest.writeString(item.filePath);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // A key that appears twice in the parcel overwrites the earlier record, because item()
            // returns the existing one.
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.item(source.readString());
                item.downloaded = source.readInt() != 0;
                item.status = CacheItem.Status.valueOf(source.readString());
                item.priority = source.readInt();
                item.filePath = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
