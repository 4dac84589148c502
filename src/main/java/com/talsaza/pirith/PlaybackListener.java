package com.talsaza.pirith;

/**
 * The audio cache: per URI a status, a saved playback position (ms, -1 when none), whether the
 * downloaded file is present, and its local path. Setters add an entry for an unknown URI.
 */
public interface PlaybackListener {
    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setProgressAndStatus(String uri, int progress, CacheStatus status);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheStatus status);

    void setAvailable(String uri, boolean available);

    void setLocalPath(String uri, String localPath);

    CacheStatus getStatus(String uri);

    int getProgress(String uri);

    boolean isCached(String uri);

    String getDisplayName(String uri);

    String getPendingPath(String uri);

    String getLocalPath(String uri);

    void setListener(CacheListener listener);

    boolean contains(String uri);
}
