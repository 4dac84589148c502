package com.talsaza.pirith;

/**
 * The listener AudioCacheService's loader receiver attaches to a loaded map; it passes status
 * changes on like ServiceCacheListener.
 */
public class LoadedCacheListener extends ServiceCacheListener {

    public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
