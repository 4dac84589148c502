/*
 * Lists the cache and playback states of an entry, each tied to a string resource for its display
 * text. CacheItem stores the constant's name and reads it back with valueOf, so the names must
 * stay stable.
 */
package com.talsaza.pirith;

import android.content.Context;

public enum CacheStatus {
    NONE(R.string.cache_status_none),
    READY(R.string.cache_status_ready),
    QUEUED(R.string.cache_status_queued),
    DOWNLOADING(R.string.cache_status_downloading),
    DOWNLOADED(R.string.cache_status_downloaded),
    CANCELLED(R.string.cache_status_cancelled),
    ERROR(R.string.cache_status_error),
    STREAMING(R.string.cache_status_streaming),
    PLAYING(R.string.cache_status_playing),
    PAUSED(R.string.cache_status_paused),
    STOPPED(R.string.cache_status_stopped);

    private final int labelId;

    CacheStatus(int labelId) {
        this.labelId = labelId;
    }

    /**
     * The label is looked up through the given Context on each call, so it follows that Context's
     * resources.
     */
    public String getLabel(Context context) {
        return context.getString(labelId);
    }
}
