/*
 * Relays the cache service's broadcasts to the episode screen it was built with. Each branch reads
 * the URI or file name the broadcast carries and acts only when it matches the episode's current
 * item, so events for other tracks change nothing. A matching event can hide the download bar, set
 * the status line and refresh the download menu items. After a finished download flagged for
 * autoplay, it also starts playback through the audio service. It reads and writes the episode's
 * package-level fields directly rather than going through accessors.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast15971_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Activity whose views and fields every branch reads and updates; fixed at construction.
     */
    final Podcast15971_Episode episode;

    public Podcast15971_Episode$AudioCacheServiceReceiver(Podcast15971_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            // Only the cache file this screen asked for in AudioCacheConnection counts; a LOADED
            // broadcast for another file name leaves the menu as it is.
            if(file != null && file.equals("Podcast15971_cache.dat"))
                episode.updateDownloadMenuItems();
        } else
        if("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // getCurrentUri returns an empty string when no item is shown, so the length check
            // keeps an empty FROM_URI from matching that case.
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
                episode.updateDownloadMenuItems();
        } else
        if("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                // The bar is looked up lazily; if the layout has none, the null check below skips
                // hiding it.
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateDownloadMenuItems();
                // AUTOPLAY defaults to false when missing, so playback starts here only for a
                // sender that asked for it.
                if(intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false)) {
                    Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.showStatus(CacheStatus.PLAYING);
                    if(uri != null && episode.audioCache != null && episode.playlist != null) {
                        // -1 marks an unknown position: with no bound audio service only the
                        // status is written, without a position.
                        int position = -1;
                        if(episode.audioService != null)
                            position = episode.audioService.getPosition();
                        if(position != -1)
                            episode.audioCache.setProgressAndStatus(uri, position, CacheStatus.PLAYING);
                        else
                            episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
                    }
                    // Same track index and player type 2 as startPlayback uses, so
                    // AudioServiceReceiver later accepts this player's state broadcasts.
                    playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    // Starts the service and binds it if not yet bound; when already bound, the
                    // seek bar refreshes at once.
                    episode.startAndBindService(playIntent);
                } else {
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    if(uri != null && episode.audioCache != null && episode.playlist != null) {
                        int position = -1;
                        if(episode.audioService != null)
                            position = episode.audioService.getPosition();
                        if(position != -1)
                            episode.audioCache.setProgressAndStatus(uri, position, CacheStatus.DOWNLOADED);
                        else
                            episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                    }
                }
            }
        } else
        if("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                // The message stays for 4500 ms and then ClearStatusTask blanks it; with no
                // handler it stays until the next status update.
                episode.showStatusMessage(context.getString(R.string.status_deleted));
                if(episode.handler != null)
                    episode.handler.postDelayed(new ClearStatusTask(this), 4500L);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), 1).show();
            }
        } else
        if("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.showStatus(CacheStatus.CANCELLED);
                episode.updateDownloadMenuItems();
            }
        } else
        if("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                String message = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                // A non-empty service message is shown inside the error_message format; an absent
                // or empty one falls back to the generic ERROR label.
                if(message != null && message.length() > 0)
                    episode.showStatusMessage(context.getString(R.string.error_message, new Object[] {
                        message
                    }));
                else
                    episode.showStatus(CacheStatus.ERROR);
                episode.updateDownloadMenuItems();
            }
        } else
        if("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action carries the URI in the FILE extra, not in FROM_URI like the other
            // actions.
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                String status = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
                if(status != null) {
                    // STATUS must be a CacheStatus constant name; Enum.valueOf throws for any
                    // other string.
                    CacheStatus cacheStatus = CacheStatus.valueOf(status);
                    episode.showStatus(cacheStatus);
                    episode.updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Runs on the episode's handler to clear the status line, reaching the episode through the
     * receiver that posted it.
     */
    static class ClearStatusTask implements Runnable {
        private final Podcast15971_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusTask(Podcast15971_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            receiver.episode.showStatusMessage("");
        }
    }
}
