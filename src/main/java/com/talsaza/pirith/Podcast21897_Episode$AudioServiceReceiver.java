/*
 * Keeps the episode screen in step with the audio service's broadcasts. STATE_CHANGED drives the
 * play and pause buttons, the ticker, the seek bar and the status line. It does so only for player
 * type 2 and only when the service's current item is the shown track; any other state event resets
 * the controls to idle. POSITION_CHANGED moves the seek bar and stores the position in the cache,
 * TRACK_CHANGED switches the shown track, and ERROR shows the error status while the service is
 * bound.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21897_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast21897_Episode episode;

	public Podcast21897_Episode$AudioServiceReceiver(Podcast21897_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
			int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
			// All four tests must hold: the playlist's current index must equal the shown index
			// and the broadcast item must be that same item. A state change for another track or
			// player falls to the reset branch.
			if (playerType == 2 && episode.playlist != null && item != null &&
			        episode.playlist.getCurrentIndex() == episode.trackIndex &&
			        item.isSameItem(episode.playlist.getCurrentItem())) {
				PlayerState state = PlayerState.valueOf(stateString);
				episode.setPlayButtons(state == PlayerState.Playing);
				if (state == PlayerState.Playing) {
					episode.updatePlaybackUi();
					episode.startTicker();
					// A cache status such as DOWNLOADED takes precedence; PLAYING is shown only
					// when the cache has NONE or is unbound.
					episode.showStatus(episode.getStatusOr(episode.getCurrentUrl(), CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					episode.stopTicker();
					episode.showStatus(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					episode.resetSeekBar();
					episode.stopTicker();
					episode.showStatus(episode.getStatusOr(episode.getCurrentUrl(), CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing) {
					episode.startTicker();
					if (episode.playlist != null) {
						AudioItem currentItem = episode.playlist.getItem(episode.trackIndex);
						// Buffering is shown only for downloadable items not in the cache, which
						// are being streamed. With no cache service bound, every downloadable item
						// counts.
						if (currentItem != null && currentItem.isDownloadable() && 
						        (episode.audioCache == null || !episode.audioCache.isCached(currentItem.getUri()))) {
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}
				if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				episode.resetSeekBar();
				episode.setPlayButtons(false);
				episode.stopTicker();
			}
		} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
			String audioUrl = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
			if (episode.isCurrentUrl(audioUrl)) {
				// The position is in milliseconds, the unit of the seek bar's max, which is set
				// from the service duration.
				int seekPos = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPos);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(audioUrl, seekPos);
				}
			}
		} else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// the episode screen shows no now-playing text
		} else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
			// An index equal to the shown one is skipped, so a repeated broadcast does not redraw
			// the screen.
			if (newTrackIndex != episode.trackIndex) {
				episode.showTrack(newTrackIndex);
			}
		} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				episode.showStatus(CacheStatus.ERROR);
			}
		}
	}
}
