package com.talsaza.pirith;

/**
 * Passes the status changes of a loaded map on as AudioCache STATUS_CHANGE broadcasts.
 */
public class LoadedCacheListener implements CacheListener {
    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
