/*
 * Keeps an episode screen's playback controls in step with the audio service's broadcasts about
 * player state, position, track changes and errors. A state change drives the play/pause buttons,
 * spinner, seek bar and status only when it comes from player type 2 and concerns the track this
 * screen shows. Any other state broadcast resets the progress and shows the play button. Position
 * ticks move the seek bar and are also written to the cache service as the track's saved progress,
 * which restoreProgress and refreshPlaybackUi read back. The episode registers the receiver in
 * onStart and removes it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21898_Episode$AudioServiceReceiver extends BroadcastReceiver {
  final Podcast21898_Episode episode;

  public Podcast21898_Episode$AudioServiceReceiver(Podcast21898_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
      String playerString = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
      // PLAYER_TYPE defaults to 0 when missing, which fails the type-2 test below and lands in the
      // reset branch.
      int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
      AudioItem item = intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
      // Only the music player's state for the track shown here updates the controls
      if (playerType == 2 && episode.playlist != null && item != null
          && episode.playlist.getCurrentIndex() == episode.trackIndex && item.isSameItem(episode.playlist.getCurrentItem())) {
        // PLAYING and STOPPED show the cache's own status when it has one, so a downloaded track
        // reads DOWNLOADED rather than PLAYING. PAUSED is shown as is.
        PlayerState playerState = PlayerState.valueOf(playerString);
        episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
        if (playerState == PlayerState.Playing) {
          episode.refreshPlaybackUi();
          episode.stopSpinner();
          episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
        } else if (playerState == PlayerState.Paused) {
          // Pausing starts the blinking of the current time. Playing, Stopped and Preparing stop
          // it.
          episode.startSpinner();
          episode.showStatus(CacheStatus.PAUSED);
        } else if (playerState == PlayerState.Stopped) {
          episode.resetProgress();
          episode.stopSpinner();
          episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
        } else if (playerState == PlayerState.Preparing) {
          episode.stopSpinner();
          if (episode.playlist != null) {
            AudioItem item0 = episode.playlist.getItem(episode.trackIndex);
            // Buffering is reported only for a remote item that is not cached, or when no cache
            // service is bound to ask.
            if (item0 != null && item0.isRemote() && (episode.cacheService == null || !episode.cacheService.isCached(item0.getUri()))) {
              episode.setStatusText(episode.getString(R.string.buffering));
            }
          }
        }
        // In this branch the playlist's current index equals trackIndex, so updateGotoTrackItem
        // hides the goto action once playback starts.
        if (PlayerState.valueOf(playerString) == PlayerState.Playing) {
          episode.updateGotoTrackItem();
        }
      } else {
        // Reached for another player type, a missing item, no playlist, or a state about a
        // different track.
        episode.resetProgress();
        episode.updatePlayPauseButtons(false);
        episode.stopSpinner();
      }
    } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
      String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
      // isCurrentUri rejects a null or empty file and any other track's uri, so only ticks for the
      // shown track get through.
      if (episode.isCurrentUri(file)) {
        int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null) {
          episode.seekBar.setProgress(position);
          episode.setCurrentTime(TimeFormatter.formatMillis(position));
        }
        if (episode.cacheService != null) {
          // The position is saved even when no seek bar is found.
          episode.cacheService.setProgress(file, position);
        }
      }
    } else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      // Nothing to update
    } else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
      // The extra defaults to -1 when it is missing.
      int newTrackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
      // showTrack ignores an index that has no playlist item, which leaves trackIndex as it was.
      if (newTrackIndex != episode.trackIndex) {
        // We have switched tracks - show the new track
        episode.showTrack(newTrackIndex);
      }
    } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
      // The broadcast carries no uri, so it is not matched to a track. The error status appears
      // only while the audio service is bound.
      if (episode.audioService != null) {
        episode.showStatus(CacheStatus.ERROR);
      }
    }
  }
}
