/*
 * Turns audio cache service broadcasts into screen updates for the episode shown by a
 * Podcast21891_Episode activity. onReceive routes on the intent action. Most branches act only
 * when the broadcast's uri equals the activity's current uri, so news about other episodes is
 * dropped. Branches write straight into the activity's package-private fields (downloadProgress,
 * audioCache, handler) and call its helpers: showStatus, setStatusText and updateDownloadMenu.
 * With AUTOPLAY set, a finished download starts playback through startAndBindService.
 * ClearStatusRunnable is posted on the activity's handler to blank the status label after a delay.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

// Broadcast receiver for audio download notifications
public class Podcast21891_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity this receiver updates. It is shared with ClearStatusRunnable, which reaches it
     * through the receiver.
     */
    final Podcast21891_Episode episode;

    public Podcast21891_Episode$AudioCacheServiceReceiver(Podcast21891_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED carries a file name, not a uri. It matches the cache file name the activity
        // passes to requestCache and saveCache, so the menu is refreshed once that episode's cache
        // data is in memory.
        if("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            if(filename != null && filename.equals("Podcast21891_cache.dat")) {
                episode.updateDownloadMenu();
            }
        } else if("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUriString = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // getCurrentUri returns an empty string when no track is shown, and the length check
            // keeps an empty extra from ever matching it.
            if(fromUriString != null && fromUriString.length() > 0 && fromUriString.equals(episode.getCurrentUri())) {
                episode.updateDownloadMenu();
            }
        } else if("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUriString2 = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(fromUriString2 != null && fromUriString2.length() > 0 && fromUriString2.equals(episode.getCurrentUri())) {
                // The progress bar is looked up lazily and stored on the activity, so a later
                // branch or FileDownloaderReceiver can reuse it.
                if(episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }

                if(episode.downloadProgress != null) {
                    // 8 is View.GONE: the download bar is hidden because the file is now in the
                    // cache.
                    episode.downloadProgress.setVisibility(8);
                }

                episode.updateDownloadMenu();
                // AUTOPLAY is true for a "Download and play" request made through the DOWNLOAD
                // intent. Without it the file is only marked as downloaded.
                if(intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false)) {
                    Intent intentToPlay = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.showStatus(CacheStatus.PLAYING);
                    if(fromUriString2 != null && episode.audioCache != null && episode.playlist != null) {
                        // -1 stands for "no known position" when the player service is not bound.
                        // Only the status is stored then. For example, a bound player at 42000 ms
                        // stores both 42000 and PLAYING for this uri.
                        int currentPosition = episode.audioService != null? episode.audioService.getPosition(): -1;
                        if(currentPosition != -1) {
                            episode.audioCache.setProgressAndStatus(fromUriString2, currentPosition, CacheStatus.PLAYING);
                        } else {
                            episode.audioCache.setStatus(fromUriString2, CacheStatus.PLAYING);
                        }
                    }

                    // The track index tells the player which playlist entry to start. Player type
                    // 2 is the value AudioServiceReceiver requires before it reacts to state
                    // changes. startAndBindService also binds to the player if the activity is not
                    // yet bound.
                    intentToPlay.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.trackIndex);
                    intentToPlay.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    episode.startAndBindService(intentToPlay);
                } else {
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    if(fromUriString2 != null && episode.audioCache != null && episode.playlist != null) {
                        int currentPosition = episode.audioService != null? episode.audioService.getPosition(): -1;
                        if(currentPosition != -1) {
                            // Same position rule as the autoplay branch, but the entry is recorded
                            // as DOWNLOADED because nothing starts playing.
                            episode.audioCache.setProgressAndStatus(fromUriString2, currentPosition, CacheStatus.DOWNLOADED);
                        } else {
                            episode.audioCache.setStatus(fromUriString2, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        } else if("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUriString3 = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(fromUriString3 != null && fromUriString3.length() > 0 && fromUriString3.equals(episode.getCurrentUri())) {
                // The "deleted" label is temporary: ClearStatusRunnable empties it 4500 ms later
                // unless the handler is missing.
                episode.setStatusText(context.getString(R.string.status_deleted));
                if(episode.handler != null) {
                    episode.handler.postDelayed(new ClearStatusRunnable(this), 4500L);
                }

                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), 1).show();
            }
        } else if("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUriString4 = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(fromUriString4 != null && fromUriString4.length() > 0 && fromUriString4.equals(episode.getCurrentUri())) {
                episode.showStatus(CacheStatus.CANCELLED);
                episode.updateDownloadMenu();
            }
        } else if("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUriString5 = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(fromUriString5 != null && fromUriString5.length() > 0 && fromUriString5.equals(episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                // A non-empty message from the sender is formatted into the error_message string.
                // Otherwise the generic ERROR label is shown.
                if(errorMessage != null && errorMessage.length() > 0) {
                    episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
                } else {
                    episode.showStatus(CacheStatus.ERROR);
                }

                episode.updateDownloadMenu();
            }
        } else if("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE carries the episode uri in the FILE extra instead of FROM_URI.
            String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            if(filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {
                String statusString = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for any string that is not a
                    // CacheStatus constant name, so senders must use the enum names exactly.
                    CacheStatus status = CacheStatus.valueOf(statusString);
                    episode.showStatus(status);
                    episode.updateDownloadMenu();
                }
            }
        }

    }

    /**
     * Delayed task that blanks the activity's status text. It clears whatever the label holds when
     * it runs, including a status set during the 4500 ms wait.
     */
    static class ClearStatusRunnable implements Runnable {
        private final Podcast21891_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusRunnable(Podcast21891_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            receiver.episode.setStatusText("");
        }
    }

}
