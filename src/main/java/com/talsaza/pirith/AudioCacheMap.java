/*
 * Keeps per-URI cache entries in insertion order, and serves as the cache state that is read and
 * updated through the methods it implements. Setters create a missing entry on demand, while
 * getters fall back to the shared empty CacheItem, so lookups never add entries. Only status
 * changes reach the CacheListener, and only when the status really differs. The map round-trips
 * through a DataOutputStream for the file that AudioCacheSaver writes and AudioCacheLoader reads,
 * and through a Parcel for intents; both forms are a count followed by that many items.
 */
package com.talsaza.pirith;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The cache entries by URI. It has no Context, so downloads go to the app's directory on external
 * storage. The listener is told of status changes; it is not parcelled or stored.
 */
public class AudioCacheMap implements PlaybackListener, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write and writeToParcel emit items in the order they
     * were first added, and reading them back restores that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * A map rebuilt by read or by CREATOR has no listener until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the existing entry or adds a fresh one with status NONE and progress -1; every
     * setter goes through here, so an update for an unknown URI creates its entry.
     */
    private CacheItem put(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Equal statuses are skipped, so the listener hears each real change once; setting DOWNLOADING
     * twice notifies only the first time.
     */
    private void changeStatus(String uri, CacheItem item, CacheStatus status) {
        if (item.getStatus() != status) {
            item.setStatus(status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For unknown URIs this is CacheItem.empty(), which reads as status NONE, progress -1 and
        // not available.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.talsaza.pirith/cache").getPath();
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheStatus status) {
        // Progress is stored before the status change, so a listener that reads getProgress during
        // the status callback already sees the new value.
        CacheItem item = put(uri);
        item.setProgress(progress);
        changeStatus(uri, item, status);
    }

    @Override
    public void setProgress(String uri, int progress) {
        put(uri).setProgress(progress);
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        changeStatus(uri, put(uri), status);
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        put(uri).setAvailable(available);
    }

    @Override
    public void setLocalPath(String uri, String localPath) {
        put(uri).setLocalPath(localPath);
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).getStatus();
    }

    @Override
    public int getProgress(String uri) {
        return getItem(uri).getProgress();
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).isAvailable();
    }

    @Override
    public String getDisplayName(String uri) {
        // Falls back to an empty string when the URI has no path segment, as with a bare host, so
        // getPendingPath never appends "null".
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * The hash of the whole URI keeps apart episodes whose file names are the same.
     */
    @Override
    public String getPendingPath(String uri) {
        // For a URI ending in /ep1.mp3, the result is the cache directory, a slash, the hex of
        // uri.hashCode(), an underscore and ep1.mp3; toHexString prints a negative hash as eight
        // unsigned hex digits.
        return getCacheDirPath() + "/" + Integer.toHexString(uri.hashCode()) + "_" + getDisplayName(uri);
    }

    @Override
    public String getLocalPath(String uri) {
        return getItem(uri).getLocalPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String uri) {
        // Unlike getItem, this tells a URI never touched apart from one whose entry still holds
        // default values.
        return items.containsKey(uri);
    }

    void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many items follow; CacheItem's writeUTF limits
        // each string to 65535 encoded bytes.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            item.write(out);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Counts down from the stored size, so a zero or negative count gives an empty map; an
        // entry with a repeated URI replaces the earlier one.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = CacheItem.read(in);
            map.items.put(item.getUri(), item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            item.writeToParcel(out);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Same layout as writeToParcel: the size, then each CacheItem in order.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = CacheItem.readFromParcel(in);
                map.items.put(item.getUri(), item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
