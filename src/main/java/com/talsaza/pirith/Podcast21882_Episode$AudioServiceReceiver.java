/*
 * Keeps the episode screen's playback controls in step with broadcasts from the audio service.
 * State changes are applied only when they come from player type 2 and concern the item at the
 * playlist's current index, where that index is the track this screen shows. Any other state
 * change resets the screen to a stopped look. Position broadcasts for the shown file move the seek
 * bar and are stored as progress in the cache service. A track change broadcast loads the new
 * index into the screen.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21882_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast21882_Episode episode;

    public Podcast21882_Episode$AudioServiceReceiver(Podcast21882_Episode episode)
    {
        super();
    	this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action))
        {
            String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
            // A missing player type defaults to 0, which fails the type-2 check below and falls
            // through to the reset branch.
            int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
            
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
            // Every condition must hold: the broadcast is from this screen's player type, the
            // playlist's current index is the shown index, and the broadcast item is the same item
            // as the playlist's current one.
            if (playerType == 2 
                    && episode.playlist != null && currentItem != null
                    && episode.playlist.getCurrentIndex() == episode.currentTrackIndex
                    && currentItem.isSameItem(episode.playlist.getCurrentItem()))
            {
                // The STATE extra must name a PlayerState constant exactly; a null or unknown
                // value makes valueOf throw.
                PlayerState playerState = PlayerState.valueOf(state);
                episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
                if (playerState == PlayerState.Playing)
                {
                    episode.updateSeekBar();
                    episode.startProgressTicker();
                    // resolveCacheStatus prefers a stored cache status such as DOWNLOADED over the
                    // plain PLAYING label, and falls back to PLAYING only when the cache reports
                    // NONE or is unbound.
                    episode.showStatus(episode.resolveCacheStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
                }
                else if (playerState == PlayerState.Paused)
                {
                    episode.pauseProgressTicker();
                    episode.showStatus(CacheStatus.PAUSED);
                }
                else if (playerState == PlayerState.Stopped)
                {
                    episode.resetSeekBar();
                    episode.pauseProgressTicker();
                    episode.showStatus(episode.resolveCacheStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
                }
                else if (playerState == PlayerState.Preparing)
                {
                    episode.startProgressTicker();
                    if (episode.playlist != null)
                    {
                        AudioItem item = episode.playlist.getItem(episode.currentTrackIndex);
                        // Buffering is shown only for remote items that the cache service does not
                        // hold, or for any remote item while the cache service is unbound.
                        if (item != null && item.isRemote() 
                                && (episode.cacheService == null || !episode.cacheService.isCached(item.getUri())))
                        {
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }
                
                if (PlayerState.valueOf(state) == PlayerState.Playing)
                {
                    // On this path the playlist's current index equals the shown index, so
                    // updateGotoTrackItem hides the go-to-track item.
                    episode.updateGotoTrackItem();
                }
            }
            else
            {
                // Something else is playing - clear the seekbar:
                episode.resetSeekBar();
                
                episode.updatePlayPauseButtons(false);
                episode.pauseProgressTicker();
            }
        }
        else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action))
        {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            
            // isCurrentFile rejects null and empty URIs, so a position broadcast without a FILE
            // extra is dropped.
            if (episode.isCurrentFile(uri))
            {
                int seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                
                if (episode.getSeekBar() != null)
                {
                    // The seek position is in milliseconds, the same unit loadTrack uses when it
                    // sets the bar's max to duration times 1000.
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
                
                if (episode.cacheService != null)
                {
                    // Storing each position as cache progress lets updateSeekFromCache restore it
                    // when this track is loaded again.
                    episode.cacheService.setProgress(uri, seekPosition);
                }
            }
        }
        else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // Now playing text changes need no update here.
        }
        else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action))
        {
            int trackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
            // loadTrack is only called when the index differs, so repeated broadcasts for the
            // shown track do not redraw the screen.
            if (trackIndex != episode.currentTrackIndex)
            {
                episode.loadTrack(trackIndex);
            }
        }
        else if ("com.talsaza.pirith.broadcast.ERROR".equals(action))
        {
            // The ERROR status is only shown while the audio service is bound.
            if (episode.audioService != null)
            {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
    
}
