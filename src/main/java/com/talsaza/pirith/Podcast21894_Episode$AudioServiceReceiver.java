/*
 * Translates player-service broadcasts into the episode screen's playback controls. STATE_CHANGED
 * applies only when the sender reports player type 2, the playlist's current index equals the
 * shown track, and the reported item is the playlist's current item. Otherwise the screen gets the
 * stopped look: progress zeroed, play button shown, blink stopped. POSITION_CHANGED moves the seek
 * bar for the shown track and stores the position in the cache. TRACK_CHANGED loads a different
 * track, and ERROR shows the error status while the player is bound.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21894_Episode$AudioServiceReceiver
  extends BroadcastReceiver
{
  final Podcast21894_Episode episode;

  public Podcast21894_Episode$AudioServiceReceiver(Podcast21894_Episode episode) {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action))
    {
      String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
      int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
      // Example: with the shown track at index 3 and the playlist's current index 5, a Playing
      // broadcast takes the else branch, so this screen shows play even though audio runs for
      // another track.
      if ((playerType == 2) && (this.episode.playlist != null) && (currentItem != null) && (this.episode.playlist.getCurrentIndex() == this.episode.currentTrackIndex) && (currentItem.isSameItem(this.episode.playlist.getCurrentItem())))
      {
        // The STATE extra must name a PlayerState constant.
        PlayerState playerState = PlayerState.valueOf(state);
        this.episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
        if (playerState == PlayerState.Playing)
        {
          this.episode.syncProgress();
          this.episode.showPreparingState();
          // statusOrDefault lets a stored cache status win over the default, so an entry cached as
          // DOWNLOADED keeps that label while playing.
          this.episode.updateStatusText(this.episode.statusOrDefault(this.episode.getCurrentUri(), CacheStatus.PLAYING));
        }
        else if (playerState == PlayerState.Paused)
        {
          this.episode.showPausedState();
          this.episode.updateStatusText(CacheStatus.PAUSED);
        }
        else if (playerState == PlayerState.Stopped)
        {
          this.episode.resetProgress();
          this.episode.showPreparingState();
          this.episode.updateStatusText(this.episode.statusOrDefault(this.episode.getCurrentUri(), CacheStatus.STOPPED));
        }
        else if (playerState == PlayerState.Preparing)
        {
          this.episode.showPreparingState();
          if (this.episode.playlist != null)
          {
            AudioItem buffingItem = this.episode.playlist.getItem(this.episode.currentTrackIndex);
            // Buffering is shown only for downloadable items that are not in the cache, or when
            // the cache is not bound.
            if ((buffingItem != null) && (buffingItem.isDownloadable()) && ((this.episode.audioCache == null) || (!this.episode.audioCache.isCached(buffingItem.getUri())))) {
            	this.episode.setStatusText(this.episode.getString(R.string.buffering));
            }
          }
        }
        if (PlayerState.valueOf(state) == PlayerState.Playing) {
        	this.episode.updateGotoTrackItem();
        }
      }
      else
      {
    	  this.episode.resetProgress();
    	  this.episode.updatePlayPauseButtons(false);
    	  this.episode.showPreparingState();
      }
    }
    else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action))
    {
      String uri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
      if (this.episode.isCurrentEpisode(uri))
      {
    	// Positions are milliseconds, the same unit as the seek bar max set from the player's
    	// duration and as formatMillis.
    	final int progress = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
        if (this.episode.getSeekBar() != null)
        {
        	this.episode.seekBar.setProgress(progress);
        	this.episode.setCurrentTime(TimeFormatter.formatMillis(progress));
        }
        if (this.episode.audioCache != null) {
        	this.episode.audioCache.setProgress(uri, progress);
        }
      }
    }
    else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action))
    {
      int trackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
      // Reloads only when the service reports a different index than the one shown, so repeated
      // broadcasts for the same track do not redraw it.
      if (trackIndex != this.episode.currentTrackIndex) {
    	  this.episode.loadTrack(trackIndex);
      }
    }
    else if (("com.talsaza.pirith.broadcast.ERROR".equals(action)) && (this.episode.audioService != null)) {
    	this.episode.updateStatusText(CacheStatus.ERROR);
    }
  }
}
