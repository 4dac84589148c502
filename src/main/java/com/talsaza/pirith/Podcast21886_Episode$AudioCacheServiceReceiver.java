/*
 * Receives the audio cache service's broadcasts and applies them to the episode screen that
 * registered it, reading and writing that activity's fields directly. Every branch except LOADED
 * first drops broadcasts whose URI extra is null, empty or not the shown track's URI, so events
 * for other tracks leave the screen alone. Finished downloads record status and seek position in
 * the cache and, when the broadcast asks for autoplay, start the audio service on the shown track.
 * A delete posts a delayed runnable that later puts the cache status back into the status text.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21886_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views, menus, services and handler every branch updates; set once at
     * construction.
     */
    final Podcast21886_Episode episode;

    public Podcast21886_Episode$AudioCacheServiceReceiver(Podcast21886_Episode episode) {
        this.episode = episode;
    }


    @Override
    public void onReceive(
        Context context,
        Intent intent
    ) {
        final String action = intent.getAction();

        // LOADED carries a file name instead of a URI; only the cache file this screen saves and
        // requests refreshes the menu, because loading it can change which tracks count as cached.
        if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            if (filename != null && filename.equals("Podcast21886_cache.dat")) {
                episode.updateDownloadMenu();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // The empty-string test matters because getCurrentUri returns "" when nothing is
            // shown, so an empty extra would otherwise match.
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;
            episode.updateDownloadMenu();
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
            ||
            "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;

            // The bar is looked up on first use and kept in the activity field; it stays null when
            // the layout has no such view, so each use is guarded.
            if (episode.downloadProgress == null) {
                episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgress != null) {
                episode.downloadProgress.setVisibility(View.GONE);
            }
            episode.updateDownloadMenu();
            // AUTOPLAY is set by a download-and-play request; without the extra the screen only
            // switches to the downloaded state.
            boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
            if (autoPlay) {
                Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                episode.showStatus(CacheStatus.PLAYING);
                if (uri != null) {
                    if (episode.audioCache != null && episode.playlist != null) {

                        // With no bound service the sentinel -1 selects the status-only update, so
                        // the cache keeps whatever progress it already stored.
                        int seekPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;
                        if (seekPosition != -1) {
                            episode.audioCache.setProgressAndStatus(uri, seekPosition, CacheStatus.PLAYING);
                        }
                        else {
                            episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
                        }
                    }
                }
                // Player type 2 is the value the audio receiver requires before it applies state
                // broadcasts to this screen, so playback started here is tracked here.
                playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.currentTrack);
                playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                episode.startAudioService(playIntent);
            }
            else {
                episode.showStatus(CacheStatus.DOWNLOADED);
                if (uri != null) {
                    if (episode.audioCache != null && episode.playlist != null) {

                        int seekPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;
                        if (seekPosition != -1) {
                            episode.audioCache.setProgressAndStatus(uri, seekPosition, CacheStatus.DOWNLOADED);
                        }
                        else {
                            episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;
            // The deleted notice is temporary: after 4500 ms the runnable replaces it with the
            // cache status of whichever track is then shown.
            episode.setStatusText(context.getString(R.string.status_deleted));
            if (episode.handler != null) {
                episode.handler.postDelayed(
                    new StatusResetRunnable(this),
                    4500
                );
            }
            // The toast uses the activity as context and stays on screen after the status text has
            // been reset.
            Toast.makeText(
                episode,
                context.getString(R.string.downloaded_file_deleted),
                Toast.LENGTH_LONG
            )
            .show();
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;

            episode.showStatus(CacheStatus.CANCELLED);

            episode.updateDownloadMenu();
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;
            // A non-empty message is shown through the error_message format; a missing or empty
            // one falls back to the generic ERROR label.
            String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                episode.setStatusText(context.getString(R.string.error_message, errorMessage));
            }
            else {
                episode.showStatus(CacheStatus.ERROR);
            }

            episode.updateDownloadMenu();
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This broadcast names its track in the FILE extra, not FROM_URI like the other
            // branches.
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;

            String statusString = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
            if (statusString != null) {
                // The STATUS extra must be the exact name of a CacheStatus constant; any other
                // non-null string makes valueOf throw IllegalArgumentException out of onReceive.
                CacheStatus status = CacheStatus.valueOf(statusString);
                episode.showStatus(status);
                episode.updateDownloadMenu();
            }
        }
    }


    /**
     * Replaces the deleted message with the shown track's cache status.
     */
    static class StatusResetRunnable implements Runnable {
        /**
         * Holds the receiver rather than the activity and reaches the activity through its field.
         */
        private final Podcast21886_Episode$AudioCacheServiceReceiver receiver;

        StatusResetRunnable(Podcast21886_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // The current URI is read when the runnable runs, not when it was posted, and
            // refreshDownloadState changes nothing if the cache service is no longer bound.
            receiver.episode.refreshDownloadState(receiver.episode.getCurrentUri());
        }
    }
}
