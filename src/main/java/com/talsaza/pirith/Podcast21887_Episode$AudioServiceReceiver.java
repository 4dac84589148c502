/*
 * Listens for the audio service's playback broadcasts and keeps the episode screen's play and
 * pause buttons, seek bar, time text and status in step with them. A state change is applied only
 * when it carries player type 2, the playlist's current index equals the shown track and the
 * broadcast item is the playlist's current item; any other state change puts the screen into its
 * not-playing look. Position changes move the seek bar and save the position in the cache, track
 * changes switch the shown track, and service errors show the error status while the service is
 * bound.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21887_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity this receiver updates; it is also the source of trackIndex, playlist and the
     * bound service references.
     */
    final Podcast21887_Episode episode;

    public Podcast21887_Episode$AudioServiceReceiver(Podcast21887_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
            // A missing player type reads as 0, which fails the check below and takes the reset
            // branch.
            int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem) intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
            if (playerType == 2 && episode.playlist != null && item != null
                    && episode.playlist.getCurrentIndex() == episode.trackIndex &&
                    item.isSameItem(episode.playlist.getCurrentItem())) {
                //Our track?
                PlayerState playerState = PlayerState.valueOf(state);
                // Play and pause buttons swap on Playing only; every other state shows the play
                // button.
                episode.updatePlaybackButtons(playerState == PlayerState.Playing);
                if (playerState == PlayerState.Playing) {
                    episode.updateSeekBar();
                    episode.startAnimating();
                    // A cached status such as DOWNLOADED wins over the PLAYING default, since
                    // getStatusOrDefault falls back only when the cache reports NONE or is not
                    // bound.
                    episode.showStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
                } else if (playerState == PlayerState.Paused) {
                    episode.stopAnimating();
                    episode.showStatus(CacheStatus.PAUSED);
                } else if (playerState == PlayerState.Stopped) {
                    // Stopping moves the seek bar and time text back to 0 before the cached status
                    // is shown.
                    episode.resetProgress();
                    episode.stopAnimating();
                    episode.showStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
                } else if (playerState == PlayerState.Preparing) {
                    episode.startAnimating();
                    // Show "Buffering..." for a remote track that is not cached
                    if (episode.playlist != null) {
                        AudioItem buffering = episode.playlist.getItem(episode.trackIndex);
                        if (buffering != null && buffering.isRemote() &&
                            (episode.audioCache == null || !episode.audioCache.isCached(buffering.getUri()))) {
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }
                // The state string is parsed again here; the goto menu item is refreshed only when
                // the track starts playing.
                if (PlayerState.valueOf(state) == PlayerState.Playing)
                    episode.updateGotoMenuItem();
            } else {
                // A state change from another player, track or playlist means the shown track is
                // not the one playing, so its controls are cleared.
                episode.resetProgress();
                episode.updatePlaybackButtons(false);
                episode.stopAnimating();
            }
        } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            // isCurrentFile rejects null and empty names, so a broadcast without a FILE extra is
            // dropped.
            if (episode.isCurrentFile(file)) {
                // Positions are in milliseconds; a missing extra reads as 0.
                int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormatter.formatMillis(position));
                }
                if (episode.audioCache != null) {
                    // The position is saved even when the layout has no seek bar, so
                    // restoreCachedPosition can bring the track back there later.
                    episode.audioCache.setProgress(file, position);
                }
            }
        } else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to do for now-playing text changes
        } else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
            // An index equal to the shown one is ignored, avoiding a full redraw of the same
            // track.
            if (trackIndex != episode.trackIndex) {
                episode.showTrack(trackIndex);
            }
        } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
            // Errors are shown only while the audio service is bound.
            if (episode.audioService != null) {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
