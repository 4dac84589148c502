/*
 * Mirrors the audio service's playback broadcasts on the episode screen. A state change is applied
 * only when it comes from player type 2 and concerns the same playlist index and item the screen
 * shows; otherwise the controls reset to idle. Position broadcasts move the seek bar and store the
 * position in the cache, and track changes switch the displayed track.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast15971_Episode$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast15971_Episode episode;

    public Podcast15971_Episode$AudioServiceReceiver(Podcast15971_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
            int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
            // Any mismatch resets the seek bar and shows the play button instead of applying the
            // state: another player type, no playlist or item, a different current index, or a
            // different item.
            if(playerType != 2 || episode.playlist == null || currentItem == null || episode.playlist.getCurrentIndex() != episode.currentTrack || !currentItem.isSameItem(episode.playlist.getCurrentItem())) {
                episode.resetProgress();
                episode.updatePlayButtons(false);
                episode.stopAnimation();
            } else {
                // STATE must name a PlayerState constant; valueOf throws otherwise.
                PlayerState playerState = PlayerState.valueOf(state);
                episode.updatePlayButtons(playerState == PlayerState.Playing);
                if(playerState == PlayerState.Playing) {
                    episode.updateSeekBar();
                    episode.startAnimation();
                    // A known cache status, such as STREAMING, is preferred over the plain PLAYING
                    // label.
                    episode.showStatus(episode.getStateOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
                } else
                if(playerState == PlayerState.Paused) {
                    episode.stopAnimation();
                    episode.showStatus(CacheStatus.PAUSED);
                } else
                if(playerState == PlayerState.Stopped) {
                    episode.resetProgress();
                    episode.stopAnimation();
                    episode.showStatus(episode.getStateOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
                } else
                if(playerState == PlayerState.Preparing) {
                    episode.startAnimation();
                    if(episode.playlist != null) {
                        AudioItem item = episode.playlist.getItem(episode.currentTrack);
                        // Buffering is shown only for a remote item with no cached copy, or when
                        // the cache is not bound.
                        if(item != null && item.isRemote() && (episode.audioCache == null || !episode.audioCache.isCached(item.getUri())))
                            episode.showStatusMessage(episode.getString(R.string.buffering));
                    }
                }
                // Playing can change which track the service holds, so the goto item's visibility
                // is rechecked.
                if(PlayerState.valueOf(state) == PlayerState.Playing)
                    episode.updateGotoMenuItem();
            }
        } else
        if("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            // isCurrentUri rejects null and empty names, so a broadcast without FILE is ignored.
            if(episode.isCurrentUri(file)) {
                int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                if(episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                // Saving each position lets refreshProgress restore it later when the track is
                // shown again.
                if(episode.audioCache != null)
                    episode.audioCache.setProgress(file, position);
            }
        } else
        if(!"com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
                // Defaults to -1; showTrack changes nothing if the playlist returns no item for
                // the index.
                int track = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
                // Redrawing is skipped when the screen already shows that track.
                if(track != episode.currentTrack)
                    episode.showTrack(track);
            } else
            if("com.talsaza.pirith.broadcast.ERROR".equals(action) && episode.audioService != null)
                episode.showStatus(CacheStatus.ERROR);
        }
    }
}
