package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver for audio service notifications
public class Podcast21891_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Holds the activity it updates; it is registered only between onStart and onStop.
     */
    final Podcast21891_Episode episode;

    public Podcast21891_Episode$AudioServiceReceiver(Podcast21891_Episode episode) {
        super();
        this.episode = episode;
    }

    // Handle AudioService broadcasts
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
            final int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
            final AudioItem currentItem = intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
            // Only react to broadcasts if the item is from a Podcast episode
            if ((playerType == 2) && (episode.playlist != null) && (currentItem != null) && (episode.playlist.getCurrentIndex() == episode.trackIndex) && currentItem.isSameItem(episode.playlist.getCurrentItem())) {
                // The state extra must name a PlayerState constant; a null or unknown value throws
                // out of onReceive.
                PlayerState state = PlayerState.valueOf(stateString);
                episode.updatePlayPauseButtons(state == PlayerState.Playing);
                // Start/stop the animation depending on the player state
                if (state == PlayerState.Playing) {
                    episode.updateSeekBar();
                    episode.startAnimation();
                    episode.showStatus(episode.resolveCacheState(episode.getCurrentUri(), CacheStatus.PLAYING));
                } else if (state == PlayerState.Paused) {
                    episode.stopAnimation();
                    episode.showStatus(CacheStatus.PAUSED);
                } else if (state == PlayerState.Stopped) {
                    episode.resetProgress();
                    episode.stopAnimation();
                    episode.showStatus(episode.resolveCacheState(episode.getCurrentUri(), CacheStatus.STOPPED));
                } else if (state == PlayerState.Preparing) {
                    episode.startAnimation();
                    if (episode.playlist != null) {
                        AudioItem currentAudioItem = episode.playlist.getItem(episode.trackIndex);
                        if (currentAudioItem != null) {
                            if (currentAudioItem.isDownloadable() == true) {
                                if ((episode.audioCache == null) || ((episode.audioCache.isCached(currentAudioItem.getUri()) == false))) {
                                    episode.setStatusText(episode.getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                // Update "go to playing track" item if we're resuming playback and on a different track
                if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
                    // Recheck the jump-to-current-track item whenever playback starts.
                    episode.updateGotoItem();
                }
            } else {
                // This is not the same audio item in the player as is displayed in this activity
                episode.resetProgress();
                // Another item is in the player, so this screen shows its track as idle.
                episode.updatePlayPauseButtons(false);
                episode.stopAnimation();
            }
        } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
            // Update current position in audio track if this podcast is visible
            String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            // Positions for other files are ignored. Each update is also stored as progress, so
            // the resume point follows playback.
            if (episode.isCurrentFile(file)) {
                int seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                // Update seek bar
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                // Update cache progress marker
                if (episode.audioCache != null) {
                    episode.audioCache.setProgress(file, seekPosition);
                }
            }
        } else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to do for now-playing text changes
        } else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
            // Display track info for current item
            int oldTrackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
            // The index from the broadcast is displayed when it differs from the current one; a
            // missing extra gives -1.
            if (oldTrackIndex != episode.trackIndex) {
                episode.showTrack(oldTrackIndex);
            }
        } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
            // Errors are shown only while the service is bound.
            if (episode.audioService != null) {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
