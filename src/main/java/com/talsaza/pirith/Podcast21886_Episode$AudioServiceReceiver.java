/*
 * Receives the audio service's player broadcasts and keeps the episode screen's play and pause
 * buttons, seek bar, timer and status in step with them. State changes are applied only when they
 * come from player type 2, the shown track is the playlist's current index and the broadcast item
 * matches the current item; any other state change resets the seek bar, buttons and timer.
 * Position updates go both to the seek bar and to the cache's stored progress, and a track change
 * moves the screen to the new index through loadTrack.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21886_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose package-visible fields and methods each branch updates; set once at
     * construction.
     */
    final Podcast21886_Episode episode;

    public Podcast21886_Episode$AudioServiceReceiver(Podcast21886_Episode episode) {
        this.episode = episode;
    }


    @Override
    public void onReceive(
        Context context,
        Intent intent
    ) {
        final String action = intent.getAction();

        if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
            int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
            AudioItem item = intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
            // All five checks must pass. For example, with the playlist's current index 3 while
            // the screen shows track 5, the broadcast is treated as belonging to another track and
            // the else branch resets the controls.
            if (
                playerType == 2
                    &&
                episode.playlist != null
                    &&
                item != null
                    &&
                episode.playlist.getCurrentIndex() == episode.currentTrack
                    &&
                item.isSameItem(episode.playlist.getCurrentItem())
            ) {
                // The STATE extra must name a PlayerState constant; a null or unknown name makes
                // valueOf throw.
                PlayerState state = PlayerState.valueOf(stateString);
                episode.updatePlayPauseButtons(state == PlayerState.Playing);
                if (state == PlayerState.Playing) {
                    episode.updateSeekBar();
                    episode.resumeTimer();
                    // resolveState keeps a cache status such as DOWNLOADED and falls back to
                    // PLAYING only when the cache reports NONE or is not bound.
                    episode.showStatus(episode.resolveState(episode.getCurrentUri(), CacheStatus.PLAYING));
                }
                else if (state == PlayerState.Paused) {
                    episode.pauseTimer();
                    episode.showStatus(CacheStatus.PAUSED);
                }
                else if (state == PlayerState.Stopped) {
                    episode.resetSeek();
                    episode.pauseTimer();
                    episode.showStatus(episode.resolveState(episode.getCurrentUri(), CacheStatus.STOPPED));
                }
                else if (state == PlayerState.Preparing) {
                    episode.resumeTimer();
                    if (episode.playlist != null) {
                        AudioItem i = episode.playlist.getItem(episode.currentTrack);
                        // Buffering text is shown only for remote items the cache does not hold;
                        // without a bound cache every remote item counts as uncached.
                        if (i != null && i.isRemote() && (episode.audioCache == null || !episode.audioCache.isCached(i.getUri()))) {
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }
                // The goto-current-track menu item is refreshed only when the state is Playing.
                if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
                    episode.updateGotoMenu();
                }
            }
            else {
                episode.resetSeek();
                episode.updatePlayPauseButtons(false);
                episode.pauseTimer();
            }
        }
        else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {

            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            // isCurrentItem rejects null and empty URIs, so a broadcast without FILE is ignored.
            if (episode.isCurrentItem(uri)) {
                int seekPos = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    // The position is in milliseconds, the unit the seek bar and formatMillis use.
                    episode.seekBar.setProgress(seekPos);
                    episode.setCurrentTime(TimeFormatter.formatMillis(seekPos));
                }
                if (episode.audioCache != null) {
                    // Storing the position lets the seek bar resume from it after the screen is
                    // rebuilt or the track is reloaded.
                    episode.audioCache.setProgress(uri, seekPos);
                }
            }
        }
        else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // now-playing text is not shown on this screen
        }
        else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing extra gives -1; loadTrack changes nothing when the playlist returns no
            // item for the index.
            int newTrackNumber = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);

            // Skipping an equal index avoids rebuilding the views for the track already shown.
            if (newTrackNumber != episode.currentTrack) {
                episode.loadTrack(newTrackNumber);
            }
        }
        else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
            // Errors are shown only while a service is bound, and unlike the other branches no
            // track match is required.
            if (episode.audioService != null) {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }

}
