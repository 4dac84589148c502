/*
 * Mirrors the audio service's broadcasts onto the episode screen. STATE_CHANGED updates the
 * play/pause buttons, the progress ticker and the status text. It does so only when the service
 * runs player type 2 at the playlist position the screen shows, and any other state broadcast
 * resets the controls to idle. POSITION_CHANGED moves the seek bar and time text and stores the
 * position in the cache. TRACK_CHANGED switches the screen to the new track, and ERROR shows the
 * error status.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21888_Episode$AudioServiceReceiver extends BroadcastReceiver {
  final Podcast21888_Episode activity;

  public Podcast21888_Episode$AudioServiceReceiver(Podcast21888_Episode activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
      // Get info.
      String stateString = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
      // Defaults to 0, which fails the type check below, so a state broadcast without this extra
      // resets the controls.
      int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");

      // Playlist track at index position?
      if (playerType == 2 && activity.playlist != null && currentItem != null
          && activity.playlist.getCurrentIndex() == activity.trackIndex && currentItem.isSameItem(activity.playlist.getCurrentItem())) {
        // Update UI and ProgressTimer based upon state of player.
        PlayerState state = PlayerState.valueOf(stateString);
        boolean isPlaying = (state == PlayerState.Playing);
        // The branch above needs three things: type 2, the playlist's current index equal to the
        // shown trackIndex, and the broadcast item being the playlist's current item. stateString
        // must name a PlayerState, because valueOf throws on null or an unknown name.
        activity.updateButtons(isPlaying);

        if (state == PlayerState.Playing) {
          activity.updatePlaybackProgress();
          // Enable progress ticker.
          activity.startProgressTimer();

          // A stored cache status such as DOWNLOADED takes priority. PLAYING is shown only when
          // the cache is unbound or reports NONE.
          CacheStatus resolvedStatus = activity.resolveCacheStatus(activity.getCurrentUri(), CacheStatus.PLAYING);
          activity.updateStatus(resolvedStatus);
        }
        else if (state == PlayerState.Paused) {
          // Stop progress ticker.
          activity.pauseProgressTimer();

          activity.updateStatus(CacheStatus.PAUSED);
        }
        else if (state == PlayerState.Stopped) {
          // On stop the bar and time text go back to 0:00 before the ticker is paused.
          activity.resetSeekBar();

          // Stop progress ticker.
          activity.pauseProgressTimer();

          CacheStatus resolvedStatus = activity.resolveCacheStatus(activity.getCurrentUri(), CacheStatus.STOPPED);
          activity.updateStatus(resolvedStatus);
        }
        else if (state == PlayerState.Preparing) {
          // Enable progress ticker in case start of track.
          activity.startProgressTimer();

          // Display pre-buffering message unless cached.
          if (activity.playlist != null) {
            // trackIndex equals the playlist's current index here because of the guard above.
            AudioItem currentTrack = activity.playlist.getItem(activity.trackIndex);
            if (currentTrack != null) {
              if (currentTrack.isRemote()) {
                // The buffering text appears only for remote tracks that are not in the cache.
                // With no cache bound, it is shown for every remote track.
                if (activity.audioCache == null || !activity.audioCache.isCached(currentTrack.getUri()))
                  activity.showStatus(activity.getString(R.string.buffering));
              }
            }
          }
        }

        // Show Goto Current Track menu item if appropriate.
        if (PlayerState.valueOf(stateString) == PlayerState.Playing)
          activity.updateGotoCurrentVisibility();
      }
      else {
        // Another track, playlist or player type is active, so this screen shows an idle player.
        activity.resetSeekBar();
        activity.updateButtons(false);
        activity.pauseProgressTimer();
      }
    }
    else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
      // isCurrentFile rejects null and empty values, so positions for other files are ignored.
      if (activity.isCurrentFile(fromUri)) {
        int currentPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
        // getSeekBar caches the lookup. If there is no bar, only the cached position below is
        // updated.
        if (activity.getSeekBar() != null) {
          activity.seekBar.setProgress(currentPosition);

          String currentTimeString = TimeFormatter.formatMillis(currentPosition);
          activity.setCurrentTime(currentTimeString);
        }
        // Update cached seek position.
        if (activity.audioCache != null)
          activity.audioCache.setProgress(fromUri, currentPosition);
      }
    }
    else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      // Not handled.
    }
    else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
      // Get info.
      int trackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
      // A missing extra gives -1, and showTrack returns early when the playlist has no item at
      // that index.
      if (trackIndex != activity.trackIndex)
        activity.showTrack(trackIndex);
    }
    else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
      // The error status is shown only while the audio service is bound.
      if (activity.audioService != null)
        activity.updateStatus(CacheStatus.ERROR);
    }
  }
}
