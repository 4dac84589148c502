/*
 * Keeps the episode screen in step with the player service's broadcasts. A state change for the
 * shown track updates buttons and status, and a state change for anything else resets the screen
 * to zero progress with the play button. Position broadcasts for the shown file move the seek bar
 * and store the position in the cache service. Track changes switch the shown track, and player
 * errors show the error status.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** This extends BroadcastReceiver to catch updates from AudioService. */
public class Podcast21893_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast21893_Episode episode;

	public Podcast21893_Episode$AudioServiceReceiver(Podcast21893_Episode episode) { 
		super();
		this.episode = episode; 
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
			// Get the state and the item information.
			String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
			int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
			// A missing item extra gives null; like a different player type, playlist position or
			// item, this leads to the reset branch.
			AudioItem item = intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
			
			// The service is playing the item that this activity is managing.
			if (playerType == 2 && episode.playlist != null && item != null && episode.playlist.getCurrentIndex() == episode.currentTrackIndex && item.isSameItem(episode.playlist.getCurrentItem())) {
				// Update the play/pause buttons and status, since audio might've
				// been started or stopped outside this Activity.
				episode.updatePlayerState(PlayerState.valueOf(state));
				
				// Update the goto current track menu item
				if (PlayerState.valueOf(state) == PlayerState.Playing) {
					// In this branch the playlist's current index equals the shown track, so this
					// call can only hide the goto-current-track item.
					episode.updateGotoCurrentItem();
				}
			} else {
				// Another item or player type is active, so this screen's track shows zero
				// progress and the play button.
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);

				episode.showPositionText();
			}
		} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
			String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
			
			// isCurrentFile rejects null or empty names, so a broadcast without the FILE extra is
			// ignored.
			if (episode.isCurrentFile(filename)) {					
				int seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
				
				if (episode.getSeekBar() != null) {
					// getSeekBar fills the seekBar field on first use, which is why the field is
					// safe to use after the check.
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				
				if (episode.audioCacheService != null) {
					// The stored position lets updateCacheProgress restore it when the track is
					// shown again.
					episode.audioCacheService.setProgress(filename, seekPosition);
				}
			}
		} else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);
			// Equal indexes are skipped so the shown track is not redrawn.
			if (trackIndex != episode.currentTrackIndex) {
				episode.showTrack(trackIndex);
			}
		} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
			// The error status is shown only while a player service is bound.
			if (episode.audioService != null) episode.showStatus(CacheStatus.ERROR);
		}
	}
}
