/*
 * Listens for cache-service broadcasts and mirrors them on the episode screen it was built with.
 * Each event is matched to the shown track before anything changes. LOADED is matched by comparing
 * its file name with CACHE_FILE. STATUS_CHANGE uses the FILE extra, and every other action uses
 * FROM_URI, both compared with getCurrentUri. Events for other tracks are dropped. A finished
 * download either starts playback through the activity's audio service (with autoplay) or records
 * DOWNLOADED. After a delete, StatusResetRunnable later puts the cached status back in place of
 * the temporary message.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Audio Cache Service receiver to update the status
 */
public class Podcast21889_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Every branch updates this activity's views, menu and services, and StatusResetRunnable reads
     * it later on the activity's handler.
     */
    final Podcast21889_Episode episode;

    public Podcast21889_Episode$AudioCacheServiceReceiver(Podcast21889_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent receiverIntent) {
        String action = receiverIntent.getAction();
        // LOADED reports that a cache file was read. Only the file requested in
        // CacheServiceConnection matters, because the download, cancel and delete items depend on
        // what the cache holds.
        if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            if (fileName != null && fileName.equals(Podcast21889_Episode.CACHE_FILE)) {
                episode.updateOptionsMenu();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // The length check means an empty URI never matches, even when getCurrentUri falls
            // back to an empty string because no item is shown.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.updateOptionsMenu();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                Podcast21889_Episode.hideDownloadProgress(episode);
                episode.updateOptionsMenu();
                
                // With autoplay, the cached file plays at once. Both the shown and the stored
                // status become PLAYING, and the PLAY intent carries the shown track index and the
                // same player type 2 that startPlayback sends.
                boolean autoPlay = receiverIntent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                if (autoPlay) {
                    Intent toService = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                            episode.getApplicationContext(), AudioService.class);
                    Podcast21889_Episode.updateStatus(episode, CacheStatus.PLAYING);
                    Podcast21889_Episode.saveCacheStatus(episode, fromUri, CacheStatus.PLAYING);
                    toService.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.currentTrack);
                    toService.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    Podcast21889_Episode.startAudioService(episode, toService);
                }
                else {
                    // Without autoplay, only DOWNLOADED is shown and saved. saveCacheStatus also
                    // stores the player position if the bound audio service reports one.
                    Podcast21889_Episode.updateStatus(episode, CacheStatus.DOWNLOADED);
                    Podcast21889_Episode.saveCacheStatus(episode, fromUri, CacheStatus.DOWNLOADED);
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {                        
                // The deleted message is temporary. About 4.5 seconds later, StatusResetRunnable
                // shows whatever status the cache then holds.
                episode.showStatusText(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // Restore the original status after 4.5 seconds
                    episode.handler.postDelayed(new StatusResetRunnable(this), 4500L);
                }
               
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                Podcast21889_Episode.updateStatus(episode, CacheStatus.CANCELLED);
                episode.updateOptionsMenu();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                String errorMessage = receiverIntent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                // A non-empty message from the service is shown inside the error_message string.
                // Otherwise the generic ERROR label is shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.showStatusText(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    Podcast21889_Episode.updateStatus(episode, CacheStatus.ERROR);
                }
                episode.updateOptionsMenu();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String filename = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FILE");
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {                        
                String status = receiverIntent.getStringExtra("com.talsaza.pirith.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a CacheStatus constant name. valueOf throws
                    // IllegalArgumentException for any other text.
                    CacheStatus newStatus = CacheStatus.valueOf(status);
                    Podcast21889_Episode.updateStatus(episode, newStatus);
                    episode.updateOptionsMenu();
                }
            }
        }
    }

    /**
     * Reads the current URI when it runs, not when it is posted, so if the user moved to another
     * track meanwhile, that track's status is shown.
     */
    static class StatusResetRunnable implements Runnable {
        private final Podcast21889_Episode$AudioCacheServiceReceiver receiver;

        StatusResetRunnable(Podcast21889_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            receiver.episode.updateCacheStatus(receiver.episode.getCurrentUri());
        }
    }
}
