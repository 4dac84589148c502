package com.talsaza.pirith;

/**
 * Tells the cache service the outcome of a FileDeleteTask: on success the entry is no longer
 * available, goes back to READY, and DELETED is broadcast; otherwise an error with a message.
 */
public class FileDeleteListener {
    private final AudioCacheService service;
    private final String uri;
    private final String localPath;

    public FileDeleteListener(AudioCacheService service, String uri, String localPath) {
        this.service = service;
        this.uri = uri;
        this.localPath = localPath;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            service.setAvailable(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, localPath);
        } else {
            service.broadcastErrorMessage(uri, "Cannot delete " + localPath);
        }
    }
}
