/*
 * Listens for the audio cache service's broadcasts and shows those about the episode screen's
 * current track in its status text, download progress bar and cache menu items. Every branch
 * except the cache-loaded one first compares a URI or file extra with episode.getCurrentUri() and
 * ignores broadcasts about other tracks. A finished or already cached download also writes the new
 * status and the service's playback position into the cache and, when the broadcast asks for
 * autoplay, sends a play request for the shown track to the audio service. The receiver reads and
 * writes the activity's fields directly; it is registered in the activity's onStart and
 * unregistered in its onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21887_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views, services and fields every branch updates; StatusResetTask also
     * reaches it through this field.
     */
    final Podcast21887_Episode episode;

    public Podcast21887_Episode$AudioCacheServiceReceiver(Podcast21887_Episode activity) {
        super();
        episode = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            // Only the load of this podcast's cache file matters here; the name must match the one
            // the activity passes to requestCache and saveCache.
            if (filename != null && filename.equals("Podcast21887_cache.dat")) {
                episode.updateCacheMenuItems();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // Empty URIs are rejected because getCurrentUri returns an empty string when no track
            // is shown, and such an empty string would otherwise match an empty extra.
            if (url != null && url.length() > 0 && url.equals(episode.getCurrentUri())) {
                episode.updateCacheMenuItems();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                   "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String url = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (url != null && url.length() > 0 && url.equals(episode.getCurrentUri())) {
                // Reuses the activity's cached progress bar reference; if it is still null, the
                // view is looked up once and stored back so later broadcasts skip findViewById.
                ProgressBar downloadProgress = episode.downloadProgress;
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    episode.downloadProgress = downloadProgress;
                }
                if (downloadProgress != null) {
                    // The download is over, so the bar that the file downloader receiver made
                    // visible is hidden again.
                    downloadProgress.setVisibility(View.GONE);
                }
                episode.updateCacheMenuItems();
                // A missing AUTOPLAY extra reads as false, so such a broadcast only marks the
                // track as downloaded.
                boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                if (!autoPlay) {
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    if (url != null && episode.audioCache != null && episode.playlist != null) {
                        // -1 stands for "no position known": no audio service is bound, or it
                        // reported -1. Then only the status is written and no progress is passed.
                        int progress = -1;
                        if (episode.audioService != null) {
                            progress = episode.audioService.getPosition();
                        }
                        if (progress != -1) {
                            episode.audioCache.setProgressAndStatus(url, progress, CacheStatus.DOWNLOADED);
                        } else {
                            episode.audioCache.setStatus(url, CacheStatus.DOWNLOADED);
                        }
                    }
                } else {
                    // Autoplay path: builds the play request, records PLAYING in the cache, then
                    // adds the shown track index and player type 2, which is the value the audio
                    // receiver accepts for this screen.
                    Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.showStatus(CacheStatus.PLAYING);
                    if (url != null && episode.audioCache != null && episode.playlist != null) {
                        int progress = -1;
                        if (episode.audioService != null) {
                            progress = episode.audioService.getPosition();
                        }
                        if (progress != -1) {
                            episode.audioCache.setProgressAndStatus(url, progress, CacheStatus.PLAYING);
                        } else {
                            episode.audioCache.setStatus(url, CacheStatus.PLAYING);
                        }
                    }
                    playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.trackIndex);
                    playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    // startAndBind starts the service and binds to it if not yet bound; if already
                    // bound it only refreshes the seek bar.
                    episode.startAndBind(playIntent);
                }
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String url = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (url != null && url.length() > 0 && url.equals(episode.getCurrentUri())) {
                episode.setStatusText(context.getString(R.string.status_deleted));

                if (episode.handler != null) {
                    // After 4.5 seconds StatusResetTask replaces the deleted message with the
                    // track's cached status.
                    episode.handler.postDelayed(new StatusResetTask(this), 4500);
                }

                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (url != null && url.length() > 0 && url.equals(episode.getCurrentUri())) {
                episode.showStatus(CacheStatus.CANCELLED);
                episode.updateCacheMenuItems();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (url != null && url.length() > 0 && url.equals(episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // A non-empty message from the service is shown inside the error_message
                    // format; a missing or empty one shows the generic ERROR label instead.
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    episode.showStatus(CacheStatus.ERROR);
                }
                episode.updateCacheMenuItems();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This branch matches on the FILE extra rather than FROM_URI.
            String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
                String statusString = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be the exact name of a CacheStatus constant; valueOf
                    // throws IllegalArgumentException for any other string.
                    CacheStatus status = CacheStatus.valueOf(statusString);
                    episode.showStatus(status);
                    episode.updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Replaces the deleted message with the shown track's cache status.
     */
    static class StatusResetTask implements Runnable {
        private final Podcast21887_Episode$AudioCacheServiceReceiver receiver;

        StatusResetTask(Podcast21887_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // The current URI is read when the task runs, not when it was posted, so if the user
            // moved to another track within the 4.5 seconds, that track's status is shown.
            receiver.episode.updateStatusFor(receiver.episode.getCurrentUri());
        }
    }
}
