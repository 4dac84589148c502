/*
 * Turns the audio service's playback broadcasts into updates of the episode screen: button state,
 * status text, blinking of the current time, the seek bar and the goto item. State changes apply
 * only when the broadcast is for player type 2 and names the playlist's current item while that
 * item is the shown track; any other state broadcast resets the screen to an idle look. Position
 * broadcasts move the seek bar and save the position with the cache service, and a track change
 * makes the screen show the new track.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21884_Episode$AudioServiceReceiver extends BroadcastReceiver
{

	final Podcast21884_Episode episode;
	public Podcast21884_Episode$AudioServiceReceiver(final Podcast21884_Episode activity) {
		super();
		episode = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
			final String stateName = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
			// A missing extra gives player type 0, which never passes the check below.
			final int broadcastPlayerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
			final AudioItem broadcastCurrentItem = (AudioItem) intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
			// only update the screen if the broadcast is about the shown track
			if (broadcastPlayerType == 2 && episode.playlist != null && broadcastCurrentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && broadcastCurrentItem.isSameItem(episode.playlist
					.getCurrentItem())) {

				// A null name makes valueOf throw NullPointerException and an unknown one
				// IllegalArgumentException.
				final PlayerState state = PlayerState.valueOf(stateName);
				episode.updateButtons(state == PlayerState.Playing);

				if (state == PlayerState.Playing) {
					episode.refreshSeekBar();
					episode.stopTextBlink();
					// resolveStatus prefers the cache service's own status, such as DOWNLOADED,
					// and falls back to PLAYING only when the cache reports NONE or is unbound.
					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
				}
				else if (state == PlayerState.Paused) {
					// A paused track blinks its current time instead of showing a moving position.
					episode.startTextBlink();
					episode.showStatus(CacheStatus.PAUSED);
				}
				else if (state == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopTextBlink();
					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
				}
				else if (state == PlayerState.Preparing) {
					episode.stopTextBlink();
					if (episode.playlist != null) {
						final AudioItem item = episode.playlist.getItem(episode.trackIndex);
						// Buffering is shown only for remote items that are not in the cache; a
						// cached item leaves the status text as it is.
						if (item != null && item.isRemote() && (episode.cacheService == null || !episode.cacheService.isCached(item.getUri()))) {
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}

				// refresh the goto item once playback starts
				if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
					episode.updateGotoMenuItem();
				}
			}
			else 
			{
				// A broadcast about another player, item or track resets the seek bar and shows
				// the play button, because this screen's track is not the one playing.
				episode.resetProgress();
				episode.updateButtons(false);
				episode.stopTextBlink();
			}
		}
		else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
			final String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
			// isCurrentUri rejects null and empty names, so a broadcast without a FILE extra is
			// ignored.
			if (episode.isCurrentUri(file)) {
				final int seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);

				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				if (episode.cacheService != null) {
					// Storing each position lets restoreSavedProgress put the seek bar back at it
					// later, even when the service is not bound.
					episode.cacheService.setProgress(file, seekPosition);
				}
			}
		}
		else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			// ignored
		}
		else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
			final int index = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
			// A missing extra gives -1, which differs from any shown index except -1; playTrack
			// then returns early because the playlist has no item at that index.
			if (index != episode.trackIndex) {
				episode.playTrack(index);
			}
		}
		else if ("com.talsaza.pirith.broadcast.ERROR".equals(action) && episode.audioService != null) {
			episode.showStatus(CacheStatus.ERROR);
		}
	}
}
