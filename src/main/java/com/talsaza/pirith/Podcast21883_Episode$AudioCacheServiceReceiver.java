/*
 * Turns broadcasts from the audio cache service into updates on the episode screen it was built
 * with. onReceive picks a branch by action. Every branch except LOADED acts only when the
 * broadcast's URI equals the episode's current URI, so events for other tracks are ignored. Most
 * branches end in updateDownloadItems so the Download, Cancel and Delete entries follow the cache.
 * A finished or already cached download can also start playback through AudioService. The
 * deleted-file notice is cleared later by StatusClearRunnable, which is posted on the episode's
 * handler.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles intents from the audio cache service
 */
public class Podcast21883_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Screen whose views and service references every branch reads and writes; the receiver keeps
     * no state of its own.
     */
    final Podcast21883_Episode episode;
    
    public Podcast21883_Episode$AudioCacheServiceReceiver(Podcast21883_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        CacheStatus status;
        // LOADED names a cache file rather than a track, and only the file this screen requests
        // when the cache service connects, and saves in onStop, is acted on.
        if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            if (fileName != null && fileName.equals("Podcast21883_cache.dat")) {
                this.episode.updateDownloadItems();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                this.episode.updateDownloadItems();
            }
        } else if (!"com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
                fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                    this.episode.setStatusText(context.getString(R.string.status_deleted));
                    if (this.episode.handler != null) {
                        // The status text is cleared 4500 ms later; without a handler it stays
                        // until another status replaces it.
                        this.episode.handler.postDelayed(new StatusClearRunnable(this), 4500L);
                    }

                    Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                    this.episode.showStatus(CacheStatus.CANCELLED);
                    this.episode.updateDownloadItems();
                }
            } else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        this.episode.showStatus(CacheStatus.ERROR);
                    }

                    this.episode.updateDownloadItems();
                }
            } else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries its URI under the FILE extra, unlike the FROM_URI key the
                // other track branches read.
                fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                    String statusLabel = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
                    if (statusLabel != null) {
                        // The label must be the exact name of a CacheStatus constant, because
                        // valueOf throws IllegalArgumentException for any other text; a null label
                        // skips the update entirely.
                        status = CacheStatus.valueOf(statusLabel);
                        this.episode.showStatus(status);
                        this.episode.updateDownloadItems();
                    }
                }
            }
        } else {
            // Only DOWNLOADED and ALREADY_IN_CACHE reach this branch; the download progress bar is
            // hidden because the transfer is over.
            String fileName1 = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName1 != null && fileName1.length() > 0 && fileName1.equals(this.episode.getCurrentUri())) {
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }

                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateDownloadItems();
                // AUTOPLAY defaults to false, so a broadcast without it only marks the file
                // DOWNLOADED.
                boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                if (autoPlay) {
                    Intent localIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", (Uri)null, this.episode.getApplicationContext(), AudioService.class);
                    this.episode.showStatus(CacheStatus.PLAYING);
                    if (fileName1 != null && this.episode.cacheService != null && this.episode.playlist != null) {
                        // seekTo stays -1 when no audio service is bound, and then only the status
                        // is written; otherwise the player's position is stored with the status so
                        // restoreProgress can show it later.
                        int seekTo = -1;
                        if (this.episode.audioService != null) {
                            seekTo = this.episode.audioService.getPosition();
                        }

                        if (seekTo != -1) {
                            this.episode.cacheService.setProgressAndStatus(fileName1, seekTo, CacheStatus.PLAYING);
                        } else {
                            this.episode.cacheService.setStatus(fileName1, CacheStatus.PLAYING);
                        }
                    }

                    localIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.episode.trackIndex);
                    // Player type 2 is the value the episode's own PLAY and START intents use, and
                    // the only type AudioServiceReceiver reacts to.
                    localIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    this.episode.startAudioService(localIntent);
                } else {
                    this.episode.showStatus(CacheStatus.DOWNLOADED);
                    if (fileName1 != null && this.episode.cacheService != null && this.episode.playlist != null) {
                        int seekTo = -1;
                        if (this.episode.audioService != null) {
                            seekTo = this.episode.audioService.getPosition();
                        }

                        if (seekTo != -1) {
                            this.episode.cacheService.setProgressAndStatus(fileName1, seekTo, CacheStatus.DOWNLOADED);
                        } else {
                            this.episode.cacheService.setStatus(fileName1, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }

    }

    /**
     * Posted by the DELETED branch to blank the status text after the delay; it reaches the screen
     * through the receiver's episode field.
     */
    static class StatusClearRunnable implements Runnable {
        private final Podcast21883_Episode$AudioCacheServiceReceiver receiver;

        StatusClearRunnable(Podcast21883_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            this.receiver.episode.setStatusText("");
        }
    }
}
