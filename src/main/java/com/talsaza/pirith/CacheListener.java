/*
 * Receives status changes from AudioCacheMap, only when the status really differs.
 */
package com.talsaza.pirith;

public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
