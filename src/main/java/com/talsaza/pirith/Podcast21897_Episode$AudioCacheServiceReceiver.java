/*
 * Turns the audio cache service's broadcasts into updates on the episode screen passed to the
 * constructor. Most actions carry a track URI and act only when it equals the episode's current
 * URL, so events for other tracks leave the screen alone. LOADED is matched by cache file name
 * instead. DOWNLOADED and ALREADY_IN_CACHE share the last branch: it hides the download bar,
 * records the new status in the cache service and, when the intent asks for autoplay, starts
 * playback. The receiver reads and writes the episode's package-private fields directly, and the
 * episode registers it in onStart and unregisters it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21897_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast21897_Episode episode;

    public Podcast21897_Episode$AudioCacheServiceReceiver(Podcast21897_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The name is the cache file the episode requests when the cache service connects and
        // saves in onStop; loads of any other cache file are ignored.
        if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            if (filename != null && filename.equals("Podcast21897_cache.dat")) {
                this.episode.updateMenuVisibility();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // A missing or empty URI never matches, which also stops events from matching the
            // empty string that getCurrentUrl returns when no track is shown.
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(this.episode.getCurrentUrl())) {
                    this.episode.updateMenuVisibility();
                }
            }
        } else if (!"com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) &&
                !"com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Only actions other than DOWNLOADED and ALREADY_IN_CACHE reach this chain; those two
            // go to the final else branch.
            if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(this.episode.getCurrentUrl())) {
                        episode.setStatusText(context.getString(R.string.status_deleted));
                        if (episode.handler != null) {
                            // After 4500 ms the deleted message gives way to whatever status the
                            // cache then holds for the shown track.
                            episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
                        }
                        Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(this.episode.getCurrentUrl())) {
                        this.episode.showStatus(CacheStatus.CANCELLED);
                        this.episode.updateMenuVisibility();
                    }
                }
            } else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(this.episode.getCurrentUrl())) {
                        // A non-empty ERROR_MESSAGE is shown inside the error_message string; a
                        // missing or empty one falls back to the ERROR status label.
                        String msg = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            episode.setStatusText(context.getString(R.string.error_message, msg));
                        } else {
                            episode.showStatus(CacheStatus.ERROR);
                        }
                        this.episode.updateMenuVisibility();
                    }
                }
            } else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the track in the FILE extra rather than FROM_URI, but it is
                // still compared with the current URL.
                String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(this.episode.getCurrentUrl())) {
                        String statusString = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra carries a status constant's name, which is turned
                            // back into a CacheStatus here.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            this.episode.showStatus(status);
                            this.episode.updateMenuVisibility();
                        }
                    }
                }
            }
        } else {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(this.episode.getCurrentUrl())) {
                    // The progress bar field is filled lazily, here or by the downloader receiver,
                    // and stays null if the layout lacks the view.
                    if (this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                    }
                    if (this.episode.downloadProgress != null) {
                        this.episode.downloadProgress.setVisibility(View.GONE);
                    }
                    this.episode.updateMenuVisibility();
                    // Autoplay defaults to false when the extra is absent, so a plain download
                    // only records DOWNLOADED.
                    if (intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false)) {
                        // Player type 2 is the value every PLAY intent of the episode uses, and
                        // the only one the audio service receiver accepts for state changes.
                        Intent serviceIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                                this.episode.getApplicationContext(), AudioService.class);
                        this.episode.showStatus(CacheStatus.PLAYING);
                        // The status is stored only while the cache service is bound and a
                        // playlist is loaded.
                        if (this.episode.audioCache != null && this.episode.playlist != null) {
                            // A position of -1, whether from an unbound audio service or from the
                            // service itself, updates only the status. For example, a position of
                            // 30000 stores that progress together with PLAYING.
                            int position = this.episode.audioService != null ? this.episode.audioService.getPosition() : -1;
                            if (position != -1) {
                                this.episode.audioCache.setProgressAndStatus(fromUri, position, CacheStatus.PLAYING);
                            } else {
                                this.episode.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
                            }
                        }
                        // The track index selects the shown track in the playlist the service
                        // holds.
                        serviceIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.episode.trackIndex);
                        serviceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                        this.episode.startAudioService(serviceIntent);
                    } else {
                        this.episode.showStatus(CacheStatus.DOWNLOADED);
                        if (this.episode.audioCache != null && this.episode.playlist != null) {
                            int position = this.episode.audioService != null ? this.episode.audioService.getPosition() : -1;
                            if (position != -1) {
                                this.episode.audioCache.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                            } else {
                                this.episode.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the deleted message with the shown track's cache status.
     */
    static class ClearStatusRunnable implements Runnable {
        private final Podcast21897_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusRunnable(Podcast21897_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // The URL is read when the runnable runs, so if another track is shown by then, that
            // track's status replaces the message.
            receiver.episode.setStatusFor(receiver.episode.getCurrentUrl());
        }
    }
}
