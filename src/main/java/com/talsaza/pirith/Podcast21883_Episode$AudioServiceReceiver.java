/*
 * Mirrors the audio service's broadcasts on the episode screen. A state change updates the
 * play/pause buttons, seek bar, buffering indicator and status text. It does so only for player
 * type 2, when the service's playlist is positioned on the shown track and reports the same item;
 * any other state broadcast resets the controls to idle. Position changes move the seek bar and
 * store the position in the cache service. Track changes load the new track, and errors show the
 * error status.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles intents from the audio service
 */
public class Podcast21883_Episode$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast21883_Episode episode;
    
    public Podcast21883_Episode$AudioServiceReceiver(Podcast21883_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String state;
        String fileName;
        int seekPosition;
        if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
            state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
            int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
            AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
            // All these tests must hold; a state change for another player type, another track or
            // another item falls to the else branch, which zeroes the progress, shows the play
            // button and stops the indicator.
            if (playerType == 2 && this.episode.playlist != null && audioItem != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && audioItem.isSameItem(this.episode.playlist.getCurrentItem())) {
                PlayerState playerState = PlayerState.valueOf(state);
                this.episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
                if (playerState == PlayerState.Playing) {
                    this.episode.updateSeekBar();
                    this.episode.startBufferingIndicator();
                    // resolveState lets a cache status such as DOWNLOADED override PLAYING;
                    // PLAYING is shown only when the cache reports NONE or is not bound.
                    this.episode.showStatus(this.episode.resolveState(this.episode.getCurrentUri(), CacheStatus.PLAYING));
                } else if (playerState == PlayerState.Paused) {
                    this.episode.stopBufferingIndicator();
                    this.episode.showStatus(CacheStatus.PAUSED);
                } else if (playerState == PlayerState.Stopped) {
                    this.episode.resetProgress();
                    this.episode.stopBufferingIndicator();
                    this.episode.showStatus(this.episode.resolveState(this.episode.getCurrentUri(), CacheStatus.STOPPED));
                } else if (playerState == PlayerState.Preparing) {
                    this.episode.startBufferingIndicator();
                    if (this.episode.playlist != null) {
                        AudioItem currentTrack = this.episode.playlist.getItem(this.episode.trackIndex);
                        // Buffering text is shown only for a remote track that is not cached, or
                        // when no cache service is bound to say whether it is.
                        if (currentTrack != null && currentTrack.isRemote() && (this.episode.cacheService == null || !this.episode.cacheService.isCached(currentTrack.getUri()))) {
                            this.episode.setStatusText(this.episode.getString(R.string.buffering));
                        }
                    }
                }

                // The state is parsed again so that the Go-to-track entry is refreshed only while
                // playing.
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    this.episode.updateGotoItem();
                }
            } else {
                this.episode.resetProgress();
                this.episode.updatePlayPauseButtons(false);
                this.episode.stopBufferingIndicator();
            }
        } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
            fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            // isCurrentFile rejects null and empty names, so a broadcast without the FILE extra
            // changes nothing.
            if (this.episode.isCurrentFile(fileName)) {
                seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                if (this.episode.getSeekBar() != null) {
                    // The position is applied unchanged because the seek bar is kept in
                    // milliseconds: loadTrack sets its maximum to the duration times 1000.
                    this.episode.seekBar.setProgress(seekPosition);
                    this.episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }

                if (this.episode.cacheService != null) {
                    this.episode.cacheService.setProgress(fileName, seekPosition);
                }
            }
        } else if (!"com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            int trackIndex;
            if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
                trackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
                // Reloading is skipped when the service moved to the track already shown.
                if (trackIndex != this.episode.trackIndex) {
                    this.episode.loadTrack(trackIndex);
                }
            } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
                this.episode.showStatus(CacheStatus.ERROR);
            }
        }

    }
}
