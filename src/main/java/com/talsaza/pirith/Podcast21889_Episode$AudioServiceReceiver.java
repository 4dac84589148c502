/*
 * Turns audio-service broadcasts into updates on the episode screen. State changes switch buttons,
 * ticker and status only when the stream player is on the track the user is viewing; otherwise the
 * screen falls back to the paused look. Position updates for the shown track move the seek bar and
 * are stored in the cache as its resume point. Track changes redraw the screen through showTrack.
 * Errors set the ERROR status while the audio service is bound.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the AudioService.
 */
public class Podcast21889_Episode$AudioServiceReceiver extends BroadcastReceiver {
    
    final Podcast21889_Episode episode;

    public Podcast21889_Episode$AudioServiceReceiver(Podcast21889_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent receiverIntent) {
        String action = receiverIntent.getAction();
        if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
            String state = receiverIntent.getStringExtra("com.talsaza.pirith.extra.STATE");
            int receiverPlayerType = receiverIntent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
            AudioItem pairs = (AudioItem) receiverIntent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
            // Only if the stream player plays the track the user is looking at
            if (receiverPlayerType == 2 &&
                    episode.playlist != null && pairs != null &&
                    ((episode.playlist.getCurrentIndex() == episode.currentTrack)) &&
                    pairs.isSameItem(episode.playlist.getCurrentItem())) {
                // PlayerState.valueOf throws IllegalArgumentException if STATE is not a constant
                // name, and NullPointerException if the extra is missing.
                Podcast21889_Episode.onPlayerStateChanged(episode, PlayerState.valueOf(state));
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    episode.updateMenuItems();
                }
            }
            // Another player or track is active: reset the seek bar and
            // show the play button
            else {
                episode.resetSeekBar();
                Podcast21889_Episode.showPlayButton(episode);
                episode.showPausedState();
            }
        }
        else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
            String itemUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FILE");
            // The position is in milliseconds, the same unit as the seek bar's max. Storing it in
            // the cache lets updateSeekFromCache and getSeekPosition resume from it later.
            if (episode.isCurrentTrack(itemUri)) {
                int position = receiverIntent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                if (episode.cacheService != null) {
                    episode.cacheService.setProgress(itemUri, position);
                }
            }
        }
        else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update
        }
        else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing extra gives -1. When the index equals the shown track, the broadcast is
            // skipped so the screen is not redrawn for the track it already shows.
            int track = receiverIntent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
            
            // Ignore if already handled
            if (track != episode.currentTrack) {
                Podcast21889_Episode.onTrackChanged(episode, track);
            }
        }
        else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
            // The error status is shown only while the activity holds a bound audio service.
            if (episode.audioService != null) {
                Podcast21889_Episode.updateStatus(episode, CacheStatus.ERROR);
            }
        }
    }
}
