/*
 * Handles the playlist manager's results for the list activity. A loaded or expanded playlist is
 * taken from the manager's static current playlist, given the stored repeat mode and the
 * activity's shuffle mode, synced with the audio service and shown. A failed load falls back to
 * expanding from resources. When expansion ends, or fails with an expansion error, the refresh
 * spinner is hidden. The service check and the shuffle mode are read before the activity's
 * playlist is replaced, so both describe the old playlist.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21898$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast21898 activity;

	public Podcast21898$PlaylistManagerReceiver(Podcast21898 activity) {
		this.activity = activity;
	}



	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast21898 activity = this.activity;
		final String action = intent.getAction();
		
		if ("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			AudioService audioService = activity.audioService;
			boolean isCurrentPlaylist = false;
			// Decided before activity.playlist is replaced. It is true when the service has no
			// playlist or is playing the playlist about to be replaced, and only then is the new
			// playlist pushed to the service below.
			if (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				isCurrentPlaylist = true;
			}
			// Repeat mode is kept in shared preferences under REPEAT_MODE, which applyRepeatMode
			// writes, and is OFF when never set. valueOf throws if the stored name is not a
			// RepeatMode constant.
			RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			// Read from the old playlist, or from the service, before replacement, so the current
			// shuffle choice carries over to the new playlist.
			ShuffleMode shuffleMode = activity.getShuffleMode();

			// The manager hands over its result through this static. Null means there is nothing
			// to adopt, and the rest of the branch is skipped.
			Playlist playlist = Podcast21898_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				// The adopted playlist gets the stored repeat mode and the activity's shuffle mode,
				// then is synced, shown, and saved again after a load.
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncPlaylistWithService(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.savePlaylist();				
				if (isCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
		} else if ("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so the playlist is rebuilt by expanding it from
			// the track resource arrays.
			activity.expandPlaylist();
		} else if ("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do once the playlist is saved
		} else if ("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			AudioService audioService = activity.audioService;
			boolean isCurrentPlaylist = false;
			if (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				isCurrentPlaylist = true;
			}
			RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist playlist = Podcast21898_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				// Same adoption as after a load, but with no save here, because expandPlaylist
				// already asks the manager to save after expanding.
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncPlaylistWithService(activity.playlist);
				activity.refreshList(activity.getListView());
				if (isCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
			
			// Hidden whether or not a playlist was published, so the spinner stops once expansion
			// ends.
			activity.hideRefreshIndicator();
		} else if ("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String status = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
			if (status != null) {
				// The extra holds a PlaylistStatus name. Only ERROR_EXPANDING hides the spinner;
				// other errors leave the screen unchanged.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				
				switch(playlistStatus) {
				case ERROR_EXPANDING:

					activity.hideRefreshIndicator();
					break;
				default:
					break;
				}
			}
		}
	}
	
}
