/*
 * Turns the audio service's playback broadcasts into updates on the episode screen. State changes
 * drive the play/pause buttons, seek bar, ticker and status line, but only for player type 2 when
 * the playlist's current item is the track the screen shows. Any other state broadcast resets the
 * screen to a stopped look. Position changes move the seek bar and store the position in the
 * cache, track changes switch the shown track, and NOW_PLAYING_TEXT_CHANGED passes through with no
 * effect.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21892_Episode$AudioServiceReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
			String strState = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
			// Player type defaults to 0 when missing, which fails the check for 2 below and takes
			// the reset branch.
			int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
			// The broadcast's item is compared with isSameItem against the playlist's current
			// item. The playlist's current index must also equal the shown track, so a broadcast
			// for another track resets the view instead of updating it.
			if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrackIndex && currentItem.isSameItem(episode.playlist.getCurrentItem())) {
				// valueOf throws if the STATE extra is null or names no PlayerState constant;
				// strState is not checked first.
				PlayerState state = PlayerState.valueOf(strState);
				episode.updatePlayPauseButtons(state == PlayerState.Playing);
				if (state == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.startTicker();
					// resolveStatus prefers the cache's own status, so a downloaded file can show
					// DOWNLOADED instead of the PLAYING fallback.
					CacheStatus status = episode.resolveStatus(episode.getCurrentFile(), CacheStatus.PLAYING);
					episode.setStatusText(status);
				} else if (state == PlayerState.Paused) {
					episode.pauseTicker();
					episode.setStatusText(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					episode.resetProgress();
					episode.pauseTicker();
					CacheStatus status = episode.resolveStatus(episode.getCurrentFile(), CacheStatus.STOPPED);
					episode.setStatusText(status);
				} else if (state == PlayerState.Preparing) {
					episode.startTicker();
					Playlist playlist = episode.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(episode.currentTrackIndex);
						// The buffering message appears only for remote items that are not cached,
						// or when no cache service is bound.
						if (audioItem != null && audioItem.isRemote() && (episode.audioCache == null || !episode.audioCache.isCached(audioItem.getUri()))) {
							String message = episode.getString(R.string.buffering);
							episode.setStatusMessage(message);
						}
					}
				}
				// The goto-track menu item is re-evaluated only on Playing, after the
				// state-specific updates above.
				PlayerState state2 = PlayerState.valueOf(strState);
				if (state2 == PlayerState.Playing)
					episode.updateGotoTrackItem();
			} else {
				// Reached for another player type, a missing item or a different track: the screen
				// drops to zero progress with the play button shown.
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.pauseTicker();
			}
		} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
			String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
			// isCurrentFile returns false for a null or empty name, so position events without
			// FILE are ignored.
			if (episode.isCurrentFile(filename)) {
				int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					// Positions are milliseconds, matching the seek bar max set from the service
					// duration and formatMillis.
					episode.seekBar.setProgress(position);
					String currentTime = TimeFormatter.formatMillis(position);
					episode.setCurrentTimeText(currentTime);
				}
				if (episode.audioCache != null)
					episode.audioCache.setProgress(filename, position);
			}
		} else if (!"com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
				int currentTrack = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
				// Switching only when the index differs avoids redrawing the track already shown.
				if (currentTrack != episode.currentTrackIndex)
					episode.showTrack(currentTrack);
			} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
				// The error status is shown only while an audio service is bound.
				if (episode.audioService != null)
					episode.setStatusText(CacheStatus.ERROR);
			}
		}
	}

	final Podcast21892_Episode episode;

	public Podcast21892_Episode$AudioServiceReceiver(Podcast21892_Episode episode) {
		super();
		this.episode = episode;
	}
}
